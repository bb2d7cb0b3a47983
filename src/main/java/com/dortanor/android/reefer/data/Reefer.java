/*
 * Serializable holder for one vehicle's reefer state: identity, location, per-zone air and
 * setpoint readings, doors, fuel, alarms, independent sensors, hour counters and several attached
 * data objects. Apart from the constructors it is only getters and setters that store and return
 * each field as given, with no validation and no derived values. Boxed fields start as null and
 * primitive ones as zero or false until set, so callers must check a boxed field before unboxing
 * it. Only the constructors taking an id and a name create an alarm list; the no-argument one
 * leaves it null.
 */
package com.dortanor.android.reefer.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <h1>Reefer Data Object</h1>
 *
 * Holds the data of a reefer vehicle.
 *
 */

public class Reefer implements Serializable {
	
	/**
	 * Two groups of int codes share a range: SINGLE_TEMP, MULTI_TEMP, SINGLE_TEMPUTRAC,
	 * MULTI_TEMPUTRAC and TOUCHPRINT run 0 to 4, while NA_MODE through IBOX_QUALCOMM_MODE run 1 to
	 * 5, so the same int, for example 1, means MULTI_TEMP in one group and NA_MODE in the other;
	 * compare a field only with the group meant for it.
	 */
	public static final int SINGLE_TEMP=0;
	public static final int NA_MODE=1;
	public static final int QUIET_MODE=2;
	public static final int TRACKING_MODE=3;
	public static final int IBOX_MODE=4;
	public static final int IBOX_QUALCOMM_MODE=5;
	public static final int MULTI_TEMP=1;
	public static final int SINGLE_TEMPUTRAC=2;
	public static final int MULTI_TEMPUTRAC=3;
	public static final int TOUCHPRINT=4;
	/**
	 * Fixed version id for Java serialization; changing it makes data written under the old value
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 4374872624197643035L;

	public static final int TOUCHPRINT_DSR_PORTC=64;
	
	public static final int TOUCHPRINT_PORTC=67;
	
	/**
	 * Null after the no-argument constructor; the id-and-name constructors replace it with an
	 * empty ArrayList.
	 */
	private List<ReeferAlarm> currentAlarms = null;
	private String tempType;
	private String position;
	
	private int vehicleId;
	private String vehicleName;
	private int powerOn;
	private String vehicleType;
	private String downloadDate;
	private double latitude;
	private double longitude;
	private double dischargeAir1;
	private double dischargeAir2;
	private double dischargeAir3;
	/**
	 * Boxed Double unlike the discharge and return air readings, so a setpoint can be absent
	 * (null) while an air reading that was never set reads 0.0.
	 */
	private Double setPoint1;
	private Double setPoint2;
	private Double setPoint3;
	
	private double returnAir1;
	private double returnAir2;
	private double returnAir3;
	private double fuelRemaining;
	
	/**
	 * Boxed Integer fields start as null; unboxing one that was never set, such as assigning
	 * getFuel() to an int, throws NullPointerException.
	 */
	private Integer selectedZone;
	private Integer cycleSentry;
	private Integer operatingMode1;
	private Integer operatingMode2;
	private Integer operatingMode3;
	private Integer alarmCode1;
	private String alarmText1;
	
	private Integer reeferType;
	private Integer fuel;
	private Integer fuelTankSize;
	private Integer door1;
	private Integer door2;
	private Integer door3;
	private String doorCode1;
	private String doorCode2;
	private String doorCode3;
	
	/**
	 * The three zone flags are independent of selectedZone; nothing here keeps them consistent
	 * with it.
	 */
	private boolean zone1Active;
	private boolean zone2Active;
	
	private boolean zone3Active;
	
	private boolean doorOpen;
	private boolean doorReturned;
	/**
	 * Primitive sensor readings start at 0.0, so an unset sensor cannot be told apart from a real
	 * reading of 0.0.
	 */
	private double independentSensor1;
	private double independentSensor2;
	private double independentSensor3;
	private double independentSensor4;
	private double independentSensor5;
	private double independentSensor6;
	/**
	 * Stored separately from currentAlarms; no code here keeps it equal to that list's size.
	 */
	private int numberOfAlarms;
	private boolean bluetoothVehicle;
	/**
	 * Plain int, so it is 0 unless the six-argument constructor or the setter supplies a value.
	 */
	private int telematicsMode;
	private double ambientTemperature;
	
