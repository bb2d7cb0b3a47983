/*
 * Shows one refrigerated vehicle's live status screen (zone set points and air temperatures, fuel,
 * door state, alarm counts, sensor panels, trailer wheel data and a location map), all drawn from
 * a single shared Reefer object. That object is filled in one of two ways. In Bluetooth mode a
 * bound BluetoothLeService sends broadcasts that readReefer merges group by group, and an
 * ALARM_INFO broadcast triggers the redraw; in data mode an HMIDetailsTask fetches the vehicle,
 * reports through mHandler, and a Timer repeats the fetch at the preferred refresh rate. Bluetooth
 * mode is chosen whenever a device address came in or a connection is already up, and that same
 * test gates receiver registration, the popup menu and the fetch on resume. processHMIData is the
 * single redraw path: it converts zone temperatures to Fahrenheit once per arrival using the
 * zoneInFahrenheit flags, then fills the views by vehicle type and ends with the trailer header,
 * detail panel, fuel and door line, and alarm circles.
 */
package com.dortanor.android.reefer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.akexorcist.roundcornerprogressbar.TextRoundCornerProgressBar;
import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.bluetooth.BluetoothLeService;
import com.dortanor.android.reefer.data.CurrentAlarmArrayAdapter;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.data.ReeferAlarm;
import com.dortanor.android.reefer.data.ReeferEvent;
import com.dortanor.android.reefer.data.TCanData;
import com.dortanor.android.reefer.data.TCanWheel;
import com.dortanor.android.reefer.data.TouchPrintData;
import com.dortanor.android.reefer.data.TouchPrintSensor;
import com.dortanor.android.reefer.data.TouchPrintSensorType;
import com.dortanor.android.reefer.data.VPTruck;
import com.dortanor.android.reefer.helper.CompareAlarms;
import com.dortanor.android.reefer.helper.Helper;
import com.dortanor.android.reefer.task.GetAlarmsTask;
import com.dortanor.android.reefer.task.HMIDetailsTask;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Broadcasts, handler messages and timer work all reach the views on the main thread here (the
 * timer task hops there first), so fields such as reefer, mConnected and currentView are read and
 * written without locking.
 */
public class HMIActivity extends Activity {

    private String TAG = "HMIActivity";
    /**
     * Default shared preferences, loaded by getLatestPreferences in onCreate before setupActivity
     * or any drawing method reads it; holds the unit, refresh rate, fuel, speed and access
     * settings used throughout.
     */
    private SharedPreferences mPrefs;
    /**
     * Loading spinner for the data fetch; dismissed by mHandler on either result and again in
     * onPause and onStop so it does not outlive the visible screen.
     */
    private ProgressDialog mProgressDialog;
    private TextView hmiName;
    private TextView hmiDate;
    private TextView fuelGuage;
    private TextView fuelAmount;
    private TextView doorLock;
    /**
     * Bluetooth device address from the launching intent. A non-empty value, or an open
     * connection, puts the screen in Bluetooth mode in setupActivity, onResume and showHMIMenu.
     */
    private String mDeviceAddress;
    /**
     * Created only in data mode and handed to HMIDetailsTask. Message what 1 means the vehicle was
     * loaded and can be drawn, 0 means the fetch failed and an error dialog follows.
     */
    private Handler mHandler;
    /**
     * Periodic data-mode refresh; the null check in setupActivity keeps a single timer, and
     * onDestroy cancels it.
     */
    private Timer timer;
    /**
     * The one vehicle model every drawing method reads. Bluetooth packets are merged into it field
     * by field by readReefer, while setReefer can replace it whole.
     */
    private Reefer reefer;
    // Per zone: whether the stored temperatures are already converted to Fahrenheit. New zone
    // info over Bluetooth, or a new reefer over data, brings that zone's values in Celsius again.
    private boolean[] zoneInFahrenheit = new boolean[3];
    private ImageView burgerButton;
    private ImageView bluetoothIcon;
    /**
     * Bound service instance, set in onServiceConnected and cleared on every disconnect path; a
     * null value doubles as the sign that unbindService has already run, which is why each path
     * checks it first.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Starts from the launch intent extra and then follows GATT connect and disconnect broadcasts;
     * passed on to the next screens together with the device address.
     */
    private boolean mConnected = false;
    /**
     * Single spinner reference shared by the connect and service-discovery steps; every broadcast
     * dismisses whichever one is current.
     */
    private ProgressDialog mConnectionProgressDialog = null;
    private int numberOfDiscoveryRetries = 0;
    /**
     * Custom action bar view inflated in onCreate; holds the title and the down arrow used to
     * close the expanded map.
     */
    private View hmiView;
    /**
     * Height of the location section before handleExpandMap stretched it to the screen;
     * handleCloseExpandedMap puts exactly this value back.
     */
    private int initialLocationDetailsHeight = 0;
    /**
     * Sentinel for a missing temperature. It is compared with == against the model's values, so it
     * must match exactly what the data sources store; boxed Double values are unboxed for the
     * comparison.
     */
    private static double NO_VALUE = Constants.NO_TEMP;
    private ViewFlipper viewFlipper;
    /**
     * Either Standard or Extra; chooses which vehicle detail panel is visible. It must be non-null
     * before processHMIData first runs, since displayMoreVehicleDetails calls equalsIgnoreCase on
     * it.
     */
    private String currentView;
    private GoogleMap mMap;
    /**
     * Set by onCreate so the first onResume does not start a second fetch right after
     * setupActivity started one; that first onResume clears it, so later resumes fetch again.
     */
    private boolean firstLoad;
    /**
     * Context and AttributeSet, the constructor shape layout inflation uses; the options-menu
     * factory looks up a constructor with exactly these parameter types.
     */
    private static final Class[] standard_inflater_constructor_signature =
        new Class[] { Context.class, AttributeSet.class };
    /**
     * Receives GetAlarmsTask results; like mHandler it exists only in data mode.
     */
    private Handler alarmHandler;
    /**
     * Caps the expanded alarm list at seven rows; further alarms scroll inside the list.
     */
    private static int MAX_NO_ALARMS = 7;
    /**
     * speedType preference value that switches the position text to miles.
     */
    private static int MPH_IDENTIFIER = 2;
    /**
     * Alarm list set from outside through setAlarmsList and forwarded unchanged to the alarm list
     * screen.
     */
    private ArrayList<ReeferAlarm> alarmsList;
    private HMIDetailsTask mGetHMIDetailsTask;
    /**
     * Down arrow in the action bar; hidden normally and shown only while the map is expanded,
     * where a touch collapses the map.
     */
    private ImageView commandMenu;
    /**
     * Remembers whether the alarm detail list was open when the map was expanded, so closing the
     * map can reopen it.
     */
    private boolean alarmsExpanded = false;
    /**
     * Height of one alarm row in dp; multiplied by the display density when sizing the list.
     */
    private static int ALARM_ROW_HEIGHT = 46;
    private Tracker googleAnalytics;
    /**
     * Set once processHMIData sees a TOUCHPRINT or type 5 vehicle and not cleared anywhere in this
     * class; decides whether closing the map shows the TouchPrint sensor panel again.
     */
    private boolean isTouchPrint = false;

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Receives the bound service once the bindService call from onCreate completes, which
        // happens after onCreate has returned; this is where the first Bluetooth connect normally
        // starts.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works because the service runs in this process and hands back its own
            // LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            mBluetoothLeService.initialize();

            // A failed initialize is only logged; the connect below is still attempted.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }

