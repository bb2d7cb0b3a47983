/*
 * Drives the splash screen's login dialog under Robolectric and checks what each login leads to:
 * either a success toast and a vehicle list started with the user's vehicles, or an alert carrying
 * the message for that error. Every test starts SplashScreenActivity and takes its latest dialog
 * as the login form. Results are then read back from shared preferences, toasts, alerts and
 * started intents. The lockout test reaches its warning and its lockout only through the failed
 * attempts before them, so those attempts must run in order.
 */
package com.dortanor.android.reefer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortanor.android.reefer.data.Reefer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Logging in against the fleet server stand-in. */
public class LoginTest extends AppTest {

    private Dialog login;

    /**
     * Starts a fresh splash screen, takes the dialog it just showed as the form, types both values
     * and presses OK; callers then wait for the toast or alert that follows.
     */
    private void logIn(String user, String password) {
        start(SplashScreenActivity.class, new Intent());
        login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.username_login)).setText(user);
        ((EditText) login.findViewById(R.id.password_login)).setText(password);
        login.findViewById(R.id.dialog_ok).performClick();
    }

    @Test
    public void knownUserOpensVehicleListWithTheirVehicles() {
        // Built directly rather than through start so the test keeps the controller, which it
        // needs later to destroy the splash.
        ActivityController<SplashScreenActivity> splash =
                Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).setup();
        SplashScreenActivity activity = splash.get();
        login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.username_login)).setText("driver");
        ((EditText) login.findViewById(R.id.password_login)).setText("cold1234");
        login.findViewById(R.id.dialog_ok).performClick();

        assertEquals("Login Successful", awaitToast());
        // The vehicles travel in the intent as the serializable extra reefers; the user driver has
        // seven of them.
        Intent list = awaitStarted(activity, VehicleListActivity.class);
        @SuppressWarnings("unchecked")
        ArrayList<Reefer> reefers = (ArrayList<Reefer>) list.getSerializableExtra("reefers");
        assertEquals(7, reefers.size());
        // Success stores the user's id and name but not the password.
        assertEquals(42, prefs().getInt("userID", 0));
        assertEquals("driver", prefs().getString("username", ""));
        assertFalse(prefs().contains("password"));
        // Destroying the splash after the hand-off must not start the vehicle list, or anything
        // else, a second time.
        splash.destroy();
        assertNull(shadowOf(activity).getNextStartedActivity());

        VehicleListActivity vehicles = start(VehicleListActivity.class, list);
        ListView rows = ((com.dortanor.android.reefer.refresh.PullToRefreshListView) vehicles
                .findViewById(R.id.list_view_vehicles)).getRefreshableView();
        assertEquals(7, rows.getAdapter().getCount());
        TextView firstName = rows.getAdapter().getView(0, null, rows).findViewById(R.id.vehicle_name);
        assertEquals("Print 1004", firstName.getText().toString());
    }

    @Test
    public void loginErrorsShowTheirMessages() {
        String[][] cases = {
                { "driver", "wrong", "Incorrect Password for User" },
                { "nobody", "x", "User does not exist on TracKing" },
                { "retired", "gone0000", "User is inactive on TracKing" },
        };
        for (String[] c : cases) {
            // Cleared before each case so nothing saved by an earlier attempt changes the next
            // one.
            prefs().edit().clear().commit();
            logIn(c[0], c[1]);
            AlertDialog error = awaitAlert(login);
            // The user name is the assertion message, so a failure names its case.
            assertEquals(c[0], "Login Unsuccessful", shadowTitle(error));
            assertEquals(c[0], c[2], message(error));
        }
    }

    @Test
    public void repeatedFailuresWarnThenLockOut() {
        // Four wrong passwords in a row give two plain errors, then a warning, then the lockout.
        String[] expected = { "Incorrect Password for User", "Incorrect Password for User",
                "You will be locked out of TKReefer for 30 minutes on next failed login attempt.",
                "User locked out of TKReefer for 30 minutes due to multiple failed login attempts." };
        for (String text : expected) {
            prefs().edit().clear().commit();
            logIn("driver", "wrong");
            assertEquals(text, message(awaitAlert(login)));
        }
        prefs().edit().clear().commit();
        // Once the user is locked out, even the right password gets the lockout message.
        logIn("driver", "cold1234");
        assertEquals(expected[3], message(awaitAlert(login)));
    }

    @Test
    public void emptyUserNameAsksForIt() {
        logIn("", "secret");
        // Read at once with no wait, so this alert must already be showing when the click returns.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Please enter Username", message(alert));
    }

    /**
     * AlertDialog has no public getter for its title, so it is read through the Robolectric
     * shadow.
     */
    private static String shadowTitle(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }
}
