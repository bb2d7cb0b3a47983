/*
 * Decodes binary Bluetooth messages from a refrigeration unit controller into fields of a Reefer
 * object, and for event messages also posts an Android notification. Each public build method
 * parses one message layout from the start of its buffer and writes the decoded values onto the
 * Reefer passed in, returning that same object; buildReeferFromBluetooth instead builds a new
 * Reefer from the vehicle ID. Multi-byte fields are little-endian, and most temperatures are
 * signed 16-bit counts of 1/32 degree where 32767 is replaced by Constants.NO_TEMP. Timestamps are
 * unsigned 32-bit seconds, turned into local date strings by parseLocalDateFromServer. The only
 * instance state is a constant, so one instance can decode any sequence of messages.
 */
package com.dortanor.android.reefer.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.dortanor.android.reefer.HMIActivity;
import com.dortanor.android.reefer.R;
import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.data.ReeferAlarm;
import com.dortanor.android.reefer.data.ReeferEvent;
import com.dortanor.android.reefer.data.TouchPrintData;
import com.dortanor.android.reefer.data.TouchPrintSensor;
import com.dortanor.android.reefer.data.TouchPrintSensorType;
import com.dortanor.android.reefer.data.VPTruck;
import com.dortanor.android.reefer.notification.receiver.NotificationDismissedReceiver;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Each method reads a buffer that starts at its own message payload. Methods that take a Reefer
 * update it in place, so passing one Reefer through successive calls gathers the fields of several
 * messages on it.
 */
public class BluetoothReefer {
    /**
     * Raw 16-bit value for a missing reading, the bytes FF 7F read little-endian (255 + 127*256 =
     * 32767). It is compared before the 1/32 scaling, so the marker is never shown as 1023.97
     * degrees.
     */
    private final int NO_TEMP_AVAILABLE = 32767;

    public BluetoothReefer(){

    }

    /**
     * Maps the controller type byte of the status message to a display name. The later put for key
     * 67 replaces the earlier one, so 67 resolves to "VP Truck". Codes not listed give null from
     * get, which buildReeferFromBluetooth treats as an unknown controller.
     */
    private static Hashtable<Integer, String> populateControllerType() {
        Hashtable<Integer, String> controllerType = new Hashtable<Integer, String>();

        controllerType.put(36, "HMI");
        controllerType.put(37, "SR2 ST Trailer");
        controllerType.put(39, "SR2 MultiZone");
        controllerType.put(45, "SR3 ST Trailer");
        controllerType.put(46, "SR3 ST Truck");
        controllerType.put(47, "SR3 MT Trailer");
        controllerType.put(48, "SR3 MT Truck");
        controllerType.put(53, "SR4 ST Trailer");
        controllerType.put(54, "SR4 ST Truck");
        controllerType.put(55, "SR4 MT Trailer");
        controllerType.put(56, "SR4 MT Truck");
        controllerType.put(60, "SR4-HMI");
        controllerType.put(61, "SR3 Cryo Trailer");
        controllerType.put(62, "SR3 Cryo Truck");
        controllerType.put(64, "VP Truck (DSR)");
        controllerType.put(67, "TouchPrint");
        controllerType.put(67,"VP Truck");
        controllerType.put(69,"VP Truck");
        controllerType.put(41,"SP Truck");

        return controllerType;
    }

    /**
     * Maps operating mode codes 0 to 128 to display names. Codes 44 to 127 have no label and 128
     * maps back to "Invalid", so get returns non-null for every code in that range.
     */
    private static Hashtable<Integer, String> populateOpMode() {
        Hashtable<Integer, String> opMode = new Hashtable<Integer, String>();

        opMode.put(0, "Invalid");
        opMode.put(1, "Cool");
        opMode.put(2, "Normal Null");
        opMode.put(3, "Heat");
        opMode.put(4, "Defrost");
        opMode.put(5, "Shutdown");
        opMode.put(6, "Lockout Cool");
        opMode.put(7, "Frozen Algorithm Cool");
        opMode.put(8, "Frozen Algorithm Null");
        opMode.put(9, "Pull Up");
        opMode.put(10, "Pull Down");
        opMode.put(11, "Stabilize");
        opMode.put(12, "Pump Down");
        opMode.put(13, "Overload Shutdown");
        opMode.put(14, "Disable Controller");
        opMode.put(15, "Long Pretrip");
        opMode.put(16, "Short Pretrip");
        opMode.put(17, "Normal");
        opMode.put(18, "Power Off");
        opMode.put(19, "Warm Restart");
        opMode.put(20, "Return Air Control");
        opMode.put(21, "Discharge Air Control");
        opMode.put(22, "Frozen Algorithm Control");
        opMode.put(23, "Disable Controller No Protects");
        opMode.put(24, "Frozen Algorithm Cool High");
        opMode.put(25, "Frozen Algorithm Cool Low");
        opMode.put(26, "Cool High");
        opMode.put(27, "Dual Scroll Compressor Check");
        opMode.put(28, "Remote Return Air Control");
        opMode.put(29, "Evaporator Control");
        opMode.put(30, "Sleep Mode");
        opMode.put(31, "Evacuation Mode");
        opMode.put(32, "Service Test Mode");
        opMode.put(33, "Relay Board Test");
        opMode.put(34, "Temperature Control");
        opMode.put(35, "Start");
        opMode.put(36, "Start");
        opMode.put(37, "EM Flash Load");
        opMode.put(38, "Zone not configured");
        opMode.put(39, "Countdown");
        opMode.put(40, "Conservative");
        opMode.put(41, "Profile Upload Mode");
        opMode.put(42, "Oil Priming");
        opMode.put(43, "Fuel Priming");
        opMode.put(44, "");
        opMode.put(45, "");
        opMode.put(46, "");
        opMode.put(47, "");
        opMode.put(48, "");
        opMode.put(49, "");
        opMode.put(50, "");
        opMode.put(51, "");
        opMode.put(52, "");
        opMode.put(53, "");
        opMode.put(54, "");
        opMode.put(55, "");
        opMode.put(56, "");
        opMode.put(57, "");
        opMode.put(58, "");
        opMode.put(59, "");
        opMode.put(60, "");
        opMode.put(61, "");
        opMode.put(62, "");
        opMode.put(63, "");
        opMode.put(64, "");
        opMode.put(65, "");
        opMode.put(66, "");
        opMode.put(67, "");
        opMode.put(68, "");
        opMode.put(69, "");
        opMode.put(70, "");
        opMode.put(71, "");
        opMode.put(72, "");
        opMode.put(73, "");
        opMode.put(74, "");
        opMode.put(75, "");
        opMode.put(76, "");
        opMode.put(77, "");
        opMode.put(78, "");
        opMode.put(79, "");
        opMode.put(80, "");
        opMode.put(81, "");
        opMode.put(82, "");
        opMode.put(83, "");
        opMode.put(84, "");
        opMode.put(85, "");
        opMode.put(86, "");
        opMode.put(87, "");
        opMode.put(88, "");
        opMode.put(89, "");
        opMode.put(90, "");
        opMode.put(91, "");
        opMode.put(92, "");
        opMode.put(93, "");
        opMode.put(94, "");
        opMode.put(95, "");
        opMode.put(96, "");
        opMode.put(97, "");
        opMode.put(98, "");
        opMode.put(99, "");
        opMode.put(100, "");
        opMode.put(101, "");
        opMode.put(102, "");
        opMode.put(103, "");
        opMode.put(104, "");
        opMode.put(105, "");
        opMode.put(106, "");
        opMode.put(107, "");
        opMode.put(108, "");
        opMode.put(109, "");
        opMode.put(110, "");
        opMode.put(111, "");
        opMode.put(112, "");
        opMode.put(113, "");
        opMode.put(114, "");
        opMode.put(115, "");
        opMode.put(116, "");
        opMode.put(117, "");
        opMode.put(118, "");
        opMode.put(119, "");
        opMode.put(120, "");
        opMode.put(121, "");
        opMode.put(122, "");
        opMode.put(123, "");
        opMode.put(124, "");
        opMode.put(125, "");
        opMode.put(126, "");
        opMode.put(127, "");
        opMode.put(128, "Invalid");

        return opMode;
    }

