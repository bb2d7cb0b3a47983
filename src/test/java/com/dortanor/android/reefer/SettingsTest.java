/*
 * Checks the vehicle list's options menu and the settings screen it opens by tapping preference
 * rows as a user would. Results are read from shared preferences, the analytics tracker's hit
 * list, started intents and alerts. openSettings logs in as user 42 with the name driver, opens
 * settings through the menu and keeps that screen in a field. preference and click both look
 * inside that screen's content fragment, so openSettings must run first. Each test then follows
 * one row to its screen or dialog: toggles, account and logout, HMI display options, help topics,
 * feedback, terms and restoring defaults.
 */
package com.dortanor.android.reefer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dortanor.android.reefer.help.HelpActivity;
import com.dortanor.android.reefer.help.TopicActivity;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The options menu, the settings screen and the screens it leads to. */
public class SettingsTest extends AppTest {

    /**
     * Settings screen from the latest openSettings call; preference and click read from it.
     */
    private UserSettingsActivity settings;

    private UserSettingsActivity openSettings() {
        loggedInAs(42);
        // The name is stored so the account row has a summary to show.
        prefs().edit().putString("username", "driver").commit();
        VehicleListActivity vehicles = start(VehicleListActivity.class, new Intent());
        shadowOf(vehicles).clickMenuItem(R.id.settings);
        // The menu click only asks for the screen, so the test starts it from the intent the list
        // sent. It then idles so the fragment has built its rows before any are tapped.
        settings = start(UserSettingsActivity.class, awaitStarted(vehicles, UserSettingsActivity.class));
        idle();
        return settings;
    }

    /**
     * Looks the key up in the fragment held in android.R.id.content, where the settings fragment
     * is expected to sit.
     */
    private Preference preference(String key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(key);
    }

