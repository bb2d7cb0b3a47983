/*
 * Feeds hand-built byte packets to BluetoothReefer and checks the values it puts on a Reefer or in
 * preferences. The packets cover zones, the miscellaneous and alarms packet in short and long
 * form, and the one-byte answer to a two-way command. One decoder serves every test.
 */
package com.dortanor.android.reefer.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dortanor.android.reefer.data.Reefer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packet rules the HMI over Bluetooth rests on. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReeferTest {

    private final BluetoothReefer decoder = new BluetoothReefer();

    /**
     * Casting keeps the low eight bits, so literals such as 0xC0 or 0xFF can be written as ints.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void zonePacketTemperaturesNoTemperatureAndInactiveZone() {
        // Zone 1 comes back active with set point -18.0 and discharge air 2.0; its FF 7F pair
        // comes back as the no-temperature value -99999.
        Reefer reefer = decoder.buildHMIZoneInfo(bytes(1, 0xC0, 0xFD, 0xFF, 0x7F, 0x40, 0x00, 2, 0), 1, new Reefer());
        assertTrue(reefer.isZone1Active());
        assertEquals(-18.0, reefer.getSetPoint1(), 0.001);
        assertEquals(-99999.0, reefer.getReturnAir1(), 0.001);
        assertEquals(2.0, reefer.getDischargeAir1(), 0.001);
        assertEquals(Integer.valueOf(2), reefer.getOperatingMode1());

        // The same Reefer is passed again, so zone 2 is written beside zone 1's values; here every
        // temperature pair is FF 7F.
        reefer = decoder.buildHMIZoneInfo(bytes(0, 0xFF, 0x7F, 0xFF, 0x7F, 0xFF, 0x7F, 0, 5), 2, reefer);
        assertFalse(reefer.isZone2Active());
        assertEquals(-99999.0, reefer.getSetPoint2(), 0.001);
        assertEquals(Integer.valueOf(5), reefer.getDoor2());
    }

    @Test
    public void miscPacketShortAndLong() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Three bytes give only the alarm count; fuel is written to preferences as -1, voltage is
        // -1, ambient is -99999 and two-way is off.
        Reefer reefer = decoder.buildMiscHMIAndAlarmsInfo(bytes(1, 200, 2), new Reefer(), prefs);
        assertEquals(2, reefer.getNumberOfAlarms());
        assertEquals(-1, prefs.getInt("fuelPercentage", 0));
        assertEquals(-1.0, reefer.getVoltage(), 0.001);
        assertEquals(-99999.0, reefer.getAmbientTemperature(), 0.001);
        assertFalse(reefer.isTouchTwoWay());

        reefer = decoder.buildMiscHMIAndAlarmsInfo(bytes(0, 55, 0, 1, 0x28, 0x05, 100, 0, 0x4C, 0x04, 0xD2, 0x04,
                0x80, 0x01, 65, 0, 3, 0, 0, 67), new Reefer(), prefs);
        // Fuel from the long form is stored in preferences, not on the Reefer.
        assertEquals(55, prefs.getInt("fuelPercentage", 0));
        assertEquals(13.2, reefer.getVoltage(), 0.001);
        assertEquals(1100, reefer.getEngineHours());
        assertEquals(12.0, reefer.getAmbientTemperature(), 0.001);
        assertEquals(Integer.valueOf(5), reefer.getReeferType());
        assertTrue(reefer.isOptisetPresent());
    }

    @Test
    public void twoWayAnswerByte() {
        // Returns true for an answer byte of 0 and false for 1.
        assertTrue(decoder.build2WayResponseFromBluetooth(bytes(0)));
        assertFalse(decoder.build2WayResponseFromBluetooth(bytes(1)));
    }
}
