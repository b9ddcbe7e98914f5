/*
 * Exercises the screens around the technique list: the disclaimer page, the tabbed list and its
 * cells, favorites, an unlocked module's nested rows, the options menu and rows that leave the
 * app. Small helpers find a row's view by its title through the adapter, then read its text, its
 * icon and the resource ID its drawable came from. Assertions compare those IDs with Resource
 * lookups. Cell recycling is tested by passing a view built for one row back into getView for
 * another row. Started intents are read from the application shadow one at a time, so each test
 * can check how many were sent.
 */
package ws.handcrafted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ws.handcrafted.activities.DisclaimerActivity;
import ws.handcrafted.activities.MainActivity;
import ws.handcrafted.activities.WebViewActivity;
import ws.handcrafted.adapters.NestedTechniquesArrayAdapter;
import ws.handcrafted.fragments.TechniqueListFragment;

public class ScreensTest extends AppTest {

    @Test
    public void disclaimerShowsItsPageAndItsLinkGoesOnToTheList() throws Exception {
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        WebView page = disclaimer.findViewById(Resource.id(disclaimer, "disclaimer_webView"));
        ImageView header = disclaimer.findViewById(Resource.id(disclaimer, "header_imageView"));

        assertNotNull(header.getDrawable());
        assertEquals("file:///android_asset/disclaimer.html", shadowOf(page).getLastLoadedUrl());
        // The asset must contain a link for the user to follow.
        assertTrue(asset("disclaimer.html").contains("<a href="));
        // Calling shouldOverrideUrlLoading with the accept URL acts as a tap on the page's link.
        // It must start MainActivity and finish the disclaimer.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/accept");
        follow(MainActivity.class);
        assertTrue(disclaimer.isFinishing());
    }

