/*
 * Replaces PurchaseDialog's purchase step with a start of AmazonPreviousPurchaseActivity, passing
 * the product id as an extra.
 */
package ws.handcrafted.fragments;

import android.content.Intent;
import android.support.v4.app.ListFragment;

import org.json.JSONObject;

import ws.handcrafted.activities.amazon.billing.AmazonPreviousPurchaseActivity;
import ws.handcrafted.util.billing.Navigator;

/**
 * The purchase dialog for Amazon devices: the purchase goes through Amazon's in-app purchasing,
 * and the result comes back as for Google Play.
 */
public class AmazonPurchaseDialog extends PurchaseDialog {

    public AmazonPurchaseDialog(JSONObject item, ListFragment callerFragment) {
        super(item, callerFragment);
    }

    @Override
    protected void initiateIAP(String purchaseId) {
        Intent intent = new Intent(getActivity(), AmazonPreviousPurchaseActivity.class);
        intent.putExtra(AmazonPreviousPurchaseActivity.PRODUCT_ID, purchaseId);
        // Started from the fragment, so the result is delivered to this fragment's
        // onActivityResult, under the same request code that PurchaseTechniqueActivity uses.
        startActivityForResult(intent, Navigator.REQUEST_PURCHASE_TECHNIQUE);
    }
}
