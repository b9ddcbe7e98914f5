/*
 * Hosts the technique list and, when the loaded layout has a tablet container, a video detail pane
 * beside it. onCreate decides the mode once by checking for that container and stores it in
 * mTwoPanes. That flag drives the portrait lock, swipe handling in dispatchTouchEvent and the
 * onStart toast. The list is either switched by Techniques and Favorites action bar tabs through
 * onTabSelected, or built once directly when favorites are suppressed. Both paths go through
 * configureFragments. A prompt dialog is shown on top when AppConfig asks for it.
 */
package ws.handcrafted.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import ws.handcrafted.AppConfig;
import ws.handcrafted.Resource;
import ws.handcrafted.fragments.PromptDialog;
import ws.handcrafted.fragments.TechniqueListFragment;
import ws.handcrafted.fragments.VideoFragment;
import ws.handcrafted.util.SwipeGestureListener;
import ws.handcrafted.util.SwipeListener;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener, SwipeListener {
    public static final String PROMPT = "prompt";
    /**
     * Built lazily on the first touch in two-pane mode and reused afterwards; it stays null in
     * single-pane mode.
     */
    private GestureDetector gestureDetector;
    /**
     * Set once in onCreate from the inflated layout and read by the touch, start and swipe logic.
     */
    private boolean mTwoPanes;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean retValue;
        if (!mTwoPanes) {
            retValue = super.dispatchTouchEvent(ev);
        } else {

            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(this, new SwipeGestureListener(this));
            }
            // The detector gets the first look at every event. When it reports the gesture as
            // handled, the event is not passed to the views, so a recognised swipe does not also
            // act as a tap on the list.
            retValue = gestureDetector.onTouchEvent(ev);

            if (!retValue) {
                retValue = super.dispatchTouchEvent(ev);
            }
        }

        return retValue;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Resource.layout(this, "activity_main"));

        // Only the tablet variant of activity_main contains this container, so finding it means
        // the two-pane layout was chosen.
        mTwoPanes = findViewById(Resource.id(this, "main_fragmentTabletContainer")) != null;

        if (!mTwoPanes) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Adding the first tab in tab navigation mode selects it, which calls onTabSelected and so
        // configureFragments(false). The else branch performs that same setup without tabs.
        if (!AppConfig.getInstance().suppressFavorites(this)) {
            final ActionBar actionBar = getActionBar();
            assert actionBar != null;
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            actionBar.addTab(actionBar.newTab()
                    .setText(Resource.string(this, "techniques_title"))
                    .setTabListener(this));
            actionBar.addTab(actionBar.newTab()
                    .setText(Resource.string(this, "favorites_title"))
                    .setTabListener(this));
        } else {
            configureFragments(false);
        }

        if (AppConfig.getInstance().shouldPrompt(this)) {
            final PromptDialog prompt = new PromptDialog();
            prompt.show(getSupportFragmentManager(), "PROMPT");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (this.isTwoPanes()) {
            // A nonzero id from Resource.layout is taken to mean the custom_toast layout exists;
            // otherwise no toast is shown.
            if (Resource.layout(this, "custom_toast") != 0) {
                // Toast with a custom layout
                View layout = getLayoutInflater().inflate(Resource.layout(this, "custom_toast"), null);
                Toast toast = new Toast(getApplicationContext());
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void animateLeftToRight(float velocity) {
        // A left-to-right swipe brings the list container back after a right-to-left swipe has
        // hidden it with GONE.
        findViewById(Resource.id(this, "main_fragmentContainer")).setVisibility(View.VISIBLE);
    }

    @Override
    public void animateRightToLeft(float velocity) {
        Log.d("=========", "animating");
        findViewById(Resource.id(this, "main_fragmentContainer")).setVisibility(View.GONE);
    }

    public boolean isTwoPanes() {
        return mTwoPanes;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getActionBar().getSelectedNavigationIndex();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Fragments are tagged with the localized tab titles, so the same strings identify both tabs
     * and fragments. For example, choosing Favorites gives selectedTag equal to the favorites
     * title and oldTag equal to the techniques title. The techniques list is then removed and a
     * TechniqueListFragment(true) is added or reattached. All changes go into one transaction
     * committed at the end.
     */
    private void configureFragments(boolean isFavoritesTab) {
        boolean favoritesSelected;
        String selectedTag;
        String oldTag;


        if (isFavoritesTab) {
            selectedTag = getString(Resource.string(this, "favorites_title"));
            oldTag = getString(Resource.string(this, "techniques_title"));
            favoritesSelected = true;
        } else {
            selectedTag = getString(Resource.string(this, "techniques_title"));
            oldTag = getString(Resource.string(this, "favorites_title"));
            favoritesSelected = false;
        }

        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment oldFragment = fm.findFragmentByTag(oldTag);
        Fragment selectedFragment = fm.findFragmentByTag(selectedTag);


        if (oldFragment != null) {
            // The other tab's list is removed rather than detached, so it is rebuilt the next time
            // its tab is chosen.
            ft.remove(oldFragment);
        }

        if (selectedFragment == null) {
            selectedFragment = new TechniqueListFragment(favoritesSelected);

            ft.add(Resource.id(this, "main_fragmentContainer"), selectedFragment, selectedTag);
            // In two-pane layout, preselect the first video technique for the detail pane
            if (findViewById(Resource.id(this, "main_detailFragmentContainer")) != null) {
                findViewById(Resource.id(this, "main_detailFragmentContainer")).setBackgroundColor(Color.BLACK);
                try {
                    // If looking up the first video technique throws, the exception is only
                    // printed and the previously selected item stays in place.
                    AppConfig.getInstance().setSelectedJsonItem(AppConfig.getInstance().getFirstVideoTechnique(this, null));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // This branch covers a fragment the manager still holds under this tag, such as one
            // restored by the system.
            ft.attach(selectedFragment);

        }

        setListVisibility(true);

        // The detail pane is created only once, under the fixed tag DETAIL, and with auto start
        // turned off. Later tab switches replace only the list fragment.
        if (findViewById(Resource.id(this, "main_detailFragmentContainer")) != null) {
            VideoFragment detailFragment = (VideoFragment) fm.findFragmentByTag("DETAIL");
            if (detailFragment == null) {
                detailFragment = new VideoFragment();
                detailFragment.setAutoStart(false);
                ft.add(Resource.id(this, "main_detailFragmentContainer"), detailFragment, "DETAIL");
            }
        }
        ft.commit();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
        // Any tab whose text differs from the favorites title is treated as the techniques tab.
        configureFragments(tab.getText().equals(getString(Resource.string(this, "favorites_title"))));

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
        // Reselecting a tab only brings back the list, which a swipe may have hidden.
        setListVisibility(true);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
        Log.d("TAG", "tab unselected " + tab.getText());
    }

    private void setListVisibility(boolean show) {
        final View listView = findViewById(Resource.id(this, "main_fragmentContainer"));
        listView.setVisibility((show) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
    }
}
