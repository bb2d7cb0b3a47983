/*
 * Holds one reefer alarm record (severity label, type code, count, logged dates, description, zone
 * and a numeric sort weight) and fills it either from a JSON object or from a numeric source code
 * plus alarm number. On the numeric path, the source picks one of five lookup tables. The
 * description is read from that table using the raw number, and the number is then shifted by a
 * per-source base so that codes from different sources fall into separate alarmType ranges. Both
 * filling constructors set the severity first and only then derive the sort weight from it: green
 * 1, orange 10, red 100, and 0 for anything else. The tables are rebuilt on every numeric
 * construction rather than shared between instances.
 */
package com.dortanor.android.reefer.data;

import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holder. Apart from the two filling constructors, every public method is a getter or
 * setter with no checks, so any field can be left at its default of null or zero.
 */
public class ReeferAlarm implements Serializable {
	/**
	 * Fixed serialization version. Changing it makes instances serialized before the change fail
	 * to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = 2111975446315812433L;
	/**
	 * Severity label such as green, orange or red. It stays null after the no-argument
	 * constructor, or when the JSON read fails before reaching it.
	 */
	private String severity = null;
	/**
	 * Occurrence count taken from the JSON key numberOfAlarms; the numeric constructor always sets
	 * it to 0.
	 */
	private int numberofAlarms;	
	/**
	 * Alarm code after any per-source base shift applied by the numeric constructor, or the raw
	 * value from the JSON.
	 */
	private int alarmType;	
	/**
	 * Both dates are kept as the strings they arrive as, with no parsing. firstLoggedDate is set
	 * only when the JSON carries that key, and never by the numeric constructor.
	 */
	private String firstLoggedDate;
	private String lastLoggedDate;
    /**
     * Text from a lookup table or from the JSON. It is null when the selected table has no entry
     * for the code.
     */
    private String description;
    /**
     * Zone number, left at 0 when the JSON has no zoneID.
     */
    private int zone;
    /**
     * Severity weight, so ordering by it ranks red above orange above green. It stays 0 for any
     * other label, such as None or Unknown.
     */
    private int sortable;
	
	/**
	 * Resulting alarmType ranges: Dortanor 0–10 become 9000–9010, and TouchPrint 0–164 become
	 * 8000–8164. VP 0–64 become 8100–8164, and TCAN 0–6 become 10000–10006. TK codes are stored
	 * unshifted.
	 */
	private static final int DORTANOR_BASE_ALARM_CODE = 9000;
	private static final int TOUCHPRINT_BASE_ALARM_CODE = 8000;	
	/**
	 * Because of this base, VP 0–64 land on the same alarmType values as TouchPrint 100–164, and
	 * both tables hold the same text at those points. For example, VP 1 and TouchPrint 101 both
	 * read DSR3 communication lost and both become 8101.
	 */
	private static final int VP_BASE_ALARM_CODE = 8100;
	/**
	 * Also the threshold in the VP branch: a VP number whose shifted value reaches this constant
	 * is shifted back to its raw value.
	 */
	private static final int TCAN_BASE_ALARM_CODE = 10000;
	
	/**
	 * Keys 0–10, which the code constructor shifts by DORTANOR_BASE_ALARM_CODE. Any other number
	 * yields a null description.
	 */
	static private Hashtable<Integer, String> populateDortanorAlarmsTable()
	  {
	    // A new table is built on every call and nothing caches it. Keys are autoboxed Integers,
	    // so an int passed to get matches them.
	    Hashtable<Integer, String> ht = new Hashtable<Integer, String>();
	    
	    ht.put(0,"Low Main Battery");
	    ht.put(1,"Low Backup Battery");
	    ht.put(2,"TKDL Alarm 1");
	    ht.put(3,"TKDL Alarm 2");
	    ht.put(4,"Door Open");
	    ht.put(5,"Temperature out of range");
	    ht.put(6,"TKDL Alarm 3");
	    ht.put(7,"TKDL Alarm 4");
	    ht.put(8,"Main Battery Failure");
	    ht.put(9,"Main Auxiliary Battery");
	    ht.put(10,"Humidity Out of range");

	    return ht;
	  }
	  