    /**
     * Reports whether a two-way command succeeded. The first byte is a status code where 0 means
     * success and any other value means failure. An empty buffer throws
     * ArrayIndexOutOfBoundsException rather than returning false.
     */
    public boolean build2WayResponseFromBluetooth(byte[] buffer){
        boolean result = false;

        Log.d("2Way Success or Failure", "2Way Success or Failure:"+(int)buffer[0]+"\n");
        if(buffer[0] == 0){
            result = true;
        }

        return result;
    }

    /**
     * Decodes the unit status message. Byte 0 is a version that is only logged, bytes 1 to 4 hold
     * the vehicle ID and 5 to 8 the timestamp, 9 to 12 and 13 to 16 hold longitude and latitude,
     * byte 17 the controller type, 18 the logger ID and 19 the power status. reeferToBuild is
     * returned only if the first block fails. Otherwise a new Reefer built from the vehicle ID is
     * filled and returned, so fields already on reeferToBuild are not carried over. A failure in
     * the second block keeps the fields that were set before it.
     */
    public Reefer buildReeferFromBluetooth(byte[] buffer, Context context, Reefer reeferToBuild) {

        Date dateToParse = new Date();
        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // The formatter works in UTC, so the string handed to parseLocalDateFromServer is the UTC
        // wall-clock time of the timestamp.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Hashtable<Integer, String> controllerType = new Hashtable<Integer, String>();
        Hashtable<Integer, String> opMode = new Hashtable<Integer, String>();

        controllerType = populateControllerType();
        opMode = populateOpMode();

        long timeInSeconds = 0;
        long timeInMillis = 0;
        String downloadDate = "";

        Reefer result = reeferToBuild;

        try {
            int version = (int) buffer[0];
            Log.d("Reefer Info", "version" + (version) + "\n");

            // Unsigned little-endian 32-bit ID. The top byte is widened to long before the shift,
            // so values at or above 2^31 stay positive: bytes 01 00 00 80 give 2147483649.
            long vehicleID = (buffer[1] & 0xFF) + ((buffer[2] & 0xFF) << 8) + ((buffer[3] & 0xFF) << 16) + ((long) (buffer[4] & 0xFF) << 24);
            Log.d("Reefer Info", "vehicleID" + vehicleID + "\n");

            result = new Reefer((int) vehicleID,"");
        } catch (Exception e) {

            e.printStackTrace();
            return result;
        }

        try {
            // Only the first four of the 64 slots ever hold data and the rest stay zero, so the
            // loop yields the unsigned little-endian seconds value of bytes 5 to 8. Shift counts
            // past 56 wrap in Java, but they only ever shift zero bytes.
            byte[] timestampBytes = new byte[64];
            timestampBytes[0] = buffer[5];
            timestampBytes[1] = buffer[6];
            timestampBytes[2] = buffer[7];
            timestampBytes[3] = buffer[8];
            timestampBytes[4] = 0;
            timestampBytes[5] = 0;
            timestampBytes[6] = 0;
            timestampBytes[7] = 0;

            for (int i = 0; i < timestampBytes.length; i++) {
                timeInSeconds += (((long) timestampBytes[i]) & 0xff) << (8 * i);
            }
            // Seconds to milliseconds: bytes 00 00 00 60 give 1610612736 seconds, which is
            // 1610612736000 ms.
            timeInMillis = timeInSeconds * 1000L;

            // Date errors are caught here. A bad timestamp leaves the download date unset, but
            // position, type and power are still decoded.
            try{
                dateToParse.setTime(timeInMillis);
                Log.d("Reefer Info","date format:"+formatter.format(dateToParse)+", to String:"+dateToParse.toString()+",for:"+timeInMillis+"\n");
                downloadDate = parseLocalDateFromServer(formatter.format(dateToParse),context);

                result.setDownloadDate(downloadDate);


                Log.d("Reefer Info","New date:"+downloadDate+", Old Date:"+dateToParse.toString()+",for:"+timeInMillis+"\n");

            }catch(Exception e){
                Log.d("Reefer Info","timestampFailed to parse date"+"\n");
            }

            // Forcing '.' as the decimal separator makes the formatted string parseable by
            // Double.valueOf in every locale. With a ',' separator, valueOf would throw and the
            // rest of this block would be skipped.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
            symbols.setDecimalSeparator('.');
            symbols.setGroupingSeparator(',');

            DecimalFormat myFormatter = new DecimalFormat("#.####", symbols);




            // The signed 32-bit raw value is divided by 3,600,000 and rounded to four decimals:
            // raw 180000000 gives 50.0 and raw -7200000 gives -2.0. The value is cast to float
            // before the division, which keeps about seven significant digits.
            double longitude = Double.valueOf(myFormatter.format((float) byteArrayGetLong(buffer[9], buffer[10], buffer[11], buffer[12]) / 3600000.0));

            result.setLongitude(longitude);
            Log.d("Reefer Info", "longitude" + String.format("%.4f", (float) longitude)  + "\n");


            double latitude = Double.valueOf(myFormatter.format((float) byteArrayGetLong(buffer[13], buffer[14], buffer[15], buffer[16]) / 3600000.0));
            result.setLatitude(latitude);

            Log.d("Reefer Info", "latitude" + String.format("%.4f", latitude)  + "\n");

            // The position string uses the device locale's number format, unlike the two numeric
            // fields, so it may show a comma as the decimal separator.
            DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());

            result.setPosition("long:" + df.format(longitude) + " lat:" + df.format(latitude));

            String controller = "";




            // The byte is signed, so codes above 127 look up negative keys. Those keys are absent
            // and give null.
            controller = controllerType.get((int) buffer[17]);

            Log.d("Reefer Info", "controllerType:" + controller + "\n");

            // Starts as single temperature. The checks below may change it to multi temperature,
            // VP truck or SP truck, and the later checks win.
            result.setReeferType(Reefer.SINGLE_TEMP);
            // With a TouchPrint logger on port C, two-way support depends only on a known,
            // non-empty controller name. Otherwise MT and Cryo controllers also make the unit
            // multi temperature. An unknown controller code turns two-way off in both branches.
            if (result.getPortCLogger() == Reefer.TOUCHPRINT_DSR_PORTC || result.getPortCLogger() == Reefer.TOUCHPRINT_PORTC) {

                if (!"".equalsIgnoreCase(controller) && controller != null) {
                    result.setTouchTwoWay(true);

                } else {
                    result.setTouchTwoWay(false);

                }
            } else {
                if (controller == null) {
                    result.setTouchTwoWay(false);
                } else if (controller.contains("MT") || controller.contains("Cryo")) {
                        result.setReeferType(Reefer.MULTI_TEMP);
                        result.setTouchTwoWay(true);
                } else {
                    result.setTouchTwoWay(true);
                }
            }

            // Checked after the branch above, so a VP Truck controller overrides a single or multi
            // temperature type.
            if(controller != null && controller.contains("VP Tru")){
                result.setReeferType(Constants.VP_TRUCK);
            }


            byte loggerID = buffer[18];

            Log.d("Reefer Info", "Logger ID" + (loggerID) + "\n");


            // A logger ID equal to Constants.SP_TRUCK overrides every type set earlier.
            if(loggerID == Constants.SP_TRUCK){
                result.setReeferType(Constants.SP_TRUCK);
            }




            byte powerStatus = buffer[19];
            // The raw byte is stored as is; only the log treats 1 as on.
            result.setPowerOn(powerStatus);
            Log.d("Reefer Info", "powerStatus" + (powerStatus == (byte)1?"ON":"OFF") + "\n");




        } catch (Exception e) {

            e.printStackTrace();
        }


