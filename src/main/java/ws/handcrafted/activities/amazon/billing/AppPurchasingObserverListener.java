/*
 * Callbacks, one per response type and status, through which AppPurchasingObserver passes on each
 * response after storing it.
 */
package ws.handcrafted.activities.amazon.billing;

import com.amazon.inapp.purchasing.Item;

import java.util.Map;
import java.util.Set;

/**
 * What AppPurchasingObserver makes of each response from Amazon's in-app purchasing.
 */
public interface AppPurchasingObserverListener {

    /**
     * userChanged is true when the id differs from the stored one or none was stored.
     */
    void onGetUserIdResponseSuccessful(String userId, boolean userChanged);

    void onGetUserIdResponseFailed(String requestId);

    void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus);

    void onItemDataResponseSuccessful(Map<String, Item> itemData);

    void onItemDataResponseFailed(String requestId);

    /**
     * Called before the purchase is marked fulfilled in storage.
     */
    void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken);

    void onPurchaseResponseAlreadyEntitled(String userId, String sku);

    void onPurchaseResponseInvalidSKU(String requestId, String sku);

    void onPurchaseResponseFailed(String requestId, String sku);

    /**
     * Called once per receipt of a purchase updates response, after every revoked SKU has been
     * reported.
     */
    void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken);

    void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku);

    void onPurchaseUpdatesResponseFailed(String requestId);
}