            // Connects only when a device address came in and no link is up. connectToBluetooth in
            // onCreate usually found the service still unbound and did nothing, so this call is
            // the one that starts the link.
            if (mDeviceAddress != null && !mDeviceAddress.equals("") && !mConnected) {
                // Automatically connects to the device upon successful start-up
                // initialization.
                connectToBluetooth(mDeviceAddress);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system calls this when the service is lost unexpectedly, not after
            // unbindService; clearing the reference stops later calls into a dead service.
            mBluetoothLeService = null;
        }
    };

    /**
     * Logs the connection-state string resource ID on the main thread; no view is changed.
     */
    private void updateConnectionState(final int resourceId) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("Connection State", "Res ID:" + resourceId);
            }
        });
    }

    /**
     * Merges one Bluetooth packet into the activity's model. The parameter shadows the field:
     * this.reefer is the accumulated model and reefer the incoming snapshot, which carries only
     * the group named by action. Each branch copies exactly that group, leaving everything else as
     * earlier packets set it. Only GET_INFO and ALARM_INFO touch the screen; the other groups wait
     * for the next alarm packet to be drawn.
     */
    private void readReefer(Reefer reefer, String action) {

        Log.i("===READING REEFER===", action);

        if ("com.dortanor.android.reefer.bluetooth.le.GET_INFO".equals(action)) {
            this.reefer.setDownloadDate(reefer.getDownloadDate());
            this.reefer.setLongitude(reefer.getLongitude());
            this.reefer.setLatitude(reefer.getLatitude());
            // While the stored port C logger value is 67 or 64 the reefer type is left as it is
            // instead of taking the packet's type.
            if (this.reefer.getPortCLogger() != 67 && this.reefer.getPortCLogger() != 64) {
                this.reefer.setReeferType(reefer.getReeferType());
            }
            this.reefer.setPowerOn(reefer.getPowerOn());
            this.reefer.setPosition(reefer.getPosition());
            this.reefer.setTouchTwoWay(reefer.isTouchTwoWay());
            // GET_INFO refreshes just the title; the rest of the screen waits for ALARM_INFO.
            updateTitleBar();
        }
        if ("com.dortanor.android.reefer.bluetooth.le.LOGGER_SENSOR_INFO".equals(action)) {
            this.reefer.setIndependentSensor1(reefer.getIndependentSensor1());
            this.reefer.setIndependentSensor2(reefer.getIndependentSensor2());
            this.reefer.setIndependentSensor3(reefer.getIndependentSensor3());
            this.reefer.setIndependentSensor4(reefer.getIndependentSensor4());
            this.reefer.setIndependentSensor5(reefer.getIndependentSensor5());
            this.reefer.setIndependentSensor6(reefer.getIndependentSensor6());
        }
        if ("com.dortanor.android.reefer.bluetooth.le.ZONE1_INFO".equals(action)) {
            // Fresh zone values arrive in Celsius, so the zone's flag is cleared and
            // processHMIData converts them again if Fahrenheit is preferred. The same holds for
            // zones 2 and 3 below.
            zoneInFahrenheit[0] = false;
            this.reefer.setSetPoint1(reefer.getSetPoint1());
            this.reefer.setDischargeAir1(reefer.getDischargeAir1());
            this.reefer.setReturnAir1(reefer.getReturnAir1());
            this.reefer.setDoor1(reefer.getDoor1());
            this.reefer.setOperatingMode1(reefer.getOperatingMode1());
            this.reefer.setZone1Active(reefer.isZone1Active());
            // An inactive zone is blanked: a null set point and NO_VALUE air readings make the
            // drawing code show dashes.
            if (!reefer.isZone1Active()) {
                this.reefer.setSetPoint1(null);
                this.reefer.setDischargeAir1(NO_VALUE);
                this.reefer.setReturnAir1(NO_VALUE);
            }

        }
        if ("com.dortanor.android.reefer.bluetooth.le.ZONE2_INFO".equals(action)) {
            zoneInFahrenheit[1] = false;
            this.reefer.setSetPoint2(reefer.getSetPoint2());
            this.reefer.setDischargeAir2(reefer.getDischargeAir2());
            this.reefer.setReturnAir2(reefer.getReturnAir2());
            this.reefer.setDoor2(reefer.getDoor2());
            this.reefer.setOperatingMode2(reefer.getOperatingMode2());
            this.reefer.setZone2Active(reefer.isZone2Active());
            if (!reefer.isZone2Active()) {
                this.reefer.setSetPoint2(null);
                this.reefer.setDischargeAir2(NO_VALUE);
                this.reefer.setReturnAir2(NO_VALUE);
            }
        }
        if ("com.dortanor.android.reefer.bluetooth.le.ZONE3_INFO".equals(action)) {
            zoneInFahrenheit[2] = false;
            this.reefer.setSetPoint3(reefer.getSetPoint3());
            this.reefer.setDischargeAir3(reefer.getDischargeAir3());
            this.reefer.setReturnAir3(reefer.getReturnAir3());
            this.reefer.setDoor3(reefer.getDoor3());
            this.reefer.setOperatingMode3(reefer.getOperatingMode3());
            this.reefer.setZone3Active(reefer.isZone3Active());
            if (!reefer.isZone3Active()) {
                this.reefer.setSetPoint3(null);
                this.reefer.setDischargeAir3(NO_VALUE);
                this.reefer.setReturnAir3(NO_VALUE);
            }
        }
        if ("com.dortanor.android.reefer.bluetooth.le.MISC_HMI_INFO".equals(action)) {
            this.reefer.setCycleSentry(reefer.getCycleSentry());
            this.reefer.setFuelRemaining(reefer.getFuelRemaining());
            // Clears the stored alarms so the alarm circles never keep a previous packet's alarms;
            // ALARM_INFO fills the list again.
            this.reefer.setCurrentAlarms(new ArrayList<ReeferAlarm>());
            this.reefer.setTotalHours(reefer.getTotalHours());
            this.reefer.setEngineHours(reefer.getEngineHours());
            this.reefer.setElectricHours(reefer.getElectricHours());
            this.reefer.setVoltage(reefer.getVoltage());
            this.reefer.setAmbientTemperature(reefer.getAmbientTemperature());
            this.reefer.setPortCLogger(reefer.getPortCLogger());
            // Both TouchPrint port C constants force type 5 and skip humidity here; humidity for
            // them is left to TOUCHPRINT_INFO.
            if (this.reefer.getPortCLogger() == Reefer.TOUCHPRINT_DSR_PORTC) {
                this.reefer.setReeferType(5);
            } else if (this.reefer.getPortCLogger() == Reefer.TOUCHPRINT_PORTC) {
                this.reefer.setReeferType(5);
            } else {
                this.reefer.setHumidity(reefer.getHumidity());
            }
        }
        if ("com.dortanor.android.reefer.bluetooth.le.OPTISET_INFO".equals(action)) {
            this.reefer.setOptisetProfile(reefer.getOptisetProfile());
            this.reefer.setOptisetMax(reefer.getOptisetMax());
            this.reefer.setOptisetMin(reefer.getOptisetMin());
        }
        if ("com.dortanor.android.reefer.bluetooth.le.DIESEL_VP_INFO".equals(action)) {
            // The VP block is created on first use so the field copies below have a target; the
            // incoming snapshot is expected to carry its own VP block.
            if (this.reefer.getVpTruckData() == null) {
                this.reefer.setVpTruckData(new VPTruck());
            }
            this.reefer.getVpTruckData().setBatteryStateOfCharge(reefer.getVpTruckData().getBatteryStateOfCharge());
            this.reefer.getVpTruckData().setBatteryStateOfHealth(reefer.getVpTruckData().getBatteryStateOfHealth());
            this.reefer.getVpTruckData().setEstimatedAutonomy(reefer.getVpTruckData().getEstimatedAutonomy());
            this.reefer.getVpTruckData().setMaintenanceHours(reefer.getVpTruckData().getMaintenanceHours());
            this.reefer.getVpTruckData().setPowerSource(reefer.getVpTruckData().getPowerSource());
        }
        if ("com.dortanor.android.reefer.bluetooth.le.ALARM_INFO".equals(action)) {
            this.reefer.setCurrentAlarms(reefer.getCurrentAlarms());
            // Door codes: 1 open, 0 closed. Any door at 1 marks the doors open; all three at 0
            // marks them closed; any other mix, for example -1, 0, 0, clears doorOpen but leaves
            // doorReturned as it was, so drawFuelAndDoor may still show unknown.
            if (this.reefer.getDoor1() == 1 || this.reefer.getDoor2() == 1 || this.reefer.getDoor3() == 1) {
                // At least one door is open
                this.reefer.setDoorReturned(true);
                this.reefer.setDoorOpen(true);
            }
            else if (this.reefer.getDoor1() == 0 &&
                    this.reefer.getDoor2() == 0 && this.reefer.getDoor3() == 0) {
                // All doors are closed
                this.reefer.setDoorReturned(true);
                this.reefer.setDoorOpen(false);
            }
            else {
                this.reefer.setDoorOpen(false);
            }
            // The alarm packet is the redraw point for Bluetooth data. Passing true makes
            // drawFuelAndDoor rebuild fuel from the fuelTankSize and fuelPercentage preferences
            // rather than from the packet.
            processHMIData(true);
        }

        if ("com.dortanor.android.reefer.bluetooth.le.EVENT_INFO".equals(action)) {
            // The bluetoothNotifications preference, true when absent, decides whether the event
            // is announced at all.
            boolean displayNotifications = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("bluetoothNotifications", true);
            if (displayNotifications) {
                String message = reefer.getCurrentEvent().getMessage();
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                // The Close button has no listener; it only dismisses the dialog.
                ab.setTitle("TKReefer Event").setMessage(message).setIcon(R.drawable.app_icon).setNeutralButton("Close", null).show();

                Vibrator vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for two seconds alongside the dialog.
                vibrate.vibrate(2000);
                try {
                    NotificationManager nmgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                    // The event's date string doubles as the ID of the notification to cancel. A
                    // date that is not an integer throws here and lands in the catch below,
                    // skipping the event reset and the sound.
                    nmgr.cancel(Integer.parseInt(reefer.getCurrentEvent().getDate()));
                    // The event is reset on the incoming snapshot, not on this.reefer.
                    reefer.setCurrentEvent(new ReeferEvent());
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Sound plays only when the ringer is in normal mode, so silent and vibrate
                    // settings are respected.
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        MediaPlayer mp = MediaPlayer.create(this, Settings.System.DEFAULT_NOTIFICATION_URI);
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                // Releases the player once the sound ends, freeing its native
                                // resources.
                                player.release();
                            }
                        });
                        mp.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if ("com.dortanor.android.reefer.bluetooth.le.TOUCHPRINT_INFO".equals(action)) {
            // TouchPrint packets carry their own humidity and door flags, copied as sent without
            // the door-code rules used for ALARM_INFO.
            this.reefer.setTouchPrintData(reefer.getTouchPrintData());
            this.reefer.setHumidity(reefer.getHumidity());
            this.reefer.setDoorOpen(reefer.isDoorOpen());
            this.reefer.setDoorReturned(reefer.isDoorReturned());
        }
    }

    /**
     * Raw data strings are only logged; nothing is displayed.
     */
    private void displayData(String data) {
        if (data != null) {
            Log.i("Data", data);
        }
    }

    /**
     * Lists every broadcast action mGattUpdateReceiver handles; an action missing here never
     * reaches the receiver even though onReceive has a branch for it. The .133 disconnect is a
     * separate action so it can request the full restart.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.GET_INFO");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ZONE1_INFO");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ZONE2_INFO");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ZONE3_INFO");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.LOGGER_SENSOR_INFO");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.MISC_HMI_INFO");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ALARM_INFO");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.OPTISET_INFO");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.DIESEL_VP_INFO");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.TOUCHPRINT_INFO");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.EVENT_INFO");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_DISCONNECTED.133");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_SERVICES_NOT_DISCOVERED");
        return intentFilter;
    }

    /**
     * Shared ending for a lost or failed link: hides the Bluetooth icon, closes any spinner and
     * shows a non-cancelable alert whose OK is the only way on. OK releases the service and sends
     * the user back to the vehicle list. fullRestart is true only for the .133 disconnect.
     */
    private void displayBluetoothDisconnectedAlertAndReconnect(final boolean fullRestart) {
        bluetoothIcon.setVisibility(View.INVISIBLE);

        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.dismiss();
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Bluetooth Support")
        .setIcon(getApplicationContext().getResources().getDrawable(R.drawable.bluetooth_selected))
        .setMessage("Bluetooth disconnected\n\nPlease reconnect in the Select Trailer screen or\nSwitch to Data, if available")
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (fullRestart) {
                    // commit writes synchronously, so the flag is stored before the next activity
                    // starts.
                    mPrefs.edit().putBoolean("bluetoothRestart", true).commit();
                }
                // A second disconnect alert finds the service already released
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect();
                    mBluetoothLeService = null;
                    unbindService(mServiceConnection);
                }
                mConnected = false;
                // Now put user back to the Vehicle List screen
                Intent i = new Intent(HMIActivity.this, VehicleListActivity.class);
                startActivity(i);
            }
        });
        AlertDialog alert = ab.create();
        alert.show();
    }

    /**
     * Shown right after GATT connect while the service reads the vehicle; the next broadcast of
     * any kind dismisses it in onReceive. It replaces the shared spinner reference, so only the
     * newest spinner can be dismissed through it.
     */
    private void showTryingToDiscoverServices() {
        mConnectionProgressDialog = new ProgressDialog(this);
        mConnectionProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mConnectionProgressDialog.setTitle("Bluetooth Attempting to Retrieve Information");
        mConnectionProgressDialog.setMessage("Retrieving.........");
        mConnectionProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFD4D9D0")));
        mConnectionProgressDialog.setIndeterminate(false);
        mConnectionProgressDialog.setCanceledOnTouchOutside(false);
        mConnectionProgressDialog.show();
    }

    // Handles events broadcast by the Bluetooth service.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i("BROADCAST", "===RECEIVED BROADCAST===" + action);
            // Any broadcast ends the current spinner: a connect ends the connecting spinner, and
            // the first data packet ends the discovery spinner.
            if (mConnectionProgressDialog != null) {
                mConnectionProgressDialog.dismiss();
            }
            if ("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.i("ON GATT CONNECTED 1", "OK");
                mConnected = true;
                updateConnectionState(R.string.connected);
                bluetoothIcon.setVisibility(View.VISIBLE);
                // Bluetooth data does not carry the trailer assist section, so its header stays
                // hidden on the next redraw.
                reefer.setTrailerAsist(false);
                Log.i("ON GATT CONNECTED 2", "OK");
                showTryingToDiscoverServices();

                // Keeps the map-close arrow hidden while connected.
                commandMenu.setVisibility(View.INVISIBLE);

            } else if ("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
                updateConnectionState(R.string.disconnected);
                displayBluetoothDisconnectedAlertAndReconnect(false);
                Log.i("ON GATT DISCONNECTED", "OK");
            } else if ("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_DISCONNECTED.133".equals(action)) {
                mConnected = false;
                updateConnectionState(R.string.disconnected);
                // This disconnect variant passes true, so OK also sets the bluetoothRestart
                // preference.
                displayBluetoothDisconnectedAlertAndReconnect(true);
                Log.i("ON GATT DISCONNECTED", "OK");

            } else if ("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.i("ON DISPLAYED SERVICES", "OK");
            } else if ("com.dortanor.android.reefer.bluetooth.le.GET_INFO".equals(action)) {
                Log.d("ON GET INFO AVAILABLE", "OK");
                // The extra arrives as a deserialized copy, so readReefer merges it into the field
                // rather than keeping it.
                Reefer reefer = (Reefer) intent.getSerializableExtra("reefer");
                readReefer(reefer, action);

            } else if ("com.dortanor.android.reefer.bluetooth.le.LOGGER_SENSOR_INFO".equals(action) ||
                    "com.dortanor.android.reefer.bluetooth.le.ZONE1_INFO".equals(action) ||
                    "com.dortanor.android.reefer.bluetooth.le.ZONE2_INFO".equals(action) ||
                    "com.dortanor.android.reefer.bluetooth.le.ZONE3_INFO".equals(action) ||
                    "com.dortanor.android.reefer.bluetooth.le.MISC_HMI_INFO".equals(action) ||
                    "com.dortanor.android.reefer.bluetooth.le.ALARM_INFO".equals(action) ||
                    "com.dortanor.android.reefer.bluetooth.le.OPTISET_INFO".equals(action) ||
                    "com.dortanor.android.reefer.bluetooth.le.DIESEL_VP_INFO".equals(action) ||
                    "com.dortanor.android.reefer.bluetooth.le.EVENT_INFO".equals(action) ||
                    "com.dortanor.android.reefer.bluetooth.le.TOUCHPRINT_INFO".equals(action)) {
                // Every data group except GET_INFO shares this branch; readReefer sorts them out
                // by action.
                Log.d(action + " AVAILABLE", action);
                Reefer reefer = (Reefer) intent.getSerializableExtra("reefer");
                readReefer(reefer, action);

            } else if ("com.dortanor.android.reefer.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Raw data is only logged.
                displayData(intent.getStringExtra("com.dortanor.android.reefer.bluetooth.le.EXTRA_DATA"));
            } else if ("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_SERVICES_NOT_DISCOVERED".equals(action)) {
                Log.i("SERVICES", "SERVICES NOT DISCOVERED, RETRY, RETRY COUNT=" + numberOfDiscoveryRetries);
                mConnected = false;
                updateConnectionState(R.string.disconnected);
                // A failed service discovery is handled the same way as a plain disconnect.
                displayBluetoothDisconnectedAlertAndReconnect(false);
            }
        }
    };

    /**
     * Starts a connection behind a spinner. While the service is still unbound it does nothing,
     * and onServiceConnected connects later. The parameter shadows the field of the same name.
     */
    private void connectToBluetooth(String mDeviceAddress) {
        Log.i(TAG, "Connecting:" + mDeviceAddress);
        if (mBluetoothLeService != null) {
            mConnectionProgressDialog = new ProgressDialog(this);
            mConnectionProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mConnectionProgressDialog.setTitle("Bluetooth Connecting to Vehicle");
            mConnectionProgressDialog.setMessage("Connecting.........");
            mConnectionProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFD4D9D0")));
            mConnectionProgressDialog.setIndeterminate(false);
            mConnectionProgressDialog.setCanceledOnTouchOutside(false);
            mConnectionProgressDialog.show();
            mBluetoothLeService.connect(mDeviceAddress);
        }
    }

    /**
     * Sets up analytics, binds the Bluetooth service, builds the action bar and reads the launch
     * extras, then either starts the vehicle display or shows an alert when no valid vehicle came
     * in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Obtain the shared Tracker instance.
        TKReeferApplication application = (TKReeferApplication) getApplication();
        googleAnalytics = application.getTracker(TKReeferApplication.TrackerName.APP_TRACKER);

        googleAnalytics.setScreenName("HMI");
        googleAnalytics.enableAutoActivityTracking(true);

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);

        // Binding starts before super.onCreate and completes asynchronously, so
        // mBluetoothLeService is still null for the rest of onCreate. BIND_AUTO_CREATE starts the
        // service if it is not already running.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        super.onCreate(savedInstanceState);
        // Views must exist before setupActivity and the findViewById calls below.
        setContentView(R.layout.hmi_grid);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);
        // setDisplayOptions with one flag sets the whole option mask, leaving only the custom view
        // enabled.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater mInflater = LayoutInflater.from(this);

        hmiView = mInflater.inflate(R.layout.actionbardownarrow, null);

        // Set the title
        TextView mTitleTextView = (TextView) hmiView.findViewById(R.id.actionBarTitle);
        mTitleTextView.setText("HMI");

        // Must run before setupActivity, which reads mPrefs.
        getLatestPreferences();

        // Set up your ActionBar
        mActionBar.setCustomView(hmiView);
        mActionBar.setDisplayShowCustomEnabled(true);

        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Expected extras are reefer, bluetoothAddress and the Boolean blueToothConnected. With no
        // extras at all, setupActivity is skipped and firstLoad stays false, so the first onResume
        // calls startBackgroundTask, which finds reefer null and shows the no-vehicle alert.
        if (getIntent().getExtras() != null) {
            reefer = (Reefer) getIntent().getSerializableExtra("reefer");
            mDeviceAddress = (String) getIntent().getSerializableExtra("bluetoothAddress");
            // A missing connection flag counts as not connected.
            if (getIntent().getSerializableExtra("blueToothConnected") == null) {
                mConnected = false;
            } else {
                mConnected = (Boolean) getIntent().getSerializableExtra("blueToothConnected");
            }
            // A vehicle ID of 0 counts as no vehicle selected.
            if(reefer != null && reefer.getVehicleId() != 0){
                // Usually a no-op because binding has not finished; onServiceConnected then
                // connects.
                if (mDeviceAddress != null && !mConnected) {
                    connectToBluetooth(mDeviceAddress);
                }
                firstLoad = true;
                setupActivity();
            } else{

                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setMessage("No TK Reefer Selected!")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Now put user back to the Vehicle List screen
                        Intent onto = new Intent(HMIActivity.this, VehicleListActivity.class);
                        startActivity(onto);
                    }
                });
                AlertDialog alert = ab.create();
                alert.show();

                // Also set in the alert branch so onResume does not call startBackgroundTask and
                // raise a second alert on top of this one.
                firstLoad = true;
            }
        }

        // Looked up in the action bar view, not the content view.
        commandMenu = (ImageView) hmiView.findViewById(R.id.down_arrow);
        commandMenu.setVisibility(View.INVISIBLE);

        // Set the expandCollapse function
        ImageView ivExpandCollapseTrailerDetails = (ImageView) findViewById(R.id.expandCollapseMoreVehicleDetails);
        ivExpandCollapseTrailerDetails.setClickable(true);
        ivExpandCollapseTrailerDetails.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (( event.getAction() == MotionEvent.ACTION_UP))
                {
                    displayMoreVehicleDetails(true);
                }

                return true;
            }
        });
        // Default panel; set here before any processHMIData run, which only happens later from a
        // handler message or broadcast.
        currentView = "Standard";

    }

    /**
     * Draws the location map around the vehicle's latitude and longitude with a truck marker.
     * Expanded: the marker carries name and position, all gestures are on, the info window shows
     * and the camera stays where it was. Collapsed: no marker text, gestures off, a tap calls
     * handleExpandMap, and the camera jumps to zoom 15 then animates out to 13 over two seconds.
     */
    private void buildMap(boolean expandMap){
        // getMap returns the map synchronously from the fragment in this layout.
        mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        mMap.setMapType( GoogleMap.MAP_TYPE_NORMAL );
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng latlonCenter = new LatLng(reefer.getLatitude(), reefer.getLongitude());
        builder.include(latlonCenter);

        String vehicleNumber="";
        String vehiclePosition="";
        // Title and snippet stay empty in the collapsed map, so the small marker shows no label.
        if(expandMap){
            vehicleNumber=reefer.getVehicleName();
            vehiclePosition=reefer.getPosition();
        }
        Marker m= mMap.addMarker(new MarkerOptions()
        .title(vehicleNumber)
        .snippet(vehiclePosition)
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_truck))
        .position(latlonCenter));

        if (expandMap) {
            mMap.getUiSettings().setScrollGesturesEnabled(true);
            mMap.getUiSettings().setAllGesturesEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setZoomGesturesEnabled(true);
            m.showInfoWindow();
        }
        else{
            mMap.getUiSettings().setScrollGesturesEnabled(false);
            mMap.getUiSettings().setAllGesturesEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setZoomGesturesEnabled(false);
            // In the collapsed map a tap expands it; the listener is attached on every collapsed
            // build.
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    handleExpandMap();
                }
            });
            m.hideInfoWindow();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlonCenter, 15));
            // Zoom in, animating the camera.
            mMap.animateCamera(CameraUpdateFactory.zoomTo(13), 2000, null);
        }
    }

    /**
     * Expands the map to full screen height: saves the location section's height, stretches it to
     * the display height, rebuilds the map expanded, hides every other section, remembers whether
     * alarms were open, scrolls to the top and shows the action bar arrow that undoes all of this
     * through handleCloseExpandedMap.
     */
    private void handleExpandMap() {
        Log.i("TOUCH ON MAP", "TOUCH ON MAP");
        googleAnalytics.send(new HitBuilders.EventBuilder()
        .setCategory("UI Action")
        .setAction("Touch")
        .setLabel("ExpandHMIMap")
        .build());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        LinearLayout lastKnownLocationLayout = (LinearLayout) findViewById(R.id.lastKnowLocationLayout);
        ViewGroup.LayoutParams mapParams = lastKnownLocationLayout.getLayoutParams();

        // Saved before being overwritten; handleCloseExpandedMap restores exactly this value.
        initialLocationDetailsHeight = mapParams.height;

        mapParams.height = height;
        lastKnownLocationLayout.setLayoutParams(mapParams);
        lastKnownLocationLayout.requestLayout();

        buildMap(true);

        LinearLayout hmiDetails = (LinearLayout) findViewById(R.id.hmiDetails);
        LinearLayout hmiMoreDetails = (LinearLayout) findViewById(R.id.hmiMoreDetails);
        RelativeLayout hmiVehicleDetails = (RelativeLayout) findViewById(R.id.hmiVehicleDetails);

        hmiDetails.setVisibility(View.GONE);
        hmiMoreDetails.setVisibility(View.GONE);
        hmiVehicleDetails.setVisibility(View.GONE);

        LinearLayout alarmsLayout = (LinearLayout) findViewById(R.id.alarmsLayout);
        LinearLayout alarmsDetailsLayout = (LinearLayout) findViewById(R.id.alarmsDetailsLayout);
        // Captured before the alarm list is hidden below, after which it would always read as
        // closed.
        if (alarmsDetailsLayout.getVisibility() == View.VISIBLE) {
            alarmsExpanded = true;
        }
        else {
            alarmsExpanded = false;
        }
        alarmsDetailsLayout.setVisibility(View.GONE);
        alarmsLayout.setVisibility(View.GONE);

        LinearLayout hmiLayout = (LinearLayout) findViewById(R.id.hmiLayout);
        hmiLayout.setVisibility(View.GONE);
        LinearLayout independentSensors = (LinearLayout) findViewById(R.id.independentSensorsLayout);
        independentSensors.setVisibility(View.GONE);
        LinearLayout touchPrintSensors = (LinearLayout) findViewById(R.id.touchPrintSensorsLayout);
        touchPrintSensors.setVisibility(View.GONE);
        ScrollView hmiDetailsScrollView = (ScrollView) findViewById(R.id.hmiDetailsScrollView);
        // Scrolls to the top so the full-height map starts at the top of the screen.
        hmiDetailsScrollView.scrollTo(0,  0);

        commandMenu = (ImageView) hmiView.findViewById(R.id.down_arrow);
        // The theme-aware getDrawable overload exists from Lollipop on; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            commandMenu.setImageDrawable(getResources().getDrawable(R.drawable.down_arrow, getApplicationContext().getTheme()));
        }
        else {
            commandMenu.setImageDrawable(getResources().getDrawable(R.drawable.down_arrow));
        }
        // Runs on any touch event reaching the arrow, not only finger-up as the other listeners
        // here; returning false leaves the event unconsumed.
        commandMenu.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                handleCloseExpandedMap();
                return false;
            }
        });
        commandMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses handleExpandMap: shows the vehicle header, the detail panels matching currentView,
     * the alarm bar and its list if it was open, the zone layout and the sensor panels allowed by
     * preferences and type, then restores the saved location height and rebuilds the collapsed
     * map.
     */
    private void handleCloseExpandedMap() {
        googleAnalytics.send(new HitBuilders.EventBuilder()
        .setCategory("UI Action")
        .setAction("Touch")
        .setLabel("ContractHMIMap")
        .build());

        commandMenu.setVisibility(View.INVISIBLE);

        LinearLayout hmiDetails = (LinearLayout) findViewById(R.id.hmiDetails);
        LinearLayout hmiMoreDetails = (LinearLayout) findViewById(R.id.hmiMoreDetails);
        LinearLayout hmiMoreDetailsVP = (LinearLayout) findViewById(R.id.hmiVPTruckDetails);
        RelativeLayout hmiVehicleDetails = (RelativeLayout) findViewById(R.id.hmiVehicleDetails);

        hmiVehicleDetails.setVisibility(View.VISIBLE);
        // Standard shows only the main details; Extra also shows the more-details and VP truck
        // panels.
        if (currentView.equalsIgnoreCase("Standard")) {
            hmiDetails.setVisibility(View.VISIBLE);
            hmiMoreDetails.setVisibility(View.GONE);
            hmiMoreDetailsVP.setVisibility(View.GONE);
            hmiDetails.getHeight();

        }
        else {
            hmiDetails.setVisibility(View.VISIBLE);
            hmiMoreDetails.setVisibility(View.VISIBLE);
            hmiMoreDetailsVP.setVisibility(View.VISIBLE);
            hmiMoreDetails.getHeight();
        }

        LinearLayout alarmsLayout = (LinearLayout) findViewById(R.id.alarmsLayout);
        alarmsLayout.setVisibility(View.VISIBLE);

        LinearLayout alarmsDetails = (LinearLayout) findViewById(R.id.alarmsDetailsLayout);
        if (alarmsExpanded) {
            alarmsDetails.setVisibility(View.VISIBLE);
            alarmsDetails.getHeight();
        }
        else {
            alarmsDetails.setVisibility(View.GONE);
        }

        LinearLayout hmiLayout = (LinearLayout) findViewById(R.id.hmiLayout);
        hmiLayout.setVisibility(View.VISIBLE);
        hmiLayout.getHeight();
        LinearLayout independentSensors = (LinearLayout) findViewById(R.id.independentSensorsLayout);
        // The independentSensors preference decides the panel, except that the two TEMPUTRAC types
        // never show it.
        boolean displayIndependentSensors = mPrefs.getBoolean("independentSensors",
                Constants.DISPLAY_INDEPENDENT_SENSORS_DEAULT);
        if (reefer.getReeferType()!=null) {
            if (reefer.getReeferType() == Reefer.SINGLE_TEMPUTRAC || reefer.getReeferType() == Reefer.MULTI_TEMPUTRAC) {
                displayIndependentSensors = false;
            }
        }
        // The TouchPrint sensor panel returns only for a vehicle that processHMIData marked as
        // TouchPrint; otherwise it stays hidden from handleExpandMap.
        if (isTouchPrint) {
            LinearLayout touchPrintSensors = (LinearLayout) findViewById(R.id.touchPrintSensorsLayout);
            touchPrintSensors.setVisibility(View.VISIBLE);
            touchPrintSensors.getHeight();
        }
        if (displayIndependentSensors) {
            independentSensors.setVisibility(View.VISIBLE);
            independentSensors.getHeight();
        }
        LinearLayout lastKnowLocationLayout = (LinearLayout) findViewById(R.id.lastKnowLocationLayout);

        // Re-jigger the location height
        ViewGroup.LayoutParams mapParams = lastKnowLocationLayout.getLayoutParams();
        int newHeight = lastKnowLocationLayout.getHeight();
        // Restores the height saved by handleExpandMap; the map is then rebuilt collapsed at that
        // size.
        mapParams.height = initialLocationDetailsHeight;
        lastKnowLocationLayout.setLayoutParams(mapParams);
        lastKnowLocationLayout.requestLayout();

        buildMap(false);

        ScrollView hmiDetailsScrollView = (ScrollView) findViewById(R.id.hmiDetailsScrollView);
        // Fill viewport lets the restored content fill the scroll view, and the full scroll
        // returns to the top.
        hmiDetailsScrollView.setFillViewport(true);
        hmiDetailsScrollView.requestLayout();
        hmiDetailsScrollView.fullScroll(ScrollView.FOCUS_UP);
        mMap.getUiSettings().setScrollGesturesEnabled(false);
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(false);
    }

    /**
     * Binds the header views, their font and the burger and command menu buttons, then picks the
     * data path. In Bluetooth mode it returns at once and broadcasts drive the screen. A
     * Bluetooth-only user without a device is sent back to the list. Everyone else gets data mode:
     * result handlers, the refresh timer, a loading spinner and an immediate fetch.
     */
    private void setupActivity() {
        Typeface hmiFont = Typeface.createFromAsset(getAssets(), "fonts/Helvetica55Roman.ttf");
        hmiName = (TextView) findViewById(R.id.hmiName);
        hmiDate = (TextView) findViewById(R.id.hmiDate);
        fuelGuage = (TextView) findViewById(R.id.fuelGuage);
        fuelAmount = (TextView) findViewById(R.id.fuelAmount);
        doorLock = (TextView) findViewById(R.id.doorStatus);
        burgerButton = (ImageView) findViewById(R.id.back_trailer_selection);
        bluetoothIcon = (ImageView) findViewById(R.id.bluetoothConnected);
        burgerButton.setVisibility(View.VISIBLE);
        // The burger button drops any Bluetooth link, then opens the vehicle list with the reefer,
        // an empty address and a false connection flag. It acts on any touch event it receives,
        // returning false.
        burgerButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                googleAnalytics.send(new HitBuilders.EventBuilder()
                .setCategory("UI Action")
                .setAction("Touch")
                .setLabel("HMIVehicleBurgerButton")
                .build());
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect();
                    mBluetoothLeService = null;
                    mConnected = false;
                    unbindService(mServiceConnection);
                }
                Intent i = new Intent(getApplicationContext(), VehicleListActivity.class);
                i.putExtra("reefer", reefer);
                i.putExtra("bluetoothAddress", "");
                i.putExtra("blueToothConnected", false);
                startActivity(i);
                return false;
            }
        });
        final ImageView command_menu = (ImageView) findViewById(R.id.command_menu);
        command_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHMIMenu(command_menu);
            }
        });

        hmiName.setTypeface(hmiFont);
        hmiDate.setTypeface(hmiFont);
        fuelGuage.setTypeface(hmiFont);
        fuelAmount.setTypeface(hmiFont);
        doorLock.setTypeface(hmiFont);

        // Bluetooth mode returns here, so mHandler, alarmHandler and the timer are never created
        // in that mode; showHMIMenu removes the Alarms item under the same test.
        if (mConnected || (mDeviceAddress != null && !mDeviceAddress.isEmpty())) {
            Log.d("BLUETOOTH CONNECTED", "YABBA DABBA DO");
            return;
        }
        else {
            // An absent preference lets the user use data.
            boolean bluetoothOnlyUser = mPrefs.getBoolean("bluetoothOnlyUser", false);
            if (bluetoothOnlyUser) {
                Log.d("WIFI CONNECTED", "BLUETOOTH USER YIPPE KAYEE NOT");
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setMessage("User is not permitted to connect to Vehicles over Data" + "\n\nPlease select a Vehicle in Bluetooth range")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Now put user back to the Vehicle List screen
                        Intent i = new Intent(HMIActivity.this, VehicleListActivity.class);
                        startActivity(i);
                    }
                });
                AlertDialog alert = ab.create();
                alert.show();
                return;
            }
            else {
                Log.d("WIFI CONNECTED", "NON BLUETOOTH USER YIPPE KAYEE DO");
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Success: the fetch has updated reefer; redraw with recalculate false so
                        // fuel comes from the fetched values, not from preferences.
                        if (msg.what == 1) {
                            updateTitleBar();
                            processHMIData(false);
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                        }
                        else if (msg.what == 0){
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                            String newMessage = "No HMI data.";
                            // The failure reason comes from the reeferDetailsErrorMessage
                            // preference and is cleared at once so a later failure does not reuse
                            // it; when absent, the default text matches none of the known reasons
                            // and gives the generic message.
                            String errorMessage = mPrefs.getString("reeferDetailsErrorMessage", "Error logging in");
                            mPrefs.edit().putString("reeferDetailsErrorMessage","").commit();
                            final boolean logoutRequired;
                            // Inactive users go back to the list; locked-out users and users with
                            // an expired password are logged out; any other reason shows the
                            // generic no-data text and returns to the list.
                            if(errorMessage.equals("logon.error.user.inactive")){
                                newMessage="User is inactive on TracKing";
                                logoutRequired = false;
                            }
                            else if (errorMessage.equals("logon.error.password.userLockedOut")) {
                                newMessage="User locked out of TKReefer for 30 minutes due to multiple failed login attempts.";
                                logoutRequired = true;
                            }
                            else if (errorMessage.equals("logon.error.password.outOfDate")) {
                                newMessage="Your password for TKReefer needs to be changed\nPlease go to the TracKing website.";
                                logoutRequired = true;
                            }
                            else {
                                logoutRequired = false;
                            }
                            Log.v(TAG, "There was a problem retrieving HMI data.");
                            // Back-cancel and OK lead to the same place; only OK passes the reefer
                            // to the list screen.
                            new AlertDialog.Builder(HMIActivity.this).setTitle("No Data").setCancelable(true)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (!logoutRequired) {
                                        // now put user back to Vehicle List
                                        // screen
                                        Intent i = new Intent(HMIActivity.this, VehicleListActivity.class);
                                        startActivity(i);
                                    } else {
                                        forceLogout();
                                    }
                                }
                            })
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!logoutRequired) {
                                        // now put user back to Vehicle
                                        // List screen
                                        Intent i = new Intent(HMIActivity.this, VehicleListActivity.class);
                                        i.putExtra("reefer", reefer);
                                        startActivity(i);
                                    } else {
                                        forceLogout();
                                    }
                                }
                            })
                            .setMessage(newMessage).show();
                        }
                    }
                };
                alarmHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            processAlarmsData();
                        }
                        else if (msg.what == 0) {
                            Log.v(TAG, "No Alarms Data");
                            new AlertDialog.Builder(HMIActivity.this).setTitle("Alarms Data").setCancelable(true)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setMessage("No Alarms were found").show();
                        }
                    }
                };

                // Both the first delay and the period are the refreshRate preference in minutes
                // converted to ms: 5 gives 5 × 60 × 1000 = 300000 ms. The first timed fetch comes
                // one period after the immediate fetch below.
                if (timer == null) {
                    timer = new Timer();

                    timer.schedule(
                            new mRefreshTask(),
                            mPrefs.getInt("refreshRate", Constants.TKREEFER_REFRESH_RATE_DEFAULT) * 60 * 1000,
                            mPrefs.getInt("refreshRate", Constants.TKREEFER_REFRESH_RATE_DEFAULT) * 60 * 1000);
                }
                mProgressDialog = ProgressDialog.show(HMIActivity.this, "", getString(R.string.loading_message), true);
                mProgressDialog.setCancelable(true);
                // Cancelling the loading spinner closes the screen rather than leaving it empty.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        HMIActivity.this.finish();
                    }
                });
                startBackgroundTask();
            }
        }
    }

    /**
     * Lets Helper.forceLogout act on the stored preferences, then starts the splash screen.
     */
    private void forceLogout() {
        Helper.forceLogout(mPrefs);
        startActivity(new Intent(this.getApplicationContext(), SplashScreenActivity.class));
    }

    /**
     * The first Back press mirrors the burger button: drops the Bluetooth link and opens the
     * vehicle list with the reefer, an empty address and a false connection flag. The repeat-count
     * check stops a held key from firing it again, and the event is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect();
                mBluetoothLeService = null;
                mConnected = false;
                unbindService(mServiceConnection);
            }
            Intent i = new Intent(getApplicationContext(), VehicleListActivity.class);
            i.putExtra("reefer", reefer);
            i.putExtra("bluetoothAddress", "");
            i.putExtra("blueToothConnected", false);
            startActivity(i);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only the vehicle name is written, and the burger button is shown again.
     */
    private void updateTitleBar() {
        burgerButton.setVisibility(View.VISIBLE);
        hmiName.setText(reefer.getVehicleName());
    }

    @Override
    protected void onStart() {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
        // Dismisses the spinner so its window does not outlive the visible activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        Log.d("HMIActivity Stopping", "HMIActivity Stopping");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // In data mode the receiver was never registered, so the exception is expected there and
        // ignored.
        try {
            this.unregisterReceiver(mGattUpdateReceiver); // throws if not registered
        } catch (IllegalArgumentException e) {

        }

    }

    /**
     * Drops a link still held, unregisters the receiver again (normally already done in onPause,
     * hence the ignored exception) and cancels the timer so no refresh runs against a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("HMIActivity Destroy", "HMIActivity Destroying - -Going to Kill " + "Bluetooth");
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService = null;
            unbindService(mServiceConnection);
            mConnected = false;
        }

        try {
            this.unregisterReceiver(mGattUpdateReceiver); // throws if not registered
        } catch (IllegalArgumentException e) {

        }
        if (timer != null) {
            timer.cancel();
        }
    }

    private void getLatestPreferences() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Bluetooth mode registers the receiver on every resume, since onPause unregisters it, and
     * reconnects if the service is bound but the link is down. Data mode fetches again on every
     * resume except the first, which setupActivity already covered.
     */
    @Override
    protected void onResume() {

        if (mConnected || (mDeviceAddress != null && !mDeviceAddress.isEmpty())) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            // On the first resume the service is usually not bound yet, so this is skipped and
            // onServiceConnected connects instead.
            if (mBluetoothLeService != null && !mConnected) {
                connectToBluetooth(mDeviceAddress);
            }
            // bluetoothIcon is assigned in setupActivity, which must have run before this line.
            bluetoothIcon.setVisibility(View.VISIBLE);
            reefer.setTrailerAsist(false);
        }
        else {
            if (!firstLoad) {
                startBackgroundTask();
            }
            firstLoad = false;
        }
        super.onResume();
    }

    /**
     * Single redraw path for both data sources. Refreshes name and ID from preferences, converts
     * zone temperatures to Fahrenheit once if preferred, then draws by reefer type: the full zone
     * display with two-way controls for the standard types, sensor slots for the TEMPUTRAC types,
     * or the type 6 sensors. It always ends with the trailer header, detail panel, fuel and door,
     * and alarm circles; recalculateFuelAndDoor goes straight to drawFuelAndDoor.
     */
    private void processHMIData(boolean recalculateFuelAndDoor) {

        Log.v(TAG, "processHMIData");

        // Grab the stored vehicle details
        String mVehicleName = mPrefs.getString("vehicleName", "");
        // Name and ID come from preferences and overwrite whatever the model holds.
        int mVehicleID = mPrefs.getInt("vehicleID", 0);

        // Fallback in case reefer was not initialised
        if (reefer == null) {
            // Builds an empty model when none exists, so the drawing below has an object to read.
            reefer = new Reefer(mVehicleID, mVehicleName);
        }
        // Update the vehicleID and vehicle name
        reefer.setVehicleId(mVehicleID);
        reefer.setVehicleName(mVehicleName);

        // Get display values
        boolean displaydaValue = mPrefs.getBoolean("displayDAValue", Constants.DISPLAY_DA_VALUE_DEFAULT);

        // Set display temperature in either Celsius or convert to Fahrenheit,
        // depending on user preferences
        String prefTemperatureUnit = mPrefs.getString("tempSetting", "C");
        // Zone values are converted in place, so each zone's flag stops a second conversion on the
        // next redraw: 5.0 °C becomes 41.0 °F once, while converting again would give 105.8. A
        // null set point comes back from the converter as NO_VALUE.
        if (prefTemperatureUnit.equals("F")) {
            if (!zoneInFahrenheit[0]) reefer.setSetPoint1(convertCelsiusToFahrenheit(reefer.getSetPoint1()));
            if (!zoneInFahrenheit[1]) reefer.setSetPoint2(convertCelsiusToFahrenheit(reefer.getSetPoint2()));
            if (!zoneInFahrenheit[2]) reefer.setSetPoint3(convertCelsiusToFahrenheit(reefer.getSetPoint3()));
            if (!zoneInFahrenheit[0]) reefer.setReturnAir1(convertCelsiusToFahrenheit(reefer.getReturnAir1()));
            if (!zoneInFahrenheit[1]) reefer.setReturnAir2(convertCelsiusToFahrenheit(reefer.getReturnAir2()));
            if (!zoneInFahrenheit[2]) reefer.setReturnAir3(convertCelsiusToFahrenheit(reefer.getReturnAir3()));
            if (!zoneInFahrenheit[0]) reefer.setDischargeAir1(convertCelsiusToFahrenheit(reefer.getDischargeAir1()));
            if (!zoneInFahrenheit[1]) reefer.setDischargeAir2(convertCelsiusToFahrenheit(reefer.getDischargeAir2()));
            if (!zoneInFahrenheit[2]) reefer.setDischargeAir3(convertCelsiusToFahrenheit(reefer.getDischargeAir3()));
            // All zones count as converted until readReefer or setReefer brings Celsius values
            // again.
            zoneInFahrenheit = new boolean[] { true, true, true };
        }
        boolean calculateFuelAndStatus = true;
        // The main zone display covers MULTI_TEMP, SINGLE_TEMP, TOUCHPRINT, types 5 and 6,
        // SP_TRUCK and VP_TRUCK.
        if (reefer.getReeferType() != null &&
                (reefer.getReeferType() == Reefer.MULTI_TEMP || reefer.getReeferType() == Reefer.SINGLE_TEMP || reefer.getReeferType() == Reefer.TOUCHPRINT
                 || reefer.getReeferType() == 5 || reefer.getReeferType() == 6 || reefer.getReeferType() == Constants.SP_TRUCK
                 || reefer.getReeferType() == Constants.VP_TRUCK)) {

            boolean displayTwoWayControl = true;
            // TOUCHPRINT and type 5 vehicles without two-way support get no command button and no
            // tappable set points.
            if ((reefer.getReeferType() == Reefer.TOUCHPRINT || reefer.getReeferType() == 5) && !reefer.isTouchTwoWay()) {
                displayTwoWayControl = false;
            }

            // A Bluetooth-only user in read-only mode also loses the two-way controls.
            if (mPrefs.getBoolean("bluetoothOnlyUser", false) &&
                    mPrefs.getBoolean("bluetoothReadOnly", false)) {
                // Bluetooth Only User is in Read ONLY Mode
                displayTwoWayControl = false;
            }

            ImageView twoWayCommandButton = (ImageView) findViewById(R.id.twoWayCommandButton);
            if (displayTwoWayControl) {
                twoWayCommandButton.setVisibility(View.VISIBLE);
                // Opens the two-way command screen with the current model and Bluetooth state,
                // sliding in from the top.
                twoWayCommandButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i("TWO WAY COMMANDS", "GOING TO TWOWAY COMMANDS");
                        googleAnalytics.send(new HitBuilders.EventBuilder()
                        .setCategory("UI Action")
                        .setAction("Display")
                        .setLabel("TwoWayCommands")
                        .build());
                        final Intent i = new Intent(getBaseContext(), TwoWayCommandsActivity.class);
                        i.putExtra("reefer", reefer);
                        i.putExtra("bluetoothAddress", mDeviceAddress);
                        i.putExtra("blueToothConnected", mConnected);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
                    }
                });
            }
            else {
                twoWayCommandButton.setVisibility(View.INVISIBLE);
            }

            // One decimal with thousands grouping: 4.56 shows as 4.6 and 1234.5 as 1,234.5.
            DecimalFormat df = new DecimalFormat("#,##0.0");

            // Find the layout controls
            TextView SP1Value = (TextView) findViewById(R.id.SP1Value);
            TextView RA1Value = (TextView) findViewById(R.id.RA1Value);
            TextView DA1Value = (TextView) findViewById(R.id.DA1Value);

            // Hide DA where it is not displayed
            if (!displaydaValue || reefer.getReeferType() == Reefer.TOUCHPRINT || reefer.getReeferType() == 5 || reefer.getReeferType() == 6 || reefer.getReeferType() == Constants.VP_TRUCK) {
                ((TextView) findViewById(R.id.DALabel)).setVisibility(View.INVISIBLE);
                // The DA column is hidden when the user turned it off, and always for TOUCHPRINT,
                // types 5 and 6, and VP_TRUCK.
                DA1Value.setVisibility(View.INVISIBLE);
            }

            // Single Zone Code
            if (reefer.getSetPoint1() == null || reefer.getSetPoint1() == NO_VALUE
                    || reefer.getPowerOn() != 1) {
                // A dash shows for a null or NO_VALUE set point, and whenever power is not 1.
                SP1Value.setText("-");
            }
            else {
                int sp1;
                // Set points show as whole degrees: 41.4 shows 41 and -18.5 rounds up to -18.
                sp1 = (int) Math.round(reefer.getSetPoint1());
                SP1Value.setText(String.valueOf(sp1));
                // With two-way control allowed, tapping the set point opens the set point editor
                // for zone 1.
                if (displayTwoWayControl) {
                    SP1Value.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.i("UPDATE SETPOINT1", "GOING TO UPDATE SETPOINT1");
                            googleAnalytics.send(new HitBuilders.EventBuilder()
                            .setCategory("UI Action")
                            .setAction("Display")
                            .setLabel("UpdateSetPoint1")
                            .build());
                            Intent i = new Intent(getBaseContext(), SetpointActivity.class);
                            i.putExtra("reefer", reefer);
                            i.putExtra("bluetoothAddress", mDeviceAddress);
                            i.putExtra("blueToothConnected", mConnected);
                            i.putExtra("setPointZone", 1);
                            startActivity(i);
                            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                        }
                    });
                }
            }
            // Air temperatures show a dash when power is not 1 or the reading is NO_VALUE.
            if (reefer.getPowerOn() != 1 || reefer.getReturnAir1() == NO_VALUE) {
                RA1Value.setText("-");
            }
            else {
                RA1Value.setText(String.valueOf(df.format(reefer.getReturnAir1())));
            }
            if (reefer.getPowerOn() != 1 || reefer.getDischargeAir1() == NO_VALUE) {
                DA1Value.setText("-");
            }
            else {
                DA1Value.setText(String.valueOf(df.format(reefer.getDischargeAir1())));
            }

            ImageView heatup1View = (ImageView) findViewById(R.id.heatup1);
            ImageView defrost1View = (ImageView) findViewById(R.id.defrost1);
            ImageView modulationView = (ImageView) findViewById(R.id.modulation);
            ImageView cycleSentryView = (ImageView) findViewById(R.id.cycleSentry);

            // A set point above return air shows the heat image, below it the cool icon; when they
            // are equal the icon keeps its previous state.
            if ((reefer.getSetPoint1() != null) && (reefer.getSetPoint1() > reefer.getReturnAir1())) {
                heatup1View.setImageDrawable(getResources().getDrawable(R.color.heat_icon));
                heatup1View.setVisibility(View.VISIBLE);
            }
            else if ((reefer.getSetPoint1() != null) && (reefer.getSetPoint1() < reefer.getReturnAir1())) {
                heatup1View.setImageDrawable(getResources().getDrawable(R.drawable.coolicon));
                heatup1View.setVisibility(View.VISIBLE);
            }

            // Operating mode 1 shows defrost, 2 shows modulation; any non-null mode other than 1
            // hides defrost, while this method hides modulation only when power is 0.
            if (reefer.getOperatingMode1() != null && reefer.getOperatingMode1() == 1) {
                defrost1View.setVisibility(View.VISIBLE);
            }
            else if (reefer.getOperatingMode1() != null && reefer.getOperatingMode1() == 2) {
                modulationView.setVisibility(View.VISIBLE);
            }
            if (reefer.getOperatingMode1() != null && reefer.getOperatingMode1() != 1) {
                defrost1View.setVisibility(View.INVISIBLE);
            }
            // Cycle sentry shows only for value 1.
            if (reefer.getCycleSentry() != null && reefer.getCycleSentry() == 1) {
                cycleSentryView.setVisibility(View.VISIBLE);
            }
            else {
                cycleSentryView.setVisibility(View.INVISIBLE);
            }

            // With power 0 all zone 1 status icons are hidden, whatever was set above.
            if (reefer.getPowerOn() == 0) {
                cycleSentryView.setVisibility(View.INVISIBLE);
                defrost1View.setVisibility(View.INVISIBLE);
                heatup1View.setVisibility(View.INVISIBLE);
                modulationView.setVisibility(View.INVISIBLE);
            }

            // Zones 2 and 3 are drawn for MULTI_TEMP, type 5 and VP_TRUCK; the other types in this
            // branch collapse to a single zone.
            if (reefer.getReeferType() == Reefer.MULTI_TEMP || reefer.getReeferType() == 5 || reefer.getReeferType() == Constants.VP_TRUCK) {
                // Multi Zone Code
                // Find remaining layout controls
                TextView SP2Value = (TextView) findViewById(R.id.SP2Value);
                TextView RA2Value = (TextView) findViewById(R.id.RA2Value);
                TextView DA2Value = (TextView) findViewById(R.id.DA2Value);
                TextView SP3Value = (TextView) findViewById(R.id.SP3Value);
                TextView RA3Value = (TextView) findViewById(R.id.RA3Value);
                TextView DA3Value = (TextView) findViewById(R.id.DA3Value);

                // Hide DA where it is not displayed
                if (!displaydaValue || reefer.getReeferType() == Reefer.TOUCHPRINT || reefer.getReeferType() == 5) {
                    ((TextView) findViewById(R.id.DALabel)).setVisibility(View.INVISIBLE);
                    DA1Value.setVisibility(View.INVISIBLE);
                    DA2Value.setVisibility(View.INVISIBLE);
                    DA3Value.setVisibility(View.INVISIBLE);
                }

                // Zone 2 follows the zone 1 rules for dashes, rounding and the set point editor,
                // with zone number 2.
                if (reefer.getSetPoint2() == null || reefer.getSetPoint2() == NO_VALUE
                        || reefer.getPowerOn() != 1) {
                    SP2Value.setText("-");
                }
                else {
                    int sp2;
                    sp2 = (int) Math.round(reefer.getSetPoint2());
                    SP2Value.setText(String.valueOf(sp2));
                    if (displayTwoWayControl) {
                        googleAnalytics.send(new HitBuilders.EventBuilder()
                        .setCategory("UI Action")
                        .setAction("Display")
                        .setLabel("UpdateSetPoint2")
                        .build());
                        SP2Value.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Log.i("UPDATE SETPOINT2", "GOING TO UPDATE SETPOINT2");
                                Intent i = new Intent(getBaseContext(), SetpointActivity.class);
                                i.putExtra("reefer", reefer);
                                i.putExtra("bluetoothAddress", mDeviceAddress);
                                i.putExtra("blueToothConnected", mConnected);
                                i.putExtra("setPointZone", 2);
                                startActivity(i);
                            }
                        });
                    }
                }
                if (reefer.getPowerOn() != 1 || reefer.getReturnAir2() == NO_VALUE) {
                    RA2Value.setText("-");
                }
                else {
                    RA2Value.setText(String.valueOf(df.format(reefer.getReturnAir2())));
                }
                if (reefer.getPowerOn() != 1 || reefer.getDischargeAir2() == NO_VALUE) {
                    DA2Value.setText("-");
                }
                else {
                    DA2Value.setText(String.valueOf(df.format(reefer.getDischargeAir2())));
                }

                // Zone 3 follows the same rules with zone number 3.
                if (reefer.getPowerOn() != 1 || reefer.getSetPoint3() == null
                        || reefer.getSetPoint3() == NO_VALUE) {
                    SP3Value.setText("-");
                }
                else {
                    int sp3;
                    sp3 = (int) Math.round(reefer.getSetPoint3());
                    SP3Value.setText(String.valueOf(sp3));
                    if (displayTwoWayControl) {
                        SP3Value.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Log.i("UPDATE SETPOINT3", "GOING TO UPDATE SETPOINT3");
                                googleAnalytics.send(new HitBuilders.EventBuilder()
                                .setCategory("UI Action")
                                .setAction("Display")
                                .setLabel("UpdateSetPoint3")
                                .build());
                                Intent i = new Intent(getBaseContext(), SetpointActivity.class);
                                i.putExtra("reefer", reefer);
                                i.putExtra("bluetoothAddress", mDeviceAddress);
                                i.putExtra("blueToothConnected", mConnected);
                                i.putExtra("setPointZone", 3);
                                startActivity(i);
                            }
                        });
                    }
                }
                if (reefer.getPowerOn() != 1 || reefer.getReturnAir3() == NO_VALUE) {
                    RA3Value.setText("-");
                }
                else {
                    RA3Value.setText(String.valueOf(df.format(reefer.getReturnAir3())));
                }
                if (reefer.getPowerOn() != 1 || reefer.getDischargeAir3() == NO_VALUE) {
                    DA3Value.setText("-");
                }
                else {
                    DA3Value.setText(String.valueOf(df.format(reefer.getDischargeAir3())));
                }

                ImageView heatup2View = (ImageView) findViewById(R.id.heatup2);
                ImageView defrost2View = (ImageView) findViewById(R.id.defrost2);
                ImageView heatup3View = (ImageView) findViewById(R.id.heatup3);
                ImageView defrost3View = (ImageView) findViewById(R.id.defrost3);

                if ((reefer.getSetPoint2() != null) && (reefer.getSetPoint2() > reefer.getReturnAir2())) {
                    heatup2View.setImageDrawable(getResources().getDrawable(R.color.heat_icon));
                    heatup2View.setVisibility(View.VISIBLE);
                }
                else if ((reefer.getSetPoint2() != null) && (reefer.getSetPoint2() < reefer.getReturnAir2())) {
                    heatup2View.setImageDrawable(getResources().getDrawable(R.drawable.coolicon));
                    heatup2View.setVisibility(View.VISIBLE);
                }

                if (reefer.getOperatingMode2() != null && reefer.getOperatingMode2() == 1) {
                    defrost2View.setVisibility(View.VISIBLE);
                }
                else if (reefer.getOperatingMode2() != null && reefer.getOperatingMode2() == 2) {
                    // All zones share one modulation icon, so mode 2 in any zone shows it.
                    modulationView.setVisibility(View.VISIBLE);
                }
                if (reefer.getOperatingMode2() != null && reefer.getOperatingMode2() != 1) {
                    defrost2View.setVisibility(View.INVISIBLE);
                }

                if ((reefer.getSetPoint3() != null) && (reefer.getSetPoint3() > reefer.getReturnAir3())) {
                    heatup3View.setImageDrawable(getResources().getDrawable(R.color.heat_icon));
                    heatup3View.setVisibility(View.VISIBLE);
                }
                else if ((reefer.getSetPoint3() != null) && (reefer.getSetPoint3() < reefer.getReturnAir3())) {
                    heatup3View.setImageDrawable(getResources().getDrawable(R.drawable.coolicon));
                    heatup3View.setVisibility(View.VISIBLE);
                }

                if (reefer.getOperatingMode3() != null && reefer.getOperatingMode3() == 1) {
                    defrost3View.setVisibility(View.VISIBLE);
                }
                else if (reefer.getOperatingMode3() != null && reefer.getOperatingMode3() == 2) {
                    modulationView.setVisibility(View.VISIBLE);
                }
                if (reefer.getOperatingMode3() != null && reefer.getOperatingMode3() != 1) {
                    defrost3View.setVisibility(View.INVISIBLE);
                }

                // Power 0 hides every zone's icons and the shared ones.
                if (reefer.getPowerOn() == 0) {
                    cycleSentryView.setVisibility(View.INVISIBLE);
                    defrost1View.setVisibility(View.INVISIBLE);
                    heatup1View.setVisibility(View.INVISIBLE);
                    modulationView.setVisibility(View.INVISIBLE);
                    heatup2View.setVisibility(View.INVISIBLE);
                    defrost2View.setVisibility(View.INVISIBLE);
                    heatup3View.setVisibility(View.INVISIBLE);
                    defrost3View.setVisibility(View.INVISIBLE);
                }
            }
            else {
                // Single-zone types hide zones 2 and 3 with their spacers and shrink the zone
                // layout to the single_temp dimension.
                LinearLayout hmiLayout = (LinearLayout) findViewById(R.id.hmiZone2Layout);
                hmiLayout.setVisibility(View.GONE);
                hmiLayout = (LinearLayout) findViewById(R.id.hmiZone3Layout);
                hmiLayout.setVisibility(View.GONE);
                View hmiSpacer = findViewById(R.id.hmiZone1Spacer);
                hmiSpacer.setVisibility(View.GONE);
                hmiSpacer = findViewById(R.id.hmiZone2Spacer);
                hmiSpacer.setVisibility(View.GONE);
                hmiLayout = (LinearLayout) findViewById(R.id.hmiLayout);
                ViewGroup.LayoutParams params = hmiLayout.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.single_temp);
                hmiLayout.setLayoutParams(params);
            }
            // Type 5 counts as TouchPrint alongside TOUCHPRINT.
            if (reefer.getReeferType() == Reefer.TOUCHPRINT || reefer.getReeferType() == 5) {
                isTouchPrint = true;
            }

            // The independent sensor preference decides both that panel and whether the location
            // header becomes a shortcut to the map.
            boolean displayIndependentSensors = mPrefs.getBoolean("independentSensors", Constants.DISPLAY_INDEPENDENT_SENSORS_DEAULT);
            if (isTouchPrint) {
                drawTouchPrintSensors(true);
            }
            else {
                drawTouchPrintSensors(false);
            }
            drawIndependentSensors(displayIndependentSensors);
            drawLastKnowPosition(displayIndependentSensors, true);
        }
        else if (reefer.getReeferType() != null && (reefer.getReeferType() == Reefer.SINGLE_TEMPUTRAC || reefer.getReeferType() == Reefer.MULTI_TEMPUTRAC)) {
            // Temputrac Vehicles
            calculateFuelAndStatus = false;
            // The TEMPUTRAC types relabel the three columns S1 to S3, widen them to the sensor
            // width and show return air 1 to 3 in them; SINGLE_TEMPUTRAC leaves S2 and S3 blank.
            // Two-way controls and independent sensors are off, and fuel and status are not
            // calculated.
            Log.v(TAG, "TempuTrac Vehicle");
            ImageView twoWayCommandButton = (ImageView) findViewById(R.id.twoWayCommandButton);
            twoWayCommandButton.setVisibility(View.INVISIBLE);
            DecimalFormat df = new DecimalFormat("#,##0.0");
            TextView SP1Label = (TextView) findViewById(R.id.SPLabel);
            SP1Label.setText("S1");
            TextView SP1Value = (TextView) findViewById(R.id.SP1Value);
            android.view.ViewGroup.LayoutParams spLayoutParams = SP1Value.getLayoutParams();
            spLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.independent_sensors_width);
            SP1Value.setLayoutParams(spLayoutParams);
            TextView SP2Label = (TextView) findViewById(R.id.RALabel);
            SP2Label.setText("S2");
            TextView RA1Value = (TextView) findViewById(R.id.RA1Value);
            android.view.ViewGroup.LayoutParams raLayoutParams = RA1Value.getLayoutParams();
            raLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.independent_sensors_width);
            RA1Value.setLayoutParams(raLayoutParams);
            TextView SP3Label = (TextView) findViewById(R.id.DALabel);
            SP3Label.setText("S3");
            TextView DA1Value = (TextView) findViewById(R.id.DA1Value);
            android.view.ViewGroup.LayoutParams daLayoutParams = DA1Value.getLayoutParams();
            daLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.independent_sensors_width);
            DA1Value.setLayoutParams(daLayoutParams);
            // Only a NO_VALUE reading shows a dash here; these values are shown whatever the power
            // state.
            if (reefer.getReturnAir1() != NO_VALUE) {
                SP1Value.setText(String.valueOf(df.format(reefer.getReturnAir1())));
            }
            else {
                SP1Value.setText("-");
            }
            if (reefer.getReeferType() == Reefer.MULTI_TEMPUTRAC) {
                if (reefer.getReturnAir2() != NO_VALUE) {
                    RA1Value.setText(String.valueOf(df.format(reefer.getReturnAir2())));
                }
                else {
                    RA1Value.setText("-");
                }
                if (reefer.getReturnAir3() != NO_VALUE) {
                    DA1Value.setText(String.valueOf(df.format(reefer.getReturnAir3())));
                }
                else {
                    DA1Value.setText("-");
                }
            }
            else {
                RA1Value.setText("");
                DA1Value.setText("");
            }
            drawIndependentSensors(false);
            // Passing false twice makes drawLastKnowPosition collapse the zone layout to its fixed
            // 98 dp height.
            drawLastKnowPosition(false, false);
            LinearLayout touchPrintSensors = (LinearLayout) findViewById(R.id.touchPrintSensorsLayout);

            touchPrintSensors.setVisibility(View.GONE);

        }
        else if (reefer.getReeferType() != null && reefer.getReeferType() == 6) {
            ImageView twoWayCommandButton = (ImageView) findViewById(R.id.twoWayCommandButton);
            twoWayCommandButton.setVisibility(View.INVISIBLE);
            boolean displayIndependentSensors = mPrefs.getBoolean("independentSensors",
                    Constants.DISPLAY_INDEPENDENT_SENSORS_DEAULT);
            drawTouchPrintSensors(true);
            drawIndependentSensors(displayIndependentSensors);
            drawLastKnowPosition(displayIndependentSensors, true);
        }
        // Shared ending for every type. displayMoreVehicleDetails(false) redraws the panel chosen
        // by currentView without toggling it.
        drawTrailerAssistHeader(calculateFuelAndStatus);
        displayMoreVehicleDetails(false);
        drawFuelAndDoor(recalculateFuelAndDoor);
        drawAlarms();
    }

    /**
     * Colours the bar green when the brake lining is OK and red otherwise, labelled with the value
     * as a percentage. The drawn progress never goes below 20 so a low bar stays visible: a value
     * of 5 draws at 20 but still reads 5%.
     */
    private void buildProgressBar(TextRoundCornerProgressBar brakeLiningProgressBar, int brakeLiningValue, boolean OK) {
        brakeLiningProgressBar.setBackgroundTintList(ColorStateList.valueOf(Color.LTGRAY));
        if (OK) {
            brakeLiningProgressBar.setProgressColor(getResources().getColor(R.color.progress_view_green));
            brakeLiningProgressBar.setProgressText(String.valueOf(brakeLiningValue) + "%");
        }
        else if (!OK) {
            brakeLiningProgressBar.setProgressColor(getResources().getColor(R.color.progress_view_red));
            brakeLiningProgressBar.setProgressText(String.valueOf(brakeLiningValue) + "%");
        }
        else {
            brakeLiningProgressBar.setProgressColor(getResources().getColor(R.color.label_colour));
            brakeLiningProgressBar.setProgressText("invalid");
        }
        if (brakeLiningValue < 20) {
            brakeLiningProgressBar.setProgress(20);
        }
        else {
            brakeLiningProgressBar.setProgress(brakeLiningValue);
        }
    }

    /**
     * Maps the wheel's tyre pressure threshold code to an image: 0 extreme over, 1 over, 2 OK, 3
     * under, 4 extreme under; any other code shows the not-fitted image.
     */
    private void drawTyrePressure(int tyreStatus, ImageView tyreStatusView) {
        if (tyreStatus == 3) {
            tyreStatusView.setImageResource(R.drawable.tyre_pressure_under);
        }
        else if (tyreStatus == 2) {
            tyreStatusView.setImageResource(R.drawable.tyre_pressure_ok);
        }
        else if (tyreStatus == 1) {
            tyreStatusView.setImageResource(R.drawable.tyre_pressure_over);
        }
        else if (tyreStatus == 0) {
            tyreStatusView.setImageResource(R.drawable.tyre_pressure_extreme_over);
        }
        else if (tyreStatus == 4) {
            tyreStatusView.setImageResource(R.drawable.tyre_pressure_extreme_under);
        }
        else {
            tyreStatusView.setImageResource(R.drawable.tyre_pressure_notfitted);
        }

    }

    /**
     * Fills one axle row for a wheel: positions up to 7 fill the row's left column and 9 and above
     * its right column, each with brake lining bar, pressure text and pressure image; the column
     * label gets the axle number passed as order. Pressure text containing NOT AV shows N/A,
     * otherwise kPa is appended.
     */
    private void buildWheelsForDisplay(LinearLayout layout, TCanWheel wheel, int order) {
        String tyrePressureText;
        String TP = wheel.getTyrePressure();
        if (TP.contains("NOT AV")) {
            tyrePressureText = "N/A";
        }
        else {
            tyrePressureText = TP + " kPa";
        }
        TextView wheelLabelText = null;
        if (wheel.getWheelPosition() <= 7) {
            TextRoundCornerProgressBar brakeLiningProgressBar = (TextRoundCornerProgressBar) layout
                    .findViewById(R.id.brakeLiningLeft);
            buildProgressBar(brakeLiningProgressBar, wheel.getBrakeLining(), wheel.isBrakeLiningOK());
            TextView tyrePressureTextView = (TextView) layout.findViewById(R.id.tyrePressureTextLeft);
            tyrePressureTextView.setText(tyrePressureText);
            ImageView tyreStatusView = (ImageView) layout.findViewById(R.id.tyreStatusLeft);
            drawTyrePressure(wheel.getTyrePressureThreshold(), tyreStatusView);
            wheelLabelText = (TextView) layout.findViewById(R.id.tCanWheelLeft);
        }
        else if (wheel.getWheelPosition() >= 9) {
            TextRoundCornerProgressBar brakeLiningProgressBar = (TextRoundCornerProgressBar) layout
                    .findViewById(R.id.brakeLiningRight);
            buildProgressBar(brakeLiningProgressBar, wheel.getBrakeLining(), wheel.isBrakeLiningOK());
            TextView tyrePressureTextView = (TextView) layout.findViewById(R.id.tyrePressureTextRight);
            tyrePressureTextView.setText(tyrePressureText);
            ImageView tyreStatusView = (ImageView) layout.findViewById(R.id.tyreStatusRight);
            drawTyrePressure(wheel.getTyrePressureThreshold(), tyreStatusView);
            wheelLabelText = (TextView) layout.findViewById(R.id.tCanWheelRight);
        }
        wheelLabelText.setText(String.valueOf(order));
    }

    private void displayWheels(List<TCanWheel> wheels, LinearLayout layout) {
        // Sorts the wheels in place by their own ordering, then sends each to the row for axle 1,
        // 2 or 3; wheels on other axles are not drawn.
        Collections.sort(wheels);
        LinearLayout layout1 = (LinearLayout) findViewById(R.id.tcan_wheel_detail_1);
        LinearLayout layout2 = (LinearLayout) findViewById(R.id.tcan_wheel_detail_2);
        LinearLayout layout3 = (LinearLayout) findViewById(R.id.tcan_wheel_detail_3);
        for (TCanWheel wheel : wheels) {
            int axleID = wheel.getAxleID();
            if (axleID == 1) {
                buildWheelsForDisplay(layout1, wheel, 1);
            }
            else if (axleID == 2) {
                buildWheelsForDisplay(layout2, wheel, 2);
            }
            else if (axleID == 3) {
                buildWheelsForDisplay(layout3, wheel, 3);
            }
        }
    }

    /**
     * Toggles the trailer assist panel. Opening fills the trailer and truck VINs, axle load and
     * odometer from the trailer CAN data, sizes the panel by wheel count and draws the wheels;
     * closing hides it and switches the icon back to expand.
     */
    private void displayTrailerAssistDetails() {

        LinearLayout trailerAssistDetails = (LinearLayout) findViewById(R.id.tCanDetail);
        ImageView ivExpandCollapseTrailerDetails = (ImageView) findViewById(R.id.tCanExpandCollapseButton);

        if (trailerAssistDetails.getVisibility() == View.INVISIBLE
                || trailerAssistDetails.getVisibility() == View.GONE) {
            // Show the trailer assist details and change the expand to collapse icon
            trailerAssistDetails.setVisibility(View.VISIBLE);
            ivExpandCollapseTrailerDetails.setImageResource(R.drawable.collapse);
            TCanData tCanData = reefer.gettCanData();

            TextView trailerVINValueView = (TextView) findViewById(R.id.trailerVinValue);
            String VIN = "-";
            // A VIN that is null, or stored as the text null, shows a dash; one containing NOT AV
            // shows N/A.
            if (tCanData.getTrailerVIN() != null && !tCanData.getTrailerVIN().equals("null")) {
                VIN = String.valueOf(tCanData.getTrailerVIN());
                if (VIN.contains("NOT AV")) {
                    VIN = "N/A";
                }
            }

            trailerVINValueView.setText(VIN);
            TextView truckVINValueView = (TextView) findViewById(R.id.truckVinValue);
            String truckVIN = "-";
            if (tCanData.getTruckVIN() != null && !tCanData.getTruckVIN().equals("null")) {
                truckVIN = String.valueOf(tCanData.getTruckVIN());
                if (truckVIN.contains("NOT AV")) {
                    truckVIN = "N/A";
                }
            }
            truckVINValueView.setText(String.valueOf(truckVIN));
            TextView axleLoadValueView = (TextView) findViewById(R.id.AxleLoadValue);
            // Load and unit are joined, except that an N/A load shows on its own.
            axleLoadValueView.setText(tCanData.getAxleLoaded() + " " + tCanData.getAxleMeasure());
            if (tCanData.getAxleLoaded().equalsIgnoreCase("N/A")) {
                axleLoadValueView.setText(tCanData.getAxleLoaded());
            }
            TextView odometerValueView = (TextView) findViewById(R.id.odometerValue);
            odometerValueView.setText(String.valueOf(tCanData.getOdometer() + " " + tCanData.getOdometerMeasure()));
            ViewGroup.LayoutParams layoutParams = trailerAssistDetails.getLayoutParams();
            // Height by wheel count: up to 2 wheels one axle, 3 to 4 two axles, 5 to 6 three
            // axles, so 4 wheels give two_axle_height; more than 6 keeps the current height.
            if (tCanData.getWheels().size() <= 2) {
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.one_axle_height);
            }
            else if (tCanData.getWheels().size() > 2 && tCanData.getWheels().size() <= 4) {
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.two_axle_height);
            }
            else if (tCanData.getWheels().size() > 4 && tCanData.getWheels().size() <= 6) {
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.three_axle_height);
            }
            displayWheels(tCanData.getWheels(), trailerAssistDetails);
            trailerAssistDetails.setLayoutParams(layoutParams);
        }
        else {
            // Hide the trailer assist details and change the collapse to expand icon
            trailerAssistDetails.setVisibility(View.GONE);
            ivExpandCollapseTrailerDetails.setImageResource(R.drawable.expand);
        }
        ivExpandCollapseTrailerDetails.invalidate();
        trailerAssistDetails.invalidate();
    }

    /**
     * Hooks the trailer assist expand button and shows the header only for a trailer assist
     * vehicle, with the coupled image when the CAN data's coupled value is 1 and the uncoupled
     * image otherwise.
     */
    private void drawTrailerAssistHeader(boolean drawFuel) {
        RelativeLayout trailerAssistHeader = (RelativeLayout) findViewById(R.id.tCanHeaderLayout);
        ImageView ivExpandCollapseTrailerDetails = (ImageView) findViewById(R.id.tCanExpandCollapseButton);
        ivExpandCollapseTrailerDetails.setClickable(true);
        // Attached again on every redraw; setting a listener replaces the previous one, so a
        // single handler remains.
        ivExpandCollapseTrailerDetails.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (( event.getAction() == MotionEvent.ACTION_UP))
                {
                    displayTrailerAssistDetails();
                }

                return true;
            }
        });

        // Bluetooth mode sets this flag false on connect and on resume, so the header stays hidden
        // there.
        if (reefer.isTrailerAsist()) {
            trailerAssistHeader.setVisibility(View.VISIBLE);
            ImageView couplingIcon = (ImageView) findViewById(R.id.tCanCoupledUnCoupled);
            if (reefer.gettCanData().getCoupled() == 1) {
                couplingIcon.setImageResource(R.drawable.coupled);
            }
            else {
                couplingIcon.setImageResource(R.drawable.uncoupled);
            }
            couplingIcon.requestLayout();
            trailerAssistHeader.requestLayout();
        }
        else {
            trailerAssistHeader.setVisibility(View.GONE);
            trailerAssistHeader.requestLayout();
        }
    }

    /**
     * Sets the detail panel from currentView, toggling it first when showExtraDetails is true as
     * the arrow does; processHMIData passes false to redraw only. Extra grows the panel and fills
     * hours, voltage, optiset, ambient and humidity, plus the battery panel for VP trucks.
     * Standard shrinks it and hides those panels. The analytics event at the end is sent on every
     * call.
     */
    private void displayMoreVehicleDetails(boolean showExtraDetails) {
        ImageView arrow = (ImageView) findViewById(R.id.expandCollapseMoreVehicleDetails);
        LinearLayout hmiVehicleDetails = (LinearLayout) findViewById(R.id.vehicleDetails);

        int baseHeight = getResources().getDimensionPixelSize(R.dimen.vehicle_details_height);
        ViewGroup.LayoutParams vehicleDetailsParams = hmiVehicleDetails.getLayoutParams();
        vehicleDetailsParams.height = baseHeight;
        if (showExtraDetails) {
            if (currentView.equalsIgnoreCase("Standard")) {
                currentView = "Extra";
            }
            else {
                currentView = "Standard";
            }
        }

        if (currentView.equalsIgnoreCase("Extra")) {
            int newHeight = getResources().getDimensionPixelSize(R.dimen.vehicle_more_details_height);
            vehicleDetailsParams.height = newHeight;
            arrow.setImageDrawable(getResources().getDrawable(R.drawable.collapse));

            LinearLayout hmiVehicleDetailsMore = (LinearLayout) findViewById(R.id.hmiMoreDetails);
            hmiVehicleDetailsMore.setVisibility(View.VISIBLE);

            // Populate values
            TextView engineHoursValue = (TextView) hmiVehicleDetailsMore.findViewById(R.id.engineHoursValue);
            engineHoursValue.setText("");
            // Hours and voltage show only when positive; zero or less leaves them blank.
            if (reefer.getEngineHours() > 0) {
                engineHoursValue.setText(String.valueOf(reefer.getEngineHours()));
            }
            TextView totalHoursValue = (TextView) hmiVehicleDetailsMore.findViewById(R.id.totalHoursValue);
            totalHoursValue.setText("");
            if (reefer.getTotalHours() > 0) {
                totalHoursValue.setText(String.valueOf(reefer.getTotalHours()));
            }
            TextView electricHoursValue = (TextView) hmiVehicleDetailsMore.findViewById(R.id.electricHoursValue);
            electricHoursValue.setText("");
            if (reefer.getElectricHours() > 0) {
                electricHoursValue.setText(String.valueOf(reefer.getElectricHours()));
            }
            TextView voltageValue = (TextView) hmiVehicleDetailsMore.findViewById(R.id.voltageValue);
            voltageValue.setText("");
            if (reefer.getVoltage() > 0) {
                voltageValue.setText(String.valueOf(reefer.getVoltage()));
            }
            // Set display temperature in either Celsius or convert to
            // Fahrenheit, depending on user preferences
            String prefTemperatureUnit = mPrefs.getString("tempSetting", "C");
            DecimalFormat df = new DecimalFormat("###0.0");

            // Optiset and Ambient
            TextView optisetValue = (TextView) hmiVehicleDetailsMore.findViewById(R.id.optisetValue);
            optisetValue.setText(reefer.getOptisetProfile());
            TextView ambientValue = (TextView) hmiVehicleDetailsMore.findViewById(R.id.ambientValue);
            String ambientTemp;
            // Ambient is stored in Celsius and converted only for display, unlike the zone values;
            // NO_VALUE shows blank.
            if (prefTemperatureUnit.equals("F")) {
                ambientTemp = String.valueOf(df.format(convertCelsiusToFahrenheit(reefer.getAmbientTemperature())));
            }
            else {
                ambientTemp = String.valueOf(df.format(reefer.getAmbientTemperature()));
            }
            ambientValue.setText(reefer.getAmbientTemperature() == NO_VALUE ? "" : ambientTemp);

            LinearLayout humidityAmbientLayout = (LinearLayout) findViewById(R.id.humidityAmbientLayout);
            TextView humidityLabelView = (TextView) humidityAmbientLayout.findViewById(R.id.humidityLabel);
            humidityLabelView.setVisibility(View.VISIBLE);
            TextView humitiyValueView = (TextView) humidityAmbientLayout.findViewById(R.id.humidityValue);
            humitiyValueView.setVisibility(View.VISIBLE);
            // Humidity above 1.5 shows with a percent sign, so 65.0 gives 65.0%; 1.5 or less shows
            // blank.
            humitiyValueView.setText(reefer.getHumidity() > 1.5 ? reefer.getHumidity() + "%" : "");

            if (reefer.getReeferType() == Constants.VP_TRUCK) {
                LinearLayout vpDetails = (LinearLayout) findViewById(R.id.hmiVPTruckDetails);
                vpDetails.setVisibility(View.VISIBLE);
                // VP trucks use a taller panel to fit the battery rows.
                int vpHeight = getResources().getDimensionPixelSize(R.dimen.vehicle_more_vp_details_height);
                vehicleDetailsParams.height = vpHeight;
                // State of Charge
                TextView batteryStateOfChargeValue = (TextView) vpDetails.findViewById(R.id.batteryStateOfChargeValue);
                batteryStateOfChargeValue.setText("");
                // -99 marks a missing VP value, and such fields stay blank; autonomy gets the m
                // suffix.
                if (reefer.getVpTruckData() != null && reefer.getVpTruckData().getBatteryStateOfCharge() != -99) {
                    batteryStateOfChargeValue.setText(reefer.getVpTruckData().getBatteryStateOfCharge() + "%");
                }

                // Battery Power Source
                TextView powerSourceValue = (TextView) vpDetails.findViewById(R.id.powerSourceValue);
                powerSourceValue.setText("");
                if (reefer.getVpTruckData() != null && reefer.getVpTruckData().getPowerSource() != null &&
                        !reefer.getVpTruckData().getPowerSource().equalsIgnoreCase("null")) {
                    powerSourceValue.setText(reefer.getVpTruckData().getPowerSource());
                }
                // State of Health
                TextView batteryStateOfHealthValue = (TextView) vpDetails.findViewById(R.id.batteryStateOfHealthValue);
                batteryStateOfHealthValue.setText("");
                if (reefer.getVpTruckData() != null && reefer.getVpTruckData().getBatteryStateOfHealth() != -99) {
                    batteryStateOfHealthValue.setText(reefer.getVpTruckData().getBatteryStateOfHealth() + "%");
                }
                // Maintenance Hours
                TextView maintenanceHoursValue = (TextView) vpDetails.findViewById(R.id.maintenanceHoursValue);
                maintenanceHoursValue.setText("");
                if (reefer.getVpTruckData() != null && reefer.getVpTruckData().getMaintenanceHours() != -99) {
                    maintenanceHoursValue.setText(Integer.toString(reefer.getVpTruckData().getMaintenanceHours()));
                }
                // Estimated Autonomy
                TextView estimatedAutonomyValue = (TextView) vpDetails.findViewById(R.id.estimatedAutonomyValue);
                estimatedAutonomyValue.setText("");
                if (reefer.getVpTruckData() != null && reefer.getVpTruckData().getEstimatedAutonomy() != -99) {
                    estimatedAutonomyValue.setText(reefer.getVpTruckData().getEstimatedAutonomy() + "m");
                }
            }
        }
        else {
            // Check the reefer type and if it is a VP Truck - hide the more
            // details but also the VP details
            arrow.setImageDrawable(getResources().getDrawable(R.drawable.expand));
            LinearLayout hmiVehicleDetailsMore = (LinearLayout) findViewById(R.id.hmiMoreDetails);
            hmiVehicleDetailsMore.setVisibility(View.GONE);
            // Only VP trucks have the battery panel to hide.
            if (reefer.getReeferType() != null && reefer.getReeferType() == Constants.VP_TRUCK) {
                LinearLayout vpDetails = (LinearLayout) findViewById(R.id.hmiVPTruckDetails);
                vpDetails.setVisibility(View.GONE);
            }

            int newHeight = getResources().getDimensionPixelSize(R.dimen.vehicle_details_height);
            vehicleDetailsParams.height = newHeight;
        }
        hmiVehicleDetails.setLayoutParams(vehicleDetailsParams);
        // Trap the display of a portion of more HMI Details
        googleAnalytics.send(new HitBuilders.EventBuilder()
        .setCategory("UI Action")
        .setAction("Touch")
        .setLabel("HMISwipeDisplayMoreHMI")
        .build());
    }

    /**
     * Fills the six independent sensor slots, clearing them first so a sensor that turned NO_VALUE
     * is blank instead of keeping its old text. Values are stored in Celsius and converted only
     * for display. When false, the panel is hidden; when true its visibility is left unchanged
     * here.
     */
    private void drawIndependentSensors(boolean displayIndependentSensors) {
        if (displayIndependentSensors) {

            // Let's clear out the values first
            TextView sensor1Value = (TextView) findViewById(R.id.sensor1Value);
            TextView sensor2Value = (TextView) findViewById(R.id.sensor2Value);
            TextView sensor3Value = (TextView) findViewById(R.id.sensor3Value);
            TextView sensor4Value = (TextView) findViewById(R.id.sensor4Value);
            TextView sensor5Value = (TextView) findViewById(R.id.sensor5Value);
            TextView sensor6Value = (TextView) findViewById(R.id.sensor6Value);

            sensor1Value.setText("");
            sensor2Value.setText("");
            sensor3Value.setText("");
            sensor4Value.setText("");
            sensor5Value.setText("");
            sensor6Value.setText("");

            String tempSetting = mPrefs.getString("tempSetting", "C");
            DecimalFormat df = new DecimalFormat("#,##0.0");

            if (reefer.getIndependentSensor1() != NO_VALUE) {
                if (tempSetting.equals("F")) {
                    sensor1Value.setText(String.valueOf(df.format(convertCelsiusToFahrenheit(reefer
                            .getIndependentSensor1()))));
                }
                else {
                    sensor1Value.setText(String.valueOf(df.format(reefer.getIndependentSensor1())));
                }
            }
            if (reefer.getIndependentSensor2() != NO_VALUE) {
                if (tempSetting.equals("F")) {
                    sensor2Value.setText(String.valueOf(df.format(convertCelsiusToFahrenheit(reefer
                            .getIndependentSensor2()))));
                }
                else {
                    sensor2Value.setText(String.valueOf(df.format(reefer.getIndependentSensor2())));
                }

            }
            if (reefer.getIndependentSensor3() != NO_VALUE) {
                // Sensors 3 to 5 write the Celsius text first and replace it when Fahrenheit is
                // preferred; the result matches sensors 1, 2 and 6.
                sensor3Value.setText(String.valueOf(df.format(reefer.getIndependentSensor3())));
                if (tempSetting.equals("F")) {
                    sensor3Value.setText(String.valueOf(df.format(convertCelsiusToFahrenheit(reefer
                            .getIndependentSensor3()))));
                }
            }
            if (reefer.getIndependentSensor4() != NO_VALUE) {
                sensor4Value.setText(String.valueOf(df.format(reefer.getIndependentSensor4())));
                if (tempSetting.equals("F")) {
                    sensor4Value.setText(String.valueOf(df.format(convertCelsiusToFahrenheit(reefer
                            .getIndependentSensor4()))));
                }

            }
            if (reefer.getIndependentSensor5() != NO_VALUE) {
                sensor5Value.setText(String.valueOf(df.format(reefer.getIndependentSensor5())));
                if (tempSetting.equals("F")) {
                    sensor5Value.setText(String.valueOf(df.format(convertCelsiusToFahrenheit(reefer
                            .getIndependentSensor5()))));
                }

            }
            if (reefer.getIndependentSensor6() != NO_VALUE) {
                if (tempSetting.equals("F")) {
                    sensor6Value.setText(String.valueOf(df.format(convertCelsiusToFahrenheit(reefer
                            .getIndependentSensor6()))));
                }
                else {
                    sensor6Value.setText(String.valueOf(df.format(reefer.getIndependentSensor6())));
                }

            }
        }
        else {
            LinearLayout independentSensors = (LinearLayout) findViewById(R.id.independentSensorsLayout);
            independentSensors.setVisibility(View.GONE);
        }
    }

    /**
     * Turns one TouchPrint sensor into text by its type: temperature formatted in the preferred
     * unit unless missing, door value 0 as Open and 1 as Closed, humidity formatted as stored. A
     * null sensor, null type, unknown value or any other type gives an empty string.
     */
    private String buildTouchPrintDisplay(TouchPrintSensor touchPrintSensor, String tempSetting) {
        DecimalFormat df = new DecimalFormat("#,##0.0");
        if (touchPrintSensor == null) {
            return "";
        }
        if (touchPrintSensor.getType() != null && touchPrintSensor.getType().equals(TouchPrintSensorType.TEMPERATURE)) {
            if (touchPrintSensor.getValue() != null && touchPrintSensor.getValue() != NO_VALUE) {
                if (tempSetting.equals("F")) {
                    return String.valueOf(df.format(convertCelsiusToFahrenheit(touchPrintSensor.getValue())));
                }
                else {
                    return String.valueOf(df.format(touchPrintSensor.getValue()));
                }
            }
        }
        else if (touchPrintSensor.getType() != null && touchPrintSensor.getType().equals(TouchPrintSensorType.DOOR)) {
            if (touchPrintSensor.getValue() != null && touchPrintSensor.getValue() == 0) {
                return "Open";
            }
            else if (touchPrintSensor.getValue() != null && touchPrintSensor.getValue() == 1) {
                return "Closed";
            }
        }
        else if (touchPrintSensor.getType() != null && touchPrintSensor.getType().equals(TouchPrintSensorType.HUMIDITY)) {
            if (touchPrintSensor.getValue() != null) {
                return String.valueOf(df.format(touchPrintSensor.getValue()));
            }
        }
        return "";
    }

    /**
     * Fills six TouchPrint slots from the model's TouchPrint data, which must be non-null when
     * displayTouchPrintSensors is true; false hides the panel.
     */
    private void drawTouchPrintSensors(boolean displayTouchPrintSensors) {
        if (displayTouchPrintSensors) {
            // First clear out the values
            TextView touchPrintSensor1Value = (TextView) findViewById(R.id.touchPrint1Value);
            TextView touchPrintSensor2Value = (TextView) findViewById(R.id.touchPrint2Value);
            TextView touchPrintSensor3Value = (TextView) findViewById(R.id.touchPrint3Value);
            TextView touchPrintSensor4Value = (TextView) findViewById(R.id.touchPrint4Value);
            TextView touchPrintSensor5Value = (TextView) findViewById(R.id.touchPrint5Value);
            TextView touchPrintSensor6Value = (TextView) findViewById(R.id.touchPrint6Value);

            touchPrintSensor1Value.setText("");
            touchPrintSensor2Value.setText("");
            touchPrintSensor3Value.setText("");
            touchPrintSensor4Value.setText("");
            touchPrintSensor5Value.setText("");
            touchPrintSensor6Value.setText("");

            String tempSetting = mPrefs.getString("tempSetting", "C");
            TouchPrintData touchPrintData = reefer.getTouchPrintData();

            touchPrintSensor1Value.setText(buildTouchPrintDisplay(touchPrintData.getSensor1(), tempSetting));
            touchPrintSensor2Value.setText(buildTouchPrintDisplay(touchPrintData.getSensor2(), tempSetting));
            touchPrintSensor3Value.setText(buildTouchPrintDisplay(touchPrintData.getSensor3(), tempSetting));
            touchPrintSensor4Value.setText(buildTouchPrintDisplay(touchPrintData.getSensor4(), tempSetting));
            touchPrintSensor5Value.setText(buildTouchPrintDisplay(touchPrintData.getSensor5(), tempSetting));
            touchPrintSensor6Value.setText(buildTouchPrintDisplay(touchPrintData.getSensor6(), tempSetting));
        }
        else {
            LinearLayout touchPrintSensors = (LinearLayout) findViewById(R.id.touchPrintSensorsLayout);
            touchPrintSensors.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the download date and position text, converting the position to miles for the MPH
     * speed setting. For users not limited to Bluetooth it builds the map, then either makes the
     * location header a shortcut to the map or, for the TEMPUTRAC call, collapses zones 2 and 3
     * and fixes the zone layout height. Bluetooth-only users get no location section.
     */
    private void drawLastKnowPosition(boolean displayIndependentSensors, boolean fullDetails) {

        // Default true here, so when the preference is absent the location section is hidden.
        boolean bluetoothUser = mPrefs.getBoolean("bluetoothOnlyUser", true);

        hmiDate.setText(reefer.getDownloadDate());

        // Get the Location textview and set the place holder
        TextView locationText = (TextView) findViewById(R.id.locationValue);
        TextView locationText2 = (TextView) findViewById(R.id.locationValue2);

        // Start working with position text
        String trailerLocation = reefer.getPosition();

        int speedType = mPrefs.getInt("speedType", 0);

        if (speedType == MPH_IDENTIFIER) {
            trailerLocation = Helper.convertPositiontoMiles(trailerLocation);
        }
        locationText.setText(trailerLocation);
        locationText2.setText(trailerLocation);

        if (!bluetoothUser) {

            int layoutID = R.id.hmiLayout;
            LinearLayout hmiIndependentSensors = (LinearLayout) findViewById(layoutID);

            // The map builds collapsed while the zone layout is visible and expanded when it is
            // hidden.
            if (hmiIndependentSensors.getVisibility() == View.VISIBLE) {
                buildMap(false);
            }
            else {
                buildMap(true);
            }

            // With sensors shown on a full display, the location text turns blue and finger-up on
            // its header scrolls to the map.
            if (displayIndependentSensors && fullDetails) {
                LinearLayout ll = (LinearLayout) findViewById(R.id.locationHeaderLayout);
                ll.setClickable(true);
                TextView locationValue = (TextView) findViewById(R.id.locationValue);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    locationValue.setTextColor(ContextCompat.getColor(this, R.color.blue_divider));
                }
                else {
                    locationValue.setTextColor(getResources().getColor(R.color.blue_divider));
                }

                ll.setOnTouchListener(new View.OnTouchListener()
                {
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if (( event.getAction() == MotionEvent.ACTION_UP))
                        {
                            scrollToLastKnownLocation();
                        }

                        return true;
                    }
                });
            }

            // Neither sensors nor full details, as in the TEMPUTRAC call, hides zones 2 and 3 and
            // fixes the zone layout height.
            if (!displayIndependentSensors && !fullDetails) {
                int id = R.id.hmiZone2Layout;
                LinearLayout hmiLayout = (LinearLayout) findViewById(id);
                hmiLayout.setVisibility(View.GONE);

                id = R.id.hmiZone3Layout;
                hmiLayout = (LinearLayout) findViewById(id);
                hmiLayout.setVisibility(View.GONE);

                id = R.id.hmiLayout;
                hmiLayout = (LinearLayout) findViewById(id);

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // 98 dp converted to pixels for this display: at density 2.0 that is 196 px.
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 98, getResources().getDisplayMetrics());

                ViewGroup.LayoutParams params = hmiLayout.getLayoutParams();

                params.height = px;
                hmiLayout.setLayoutParams(params);

            }
        }
        else {
            LinearLayout lastKnownLocation = (LinearLayout) findViewById(R.id.lastKnowLocationLayout);
            lastKnownLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Scrolls the detail view down to the bottom edge of the location section; posting to the
     * scroll view runs the scroll after pending layout, so getBottom is current.
     */
    private void scrollToLastKnownLocation() {
        googleAnalytics.send(new HitBuilders.EventBuilder()
        .setCategory("UI Action")
        .setAction("Touch")
        .setLabel("ScrollToLastKnowLocation")
        .build());
        final ScrollView sv = (ScrollView) findViewById(R.id.hmiDetailsScrollView);
        final LinearLayout lastKnownLocation = (LinearLayout) findViewById(R.id.lastKnowLocationLayout);
        sv.post(new Runnable() {

            @Override
            public void run() {
                sv.scrollTo(0, lastKnownLocation.getBottom());
            }

        });
    }

    /**
     * Builds the fuel line and door status. With recalculation, fuel comes from preferences: a 500
     * L tank at 37% gives 37 × 500 / 100 = 185.0 L, stored as 185, and 185 / 500 × 100 = 37%
     * remaining. A tank size of 0 makes the percentage NaN, which Math.round turns into 0, and the
     * display below then shows a dash.
     */
    private void drawFuelAndDoor(boolean recalculateFuelAndDoor) {

        if (recalculateFuelAndDoor) {
            int fuelTankSize = mPrefs.getInt("fuelTankSize", 0);
            reefer.setFuelTankSize(fuelTankSize);
            double fuelLitres = (double) (mPrefs.getInt("fuelPercentage", 0) * fuelTankSize) / 100;
            reefer.setFuel((int) Math.round(fuelLitres));
            fuelLitres = (fuelLitres / (double) fuelTankSize) * 100;
            reefer.setFuelRemaining((int) Math.round(fuelLitres));
        }

        Double fuelPercent = reefer.getFuelRemaining();


        int tankSize = -1;
        if (reefer.getFuelTankSize() != null && reefer.getFuelTankSize() > 0) {
            tankSize = reefer.getFuelTankSize();
        }

        // Fuel shows only for MULTI_TEMP and SINGLE_TEMP with a positive tank size and a known
        // percentage, -1 marking unknown; every other case gets a dash.
        if (tankSize != -1 && fuelPercent != null && fuelPercent != -1.0 && reefer.getReeferType() != null &&
                (reefer.getReeferType() == Reefer.MULTI_TEMP || reefer.getReeferType() == Reefer.SINGLE_TEMP)) {

            fuelGuage.setVisibility(View.VISIBLE);
            fuelGuage.setText(String.valueOf(fuelPercent.intValue()) + "% | ");

            fuelAmount.setVisibility(View.VISIBLE);

            int fuelLtr = reefer.getFuel();
            fuelAmount.setText(String.valueOf(fuelLtr) + "L");
            // fuelType 2 shows imperial gallons, 3 US gallons, anything else litres, truncated:
            // 185 L gives 40 gal or 48 US gal.
            int fuelType = mPrefs.getInt("fuelType", 0);
            if (fuelType == 2) {
                int fuelGal = (int) ((double) fuelLtr / 4.54609);
                fuelAmount.setText(String.valueOf(fuelGal) + " gal");
            }
            else if (fuelType == 3) {
                int fuelGal = (int) ((double) fuelLtr / 3.785411784);
                fuelAmount.setText(String.valueOf(fuelGal) + " US gal");
            }
        }
        else {
            // fuel value is not available, show a placeholder
            fuelGuage.setVisibility(View.VISIBLE);
            fuelGuage.setText("-");
        }

        doorLock.setVisibility(View.VISIBLE);
        // Door text: unknown until a door state has been reported, then open if the model says so,
        // else the per-door codes below decide.
        if (!reefer.isDoorReturned()) {
            doorLock.setText(R.string.door_unknown);
        } else {
            boolean doorOpen = reefer.isDoorOpen();
            if (doorOpen) {
                doorLock.setText(R.string.door_open);
            } else {
                // The passes run -1, then 0, then 1, so a later code wins: 1 beats 0 and 0 beats
                // -1. Doors -1, 0, null give closed; 0, 1, -1 give open; all null leave 0, which
                // is closed.
                int doorLocked = 0;
                if (reefer.getDoor1() != null && reefer.getDoor1() == -1) {
                    doorLocked = -1;
                }
                if (reefer.getDoor2() != null && reefer.getDoor2() == -1) {
                    doorLocked = -1;
                }
                if (reefer.getDoor3() != null && reefer.getDoor3() == -1) {
                    doorLocked = -1;
                }
                if (reefer.getDoor1() != null && reefer.getDoor1() == 0) {
                    doorLocked = 0;
                }
                if (reefer.getDoor2() != null && reefer.getDoor2() == 0) {
                    doorLocked = 0;
                }
                if (reefer.getDoor3() != null && reefer.getDoor3() == 0) {
                    doorLocked = 0;
                }

                if (reefer.getDoor1() != null && reefer.getDoor1() == 1) {
                    doorLocked = 1;
                }
                if (reefer.getDoor2() != null && reefer.getDoor2() == 1) {
                    doorLocked = 1;
                }
                if (reefer.getDoor3() != null && reefer.getDoor3() == 1) {
                    doorLocked = 1;
                }

                if (doorLocked == -1) {
                    doorLock.setText(R.string.door_unknown);
                }
                if (doorLocked == 0) {
                    doorLock.setText(R.string.door_closed);
                }
                if (doorLocked == 1) {
                    doorLock.setText(R.string.door_open);
                }
            }
        }
    }

    /**
     * Shows one severity circle with its count, enlarged 1.75 times. level must be green, red or
     * orange; drawAlarms passes only those.
     */
    private void addCircleAlarm(String level, int count) {

        ImageView alarmIcon = null;
        TextView alarmText = null;

        if (level.equals("green")) {
            alarmIcon = (ImageView) findViewById(R.id.greenAlarm);
            alarmIcon.setVisibility(View.VISIBLE);
            alarmIcon.setBackgroundResource(R.drawable.reefer_alarm_green);
            alarmText = (TextView) findViewById(R.id.greenAlarmText);
            alarmText.setVisibility(View.VISIBLE);
            alarmText.setText(String.valueOf(count));

        }
        else if (level.equals("red")) {
            alarmIcon = (ImageView) findViewById(R.id.redAlarm);
            alarmIcon.setVisibility(View.VISIBLE);
            alarmIcon.setBackgroundResource(R.drawable.reefer_alarm_red);
            alarmText = (TextView) findViewById(R.id.redAlarmText);
            alarmText.setVisibility(View.VISIBLE);
            alarmText.setText(String.valueOf(count));
        }
        else if (level.equals("orange")) {
            alarmIcon = (ImageView) findViewById(R.id.orangeAlarm);
            alarmIcon.setVisibility(View.VISIBLE);
            alarmIcon.setBackgroundResource(R.drawable.reefer_alarm_orange);
            alarmText = (TextView) findViewById(R.id.orangeAlarmText);
            alarmText.setVisibility(View.VISIBLE);
            alarmText.setText(String.valueOf(count));
        }
        alarmIcon.setScaleX(1.75f);
        alarmIcon.setScaleY(1.75f);
        alarmIcon.invalidate();
    }

    /**
     * Hides all three severity circles and clears their counts.
     */
    private void removeCircleAlarms() {
        ImageView alarmIcon = null;
        TextView alarmText = null;

        alarmIcon = (ImageView) findViewById(R.id.greenAlarm);
        alarmIcon.setVisibility(View.INVISIBLE);
        alarmText = (TextView) findViewById(R.id.greenAlarmText);
        alarmText.setText("");
        alarmText.setVisibility(View.INVISIBLE);

        alarmIcon = (ImageView) findViewById(R.id.orangeAlarm);
        alarmIcon.setVisibility(View.INVISIBLE);
        alarmText = (TextView) findViewById(R.id.orangeAlarmText);
        alarmText.setText("");
        alarmText.setVisibility(View.INVISIBLE);

        alarmIcon = (ImageView) findViewById(R.id.redAlarm);
        alarmIcon.setVisibility(View.INVISIBLE);
        alarmText = (TextView) findViewById(R.id.redAlarmText);
        alarmText.setText("");
        alarmText.setVisibility(View.INVISIBLE);

    }

    /**
     * Counts the current alarms by severity. If any exist, all three circles show, zero counts
     * included, and finger-up on the alarm bar toggles the alarm list. Severities other than the
     * three are not counted, and the alarm list must be non-null.
     */
    private void drawAlarms() {
        int redAlarms = 0;
        int greenAlarms = 0;
        int orangeAlarms = 0;
        List<ReeferAlarm> alarms = reefer.getCurrentAlarms();
        for (ReeferAlarm alarm : alarms) {
            if (alarm.getSeverity().equals("green")) {
                greenAlarms++;
            }
            else if (alarm.getSeverity().equals("orange")) {
                orangeAlarms++;
            }
            else if (alarm.getSeverity().equals("red")) {
                redAlarms++;
            }
        }
        if (greenAlarms > 0 || redAlarms > 0 || orangeAlarms > 0) {
            addCircleAlarm("green", greenAlarms);
            addCircleAlarm("orange", orangeAlarms);
            addCircleAlarm("red", redAlarms);

            LinearLayout alarmsLayout = (LinearLayout) findViewById(R.id.alarmsLayout);
            alarmsLayout.setClickable(true);
            alarmsLayout.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (( event.getAction() == MotionEvent.ACTION_UP))
                    {
                        displayCurrentAlarms();
                    }

                    return true;
                }
            });
        }
        else {
            removeCircleAlarms();
        }
    }

    // Converts Celsius to Fahrenheit, returns NO_VALUE if null or no value passed in
    private Double convertCelsiusToFahrenheit(Double celsius) {
        if (celsius == null || celsius == NO_VALUE) {
            return NO_VALUE;
        }
        // Multiplying by 10, rounding and dividing keeps one decimal: -18.3 °C gives -0.94, then
        // -9.4, rounded to -9, so -0.9 °F.
        return Math.round((celsius * 1.8 + 32) * Math.pow(10, 1)) / Math.pow(10, 1);
    }

    // Converts Celsius to Fahrenheit else returns null if null passed in
    private Integer convertCelsiusToFahrenheitInt(Integer celsius) {
        if (celsius == null || celsius == NO_VALUE) {
            return null;
        }
        // Rounds to whole degrees: 5 gives 41, and -18 gives -0.4, rounded to 0.
        return (int) Math.round(1.8 * celsius + 32);
    }

    /**
     * Timer callback on the timer's own thread; it hops to the main thread so the fetch task and
     * any alert start there.
     */
    class mRefreshTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startBackgroundTask();
                }
            });
        }
    }

    /**
     * Starts one detail fetch for the current vehicle, reporting to mHandler; a null reefer gets
     * the no-vehicle alert with a way back to the list.
     */
    private void startBackgroundTask() {
        // Start the HMI details retrieval background task
        mGetHMIDetailsTask = new HMIDetailsTask(HMIActivity.this);
        //Make sure Reefer isn't null - if it is display an alert and return to list view
        if(reefer != null){
            // The task gets the handler, vehicle ID and name; mHandler exists because this path
            // runs only in data mode.
            mGetHMIDetailsTask.execute(mHandler, reefer.getVehicleId(), reefer.getVehicleName());
        } else{
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setMessage("No TK Reefer Selected!")
            .setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Now put user back to the Vehicle List screen
                    Intent onto = new Intent(HMIActivity.this, VehicleListActivity.class);
                    startActivity(onto);
                }
            });
            AlertDialog alert = ab.create();
            alert.show();
        }
    }

    /**
     * Inflates the main menu, then installs the inflater factory that styles the menu item views.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu, menu);

        addOptionsMenuHackerInflaterFactory();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Returns false for every item, after starting the settings or dealer list screen with the
        // reefer and Bluetooth state; the hmi item does nothing.
        switch (menuItem.getItemId()) {
            case R.id.hmi:
                // Declared inside the first case, i is in scope for the whole switch, so the later
                // cases assign it before use.
                Intent i = null;
                break;
            case R.id.settings:
                // Start new user settings activity
                i = new Intent(this, UserSettingsActivity.class);
                i.putExtra("reefer", reefer);
                i.putExtra("bluetoothAddress", mDeviceAddress);
                i.putExtra("blueToothConnected", mConnected);
                startActivity(i);
                break;
            case R.id.tkLocations:
                i = new Intent(this, DealerListActivity.class);
                i.putExtra("reefer", reefer);
                i.putExtra("bluetoothAddress", mDeviceAddress);
                i.putExtra("blueToothConnected", mConnected);
                startActivity(i);
                break;
        }
        return false;
    }

    /**
     * Replaces the model and clears all zone flags, since the new values are in Celsius.
     */
    public void setReefer(Reefer reefer) {
        this.reefer = reefer;
        zoneInFahrenheit = new boolean[3];
    }

    public void setAlarmsList(ArrayList<ReeferAlarm> alarmsList) {
        // Kept until processAlarmsData forwards it.
        this.alarmsList = alarmsList;
    }

    /*
     * Detects swipes to switch between the standard and extra vehicle details
     */

    public class LinearLayoutTouchListener implements View.OnTouchListener {
        /**
         * Used only as the context for the flip animations; being an inner class, the listener
         * reads currentView, viewFlipper, reefer and mPrefs from the enclosing activity directly.
         */
        private HMIActivity activity;
        private float downX, downY, upX, upY;


        /**
         * Minimum travel, in the event's pixel coordinates, for a swipe to count.
         */
        static final int MIN_DISTANCE = 100;
        static final String logTag = "ActivitySwipeDetector";

        public LinearLayoutTouchListener(HMIActivity activity) {
            this.activity = activity;
        }

        /**
         * Flips back to the standard panel only when Extra is showing, and hides the humidity
         * label and value found in the alarm bar.
         */
        private void displayStandardVehicleDetails() {
            if (currentView.equalsIgnoreCase("Extra")) {
                viewFlipper.setInAnimation(activity, R.anim.slide_in_from_left);
                viewFlipper.setOutAnimation(activity, R.anim.slide_out_to_right);
                viewFlipper.showNext();
                currentView = "Standard";
                // Now we need to clear out the humidity Labels
                LinearLayout hmiVehicleDetails = (LinearLayout) findViewById(R.id.alarmsLayout);
                TextView humidityLabelView = (TextView) hmiVehicleDetails.findViewById(R.id.humidityLabel);
                humidityLabelView.setVisibility(View.INVISIBLE);

                TextView humidityValueView = (TextView) hmiVehicleDetails.findViewById(R.id.humidityValue);
                humidityValueView.setVisibility(View.INVISIBLE);

                // Trap the display of a portion of more HMI Details
                googleAnalytics.send(new HitBuilders.EventBuilder()
                .setCategory("UI Action")
                .setAction("Touch")
                .setLabel("HMISwipeDisplayNormalHMI")
                .build());
            }
        }

        /**
         * Flips to the extra panel when Standard is showing, then fills the extra values whatever
         * the panel was. Inside this class the name means this no-argument version, not the
         * activity's displayMoreVehicleDetails(boolean).
         */
        private void displayMoreVehicleDetails() {
            if (currentView.equalsIgnoreCase("Standard")) {
                viewFlipper.setInAnimation(activity, R.anim.slide_in_from_right);
                viewFlipper.setOutAnimation(activity, R.anim.slide_out_to_left);
                viewFlipper.showPrevious();
                currentView = "Extra";
            }

            LinearLayout hmiVehicleDetails = (LinearLayout) findViewById(R.id.hmiMoreDetails);

            // Populate values
            TextView engineHoursValue = (TextView) hmiVehicleDetails.findViewById(R.id.engineHoursValue);
            engineHoursValue.setText("");
            if (reefer.getEngineHours() > 0) {
                engineHoursValue.setText(String.valueOf(reefer.getEngineHours()));
            }
            TextView totalHoursValue = (TextView) hmiVehicleDetails.findViewById(R.id.totalHoursValue);
            totalHoursValue.setText("");
            if (reefer.getTotalHours() > 0) {
                totalHoursValue.setText(String.valueOf(reefer.getTotalHours()));
            }
            TextView electricHoursValue = (TextView) hmiVehicleDetails.findViewById(R.id.electricHoursValue);
            electricHoursValue.setText("");
            if (reefer.getElectricHours() > 0) {
                electricHoursValue.setText(String.valueOf(reefer.getElectricHours()));
            }
            TextView voltageValue = (TextView) hmiVehicleDetails.findViewById(R.id.voltageValue);
            voltageValue.setText("");
            if (reefer.getVoltage() > 0) {
                voltageValue.setText(String.valueOf(reefer.getVoltage()));
            }
            // Set display temperature in either Celsius or convert to
            // Fahrenheit, depending on user preferences
            String prefTemperatureUnit = mPrefs.getString("tempSetting", "C");
            DecimalFormat df = new DecimalFormat("###0.0");
            // Optiset and Ambient
            TextView optisetValue = (TextView) hmiVehicleDetails.findViewById(R.id.optisetValue);
            optisetValue.setText(reefer.getOptisetProfile());
            TextView ambientValue = (TextView) hmiVehicleDetails.findViewById(R.id.ambientValue);
            String ambientTemp;
            if (prefTemperatureUnit.equals("F")) {
                ambientTemp = String.valueOf(df.format(convertCelsiusToFahrenheit(reefer.getAmbientTemperature())));
            }
            else {
                ambientTemp = String.valueOf(df.format(reefer.getAmbientTemperature()));
            }
            ambientValue.setText(reefer.getAmbientTemperature() == NO_VALUE ? "" : ambientTemp);

            // Humidity Label and Value
            LinearLayout humidityAmbientLayout = (LinearLayout) findViewById(R.id.alarmsLayout);
            TextView humidityLabelView = (TextView) humidityAmbientLayout.findViewById(R.id.humidityLabel);
            humidityLabelView.setVisibility(View.VISIBLE);
            TextView humitiyValueView = (TextView) humidityAmbientLayout.findViewById(R.id.humidityValue);
            humitiyValueView.setVisibility(View.VISIBLE);
            humitiyValueView.setText(reefer.getHumidity() > 1.5 ? reefer.getHumidity() + "%" : "");

            // Trap the display of a portion of more HMI Details
            googleAnalytics.send(new HitBuilders.EventBuilder()
            .setCategory("UI Action")
            .setAction("Touch")
            .setLabel("HMISwipeDisplayMoreHMI")
            .build());
        }

        public void onRightToLeftSwipe() {
            displayMoreVehicleDetails();
        }

        public void onLeftToRightSwipe() {
            displayStandardVehicleDetails();
        }

        /**
         * Vertical swipes are recognised and consumed, but change nothing.
         */
        public void onTopToBottomSwipe() {
            // Do nothing
        }

        public void onBottomToTopSwipe() {
            // Do nothing
        }

        /**
         * Returns true on finger-down so the rest of the gesture is delivered. On finger-up or
         * cancel the travel is down minus up: down x 300 and up x 120 give 180, past 100 and
         * positive, so right-to-left and the extra panel. Horizontal is tested first, so a
         * diagonal long enough on both axes counts as horizontal.
         */
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    upX = event.getX();
                    upY = event.getY();

                    float deltaX = downX - upX;
                    float deltaY = downY - upY;

                    // swipe horizontal?
                    if (Math.abs(deltaX) > MIN_DISTANCE) {
                        // left or right
                        if (deltaX < 0) {
                            this.onLeftToRightSwipe();
                            return true;
                        }
                        if (deltaX > 0) {
                            this.onRightToLeftSwipe();
                            return true;
                        }
                    }
                    else {
                        Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long horizontally, need at least " + MIN_DISTANCE);
                    }

                    // swipe vertical?
                    if (Math.abs(deltaY) > MIN_DISTANCE) {
                        // top or down
                        if (deltaY < 0) {
                            this.onTopToBottomSwipe();
                            return true;
                        }
                        if (deltaY > 0) {
                            this.onBottomToTopSwipe();
                            return true;
                        }
                    }
                    else {
                        Log.i(logTag, "Swipe was only " + Math.abs(deltaY) + " long vertically, need at least " + MIN_DISTANCE);
                    }

                    return false; // no swipe horizontally and no swipe vertically
                }
            }
            return false;
        }
    }

    /**
     * Animates a view open or shut. It measures the view at its parent's exact width with
     * unbounded height and runs for as many ms as that height has dp: 300 px at density 2 gives
     * 150 ms. Expanding grows the height from 0 to the target and finishes on WRAP_CONTENT;
     * collapsing shrinks it and ends GONE. The easing is a cubic curve with control points (0.77,
     * 0) and (0.175, 1).
     */
    public static void expandCollapse(final View v, final boolean expand) {
        Interpolator interpolator = PathInterpolatorCompat.create(0.77f, 0, 0.175f, 1);
        v.measure(View.MeasureSpec.makeMeasureSpec(
                ((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        int approxSpeed = (int) ((targetHeight / v.getContext().getResources().getDisplayMetrics().density));

        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                if (expand) {
                    // Each frame sets height 1 and visible before the real height, so the view is
                    // shown from the first frame.
                    v.getLayoutParams().height = 1;
                    v.setVisibility(View.VISIBLE);
                    if (interpolatedTime == 1) {
                        v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        v.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                    }
                    v.requestLayout();
                } else {
                    if (interpolatedTime == 1) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.getLayoutParams().height = targetHeight
                                - (int) (targetHeight * interpolatedTime);
                        v.requestLayout();
                    }
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework the animation changes the view's bounds, so layout follows
                // it.
                return true;
            }
        };
        a.setInterpolator(interpolator);
        a.setDuration(approxSpeed);
        v.startAnimation(a);
    }

    /**
     * Reflection results cached in static fields for the life of the process and shared by every
     * instance; once found, the class and constructor are reused.
     */
    @SuppressWarnings("rawtypes")
    static Class IconMenuItemView_class;
    @SuppressWarnings("unchecked")
    static Constructor IconMenuItemView_constructor;

    /**
     * Toggles the alarm detail list. Opening sizes it for up to seven 46 dp rows: 3 alarms at
     * density 2 give 276 px and 10 alarms give 644 px. It then sorts a copy of the model's alarms
     * with CompareAlarms and shows them; closing hides the list.
     */
    private void displayCurrentAlarms() {

        LinearLayout currentAlarmsDetails = (LinearLayout) findViewById(R.id.alarmsDetailsLayout);
        if (currentAlarmsDetails.getVisibility() == View.INVISIBLE
                || currentAlarmsDetails.getVisibility() == View.GONE) {
            googleAnalytics.send(new HitBuilders.EventBuilder()
            .setCategory("UI Action")
            .setAction("Touch")
            .setLabel("CurrentAlarmListExpand")
            .build());
            // Show the alarm details
            currentAlarmsDetails.setVisibility(View.VISIBLE);

            // A copy, so sorting leaves the model's own list order alone.
            ArrayList<ReeferAlarm> currentAlarmsList = new ArrayList<ReeferAlarm>(reefer.getCurrentAlarms());

            ViewGroup.LayoutParams layoutParams = currentAlarmsDetails.getLayoutParams();
            final float scale = getResources().getDisplayMetrics().density;

            int height = (int) (((currentAlarmsList.size() > MAX_NO_ALARMS ? MAX_NO_ALARMS : currentAlarmsList
                    .size()) * (ALARM_ROW_HEIGHT)) * scale);

            layoutParams.height = height;
            currentAlarmsDetails.setLayoutParams(layoutParams);

            // if we have an even number of current alarms, we want a white
            // spacer
            View spacer = findViewById(R.id.list_current_alarms_spacer);

            // An even alarm count paints the spacer white.
            if (currentAlarmsList.size() % 2 == 0) {
                spacer.setBackgroundColor(Color.WHITE);
                spacer.requestLayout();
            }

            currentAlarmsDetails.requestLayout();
            Collections.sort(currentAlarmsList, new CompareAlarms());
            CurrentAlarmArrayAdapter alarmsArrayAdapter = new CurrentAlarmArrayAdapter(getBaseContext(), currentAlarmsList);

            ListView alarmList = (ListView) findViewById(R.id.list_current_alarms);
            alarmList.setAdapter(alarmsArrayAdapter);
            alarmList.setVerticalScrollBarEnabled(true);
            alarmList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

            // The list sits inside the detail ScrollView. On finger-down the parent is told not to
            // intercept, so the list scrolls itself, and finger-up releases the parent; each event
            // is passed to the list and always consumed.
            alarmList.setOnTouchListener(new View.OnTouchListener() {
                // Setting on Touch Listener for handling the touch inside
                // ScrollView
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_SCROLL:
                        case MotionEvent.ACTION_DOWN:
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }

                    // Handle ListView touch events.
                    v.onTouchEvent(event);
                    return true;
                }
            });
        }
        else {
            // Hide the alarm details
            googleAnalytics.send(new HitBuilders.EventBuilder()
            .setCategory("UI Action")
            .setAction("Touch")
            .setLabel("CurrentAlarmListContract")
            .build());
            currentAlarmsDetails.setVisibility(View.GONE);
            currentAlarmsDetails.requestLayout();
        }
    }

    /**
     * Starts an alarm fetch for the vehicle with results to alarmHandler; reachable only in data
     * mode, where that handler exists, because showHMIMenu removes the Alarms item otherwise.
     */
    private void getAlarmsFromServer() {
        googleAnalytics.send(new HitBuilders.EventBuilder()
        .setCategory("UI Action")
        .setAction("Touch")
        .setLabel("ViewAlarmList")
        .build());

        // Start the alarms retrieval background task
        GetAlarmsTask mGetAlarmsTask = new GetAlarmsTask(HMIActivity.this);
        mGetAlarmsTask.execute(alarmHandler, reefer.getVehicleId());
    }

    /**
     * Opens the alarm list screen with the reefer and the alarms list set through setAlarmsList.
     */
    private void processAlarmsData() {
        Intent i = new Intent(getApplicationContext(), AlarmListActivity.class);
        i.putExtra("reefer", reefer);
        i.putExtra("alarms", alarmsList);

        startActivity(i);
    }

    /**
     * Shows the command popup, with the Alarms item removed in Bluetooth mode. Selection is
     * matched on the title text Alarms, so a different title would not reach the fetch.
     */
    private void showHMIMenu(ImageView command_menu) {
        PopupMenu popup = new PopupMenu(HMIActivity.this, command_menu);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu, popup.getMenu());

        Menu menu = popup.getMenu();
        if (mConnected || (mDeviceAddress != null && !mDeviceAddress.isEmpty())) {
            // If we are using Bluetooth, this feature should not be available
            MenuItem alarmsMenu = popup.getMenu().findItem(R.id.alarms);
            menu.removeItem(alarmsMenu.getItemId());
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String selected = item.getTitle().toString();
                if (selected.equals("Alarms")) {
                    getAlarmsFromServer();
                }
                return true;
            }
        });
        popup.show(); // showing popup menu
    }

    /**
     * Installs a factory on the activity's layout inflater that builds the internal
     * ActionMenuItemView by reflection and turns its text white. Any other view name, or any
     * reflection failure, returns null so normal inflation takes over. A LayoutInflater accepts
     * setFactory only once.
     */
    protected void addOptionsMenuHackerInflaterFactory() {
        getLayoutInflater().setFactory(new LayoutInflater.Factory() {
            public View onCreateView(final String name, Context context, AttributeSet attrs) {
                // Only the action menu item view is handled; every other tag falls back to default
                // inflation.
                if (!name.equalsIgnoreCase("com.android.internal.view.menu.ActionMenuItemView")) {
                    return null;
                }
                if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
                    try // Ok, try the normal route first and if it fails, move to Plan B.
                    {
                        final View view = LayoutInflater.from(context).createView(name, null, attrs);
                        new Handler().post(new Runnable() {
                            public void run() {
                                ((TextView) view).setTextSize(15);
                                Typeface corbelFont = Typeface.createFromAsset(getAssets(), "fonts/Helvetica35Thin.ttf");
                                ((TextView) view).setTypeface(corbelFont);
                                ((TextView) view).setTextColor(getResources().getColor(R.color.dark_blue_guage));
                            }
                        });
                        return view;
                    } catch (InflateException e) {
                    } catch (ClassNotFoundException e) {
                    }
                }
                // Loads the class named by the tag through the activity's class loader, once; a
                // missing class means default inflation.
                if (IconMenuItemView_class == null) // Find the class.
                    try {
                        IconMenuItemView_class = getClassLoader().loadClass(name);
                    } catch (ClassNotFoundException e) {
                        return null;
                    }
                if (IconMenuItemView_class == null) return null;
                if (IconMenuItemView_constructor == null) // Find the constructor.
                    try {
                        // Looks up the public constructor taking Context and AttributeSet.
                        IconMenuItemView_constructor = IconMenuItemView_class
                                .getConstructor(standard_inflater_constructor_signature);
                    } catch (SecurityException e) {
                        return null;
                    } catch (NoSuchMethodException e) {
                        return null;
                    }
                if (IconMenuItemView_constructor == null) return null;
                final View menuView; // now create the view.
                try {
                    Object[] args = {context, attrs};
                    // Creates the view the way the inflater would; any failure here also falls
                    // back to default inflation.
                    menuView = (View) IconMenuItemView_constructor.newInstance(args);
                } catch (IllegalArgumentException e) {
                    return null;
                } catch (InstantiationException e) {
                    return null;
                } catch (IllegalAccessException e) {
                    return null;
                } catch (InvocationTargetException e) {
                    return null;
                }
                if (menuView == null) return null;
                // The colour is set in a later main-thread message, after inflation has finished
                // with the view; a view that is not a TextView is left alone.
                new Handler().post(new Runnable() {
                    public void run() {
                        try {
                            ((TextView) menuView).setTextColor(Color.WHITE);
                        } catch (java.lang.ClassCastException e) {
                        }
                    }
                });
                return menuView;
            }
        });
    }

}