        return result;
    }

    /**
     * Decodes one zone's 9-byte record. It holds an active flag, then set point, return air and
     * discharge air as signed 16-bit values in 1/32 degree, then the operating mode and door
     * state. Only zone numbers 1 to 3 are stored; any other zone number is decoded and logged but
     * leaves the Reefer unchanged.
     */
    public Reefer buildHMIZoneInfo(byte[] buffer, int zoneNumber, Reefer reefer) {

        byte active = buffer[0];
        float setPoint = 0.00F;
        float returnAir = 0.00F;
        float dischargeAir = 0.00F;
        byte opMode = 0;
        byte door = 0;
        String doorStatus = "-";

        // The high byte is not masked, so it carries the sign. Bytes C0 FF give 192 + (-256) =
        // -64, and -64/32 = -2.0 degrees. Bytes FF 7F give the 32767 marker.
        setPoint = ((buffer[1] & 0x00ff) + (buffer[2] << 8));
        if(setPoint == NO_TEMP_AVAILABLE){
            setPoint = Constants.NO_TEMP;
        }else {
            setPoint = setPoint/32;
        }



        returnAir = ((buffer[3] & 0x00ff) + (buffer[4] << 8));
        if(returnAir == NO_TEMP_AVAILABLE){
            returnAir = Constants.NO_TEMP;
        }else {
            returnAir = returnAir/32;
        }


        dischargeAir = ((buffer[5] & 0x00ff) + (buffer[6] << 8));
        if(dischargeAir == NO_TEMP_AVAILABLE){
            dischargeAir = Constants.NO_TEMP;

        }else {
            dischargeAir = dischargeAir/32;
        }

        opMode = buffer[7];

        door = buffer[8];
        // Door codes other than 0 and 1 leave the Reefer's door flags untouched and the logged
        // status as "-". The raw code is still stored for the zone below.
        if (door == 0) {
            doorStatus = "Closed";
            reefer.setDoorOpen(false);
            reefer.setDoorReturned(true);
        } else if (door == 1) {
            doorStatus = "Open";
            reefer.setDoorOpen(true);
            reefer.setDoorReturned(true);
        }


        Log.d("Zone Info", "Zone" + zoneNumber + ", Active:" + (active) + "\n");
        Log.d("Zone Info", "Setpoint" + String.format("%2.2f", setPoint) + "\n");
        Log.d("Zone Info", "Return Air" + String.format("%2.2f", returnAir) + "\n");
        Log.d("Zone Info", "Discharge Air" + String.format("%2.2f", dischargeAir) + "\n");
        Log.d("Zone Info", "Op Mode" + (opMode ) + "\n");
        Log.d("Zone Info", "Door For:" + zoneNumber + ",:" + doorStatus + ", is returning:" + (door) + ":\n");

        if (zoneNumber == 1) {
            reefer.setSetPoint1((double) setPoint);
            reefer.setDischargeAir1(dischargeAir);
            reefer.setReturnAir1(returnAir);
            reefer.setDoor1((int)door);
            reefer.setOperatingMode1((int) opMode);
            reefer.setZone1Active(active == 1?true:false);
        } else if (zoneNumber == 2) {
            reefer.setSetPoint2((double) setPoint);
            reefer.setDischargeAir2(dischargeAir);
            reefer.setReturnAir2(returnAir);
            reefer.setDoor2((int)door);
            reefer.setOperatingMode2((int) opMode);
            reefer.setZone2Active(active == 1?true:false);
        } else if (zoneNumber == 3) {
            reefer.setSetPoint3((double) setPoint);
            reefer.setDischargeAir3(dischargeAir);
            reefer.setReturnAir3(returnAir);
            reefer.setDoor3((int)door);
            reefer.setOperatingMode3((int) opMode);
            reefer.setZone3Active(active == 1?true:false);
        }

        return reefer;
    }

    /**
     * Reads six consecutive 2-byte signed values from bytes 0 to 11 into independent sensors 1 to
     * 6 in order. Each is scaled by 1/32, or replaced by Constants.NO_TEMP when it equals the
     * marker.
     */
    public Reefer buildLoggerSensorInfo(byte[] buffer, Reefer reefer) {
        float[] loggerSensorData = new float[6];
        int counter = 0;
        for (int i = 0; i < 6; i++) {

            loggerSensorData[i] = (buffer[counter] & 0x00ff) + (buffer[counter + 1] << 8);
            counter += 2;
            if (loggerSensorData[i] == NO_TEMP_AVAILABLE) {
                loggerSensorData[i] = Constants.NO_TEMP;

                Log.d("Logger Info", "loggerSensor" + (i + 1) + " Not Available");
            } else {
                loggerSensorData[i] = loggerSensorData[i]/32;

                Log.d("Logger Info", "loggerSensor" + (i + 1) + ", " + String.format("%2.2f",loggerSensorData[i]) + "\n");

            }

        }

        reefer.setIndependentSensor1(loggerSensorData[0]);
        reefer.setIndependentSensor2(loggerSensorData[1]);
        reefer.setIndependentSensor3(loggerSensorData[2]);
        reefer.setIndependentSensor4(loggerSensorData[3]);
        reefer.setIndependentSensor5(loggerSensorData[4]);
        reefer.setIndependentSensor6(loggerSensorData[5]);
        return reefer;
    }

    /**
     * Decodes the miscellaneous status message. A buffer of at most 3 bytes carries only cycle
     * mode, fuel and alarm count, and the extended fields get fallback values: -1,
     * Constants.NO_TEMP, no Optiset and no two-way. A longer buffer must reach at least index 19.
     * In both cases the current alarm list is replaced by an empty list, and the fuel value is
     * also saved in preferences under "fuelPercentage".
     */
    public Reefer buildMiscHMIAndAlarmsInfo(byte[] buffer, Reefer reefer,SharedPreferences pref) {

        // Any length over 3 selects the full layout. A buffer of 4 to 19 bytes therefore throws
        // ArrayIndexOutOfBoundsException partway through, after the earlier fields are already
        // set.
        int numberOfBytesToCheck = buffer.length>3?3:1;
        int fuelPercentage = 0;
        float voltage = 0.00F;
        int ElectricHours = 0;
        int EngineHours = 0;
        int TotalHours = 0;
        float AmbientTemperature = 0.00F;
        float humidity = 0.00F;
        int cycle = 0;
        int accessory1 = 0;
        int accessory2 = 0;
        int loggerType = 0;
        int numberOfAlarms = 0;
        byte optiByte = -1;


        // The raw cycle byte is stored as is; only the log treats 1 as CycleSentry.
        cycle = buffer[0];
        reefer.setCycleSentry(cycle);
        Log.d("Misc Info", "cycleSentry" + (cycle == (byte)1?"CycleSentry":"Continuous") + "\n");


        // Read as a signed byte, so values run from -128 to 127. Readings from 0 to 100 are stored
        // as percentages, and every other value is stored as -1.
        fuelPercentage = buffer[1];

        if (fuelPercentage >= 0 && fuelPercentage <= 100) {
            Log.d("Misc Info", "fuel Percentage" + (fuelPercentage) + "\n");
            reefer.setFuelRemaining((double)fuelPercentage);
        } else if (fuelPercentage == 0xfe) {
            Log.d("Misc Info", "fuel PercentageNot Available" + "\n");
            fuelPercentage = -1;
            reefer.setFuelRemaining(-1);

        } else {
            Log.d("Misc Info", "Fuel PercentageSensor Issue" + "\n");
            fuelPercentage = -1;
            reefer.setFuelRemaining((double)fuelPercentage);


        }

        // commit() writes synchronously, so the saved value can be read from the preferences as
        // soon as this returns.
        pref.edit().putInt("fuelPercentage", fuelPercentage).commit();
        numberOfAlarms = buffer[2];

        // Emptied here. buildAlarmData later replaces the list with records decoded from a count
        // it is given.
        reefer.setCurrentAlarms(new ArrayList<ReeferAlarm>());
        Log.d("Misc Info", "Number Of Alarms" + (numberOfAlarms) + "\n");
        reefer.setNumberOfAlarms(numberOfAlarms);



        if(numberOfBytesToCheck ==  3) {
            optiByte = buffer[3];
            reefer.setOptisetPresent(false);

            if (optiByte == 1) {
                reefer.setOptisetPresent(true);

            }

            // Units of 1/100: bytes 4C 05 give 76 + 5*256 = 1356, stored as 13.56.
            voltage = ((buffer[4] & 0x00ff) + (buffer[5] << 8));

            voltage = voltage / 100;

            reefer.setVoltage(voltage);


            // Hour counters are signed 16-bit little-endian values, so they span -32768 to 32767.
            ElectricHours = ((buffer[6] & 0x00ff) + (buffer[7] << 8));

            reefer.setElectricHours(ElectricHours);


            EngineHours = ((buffer[8] & 0x00ff) + (buffer[9] << 8));

            reefer.setEngineHours(EngineHours);
            TotalHours = ((buffer[10] & 0x00ff) + (buffer[11] << 8));

            reefer.setTotalHours(TotalHours);
            AmbientTemperature = ((buffer[12] & 0x00ff) + (buffer[13] << 8));
            if(AmbientTemperature == NO_TEMP_AVAILABLE){
                reefer.setAmbientTemperature(Constants.NO_TEMP);
            }else {
                AmbientTemperature = AmbientTemperature/32;
                reefer.setAmbientTemperature(AmbientTemperature);
            }


            // Humidity is a count with the same 32767 marker. A marker value is replaced by -0.1
            // through a format and parse with the same pattern. What is stored is Math.round of
            // the result.
            humidity = ((buffer[14] & 0x00ff) + (buffer[15] << 8));

            if(humidity == NO_TEMP_AVAILABLE){
                try {
                    DecimalFormat form = new DecimalFormat("0.0");
                    String thisHum = form.format(-0.1f);
                    humidity = form.parse(thisHum).floatValue();


                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            reefer.setHumidity((double)Math.round(humidity));


            byte telematicMode = buffer[16];
            reefer.setTelematicsMode(telematicMode);

            accessory1 = buffer[17];

            accessory2 = buffer[18];


            loggerType = buffer[19];

            // Only -1 and the two TouchPrint codes change the port C logger, and a TouchPrint
            // logger also sets the reefer type to 5. Any other code leaves the previous port C
            // value in place.
            if (loggerType == -1) {
                reefer.setPortCLogger(-1);
            } else if (loggerType == Reefer.TOUCHPRINT_PORTC) {
                reefer.setPortCLogger(Reefer.TOUCHPRINT_PORTC);
                reefer.setReeferType(5);
            } else if (loggerType == Reefer.TOUCHPRINT_DSR_PORTC) {
                reefer.setReeferType(5);
                reefer.setPortCLogger(Reefer.TOUCHPRINT_DSR_PORTC);
            }
        } else{
            // Short buffers reset these fields, so values from an earlier long message do not stay
            // on the Reefer.
            reefer.setVoltage(-1);
            reefer.setElectricHours(-1);
            reefer.setEngineHours(-1);
            reefer.setOptisetPresent(false);
            reefer.setHumidity(-0.1f);
            reefer.setAmbientTemperature(Constants.NO_TEMP);
            reefer.setPortCLogger(-1);
            reefer.setTouchTwoWay(false);
        }
        return reefer;
    }


    /**
     * Decodes numberOfAlarms consecutive records and replaces the alarm list with them. The
     * records carry no time, so each alarm is stamped with the time of decoding, formatted in the
     * device's default time zone. The buffer must hold at least 5 × numberOfAlarms bytes. A count
     * of zero or less gives an empty list.
     */
    public Reefer buildAlarmData(byte[] buffer, int numberOfAlarms, Reefer reefer) {
        Date dateToParse = new Date();
        DateFormat formatter = new SimpleDateFormat("EEE, MMM d, yyyy hh:mm:ss a z");
        int counter = 0;
        List<ReeferAlarm> currentAlarms = new ArrayList<ReeferAlarm>();
        Log.d("Misc Info", "Number Of Alarms in GETALARM: " + (numberOfAlarms) + "\n");


        // Each alarm takes 5 bytes: code (2), group, set by, zone
        for (int i = 0; i < numberOfAlarms; i++) {

            // The alarm code is a signed 16-bit little-endian value: bytes 0A 00 give code 10, and
            // codes above 32767 come out negative.
            int alarmCode = (buffer[counter] & 0x00ff) + (buffer[counter + 1] << 8);
            counter += 2;
            byte alarmGroup = (buffer[counter]);
            counter++;

            byte alarmSetby = (buffer[counter]);
            counter++;

            byte zoneAlarm = (buffer[counter]);
            counter++;


            currentAlarms.add(new ReeferAlarm(alarmGroup, alarmCode, zoneAlarm, alarmSetby, formatter.format(dateToParse)));

        }

        reefer.setCurrentAlarms(currentAlarms);

        return reefer;
    }

    /**
     * Decodes one event. Bytes 0 to 3 are the event time in unsigned seconds, byte 4 is the event
     * ID, and the meaning of bytes from 6 on depends on the ID. It builds a multi-line event text
     * and a shorter notification text. When the "bluetoothNotifications" preference is on (default
     * true), it vibrates, posts a notification and stores the event on the Reefer. With the
     * preference off, the Reefer is returned unchanged.
     */
    public Reefer buildEventData(byte[] buffer, Reefer reefer, Context context){
        Date dateToParse = new Date();
        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        long timeInSeconds = 0;
        long timeInMillis = 0;
        String eventDate = "";

        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Same timestamp assembly as in buildReeferFromBluetooth: only the first four slots are
        // non-zero, giving unsigned little-endian seconds.
        byte[] timestampBytes = new byte[64];
        timestampBytes[0] = buffer[0];
        timestampBytes[1] = buffer[1];
        timestampBytes[2] = buffer[2];
        timestampBytes[3] = buffer[3];
        timestampBytes[4] = 0;
        timestampBytes[5] = 0;
        timestampBytes[6] = 0;
        timestampBytes[7] = 0;

        for (int i = 0; i < timestampBytes.length; i++) {
            timeInSeconds += (((long) timestampBytes[i]) & 0xff) << (8 * i);
        }
        timeInMillis = timeInSeconds * 1000L;

        // A date failure is only logged. eventDate then stays empty, so both texts begin with "On
        // " and no date.
        try{
            dateToParse.setTime(timeInMillis);
            Log.d("Event Info","date format:"+formatter.format(dateToParse)+", to String:"+dateToParse.toString()+",for:"+timeInMillis+"\n");
            eventDate = parseLocalDateFromServer(formatter.format(dateToParse),context);

        }catch(Exception e){
            Log.d("Event Info","timestampFailed to parse date"+"\n");
        }

        ReeferEvent newEvent = new ReeferEvent();

        byte eventID = buffer[4];
        byte headerZoneID = buffer[5];
        byte zoneID = 0;
        StringBuilder sb2 = new StringBuilder();
        StringBuilder notificationMessage = new StringBuilder();


        sb2.append("On "+eventDate+"\n");
        notificationMessage.append("On "+eventDate+"\n");
        newEvent.setEventID(eventID);
        // Event IDs not listed here add nothing after the date line, but they are still notified
        // and stored.
        switch(eventID){
            case 2:
                sb2.append("Controller On");
                notificationMessage.append("Controller On");
                break;
            case 3:
                sb2.append("Controller Off");
                notificationMessage.append("Controller Off");

                break;
            case 4:
                zoneID = buffer[6];
                sb2.append("Door "+zoneID+"\n");
                sb2.append("was Opened");
                notificationMessage.append("Door "+zoneID+" was Opened");

                newEvent.setZone(zoneID);
                break;
            case 5:
                zoneID = buffer[6];

                sb2.append("Door "+zoneID+"\n");
                sb2.append("was Closed");
                notificationMessage.append("Door "+zoneID+" was Closed");

                newEvent.setZone(zoneID);
                break;
            case 8:
                sb2.append("Cycle Sentry Mode was initiated for Unit"+"\n");
                notificationMessage.append("Cycle Sentry Mode initiated for Unit");

                break;
            case 9:
                sb2.append("Continuous Mode was initiated for Unit"+"\n");
                notificationMessage.append("Continuous Mode initiated for Unit");

                break;
            case 10:
                zoneID = buffer[6];
                // Set points are signed 16-bit values in 1/32 degree, rounded to whole degrees:
                // bytes A0 00 give 160/32 = 5.
                float oldValue = (buffer[7] & 0xFF) + (buffer[8] << 8);
                float newValue = (buffer[9] & 0xFF) + (buffer[10] << 8);
                oldValue = Math.round(oldValue/32);
                newValue = Math.round(newValue/32);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String temperatureSettingString = prefs.getString("tempSetting","C");

                // With the Fahrenheit setting, the rounded Celsius values are converted and
                // rounded again: 5 becomes round(5*1.8 + 32) = 41.
                if(temperatureSettingString.equals("F")){
                    oldValue = Long.valueOf(Math.round(oldValue*1.8+32)).intValue();
                    newValue = Long.valueOf(Math.round(newValue*1.8+32)).intValue();

                }

                sb2.append("SetPoint "+zoneID+" was changed"+"\n");
                sb2.append("Old Value "+oldValue+"\n");
                sb2.append("New Value "+newValue+"\n");
                notificationMessage.append("SetPoint "+zoneID+" changed, Old:"+oldValue+" New:"+newValue);
                newEvent.setZone(zoneID);
                newEvent.setOldSetPoint(oldValue);
                newEvent.setNewSetPoint(newValue);

                break;
            case 15:
                byte oldFuelValue = buffer[6];
                byte newFuelValue = buffer[7];
                // The fuel levels are single signed bytes. The next two bytes form a signed 16-bit
                // value that is stored as the fuel change time.
                int fuelDrop = (buffer[8] & 0xFF) + (buffer[9] << 8);
                newEvent.setOldFuel(oldFuelValue);
                newEvent.setNewFuel(newFuelValue);
                newEvent.setTimeFuel(fuelDrop);
                sb2.append("Sudden Fuel Change "+"\n");
                sb2.append("Old Value "+(oldFuelValue)+"\n");
                sb2.append("New Value "+(newFuelValue)+"\n");
                notificationMessage.append("Fuel Change, Old:"+(int)oldFuelValue+" New:"+(int)newFuelValue);

                break;
        }


        Log.d("Event Info", "EventID" + (eventID ) + "\n");
        Log.d("Event Info", "ZoneID" + (zoneID ) + "\n");
        Log.d("Event Info", "Date" + (eventDate) + "\n");

        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bluetoothNotifications",true)){
            Intent notificationIntent = new Intent(context, HMIActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The event time in milliseconds, narrowed to int, serves as the request code of both
            // pending intents and as the notification ID. Events with different times therefore
            // get separate notifications, and the dismiss broadcast can name the one removed.
            PendingIntent intent = PendingIntent.getActivity(context, (int) timeInMillis, notificationIntent, 0);
            Intent notitifcationCancelIntent = new Intent(context,NotificationDismissedReceiver.class);
            notitifcationCancelIntent.putExtra("com.dortanor.android.reefer.notificationId", (int)timeInMillis);

            PendingIntent dismissIntent = PendingIntent.getBroadcast(context, (int) timeInMillis,
                    notitifcationCancelIntent,0);

            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle("TKReefer Event")
                    .setStyle(new Notification.BigTextStyle().bigText(notificationMessage.toString()))
                    .setContentText(notificationMessage.toString())
                    .setSmallIcon(R.drawable.app_icon)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setVibrate(new long[]{2000, 2000})
                    .setContentIntent(intent)
                    .setDeleteIntent(dismissIntent);
            Notification notification = null;
            notification = builder.build();
            // FLAG_ONGOING_EVENT keeps the notification from being swiped away, while
            // FLAG_AUTO_CANCEL removes it when it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Vibrates directly for 2 seconds, on top of the notification's own vibration pattern.
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(2000);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify((int)timeInMillis, notification);
            newEvent.setMessage(sb2.toString());
            // The date stored on the event is the millisecond time narrowed to int and written as
            // a decimal string, not the formatted eventDate.
            newEvent.setDate(Integer.toString(((int)timeInMillis)));

            reefer.setCurrentEvent(newEvent);
        }


        return reefer;
    }

    /**
     * Turns each pair of hex digits into the char with that code, so "4142" gives "AB". A trailing
     * single digit is ignored because the loop stops before it. Non-hex characters throw
     * NumberFormatException.
     */
    private String convertHexToString(String hex) {

        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length() - 1; i += 2) {

            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char) decimal);

            temp.append(decimal);
        }

        return sb.toString();
    }

    /**
     * Decodes the Optiset profile message. Byte 0 is the version, byte 1 the action and byte 2 the
     * profile name length n, followed by n name bytes and then the minimum and maximum set points
     * as signed 16-bit values in 1/32 degree. The name bytes go to hex and back, so each byte
     * becomes the char with its unsigned value, 0 to 255.
     */
    public Reefer buildOptisetData(byte[] buffer,Reefer reefer){
        final char[] hexArray = "0123456789ABCDEF".toCharArray();

        int version = buffer[0];
        int action = buffer[1];

        // The length is signed, so values above 127 read as negative and the array allocation
        // below throws NegativeArraySizeException. A length of 0 gives an empty profile name, and
        // the set points are then read from byte 3.
        byte length  = buffer[2];

        char[] hexChars = new char[length * 2];
        String currentProfile = "";

        int offset = 3;

        for(int i = 0; i < length; i++){
            // The high nibble goes to the even slot and the low nibble to the odd one, so byte
            // 0x4F becomes "4F".
            int v = buffer[offset+i] & 0xFF;
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
            hexChars[i * 2] = hexArray[v >>> 4];
        }

        String bufferText = new String(hexChars);

        currentProfile = convertHexToString(bufferText);
        // Moves past the name, so the two set points are read from bytes 3+n to 6+n.
        offset = offset+length;



        float currentMinSetPoint =(buffer[offset] & 0x00ff) + (buffer[offset+1] << 8);
        offset+=2;

        if(currentMinSetPoint == NO_TEMP_AVAILABLE){
            currentMinSetPoint = Constants.NO_TEMP;
        }else{
            currentMinSetPoint = currentMinSetPoint/32;
        }

        float currentMaxSetPoint =(buffer[offset] & 0x00ff) + (buffer[offset+1] << 8);
        offset+=2;

        if(currentMaxSetPoint == NO_TEMP_AVAILABLE){
            currentMaxSetPoint = Constants.NO_TEMP;
        }else{
            currentMaxSetPoint = currentMaxSetPoint/32;
        }

        reefer.setOptisetProfile(currentProfile);
        reefer.setOptisetMax(currentMaxSetPoint);
        reefer.setOptisetMin(currentMinSetPoint);

        return reefer;
    }

    /**
     * Decodes the VP truck message. Only when the buffer is longer than 4 bytes does byte 3 set
     * the power source, which also marks the reefer as a VP truck. Bytes 4 to 9 hold battery state
     * of charge, battery state of health and estimated autonomy as signed 16-bit values. Fields
     * that are not present stay -99, and maintenance hours are always set to -99. An existing
     * VPTruck on the Reefer is updated in place.
     */
    public Reefer buildDieselVPData(byte[] buffer, Reefer reefer){
        byte maintenanceDue = buffer[0];
        byte powerSource = buffer[1];
        byte engineMAlfunction = buffer[2];
        byte currentPowerSource = buffer[3];
        int batteryStateOfCharge = -99;
        int batteryStateOfHealth = -99;
        int estimatedAutonomy = -99;

        VPTruck vpTruckData = reefer.getVpTruckData();

        if(vpTruckData == null){
            vpTruckData = new VPTruck();
        }


        if(buffer.length>4){
            // A buffer of 5 to 9 bytes stops at the first missing byte and keeps the values
            // assigned before it: 7 bytes set the state of charge only.
            try {
                batteryStateOfCharge = (buffer[4] & 0x00ff) + (buffer[5] << 8);
                batteryStateOfHealth = (buffer[6] & 0x00ff) + (buffer[7] << 8);
                estimatedAutonomy = (buffer[8] & 0x00ff) + (buffer[9] << 8);
            }catch(ArrayIndexOutOfBoundsException e){
                Log.v("VPTrucK","NO VP Data");
            }
            // Power source codes other than 0 and 1 leave a single space as the source.
            vpTruckData.setPowerSource(" ");
            if(currentPowerSource == (byte)0){
                vpTruckData.setPowerSource("Diesel");
            }else if(currentPowerSource == (byte)1){
                vpTruckData.setPowerSource("Electric");
            }
            reefer.setReeferType(Constants.VP_TRUCK);

        }
        vpTruckData.setEstimatedAutonomy(estimatedAutonomy);
        vpTruckData.setBatteryStateOfHealth(batteryStateOfHealth);
        vpTruckData.setBatteryStateOfCharge(batteryStateOfCharge);
        vpTruckData.setMaintenanceHours(-99);
        reefer.setVpTruckData(vpTruckData);
        return reefer;
    }

    /**
     * Decodes six 3-byte TouchPrint sensor records from bytes 0 to 17. Each is a signed 16-bit
     * value followed by a byte whose low nibble is the sensor type and high nibble the zone. Type
     * 0 is temperature in 1/32 degree, type 1 is humidity in 1/10 percent stored on the Reefer,
     * and type 2 is a door state that updates the Reefer's door flags. Only type 0 records fill
     * the sensor placed in their slot; records of other types store an empty TouchPrintSensor.
     */
    public Reefer buildTouchPrintData(byte[] buffer, Reefer reefer){
        TouchPrintData touchPrintData = new TouchPrintData();
        int counter = 0;
        TouchPrintSensor sensor = new TouchPrintSensor();

        Log.v("TOUCHPRINT DATA ->",String.valueOf(buffer.length));

        for(int i = 0; i < 6;i++){
            double value;
            value = (buffer[counter] & 0x00ff) + (buffer[counter+1] << 8);
            counter+=2;
            byte typeByte = buffer[counter];
            int sensorType = typeByte&0x0f;
            // The shift keeps the sign of the byte: 0x21 gives type 1 in zone 2, while 0xF0 gives
            // zone -1.
            int zone = typeByte>>4;

            TouchPrintSensorType type = TouchPrintSensorType.lookup(sensorType);



            if(sensorType == 0) {
                if (value == NO_TEMP_AVAILABLE) {
                    value = Constants.NO_TEMP;
                } else {
                    value = (float) (value / 32);
                }

            }else if(sensorType == 2){
                // A reading of 1 sets the door open. A 0 writes closed only when the flag is
                // already clear, so this method never clears an open flag set earlier, whether by
                // a previous record in this loop or by an earlier call.
                if(value == 1.0){
                    reefer.setDoorOpen(true);
                }else if(value == 0.0 && reefer.isDoorOpen() == false){
                    reefer.setDoorOpen(false);
                }
                reefer.setDoorReturned(true);

            }else if(sensorType == 1){
                if(value == NO_TEMP_AVAILABLE){
                    value = Constants.NO_TEMP;
                }else {

                    // Scaled by 1/10 and rounded to one decimal through a format and parse in the
                    // default locale: raw 655 gives 65.5. A parse failure stores Constants.NO_TEMP
                    // as the humidity. A marker value leaves the stored humidity as it was.
                    value = (float) (value / 10);
                    try{
                        DecimalFormat df = new DecimalFormat("0.0");
                        String thisHum = df.format(value);
                        value = df.parse(thisHum).doubleValue();
                    }catch(ParseException e){
                        e.printStackTrace();
                        value = Constants.NO_TEMP;
                    }

                    reefer.setHumidity(value);
                }
            }

            if(sensorType == 0){

                sensor.setSensorType(sensorType);
                sensor.setType(TouchPrintSensorType.TEMPERATURE);
                sensor.setValue(value);
                sensor.setZone(zone);
            }


            // Skips the type byte, so each record starts 3 bytes after the last.
            counter++;
            switch(i){
                case 0:
                    touchPrintData.setSensor1(sensor);
                    break;
                case 1:
                    touchPrintData.setSensor2(sensor);
                    break;
                case 2:
                    touchPrintData.setSensor3(sensor);
                    break;
                case 3:
                    touchPrintData.setSensor4(sensor);
                    break;
                case 4:
                    touchPrintData.setSensor5(sensor);
                    break;
                case 5:
                    touchPrintData.setSensor6(sensor);
                    break;
                default:
                    break;
            }

            // A fresh sensor for each record keeps the six slots from sharing one object.
            sensor = new TouchPrintSensor();
        }
        reefer.setTouchPrintData(touchPrintData);
        return reefer;
    }


    /**
     * Converts a UTC wall-clock string in dd/MM/yyyy HH:mm:ss form into local date and time, using
     * the device's date and time formats. It parses the string as local time, which yields an
     * instant shifted back by the zone offset, then adds the offset back and formats in the
     * default zone. In a UTC+2 zone, 12:00:00 UTC parses to 10:00 UTC, becomes 12:00 UTC, and
     * prints as 14:00. If parsing fails, localDate stays null and getTime throws
     * NullPointerException, which both callers catch.
     */
    private static String parseLocalDateFromServer(String date,Context context) {

        //Get System Timezone / Language / Locale infomation
        TimeZone timeZone = TimeZone.getDefault();
        Locale myLocale = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        sdf.setTimeZone(timeZone);
        Date localDate = null;
        try {
            localDate = sdf.parse(date);
            Log.v("localDownloadDate ->", localDate.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }


        Calendar c = new GregorianCalendar();
        // Offset from UTC in milliseconds, including daylight saving, at the parsed instant.
        Integer hour = TimeZone.getDefault().getOffset(localDate.getTime());
        c.setTimeInMillis(localDate.getTime() + hour);
        Context mContext = context;
        java.text.DateFormat dateInstance = android.text.format.DateFormat.getDateFormat(mContext);
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        dateInstance.setCalendar(c);
        dateInstance.setTimeZone(TimeZone.getDefault());
        dateFormat.setCalendar(c);
        dateFormat.setTimeZone(TimeZone.getDefault());

        // Date and time are formatted separately in the user's chosen styles and joined with a
        // space.
        return dateInstance.format(c.getTime())+" "+dateFormat.format(c.getTime());

    }

    // Little-endian 32-bit value, sign-extended to long
    private static long byteArrayGetLong(final byte byte0, final byte byte1, final byte byte2, final byte byte3) {
        // The masks keep the lower three bytes unsigned, while byte3 << 24 is an int that widens
        // with its sign. Bytes 00 00 00 80 give -2147483648, and 40 42 0F 00 give 1000000.
        return ((byte0 & 0xFFl)) | ((byte1 << 8) & 0xFFFFl) | ((byte2 << 16) & 0xFFFFFFl) | ((byte3 << 24)) ;
    }

}
