/*
 * STAND-IN for Amazon's in-app purchasing SDK: the answer to initiateItemDataRequest.
 */
package com.amazon.inapp.purchasing;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ItemDataResponse {

    public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    private final String requestId;
    private final ItemDataRequestStatus status;
    private final Map<String, Item> itemData;

    ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData) {
        this.requestId = requestId;
        this.status = status;
        this.itemData = itemData;
    }

    public String getRequestId() {
        return requestId;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return status;
    }

    public Map<String, Item> getItemData() {
        return itemData;
    }

    /** The store here sells every SKU it is asked about. */
    public Set<String> getUnavailableSkus() {
        // Always empty here, even with SUCCESSFUL_WITH_UNAVAILABLE_SKUS; Amazon's returns the SKUs
        // it could not find.
        return new HashSet<String>();
    }
}
