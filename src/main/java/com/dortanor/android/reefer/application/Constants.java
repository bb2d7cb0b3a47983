/*
 * Holds the app's shared fixed values: numeric command and message codes, JSON field names for
 * server payloads, preference keys with their defaults, login error keys and texts, permission
 * request codes, cipher settings and storage names. Every field is public static final and the
 * class has no methods, so other classes read the values directly. The int and String literals are
 * compile-time constants copied into the classes that use them, while SERVER_URL and the boxed
 * Boolean, Integer and Object fields are set when this class loads. Several constants share one
 * string, so two names can address the same JSON field or preference entry.
 */
package com.dortanor.android.reefer.application;

/**
 * This class is a collection of data constants used throughout the app
 *
 */
@SuppressWarnings("WeakerAccess")
public final class Constants {
    /**
     * Both are strings: VERSION_CODE is the text "5", not an int, so it must be parsed before any
     * numeric comparison.
     */
    public static final String VERSION_CODE = "5";
    public static final String VERSION_NAME = "5.2";

    /**
     * Fixed at compile time; unlike SERVER_URL, no system property can replace it.
     */
    public static final String KML_URL = "https://apps.fleetserver.example/Combo/kml/TKlocations.kml";
    /**
     * The fleet server every request goes to. The JVM system property "reefer.server.url", when
     * set, replaces the default.
     */
    public static final String SERVER_URL = System.getProperty("reefer.server.url",
            "https://apps.fleetserver.example/SmartPhoneServer/tkReefer");
    /**
     * Plain ints with no unit stated here, so the API each one is passed to decides its unit.
     */
    public static final int ANDROID_CONNECTION_TIMEOUT = 60;
    public static final int POLLING_TIMEOUT = 50;
    /**
     * Message type codes; TWO_WAY_COMMAND_MESSAGE has the same value, 5, as CLEAR_ALL_ALARMS
     * below, so a code only has meaning against the field it was read from.
     */
    public static final int LOGIN = 3;
    public static final int LOGOUT = 4;
    public static final int TWO_WAY_COMMAND_MESSAGE = 5;

    /**
     * Reefer command codes. GET_REEFER_ALARMS and PERFORM_PRETRIP are both 6, so a single switch
     * holding both would have duplicate case labels and fail to compile.
     */
    public static final int UPDATE_SET_PONT = 2;
    public static final int CYCLE_SENTRY_MODE = 9;
    public static final int CONTINUOUS_MODE = 10;
    public static final int GET_REEFER_DETAILS = 1;
    public static final int GET_REEFER_ALARMS = 6;
    public static final int CLEAR_ALL_ALARMS = 5;
    /**
     * Request codes for runtime permission requests; they only need to differ from each other, and
     * the result callback receives the same number back to tell the requests apart.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    public static final int MY_PERMISSIONS_REQUEST_STORAGE = 2;
    public static final int MY_PERMISSIONS_REQUEST_PHONE = 3;

    /**
     * The three values are not consecutive: INITIATE_DEFROST_1 + 1 gives 8, not
     * INITIATE_DEFROST_2, so each must be named explicitly.
     */
    public static final int INITIATE_DEFROST_1 = 7;
    public static final int INITIATE_DEFROST_2 = 13;
    public static final int INITIATE_DEFROST_3 = 14;

    public static final int PERFORM_PRETRIP = 6;

    public static final int REMOTE_ON = 17;
    public static final int REMOTE_OFF = 18;

    /**
     * String form of GET_VEHICLES; the two are separate literals, so changing one leaves the other
     * at 23.
     */
    public static final String GET_VEHICLE_LIST = "23";

    public static final int SP_TRUCK = 41;
    public static final int VP_TRUCK = 69;

    public static final int GET_VEHICLES = 23;


    /**
     * Named marker for a missing temperature; code that tests for it depends on this exact value.
     */
    public static final int NO_TEMP = -99999;