	private double totalHours;
	private double voltage;
	private int electricHours;
	private int engineHours;
	private String optisetProfile;
	private boolean optisetPresent;
	private double optisetMin;
	private double optisetMax;
	private double humidity;
	/**
	 * Serializing a Reefer writes these referenced objects and the alarm list's elements too, so
	 * it fails with NotSerializableException unless each non-null one is serializable.
	 */
	private ReeferEvent currentEvent;
	private boolean touchTwoWay;
	private TouchPrintData touchPrintData;
	
	private int portCLogger;
	
	private boolean trailerAsist;
	
	private TCanData tCanData;
	
	private VPTruck vpTruckData;

	/**
	 * Leaves every field at its default, including a null alarm list; the setters fill the object
	 * afterwards.
	 */
	public Reefer(){}
	
	public Reefer(Integer id, String name) {
		// id is an Integer unboxed into an int field, so passing null throws NullPointerException
		// here.
		this.vehicleId = id;
		this.vehicleName = name;
		// A fresh empty list, so a vehicle built this way reports no alarms rather than null.
		this.currentAlarms = new ArrayList<ReeferAlarm>();
	}
	
	public Reefer(Integer id, String name,int powerOn,String type,int tankSize,int tlsMode) {
		// Delegates to the id-and-name constructor, so the alarm list is created on this path as
		// well.
		this(id,name);
		this.powerOn = powerOn;
		this.vehicleType = type;
		// tankSize is a primitive boxed into the Integer field, so fuelTankSize is never null
		// after this constructor.
		this.fuelTankSize = tankSize;
		this.telematicsMode=tlsMode;
	}

