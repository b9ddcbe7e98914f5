/*
 * Launcher activity that stores the package name in a static field, then passes its launch intent
 * straight to Navigator's purchase-check step.
 */
package ws.handcrafted.activities;

import android.app.Activity;
import android.os.Bundle;

import ws.handcrafted.util.billing.Navigator;

/**
 * The launcher. It records the package name before AppConfig is first used, then goes on to the
 * purchase check.
 */
public class ExpansionFileActivity extends Activity {

    public static String PACKAGE_NAME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PACKAGE_NAME = getPackageName();
        new Navigator(this).toPreviousPurchaseActivity(getIntent());
    }
}