	  /**
	   * TK codes, used unshifted as alarmType. Keys are sparse: 1–137, then scattered values up to
	   * 253, then blocks in the 500s, 600s and 800s ending at 899. An absent key such as 0 or 138
	   * gives a null description. Since the highest key is 899, unshifted TK types stay below the
	   * 8000 base of the shifted sources.
	   */
	  static private Hashtable<Integer, String> populateTKAlarmsTable()
	  {
	    Hashtable<Integer, String> ht = new Hashtable<Integer, String>();

	    // Unlike the other four tables, this one has no key 0.
	    ht.put(1,"Microprocessor Power Up Reset");
	    ht.put(2,"Check Evaporator Coil Sensor");
	    ht.put(3,"Check Return Air Sensor");
	    ht.put(4,"Check Discharge Air Sensor");
	    ht.put(5,"Check Ambient Temp Sensor");
	    ht.put(6,"Check Coolant Temp Sensor");
	    ht.put(7,"Check Engine RPM Sensor");
	    ht.put(8,"Unit Running on Coil Sensor");
	    ht.put(9,"High Evaporator Temperature");
	    ht.put(10,"High Discharge Pressure or Temp");
	    ht.put(11,"Unit Controlling on Alternate Sensor");
	    ht.put(12,"Sensor or Digital Sensor Shutdown");
	    ht.put(13,"Sensor Check");
	    ht.put(14,"Defrost Terminate by Time");
	    ht.put(15,"Check Glow Plugs or Intake Air Heater");
	    ht.put(16,"Manual Start Not Completed");
	    ht.put(17,"Engine Failed to Crank");
	    ht.put(18,"High Engine Coolant Temperature");
	    ht.put(19,"Low Engine Oil Pressure");
	    ht.put(20,"Engine (Vapor Motor CR) Failed to Start");
	    ht.put(21,"Cooling Cycle Check");
	    ht.put(22,"Heating Cycle Check");
	    ht.put(23,"Cooling Cycle Fault");
	    ht.put(24,"Heating Cycle Fault");
	    ht.put(25,"Alternator Check");
	    ht.put(26,"Check Refrigeration Capacity");
	    ht.put(27,"Vapor Motor RPM High (CR)");
	    ht.put(28,"Pretrip or Self-Check Abort");
	    ht.put(29,"Defrost Damper Circuit Check");
	    ht.put(30,"Defrost Damper Stuck Closed");
	    ht.put(31,"Check Oil Pressure Switch");
	    ht.put(32,"Refrigeration Capacity Low");
	    ht.put(33,"Check Engine RPM");
	    ht.put(34,"Check Modulation Circuit");
	    ht.put(35,"Check Run Relay Circuit");
	    ht.put(36,"Electric Motor Failed to Run");
	    ht.put(37,"Check Engine Coolant Level");
	    ht.put(38,"Electric Phase Reversed");
	    ht.put(39,"Check Water Valve Circuit");
	    ht.put(40,"Check High Speed Circuit");
	    ht.put(41,"Check Engine Coolant Temp");
	    ht.put(42,"Unit Forced to Low Speed");
	    ht.put(43,"Unit Forced to Low Speed Modulation");
	    ht.put(44,"Check Fuel System");
	    ht.put(45,"Check Hot Gas or Hot Gas Bypass Circuit");
	    ht.put(46,"Check Air Flow");
	    ht.put(47,"Remote Sensor Shutdown");
	    ht.put(48,"Check Belt or Clutch");
	    ht.put(49,"Check Space Sensor 1");
	    ht.put(50,"Reset Clock");
	    ht.put(51,"Check Shutdown Circuit");
	    ht.put(52,"Check Heat Circuit");
	    ht.put(53,"Check Ecomonizer Valve Circuit");
	    ht.put(54,"Test Mode Timeout");
	    ht.put(55,"Check Engine Speeds");
	    ht.put(56,"Check Evaporator Fan Low Speed");
	    ht.put(57,"Check Evaporator Fan High Speed");
	    ht.put(58,"Check Condenser Fan Low Speed");
	    ht.put(59,"Check Condenser Fan High Speed");
	    ht.put(60,"Check Boost Circuit");
	    ht.put(61,"Low Battery Voltage");
	    ht.put(62,"Ammeter Out of Calibration");
	    ht.put(63,"Engine or Vapor Motor Stopped");
	    ht.put(64,"Pretrip Reminder");
	    ht.put(65,"Abnormal Temperature Differential");
	    ht.put(66,"Low Engine Oil Level");
	    ht.put(67,"Check Liquid Line Solenoid Circuit");
	    ht.put(68,"Internal Controller Fault Code");
	    ht.put(69,"Check Re-magnetization Circuit");
	    ht.put(70,"Hourmeter Failure");
	    ht.put(71,"Hourmeter 4 Exceeds Set Time Limit");
	    ht.put(72,"Hourmeter 5 Exceeds Set Time Limit");
	    ht.put(73,"Hourmeter 6 Exceeds Set Time Limit");
	    ht.put(74,"Contoller Reset to Defaults");
	    ht.put(75,"Controller RAM Failure");
	    ht.put(76,"Controller EPROM Failure");
	    ht.put(77,"Controller EPROM Checksum Failure");
	    ht.put(78,"Data Log EPROM Failure");
	    ht.put(79,"Internal Data Logger Overflow");
	    ht.put(80,"Check Compressor Temp Sensor");
	    ht.put(81,"High Compressor Temp");
	    ht.put(82,"High Compressor Temp Shutdown");
	    ht.put(83,"Low Engine Coolant Temp");
	    ht.put(84,"Restart Null");
	    ht.put(85,"Forced Unit Operation");
	    ht.put(86,"Check Discharge Pressure Sensor");
	    ht.put(87,"Check Suction Pressuser Sensor");
	    ht.put(88,"Reserved for CR");
	    ht.put(89,"Check Electronic Throttling Valve Circuit");
	    ht.put(90,"Electric Overload");
	    ht.put(91,"Check Electric Ready Input");
	    ht.put(92,"Sensor Grades Not Set");
	    ht.put(93,"Low Compressor Suction Pressure");
	    ht.put(94,"Check Loader #1 Circuit");
	    ht.put(95,"Check Loader #2 Circuit");
	    ht.put(96,"Low Fuel Level");
	    ht.put(97,"Failed Remote Return Air Sensor (CR)");
	    ht.put(98,"Check Fuel Level Sensor");
	    ht.put(99,"High Compressor Press Ratio");
	    ht.put(100,"Heater Fan Failure (CR)");
	    ht.put(101,"Controlling on Evap Coil Outlet Temp (CR)");
	    ht.put(102,"Low Evaporator Coil Temperature (CR)");
	    ht.put(103,"Low Heater Fuel Level (CR)");
	    ht.put(104,"Check Remote Fan Speed");
	    ht.put(105,"Check Receiver Tank Press Sol Circuit");
	    ht.put(106,"Check Purge Valve Circuit");
	    ht.put(107,"Check Condenser Inlet Sol Circuit");
	    ht.put(108,"Door Open Timeout");
	    ht.put(109,"Check High Discharge Pressure Sensor");
	    ht.put(110,"Check Suction Line Sol Circuit");
	    ht.put(111,"Unit Not Configured Correctly");
	    ht.put(112,"Check Remote Fans");
	    ht.put(113,"Check Electric Heat Circuit");
	    ht.put(114,"Multiple Alarms - Can Not Run");
	    ht.put(115,"Check High Pressure Cut Out Switch");
	    ht.put(116,"Check High Pressure Cut In Switch");
	    ht.put(117,"Auto Switch from Diesel to Electric");
	    ht.put(118,"Auto Switch from Electric to Diesel");
	    ht.put(119,"Reserved for CR");
	    ht.put(120,"Check Alternator Excite Circuit");
	    ht.put(121,"Check PMW Liquid Injection Circuit");
	    ht.put(122,"Check Diesel/Electric Circuit");
	    ht.put(123,"Check Evap Coil Inlet Temp Sensor");
	    ht.put(124,"Check Evap Coil Outlet Temp Sensor");
	    ht.put(125,"Check Tank Level Sensor");
	    ht.put(126,"Check Back Pressure Regulator");
	    ht.put(127,"Set Point Not Entered");
	    ht.put(128,"Engine Run Time Maint Reminder #1");
	    ht.put(129,"Engine Run Time Maint Reminder #2");
	    ht.put(130,"Electric Run Time Maint Reminder #1");
	    ht.put(131,"Electric Run Time Maint Reminder #2");
	    ht.put(132,"Total Unit Run Time Maint Reminder #1");
	    ht.put(133,"Total Unit Run Time Maint Reminder #2");
	    ht.put(134,"Controller Power On Hours");
	    ht.put(135,"Check Spare Digital Inputs");
	    ht.put(136,"Check Spare Digital Outputs");
	    ht.put(137,"Check Damper Motor Heater Output");	    
	    ht.put(141,"Auto Switch Diesel to Electric Disabled");	    
	    ht.put(143,"Check Remote Zone Drain Hose Heater Output");
	    ht.put(144,"Lost CAN Communications to Expansion Module");
	    ht.put(145,"Lost Controller ON Feedback Signal");
	    ht.put(146,"Software Version Mismatch");
	    ht.put(148,"Auto Switch Electric to Diesel Disabled");	    
	    ht.put(150,"Sensor Out of Range Low (DAS and HMI)");
	    ht.put(151,"Sensor Out of Range High (DAS and HMI)");
	    ht.put(152,"HMI Failed Sensor (DAS)");
	    ht.put(153,"Expansion Module Flash Load Failure");
	    ht.put(157,"Optiset Profile Mismatch");
	    ht.put(158,"Primary Software Failed to Load");
	    ht.put(159,"Check Battery Condition");
	    ht.put(160,"Lost CAN Communications to Radio Expansion Board");
	    ht.put(175,"Check Electronic Expansion Valve");
	    ht.put(176,"Check Evap Pressure Sensor");
	    ht.put(177,"Check Tank Pressure Sensor");
	    ht.put(178,"Low CO2 Fuel Level ");
	    ht.put(203,"Check Display Return Air Sensor");
	    ht.put(204,"Check Display Discharge Air Sensor");
	    ht.put(233,"REB switching off");
	    ht.put(234,"Check Relative Humidity Sensor Circuit");	    
		ht.put(251,"Check Radio Expansion Board Configuration");
		ht.put(252,"Check Auto Fresh Air Exchange Circuit");
	    ht.put(253,"On back up battery, alarms disabled");
	    // Some texts from 500 upward repeat earlier ones (501 repeats 57). The keys are distinct,
	    // so each put adds a new entry rather than replacing one.
	    ht.put(500,"Check Host Evaporator Fan Low Speed");
	    ht.put(501,"Check Evaporator Fan High Speed");
	    ht.put(505,"Check Condenser Fan 1 [Roadside] Speed Circuit");
	    ht.put(506,"Check Condenser Fan 2 [Curbside] Speed Circuit");
	    ht.put(507,"Check Digital Scroll Output Circuit");
	    ht.put(508,"Speed Request Communications Error");
	    ht.put(509,"ECU Failed to Enable");
	    ht.put(510,"ECU Run Signal Failed");
	    ht.put(511,"Engine Wait to Start Time Delay Expired");
	    ht.put(512,"High Compressor Suction Pressure");
	    ht.put(513,"Low Compressor Pressure Ratio");
	    ht.put(514,"Low Compressor Discharge Pressure");
	    ht.put(515,"Minimum ETV Discharge Superheat Temperature");
	    ht.put(516,"I/O Controller to App Controller Comm Failure");
	    ht.put(517,"Water in Fuel");
	    ht.put(518,"Generator Ground Fault");
	    ht.put(519,"Battery Charger Input Power");
	    ht.put(520,"Battery Charger Output Fault");
	    ht.put(521,"Battery Charger Overheat Shutdown");
	    ht.put(522,"Temperature Sensor for Unit Battery has Failed");
	    ht.put(523,"Unit Battery Exceeded High Temp Limit");
	    ht.put(524,"Generator Operational Limit, Vout to Freq Ratio");
	    ht.put(525,"Generator Frequency Range Fault");
	    ht.put(526,"Generator Operational Limit, Output Current");
	    ht.put(528,"Fail J1939 CAN Comm SR4 Cont and Batt Charger");
	    ht.put(529,"Check Fuel Pump Circuit");
	    ht.put(530,"Low Pressure Differential");
	    ht.put(531,"Check Economizer Pressure Sensor");
	    ht.put(538,"Engine J1939 CAN Data link Degraded");
	    ht.put(539,"Engine J1939 CAN Data link Failed");
	    ht.put(540,"Illegal Engine Operating State");
	    ht.put(542,"Battery Charger Fault, Unit Forced to Low Speed");
	    ht.put(543,"Battery Charger Internal Short");
	    ht.put(544,"Battery Charger External Short");
	    ht.put(545,"Battery Charger Output DC Over-Voltage");
	    ht.put(546,"Batt Charger Output Op Bulk Voltage Out of Range");
	    ht.put(547,"AC Bus Phase Loss");
	    ht.put(548,"Battery Charger Lower Op Temp Exceeded Limit");
	    ht.put(549,"Primary AC Overvoltage");
	    ht.put(550,"Primary Bulk Overvoltage");
	    ht.put(551,"Battery Charger Op with Thermal Sensor Fault");
	    ht.put(552,"Battery Charger Charging, Low Battery");
	    ht.put(553,"Battery Charger Operating in a De-rated Mode");
	    ht.put(599,"Engine Service Tool Connected");
	    ht.put(600,"Check Crankshaft Speed Sensor");
	    ht.put(601,"Check Camshaft Speed Sensor");
	    ht.put(602,"Check Intake Throttle Position Sensor");
	    ht.put(603,"Check Exhaust Pressure Sensor");
	    ht.put(604,"Check Coolant Temperature Sensor");
	    ht.put(605,"Check Fresh Air Temperature Sensor");
	    ht.put(607,"Check Fuel Temperature Sensor");
	    ht.put(608,"Check Rail Pressure Sensor");
	    ht.put(609,"Check Intake Pressure Sensor");
	    ht.put(610,"Check Atmospheric Pressure Sensor");
	    ht.put(611,"Check Glow Plug Circuit");
	    ht.put(612,"Check Intake Throttle Circuit");
	    ht.put(613,"Check Injector(s)");
	    ht.put(614,"Check High Pressure Fuel Pump");
	    ht.put(615,"Rail Pressure Fault");
	    ht.put(616,"Engine Over Speed");
	    ht.put(617,"Internal ECU Fault");
	    ht.put(618,"EGR");
	    ht.put(619,"ECU Main Relay Fault");
	    ht.put(623,"TRU CAN Message Timeout");
	    ht.put(624,"Check EGR Temperature Sensor");
	    ht.put(625,"Check Intake Air Temperature Sensor");
	    ht.put(626,"Check Exhaust Temperature Sensor");
	    ht.put(642,"ECU Forced Low Speed");
	    ht.put(699,"Unknown ECU Fault");
	    // The 800 block restates several 600-block sensors with Error wording, for example 601
	    // Check Camshaft Speed Sensor against 801 Camshaft Speed Sensor Error. Each block ends
	    // with its own Unknown ECU Fault entry, at 699 and 899.
	    ht.put(800,"Crankshaft Position Sensor Error");
	    ht.put(801,"Camshaft Speed Sensor Error");
	    ht.put(804,"Engine Coolant Temperature Sensor Error");
	    ht.put(807,"Fuel Temperature Sensor Error");
	    ht.put(808,"Rail Pressure Sensor Error");
	    ht.put(809,"Intake Air Pressure Sensor Error");
	    ht.put(810,"Atmospheric Pressure Sensor Error");
	    ht.put(811,"Glow Plug Circuit Error");
	    ht.put(813,"General Injector Error");
	    ht.put(815,"Fuel Pressure Regulation Error");
	    ht.put(817,"Internal ECU Error");
	    ht.put(818,"EGR Valve Actuator Error");
	    ht.put(819,"ECU Power Relay Error");
	    ht.put(820,"Main ECU Relay Error");
	    ht.put(825,"T1 Air Intake Temperature Sensor Error");
	    ht.put(826,"T2 Air Intake Temperature Sensor Error");
	    ht.put(827,"EGR Valve Position Sensor Error");
	    ht.put(828,"Lambda System Error");
	    ht.put(829,"Engine Communication Error");
	    ht.put(830,"Air Flow Meter Error");
	    ht.put(832,"Engine Sensor Power Supply Error");
	    ht.put(833,"High Pressure Pump Fuel Metering Unit Error");
	    ht.put(834,"Water in Fuel Sensor Error");
	    ht.put(836,"Major ECU Failures");
	    ht.put(838,"Air Intake System Error");
	    ht.put(839,"Engine Speed Error");
	    ht.put(840,"Fuel Injection Energizing Error");
	    ht.put(841,"High Pressure Pump Wear");
	    ht.put(842,"Engine Running in Safe Mode, Low Speed");
	    ht.put(843,"Fuel Injection System Error");
	    ht.put(844,"Failed To Crank");
	    ht.put(845,"Starter Relay Error");
	    ht.put(846,"T50 Switch Error");
	    ht.put(847,"Variant Coding Error");
	    ht.put(854,"Engine Protection Self Shutdown");
	    ht.put(899,"Unknown ECU Fault");

	    return ht;
	  }
	  
