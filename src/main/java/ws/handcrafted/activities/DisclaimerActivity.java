/*
 * Shows the bundled disclaimer page in a WebView below a header image, routing its page loads
 * through a LocalWebClient, and treats Home or Back as a request to end the whole app process
 * rather than just this screen.
 */
package ws.handcrafted.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageView;

import ws.handcrafted.Resource;
import ws.handcrafted.util.LocalWebClient;

public class DisclaimerActivity extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Resource.layout(this,"activity_disclaimer"));
        final WebView webView = (WebView) findViewById(Resource.id(this, "disclaimer_webView"));
        final ImageView imageView = (ImageView) findViewById(Resource.id(this, "header_imageView"));
        imageView.setImageResource(Resource.drawable(this, "header"));
        LocalWebClient client = new LocalWebClient(this, true);
        webView.setWebViewClient(client);
        webView.loadUrl("file:///android_asset/disclaimer.html");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home or Back closes the activity and exits the process
        if ((keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            // Exiting right after finish() ends the process, so no activity beneath this one is
            // resumed.
            System.exit(0);
        }
        // Any other key goes to the default system behavior
        return super.onKeyDown(keyCode, event);
    }

}
