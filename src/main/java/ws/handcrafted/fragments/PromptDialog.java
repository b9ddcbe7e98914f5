/*
 * Builds a three-button AlertDialog; the two buttons that end the prompt share optOut, which
 * records the choice through the AppConfig singleton.
 */
package ws.handcrafted.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ws.handcrafted.AppConfig;

/**
 * Asks the user to rate the app. Rating or declining stops the prompt for good; Later leaves the
 * countdown in AppConfig.shouldPrompt running.
 */
public class PromptDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Rate this app")
                .setMessage("If you enjoy these techniques, please take a moment to rate the app.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String appURI = "market://details?id=" + getActivity().getPackageName();

                        // On Amazon devices the Amazon store's scheme is used instead, with the
                        // same package name.
                        if (AppConfig.isAmazonDevice()) {
                            appURI = "amzn://apps/android?p=" + getActivity().getPackageName();
                        }

                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appURI)));
                        // The opt-out follows the store launch, and the dialog closes by itself
                        // after any button.
                        optOut();
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        optOut();
                    }
                })
                .create();
    }

    private void optOut() {
        try {
            // Any exception from the write is printed and swallowed, so the button still just
            // closes the dialog.
            AppConfig.getInstance().optOut(getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
