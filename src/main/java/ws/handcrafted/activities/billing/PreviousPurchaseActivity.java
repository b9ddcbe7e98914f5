/*
 * Restores techniques that were already bought, once in-app billing setup succeeds.
 * dealWithIabSetupSuccess reads the product entries from AppConfig and takes each entry's "Icon"
 * string as its product id. It asks billingHelper for the inventory of those ids and passes each
 * owned entry back to AppConfig.updatePurchaseJSON. It then opens the main or disclaimer screen
 * through Navigator and finishes; a setup failure is only logged.
 */
package ws.handcrafted.activities.billing;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ws.android.vending.billing.util.Inventory;
import ws.handcrafted.AppConfig;
import ws.handcrafted.util.billing.Navigator;

public class PreviousPurchaseActivity extends PurchaseActivity{

    /*
     *  BEGIN PreviousPurchaseActivity INSTANCE VARIABLES
     */

    private final String TAG = "PreviousPurchaseActivity";

    /*
     *  END PreviousPurchaseActivity INSTANCE VARIABLES
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
     *  OVERRIDDEN PurchaseActivity METHODS
     */

    protected void dealWithIabSetupSuccess(){
        List<String> productIdList = new ArrayList<String>();
        try {
            List<JSONObject> techniqueList = AppConfig.getInstance().getProductIds(this, null);
            for (JSONObject technique: techniqueList) {
                productIdList.add(technique.optString("Icon"));
            }

            // Get a list of bought techniques
            Inventory inventory = billingHelper.queryInventory(false, productIdList);

            // The counter keeps each id matched to its entry: the first loop added one id per
            // entry in order, so index 2 of productIdList came from techniqueList.get(2).
            int productIdCounter = 0;
            for (String productId: productIdList) {
                boolean techniquePurchased = inventory.hasPurchase(productId);
                if (techniquePurchased) {
                    Log.d(TAG, String.format("%s technique purchased: %s", productId, techniquePurchased));
                    AppConfig.getInstance().updatePurchaseJSON(this, null, techniqueList.get(productIdCounter));
                }
                productIdCounter++;
            }

            // Navigation only runs if every step above succeeded. A failed inventory query jumps to
            // the catch, and this activity stays open.
            startApp();
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nothing navigates or finishes here, so the activity stays on screen after the error is
     * logged.
     */
    protected void dealWithIabSetupFailure(){
        Log.e(TAG, "Error setting up IAB - Setup failure");
    }

    /*
     *  PRIVATE HELPER METHODS
     */

    private void startApp() {
        Navigator navey = new Navigator(this);
        navey.toMainOrDisclaimerActivity();
    }
}
