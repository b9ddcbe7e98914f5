/*
 * Callbacks for a completed horizontal swipe, one per direction, with its velocity.
 */
package ws.handcrafted.util;

/**
 * Told by SwipeGestureListener when a horizontal swipe passes its threshold.
 */
public interface SwipeListener {

	void animateLeftToRight(float velocity);

	void animateRightToLeft(float velocity);
}
