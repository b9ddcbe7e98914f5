/*
 * Drives the Amazon in-app purchasing SDK in one of two modes, chosen by whether the launching
 * intent carried a PRODUCT_ID. With an id, the first onResume starts a purchase request for that
 * SKU. Without one, onResume asks for the user id and for item data on every IAP product id, then
 * navigates onward through Navigator. SDK responses arrive asynchronously through one
 * AppPurchasingObserver per process, which calls the listener methods here. Each callback records
 * a result through finishPurchaseActivity, and in purchase mode that result is returned to the
 * caller with setResult.
 */
package ws.handcrafted.activities.amazon.billing;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ws.handcrafted.AppConfig;
import ws.handcrafted.util.billing.Navigator;

public class AmazonPreviousPurchaseActivity extends Activity implements AppPurchasingObserverListener {
    private static final String TAG = "AmazonPreviousPurchaseActivity";
    public static final String PRODUCT_ID = "productID";

    /**
     * Static, so it keeps its value across instances; onCreate overwrites it only when the intent
     * has extras. Its being non-null is what defines purchase mode.
     */
    private static String mProductID = null;
    private static AppPurchasingObserver.PurchaseDataStorage mPurchaseDataStorage;
    private static AppPurchasingObserver mPurchasingObserver;
    /**
     * Assigned only when a purchase is started.
     */
    public static Activity thisActivity;


