package ws.handcrafted.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_OFF_PATH = 1;
	private SwipeListener mSwipeListener;

	public SwipeGestureListener(SwipeListener swipeListener) {
		mSwipeListener = swipeListener;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Measured from the gesture's down event and positive when the finger moved left. For
		// example, down at x=300 and now at x=150 gives 150, which exceeds 100 and counts as right
		// to left.
		float xDelta = e1.getX() - e2.getX();
		// distanceY is the vertical movement since the previous scroll event, positive when moving
		// up. More than 1 pixel either way leaves this event unhandled.
		if (Math.abs(distanceY) > SWIPE_MAX_OFF_PATH) {
			// Not a very bumpy swipe please
			return false;
		} else if (xDelta > SWIPE_MIN_DISTANCE) {
			// Swipe from right to left
			android.util.Log.d("=====================", "swipe from right to left " + xDelta);
			// Called on every scroll event past the threshold, with a growing xDelta.
			mSwipeListener.animateRightToLeft(xDelta);
		} else if ((xDelta = e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE) {
			// Swipe from left to right
			android.util.Log.d("=====================", "swipe from left to right" + xDelta);
			mSwipeListener.animateLeftToRight(xDelta);
		} else {
			// Did not swipe a big enough distance to bother
			android.util.Log.d("=====================", "scroll " + distanceY);
			return false;
		}
		return true;
	}	
}
