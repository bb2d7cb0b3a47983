/*
 * Runs EULAActivity from launch. It shows the EULA text from assets in a dialog, records
 * acceptance in the default shared preferences and moves on to the splash screen's login dialog.
 * Refusing finishes the activity, and a user who already accepted and logged in is sent straight
 * to the vehicle list. This class builds activities directly with Robolectric and idles the main
 * looper itself, rather than using the helpers of the other test classes.
 */
package com.dortanor.android.reefer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Scanner;

/** The start job: EULA, then the login screen or the vehicle list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private EULAActivity launch() {
        // setup runs create, start and resume, so the dialog or redirect is already in place when
        // this returns.
        return Robolectric.buildActivity(EULAActivity.class).setup().get();
    }

    @Test
    public void firstLaunchShowsEulaAndAcceptOpensLogin() throws Exception {
        EULAActivity activity = launch();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        String expected;
        try (InputStream in = activity.getAssets().open("EULA")) {
            // The \A delimiter makes next return the whole asset as one token.
            expected = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        TextView message = eula.findViewById(android.R.id.message);
        assertEquals(expected.trim(), message.getText().toString().trim());

        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, so the preference and the next start exist before they are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("eula.accepted", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());

        // The splash is built from the very intent the EULA screen sent, and its latest dialog
        // must be the login form.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, next).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertNotNull(login.findViewById(R.id.username_login));
    }

    @Test
    public void refusingTheEulaFinishes() {
        EULAActivity activity = launch();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedInUserGoesToVehicleList() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication());
        // With both flags set before launch, no EULA is shown and the activity hands over and
        // finishes at once.
        prefs.edit().putBoolean("eula.accepted", true).putBoolean("loginSuccessful", true).commit();
        EULAActivity activity = launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