    private String asset(String name) throws Exception {
        // The \A delimiter matches only at the start of the input, so one call to next() returns
        // the whole asset. An empty asset would make next() throw NoSuchElementException.
        try (Scanner scanner = new Scanner(app.getAssets().open(name)).useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    private View row(TechniqueListFragment list, String title) {
        ListView listView = list.getListView();
        // convertView is null, so the row is bound from scratch each time.
        return listView.getAdapter().getView(position(list, title), null, listView);
    }

    private TextView textView(View row) {
        return row.findViewById(Resource.id(app, "technique_list_cell_textview"));
    }

    private String text(View row) {
        return textView(row).getText().toString();
    }

    private ImageView image(View row) {
        return row.findViewById(Resource.id(app, "technique_list_cell_imageView"));
    }

    private int drawn(ImageView image) {
        // Returns the resource ID the drawable was created from, so icons are compared by ID
        // rather than by bitmap.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listHasTabsAndRowsWithTitleDescriptionPriceAndIcon() {
        MainActivity main = mainActivity();
        ActionBar bar = main.getActionBar();
        // Two tabs show that the favorites layout is on by default.
        assertEquals(2, bar.getTabCount());
        assertEquals("Techniques", bar.getTabAt(0).getText());
        assertEquals("Favorites", bar.getTabAt(1).getText());

        TechniqueListFragment list = techniqueList(main);
        // The default data gives ten list entries.
        assertEquals(10, list.getListAdapter().getCount());
        View module = row(list, "Guard Passing");
        // A locked module's cell text joins the title, the description and the unlock line with
        // newlines.
        assertEquals("Guard Passing\nGetting past the legs\nClick here to unlock for only $3.99", text(module));
        assertEquals("All modules\nEvery module at once\nBest value: $14.99. Click here",
                text(row(list, "All modules")));
        // In the default layout the locked module shows other_apps instead of its own icon. Plain
        // rows carry the thumbs-up toggle, off until liked.
        assertEquals(Resource.drawable(app, "other_apps"), drawn(image(module)));
        assertEquals(Resource.drawable(app, "play_all"), drawn(image(row(list, "Play all basics"))));
        assertEquals(Resource.drawable(app, "thumbsup_tablecell_off"), drawn(image(row(list, "Hip escape"))));
    }

    /** A cell scrolled off and handed to another row shows that row alone, in both layouts. */
    @Test
    public void recycledCellsDimOnlyDisabledRowsAndKeepNoOldIconOrThumbsUp() throws Exception {
        TechniqueListFragment list = techniqueList(mainActivity());
        ListView listView = list.getListView();
        ListAdapter adapter = listView.getAdapter();
        View cell = adapter.getView(position(list, "Hip escape"), null, listView);
        // A cell first bound to Hip escape is reused for Guard Passing. It must be dimmed as
        // disabled, and its icon must no longer toggle Hip escape's favorite.
        cell = adapter.getView(position(list, "Guard Passing"), cell, listView);
        assertTrue(textView(cell).getAlpha() < 1);
        image(cell).performClick();
        assertFalse(storedRow("Hip escape").getBoolean("Favorite"));
        // Reusing the dimmed cell for Closed guard must restore full alpha exactly; the delta is
        // 0.
        assertEquals(1, textView(adapter.getView(position(list, "Closed guard"), cell, listView)).getAlpha(), 0);

        // Meta-data is switched mid-test, so the same adapter object now draws the plain layout.
        setMetaData("suppress_favorites");
        cell = adapter.getView(position(list, "Guard Passing"), null, listView);
        assertTrue(textView(cell).getAlpha() < 1);
        cell = adapter.getView(position(list, "Closed guard"), cell, listView);
        // In the plain layout Closed guard has no image, so the locked module's icon must be
        // cleared when the cell is reused.
        assertNull(image(cell).getDrawable());
        assertEquals(1, textView(cell).getAlpha(), 0);
    }

    @Test
    public void thumbsUpSavesAFavoriteThatTheFavoritesTabLists() throws Exception {
        MainActivity main = mainActivity();
        TechniqueListFragment list = techniqueList(main);
        // Tapping a plain row's icon flips its Favorite flag, saves it and redraws the icon as
        // thumbsup_tablecell_on.
        image(row(list, "Hip escape")).performClick();

        assertTrue(storedRow("Hip escape").getBoolean("Favorite"));
        assertEquals(Resource.drawable(app, "thumbsup_tablecell_on"), drawn(image(row(list, "Hip escape"))));

        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        idle();
        TechniqueListFragment favorites = (TechniqueListFragment) main.getSupportFragmentManager().findFragmentByTag("Favorites");
        // Only Hip escape was liked, yet the count is 2 and the row sits at position 1, after the
        // leading entry at 0.
        assertEquals(2, favorites.getListAdapter().getCount());
        assertEquals("Hip escape", ((JSONObject) favorites.getListAdapter().getItem(1)).getString("Title"));

        // Un-liking a favorite takes it off the Favorites tab and saves it.
        image(row(favorites, "Hip escape")).performClick();
        // The count drops from 2 to 1, which leaves only the leading entry.
        assertEquals(1, favorites.getListAdapter().getCount());
        assertFalse(storedRow("Hip escape").getBoolean("Favorite"));
    }

    @Test
    public void aBoughtModuleOpensItsRowsAndUpGoesBackToTheList() throws Exception {
        // The stored purchase data is updated with an Icon of guard_passing_module before launch.
        // The tap below must then open the module's rows rather than the purchase dialog.
        AppConfig.getInstance().updatePurchaseJSON(app, null, new JSONObject().put("Icon", "guard_passing_module"));
        MainActivity main = mainActivity();
        TechniqueListFragment list = techniqueList(main);
        tapRow(list, "Guard Passing");

        assertTrue(list.getListAdapter() instanceof NestedTechniquesArrayAdapter);
        JSONArray nested = storedRow("Guard Passing").getJSONArray("NestedRows");
        // Only nested rows that have a Video are checked. Each must be at position 1 or later, and
        // its cell text must be the title alone.
        for (int i = 0; i < nested.length(); i++) {
            String title = nested.getJSONObject(i).getString("Title");
            if (nested.getJSONObject(i).has("Video")) {
                // Position 0 of the favorites layout is the unbound header cell.
                assertTrue(position(list, title) >= 1);
                assertEquals(title, text(row(list, title)));
            }
        }
        // Inside a module the action bar shows Up.
        assertTrue((main.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        VideoView player = playOnPhone(main, "Knee cut pass");
        // Nested videos are served from the zipfile content provider by file name.
        assertEquals("content://ws.handcrafted.zipfile/guard_passing.mp4", shadowOf(player).getVideoURIString());

        // Up restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK instead of swapping the adapter
        // back in place.
        shadowOf(main).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void nestedCellsAreRecycledCleanlyAndTheMainMenuRowGoesBackToTheList() throws Exception {
        MainActivity main = mainActivity();
        TechniqueListFragment list = techniqueList(main);
        // Hand-built rows: a header, a locked row, a bought Play all row with an icon, and a
        // ReturnToMainMenu row. org.json accepts the unquoted keys.
        JSONArray rows = new JSONArray("[{Title: Module, Header: true}, {Title: Locked, Purchased: false, Favorite: false},"
                + " {Title: 'Play all', Purchased: true, Icon: 'play_all.png'}, {Title: 'Main menu', ReturnToMainMenu: true}]");
        list.setListAdapter(new NestedTechniquesArrayAdapter(main, false, rows));
        ListView listView = list.getListView();
        ListAdapter adapter = listView.getAdapter();
        // The locked row's cell is reused for the bought row. Its text must lose the locked gray,
        // and tapping its icon must not change the locked row's Favorite flag.
        View cell = adapter.getView(2, adapter.getView(1, null, listView), listView);
        assertNotEquals(Color.LTGRAY, textView(cell).getCurrentTextColor());
        image(cell).performClick();
        assertFalse(rows.getJSONObject(1).getBoolean("Favorite"));

        setMetaData("suppress_favorites");
        cell = adapter.getView(1, null, listView);
        // In the plain layout a locked row's text is colored light gray.
        assertEquals(Color.LTGRAY, textView(cell).getCurrentTextColor());
        cell = adapter.getView(2, cell, listView);
        assertNotEquals(Color.LTGRAY, textView(cell).getCurrentTextColor());
        // When the cell goes back to the locked row, the Play all icon must be dropped.
        assertNull(image(adapter.getView(1, cell, listView)).getDrawable());

        tapRow(list, "Main menu");
        Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The Main menu row starts exactly one intent.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private Intent choose(MainActivity main, String item) {
        // Goes through onMenuItemSelected with the options panel feature, the same path a real
        // menu tap takes, and returns the intent that was started.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(main).getOptionsMenu().findItem(Resource.id(main, item)));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void menuOpensPagesTheStoreAndEmail() throws Exception {
        MainActivity main = mainActivity();
        assertEquals(7, shadowOf(main).getOptionsMenu().size());

        // Web menu items pass TITLE and URL extras, which WebViewActivity reads.
        Intent freeBook = choose(main, "technique_free_book");
        assertEquals("Free Book", freeBook.getStringExtra("TITLE"));
        assertEquals("http://www.app-publisher.example/mobile/FreeBook.php?OS=Android&APP=TechniqueVideos",
                freeBook.getStringExtra("URL"));
        assertEquals("http://www.app-publisher.example/mobile/social.php", choose(main, "technique_connect").getStringExtra("URL"));
        // Each entry holds the menu item ID, the expected title and the asset file. The page's h3
        // heading must repeat the title.
        String[][] pages = {{"technique_about", "About BJJ", "more_bjj.html"}, {"about", "About", "about.html"},
                {"about2", "About the Instructor", "about2.html"}};
        for (String[] page : pages) {
            Intent intent = choose(main, page[0]);
            assertEquals("file:///android_asset/" + page[2], intent.getStringExtra("URL"));
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(page[1], web.getTitle().toString());
            // The WebView is expected as the first child of the activity's content view.
            WebView shown = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(intent.getStringExtra("URL"), shadowOf(shown).getLastLoadedUrl());
            assertTrue(asset(page[2]).contains("<h3>" + page[1] + "</h3>"));
        }

        // More apps opens a store search for the publisher.
        assertEquals("market://search?q=pub:Example+Publisher", choose(main, "more_apps").getDataString());

        Intent email = choose(main, "email_form");
        // Email goes through a chooser that wraps an rfc822 message.
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        Intent message = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", message.getType());
        assertEquals("support@example.com", message.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void linkAndStoreRowsOpenTheBrowserAndTheStore() {
        MainActivity main = mainActivity();
        TechniqueListFragment list = techniqueList(main);

        // The More apps row opens the same store search as the menu item.
        tapRow(list, "More apps");
        assertEquals("market://search?q=pub:Example+Publisher", shadowOf(app).getNextStartedActivity().getDataString());

        tapRow(list, "Training tips");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/training", browser.getDataString());
        // Each of the two taps starts exactly one intent.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