	public List<ReeferAlarm> getCurrentAlarms() {
		// Returns the stored list itself, so changes made through it are seen by this object; it
		// is null after the no-argument constructor.
		return currentAlarms;
	}
	public void setCurrentAlarms(List<ReeferAlarm> currentAlarm) {
		// Stores the reference passed in without copying it; passing null makes getCurrentAlarms
		// return null.
		this.currentAlarms = currentAlarm;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getDischargeAir1() {
		return dischargeAir1;
	}
	public void setDischargeAir1(double dischargeAir1) {
		this.dischargeAir1 = dischargeAir1;
	}
	public double getDischargeAir2() {
		return dischargeAir2;
	}
	public void setDischargeAir2(double dischargeAir2) {
		this.dischargeAir2 = dischargeAir2;
	}
	public double getDischargeAir3() {
		return dischargeAir3;
	}
	public void setDischargeAir3(double dischargeAir3) {
		this.dischargeAir3 = dischargeAir3;
	}
	/**
	 * Null when the zone's mode was never set; the same holds for zones 2 and 3.
	 */
	public Integer getOperatingMode1() {
		return operatingMode1;
	}
	public void setOperatingMode1(Integer operatingMode1) {
		this.operatingMode1 = operatingMode1;
	}
	public Integer getOperatingMode2() {
		return operatingMode2;
	}
	public void setOperatingMode2(Integer operatingMode2) {
		this.operatingMode2 = operatingMode2;
	}
	public Integer getOperatingMode3() {
		return operatingMode3;
	}
	public void setOperatingMode3(Integer operatingMode3) {
		this.operatingMode3 = operatingMode3;
	}
	
public Integer getReeferType() {
		return reeferType;
	}
	public void setReeferType(Integer reeferType) {
		this.reeferType = reeferType;
	}
	public Integer getAlarmCode1() {
		return alarmCode1;
	}
	public void setAlarmCode1(Integer alarmCode1) {
		this.alarmCode1 = alarmCode1;
	}
	public String getAlarmText1() {
		return alarmText1;
	}
	public void setAlarmText1(String alarmText1) {
		this.alarmText1 = alarmText1;
	}

	/**
	 * Null until a zone is selected through the setter.
	 */
	public Integer getSelectedZone() {
		return selectedZone;
	}
	public void setSelectedZone(Integer selectedZone) {
		this.selectedZone = selectedZone;
	}
	public String getTempType() {
		return tempType;
	}
	public void setTempType(String tempType) {
		this.tempType = tempType;
	}
	public Integer getCycleSentry() {
		return cycleSentry;
	}
	public void setCycleSentry(Integer cycleSentry) {
		this.cycleSentry = cycleSentry;
	}
	public Integer getFuel() {
		return fuel;
	}
	public void setFuel(Integer fuel) {
		this.fuel = fuel;
	}
	/**
	 * Non-null when built by the six-argument constructor, otherwise null until set.
	 */
	public Integer getFuelTankSize() {
		return fuelTankSize;
	}
	public void setFuelTankSize(Integer fuelTankSize) {
		this.fuelTankSize = fuelTankSize;
	}
	
	public String getDownloadDate() {
		return downloadDate;
	}
	public void setDownloadDate(String downloadDate) {
		this.downloadDate = downloadDate;
	}
	public Integer getDoor1() {
		return door1;
	}
	public void setDoor1(Integer door1) {
		this.door1 = door1;
	}
	public Integer getDoor2() {
		return door2;
	}
	public void setDoor2(Integer door2) {
		this.door2 = door2;
	}
	public Integer getDoor3() {
		return door3;
	}
	public void setDoor3(Integer door3) {
		this.door3 = door3;
	}
	
	public String getDoorCode1() {
		return doorCode1;
	}
	public void setDoorCode1(String doorCode1) {
		this.doorCode1 = doorCode1;
	}
	public String getDoorCode2() {
		return doorCode2;
	}
	public void setDoorCode2(String doorCode2) {
		this.doorCode2 = doorCode2;
	}
	public String getDoorCode3() {
		return doorCode3;
	}
	public void setDoorCode3(String doorCode3) {
		this.doorCode3 = doorCode3;
	}
	public double getReturnAir1() {
		return returnAir1;
	}
	public void setReturnAir1(double returnAir1) {
		this.returnAir1 = returnAir1;
	}
	public double getReturnAir2() {
		return returnAir2;
	}
	public void setReturnAir2(double returnAir2) {
		this.returnAir2 = returnAir2;
	}
	public double getReturnAir3() {
		return returnAir3;
	}
	public void setReturnAir3(double returnAir3) {
		this.returnAir3 = returnAir3;
	}
	public double getFuelRemaining() {
		return fuelRemaining;
	}
	public void setFuelRemaining(double fuelRemaining) {
		this.fuelRemaining = fuelRemaining;
	}
	public boolean isDoorOpen() {
		return doorOpen;
	}
	public void setDoorOpen(boolean doorOpen) {
		this.doorOpen = doorOpen;
	}
	public boolean isDoorReturned() {
		return doorReturned;
	}
	public void setDoorReturned(boolean doorReturned) {
		this.doorReturned = doorReturned;
	}
	/**
	 * Returns null for a setpoint that was never set; unboxing it to a double then throws
	 * NullPointerException.
	 */
	public Double getSetPoint1() {
		return setPoint1;
	}
	public Double getSetPoint2() {
		return setPoint2;
	}
	public Double getSetPoint3() {
		return setPoint3;
	}
	public void setSetPoint1(Double setPoint1) {
		this.setPoint1 = setPoint1;
	}
	public void setSetPoint2(Double setPoint2) {
		this.setPoint2 = setPoint2;
	}
	public void setSetPoint3(Double setPoint3) {
		this.setPoint3 = setPoint3;
	}

	/**
	 * Set by every constructor except the no-argument one, where it stays 0.
	 */
	public int getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(int vehicleId) {
		this.vehicleId = vehicleId;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	public void setVehicleName(String vehicleName) {
		this.vehicleName = vehicleName;
	}

	public int getPowerOn() {
		return powerOn;
	}

	public void setPowerOn(int powerOn) {
		this.powerOn = powerOn;
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}

	public double getIndependentSensor1() {
		return independentSensor1;
	}

	public double getIndependentSensor2() {
		return independentSensor2;
	}

	public double getIndependentSensor3() {
		return independentSensor3;
	}
	public double getIndependentSensor4() {
		return independentSensor4;
	}

	public double getIndependentSensor5() {
		return independentSensor5;
	}

	public double getIndependentSensor6() {
		return independentSensor6;
	}
	
	public void setIndependentSensor1(double independentSensor1) {
		this.independentSensor1 = independentSensor1;
	}

	public void setIndependentSensor2(double independentSensor2) {
		this.independentSensor2 = independentSensor2;
	}

	public void setIndependentSensor3(double independentSensor3) {
		this.independentSensor3 = independentSensor3;
	}
	public void setIndependentSensor4(double independentSensor4) {
		this.independentSensor4 = independentSensor4;
	}
	

	public void setIndependentSensor5(double independentSensor5) {
		this.independentSensor5 = independentSensor5;
	}

	public void setIndependentSensor6(double independentSensor6) {
		this.independentSensor6 = independentSensor6;
	}

	/**
	 * Whatever the setter last stored, independent of the size of getCurrentAlarms.
	 */
	public int getNumberOfAlarms() {
		return numberOfAlarms;
	}

	public void setNumberOfAlarms(int numberOfAlarms) {
		this.numberOfAlarms = numberOfAlarms;
	}

	public boolean isBluetoothVehicle() {
		return bluetoothVehicle;
	}

	public void setBluetoothVehicle(boolean bluetoothVehicle) {
		this.bluetoothVehicle = bluetoothVehicle;
	}
	/**
	 * @return the zone1_Active
	 */
	public boolean isZone1Active() {
		// False until set, as for zones 2 and 3.
		return zone1Active;
	}
	/**
	 * @return the zone2_Active
	 */
	public boolean isZone2Active() {
		return zone2Active;
	}
	
	/**
	 * @return the zone3_Active
	 */
	public boolean isZone3Active() {
		return zone3Active;
	}
	/**
	 * @param zone1_Active the zone1_Active to set
	 */
	public void setZone1Active(boolean zone1_Active) {
		this.zone1Active = zone1_Active;
	}
	/**
	 * @param zone2_Active the zone2_Active to set
	 */
	public void setZone2Active(boolean zone2_Active) {
		this.zone2Active = zone2_Active;
	}
	
	/**
	 * @param zone3_Active the zone3_Active to set
	 */
	public void setZone3Active(boolean zone3_Active) {
		this.zone3Active = zone3_Active;
	}

	/**
	 * Defaults to 0, which is not among the NA_MODE to IBOX_QUALCOMM_MODE values.
	 */
	public int getTelematicsMode() {
		return telematicsMode;
	}

	public void setTelematicsMode(int telematicsMode) {
		this.telematicsMode = telematicsMode;
	}


	public double getAmbientTemperature() {
		return ambientTemperature;
	}

	public void setAmbientTemperature(double ambientTemperature) {
		this.ambientTemperature = ambientTemperature;
	}

	public double getTotalHours() {
		return totalHours;
	}

	public void setTotalHours(double totalHours) {
		this.totalHours = totalHours;
	}

	public double getVoltage() {
		return voltage;
	}

	public void setVoltage(double voltage) {
		this.voltage = voltage;
	}

	/**
	 * Whole hours as an int, while getTotalHours returns a double.
	 */
	public int getElectricHours() {
		return electricHours;
	}

	public void setElectricHours(int electricHours) {
		this.electricHours = electricHours;
	}

	public int getEngineHours() {
		return engineHours;
	}

	public void setEngineHours(int engineHours) {
		this.engineHours = engineHours;
	}

	public String getOptisetProfile() {
		return optisetProfile;
	}

	public void setOptisetProfile(String optisetProfile) {
		this.optisetProfile = optisetProfile;
	}

	public boolean isOptisetPresent() {
		return optisetPresent;
	}

	public void setOptisetPresent(boolean optisetPresent) {
		this.optisetPresent = optisetPresent;
	}

	/**
	 * Nothing here checks that the minimum stays at or below getOptisetMax.
	 */
	public double getOptisetMin() {
		return optisetMin;
	}

	public void setOptisetMin(double optisetMin) {
		this.optisetMin = optisetMin;
	}

	public double getOptisetMax() {
		return optisetMax;
	}

	public void setOptisetMax(double optisetMax) {
		this.optisetMax = optisetMax;
	}

	public double getHumidity() {
		return humidity;
	}

	public void setHumidity(double humidity) {
		this.humidity = humidity;
	}

	/**
	 * Null until an event is stored through the setter.
	 */
	public ReeferEvent getCurrentEvent() {
		return currentEvent;
	}

	public void setCurrentEvent(ReeferEvent currentEvent) {
		this.currentEvent = currentEvent;
	}
	public boolean isTouchTwoWay() {
		return touchTwoWay;
	}

	public void setTouchTwoWay(boolean twoWay) {
		this.touchTwoWay = twoWay;
	}

	/**
	 * Null until set; callers must check before reading its contents.
	 */
	public TouchPrintData getTouchPrintData() {
		return touchPrintData;
	}

	public void setTouchPrintData(TouchPrintData touchPrintData) {
		this.touchPrintData = touchPrintData;
	}

	public int getPortCLogger() {
		return portCLogger;
	}

	public void setPortCLogger(int portCLogger) {
		this.portCLogger = portCLogger;
	}

	public boolean isTrailerAsist() {
		return trailerAsist;
	}

	public void setTrailerAsist(boolean trailerAsist) {
		this.trailerAsist = trailerAsist;
	}

	/**
	 * Null until set through settCanData.
	 */
	public TCanData gettCanData() {
		return tCanData;
	}

	public void settCanData(TCanData tCanData) {
		this.tCanData = tCanData;
	}

	/**
	 * Null until set through setVpTruckData.
	 */
	public VPTruck getVpTruckData() {
		return vpTruckData;
	}

	public void setVpTruckData(VPTruck vpTruckData) {
		this.vpTruckData = vpTruckData;
	}

	
}
