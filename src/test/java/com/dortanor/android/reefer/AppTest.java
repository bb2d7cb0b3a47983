package com.dortanor.android.reefer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.bluetooth.BluetoothLeService;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.refresh.PullToRefreshListView;
import com.dortanor.android.reefer.server.FleetServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.function.BooleanSupplier;

/** Base of the tests that reach the fleet server stand-in: one server for the run, reset per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static FleetServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new FleetServer(new URL(Constants.SERVER_URL).getPort(), "stubs/fleet-data.json");
            server.start();
        }
        server.reset();
        bindBluetoothService();
    }

    static BluetoothLeService bluetoothService;

    /**
     * Robolectric binds no service by itself: as Android would, create the service and hand its
     * binder to every bindService for it.
     */
    static void bindBluetoothService() {
        bluetoothService = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class),
                bluetoothService.onBind(new Intent()));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores what a successful login of the given server user leaves behind. */
    static void loggedInAs(int userId) {
        prefs().edit().putBoolean("eula.accepted", true).putBoolean("loginSuccessful", true)
                .putInt("userID", userId).putBoolean("bluetoothOnlyUser", false).commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks reach the server. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a new alert dialog (not a progress dialog, nor the given one) and returns it. */
    static AlertDialog awaitAlert(Dialog previous) {
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String awaitToast() {
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent awaitStarted(Activity activity, Class<?> target) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A finger put down on the view (a plain touch listener reacts to it). */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** A finger put down on the view and lifted. */
    static void tap(View view) {
        touch(view);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** A pull down from the top of a pull-to-refresh list. */
    static void pull(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    /** The vehicle list's row for the named vehicle. */
    static View vehicleRow(VehicleListActivity list, String name) {
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.list_view_vehicles)).getRefreshableView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (((TextView) row.findViewById(R.id.vehicle_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name);
    }

    /** Opens the HMI for a vehicle over data as the vehicle list does, and waits for its name. */
    static HMIActivity hmiOverData(int vehicleId, String name) {
        prefs().edit().putInt("vehicleID", vehicleId).putString("vehicleName", name).commit();
        HMIActivity hmi = start(HMIActivity.class, new Intent().putExtra("reefer", new Reefer(vehicleId, name))
                .putExtra("blueToothConnected", false));
        idleUntil(() -> name.equals(((TextView) hmi.findViewById(R.id.hmiName)).getText().toString()));
        return hmi;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