    /**
     * Text name for the mode that CYCLE_SENTRY_MODE encodes as 9; the two constants are not
     * linked.
     */
    public static final String CYCLE_SENTRY = "cycleSentry";
    public static final String TOUCH_TWO_WAY = "touchTwoWay";

    public static final String MESSAGE_TYPE = "messageType";

    public static final int REFRESH_BLE_ACCESS = 30;


    /**
     * Declared as Object, so the literal 1 is autoboxed to an Integer, and callers that need an
     * int must cast it.
     */
    public static final Object APPLICATION_ID = 1;
    public static final String BLUETOOTH_USER = "bluetoothOnlyUser";

    // Json keys
    public static final String REEFER_DETAILS = "reeferDetails";
    /**
     * These names must match the server's JSON fields exactly, case included: ID is all upper
     * case, while ZONE stands for "zoneID".
     */
    public static final String RESPONSE_DETAILS = "responseDetails";
    public static final String ZONE = "zoneID";
    public static final String FUELID = "fuelID";
    public static final String SPEEDID = "speedID";
    /**
     * Same string as IS_PRETRIP further down; both name one field.
     */
    public static final String ISPRETRIP = "isPretrip";
    public static final String SETPOINT_ZONE = "setPointZone";
    public static final String SETPOINT_VALUE = "setPointValue";
    public static final String MESSAGE = "message";
    public static final String RESULT = "result";
    public static final String AMBIENT_TEMPERATURE = "ambientTemperature";

    public static final String ID = "ID";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String POSITION = "position";
    public static final String DESCRIPTION = "description";
    public static final String SEVERITY = "severity";
    public static final String TYPE = "type";

    /**
     * Same string as the preference key TKREEFER_BLUETOOTH_NUMBER_ALARMS.
     */
    public static final String NUMBEROFALARMS = "numberOfAlarms";
    public static final String ALARMTYPE = "alarmType";
    public static final String REEFER = "reefer";

    /**
     * Error keys the server sends for a failed logon. The readable texts below are separate
     * constants, and nothing here pairs a key with its text.
     */
    public static final String PASSWORD_MISMATCH = "logon.error.password.mismatch";
    public static final String USER_NOT_ON_SYSTEM = "logon.error.user.nonExistent";
    public static final String USER_PASSWORD_OUTOFDATE = "logon.error.password.outOfDate";
    public static final String USER_PASSWORD_WILLBELOCKED = "logon.error.password.willBeLocked";
    public static final String USER_PASSWORD_USERLOCKEDOUT = "logon.error.password.userLockedOut";
    public static final String USER_INACTIVE_ON_SYSTEM = "logon.error.user.inactive";
    public static final String INOCRRECT_PASSWORD_MESSAGE = "Incorrect Password for User";
    public static final String USER_NOT_ON_SYSTEM_MESSAGE = "User does not exist on TracKing";
    /**
     * The embedded \n splits this text over two lines wherever it is shown.
     */
    public static final String USER_PASSWORD_OUTOFDATE_MESSAGE = "Your password for TKReefer needs to be changed\nPlease go to the TracKing website.";
    /**
     * The thirty-minute lockout appears only in this text; nothing in this class enforces it.
     */
    public static final String USER_PASSWORD_WILLBELOCKED_MESSAGE = "You will be locked out of TKReefer for 30 minutes on next failed login attempt.";
    public static final String USER_PASSWORD_USERLOCKEDOUT_MESSAGE = "User locked out of TKReefer for 30 minutes due to multiple failed login attempts.";
    public static final String USER_INACTIVE_MESSAGE = "User is inactive on TracKing";

    public static final String LOGIN_GENERIC_MESSAGE = "Error logging in";
    public static final String LOGIN_FAILURE_HEADER = "Login Unsuccessful";

    public static final String VEHICLE_ALARM_DETAILS = "vehicleAlarmDetails";
    /**
     * VEHICLE_ID and VEHICLE_NAME share their strings with PREFS_VEHICLE_ID and
     * PREFS_VEHICLE_NAME.
     */
    public static final String VEHICLE_ID = "vehicleID";
    public static final String VEHICLE_NAME = "vehicleName";

