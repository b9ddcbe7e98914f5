/*
 * Lists technique rows built from JSON items and sends each tap to an action chosen by which keys
 * the item has. Header rows are ignored, and a return-to-main row restarts MainActivity in a
 * cleared task. Unpurchased items open a purchase dialog, but only when a network connection
 * exists. Nested rows replace the adapter, action rows open a store search or turn on play-all,
 * and link rows open a browser. Every other tap stores a selected item in AppConfig and plays it,
 * either in the tablet detail fragment or in VideoActivity. The options menu opens web pages, a
 * store search or an email chooser, and purchase results for the shared request code unlock mItem
 * and show its nested rows.
 */
package ws.handcrafted.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONObject;

import ws.handcrafted.AppConfig;
import ws.handcrafted.Resource;
import ws.handcrafted.activities.MainActivity;
import ws.handcrafted.activities.VideoActivity;
import ws.handcrafted.activities.WebViewActivity;
import ws.handcrafted.adapters.NestedTechniquesArrayAdapter;
import ws.handcrafted.adapters.TechniquesArrayAdapter;
import ws.handcrafted.util.billing.Navigator;

/**
 * A Fragment representing a list of Techniques.
 */
public class TechniqueListFragment extends ListFragment {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    // A Boolean that tells whether or not we are displaying favorites or not
    private boolean mFavorites;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * The item last sent to a purchase dialog. dealWithSuccessfulPurchase reads it.
     */
    private JSONObject mItem;

    /**
     * Also writes the favorites flag into the AppConfig singleton, so AppConfig holds the value of
     * whichever fragment was constructed last.
     */
    public TechniqueListFragment(boolean favorites) {
        mFavorites = favorites;
        AppConfig.getInstance().setFavorites(favorites);
    }

    /**
     * Keeps item so that a purchase result can later unlock it and open its "NestedRows".
     */
    public TechniqueListFragment(boolean favorites, JSONObject item) {
        mFavorites = favorites;
        AppConfig.getInstance().setFavorites(favorites);

        mItem = item;
    }

