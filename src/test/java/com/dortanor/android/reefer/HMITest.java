/*
 * Checks what the HMI screen shows for vehicles fetched over data from the test server: zone
 * temperatures in °C and °F, status icons, fuel, door, alarms, sensors, the expandable detail
 * panels, the small map, refreshes and server errors. The open helper stores the vehicle in prefs
 * and builds the activity through an ActivityController. It keeps the controller in a field so
 * tests can later pause, resume or destroy the screen. It then waits until the vehicle name shows,
 * which marks the first answer as displayed. Tests change the server's JSON in place, then reopen
 * or refresh the screen to see the effect.
 */
package com.dortanor.android.reefer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortanor.android.reefer.data.Reefer;
import com.google.android.gms.maps.MapFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The HMI screen over data, against the fleet server stand-in. */
public class HMITest extends AppTest {

    /**
     * The activity and controller of the screen opened last. The controller drives the lifecycle
     * steps in the refresh test.
     */
    private HMIActivity activity;
    private ActivityController<HMIActivity> controller;

    /** Opens the HMI for a vehicle as the vehicle list does, and waits for message 1's answer. */
    private HMIActivity open(int vehicleId, String name) {
        // Prefs and the Reefer extra carry the same id and name, as the vehicle list leaves them.
        prefs().edit().putInt("vehicleID", vehicleId).putString("vehicleName", name).commit();
        Intent intent = new Intent().putExtra("reefer", new Reefer(vehicleId, name)).putExtra("blueToothConnected", false);
        // setup() runs create, start and resume, so the screen is live before the wait.
        controller = Robolectric.buildActivity(HMIActivity.class, intent).setup();
        activity = controller.get();
        // Waiting for the name lets the first answer arrive before any values are read.
        idleUntil(() -> name.equals(text(R.id.hmiName)));
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void singleZoneVehicleOverData() {
        loggedInAs(42);
        open(1001, "Trailer 1001");
        // Set points show whole degrees, while air temperatures keep one decimal.
        assertEquals("-18", text(R.id.SP1Value));
        assertEquals("-17.5", text(R.id.RA1Value));
        assertEquals("-19.0", text(R.id.DA1Value));
        assertEquals(View.VISIBLE, visibility(R.id.heatup1));
        assertEquals(View.VISIBLE, visibility(R.id.modulation));
        assertEquals(View.INVISIBLE, visibility(R.id.defrost1));
        assertEquals(View.VISIBLE, visibility(R.id.cycleSentry));
        assertEquals(View.GONE, visibility(R.id.hmiZone2Layout));
        assertEquals("60% | ", text(R.id.fuelGuage));
        assertEquals("120L", text(R.id.fuelAmount));
        assertEquals(activity.getString(R.string.door_closed), text(R.id.doorStatus));
        // There is one alarm of each severity, the same three that the alarm list test orders.
        assertEquals("1", text(R.id.greenAlarmText));
        assertEquals("1", text(R.id.orangeAlarmText));
        assertEquals("1", text(R.id.redAlarmText));
        assertEquals("2.5", text(R.id.sensor1Value));
        assertEquals("~5.66 km north of Sometown, County (IE)", text(R.id.locationValue));
        assertFalse(text(R.id.hmiDate).isEmpty());
        assertEquals(View.VISIBLE, visibility(R.id.twoWayCommandButton));
    }

    @Test
    public void multiZoneVehicleInFahrenheitWithOpenDoor() {
        loggedInAs(42);
        // °F is set before opening, so Celsius values are converted: a -20 °C set point becomes
        // -20 × 9 / 5 + 32 = -4 °F, and 5 °C becomes 41 °F.
        prefs().edit().putString("tempSetting", "F").commit();
        open(1002, "Trailer 1002");
        assertEquals("-4", text(R.id.SP1Value));
        // Air values keep one decimal after conversion, while set points keep none.
        assertEquals("38.3", text(R.id.RA2Value));
        assertEquals("41", text(R.id.SP3Value));
        assertEquals(View.VISIBLE, visibility(R.id.defrost2));
        assertEquals(activity.getString(R.string.door_open), text(R.id.doorStatus));
    }

    @Test
    public void touchPrintSensors() throws Exception {
        loggedInAs(42);
        open(1004, "Print 1004");
        assertEquals("-23.5", text(R.id.touchPrint1Value));
        assertEquals("81.0", text(R.id.touchPrint2Value));
        assertEquals("Closed", text(R.id.touchPrint3Value));
        // On touch-print vehicles the discharge air value is hidden.
        assertEquals(View.INVISIBLE, visibility(R.id.DA1Value));
        // In °F the temperature is converted, the humidity stays a percentage.
        prefs().edit().putString("tempSetting", "F").commit();
        open(1004, "Print 1004");
        // -23.5 °C converts to -23.5 × 1.8 + 32 = -10.3 °F.
        assertEquals("-10.3", text(R.id.touchPrint1Value));
        assertEquals("81.0", text(R.id.touchPrint2Value));
        // An empty sensor slot given as null keeps the sensors before it
        server.vehicle(1004).getJSONObject("touchPrintSensorDetails").put("sensor6", JSONObject.NULL);
        open(1004, "Print 1004");
        assertEquals("81.0", text(R.id.touchPrint2Value));
    }

    @Test
    public void moreDetailsShowHoursAndVpTruckValues() {
        loggedInAs(42);
        open(1005, "Van 1005");
        // tap toggles the panel, and the second tap below hides it again as GONE.
        tap(activity.findViewById(R.id.expandCollapseMoreVehicleDetails));
        assertEquals(View.VISIBLE, visibility(R.id.hmiMoreDetails));
        assertEquals("1100", text(R.id.engineHoursValue));
        // Total hours keep a decimal, while engine and electric hours are whole numbers.
        assertEquals("1234.0", text(R.id.totalHoursValue));
        assertEquals("100", text(R.id.electricHoursValue));
        assertEquals("13.2", text(R.id.voltageValue));
        assertEquals("12.0", text(R.id.ambientValue));
        assertEquals("65.5%", text(R.id.humidityValue));
        assertEquals("76%", text(R.id.batteryStateOfChargeValue));
        assertEquals("91%", text(R.id.batteryStateOfHealthValue));
        assertEquals("240m", text(R.id.estimatedAutonomyValue));
        assertEquals("Battery", text(R.id.powerSourceValue));
        tap(activity.findViewById(R.id.expandCollapseMoreVehicleDetails));
        assertEquals(View.GONE, visibility(R.id.hmiMoreDetails));
    }

    @Test
    public void trailerDetails() {
        loggedInAs(42);
        open(1002, "Trailer 1002");
        tap(activity.findViewById(R.id.tCanExpandCollapseButton));
        assertEquals(View.VISIBLE, visibility(R.id.tCanDetail));
        assertEquals("TRL1002VIN", text(R.id.trailerVinValue));
        assertEquals("TRK1002VIN", text(R.id.truckVinValue));
        // Units are appended to the raw numbers: kg, km and kPa.
        assertEquals("8200 kg", text(R.id.AxleLoadValue));
        assertEquals("120500 km", text(R.id.odometerValue));
        View axle1 = activity.findViewById(R.id.tcan_wheel_detail_1);
        // Brake lining levels are exposed as content descriptions, one percentage per side.
        assertEquals("80%", axle1.findViewById(R.id.brakeLiningLeft).getContentDescription());
        assertEquals("25%", axle1.findViewById(R.id.brakeLiningRight).getContentDescription());
        assertEquals("610 kPa", ((TextView) axle1.findViewById(R.id.tyrePressureTextRight)).getText().toString());
        // The right tyre's icon is checked by the resource it was created from, here the
        // under-pressure drawable.
        assertEquals(R.drawable.tyre_pressure_under,
                org.robolectric.Shadows.shadowOf(((ImageView) axle1.findViewById(R.id.tyreStatusRight)).getDrawable())
                        .getCreatedFromResId());
        View axle2 = activity.findViewById(R.id.tcan_wheel_detail_2);
        assertEquals("990 kPa", ((TextView) axle2.findViewById(R.id.tyrePressureTextLeft)).getText().toString());
    }

    @Test
    public void currentAlarmsListSortedBySeverity() {
        loggedInAs(42);
        open(1001, "Trailer 1001");
        tap(activity.findViewById(R.id.alarmsLayout));
        assertEquals(View.VISIBLE, visibility(R.id.alarmsDetailsLayout));
        ListView list = activity.findViewById(R.id.list_current_alarms);
        // The expected order, most severe first.
        String[] expected = { "High Discharge Pressure", "Pretrip Reminder", "Display Message" };
        for (int i = 0; i < expected.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.reefer_alarm_description)).getText().toString());
        }
    }

    @Test
    public void smallMapExpandsAndDownArrowClosesIt() {
        loggedInAs(42);
        open(1001, "Trailer 1001");
        ViewGroup map = (ViewGroup) ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getView();
        // Tapping the small map enlarges it and hides the detail panel.
        map.performClick();
        assertEquals(View.GONE, visibility(R.id.hmiDetails));
        // The last child is the vehicle's marker, and its text starts with the name and the
        // location line.
        assertTrue(((TextView) map.getChildAt(map.getChildCount() - 1)).getText().toString()
                .startsWith("Trailer 1001\n~5.66 km"));
        // The down arrow lives in the action bar's custom view, not in the activity layout.
        View downArrow = activity.getActionBar().getCustomView().findViewById(R.id.down_arrow);
        assertEquals(View.VISIBLE, downArrow.getVisibility());
        touch(downArrow);
        assertEquals(View.VISIBLE, visibility(R.id.hmiDetails));
        assertEquals(View.INVISIBLE, downArrow.getVisibility());
    }

    @Test
    public void resumeAndRefreshTimerFetchNewValues() throws Exception {
        loggedInAs(42);
        open(1001, "Trailer 1001");
        JSONObject zone = server.vehicle(1001).getJSONArray("zones").getJSONObject(0);
        zone.put("returnAir", -12.5);
        // Pausing and then resuming fetches the vehicle again, which picks up the changed return
        // air.
        controller.pause().resume();
        idleUntil(() -> "-12.5".equals(text(R.id.RA1Value)));
        zone.put("returnAir", -10.0);
        // Runs the refresh task directly instead of waiting for the timer to fire it.
        activity.new mRefreshTask().run();
        idleUntil(() -> "-10.0".equals(text(R.id.RA1Value)));

        // Return air falls below the set point: the cool icon gives way to the heat icon
        zone.put("returnAir", -20.0);
        activity.new mRefreshTask().run();
        idleUntil(() -> "-20.0".equals(text(R.id.RA1Value)));
        // -20.0 is below the -18 set point, and the heat icon is then a ColorDrawable.
        assertTrue(((ImageView) activity.findViewById(R.id.heatup1)).getDrawable() instanceof ColorDrawable);

        // Leaving the screen stops its refresh timer
        long timers = timerThreads();
        controller.pause().stop().destroy();
        idleUntil(() -> timerThreads() == timers - 1);
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number, so this counts the live
        // threads with that prefix.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.isAlive() && thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void missingLatitudeKeepsTheRestOfTheAnswer() throws Exception {
        // A null latitude must not stop the rest of the vehicle's data from showing.
        server.vehicle(1001).put("latitude", JSONObject.NULL);
        loggedInAs(42);
        open(1001, "Trailer 1001");
        assertEquals("-18", text(R.id.SP1Value));
    }

    @Test
    public void serverErrorsInactiveShowsLockoutLogsOut() throws Exception {
        // User 44 is given user 42's vehicles, so the error comes from the account and not from a
        // missing vehicle.
        server.user(44).put("vehicles", server.user(42).getJSONArray("vehicles"));
        loggedInAs(44);
        prefs().edit().putInt("vehicleID", 1001).putString("vehicleName", "Trailer 1001").commit();
        Intent intent = new Intent().putExtra("reefer", new Reefer(1001, "Trailer 1001"));
        activity = start(HMIActivity.class, intent);
        AlertDialog error = awaitAlert(null);
        assertEquals("User is inactive on TracKing", message(error));

        server.user(42).put("passwordOutOfDate", true);
        loggedInAs(42);
        activity = start(HMIActivity.class, intent);
        // Passing the first dialog makes the wait look for a newer one.
        error = awaitAlert(error);
        assertEquals("Your password for TKReefer needs to be changed\nPlease go to the TracKing website.", message(error));
        // Confirming the password dialog logs the user out: the splash screen starts and userID is
        // removed from prefs.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStarted(activity, SplashScreenActivity.class);
        assertFalse(prefs().contains("userID"));
    }
}
