// Stand-in for a reefer unit's Bluetooth LE interface (a device, so not rebuilt), on Robolectric's
// Bluetooth shadows. It shows up in a scan under its vehicle's name, serves the packets that
// BluetoothReefer decodes, encoded from its own state, applies the commands and set points
// written to it and answers them, and can raise an event or drop the link.
package com.dortanor.android.reefer.unit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dortanor.android.reefer.bluetooth.BluetoothLeService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ReeferUnit {

    /** The temperature word that means "no temperature". */
    public static final int NO_TEMP = 0x7FFF;
    private static final Map<ShadowBluetoothGatt, ReeferUnit> CONNECTED = new HashMap<ShadowBluetoothGatt, ReeferUnit>();

    /** One zone: active, set point, return and discharge air (°C, null for none), mode, door. */
    public static class Zone {
        public boolean active;
        public Double setPoint;
        public Double returnAir;
        public Double dischargeAir;
        public int opMode;
        public int door;

        Zone(boolean active, Double setPoint, Double returnAir, Double dischargeAir) {
            this.active = active;
            this.setPoint = setPoint;
            this.returnAir = returnAir;
            this.dischargeAir = dischargeAir;
        }
    }

    public final BluetoothDevice device;
    public int vehicleId;
    public long timestamp = 1717149600L;
    public double latitude = 53.35;
    public double longitude = -6.25;
    /** Controller code: 45 single temp trailer, 47 multi temp, 69 VP truck. */
    public int controllerType = 45;
    public int loggerId;
    public boolean powerOn = true;
    public final Zone[] zones = { new Zone(true, -18.0, -17.5, -19.0), new Zone(false, null, null, null),
            new Zone(false, null, null, null) };
    public final Double[] loggerSensors = { 2.5, null, null, null, null, null };
    public boolean cycleSentry = true;
    public int fuelPercent = 60;
    /** Alarms as {code, group, set by (a severity code), zone}. */
    public final List<int[]> alarms = new ArrayList<int[]>();
    public double voltage = 13.2;
    public int electricHours = 100;
    public int engineHours = 1100;
    public int totalHours = 1234;
    public Double ambient = 12.0;
    public int humidity = 65;
    public int telematicsMode = 3;
    /** -1 none, 64 or 67 a TouchPrint logger on port C. */
    public int loggerType = -1;
    /** Null when the unit has no Optiset. */
    public String optisetProfile;
    public double optisetMin;
    public double optisetMax;
    public boolean vpTruck;
    public int currentPowerSource = 1;
    public int batteryStateOfCharge = 76;
    public int batteryStateOfHealth = 91;
    public int estimatedAutonomy = 240;
    /** Null when no TouchPrint logger: else 6 sensors as {value word, type | zone << 4}. */
    public int[][] touchPrint;
    public boolean refuseCommands;
    /** The last command written: {code, user id, vehicle id}, or {2, zone, user id} for a set point. */
    public int[] lastCommand;

    private BluetoothGatt gatt;
    private BluetoothGattService service;
    /** True while a read or write waits for its answer: like Android's BluetoothGatt, one at a time. */
    private boolean busy;

    public ReeferUnit(String name, String address, int vehicleId) {
        this.vehicleId = vehicleId;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /** Lets the phone's next scan find the unit. */
    public void inRange() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        service = new BluetoothGattService(BluetoothLeService.REEFER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        List<UUID> reads = new ArrayList<UUID>(List.of(BluetoothLeService.GET_INFO, BluetoothLeService.ZONE1_INFO,
                BluetoothLeService.ZONE2_INFO, BluetoothLeService.ZONE3_INFO, BluetoothLeService.LOGGER_SENSOR_INFO,
                BluetoothLeService.MISC_HMI_INFO, BluetoothLeService.ALARM_INFO));
        if (optisetProfile != null) {
            reads.add(BluetoothLeService.OPTISET_INFO);
        }
        if (vpTruck) {
            reads.add(BluetoothLeService.DIESEL_VP_INFO);
        }
        if (touchPrint != null) {
            reads.add(BluetoothLeService.TOUCHPRINT_INFO);
        }
        for (UUID uuid : reads) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ));
        }
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        for (UUID uuid : new UUID[] { BluetoothLeService.EVENT, BluetoothLeService.COMMAND }) {
            BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            notifying.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifying);
            shadow.allowCharacteristicNotification(notifying);
        }
        shadow.addDiscoverableService(service);
        CONNECTED.put(shadow, this);
        later(() -> shadow.notifyConnection(device.getAddress()));
    }

    static ReeferUnit of(ShadowBluetoothGatt shadow) {
        return CONNECTED.get(shadow);
    }

    /** The radio answers later, on the main looper, as a real link would. */
    private static void later(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Starts one GATT operation, answered later; refused (false) while an earlier one has not been
     * answered yet, as Android refuses it. The next may start from the answer's callback.
     */
    private boolean start(Runnable answer) {
        if (busy) {
            return false;
        }
        busy = true;
        later(() -> {
            busy = false;
            answer.run();
        });
        return true;
    }

    /** Answers a read of one of the unit's characteristics with its current packet. */
    boolean read(BluetoothGattCharacteristic characteristic) {
        return start(() -> {
            characteristic.setValue(packet(characteristic.getUuid()));
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).readIncomingCharacteristic(characteristic);
        });
    }

    /** Takes a command or set point written to the unit, applies it and answers by notification. */
    boolean write(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue().clone();
        return start(() -> {
            ((ShadowBluetoothGatt) Shadow.extract(gatt)).writeIncomingCharacteristic(characteristic);
            boolean done = apply(value);
            characteristic.setValue(new byte[] { (byte) (done ? 0 : 1) });
            notify(characteristic);
        });
    }

    /** Takes a write of a notification's configuration descriptor and answers it. */
    boolean write(BluetoothGattDescriptor descriptor) {
        return start(() -> ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onDescriptorWrite(gatt,
                descriptor, BluetoothGatt.GATT_SUCCESS));
    }

    private void notify(BluetoothGattCharacteristic characteristic) {
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    private boolean apply(byte[] value) {
        if (value[0] == BluetoothLeService.SET_POINT) {
            lastCommand = new int[] { value[0], value[1], readInt(value, 2) };
            int zone = value[1] - 1;
            if (refuseCommands || zone < 0 || zone > 2 || !zones[zone].active) {
                return false;
            }
            zones[zone].setPoint = (double) (short) ((value[6] & 0xff) | (value[7] << 8)) / 32;
            return true;
        }
        lastCommand = new int[] { value[0], readInt(value, 1), readInt(value, 5) };
        if (refuseCommands || readInt(value, 5) != vehicleId) {
            return false;
        }
        switch (value[0]) {
        case 5:
            alarms.clear();
            return true;
        case 6:
            return true;
        case 7:
        case 13:
        case 14:
            Zone zone = zones[value[0] == 7 ? 0 : value[0] == 13 ? 1 : 2];
            zone.opMode = 1;
            return zone.active;
        case 9:
        case 10:
            cycleSentry = value[0] == 9;
            return true;
        case 17:
        case 18:
            powerOn = value[0] == 17;
            return true;
        default:
            return false;
        }
    }

    private static int readInt(byte[] value, int offset) {
        return (value[offset] & 0xff) | (value[offset + 1] & 0xff) << 8 | (value[offset + 2] & 0xff) << 16
                | value[offset + 3] << 24;
    }

    /** Sends an event notification: event id, zone, then the event's own bytes. */
    public void raiseEvent(int eventId, int zone, int... extra) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putInt(out, (int) timestamp);
        out.write(eventId);
        out.write(zone);
        for (int b : extra) {
            out.write(b);
        }
        BluetoothGattCharacteristic event = service.getCharacteristic(BluetoothLeService.EVENT);
        later(() -> {
            event.setValue(out.toByteArray());
            notify(event);
        });
    }

    /** The unit goes out of reach: the phone sees the link drop with the given GATT status. */
    public void dropLink(int status) {
        later(() -> shadowOf(device).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** Encodes the packet a characteristic serves, in the layout BluetoothReefer decodes. */
    byte[] packet(UUID uuid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (uuid.equals(BluetoothLeService.GET_INFO)) {
            out.write(1);
            putInt(out, vehicleId);
            putInt(out, (int) timestamp);
            putInt(out, (int) Math.round(longitude * 3600000));
            putInt(out, (int) Math.round(latitude * 3600000));
            out.write(controllerType);
            out.write(loggerId);
            out.write(powerOn ? 1 : 0);
        } else if (uuid.equals(BluetoothLeService.ZONE1_INFO) || uuid.equals(BluetoothLeService.ZONE2_INFO)
                || uuid.equals(BluetoothLeService.ZONE3_INFO)) {
            Zone zone = zones[uuid.equals(BluetoothLeService.ZONE1_INFO) ? 0 : uuid.equals(BluetoothLeService.ZONE2_INFO) ? 1 : 2];
            out.write(zone.active ? 1 : 0);
            putTemperature(out, zone.setPoint);
            putTemperature(out, zone.returnAir);
            putTemperature(out, zone.dischargeAir);
            out.write(zone.opMode);
            out.write(zone.door);
        } else if (uuid.equals(BluetoothLeService.LOGGER_SENSOR_INFO)) {
            for (Double sensor : loggerSensors) {
                putTemperature(out, sensor);
            }
        } else if (uuid.equals(BluetoothLeService.MISC_HMI_INFO)) {
            out.write(cycleSentry ? 1 : 0);
            out.write(fuelPercent);
            out.write(alarms.size());
            out.write(optisetProfile != null ? 1 : 0);
            putWord(out, (int) Math.round(voltage * 100));
            putWord(out, electricHours);
            putWord(out, engineHours);
            putWord(out, totalHours);
            putTemperature(out, ambient);
            putWord(out, humidity);
            out.write(telematicsMode);
            out.write(0);
            out.write(0);
            out.write(loggerType);
        } else if (uuid.equals(BluetoothLeService.ALARM_INFO)) {
            for (int[] alarm : alarms) {
                putWord(out, alarm[0]);
                out.write(alarm[1]);
                out.write(alarm[2]);
                out.write(alarm[3]);
            }
        } else if (uuid.equals(BluetoothLeService.OPTISET_INFO)) {
            byte[] name = optisetProfile.getBytes(StandardCharsets.US_ASCII);
            out.write(1);
            out.write(0);
            out.write(name.length);
            out.write(name, 0, name.length);
            putTemperature(out, optisetMin);
            putTemperature(out, optisetMax);
        } else if (uuid.equals(BluetoothLeService.DIESEL_VP_INFO)) {
            out.write(0);
            out.write(currentPowerSource);
            out.write(0);
            out.write(currentPowerSource);
            putWord(out, batteryStateOfCharge);
            putWord(out, batteryStateOfHealth);
            putWord(out, estimatedAutonomy);
        } else if (uuid.equals(BluetoothLeService.TOUCHPRINT_INFO)) {
            for (int[] sensor : touchPrint) {
                putWord(out, sensor[0]);
                out.write(sensor[1]);
            }
        }
        return out.toByteArray();
    }

    private static void putWord(ByteArrayOutputStream out, int word) {
        out.write(word);
        out.write(word >> 8);
    }

    private static void putInt(ByteArrayOutputStream out, int number) {
        putWord(out, number);
        putWord(out, number >> 16);
    }

    /** A temperature word: 1/32 °C, or 0x7FFF when there is none. */
    static void putTemperature(ByteArrayOutputStream out, Double celsius) {
        putWord(out, celsius == null ? NO_TEMP : (int) Math.round(celsius * 32));
    }
}
