/*
 * Checks the vehicle list screen over data: rows, type labels, refresh, search, the map, the extra
 * steps for Bluetooth-only users, choosing a vehicle and the errors from fetching the list. open
 * starts the screen with no extras and waits until fetched rows appear. Tests that put reefers in
 * the intent skip that wait and get rows built from their own list. Server data is changed through
 * the server field before a screen is started or refreshed, and rows are found by vehicle name
 * through vehicleRow.
 */
package com.dortanor.android.reefer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.refresh.PullToRefreshListView;
import com.dortanor.android.reefer.unit.ReeferUnit;
import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;

/** The vehicle list over data, against the fleet server stand-in. */
public class VehicleListTest extends AppTest {

    /**
     * Screen under test; rows, row and text all read from it, so it is replaced whenever a test
     * starts a new screen.
     */
    private VehicleListActivity activity;

    private VehicleListActivity open(int userId) {
        loggedInAs(userId);
        return open();
    }

    private VehicleListActivity open() {
        activity = start(VehicleListActivity.class, new Intent());
        // More than one row is required because an empty list still shows one blank row, as the
        // search test shows, so the wait ends only once real vehicles are in.
        idleUntil(() -> rows().getAdapter() != null && rows().getAdapter().getCount() > 1);
        return activity;
    }

    private ListView rows() {
        return ((PullToRefreshListView) activity.findViewById(R.id.list_view_vehicles)).getRefreshableView();
    }

