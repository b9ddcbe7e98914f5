/*
 * Launches the app as the launcher would and follows the startup chain. ExpansionFileActivity
 * starts PreviousPurchaseActivity, which must be finishing by the time DisclaimerActivity is
 * started. The final activity's name and title are printed.
 */
package ws.handcrafted;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import ws.handcrafted.activities.DisclaimerActivity;
import ws.handcrafted.activities.ExpansionFileActivity;
import ws.handcrafted.activities.billing.PreviousPurchaseActivity;

public class StartTest extends AppTest {

    @Test
    public void launcherGoesThroughThePurchaseCheckToTheDisclaimer() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(ExpansionFileActivity.class, launch).setup();
        PreviousPurchaseActivity check = follow(PreviousPurchaseActivity.class);
        assertTrue(check.isFinishing());
        DisclaimerActivity settled = follow(DisclaimerActivity.class);

        // The output is only a trace; no assertion checks the title.
        System.out.println("Started ExpansionFileActivity -> PreviousPurchaseActivity -> "
                + settled.getClass().getSimpleName() + " (settled: " + settled.getTitle() + ")");
    }
}