    /**
     * Last result recorded by finishPurchaseActivity; onPause re-sends it once a purchase has
     * completed.
     */
    private int result = Activity.RESULT_CANCELED;
    /**
     * Prevents a second purchase request when the activity resumes after the purchase UI.
     */
    private boolean madePurchase;
    /**
     * Set once any SDK callback has recorded a result in purchase mode.
     */
    private boolean completedPurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mProductID = bundle.getString(PRODUCT_ID);
        }
        setupIAPOnCreate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isRegularPurchase())
            if (madePurchase && completedPurchase) {
                finishPurchaseActivity(result);
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        result = Activity.RESULT_CANCELED;
        madePurchase = false;
    }

    private void setupIAPOnCreate() {
        // Storage and observer are created once per process. The observer is registered once, and
        // each new instance becomes its listener, so responses reach the current instance.
        if (mPurchaseDataStorage == null) {
            mPurchaseDataStorage = new AppPurchasingObserver.PurchaseDataStorage(this);
        }

        if (mPurchasingObserver == null) {
            mPurchasingObserver = new AppPurchasingObserver(this, mPurchaseDataStorage);
            Log.i(TAG, "onCreate: registering AppPurchasingObserver");
            PurchasingManager.registerObserver(mPurchasingObserver);
        }
        mPurchasingObserver.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Browse mode reruns startApp on every resume, while purchase mode runs it only until a
        // purchase has been started.
        if (!isRegularPurchase() || !madePurchase) {
            startApp();
        }
    }

    private void startApp() {
        if (!isRegularPurchase()) {
            checkPreviousPurchases();
            Navigator navey = new Navigator(this);
            // Navigation happens immediately after the two requests are sent, not after their
            // responses arrive.
            navey.toMainOrDisclaimerActivity();
        } else {
            setTitle("Making Purchase");
            if (!madePurchase) {
                Log.i(TAG, "setupIAPOnCreate: registering mProductID" + mProductID);
                madePurchase = true;
                makeAmazonPurchase();
                thisActivity = this;
            }
        }
    }

    public void checkPreviousPurchases() {
        Log.i(TAG, "onResume: call initiateGetUserIdRequest");
        // Both requests only start asynchronous work; the answers come back through the observer
        // to the on…Response callbacks below.
        PurchasingManager.initiateGetUserIdRequest();
        Set<String> skuSet = null;
        try {
            skuSet = AppConfig.getInstance().getSetOfProductIdsForIAP(this, null);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PurchasingManager.initiateItemDataRequest(skuSet);
        Log.i(TAG, "onResume: call initiateGetUserIdRequest end");
    }

    public void makeAmazonPurchase() {
        Log.i(TAG, "onResume: call makeAmazonPurchase");
        // The returned request id keys a new PurchaseData record, so later responses and the
        // user-change replay below can look this purchase up.
        String requestId = PurchasingManager.initiatePurchaseRequest(mProductID);
        AppPurchasingObserver.PurchaseData purchaseData = mPurchaseDataStorage.newPurchaseData(requestId);
        Log.i(TAG, "makeAmazonPurchase: requestId (" + requestId +
                ") requestState (" + purchaseData.getRequestState() + ")");
    }


    @Override
    public void onGetUserIdResponseSuccessful(String userId, boolean userChanged) {
        Log.i(TAG, "onGetUserIdResponseSuccessful: update display if userId (" + userId + ") user changed from previous stored user (" + userChanged + ")");
        // Stored requests are replayed only when the SDK reports a different user. Requests with
        // no stored data, or still in SENT state, are skipped. Unfulfilled tokens go through
        // onPurchaseResponseSuccess and are then marked fulfilled. Already fulfilled ones are
        // applied again only when shouldFulfillSKU agrees.
        if (userChanged) {
            Set<String> requestIds = mPurchaseDataStorage.getAllRequestIds();
            Log.i(TAG, "onGetUserIdResponseSuccessful: (" + requestIds.size() + ") saved requestIds");

            for (String requestId : requestIds) {
                AppPurchasingObserver.PurchaseData purchaseData = mPurchaseDataStorage.getPurchaseData(requestId);
                // ensure we have requestId and its PurchaseData

                if (purchaseData == null) {
                    Log.i(TAG, "onGetUserIdResponseSuccessful: could NOT find purchaseData for requestId (" +
                            requestId + "), skipping");
                    continue;
                }

                if (mPurchaseDataStorage.isRequestStateSent(requestId)) {
                    Log.i(TAG, "onGetUserIdResponseSuccessful: have not received purchase response for requestId still in SENT status: requestId (" +
                            requestId + "), skipping");
                    continue;
                }

                Log.d(TAG, "onGetUserIdResponseSuccessful: requestId (" + requestId + ") " +
                        purchaseData);

                String purchaseToken = purchaseData.getPurchaseToken();
                String sku = purchaseData.getSKU();


                if (!purchaseData.isPurchaseTokenFulfilled()) {
                    Log.i(TAG, "onGetUserIdResponseSuccess: requestId (" +
                            requestId + ") userId (" + userId + ") sku (" + sku +
                            ") was NOT fulfilled, fulfilling purchase now");
                    onPurchaseResponseSuccess(userId, sku, purchaseToken);
                    // Marking both the token and the request as fulfilled keeps the next user
                    // change from replaying this purchase again.
                    mPurchaseDataStorage.setPurchaseTokenFulfilled(purchaseToken);
                    mPurchaseDataStorage.setRequestStateFulfilled(requestId);
                } else {
                    boolean shouldFulfillSKU = mPurchaseDataStorage.shouldFulfillSKU(sku);
                    if (shouldFulfillSKU) {
                        Log.i(TAG, "onGetUserIdResponseSuccess: should fulfill sku (" +
                                sku + ") is true, so fulfilling purchasing now");
                        onPurchaseUpdatesResponseSuccess(userId, sku, purchaseToken);
                    }
                }
            }
            finishPurchaseActivity(RESULT_OK);
        }
    }

    @Override
    public void onGetUserIdResponseFailed(String requestId) {
        Log.i(TAG, "onGetUserIdResponseFailed: ");
        finishPurchaseActivity(Activity.RESULT_CANCELED);
    }

    @Override
    public void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus) {
        Log.i(TAG, "onItemDataResponseSuccessfulWithUnavailableSkus: ");
        finishPurchaseActivity(RESULT_OK);
    }

    @Override
    public void onItemDataResponseSuccessful(Map<String, Item> itemData) {
        Log.i(TAG, "onGetUserIdResponseSuccessful: ");
        finishPurchaseActivity(RESULT_OK);
    }

    @Override
    public void onItemDataResponseFailed(String requestId) {
        Log.i(TAG, "onItemDataResponseFailed: ");
        finishPurchaseActivity(Activity.RESULT_CANCELED);
    }

    @Override
    public void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken) {
        Log.i(TAG, "onPurchaseResponseSuccess: ");
        try {
            // The SKU is looked up as an icon name in the app's JSON configuration, and the
            // matching entry is marked as purchased. If an IO or JSON error occurs, it is only
            // printed and the result is still RESULT_OK.
            JSONObject json = AppConfig.getInstance().getJSONObjectByIconName(this, null, sku);
            AppConfig.getInstance().updatePurchaseJSON(this, null, json);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finishPurchaseActivity(RESULT_OK);
    }

    @Override
    public void onPurchaseResponseAlreadyEntitled(String userId, String sku) {
        Log.i(TAG, "onPurchaseResponseAlreadyEntitled: for userId (" + userId + ") sku (" + sku + ")");
        // An existing entitlement counts as success, but the purchase JSON is not updated here.
        finishPurchaseActivity(RESULT_OK);
    }

    @Override
    public void onPurchaseResponseInvalidSKU(String requestId, String sku) {
        Log.i(TAG, "onPurchaseResponseInvalidSKU: ");
        finishPurchaseActivity(Activity.RESULT_CANCELED);
    }

    @Override
    public void onPurchaseResponseFailed(String requestId, String sku) {
        Log.i(TAG, "onPurchaseResponseFailed: ");
        finishPurchaseActivity(Activity.RESULT_CANCELED);
    }

    @Override
    public void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken) {
        Log.i(TAG, "onPurchaseUpdatesResponseSuccess: for userId (" + userId + ") sku (" + sku + ")");
        try {
            JSONObject json = AppConfig.getInstance().getJSONObjectByIconName(this, null, sku);
            AppConfig.getInstance().updatePurchaseJSON(this, null, json);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finishPurchaseActivity(RESULT_OK);
    }

    @Override
    public void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku) {
        Log.i(TAG, "onPurchaseUpdatesResponseSuccessRevokedSku: ");
        finishPurchaseActivity(Activity.RESULT_CANCELED);
    }

    @Override
    public void onPurchaseUpdatesResponseFailed(String requestId) {
        Log.i(TAG, "onPurchaseUpdatesResponseFailed: ");
        finishPurchaseActivity(Activity.RESULT_CANCELED);
    }

    /**
     * Stores the result and, in purchase mode only, hands it back with the original intent. It
     * does not finish the activity, so in browse mode only the field changes.
     */
    private void finishPurchaseActivity(int result) {
        this.result = result;
        // Only set a result if this activity was called for a purchase
        if (isRegularPurchase()) {
            completedPurchase = true;
            setResult(result, this.getIntent());
        }
    }

    private boolean isRegularPurchase() {
        return (mProductID != null);
    }
}
