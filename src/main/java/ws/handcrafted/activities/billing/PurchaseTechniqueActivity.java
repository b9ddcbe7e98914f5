/*
 * Opens the Google Play purchase flow once billing setup succeeds, and finishes with a bare result
 * code and no data intent.
 */
package ws.handcrafted.activities.billing;

import android.content.Intent;
import android.util.Log;

import ws.android.vending.billing.util.IabHelper;
import ws.android.vending.billing.util.IabResult;
import ws.handcrafted.util.billing.Navigator;

/**
 * Buys the product in extra "productID" and reports RESULT_OK or RESULT_CANCELED to the caller.
 */
public class PurchaseTechniqueActivity extends PurchaseActivity {

    private final String TAG = "PurchaseTechniqueActivity";

    protected void dealWithIabSetupSuccess() {
        String productId = getIntent().getStringExtra("productID");
        // The request code comes from Navigator, and handleActivityResult matches the purchase
        // screen's answer against it.
        billingHelper.launchPurchaseFlow(this, productId, Navigator.REQUEST_PURCHASE_TECHNIQUE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, String sku) {
                        Log.d(TAG, String.format("%s purchase finished: %s", sku, result));
                        // Every result that is not a success becomes RESULT_CANCELED.
                        finishWithResult(result.isSuccess() ? RESULT_OK : RESULT_CANCELED);
                    }
                });
    }

    protected void dealWithIabSetupFailure() {
        Log.e(TAG, "Error setting up IAB - Setup failure");
        // Without billing there is nothing to buy, so the caller gets a cancel at once.
        finishWithResult(RESULT_CANCELED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper consumes the answer of its own purchase screen and calls the purchase
        // listener; other results go to the default handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void finishWithResult(int result) {
        setResult(result);
        finish();
    }
}
