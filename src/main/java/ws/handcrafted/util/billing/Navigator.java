/*
 * Moves a wrapped activity on to the next screen of the startup and billing flow: the main screen,
 * the disclaimer, the Amazon or Google previous-purchase screen, or the technique purchase screen.
 * Every method that starts an activity then finishes the wrapped one, so it leaves the back stack.
 * The choice of screen depends on AppConfig's disclaimer, in-app purchase and device checks.
 */
package ws.handcrafted.util.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ws.handcrafted.AppConfig;
import ws.handcrafted.activities.DisclaimerActivity;
import ws.handcrafted.activities.MainActivity;
import ws.handcrafted.activities.amazon.billing.AmazonPreviousPurchaseActivity;
import ws.handcrafted.activities.billing.PreviousPurchaseActivity;
import ws.handcrafted.activities.billing.PurchaseTechniqueActivity;

/**
 * 
 * Provides shared helper functions for all of the billing activities.
 * 
 */
public class Navigator {
	private final Activity activity;

	/**
	 * Request code sent with the purchase launch so its result can be matched to it.
	 */
	public static final int REQUEST_PURCHASE_TECHNIQUE = 2012;

	public Navigator(Activity activity) {
		this.activity = activity;
	}

	public void toDisclaimerActivity(){
		Intent intent = new Intent(activity, DisclaimerActivity.class); 
		activity.startActivity(intent);
		activity.finish();		
	}
	
	public void toMainOrDisclaimerActivity() {
		Intent intent;

		// When AppConfig reports the disclaimer as suppressed, go straight to the main screen;
		// otherwise show the disclaimer first.
		if (AppConfig.getInstance().suppressDisclaimer(activity)) {
			intent = new Intent(activity, MainActivity.class);
		} else {
			intent = new Intent(activity, DisclaimerActivity.class);
		}

		activity.startActivity(intent);
		activity.finish();
	}

	public void toMainActivity() {
		Intent intent = new Intent(activity, MainActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}

	public void toPurchaseActivity(Intent launchIntent) {
	}

	/**
	 * Determines if this app was configured to have IAP - if yes, starts the Amazon or Google
	 * PreviousPurchase Activity depending on the device, otherwise returns to the main menu.
	 */
	public void toPreviousPurchaseActivity(Intent launchIntent) {

		try {
			// Without in-app purchase the flow falls back to main or disclaimer; with it, the
			// device type picks the Amazon or Google screen.
			if (AppConfig.getInstance().hasIAP(activity)) {

				if (AppConfig.getInstance().isAmazonDevice()) {
					toAmazonPreviousPurchaseActivity(launchIntent);
				} else {
					toGooglePreviousPurchaseActivity(launchIntent);
				}
			} else {
				//no iap for this app!, should go back to main activity...
				Log.d("===", "iap not configured for this app, returning to main menu");
				toMainOrDisclaimerActivity();
			}
		} catch (Exception ex) {

			// Exceptions from the checks or launches are printed and not rethrown.
			ex.printStackTrace();
		}
	}

	public void toGooglePreviousPurchaseActivity(Intent launchIntent) {
		Intent previousPurchaseIntent = new Intent(activity,
				PreviousPurchaseActivity.class);
		// CLEAR_TOP removes activities above an existing instance of the target in its task, and
		// the launch intent's action is copied so the target sees how it was opened.
		previousPurchaseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		previousPurchaseIntent.setAction(launchIntent.getAction());
		activity.startActivity(previousPurchaseIntent);
		activity.finish();
	}

	public void toAmazonPreviousPurchaseActivity(Intent launchIntent) {
		Intent previousPurchaseIntent = new Intent(activity,
				AmazonPreviousPurchaseActivity.class);
		previousPurchaseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		previousPurchaseIntent.setAction(launchIntent.getAction());
		activity.startActivity(previousPurchaseIntent);
		activity.finish();
	}

	public void toPurchaseTechniqueActivityForResult(String SKU) {
		Intent intent = new Intent(activity, PurchaseTechniqueActivity.class);

		Bundle extras = new Bundle();
		// The SKU is passed under the productID extra key for the purchase screen to read.
		extras.putString("productID", SKU);
		intent.putExtras(extras);
		activity.startActivityForResult(intent, REQUEST_PURCHASE_TECHNIQUE);

		activity.finish();
	}
}