	  /**
	   * TouchPrint codes 0–15 and 100–164; 16–99 have no entry and give a null description. The
	   * raw Hashtable is returned as the typed one through an unchecked conversion. Every key put
	   * is an autoboxed Integer and every value a String, so typed reads still work.
	   */
	  static private Hashtable<Integer, String> populateTouchPrintAlarmsTable()
	  {
	    Hashtable ht = new Hashtable();
	    ht.put(0,"DSR Software failure");
	    ht.put(1,"DSR Overload");
	    ht.put(2,"DSR Temp1 out of selected range");
	    ht.put(3,"DSR Temp2 out of selected range");
	    ht.put(4,"DSR Probe 1 error");
	    ht.put(5,"DSR Probe 2 error");
	    ht.put(6,"DSR Pressure probe error");
	    ht.put(7,"DSR Voltage probe error");
	    ht.put(8,"DSR low battery voltage");
	    ht.put(9,"DSR low pressure alarm");
	    ht.put(10,"DSR high pressure alarm");
	    ht.put(11,"DSR high temperature 1");
	    ht.put(12,"DSR high temperature 2");
	    ht.put(13,"DSR Door1 Open");
	    ht.put(14,"DSR Door2 Open");
	    ht.put(15,"DSR 2 supplies presence at the same time alarm");
	    ht.put(100,"DSR Software failure");
	    ht.put(101,"DSR3 communication lost");
	    ht.put(102,"HMI communication lost");
	    ht.put(103,"SCM communication lost");
	    ht.put(104,"CDM communication lost");
	    ht.put(105,"Reserved");
	    ht.put(106,"BMS communication lost");
	    ht.put(107,"Reserved");
	    ht.put(108,"Reserved");
	    ht.put(109,"Reserved");
	    ht.put(110,"Low power mode activation");
	    ht.put(111,"Sleep mode activation");
	    ht.put(112,"Power derating shutdown");
	    ht.put(113,"Reserved");
	    ht.put(114,"RTC lost");
	    ht.put(115,"Reserved");
	    ht.put(116,"Internal flash erase error");
	    ht.put(117,"Internal flash write error");
	    ht.put(118,"Default parameters in use");
	    ht.put(119,"Reserved");
	    ht.put(120,"Reserved");
	    ht.put(121,"eMMC erase error");
	    ht.put(122,"eMMC write error");
	    ht.put(123,"eMMC read error");
	    ht.put(124,"Reserved");
	    ht.put(125,"Reserved");
	    ht.put(126,"Non-compatible SW");
	    ht.put(127,"Reserved");
	    ht.put(128,"Reserved");
	    ht.put(129,"Reserved");
	    ht.put(130,"Reserved");
	    ht.put(131,"Reserved");
	    ht.put(132,"Reserved");
	    ht.put(133,"Phase overcurrent");
	    ht.put(134,"Input over voltage");
	    ht.put(135,"Input under voltage");
	    ht.put(136,"Motor endstage temperature too high");
	    ht.put(137,"Motor controller communication error");
	    ht.put(138,"Locked rotor");
	    ht.put(139,"Startup timeout");
	    ht.put(140,"Phase loss");
	    ht.put(141,"Internal error");
	    // File.separator is the platform path separator, so this text is DC, then that character,
	    // then DC converter. On Android and Unix-like systems the character is a forward slash.
	    ht.put(142,"Overcurrent of DC"+ File.separator + "DC converter");
	    ht.put(143,"Internal bus over voltage");
	    ht.put(144,"Internal bus under voltage");
	    ht.put(145,"DC"+ File.separator + "DC endstage temperature too high");
	    ht.put(146,"Compressor start-up failure");
	    ht.put(147,"Motor controller communication lost");
	    ht.put(148,"Compressor temperature protection");
	    ht.put(149,"Reserved");
	    ht.put(150,"Reserved");
	    ht.put(151,"Max number of compressor starts");
	    ht.put(152,"Reserved");
	    ht.put(153,"Reserved");
	    ht.put(154,"Reserved");
	    ht.put(155,"Reserved");
	    ht.put(156,"Reserved");
	    ht.put(157,"Reserved");
	    ht.put(158,"Reserved");
	    ht.put(159,"Reserved");
	    ht.put(160,"Reserved");
	    ht.put(161,"Reserved");
	    ht.put(162,"Reserved");
	    ht.put(163,"Reserved");
	    ht.put(164,"Compression fault");

	    return ht;
	  }
	  /**
	   * VP codes 0–64 plus keys 10000–10007 in one table. The constructor adds 8100 and then
	   * undoes it for any input of 1900 or more, because 1900 plus 8100 reaches 10000. So an input
	   * of 10003 reads Brake Lining Insufficient and is stored as 10003, the same alarmType that
	   * TCAN source code 3 produces.
	   */
	  static private Hashtable<Integer, String> populateVPAlarmsTable()
	  {
	    Hashtable ht = new Hashtable();
	    // Entries 0–64 match TouchPrint 100–164 one for one, so both sources give the same text
	    // for the same shifted type.
	    ht.put(0,"DSR Software failure");
	    ht.put(1,"DSR3 communication lost");
	    ht.put(2,"HMI communication lost");
	    ht.put(3,"SCM communication lost");
	    ht.put(4,"CDM communication lost");
	    ht.put(5,"Reserved");
	    ht.put(6,"BMS communication lost");
	    ht.put(7,"Reserved");
	    ht.put(8,"Reserved");
	    ht.put(9,"Reserved");
	    ht.put(10,"Low power mode activation");
	    ht.put(11,"Sleep mode activation");
	    ht.put(12,"Power derating shutdown");
	    ht.put(13,"Reserved");
	    ht.put(14,"RTC lost");
	    ht.put(15,"Reserved");
	    ht.put(16,"Internal flash erase error");
	    ht.put(17,"Internal flash write error");
	    ht.put(18,"Default parameters in use");
	    ht.put(19,"Reserved");
	    ht.put(20,"Reserved");
	    ht.put(21,"eMMC erase error");
	    ht.put(22,"eMMC write error");
	    ht.put(23,"eMMC read error");
	    ht.put(24,"Reserved");
	    ht.put(25,"Reserved");
	    ht.put(26,"Non-compatible SW");
	    ht.put(27,"Reserved");
	    ht.put(28,"Reserved");
	    ht.put(29,"Reserved");
	    ht.put(30,"Reserved");
	    ht.put(31,"Reserved");
	    ht.put(32,"Reserved");
	    ht.put(33,"Phase overcurrent");
	    ht.put(34,"Input over voltage");
	    ht.put(35,"Input under voltage");
	    ht.put(36,"Motor endstage temperature too high");
	    ht.put(37,"Motor controller communication error");
	    ht.put(38,"Locked rotor");
	    ht.put(39,"Startup timeout");
	    ht.put(40,"Phase loss");
	    ht.put(41,"Internal error");
	    ht.put(42,"Overcurrent of DC"+ File.separator + "DC converter");
	    ht.put(43,"Internal bus over voltage");
	    ht.put(44,"Internal bus under voltage");
	    ht.put(45,"DC"+ File.separator + "DC endstage temperature too high");
	    ht.put(46,"Compressor start-up failure");
	    ht.put(47,"Motor controller communication lost");
	    ht.put(48,"Compressor temperature protection");
	    ht.put(49,"Reserved");
	    ht.put(50,"Reserved");
	    ht.put(51,"Max number of compressor starts");
	    ht.put(52,"Reserved");
	    ht.put(53,"Reserved");
	    ht.put(54,"Reserved");
	    ht.put(55,"Reserved");
	    ht.put(56,"Reserved");
	    ht.put(57,"Reserved");
	    ht.put(58,"Reserved");
	    ht.put(59,"Reserved");
	    ht.put(60,"Reserved");
	    ht.put(61,"Reserved");
	    ht.put(62,"Reserved");
	    ht.put(63,"Reserved");
	    ht.put(64,"Compression fault");

	    // TCAN Alarms
	    ht.put(10000,"Trailer DTC Red Alarm");
	    ht.put(10001,"Trailer DTC Amber Alarm");
	    ht.put(10002,"Voltage Supply Insufficient");
	    ht.put(10003,"Brake Lining Insufficient");
	    ht.put(10004,"Tyre Pressure Insufficient");
	    ht.put(10005,"Pneumatic Supply Insufficient");
	    ht.put(10006,"Air Leakage Detection");
	    // 10007 has no counterpart in the TCAN table, which ends at 6. Its text repeats that of
	    // 10002.
	    ht.put(10007,"Voltage Supply Insufficient");

	    return ht;
	  }
	  
