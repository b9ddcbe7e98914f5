/*
 * WebViewClient that takes over every link tap, either reloading it in place or leaving the page
 * for MainActivity.
 */
package ws.handcrafted.util;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ws.handcrafted.util.billing.Navigator;

/**
 * Keeps pages in the app's WebView. On the disclaimer a tapped link accepts it and goes on to the
 * technique list.
 */
public class LocalWebClient extends WebViewClient {

	private final Context mContext;
	private final boolean mDisclaimer;

	public LocalWebClient(Context context, boolean disclaimer) {
		mContext = context;
		mDisclaimer = disclaimer;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (mDisclaimer) {
			// The tapped URL itself is ignored, and the context must be an Activity here, since
			// Navigator is built from it.
			new Navigator((Activity) mContext).toMainActivity();
		} else {
			view.loadUrl(url);
		}
		// Returning true tells the WebView the tap is handled, so no other app is asked to open
		// it.
		return true;
	}
}