    /**
     * The form the framework uses when it recreates the fragment. It shows the full list, not
     * favorites.
     */
    public TechniqueListFragment() {
        this(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, together with mItem, mFavorites and the adapter, when the activity
        // is recreated. Options menu callbacks are enabled as well.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        try {
            // The activity is already attached by the time onCreate runs. If building the adapter
            // throws, the exception is printed and the list is left with no adapter.
            TechniquesArrayAdapter techniques = new TechniquesArrayAdapter(getActivity(), mFavorites);

            //Specify the adapter for this section
            setListAdapter(techniques);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        menuInflater.inflate(Resource.menu(getActivity(), "techniques_menu"), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        Log.d("---", "INSIDE TechniqueListFragment.onOptionsItemSelected: " + itemId);

        // Home gets its own handling only while a nested list is shown. On the top-level list it
        // goes through the id checks below and, matching none of them, reaches super.
        if (itemId == android.R.id.home
                && getListAdapter() instanceof NestedTechniquesArrayAdapter) {
            Log.d("---", "INSIDE TechniqueListFragment.onOptionsItemSelected -----> Encounter a Nested --> Popping back");
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // Clearing the task removes the back stack, so MainActivity starts again from its
            // top-level list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            getActivity().startActivity(intent);

        } else {
            // Defaults to a WebViewActivity with TITLE and URL extras. Branches that start
            // something else return before the startActivity at the end.
            Intent intent = new Intent(getActivity(), WebViewActivity.class);

            if (itemId == Resource.id(getActivity(), "technique_free_book")) {

                intent.putExtra("TITLE", "Free Book");

                // The two %s slots take the platform string from AppConfig.androidOrKindle() and
                // the app name used for the free-book page.
                String freeBookURL = String.format("http://www.app-publisher.example/mobile/FreeBook.php?OS=%s&APP=%s", AppConfig.androidOrKindle(), AppConfig.getInstance().getFreeBookAppName(getActivity()));

                intent.putExtra("URL", freeBookURL);

            } else if (itemId == Resource.id(getActivity(), "technique_connect")) {
                intent.putExtra("TITLE", "Connect");

                intent.putExtra("URL", "http://www.app-publisher.example/mobile/social.php");

            } else if (itemId == Resource.id(getActivity(), "technique_about")) {
                intent.putExtra("TITLE", "About BJJ");
                intent.putExtra("URL", "file:///android_asset/more_bjj.html");

            } else if (itemId == Resource.id(getActivity(), "more_apps")) {
                String appsURI = "market://search?q=pub:Example+Publisher";

                // When the device check reports true, a different store's URI scheme replaces the
                // default market search.
                if (AppConfig.isAmazonDevice()) {
                    appsURI = "amzn://apps/android?s=Example%20Publisher";
                }

                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(appsURI));

                getActivity().startActivity(intent);

                AppConfig.getInstance().setPlayAll(false);

                return true;
            } else if (itemId == Resource.id(getActivity(), "about")) {
                intent.putExtra("TITLE", item.getTitle());

                intent.putExtra("URL", "file:///android_asset/about.html");
            } else if (itemId == Resource.id(getActivity(), "about2")) {
                intent.putExtra("TITLE", item.getTitle());

                intent.putExtra("URL", "file:///android_asset/about2.html");
            } else if (itemId == Resource.id(getActivity(), "email_form")) {
                // The message/rfc822 type narrows the chooser to mail apps, and recipient, subject
                // and body all come from string resources. If no app can handle it, a toast is
                // shown; both outcomes return true.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{Resource.getString(getActivity(), "email_form_recipient")});
                i.putExtra(Intent.EXTRA_SUBJECT, Resource.getString(getActivity(), "email_form_subject"));
                i.putExtra(Intent.EXTRA_TEXT, Resource.getString(getActivity(), "email_form_content"));

                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(Intent.createChooser(i, "Send mail"));

                    return true;
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();

                    return true;
                }
            } else {
                // Menu ids not listed above go to the framework's default handling.
                return super.onOptionsItemSelected(item);
            }

            startActivity(intent);
        }

        return true;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        Log.d("---", "INSIDE TechniqueListFragment.onListItemClick");

        // Every adapter item is a JSONObject, and its keys decide which branch handles the tap.
        JSONObject item = (JSONObject) getListAdapter().getItem(position);

        try {
            // A "Header" key with the value false does not stop the tap; it goes on to the checks
            // below.
            if (item.has("Header") && item.getBoolean("Header")) {
                return;
            }

            if (item.has("ReturnToMainMenu")) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                getActivity().startActivity(intent);

                return;
            }

            // Needs both "TopLevel" and "Purchased" keys and an item that AppConfig does not
            // report as purchased. Each purchase dialog is shown only after the network check
            // passes.
            if (item.has("TopLevel") && item.has("Purchased") && !AppConfig.getInstance().isTechniquePurchased(item)) {
                Log.d("---", "Added for IAP of Top Level items");

                if (AppConfig.isAmazonDevice()) {
                    if (!AppConfig.hasNetworkConnection(getActivity())) {
                        noInternetConnectionToast().show();
                        return;
                    }

                    // On devices where the check reports true, a separate purchase dialog is used.
                    // It gets the same productID and moduleName arguments, taken from "Icon" and
                    // "Title".
                    AmazonPurchaseDialog purchasePrompt = new AmazonPurchaseDialog(item, this);
                    Bundle bundle = new Bundle();
                    bundle.putString("productID", item.getString("Icon"));
                    bundle.putString("moduleName", item.getString("Title"));

                    purchasePrompt.setArguments(bundle);
                    purchasePrompt.show(getFragmentManager(), "PROMPT");
                } else {
                    if (!AppConfig.hasNetworkConnection(getActivity())) {
                        noInternetConnectionToast().show();
                        return;
                    }

                    PurchaseDialog purchasePrompt = new PurchaseDialog(item, this);
                    Bundle bundle = new Bundle();
                    bundle.putString("productID", item.getString("Icon"));
                    bundle.putString("moduleName", item.getString("Title"));

                    purchasePrompt.setArguments(bundle);
                    purchasePrompt.show(getFragmentManager(), "PROMPT");
                }

                // Stored only after a dialog has been shown, so mItem always refers to the last
                // item offered for purchase.
                mItem = item;

                return;
            } else if (item.has("Video") || item.has("PurchasedAll")) {

                AppConfig.getInstance().setPlayAll(false);

                if (!AppConfig.getInstance().isTechniquePurchased(item)) {
                    if (!AppConfig.hasNetworkConnection(getActivity())) {
                        noInternetConnectionToast().show();
                        return;
                    }

                    PurchaseDialog purchasePrompt = new PurchaseDialog(item, this);
                    Bundle bundle = new Bundle();
                    bundle.putString("productID", item.getString("Icon"));
                    bundle.putString("moduleName", item.getString("Title"));

                    purchasePrompt.setArguments(bundle);
                    purchasePrompt.show(getFragmentManager(), "PROMPT");

                    mItem = item;

                    return;
                }
            } else if (item.has("NestedRows")) {
                try {
                    Log.d("---", "INSIDE TechniqueListFragment.onListItemClick - Building Nested Tech Array");

                    NestedTechniquesArrayAdapter nestedTechniques = new NestedTechniquesArrayAdapter(getActivity(), mFavorites, item.getJSONArray("NestedRows"));

                    setListAdapter(nestedTechniques);

                    getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (item.has("Action")) {
                // The "Selector" string of the "Action" object chooses what happens. An unknown
                // selector goes on to normal playback.
                String selector = item.getJSONObject("Action").getString("Selector");

                if (selector.equals("appStore:")) {
                    String appsURI = "market://search?q=pub:Example+Publisher";

                    if (AppConfig.isAmazonDevice()) {
                        appsURI = "amzn://apps/android?s=Example%20Publisher";
                    }

                    Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(appsURI));

                    getActivity().startActivity(browserIntent);
                    AppConfig.getInstance().setPlayAll(false);

                    return;
                } else if (selector.equals("playAll:")) {
                    AppConfig.getInstance().setPlayAll(true);

                    //We push the position forward
                    position = position + 1;
                }
            } else if (item.has("Link")) {
                // Opens the item's "Link" value in whatever app handles that URI, with play-all
                // turned off.
                String url = item.getString("Link");

                Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));

                getActivity().startActivity(browserIntent);
                AppConfig.getInstance().setPlayAll(false);

                return;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Check if we are running on a tablet
        View parent = getView().getRootView();
        // The detail container exists only in the two-pane layout, so its presence decides between
        // tablet and phone playback.
        View detailView = parent.findViewById(Resource.id(getActivity(), "main_detailFragmentContainer"));

        // In play-all mode, the position is stored first and then AppConfig's getTechniqueRow
        // supplies the selected item. Otherwise the tapped item itself is selected.
        if (AppConfig.getInstance().getPlayAll()) {
            AppConfig.getInstance().setPosition(position);

            try {
                AppConfig.getInstance().setSelectedJsonItem(AppConfig.getInstance().getTechniqueRow(getActivity().getBaseContext()));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            Log.d("---", "INSIDE TechniqueListFragment.onListItemClick -- Adding JSON Item to AppConfig");
            AppConfig.getInstance().setSelectedJsonItem(item);
        }

        if (detailView != null) {
            playVideoForTablet(detailView);
        } else {
            playVideoForPhone();
        }
    }

    /**
     * Relies on a VideoFragment having been added under the tag "DETAIL". Playback is started with
     * a null argument and true, so the clip to play comes from state held elsewhere, such as
     * AppConfig.
     */
    private void playVideoForTablet(View detailView) {
        VideoFragment fragment = (VideoFragment) getFragmentManager().findFragmentByTag("DETAIL");

        fragment.playVideo(null, true);

        Log.d("---", "hello");
    }

    /**
     * The intent carries no extras; the selection just stored in AppConfig is the only state set
     * for the activity here.
     */
    private void playVideoForPhone() {
        Intent i = new Intent(getActivity(), VideoActivity.class);

        startActivity(i);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The position is saved only when it holds a real list position, not INVALID_POSITION.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are passed to super and otherwise ignored.
        super.onActivityResult(requestCode, resultCode, data);

        // The same request code PurchaseDialog uses when it starts the purchase.
        if (Navigator.REQUEST_PURCHASE_TECHNIQUE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                dealWithSuccessfulPurchase();
            } else {
                dealWithFailedPurchase();
            }
        }
    }

