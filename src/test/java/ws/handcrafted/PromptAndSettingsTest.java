/*
 * Checks the rating prompt's stored countdown and the manifest meta-data switches that change
 * startup and the list. setPrompt writes the prompt JSON (opt-out, prompt countdown, interval)
 * through AppConfig. The tests then either call shouldPrompt directly or build MainActivity and
 * look for a fragment tagged PROMPT. The dialog's buttons write opt-out back to the stored record.
 */
package ws.handcrafted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ws.handcrafted.activities.ExpansionFileActivity;
import ws.handcrafted.activities.MainActivity;
import ws.handcrafted.activities.billing.PreviousPurchaseActivity;
import ws.handcrafted.fragments.PromptDialog;
import ws.handcrafted.fragments.TechniqueListFragment;

public class PromptAndSettingsTest extends AppTest {

    private void setPrompt(boolean optOut, int countdown, int interval) throws Exception {
        // The whole prompt record is overwritten, so every test starts from known values.
        AppConfig.getInstance().writePrompt(app, new JSONObject()
                .put("opt-out", optOut).put("prompt countdown", countdown).put("interval", interval));
    }

    @Test
    public void promptCountsDownResetsToItsIntervalAndStaysQuietOnceOptedOut() throws Exception {
        AppConfig config = AppConfig.getInstance();
        setPrompt(false, 3, 5);
        // Starting from countdown 3, the first two calls return false and the third returns true.
        // The count is then reset to the interval, 5, rather than left at zero.
        assertFalse(config.shouldPrompt(app));
        assertFalse(config.shouldPrompt(app));
        assertTrue(config.shouldPrompt(app));
        assertEquals(5, config.readPrompt(app).getInt("prompt countdown"));

        setPrompt(true, 1, 5);
        // Once opted out, shouldPrompt stays false and does not use up the countdown, which stays
        // at 1.
        assertFalse(config.shouldPrompt(app));
        assertEquals(1, config.readPrompt(app).getInt("prompt countdown"));
    }

    private AlertDialog shownPrompt(MainActivity main) {
        PromptDialog prompt = (PromptDialog) main.getSupportFragmentManager().findFragmentByTag("PROMPT");
        // The PromptDialog must be backed by an AlertDialog so that its three buttons can be
        // pressed.
        return (AlertDialog) prompt.getDialog();
    }

    @Test
    public void neverStopsThePromptForGood() throws Exception {
        setPrompt(false, 1, 5);
        // A countdown of 1 makes this launch show the prompt. The negative button is the one that
        // opts out.
        shownPrompt(mainActivity()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(AppConfig.getInstance().readPrompt(app).getBoolean("opt-out"));
        // The countdown is armed again but opt-out is kept true, which shows that opt-out alone
        // keeps the dialog away.
        setPrompt(true, 1, 5);
        assertNull(mainActivity().getSupportFragmentManager().findFragmentByTag("PROMPT"));
    }

    @Test
    public void rateNowOpensTheStorePageAndLaterAsksAgainLater() throws Exception {
        setPrompt(false, 1, 5);
        shownPrompt(mainActivity()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Rate now starts a market details intent for the app's package and also opts out.
        assertEquals("market://details?id=ws.handcrafted", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(AppConfig.getInstance().readPrompt(app).getBoolean("opt-out"));

        setPrompt(false, 1, 5);
        // The neutral button only postpones the prompt, so opt-out stays false.
        shownPrompt(mainActivity()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(AppConfig.getInstance().readPrompt(app).getBoolean("opt-out"));
    }

    @Test
    public void suppressNagDialogTurnsThePromptOff() throws Exception {
        setMetaData("suppress_nag_dialog");
        setPrompt(false, 1, 5);

        assertNull(mainActivity().getSupportFragmentManager().findFragmentByTag("PROMPT"));
        // A suppressed prompt does not use up the countdown, which stays at 1.
        assertEquals(1, AppConfig.getInstance().readPrompt(app).getInt("prompt countdown"));
    }

    @Test
    public void suppressDisclaimerStartsOnTheList() {
        setMetaData("suppress_disclaimer");
        Robolectric.buildActivity(ExpansionFileActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        follow(PreviousPurchaseActivity.class);
        // With suppress_disclaimer the chain skips DisclaimerActivity and lands directly on
        // MainActivity.
        follow(MainActivity.class);
    }

    @Test
    public void suppressFavoritesShowsBasicRowsWithoutTabs() {
        setMetaData("suppress_favorites");
        MainActivity main = mainActivity();
        // Without favorites there are no tabs, so the action bar stays in standard navigation
        // mode.
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, main.getActionBar().getNavigationMode());

        TechniqueListFragment list = techniqueList(main);
        ListView listView = list.getListView();
        View header = listView.getAdapter().getView(0, null, listView);
        // In this layout row 0 is a header drawn on a light gray background.
        assertEquals(Color.LTGRAY, ((ColorDrawable) header.getBackground()).getColor());
        View module = listView.getAdapter().getView(position(list, "Guard Passing"), null, listView);
        ImageView icon = module.findViewById(Resource.id(app, "technique_list_cell_imageView"));
        // In the plain layout the locked module shows its own icon. In the default layout,
        // ScreensTest expects other_apps on this same row.
        assertEquals(Resource.drawable(app, "guard_passing_module"), shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
