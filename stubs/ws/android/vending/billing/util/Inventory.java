/*
 * STAND-IN for Google Play's in-app billing: the products the user owns (see IabHelper).
 */
package ws.android.vending.billing.util;

import java.util.Set;

public class Inventory {

    /**
     * Holds owned SKUs, no Purchase objects.
     */
    private final Set<String> mOwnedSkus;

    Inventory(Set<String> ownedSkus) {
        mOwnedSkus = ownedSkus;
    }

    public boolean hasPurchase(String sku) {
        return mOwnedSkus.contains(sku);
    }
}
