/*
 * STAND-IN for Amazon's in-app purchasing SDK. There is no store here: it answers on the main
 * thread, later, as the SDK does, with a local user, item data for the SKUs asked about, and
 * purchases that fail unpaid. Only a test's own call to grantForTest entitles the user to a SKU.
 */
package com.amazon.inapp.purchasing;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

    private static final Set<String> entitledSkus = new HashSet<String>();

    private static BasePurchasingObserver observer;

    private static int requestCount;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
    }

    /** For tests only: the store records the SKU as bought by the local user. */
    public static void grantForTest(String sku) {
        entitledSkus.add(sku);
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = nextRequestId();
        final String userId = localUserId();
        respond(() -> observer.onGetUserIdResponse(new GetUserIdResponse(requestId, userId)));
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = nextRequestId();
        final Map<String, Item> itemData = new HashMap<String, Item>();
        if (skus != null) {
            for (String sku : skus) {
                // Every SKU asked about gets item data and none is reported unavailable, whereas
                // the SDK lists SKUs the store does not know as unavailable.
                itemData.put(sku, new Item(sku));
            }
        }
        respond(() -> observer.onItemDataResponse(new ItemDataResponse(requestId,
                skus == null ? ItemDataResponse.ItemDataRequestStatus.FAILED
                        : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, itemData)));
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = nextRequestId();
        final String userId = localUserId();
        final boolean paid = entitledSkus.contains(sku);
        final Receipt receipt = paid ? new Receipt(sku, purchaseToken(userId, sku)) : null;
        respond(() -> observer.onPurchaseResponse(new PurchaseResponse(requestId, userId,
                paid ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
                        : PurchaseResponse.PurchaseRequestStatus.FAILED, receipt)));
        return requestId;
    }

    /** Every entitlement of the local user comes back as a receipt. */
    public static String initiatePurchaseUpdatesRequest() {
        final String requestId = nextRequestId();
        final String userId = localUserId();
        final Set<Receipt> receipts = new HashSet<Receipt>();
        for (String sku : entitledSkus) {
            receipts.add(new Receipt(sku, purchaseToken(userId, sku)));
        }
        // The revoked-SKU set is always empty here, so no revocation ever reaches the observer,
        // unlike the SDK.
        respond(() -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, userId,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts,
                new HashSet<String>())));
        return requestId;
    }

    /** One purchase token for each entitlement, the same in every response. */
    private static String purchaseToken(String userId, String sku) {
        return UUID.nameUUIDFromBytes((userId + "/" + sku).getBytes()).toString();
    }

    private static String nextRequestId() {
        return "request-" + (++requestCount) + "-" + System.currentTimeMillis();
    }

    /** The one user of this device, made on first use and kept in the app's preferences. */
    private static String localUserId() {
        SharedPreferences preferences = observer.context.getSharedPreferences("local_store", 0);
        String userId = preferences.getString("userId", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString("userId", userId).commit();
        }
        return userId;
    }

    private static void respond(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
