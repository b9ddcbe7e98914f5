/*
 * STAND-IN for Google Play's in-app billing helper. There is no store here: set-up succeeds, the
 * inventory owns nothing and a purchase ends unpaid, with a failed result. Only a test's own call
 * to grantForTest makes a product owned.
 */
package ws.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, String sku);
    }

    private static final Set<String> ownedProducts = new HashSet<String>();

    private boolean mDisposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store records the product as bought by this user. */
    public static void grantForTest(String sku) {
        ownedProducts.add(sku);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        checkNotDisposed();
        // Only SKUs listed in moreSkus can come back owned, and a null list throws, whereas
        // Google's helper reports every product the user owns and uses moreSkus, which may be
        // null, only for product details.
        Set<String> owned = new HashSet<String>(moreSkus);
        owned.retainAll(ownedProducts);
        return new Inventory(owned);
    }

    /**
     * No purchase screen can be shown, so the outcome is reported at once: the product is paid
     * only if the user already owns it.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        checkNotDisposed();
        boolean paid = ownedProducts.contains(sku);
        listener.onIabPurchaseFinished(new IabResult(paid, paid ? "Success" : "Payment declined"), sku);
    }

    /** No purchase screen was started, so no activity result belongs to the helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of");
        }
    }
}
