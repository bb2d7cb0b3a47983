/*
 * Drives the set point and two-way command screens end to end in Robolectric. Each screen is
 * opened from the HMI, either over data against the server's JSON or over Bluetooth against a
 * ReeferUnit, and the tests check toasts, dialogs and the changed server or unit state. The
 * helpers open the HMI with the chosen vehicle stored in prefs, tap into the set point or command
 * screen from it, then act as a user would. openHmi or openHmiOverBluetooth must run first,
 * because every other helper starts its screen from the hmi field. Set points are chosen by the
 * NumberPicker's displayed strings, and commands by the list's row labels.
 */
package com.dortanor.android.reefer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.unit.ReeferUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.Consumer;

/** Set points and remote commands, over data and over Bluetooth. */
public class ControlTest extends AppTest {

    /**
     * The HMI screen opened last. The set point and command helpers start their screens from it,
     * and each new openHmi call replaces it.
     */
    private HMIActivity hmi;

    /** Opens the HMI over data, as the vehicle list does. */
    private void openHmi(int vehicleId, String name) {
        hmi = hmiOverData(vehicleId, name);
    }

    /** Opens the HMI over Bluetooth with the unit stand-in connected, once setup has shaped it. */
    private ReeferUnit openHmiOverBluetooth(Consumer<ReeferUnit> setup) {
        // The Bluetooth path needs an enabled adapter, and the shadow sets that state directly.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The same id, 1001, and the same name go into prefs and into the Reefer extra below.
        ReeferUnit unit = new ReeferUnit("Trailer 1001", BluetoothTest.ADDRESS, 1001);
        // Setup runs before the activity starts, so the HMI's first read already sees the shaped
        // zones and controller type.
        setup.accept(unit);
        prefs().edit().putInt("vehicleID", 1001).putString("vehicleName", "Trailer 1001").commit();
        hmi = start(HMIActivity.class, new Intent().putExtra("reefer", new Reefer(1001, "Trailer 1001"))
                .putExtra("blueToothConnected", false).putExtra("bluetoothAddress", BluetoothTest.ADDRESS));
        // Once the first set point value appears, the unit's first answer has been shown.
        idleUntil(() -> !((TextView) hmi.findViewById(R.id.SP1Value)).getText().toString().isEmpty());
        return unit;
    }

    private SetpointActivity openSetpoint() {
        return openSetpoint(R.id.SP1Value);
    }

    /** Taps the HMI's set point value for a zone and opens the set point screen it starts. */
    private SetpointActivity openSetpoint(int setPointValue) {
        hmi.findViewById(setPointValue).performClick();
        // The click only requests the screen. awaitStarted yields the intent that was fired, and
        // start then launches that intent.
        SetpointActivity setpoint = start(SetpointActivity.class, awaitStarted(hmi, SetpointActivity.class));
        NumberPicker picker = setpoint.findViewById(R.id.sbSetPoint);
        // The displayed values are filled after creation, and both sendSetPoint and range index
        // into them, so the helper waits until they exist.
        idleUntil(() -> picker.getDisplayedValues() != null);
        return setpoint;
    }