	  /**
	   * TCAN codes 0–6, which the constructor shifts by 10000. An input of 7 or more finds no
	   * entry here and gives a null description.
	   */
	  static private Hashtable<Integer, String> populateTCANAlarmsTable() {
	    Hashtable<Integer, String> ht = new Hashtable<Integer, String>();
	    ht.put(0,"Trailer DTC Red Alarm");
	    ht.put(1,"Trailer DTC Amber Alarm");
	    ht.put(2,"Voltage Supply Insufficient");
	    ht.put(3,"Brake Lining Insufficient");
	    ht.put(4,"Tyre Pressure Insufficient");
	    ht.put(5,"Pneumatic Supply Insufficient");
	    ht.put(6,"Air Leakage Detection");
	    
	    return ht;
	  }

    /**
     * Leaves every field at its default: null strings, zero counts, zone 0 and sortable 0.
     */
    public ReeferAlarm(){}
    
    /**
     * Reads keys in a fixed order. The first required key (severity, alarmType, numberOfAlarms,
     * description or lastLoggedDate) that is missing or cannot be converted throws. After that,
     * the object keeps only what was set before that point, and sortable stays 0.
     */
    public ReeferAlarm(JSONObject jObject){
		try {
			setSeverity(jObject.getString("severity"));
			setAlarmType(jObject.getInt("alarmType"));
			setNumberofAlarms(jObject.getInt("numberOfAlarms"));			
			// The Java literal of four backslashes is the regex for a single backslash, so every
			// backslash is removed from the text. For example, C\D becomes CD.
			setDescription(jObject.getString("description").replaceAll("\\\\", ""));
			setLastLoggedDate(jObject.getString("lastLoggedDate"));
			// Optional keys are tested with has first so that their absence does not throw.
			// firstLoggedDate stays null and zone stays 0 when they are missing.
			if(jObject.has("firstLoggedDate"))
				setFirstLoggedDate(jObject.getString("firstLoggedDate"));
			if(jObject.has("zoneID"))
				setZone(jObject.getInt("zoneID"));
			
			// This point is reached only after setSeverity has run, because a failed getString
			// jumps to the catch. Labels other than the three colours leave sortable at 0.
			if(severity.equals("green"))
				setSortable(1);
			else if(severity.equals("orange"))
				setSortable(10);
			else if(severity.equals("red"))
				setSortable(100);
			
		} catch (JSONException e) {			
			// The exception is printed and not rethrown, so the constructor returns normally with
			// a partly filled object.
			e.printStackTrace();
		}
    }
	  
