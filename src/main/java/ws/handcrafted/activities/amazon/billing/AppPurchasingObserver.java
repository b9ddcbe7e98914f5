/*
 * Receives the asynchronous responses of Amazon's in-app purchasing through
 * BasePurchasingObserver, stores what each one says, then calls the matching
 * AppPurchasingObserverListener method. PurchaseDataStorage keeps one JSON record per request id
 * in SharedPreferences, plus the current user id, and PurchaseData wraps one record for reading. A
 * successful user id response chains into a purchase updates request, whose revoked SKUs and
 * receipts reach the listener one by one. setListener must be called before the first response
 * arrives, since every response calls the listener.
 */
package ws.handcrafted.activities.amazon.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each response from Amazon's in-app purchasing into a call on its listener, and records
 * users and purchases in a PurchaseDataStorage.
 */
public class AppPurchasingObserver extends BasePurchasingObserver {

    private static final String TAG = "AppPurchasingObserver";

    private final PurchaseDataStorage mPurchaseDataStorage;

    private AppPurchasingObserverListener mListener;

    public AppPurchasingObserver(Activity activity, PurchaseDataStorage purchaseDataStorage) {
        super(activity);
        mPurchaseDataStorage = purchaseDataStorage;
    }

    public void setListener(AppPurchasingObserverListener listener) {
        mListener = listener;
    }