    /**
     * The field name starts with a lower-case t, and lookups are case-sensitive.
     */
    public static final String TCAN_DETAILS = "tCANDetails";
    public static final String FUEL = "fuel";
    public static final String FUEL_TANK_SIZE = "fuelTankSize";
    public static final String VOLTAGE = "voltage";
    public static final String ELECTRIC_HOURS = "electricHours";
    public static final String ENGINE_HOURS = "engineHours";
    public static final String TOTAL_HOURS = "totalHours";

    public static final String OPTISET_PROFILE = "optisetProfile";
    public static final String OPTISET_MAX = "optisetMaxSetPoint";
    public static final String OPTISET_MIN = "optisetMinSetPoint";

    public static final String HMI_DETAILS = "hmiDetails";
    public static final String HUMIDITY = "humidity";

    public static final String BLUETOOTH_ADDRESS = "bluetoothAddress";
    public static final String BLUETOOTH_READ_ONLY = "bluetoothReadOnly";
    public static final String BLUETOOTH_READ_ONLY_LAST_ACCESS = "bluetoothLastAccess";


    // Bluetooth variables in the app that are persistent
    public static final String BLUETOOTH_RESTART = "bluetoothRestart";
    /**
     * Kept apart from BLUETOOTH_BY_DEFAULT, which is a different key with its own default.
     */
    public static final String BLUETOOTH = "bluetoothEnabled";
    public static final String BLUETOOTH_CONNECTED = "blueToothConnected";


    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    // Constants used for encryption
    public static final String ENCRYPTION_TRANSFORMATION = "AES/ECB/PKCS7Padding";
    /**
     * The transformation names algorithm, mode and padding in one string, and the named provider
     * must support that padding name, so these two values change together.
     */
    public static final String ENCRYPTION_PROVIDER = "BC";
    /**
     * Must match the first part of ENCRYPTION_TRANSFORMATION, or a key built for this algorithm
     * would not suit the cipher.
     */
    public static final String ENCRYPTION_ALGORITHM = "AES";

    // Preferences

    public static final String GOOGLE_ANALYTICS = "googleAnalytics";
    /**
     * Boxed Boolean; it is unboxed when passed as a primitive default, such as to
     * SharedPreferences.getBoolean.
     */
    public static final Boolean GOOGLE_ANALYTICS_DEAULT = true;

    public static final String PREFS_ALLOW_BLUETOOTH_ASKED = "allowBluetoothAsked";

    public static final String PREFS_LOGIN_ERROR_MESSAGE = "loginErrorMessage";
    public static final String PREFS_GET_REEFER_DETAILS_ERROR_MESSAGE = "reeferDetailsErrorMessage";
    public static final String PREFS_LOGIN_SUCCESSFUL = "loginSuccessful";

    public static final String PREFS_USER_NAME = "username";
    /**
     * Same string as the JSON key PASSWORD.
     */
    public static final String PREFS_PASSWORD = "password";
    public static final String PREFS_USER_ID = "userID";

    public static final String PREFS_USER_SPEED_TYPE = "speedType";
    public static final String PREFS_USER_FUEL_TYPE = "fuelType";

    public static final String PREFS_VEHICLE_NAME = "vehicleName";
    public static final String PREFS_VEHICLE_ID = "vehicleID";
    public static final String PREFS_VEHICLE_FUEL_PERCENTAGE = "fuelPercentage";
    /**
     * "fuelTankSize" is also the value of FUEL_TANK_SIZE and FUELTANKSIZE.
     */
    public static final String PREFS_VEHICLE_FUEL_TANK_SIZE = "fuelTankSize";

    public static final String DISPLAY_DA_VALUE = "displayDAValue";
    public static final Boolean DISPLAY_DA_VALUE_DEFAULT = true;