    /**
     * Asks the adapter for a new view with no recycled one, so the view reflects the current data.
     */
    private View row(int position) {
        return rows().getAdapter().getView(position, null, rows());
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheUsersVehicles() {
        open(42);
        assertEquals(7, rows().getAdapter().getCount());
        // Trailer 1002 shows the Bluetooth marker and a right-hand drawable, index 2 of
        // getCompoundDrawables, on its on/off label, while Tracker 1003's marker is invisible.
        View row = vehicleRow(activity, "Trailer 1002");
        assertEquals("1002", text(row, R.id.vehicleId));
        assertEquals("Multi", text(row, R.id.vehicle_type).trim());
        assertEquals(View.VISIBLE, row.findViewById(R.id.bluetooth_available).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.vehicle_on_off)).getCompoundDrawables()[2] != null);
        assertEquals(View.INVISIBLE, vehicleRow(activity, "Tracker 1003").findViewById(R.id.bluetooth_available).getVisibility());
    }

    @Test
    public void typeLabels() {
        loggedInAs(42);
        ArrayList<Reefer> reefers = new ArrayList<Reefer>();
        // Types map to labels by position: TouchPrint is shown as TPrint, lower-case temputrak as
        // Temputrak, and both an unknown type and a null type as a dash.
        String[] types = { "Multi", "Single", "TouchPrint", "temputrak", "VP Truck", "SP Truck", "Other", null };
        String[] labels = { "Multi", "Single", "TPrint", "Temputrak", "VP Truck", "SP Truck", "-", "-" };
        for (int i = 0; i < types.length; i++) {
            // Names V0 to V7 let each row be found again by its index.
            reefers.add(new Reefer(i + 1, "V" + i, 1, types[i], 100, 3));
        }
        activity = start(VehicleListActivity.class, new Intent().putExtra("reefers", reefers));
        for (int i = 0; i < types.length; i++) {
            assertEquals(labels[i], text(vehicleRow(activity, "V" + i), R.id.vehicle_type).trim());
        }
    }

    @Test
    public void pullToRefreshShowsTheServersCurrentList() throws Exception {
        open(42);
        // The server's copy is renamed after the first load, so the new name can only appear
        // through the refresh.
        server.vehicle(1001).put("vehicleName", "Renamed 1001");
        View list = activity.findViewById(R.id.list_view_vehicles);
        pull(list);
        assertTrue(((PullToRefreshListView) list).isRefreshing());
        idleUntil(() -> text(row(1), R.id.vehicle_name).equals("Renamed 1001"));
        // Moving the main looper clock on three seconds must be enough for the refresh indicator
        // to stop.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(((PullToRefreshListView) list).isRefreshing());
    }

    @Test
    public void searchFiltersByNameAndClearRestores() {
        open(42);
        EditText search = activity.findViewById(R.id.inputSearchVehicles);
        search.setText("trailer");
        // The clock is moved on before each count so that any posted filtering has run. Three
        // names, the trailers 1001, 1002 and 1007, match, although they start with a capital T.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(3, rows().getAdapter().getCount());
        activity.findViewById(R.id.deleteTextSearchVehicles).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(7, rows().getAdapter().getCount());

        // With no vehicles there is nothing to search, and typing leaves the blank row
        activity = start(VehicleListActivity.class, new Intent().putExtra("reefers", new ArrayList<Reefer>()));
        ((EditText) activity.findViewById(R.id.inputSearchVehicles)).setText("trailer");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, rows().getAdapter().getCount());
    }

    @Test
    public void globeFlipsToTheMapWithOneMarkerPerVehicle() {
        open(42);
        // Child 1 of the flipper is the map page. The map view holds one child per vehicle plus
        // one more, hence the minus one: 8 children mean 7 markers.
        touch(activity.getActionBar().getCustomView().findViewById(R.id.globe_button));
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());
        ViewGroup map = (ViewGroup) ((MapFragment) activity.getFragmentManager()
                .findFragmentById(R.id.map_view_vehicles)).getView();
        assertEquals(7, map.getChildCount() - 1);
    }

    @Test
    public void bluetoothOnlyUserGetsNoMap() {
        loggedInAs(43);
        // A last access of now keeps the refresh prompt away, so the only alert is the refusal of
        // the map.
        prefs().edit().putBoolean("bluetoothOnlyUser", true).putLong("bluetoothLastAccess", System.currentTimeMillis())
                .commit();
        open();
        touch(activity.getActionBar().getCustomView().findViewById(R.id.globe_button));
        AlertDialog alert = awaitAlert(null);
        assertEquals("Funtionality not available to Bluetooth Only Users", message(alert));
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());
    }

    /** The HMI screens started since the last call. */
    private int hmisStarted() {
        // Drains the whole queue of started intents, so each call also throws away non-HMI starts,
        // and intents with no component are skipped.
        int started = 0;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(HMIActivity.class.getName())) {
                started++;
            }
        }
        return started;
    }

    @Test
    public void bluetoothOnlyUserPast30DaysRefreshesAccess() {
        // Bluetooth is turned on and the unit for vehicle 1001 is placed in range, so tapping its
        // row can connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new ReeferUnit("Trailer 1001", BluetoothTest.ADDRESS, 1001).inRange();
        loggedInAs(43);
        // A last access of 0 is long past the 30-day limit, so opening the list asks the user to
        // refresh.
        prefs().edit().putBoolean("bluetoothOnlyUser", true).putLong("bluetoothLastAccess", 0).commit();
        open();
        AlertDialog refresh = awaitAlert(null);
        assertEquals("To ensure Bluetooth User is authentic,\npress confirm to Refresh Details", message(refresh));
        refresh.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("BLE User Refresh & Authenticated!", awaitToast());
        // Confirming stores the current time, checked here as under a minute old.
        assertTrue(System.currentTimeMillis() - prefs().getLong("bluetoothLastAccess", 0) < 60000);

        // By default one tap of an in-range unit connects once while the access is fresh.
        hmisStarted();
        // The earlier call only emptied the queue of starts, so exactly this tap is counted.
        vehicleRow(activity, "Trailer 1001").performClick();
        assertEquals(1, hmisStarted());
        // Resetting the access time to 0 makes the next tap ask for a refresh again instead of
        // connecting; the same message must come back and no HMI may start.
        prefs().edit().putLong("bluetoothLastAccess", 0).commit();
        vehicleRow(activity, "Trailer 1001").performClick();
        assertEquals(message(refresh), message(awaitAlert(refresh)));
        assertEquals(0, hmisStarted());
    }

    @Test
    public void selectingAVehicleInTrackingModeOpensItsHmi() {
        open(42);
        vehicleRow(activity, "Trailer 1002").performClick();
        Intent hmi = awaitStarted(activity, HMIActivity.class);
        assertEquals(1002, ((Reefer) hmi.getSerializableExtra("reefer")).getVehicleId());
        // Choosing the vehicle passes it to the HMI screen and stores its id as vehicleID.
        assertEquals(1002, prefs().getInt("vehicleID", 0));
    }

    @Test
    public void vehicleNotInTrackingModeIsRefused() {
        open(42);
        vehicleRow(activity, "Trailer 1007").performClick();
        AlertDialog alert = awaitAlert(null);
        assertTrue(message(alert).startsWith("Only Vehicles in Tracking Mode can be connected to over Data"));
    }

    @Test
    public void listErrorsLockedOutLogsOutInactiveStays() throws Exception {
        // The locked-out flag makes the list fetch fail; confirming the alert logs out and returns
        // to the splash.
        server.user(42).put("lockedOut", true);
        loggedInAs(42);
        activity = start(VehicleListActivity.class, new Intent());
        AlertDialog error = awaitAlert(null);
        assertEquals("User locked out of TKReefer for 30 minutes due to multiple failed login attempts.", message(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStarted(activity, SplashScreenActivity.class);
        assertFalse(prefs().getBoolean("loginSuccessful", false));

        // A later fetch whose answer does not parse shows no earlier error and keeps the user in.
        server.user(42).put("lockedOut", false);
        // The lock is lifted first so that only the bad fuel tank size of vehicle 1001 can make
        // this fetch fail.
        server.vehicle(1001).put("fuelTankSize", "unknown");
        loggedInAs(42);
        activity = start(VehicleListActivity.class, new Intent());
        error = awaitAlert(error);
        assertEquals("There was an error retrieving vehicles for this user.\n\nDo you have data or wifi access?",
                message(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("loginSuccessful", false));

        // User 44 is inactive; that error also leaves loginSuccessful set.
        loggedInAs(44);
        activity = start(VehicleListActivity.class, new Intent());
        error = awaitAlert(error);
        assertEquals("User is inactive on TracKing", message(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("loginSuccessful", false));
    }
}
