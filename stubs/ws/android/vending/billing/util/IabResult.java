/*
 * STAND-IN for Google Play's in-app billing: the outcome of a billing call (see IabHelper).
 */
package ws.android.vending.billing.util;

public class IabResult {

    private final boolean mSuccess;
    private final String mMessage;

    /**
     * Takes a flag, not Google's response code.
     */
    public IabResult(boolean success, String message) {
        mSuccess = success;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