    /**
     * A known user is told to the listener, then earlier purchases are asked for, so that they are
     * restored.
     */
    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {
        if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
            String userId = response.getUserId();
            // The user is stored before the listener hears of it, so the listener can already rely
            // on the stored current user, which shouldFulfillSKU compares against.
            boolean userChanged = mPurchaseDataStorage.saveCurrentUser(userId);
            mListener.onGetUserIdResponseSuccessful(userId, userChanged);
            // This is asked only once the user is known, and the answer arrives later in
            // onPurchaseUpdatesResponse.
            PurchasingManager.initiatePurchaseUpdatesRequest();
        } else {
            mListener.onGetUserIdResponseFailed(response.getRequestId());
        }
    }

    @Override
    public void onItemDataResponse(ItemDataResponse response) {
        // A partly successful request reports only its unavailable SKUs, and the item data it did
        // return is not passed on.
        switch (response.getItemDataRequestStatus()) {
            case SUCCESSFUL:
                mListener.onItemDataResponseSuccessful(response.getItemData());
                break;
            case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                mListener.onItemDataResponseSuccessfulWithUnavailableSkus(response.getUnavailableSkus());
                break;
            default:
                mListener.onItemDataResponseFailed(response.getRequestId());
        }
    }

    /**
     * The token, SKU and state of the request are recorded first. A purchase the listener has
     * fulfilled is marked so, and is not fulfilled again when the user comes back.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        String requestId = response.getRequestId();
        String userId = response.getUserId();
        Receipt receipt = response.getReceipt();
        // When a response carries no receipt, the SKU and token are null, and storing null removes
        // those fields from any earlier record of the request.
        String sku = receipt == null ? null : receipt.getSku();
        String purchaseToken = receipt == null ? null : receipt.getPurchaseToken();
        PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
        // The status name becomes the record's requestState, e.g. "SUCCESSFUL" or
        // "ALREADY_ENTITLED", replacing the SENT written by newPurchaseData.
        mPurchaseDataStorage.savePurchaseResponse(requestId, status.name(), userId, sku, purchaseToken);

        switch (status) {
            case SUCCESSFUL:
                // The listener runs first, so the fulfilled marks below are written only once it
                // has returned; if it throws, they stay unset.
                mListener.onPurchaseResponseSuccess(userId, sku, purchaseToken);
                // Marks every stored request that carries this token, not just this one, then
                // moves this request's state to FULFILLED.
                mPurchaseDataStorage.setPurchaseTokenFulfilled(purchaseToken);
                mPurchaseDataStorage.setRequestStateFulfilled(requestId);
                break;
            case ALREADY_ENTITLED:
                mListener.onPurchaseResponseAlreadyEntitled(userId, sku);
                break;
            case INVALID_SKU:
                mListener.onPurchaseResponseInvalidSKU(requestId, sku);
                break;
            default:
                mListener.onPurchaseResponseFailed(requestId, sku);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getPurchaseUpdatesRequestStatus()
                == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
            String userId = response.getUserId();
            // Every revoked SKU is reported before any receipt.
            for (String revokedSku : response.getRevokedSkus()) {
                mListener.onPurchaseUpdatesResponseSuccessRevokedSku(userId, revokedSku);
            }
            // Receipts are only forwarded here: unlike onPurchaseResponse, nothing is written to
            // storage.
            for (Receipt receipt : response.getReceipts()) {
                mListener.onPurchaseUpdatesResponseSuccess(userId, receipt.getSku(), receipt.getPurchaseToken());
            }
        } else {
            mListener.onPurchaseUpdatesResponseFailed(response.getRequestId());
        }
    }

    /**
     * One purchase request as recorded in PurchaseDataStorage.
     */
    public static class PurchaseData {
        /**
         * requestState holds SENT until a response arrives, then the response's status name, then
         * FULFILLED after a successful purchase.
         */
        static final String SENT = "SENT";
        static final String FULFILLED = "FULFILLED";

        /**
         * This is the same JSONObject that PurchaseDataStorage.put writes into, and it reaches
         * preferences only when the storage saves it.
         */
        private final JSONObject mData;

        PurchaseData(JSONObject data) {
            mData = data;
        }

        public String getRequestState() {
            // A missing key gives null.
            return mData.optString("requestState", null);
        }

        public String getPurchaseToken() {
            return mData.optString("purchaseToken", null);
        }

        public String getSKU() {
            return mData.optString("sku", null);
        }

        String getUserId() {
            return mData.optString("userId", null);
        }

        public boolean isPurchaseTokenFulfilled() {
            // False when the key was never written.
            return mData.optBoolean("purchaseTokenFulfilled");
        }

        @Override
        public String toString() {
            return mData.toString();
        }
    }

    /**
     * Keeps the current user and every purchase request in SharedPreferences, so that a purchase
     * outlives the activity that made it.
     */
    public static class PurchaseDataStorage {
        /**
         * Request records live under REQUEST plus the request id. CURRENT_USER lacks that prefix,
         * so getAllRequestIds skips it.
         */
        private static final String CURRENT_USER = "currentUser";
        private static final String REQUEST = "request:";

        private final SharedPreferences mPreferences;

        public PurchaseDataStorage(Activity activity) {
            // Every PurchaseDataStorage in the app shares this one private preferences file,
            // whichever activity created it.
            mPreferences = activity.getSharedPreferences("purchase_data_storage", Context.MODE_PRIVATE);
        }

        /**
         * @return true when the user differs from the one stored before, or none was
         */
        boolean saveCurrentUser(String userId) {
            // userId must not be null. E.g. stored "A" and new "A" gives false, while stored "A"
            // and new "B", or nothing stored, gives true.
            boolean userChanged = !userId.equals(mPreferences.getString(CURRENT_USER, null));
            // commit writes synchronously, so the user is on disk before the listener is called.
            mPreferences.edit().putString(CURRENT_USER, userId).commit();
            return userChanged;
        }

        public PurchaseData newPurchaseData(String requestId) {
            // Starts a fresh record in state SENT, replacing any record already stored under the
            // same request id.
            PurchaseData purchaseData = new PurchaseData(new JSONObject());
            put(purchaseData, "requestState", PurchaseData.SENT);
            save(requestId, purchaseData);
            return purchaseData;
        }

        void savePurchaseResponse(String requestId, String requestState, String userId, String sku,
                String purchaseToken) {
            // Reuses the SENT record when one was made for this request; a response for an unknown
            // id gets a new record.
            PurchaseData purchaseData = getPurchaseData(requestId);
            if (purchaseData == null) {
                purchaseData = new PurchaseData(new JSONObject());
            }
            put(purchaseData, "requestState", requestState);
            put(purchaseData, "userId", userId);
            put(purchaseData, "sku", sku);
            put(purchaseData, "purchaseToken", purchaseToken);
            save(requestId, purchaseData);
        }

        public Set<String> getAllRequestIds() {
            Set<String> requestIds = new HashSet<String>();
            // Scans every stored key, so the cost grows with the number of requests ever recorded;
            // e.g. key "request:42" yields id "42".
            for (String key : mPreferences.getAll().keySet()) {
                if (key.startsWith(REQUEST)) {
                    requestIds.add(key.substring(REQUEST.length()));
                }
            }
            return requestIds;
        }

        public PurchaseData getPurchaseData(String requestId) {
            String data = mPreferences.getString(REQUEST + requestId, null);
            try {
                // Gives null both when nothing is stored and when the stored text is not valid
                // JSON.
                return data == null ? null : new PurchaseData(new JSONObject(data));
            } catch (JSONException e) {
                Log.e(TAG, "Unreadable purchase data for request " + requestId, e);
                return null;
            }
        }

        public boolean isRequestStateSent(String requestId) {
            PurchaseData purchaseData = getPurchaseData(requestId);
            // True only while no response has been recorded for the request, because
            // savePurchaseResponse overwrites the state.
            return purchaseData != null && PurchaseData.SENT.equals(purchaseData.getRequestState());
        }

        public void setPurchaseTokenFulfilled(String purchaseToken) {
            for (String requestId : getAllRequestIds()) {
                PurchaseData purchaseData = getPurchaseData(requestId);
                // A null token matches no record, so a response without a receipt marks nothing.
                if (purchaseData != null && purchaseToken != null
                        && purchaseToken.equals(purchaseData.getPurchaseToken())) {
                    put(purchaseData, "purchaseTokenFulfilled", true);
                    save(requestId, purchaseData);
                }
            }
        }

        public void setRequestStateFulfilled(String requestId) {
            PurchaseData purchaseData = getPurchaseData(requestId);
            if (purchaseData != null) {
                put(purchaseData, "requestState", PurchaseData.FULFILLED);
                save(requestId, purchaseData);
            }
        }

        /**
         * A SKU is fulfilled again when the current user is the one who bought it.
         */
        public boolean shouldFulfillSKU(String sku) {
            // All three must match within one record: fulfilled flag set, same SKU and same stored
            // user. E.g. a SKU bought and fulfilled by user A gives false once user B is current,
            // and any null among them gives false.
            String currentUser = mPreferences.getString(CURRENT_USER, null);
            for (String requestId : getAllRequestIds()) {
                PurchaseData purchaseData = getPurchaseData(requestId);
                if (purchaseData != null && purchaseData.isPurchaseTokenFulfilled()
                        && sku != null && sku.equals(purchaseData.getSKU())
                        && currentUser != null && currentUser.equals(purchaseData.getUserId())) {
                    return true;
                }
            }
            return false;
        }

        private void save(String requestId, PurchaseData purchaseData) {
            // Rewrites the whole record as one JSON string, committed synchronously.
            mPreferences.edit().putString(REQUEST + requestId, purchaseData.toString()).commit();
        }

        /**
         * Writes into the record's JSONObject directly. A rejected value is logged, the field is
         * left as it was, and the caller goes on to save.
         */
        private static void put(PurchaseData purchaseData, String name, Object value) {
            try {
                purchaseData.mData.put(name, value);
            } catch (JSONException e) {
                Log.e(TAG, "Cannot record " + name, e);
            }
        }
    }
}
