/*
 * Robolectric tests of the Amazon purchase path: every test runs as an Amazon device, sets
 * PurchasingManager's entitled SKUs with grantForTest, then checks the stored techniques rows and
 * the purchase screen's result code.
 */
package ws.handcrafted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.amazon.inapp.purchasing.PurchasingManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import ws.handcrafted.activities.DisclaimerActivity;
import ws.handcrafted.activities.ExpansionFileActivity;
import ws.handcrafted.activities.MainActivity;
import ws.handcrafted.activities.amazon.billing.AmazonPreviousPurchaseActivity;
import ws.handcrafted.adapters.NestedTechniquesArrayAdapter;
import ws.handcrafted.fragments.AmazonPurchaseDialog;

public class AmazonPurchasingTest extends AppTest {

    @Before
    public void amazonDevice() {
        // JUnit runs AppTest's @Before first, so this sets the manufacturer after the
        // fresh-process reset.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
    }

    private void start() {
        // Walks the launch path screen by screen: the launcher must start the Amazon purchase
        // check, which must in turn start the disclaimer.
        Robolectric.buildActivity(ExpansionFileActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        follow(AmazonPreviousPurchaseActivity.class);
        follow(DisclaimerActivity.class);
        // Runs what the screens posted to the main looper before the test checks the stored rows.
        idle();
    }

    @Test
    public void startRestoresTheEntitledSkus() throws Exception {
        // Granted before start, so the SKU is among those the launch path restores.
        PurchasingManager.grantForTest("mount_module");
        start();

        assertTrue(storedRow("Mount").getBoolean("Purchased"));
        assertFalse(storedRow("Guard Passing").getBoolean("Purchased"));
    }

    /** Buys the Guard Passing module from the list, and returns the purchase screen's result. */
    private int buyGuardPassing(MainActivity main) {
        tapRow(techniqueList(main), "Guard Passing");
        // On an Amazon device the row's prompt must be the Amazon dialog.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("PROMPT") instanceof AmazonPurchaseDialog);
        ShadowActivity.IntentForResult request = tapPurchaseButton(main, "prompt_purchase_one");
        // The dialog must pass the module's SKU to the purchase screen.
        assertEquals("guard_passing_module", request.intent.getStringExtra(AmazonPreviousPurchaseActivity.PRODUCT_ID));

        AmazonPreviousPurchaseActivity purchase =
                Robolectric.buildActivity(AmazonPreviousPurchaseActivity.class, request.intent).setup().get();
        // Lets the purchase screen receive its purchasing responses before it is closed.
        idle();
        // The back press ends the screen with whatever result it has set, and returnResult asserts
        // that it is finishing.
        purchase.onBackPressed();
        returnResult(main, request, purchase);
        return shadowOf(purchase).getResultCode();
    }

    @Test
    public void unpaidPurchaseLeavesTheRowLocked() throws Exception {
        MainActivity main = mainActivity();

        // Nothing was granted, so the purchase comes back canceled and the row stays unpurchased.
        assertEquals(Activity.RESULT_CANCELED, buyGuardPassing(main));
        assertFalse(storedRow("Guard Passing").getBoolean("Purchased"));
    }

    @Test
    public void paidPurchaseAfterTheStartUnlocksTheModule() throws Exception {
        start();
        // Granted after the launch path, so only the purchase itself can unlock the module.
        PurchasingManager.grantForTest("guard_passing_module");
        MainActivity main = mainActivity();

        assertEquals(Activity.RESULT_OK, buyGuardPassing(main));
        assertTrue(storedRow("Guard Passing").getBoolean("Purchased"));
        // Once the result is back, the list shows the techniques through the nested adapter.
        assertTrue(techniqueList(main).getListAdapter() instanceof NestedTechniquesArrayAdapter);
    }
}