    /** Picks a value as the user would, then Update and Confirm. */
    private static void sendSetPoint(SetpointActivity setpoint, String value) {
        NumberPicker picker = setpoint.findViewById(R.id.sbSetPoint);
        // The value must be one of the displayed strings in their exact format, such as "-20.0".
        // The picker's value is the index into that array.
        int index = Arrays.asList(picker.getDisplayedValues()).indexOf(value);
        int old = picker.getValue();
        picker.setValue(index);
        // setValue does not notify the change listener, so the listener is called by hand with the
        // old and new indexes, as a user's scroll would do.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, index);
        setpoint.findViewById(R.id.bnUpdate).performClick();
        // Update raises a confirmation dialog, and only its positive button goes on to send.
        AlertDialog confirm = awaitAlert(null);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the lowest displayed value, the highest and their count, all as strings, so one list
     * comparison checks the whole range.
     */
    private static String[] range(SetpointActivity setpoint) {
        String[] values = ((NumberPicker) setpoint.findViewById(R.id.sbSetPoint)).getDisplayedValues();
        return new String[] { values[0], values[values.length - 1], String.valueOf(values.length) };
    }

    @Test
    public void setPointOverDataReachesTheServer() throws Exception {
        loggedInAs(42);
        openHmi(1001, "Trailer 1001");
        SetpointActivity setpoint = openSetpoint();
        // The current set point is shown as a whole number, -18, while the picker entries carry
        // one decimal.
        assertEquals("Current Set Point: -18 °C",
                ((TextView) setpoint.findViewById(R.id.currentSetpointDesc)).getText().toString());
        sendSetPoint(setpoint, "-20.0");
        assertEquals("Setpoint Update Send Success", awaitToast());
        // The server's first zone now holds the sent value, within 0.01.
        assertEquals(-20.0, server.vehicle(1001).getJSONArray("zones").getJSONObject(0).getDouble("setPoint"), 0.01);
    }

    @Test
    public void setPointRangesCelsiusFahrenheitAndOptiset() {
        loggedInAs(42);
        openHmi(1001, "Trailer 1001");
        // In °C the trailer spans -35.0 to 32.0 in one-degree steps: 32 - (-35) = 67 gaps, plus
        // one, gives 68 values.
        assertEquals(Arrays.asList("-35.0", "32.0", "68"), Arrays.asList(range(openSetpoint())));
        openHmi(1006, "Truck 1006");
        // The truck has a narrower range: -20.0 to 10.0 gives 31 values.
        assertEquals(Arrays.asList("-20.0", "10.0", "31"), Arrays.asList(range(openSetpoint())));
        // In °F the limits convert: -35 °C is -31 °F and 32 °C is 89.6 °F, which shows as 89.0.
        // That gives 89 - (-31) + 1 = 121 values.
        prefs().edit().putString("tempSetting", "F").commit();
        openHmi(1001, "Trailer 1001");
        assertEquals(Arrays.asList("-31.0", "89.0", "121"), Arrays.asList(range(openSetpoint())));
    }

    @Test
    public void setPointErrorsToastOrLogOut() throws Exception {
        loggedInAs(42);
        openHmi(1001, "Trailer 1001");
        SetpointActivity setpoint = openSetpoint();
        // Emptying the user's vehicle list makes the next send fail with a toast, and the screen
        // stays open.
        server.user(42).put("vehicles", new org.json.JSONArray());
        sendSetPoint(setpoint, "-20.0");
        assertEquals("Vehicle not assigned to user", awaitToast());

        // With an outdated password the failure appears as a dialog instead, and confirming it
        // returns to the splash screen.
        server.user(42).put("passwordOutOfDate", true);
        ShadowToast.reset();
        sendSetPoint(setpoint, "-21.0");
        AlertDialog error = awaitAlert(null);
        assertEquals("Your password for TKReefer needs to be changed\nPlease go to the TracKing website.", message(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStarted(setpoint, SplashScreenActivity.class);
    }

    @Test
    public void setPointOverBluetoothIsSentInCelsius() {
        // °F is set before the screens open, so the picker shows Fahrenheit. The unit still
        // receives Celsius: 5 °F is (5 - 32) × 5 / 9 = -15 °C.
        prefs().edit().putString("tempSetting", "F").commit();
        loggedInAs(42);
        ReeferUnit unit = openHmiOverBluetooth(none -> { });
        SetpointActivity setpoint = openSetpoint();
        sendSetPoint(setpoint, "5.0");
        assertEquals("Setpoint Update Send Success", awaitToast());
        // The toast can appear before the unit records the command, so the test waits for
        // lastCommand.
        idleUntil(() -> unit.lastCommand != null);
        assertEquals(-15.0, unit.zones[0].setPoint, 0.05);
        // The third entry of the command is the logged-in user's id, 42.
        assertEquals(42, unit.lastCommand[2]);

        // A multi-zone unit with zone 1 off: zone 2's set point screen opens on its own value.
        touch(hmi.findViewById(R.id.back_trailer_selection));
        prefs().edit().putString("tempSetting", "C").commit();
        ReeferUnit multi = openHmiOverBluetooth(zones -> {
            zones.controllerType = 47;
            zones.zones[0].active = false;
            zones.zones[0].setPoint = null;
            zones.zones[1].active = true;
            zones.zones[1].setPoint = -5.0;
        });
        // Tapping zone 2's value opens the screen for that zone, and its current set point reads
        // -5.
        setpoint = openSetpoint(R.id.SP2Value);
        assertEquals("Current Set Point: -5 °C",
                ((TextView) setpoint.findViewById(R.id.currentSetpointDesc)).getText().toString());
        ShadowToast.reset();
        sendSetPoint(setpoint, "-10.0");
        assertEquals("Setpoint Update Send Success", awaitToast());
        idleUntil(() -> multi.lastCommand != null);
        assertEquals(-10.0, multi.zones[1].setPoint, 0.05);
        // The second entry of this command is 2, which matches the zone the set point was sent
        // for.
        assertEquals(2, multi.lastCommand[1]);
    }

    /**
     * Opens the two-way command list from the current HMI's button.
     */
    private TwoWayCommandsActivity openCommands() {
        hmi.findViewById(R.id.twoWayCommandButton).performClick();
        return start(TwoWayCommandsActivity.class, awaitStarted(hmi, TwoWayCommandsActivity.class));
    }

    /**
     * Builds each row view through the adapter and reads its command name, so the labels come out
     * in list order.
     */
    private static String[] labels(Activity commands) {
        ListView list = commands.findViewById(R.id.list_view_commands);
        String[] labels = new String[list.getAdapter().getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.twoWayCommandName))
                    .getText().toString();
        }
        return labels;
    }

    /** Taps a command and confirms it (or picks the chooser item for a defrost). */
    private static void command(Activity commands, String label, int choice) {
        ListView list = commands.findViewById(R.id.list_view_commands);
        // A label missing from the list would give -1 here, so callers pass only labels the list
        // shows.
        int position = Arrays.asList(labels(commands)).indexOf(label);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AlertDialog dialog = awaitAlert(null);
        // A negative choice confirms a plain dialog. A choice of zero or more picks that item from
        // the chooser list that defrost shows.
        if (choice < 0) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            shadowOf(dialog).clickOnItem(choice);
        }
    }

