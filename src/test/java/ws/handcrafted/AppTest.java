/*
 * Base of the Robolectric app tests: freshProcess clears the static and singleton state that a
 * real new process would not have. The helpers drive screens by following started intents, tapping
 * rows and dialog buttons, and handing results back. idle moves the main looper on, and every
 * helper that changes the screen calls it, so posted work has run before a test asserts.
 */
package ws.handcrafted;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.time.Duration;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import ws.android.vending.billing.util.IabHelper;
import ws.handcrafted.activities.MainActivity;
import ws.handcrafted.activities.VideoActivity;
import ws.handcrafted.activities.amazon.billing.AmazonPreviousPurchaseActivity;
import ws.handcrafted.fragments.PurchaseDialog;
import ws.handcrafted.fragments.TechniqueListFragment;
import ws.handcrafted.fragments.VideoFragment;

/**
 * Runs the app as a fresh install in a fresh process, and follows it from screen to screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        // The purchase dialogs rescale their images before every draw, which asks for another
        // frame each time, so frames are drawn only when a test moves the clock on.
        ShadowChoreographer.setPaused(true);
        // AmazonPreviousPurchaseActivity keeps its product id, storage and observer in static
        // fields, and nulling them stops one test's purchase from reaching the next.
        for (String field : new String[] {"mProductID", "mPurchaseDataStorage", "mPurchasingObserver"}) {
            ReflectionHelpers.setStaticField(AmazonPreviousPurchaseActivity.class, field, null);
        }
        // AppConfig is a singleton, so its selection and display settings are put back to known
        // values.
        AppConfig config = AppConfig.getInstance();
        config.setPlayAll(false);
        config.setPosition(2);
        config.setFavorites(false);
        config.setSelectedJsonItem(null);
        // mIAPModules is set back to null, as in a process that has not used it yet.
        ReflectionHelpers.setField(config, "mIAPModules", null);
        // Each test meets a store that has sold nothing yet.
        ((Set<?>) ReflectionHelpers.getStaticField(IabHelper.class, "ownedProducts")).clear();
        ((Set<?>) ReflectionHelpers.getStaticField(PurchasingManager.class, "entitledSkus")).clear();
    }

    /** Sets a boolean meta-data flag of the manifest, as another app build would. */
    protected void setMetaData(String name) {
        // Changes Robolectric's copy of this package's info, so later meta-data reads see the flag
        // set to true.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean(name, true);
    }

    /** The activity that the app asked to start last, built and brought to the screen. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> expected) {
        // Takes the oldest unchecked started intent off Robolectric's list, so successive calls
        // check the screens in the order they were started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A missing intent, or one for another class, fails the test and names both.
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        // setup runs create, start, post-create, resume and visible, so the activity is fully on
        // screen.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Taps a button of the purchase dialog open on the list, and returns the purchase screen
     * that it starts for a result.
     */
    protected ShadowActivity.IntentForResult tapPurchaseButton(MainActivity main, String button) {
        PurchaseDialog dialog = (PurchaseDialog) main.getSupportFragmentManager().findFragmentByTag("PROMPT");
        // The button is looked up by resource name, so the dialog's layout must hold a view with
        // that id.
        dialog.getDialog().findViewById(Resource.id(main, button)).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The purchase screen's result goes back to the list, as when the screen closes. */
    protected void returnResult(MainActivity main, ShadowActivity.IntentForResult request, Activity purchase) {
        assertTrue(purchase.isFinishing());
        // Delivers the purchase screen's code and data intent as the answer to the original
        // request, as a real return would.
        shadowOf(main).receiveResult(request.intent, shadowOf(purchase).getResultCode(),
                shadowOf(purchase).getResultIntent());
        idle();
    }

    protected void idle() {
        // Advances the clock by 100 ms and runs every main-looper task due by then, frames
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected MainActivity mainActivity() {
        // Started without an intent, skipping the launch path.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    protected TechniqueListFragment techniqueList(MainActivity activity) {
        return (TechniqueListFragment) activity.getSupportFragmentManager().findFragmentByTag("Techniques");
    }

    protected VideoView videoView(VideoFragment fragment) {
        return fragment.getView().findViewById(Resource.id(app, "video_videoView"));
    }

    /** Taps the row on a phone, and returns the player of the video screen that it starts. */
    protected VideoView playOnPhone(MainActivity main, String title) {
        tapRow(techniqueList(main), title);
        VideoActivity video = follow(VideoActivity.class);
        return videoView((VideoFragment) video.getSupportFragmentManager().findFragmentByTag(VideoFragment.FRAGMENT_TAG));
    }

    /** Taps the row that shows the given title, as the user would. */
    protected void tapRow(TechniqueListFragment fragment, String title) {
        ListView list = fragment.getListView();
        int position = position(fragment, title);
        // The row view comes from the adapter rather than the list's children, so the click works
        // whatever has been laid out, and the position doubles as the item id.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
    }

    protected int position(TechniqueListFragment fragment, String title) {
        for (int i = 0; i < fragment.getListAdapter().getCount(); i++) {
            // The first row whose Title equals the given one wins.
            if (((JSONObject) fragment.getListAdapter().getItem(i)).optString("Title").equals(title)) {
                return i;
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    /** The row as stored in the app's techniques.json. */
    protected JSONObject storedRow(String title) throws Exception {
        // Read through AppConfig rather than the list adapter, so it shows what the app saved, not
        // what is displayed.
        JSONArray rows = AppConfig.getInstance().getTechniques(app, null, false);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("Title").equals(title)) {
                return rows.getJSONObject(i);
            }
        }
        throw new AssertionError(title + " is not stored");
    }
}
