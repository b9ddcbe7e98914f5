/*
 * Tests video playback. A row opens a VideoView that seeks to the row's offset in a clip served by
 * the zipfile content provider, and Play all plays the following rows in turn. Amazon devices load
 * raw resources instead, and the provider itself reads entries from the main expansion file. On a
 * large screen the detail pane plays tapped rows, and horizontal swipes hide or show the list
 * pane.
 */
package ws.handcrafted;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import ws.handcrafted.activities.MainActivity;
import ws.handcrafted.fragments.TechniqueListFragment;
import ws.handcrafted.fragments.VideoFragment;

public class VideoTest extends AppTest {

    /**
     * Videos are addressed by file name under this content authority.
     */
    private static final String VIDEOS = "content://ws.handcrafted.zipfile/";

    @Test
    public void aVideoPlaysFromItsOffsetAndGoesBackUpWhenItEnds() {
        VideoView view = playOnPhone(mainActivity(), "Hip escape");

        assertEquals(VIDEOS + "basics.mp4", shadowOf(view).getVideoURIString());
        // Hip escape starts 90000 ms into basics.mp4, so several rows can share one file.
        assertEquals(90000, view.getCurrentPosition());
        // When a single video completes, playback returns to the list.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        follow(MainActivity.class);
    }

    @Test
    public void playAllPlaysTheRowsAfterItOneByOneThenGoesBackUp() {
        VideoView view = playOnPhone(mainActivity(), "Play all basics");
        ShadowVideoView video = shadowOf(view);

        // Play all begins with the first row after it, Closed guard, and starts it playing.
        assertEquals(VIDEOS + "closed_guard.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Each completion loads the next row: first basics.mp4 at 90000 ms, then the same file at
        // 185000 ms.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(VIDEOS + "basics.mp4", video.getVideoURIString());
        assertEquals(90000, view.getCurrentPosition());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(185000, view.getCurrentPosition());
        // The row after the last video has none: playback stops and goes back to the list.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        follow(MainActivity.class);
    }

    @Test
    public void amazonDevicesPlayFromRawResources() throws Exception {
        // MANUFACTURER is a static final field, so it is changed through reflection.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        VideoView view = playOnPhone(mainActivity(), "Armbar");

        // On Amazon the clip comes from res/raw by name, here basics, and not from the expansion
        // file.
        assertEquals("android.resource://ws.handcrafted/raw/basics", shadowOf(view).getVideoURIString());
        // The packaged app holds the clip that the URI names.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(shadowOf(view).getVideoURIString()))) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    @Test
    public void theProviderServesEntriesOfTheMainExpansionFile() throws Exception {
        // Any bytes will do, because the test only checks that they come back unchanged.
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        // The device's shared storage, where the store downloads expansion files.
        ShadowEnvironment.addExternalDir(new File(app.getFilesDir(), "sdcard").getPath());
        // Uses the standard name main.<versionCode>.<package>.obb inside the app's OBB directory.
        File expansion = new File(app.getObbDir(), "main.1.ws.handcrafted.obb");
        // mkdirs is needed so that FileOutputStream can create the file.
        expansion.getParentFile().mkdirs();
        // Closing the zip stream writes its central directory, and the entries cannot be read back
        // without it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(expansion))) {
            zip.putNextEntry(new ZipEntry("basics.mp4"));
            zip.write(clip);
        }

        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(VIDEOS + "basics.mp4"))) {
            assertArrayEquals(clip, in.readAllBytes());
        }
        // Asking for an entry that is not in the file must throw FileNotFoundException from
        // openInputStream.
        try {
            app.getContentResolver().openInputStream(Uri.parse(VIDEOS + "missing.mp4"));
            throw new AssertionError("an entry that is not in the file was served");
        } catch (FileNotFoundException expected) {
            // as a player is told
        }
    }

    private void swipe(MainActivity main, float fromX, float toX) {
        // All four events share one down time, so they form a single gesture. y stays at 300 while
        // x moves in two steps over 100 ms, and the up event follows at 120 ms.
        long now = android.os.SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, toX, 300, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletPreselectsTheFirstVideoPlaysTappedRowsAndSwipesHideTheList() {
        MainActivity main = mainActivity();
        // The large qualifier gives the two-pane layout.
        assertTrue(main.isTwoPanes());
        VideoFragment detail = (VideoFragment) main.getSupportFragmentManager().findFragmentByTag("DETAIL");
        VideoView view = videoView(detail);
        assertEquals(VIDEOS + "closed_guard.mp4", shadowOf(view).getVideoURIString());
        // The first video is loaded but not started.
        assertNotEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());

        TechniqueListFragment list = techniqueList(main);
        // In two-pane mode a tapped row loads into the same detail VideoView.
        tapRow(list, "Hip escape");
        assertEquals(VIDEOS + "basics.mp4", shadowOf(view).getVideoURIString());
        assertEquals(90000, view.getCurrentPosition());

        View listPane = main.findViewById(Resource.id(main, "main_fragmentContainer"));
        // A right-to-left swipe from x 500 to 200 hides the list pane, and the reverse swipe shows
        // it again.
        swipe(main, 500, 200);
        assertEquals(View.GONE, listPane.getVisibility());
        swipe(main, 200, 500);
        assertEquals(View.VISIBLE, listPane.getVisibility());
        swipe(main, 500, 200);
        // Selecting the Techniques tab also brings a hidden list back.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
        assertEquals(View.VISIBLE, listPane.getVisibility());
    }
}