    /**
     * Needs mItem to have been set by the constructor or by a purchase tap. Marks it purchased
     * through AppConfig, then shows its "NestedRows" with the up arrow turned on.
     */
    protected void dealWithSuccessfulPurchase() {
        android.util.Log.d("BJJRoadmap", "====Technique purchase was successful");

        try {
            //Look up JSONObject and set it accordingly
            AppConfig.getInstance().updatePurchaseJSON(getActivity(), null, mItem);

            android.util.Log.d("BJJRoadmap", "Notify adapter about change!!");

            android.util.Log.d("---", "INSIDE TechniqueListFragment.dealWithSuccessfulPurchase - Building Nested Tech Array");
            NestedTechniquesArrayAdapter nestedTechniques = new NestedTechniquesArrayAdapter(getActivity(), mFavorites, mItem.getJSONArray("NestedRows"));

            setListAdapter(nestedTechniques);

            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

            // This return skips the selection block below. That block runs only when the update or
            // the nested adapter build throws, for example when mItem has no "NestedRows" array.
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Items with "NestedRows" only open them, and items keyed "PurchasedAll" are unlocked
        // without being selected or played afterwards.
        if (!mItem.has("PurchasedAll")) {
            View parent = getView().getRootView();
            View detailView = parent.findViewById(Resource.id(getActivity(), "main_detailFragmentContainer"));

            AppConfig.getInstance().setSelectedJsonItem(mItem);

            if (detailView != null) {
                playVideoForTablet(detailView);
            } else {
                playVideoForPhone();
            }
        }
    }

    /**
     * A failure is only logged, and the list and mItem are left as they were.
     */
    protected void dealWithFailedPurchase() {
        android.util.Log.e("", "Technique purchase failed");
    }

    /**
     * The toast is built but not shown here; each caller calls show() and then returns without
     * starting a purchase.
     */
    private Toast noInternetConnectionToast() {
        String msg = "Please enable wireless connection in order to purchase modules.";

        return Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
    }
}