	/**
	 * Source codes: 0 TK, 1 Dortanor, 2 TouchPrint, 3 VP, 4 TCAN. alarmSeverity is decoded by
	 * lookupAlarmSeverity.
	 */
	public ReeferAlarm(int alarmsSource, int alarmNumber, int alarmZone, int alarmSeverity, String alarmDateString) {
		// All five tables are built on every call, but only the one chosen by alarmsSource is
		// read. Hashtable.get yields null for an absent key, and that null becomes the
		// description.
		Hashtable<Integer, String> dortanorAlarmsLookup = populateDortanorAlarmsTable();
		Hashtable<Integer, String> tkAlarmsLookup = populateTKAlarmsTable();
		Hashtable<Integer, String> touchPrintAlarmsLookup = populateTouchPrintAlarmsTable();
		Hashtable<Integer, String> vpAlarmsLookup = populateVPAlarmsTable();
		Hashtable<Integer, String> tcanAlarmsLookup = populateTCANAlarmsTable();
		
		//if TK
	    if (alarmsSource == 0) {
	    	// TK numbers keep their raw value. For example, 19 reads Low Engine Oil Pressure and
	    	// is stored as alarmType 19.
	    	setDescription(tkAlarmsLookup.get(alarmNumber));
	    }
	    //if Dortanor
	    else if (alarmsSource == 1) {	    	
	    	// The lookup must come before the shift, because the table is keyed by raw codes. For
	    	// example, 4 reads Door Open and then becomes 9004.
	    	setDescription(dortanorAlarmsLookup.get(alarmNumber));
	    	alarmNumber+=DORTANOR_BASE_ALARM_CODE;
	    }
	    //if TouchPrint
	    else if (alarmsSource == 2) {
	    	// For example, 13 reads DSR Door1 Open and is stored as 8013.
	    	setDescription(touchPrintAlarmsLookup.get(alarmNumber));
	    	alarmNumber+=TOUCHPRINT_BASE_ALARM_CODE;
	    }
	    //if VP
	    else if (alarmsSource == 3) {
	    	// The raw number is looked up first, then the 8100 base is added.
	    	setDescription(vpAlarmsLookup.get(alarmNumber));
	    	alarmNumber+=VP_BASE_ALARM_CODE;
	    	// Undoes the shift for results at 10000 or above. For example, 10006 becomes 18106,
	    	// passes this test and goes back to 10006, matching TCAN source 6. An input of 64
	    	// gives 8164 and stays shifted.
	    	if (alarmNumber >= 10000 ) {
	    		alarmNumber -= VP_BASE_ALARM_CODE;
	    	}
	    }
	    //if TCAN
	    else if (alarmsSource == 4) {
	    	setDescription(tcanAlarmsLookup.get(alarmNumber));
	    	alarmNumber+=TCAN_BASE_ALARM_CODE;
	    }	    
	    
	    // For a source outside 0–4 no branch runs, so the description stays null and the number is
	    // stored unshifted.
	    setAlarmType(alarmNumber);
	    // The numeric path carries no occurrence count, so the count is fixed at 0.
	    setNumberofAlarms(0);        
	    // lookupAlarmSeverity always returns a string, so the equals checks below cannot meet a
	    // null.
	    setSeverity(lookupAlarmSeverity(alarmSeverity));
	    
		// Only codes 1–5 map to a colour. Any other code gives None or Unknown and leaves sortable
		// at 0.
		if(severity.equals("green"))
			setSortable(1);
		else if(severity.equals("orange"))
			setSortable(10);
		else if(severity.equals("red"))
			setSortable(100);
	    
		// Zone and date are copied as given, with no range check or parsing.
		setZone(alarmZone);
		setLastLoggedDate(alarmDateString);
	}

