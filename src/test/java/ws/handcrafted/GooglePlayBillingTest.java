/*
 * Drives the Google Play billing flow through Robolectric. A test may first grant a product ID
 * through IabHelper.grantForTest. It then builds the main screen, taps the Guard Passing row and
 * one button of the purchase dialog, runs the PurchaseTechniqueActivity that the tap requests, and
 * hands that activity's result back to the main activity. The assertions then read the Purchased
 * and PurchasedAll flags of the stored rows and the list fragment's adapter type. The first test
 * walks the launch chain instead, and the last removes the active network to reach the toast path.
 */
package ws.handcrafted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ws.android.vending.billing.util.IabHelper;
import ws.handcrafted.activities.DisclaimerActivity;
import ws.handcrafted.activities.ExpansionFileActivity;
import ws.handcrafted.activities.MainActivity;
import ws.handcrafted.activities.billing.PreviousPurchaseActivity;
import ws.handcrafted.activities.billing.PurchaseTechniqueActivity;
import ws.handcrafted.adapters.NestedTechniquesArrayAdapter;
import ws.handcrafted.adapters.TechniquesArrayAdapter;
import ws.handcrafted.fragments.TechniqueListFragment;

public class GooglePlayBillingTest extends AppTest {

    @Test
    public void startRestoresOnlyTheOwnedProducts() throws Exception {
        // Only mount_module is granted, so the restore during launch must mark Mount and leave
        // Guard Passing locked.
        IabHelper.grantForTest("mount_module");

        Robolectric.buildActivity(ExpansionFileActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The chain is followed in order, expansion file screen, then the previous-purchase check,
        // then the disclaimer, and the stored rows are read only after that.
        follow(PreviousPurchaseActivity.class);
        follow(DisclaimerActivity.class);

        assertTrue(storedRow("Mount").getBoolean("Purchased"));
        assertFalse(storedRow("Guard Passing").getBoolean("Purchased"));
    }

    /**
     * Taps Guard Passing, then a button of the purchase dialog; the purchase screen's result goes
     * back to the list.
     */
    private PurchaseTechniqueActivity buyFromGuardPassing(MainActivity main, String button, String productId) {
        tapRow(techniqueList(main), "Guard Passing");
        ShadowActivity.IntentForResult request = tapPurchaseButton(main, button);
        // The dialog button picks the product: prompt_purchase_one requests guard_passing_module
        // and prompt_purchase_all requests all_modules, as the callers pass them.
        assertEquals(productId, request.intent.getStringExtra("productID"));
        PurchaseTechniqueActivity purchase =
                Robolectric.buildActivity(PurchaseTechniqueActivity.class, request.intent).setup().get();
        // The purchase activity's result is returned to main, and that is what rebuilds the list.
        // The activity itself is returned so that callers can check its result code.
        returnResult(main, request, purchase);
        return purchase;
    }

    @Test
    public void unpaidPurchaseIsCanceledAndTheListIsRebuiltLocked() throws Exception {
        MainActivity main = mainActivity();
        TechniqueListFragment list = techniqueList(main);
        // The adapter is kept here to prove that a canceled purchase replaces it rather than only
        // refreshing it.
        Object before = list.getListAdapter();

        PurchaseTechniqueActivity purchase = buyFromGuardPassing(main, "prompt_purchase_one", "guard_passing_module");
        // Nothing is granted in this test, so the purchase ends with RESULT_CANCELED and the row
        // stays locked.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        assertTrue(list.getListAdapter() instanceof TechniquesArrayAdapter);
        assertTrue(list.getListAdapter() != before);
        assertFalse(storedRow("Guard Passing").getBoolean("Purchased"));
    }

    @Test
    public void paidPurchaseUnlocksTheModuleAndOpensItsRows() throws Exception {
        // The grant comes before the activity is built, so this purchase returns RESULT_OK.
        IabHelper.grantForTest("guard_passing_module");
        MainActivity main = mainActivity();

        PurchaseTechniqueActivity purchase = buyFromGuardPassing(main, "prompt_purchase_one", "guard_passing_module");
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertTrue(storedRow("Guard Passing").getBoolean("Purchased"));
        assertFalse(storedRow("Mount").getBoolean("Purchased"));
        assertTrue(techniqueList(main).getListAdapter() instanceof NestedTechniquesArrayAdapter);
        // After the unlock the list shows the module's own rows through
        // NestedTechniquesArrayAdapter, and this data gives three of them.
        assertEquals(3, techniqueList(main).getListAdapter().getCount());
    }

    @Test
    public void buyingAllFromAModuleUnlocksEveryModule() throws Exception {
        IabHelper.grantForTest("all_modules");
        MainActivity main = mainActivity();

        // Buying all_modules from the Guard Passing dialog flags every module and the All modules
        // row. The list stays the top-level TechniquesArrayAdapter instead of opening the module.
        buyFromGuardPassing(main, "prompt_purchase_all", "all_modules");
        assertTrue(storedRow("Guard Passing").getBoolean("Purchased"));
        assertTrue(storedRow("Mount").getBoolean("Purchased"));
        assertTrue(storedRow("All modules").getBoolean("PurchasedAll"));
        assertTrue(techniqueList(main).getListAdapter() instanceof TechniquesArrayAdapter);
    }

    @Test
    public void withoutANetworkTheUserIsToldAndNoDialogOpens() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, tapping a locked row shows a toast and no PROMPT dialog is
        // added.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = mainActivity();
        tapRow(techniqueList(main), "Guard Passing");

        assertEquals("Please enable wireless connection in order to purchase modules.", ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PROMPT"));
    }
}
