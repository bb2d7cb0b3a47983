/*
 * Exercises the Bluetooth path end to end. The vehicle list marks the unit in range, and a chosen
 * vehicle opens the HMI over Bluetooth LE. The screen is then checked against the zone, fuel,
 * sensor, Optiset, battery and TouchPrint values the unit supplies. Further tests drop the link
 * and raise events, checking the alerts shown while the HMI is in front and the notification
 * raised once it is paused.
 */
package com.dortanor.android.reefer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortanor.android.reefer.refresh.PullToRefreshListView;
import com.dortanor.android.reefer.unit.ReeferUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The HMI over Bluetooth LE, with the reefer unit stand-in in range. */
public class BluetoothTest extends AppTest {

    /**
     * The list must hand this same address to the HMI as the bluetoothAddress extra.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    private ReeferUnit unit;
    private VehicleListActivity list;
    private ActivityController<VehicleListActivity> listController;
    private ActivityController<HMIActivity> controller;
    private HMIActivity hmi;

    /**
     * Switches Bluetooth on in the shadow adapter before every test. It also creates the unit for
     * vehicle 1001 with one alarm entry; tests may change the unit before connecting.
     */
    @Before
    public void unitInRange() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        unit = new ReeferUnit("Trailer 1001", ADDRESS, 1001);
        unit.alarms.add(new int[] { 10, 0, 4, 1 });
    }

    private void openList() {
        // The unit is put in range before the list is created. Waiting for more than one row means
        // at least two vehicles have loaded, so the rows for both Trailer 1001 and 1002 can be
        // found.
        unit.inRange();
        loggedInAs(42);
        listController = Robolectric.buildActivity(VehicleListActivity.class, new Intent()).setup();
        list = listController.get();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.list_view_vehicles)).getRefreshableView();
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
    }

    /**
     * With "Connect by Bluetooth by default" unticked, selects the unit's vehicle in the list,
     * answers Yes to Bluetooth, and opens the HMI.
     */
    private void connectOverBluetooth(String name) {
        // Turning the default off makes the list ask before it connects.
        prefs().edit().putBoolean("bluetoothDefault", false).commit();
        openList();
        vehicleRow(list, name).performClick();
        AlertDialog ask = awaitAlert(null);
        assertEquals("Bluetooth is available for this Unit\nDo you wish to connect via Bluetooth?", message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent = awaitStarted(list, HMIActivity.class);
        assertEquals(ADDRESS, intent.getStringExtra("bluetoothAddress"));
        // The HMI is built from the captured intent. The wait for a non-empty set point 1 means
        // data from the unit has reached the screen.
        controller = Robolectric.buildActivity(HMIActivity.class, intent).setup();
        hmi = controller.get();
        idleUntil(() -> !text(R.id.SP1Value).isEmpty());
    }

    private String text(int id) {
        return ((TextView) hmi.findViewById(id)).getText().toString();
    }

    @Test
    public void unitInRangeMarksItsRow() {
        openList();
        View icon = vehicleRow(list, "Trailer 1001").findViewById(R.id.bluetooth_available);
        // The icon backgrounds are compared by the drawable resource they were created from.
        assertEquals(R.drawable.bluetooth_selected_list, shadowOf(icon.getBackground()).getCreatedFromResId());
        icon = vehicleRow(list, "Trailer 1002").findViewById(R.id.bluetooth_available);
        assertEquals(R.drawable.bluetooth_deselected_list, shadowOf(icon.getBackground()).getCreatedFromResId());

        // The adapter state receiver is registered again each time the list resumes
        Intent stateChanged = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(stateChanged).size();
        // A pause and resume must leave the receiver count unchanged, so the state receiver does
        // not pile up.
        listController.pause().resume();
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(stateChanged).size());

        // Connect by Bluetooth by default is on until Settings turns it off: no question asked.
        vehicleRow(list, "Trailer 1001").performClick();
        assertEquals(ADDRESS, awaitStarted(list, HMIActivity.class).getStringExtra("bluetoothAddress"));
    }

    @Test
    public void hmiOverBluetoothShowsTheUnit() {
        // Sets the first zone's door before connecting; the HMI is expected to show it as the
        // door-open text.
        unit.zones[0].door = 1;
        connectOverBluetooth("Trailer 1001");
        assertEquals(View.VISIBLE, hmi.findViewById(R.id.bluetoothConnected).getVisibility());
        assertEquals("-18", text(R.id.SP1Value));
        assertEquals("-17.5", text(R.id.RA1Value));
        assertEquals("-19.0", text(R.id.DA1Value));
        assertEquals(hmi.getString(R.string.door_open), text(R.id.doorStatus));
        assertEquals("60% | ", text(R.id.fuelGuage));
        assertEquals("120L", text(R.id.fuelAmount));
        assertEquals("1", text(R.id.redAlarmText));
        assertEquals("2.5", text(R.id.sensor1Value));
        // Tapping the alarms area opens the current alarm list inside the HMI, and its first row
        // should give zone 1.
        tap(hmi.findViewById(R.id.alarmsLayout));
        ListView alarms = hmi.findViewById(R.id.list_current_alarms);
        View alarm = alarms.getAdapter().getView(0, null, alarms);
        assertEquals("1", ((TextView) alarm.findViewById(R.id.zone)).getText().toString());
    }

    @Test
    public void vpTruckWithOptisetOverBluetooth() {
        // These are set on the unit before connecting. After the extra details are expanded, the
        // screen should show the Optiset profile name, the battery figures and an electric power
        // source, with a dash for set point 2.
        unit.controllerType = 69;
        unit.vpTruck = true;
        unit.optisetProfile = "Chilled";
        unit.optisetMin = -2.0;
        unit.optisetMax = 8.0;
        connectOverBluetooth("Trailer 1001");
        tap(hmi.findViewById(R.id.expandCollapseMoreVehicleDetails));
        assertEquals("Chilled", text(R.id.optisetValue));
        assertEquals("76%", text(R.id.batteryStateOfChargeValue));
        assertEquals("91%", text(R.id.batteryStateOfHealthValue));
        assertEquals("240m", text(R.id.estimatedAutonomyValue));
        assertEquals("Electric", text(R.id.powerSourceValue));
        assertEquals("-", text(R.id.SP2Value));
    }

    @Test
    public void touchPrintLoggerOverBluetooth() {
        unit.loggerType = 67;
        // Temperatures are sent in 1/32 °C, so -24 * 32 shows as -24.0; the last three entries use
        // ReeferUnit.NO_TEMP.
        unit.touchPrint = new int[][] { { -24 * 32, 0x10 }, { 812, 0x11 }, { 0, 0x12 }, { ReeferUnit.NO_TEMP, 0 },
                { ReeferUnit.NO_TEMP, 0 }, { ReeferUnit.NO_TEMP, 0 } };
        connectOverBluetooth("Trailer 1001");
        assertEquals("-24.0", text(R.id.touchPrint1Value));
        assertEquals("", text(R.id.touchPrint2Value));
        // With this logger the HMI is expected to hide the DA1 value.
        assertEquals(View.INVISIBLE, hmi.findViewById(R.id.DA1Value).getVisibility());
    }

    @Test
    public void droppedLinkAlertsAndReturnsToTheList() {
        connectOverBluetooth("Trailer 1001");
        unit.dropLink(0);
        AlertDialog alert = awaitAlert(null);
        assertTrue(message(alert).startsWith("Bluetooth disconnected"));
        // A second disconnect broadcast, as the service sends for status 133, opens a second alert
        hmi.sendBroadcast(new Intent("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_DISCONNECTED.133"));
        // Passing the first alert makes the wait ignore it. Both alerts must lead back to the
        // vehicle list when their positive button is pressed.
        AlertDialog second = awaitAlert(alert);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStarted(hmi, VehicleListActivity.class);
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStarted(hmi, VehicleListActivity.class);
    }

    @Test
    public void unitEventNotifiesAndDismissalCancels() throws Exception {
        connectOverBluetooth("Trailer 1001");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // While the HMI is resumed, an event is shown as an alert and no notification is posted.
        unit.raiseEvent(4, 1, 1);
        AlertDialog alert = awaitAlert(null);
        assertTrue(message(alert).endsWith("Door 1\nwas Opened"));
        assertEquals(0, shadowOf(manager).size());

        // Once the HMI is paused, the next event goes to the notification manager instead.
        controller.pause();
        unit.raiseEvent(10, 1, 1, 0x40, 0xfd, 0x60, 0xfd);
        idleUntil(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("TKReefer Event", shadowOf(notification).getContentTitle().toString());
        // Sending the delete intent runs NotificationDismissedReceiver, which cancels the
        // notification by the id the intent carries, so the manager ends empty.
        notification.deleteIntent.send();
        idleUntil(() -> shadowOf(manager).size() == 0);
    }
}
