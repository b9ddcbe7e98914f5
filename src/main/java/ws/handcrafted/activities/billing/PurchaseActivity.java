/*
 * Template activity for Google Play billing: onCreate builds an IabHelper and starts its
 * asynchronous setup, and the setup result picks which abstract hook the subclass runs.
 */
package ws.handcrafted.activities.billing;

import android.app.Activity;
import android.os.Bundle;

import ws.android.vending.billing.util.IabHelper;
import ws.android.vending.billing.util.IabResult;
import ws.handcrafted.AppConfig;

/**
 * Base of the Google Play billing activities: sets up billingHelper, then hands on to
 * dealWithIabSetupSuccess or dealWithIabSetupFailure.
 */
public abstract class PurchaseActivity extends Activity {

    protected IabHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingHelper = new IabHelper(this, AppConfig.BASE_64_KEY);
        // Setup reports later, so billingHelper is ready for purchases only once
        // dealWithIabSetupSuccess runs.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    dealWithIabSetupSuccess();
                } else {
                    dealWithIabSetupFailure();
                }
            }
        });
    }

    protected abstract void dealWithIabSetupSuccess();

    protected abstract void dealWithIabSetupFailure();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is created and disposed with this activity.
        billingHelper.dispose();
    }
}
