/*
 * Hosts a single VideoFragment that fills the activity's content view, tagged so it can be found
 * again.
 */
package ws.handcrafted.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ws.handcrafted.fragments.VideoFragment;

/**
 * Plays the selected technique on phones. Its parent in the manifest is MainActivity, which the
 * fragment goes back up to when the video ends.
 */
public class VideoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, and adding it again
        // would put a second player on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new VideoFragment(), VideoFragment.FRAGMENT_TAG)
                    .commit();
        }
    }
}