	public String getSeverity() {
		return severity;
	}

	/**
	 * No validation, and sortable is not recomputed. A caller that changes severity must also call
	 * setSortable to keep the two consistent.
	 */
	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public int getNumberofAlarms() {
		return numberofAlarms;
	}

	public void setNumberofAlarms(int numberofAlarms) {
		this.numberofAlarms = numberofAlarms;
	}

	public int getAlarmType() {
		return alarmType;
	}

	/**
	 * Stores the value as given. No base shift is applied here, unlike in the numeric constructor.
	 */
	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}

	public String getFirstLoggedDate() {
		return firstLoggedDate;
	}
	
	public void setFirstLoggedDate(String loggedDate) {
		firstLoggedDate = loggedDate;
	}
	
	/**
	 * Returns the date string exactly as it was received.
	 */
	public String getLastLoggedDate() {
		return lastLoggedDate;
	}

	public void setLastLoggedDate(String loggedDate) {
		lastLoggedDate = loggedDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getZone() {
		return zone;
	}

	public void setZone(int zone) {
		this.zone = zone;
	}

	/**
	 * Returns the weight set by a constructor or by setSortable, or 0 if neither set it.
	 */
	public int getSortable() {
		return sortable;
	}

	public void setSortable(int sortable) {
		this.sortable = sortable;
	}

	/**
	 * Maps a numeric severity to a label: 0 None, 1 green, 2 and 3 orange, 4 and 5 red. Anything
	 * else, including negatives, gives Unknown. Each case returns at once, so no case falls
	 * through to the next.
	 */
	private static String lookupAlarmSeverity(int severity) {
		// Default for codes without a case; it is returned by the final statement.
		String meaning = "Unknown";
		switch (severity) {
			case 0 : {
				meaning = "None";
				return meaning;
			}
			case 1 : {
				meaning = "green";
				return meaning;
			}
			case 2 : {
				meaning = "orange";
				return meaning;
			}
			case 3 : {
				meaning = "orange";
				return meaning;
			}
			case 4 : {
				meaning = "red";
				return meaning;
			}
			case 5 : {
				meaning = "red";
				return meaning;
			}
		}
		return meaning;
	}

  /**
   * Maps zone 0 to All, 1 to One, 2 to Two and 3 to Three, and any other value to Unknown. Like
   * lookupAlarmSeverity, it returns from inside each case.
   */
  private static String lookupAlarmZone(int zone) {
      // Returned unchanged for any zone outside 0–3.
      String meaning = "Unknown";

      switch (zone)
      {
          case 0:
              {
              meaning = "All";
              return meaning;
              }
          case 1:
              {
              meaning = "One";
              return meaning;
              }
          case 2:
              {
              meaning = "Two";
              return meaning;
              }
          case 3:
              {
              meaning = "Three";
              return meaning;
              }
	    }
	    return meaning;
  }

}