    @Test
    public void commandListsFollowTheVehicleType() {
        loggedInAs(42);
        openHmi(1001, "Trailer 1001");
        // Trailer 1001 offers all seven commands, in this order.
        assertEquals(Arrays.asList("Initiate Defrost", "Perform Pre-Trip", "Clear All Alarms", "Continuous Mode",
                "Cycle Sentry Mode", "Remote Off", "Remote On"), Arrays.asList(labels(openCommands())));
        openHmi(1006, "Truck 1006");
        // Truck 1006 lacks Remote On, and van 1005 offers only defrost.
        assertFalse(Arrays.asList(labels(openCommands())).contains("Remote On"));
        openHmi(1005, "Van 1005");
        TwoWayCommandsActivity commands = openCommands();
        assertEquals(Arrays.asList("Initiate Defrost"), Arrays.asList(labels(commands)));
        command(commands, "Initiate Defrost", 0);
        assertEquals("Initiate Defrost Command Send Success", awaitToast());
    }

    @Test
    public void commandsOverDataChangeTheServersVehicle() throws Exception {
        loggedInAs(42);
        openHmi(1002, "Trailer 1002");
        TwoWayCommandsActivity commands = openCommands();
        // The vehicle object is fetched once and read again after each command, so the checks rely
        // on the server changing this same object.
        JSONObject vehicle = server.vehicle(1002);
        // Choosing item 2 defrosts the third zone, whose opMode becomes 1.
        command(commands, "Initiate Defrost", 2);
        assertEquals("Initiate Defrost Command Send Success", awaitToast());
        assertEquals(1, vehicle.getJSONArray("zones").getJSONObject(2).getInt("opMode"));
        // Each row holds a command label, the expected toast, a server field and the expected
        // value. The values are compared as strings, so true, 0 and the empty alarm array "[]"
        // match JSON values of any type.
        Object[][] cases = {
                { "Perform Pre-Trip", "PreTrip Command Send Success", "preTrip", true },
                { "Clear All Alarms", "Clear All Alarms Command Send Success", "alarms", "[]" },
                { "Continuous Mode", "Continuous Mode Command Send Success", "cycleSentry", 0 },
                { "Cycle Sentry Mode", "Cycle Sentry Command Send Success", "cycleSentry", 1 },
                { "Remote Off", "Remote Off Command Send Success", "powerOn", 0 },
                { "Remote On", "Remote On Command Send Success", "powerOn", 1 },
        };
        for (Object[] c : cases) {
            ShadowToast.reset();
            command(commands, (String) c[0], -1);
            assertEquals(c[1], awaitToast());
            // The label serves as the assertion message, so a failure names the command.
            assertEquals(c[0].toString(), c[3].toString(), vehicle.get((String) c[2]).toString());
        }
    }

    @Test
    public void commandErrorShowsTheErrorDialog() throws Exception {
        loggedInAs(42);
        openHmi(1001, "Trailer 1001");
        TwoWayCommandsActivity commands = openCommands();
        // Marking the user inactive after the screen has opened makes the next command fail with
        // an error dialog rather than a toast.
        server.user(42).put("inactive", true);
        command(commands, "Remote Off", -1);
        AlertDialog error = awaitAlert(null);
        assertEquals("User is inactive on TracKing", message(error));
    }

    @Test
    public void commandsOverBluetoothReachTheUnit() {
        loggedInAs(42);
        ReeferUnit unit = openHmiOverBluetooth(none -> { });
        TwoWayCommandsActivity commands = openCommands();
        command(commands, "Continuous Mode", -1);
        assertEquals("Continuous Mode Command Send Success", awaitToast());
        idleUntil(() -> unit.lastCommand != null);
        assertFalse(unit.cycleSentry);
        // Checks the whole command array, in which 42 is the logged-in user and 1001 the vehicle
        // id.
        assertTrue(Arrays.equals(new int[] { 10, 42, 1001 }, unit.lastCommand));
        ShadowToast.reset();
        command(commands, "Initiate Defrost", 0);
        assertEquals("Initiate Defrost Command Send Success", awaitToast());
        // Defrost with chooser item 0 sets the first zone's opMode to 1. The wait is on that
        // field, because lastCommand is already set from the previous command.
        idleUntil(() -> unit.zones[0].opMode == 1);
    }
}