    /** Taps a row of the settings list, as the user does. */
    private void click(String key) {
        ListView list = settings.getFragmentManager().findFragmentById(android.R.id.content).getView()
                .findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Scans the adapter for the row whose preference has this key and clicks that row's view,
        // so the preference's own click handling runs; an unknown key fails with the key as its
        // message.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Lets work posted by the click run before the caller checks its effects.
                idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    @Test
    public void optionsMenuOpensTheScreens() {
        // Each item is checked only by the class of the activity it asks for; none of these
        // screens is actually started.
        loggedInAs(42);
        VehicleListActivity vehicles = start(VehicleListActivity.class, new Intent());
        shadowOf(vehicles).clickMenuItem(R.id.hmi);
        awaitStarted(vehicles, HMIActivity.class);
        shadowOf(vehicles).clickMenuItem(R.id.settings);
        awaitStarted(vehicles, UserSettingsActivity.class);
        shadowOf(vehicles).clickMenuItem(R.id.tkLocations);
        awaitStarted(vehicles, DealerListActivity.class);
    }

    @Test
    public void togglesStoreTheirPreferences() {
        openSettings();
        // Each pair is a row key and the preference key that row writes; all three are true before
        // the first tap, and each tap flips the stored value.
        String[][] toggles = { { "googleAnalyticsPref", "googleAnalytics" },
                { "bluetoothByDefaultPref", "bluetoothDefault" },
                { "bluetoothNotificationsPref", "bluetoothNotifications" } };
        for (String[] toggle : toggles) {
            assertTrue(prefs().getBoolean(toggle[1], true));
            click(toggle[0]);
            assertFalse(toggle[0], prefs().getBoolean(toggle[1], true));
            click(toggle[0]);
            // The defaults passed to getBoolean are opposite, so this check passes only if true
            // was really stored, not merely left absent.
            assertTrue(toggle[0], prefs().getBoolean(toggle[1], false));
        }
        // Analytics unticked: the screen's hits are not recorded; ticked again, they are.
        List<Map<String, String>> hits = ((TKReeferApplication) settings.getApplication())
                .getTracker(TKReeferApplication.TrackerName.APP_TRACKER).getHits();
        // The loop left analytics on, so this tap turns it off. The count is taken after the tap,
        // so that only later taps are measured. With analytics back on, the re-enabling tap and
        // the Bluetooth tap together add exactly one hit.
        click("googleAnalyticsPref");
        int recorded = hits.size();
        click("bluetoothByDefaultPref");
        assertEquals(recorded, hits.size());
        click("googleAnalyticsPref");
        click("bluetoothByDefaultPref");
        assertEquals(recorded + 1, hits.size());
    }

    @Test
    public void accountShowsTheUserAndLogOutReturnsToLogin() {
        openSettings();
        // The account row's summary is the stored user name.
        assertEquals("driver", preference("accountPref").getSummary().toString());
        click("accountPref");
        AccountSettingsActivity account = start(AccountSettingsActivity.class,
                awaitStarted(settings, AccountSettingsActivity.class));
        assertEquals("driver", ((TextView) account.findViewById(R.id.username)).getText().toString());
        // Logout returns to the splash screen and removes the login flag, the EULA acceptance and
        // the user id from preferences.
        account.findViewById(R.id.btnLogout).performClick();
        awaitStarted(account, SplashScreenActivity.class);
        assertFalse(prefs().contains("loginSuccessful"));
        assertFalse(prefs().contains("eula.accepted"));
        assertFalse(prefs().contains("userID"));
    }

    @Test
    public void hmiDisplaySettingsAreStoredAndShownAgain() {
        openSettings();
        click("hmiPref");
        Intent intent = awaitStarted(settings, TemperatureSettingsActivity.class);
        TemperatureSettingsActivity screen = start(TemperatureSettingsActivity.class, intent);
        // setProgress alone fires only onProgressChanged, so the test calls onStopTrackingTouch
        // itself, as a user's release of the bar would.
        screen.findViewById(R.id.rbFahrenheit).performClick();
        SeekBar refresh = screen.findViewById(R.id.sbRefreshRate);
        refresh.setProgress(10);
        shadowOf(refresh).getOnSeekBarChangeListener().onStopTrackingTouch(refresh);
        ((Switch) screen.findViewById(R.id.independentSensorSwitch)).performClick();
        ((Switch) screen.findViewById(R.id.displayDAValueSwitch)).performClick();
        assertEquals("F", prefs().getString("tempSetting", ""));
        // Progress 10 is stored as a rate of 15 and later shown as 15 minutes, so the stored rate
        // is not the raw progress value.
        assertEquals(15, prefs().getInt("refreshRate", 0));
        assertFalse(prefs().getBoolean("independentSensors", true));
        assertFalse(prefs().getBoolean("displayDAValue", true));

        // A second screen started from the same intent must read every value back from
        // preferences.
        screen = start(TemperatureSettingsActivity.class, intent);
        assertTrue(((RadioButton) screen.findViewById(R.id.rbFahrenheit)).isChecked());
        assertEquals(10, ((SeekBar) screen.findViewById(R.id.sbRefreshRate)).getProgress());
        assertEquals("15 minutes", ((TextView) screen.findViewById(R.id.tvSelectedRefreshRate)).getText().toString());
        assertFalse(((Switch) screen.findViewById(R.id.independentSensorSwitch)).isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.displayDAValueSwitch)).isChecked());
    }

    @Test
    public void helpTopicsOpenWithTheirTextAndTitle() {
        openSettings();
        click("helpPref");
        HelpActivity help = start(HelpActivity.class, awaitStarted(settings, HelpActivity.class));
        // Each pair is a help button and the string resource its topic screen must receive as
        // text_id; titles holds the expected action bar titles in the same order.
        int[][] topics = { { R.id.help_button_overview, R.string.topic_overview },
                { R.id.help_button_bluetooth, R.string.topic_bluetooth },
                { R.id.help_button_settings, R.string.topic_settings },
                { R.id.help_button_two_way_commands, R.string.topic_two_way_commands },
                { R.id.help_button_hmi, R.string.topic_hmi } };
        String[] titles = { "Overview", "Bluetooth Help", "Settings Help", "Two Way Commands Help", "HMI Help" };
        for (int i = 0; i < topics.length; i++) {
            help.findViewById(topics[i][0]).performClick();
            Intent intent = awaitStarted(help, TopicActivity.class);
            assertEquals(topics[i][1], intent.getIntExtra("text_id", 0));
            TopicActivity topic = start(TopicActivity.class, intent);
            assertEquals(titles[i], ((TextView) topic.findViewById(R.id.actionBarTitle)).getText().toString());
            // The shown text is the resource rendered through Html.fromHtml, so markup in the
            // resource does not appear as text.
            assertEquals(android.text.Html.fromHtml(topic.getString(topics[i][1])).toString(),
                    ((TextView) topic.findViewById(R.id.topic_text)).getText().toString());
        }
    }

    @Test
    public void feedbackTermsAndRestoreDefaults() {
        openSettings();
        click("feedbackPref");
        // Feedback starts a chooser that wraps the mail intent, so the mail target is read from
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:helpdesk@mail.example", email.getData().toString());

        click("termsOfUsePref");
        // The terms dialog is checked only for that heading inside its message.
        assertTrue(message(awaitAlert(null)).contains("Terms & Conditions"));

        // A display setting is saved first so the reset has something to remove.
        prefs().edit().putString("tempSetting", "F").commit();
        click("restoreAppDefaultsPref");
        AlertDialog reset = awaitAlert(null);
        assertEquals("This will clear all app data & settings from the device", message(reset));
        // Confirming clears app settings such as the temperature unit but keeps the login flag,
        // user name and id, so the user stays signed in.
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs().contains("tempSetting"));
        assertTrue(prefs().getBoolean("loginSuccessful", false));
        assertEquals("driver", prefs().getString("username", ""));
        assertEquals(42, prefs().getInt("userID", 0));
    }
}
