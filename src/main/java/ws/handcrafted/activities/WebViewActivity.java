/*
 * Builds a WebView in code, titles the activity from the intent, and loads the given URL with a
 * LocalWebClient in non-disclaimer mode.
 */
package ws.handcrafted.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import ws.handcrafted.util.LocalWebClient;

/**
 * Shows the page in extra URL, titled by extra TITLE.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getCharSequenceExtra("TITLE"));
        WebView webView = new WebView(this);
        // With false, tapped links reload inside this same WebView.
        webView.setWebViewClient(new LocalWebClient(this, false));
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