    public static final String DISPLAY_INDEPENDENT_SENSORS = "independentSensors";
    public static final Boolean DISPLAY_INDEPENDENT_SENSORS_DEAULT = true;

    public static final String TEMPERATURE_TYPE = "tempType";
    public static final String TKREEFER_TEMP_SETTING = "tempSetting";
    /**
     * The unit letter used when no temperature setting is stored.
     */
    public static final String TKREEFER_TEMP_SETTING_DEFAULT = "C";

    public static final String TKREEFER_REFRESH_RATE = "refreshRate";
    /**
     * Boxed Integer, unboxed wherever it is passed as an int default.
     */
    public static final Integer TKREEFER_REFRESH_RATE_DEFAULT = 5;

    public static final String BLUETOOTH_BY_DEFAULT = "bluetoothDefault";
    public static final Boolean BLUETOOTH_BY_DEFAULT_DEAULT = true;

    public static final String BLUETOOTH_NOTIFICATIONS = "bluetoothNotifications";
    /**
     * Two distinct keys that appear to share the single default below.
     */
    public static final String BLUETOOTH_NOTIFICATIONS_PREF = "bluetoothNotificationsPref";
    public static final Boolean BLUETOOTH_NOTIFICATIONS_DEAULT = true;

    public static final String TKREEFER_BLUETOOTH_NUMBER_ALARMS = "numberOfAlarms";
    public static final Integer TKREEFER_BLUETOOTH_NUMBER_ALARMS_DEFAULT = 0;

    /**
     * False, unlike the other Bluetooth defaults here, which are true.
     */
    public static final Boolean BLUETOOTH_RESTART_DEAULT = false;

    public static final String TELEMATICS_MODE = "mode";

    public static final String MOBILE_APP_ID = "mobileAppID";
    public static final String VERSION_ID = "vID";

    public static final String TOUCHPRINT_SENSOR_DETAILS = "touchPrintSensorDetails";
    public static final String INDEPENDENT_SENSOR_DETAILS = "independentSensorDetails";
    /**
     * The key string differs from the constant's name; look it up by value when matching server
     * JSON.
     */
    public static final String SETPOINT_DETAILS = "setPointUpdateCommandDetails";

    public static final String REQUEST_DETAILS = "requestDetails";
    public static final String TWO_WAY_DETAILS = "twoWayCommandDetails";
    public static final String TWO_WAY_COMMAND_ID = "twoWayCommandID";
    public static final String VEHICLE_POWER_ON = "powerOn";

    public static final String VEHICLES = "vehicles";
    public static final String USER_NAME = "userName";
    public static final String PASSWORD = "password";
    public static final String VEHICLE_TYPE = "vehicleType";
    public static final String IS_PRETRIP = "isPretrip";

    /**
     * ASSET_EULA is the asset file Eula.readEula opens, and PREFERENCE_EULA_ACCEPTED is the flag
     * Eula.show reads and Eula.accept sets.
     */
    public static final String ASSET_EULA = "EULA";
    public static final String PREFERENCES_EULA = "eula";
    public static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

    public static final String REEFER_ALARMS = "reeferAlarms";
    public static final String DOOR_DETAILS = "doorDetails";
    public static final String OP_MODE_DETAILS = "opModeDetails";

    public static final String ALARM_DETAILS = "alarmDetails";

    public static final String USER_DETAILS = "userDetails";
    public static final String VP_TRUCK_DETAILS = "vpTruckDetails";

    /**
     * JSON field names only; the format of the dates they carry is not set here.
     */
    public static final String FIRST_LOGGED_DATE = "firstLoggedDate";
    public static final String LAST_LOGGED_DATE = "lastLoggedDate";
    public static final String DOWNLOAD_DATE = "downloadDate";

    public static final String FUELTANKSIZE = "fuelTankSize";


    // Internal storage
    public static final String INTERNAL_STORAGE_LOCATIONS = "locations";
    /**
     * Names of internal storage entries, separate from the preference keys above.
     */
    public static final String INTERNAL_STORAGE_REEFERS = "reefers";
}
