package ws.handcrafted.util;

import android.app.Application;

import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;

import ws.handcrafted.activities.amazon.billing.AppPurchasingObserver;

/**
 * Process-wide static holders for Amazon purchase data. onCreate assigns none of them, so they
 * stay null until other code sets them.
 */
public class GlobalState extends Application {

	//In memory storage of purchase updates from Amazon.
	public static AppPurchasingObserver.PurchaseDataStorage mPurchaseDataStorage;

	//Observer for the above data structure
    public static AppPurchasingObserver mPurchasingObserver;
    
    public static PurchaseUpdatesResponse purchaseUpdatesResponse;
    

    @Override
    public void onCreate() {

    }

}
