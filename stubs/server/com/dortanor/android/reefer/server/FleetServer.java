// Stand-in for the fleet server the app talks to (JSON over HTTP POST), which cannot be had here.
// It serves one endpoint on 127.0.0.1 and answers messages 3, 23, 30, 1, 6, 2 and 5 from the
// users and vehicles in stubs/fleet-data.json; messages 2 and 5 change the vehicle's state.
// Run it with: mvn -q test-compile exec:java -Dexec.args="PORT [DATA_FILE]"
package com.dortanor.android.reefer.server;

import com.dortanor.android.reefer.encryption.Encryption;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds one in-memory copy of the fleet data that requests read and change. A wrong password can
 * set lockedOut on a user, and set point and two-way command messages edit vehicles; these changes
 * last until reset reloads the file. Each request goes through handle, then answer, then one
 * message method, and write serialises the JSON that comes back.
 */
public class FleetServer implements HttpHandler {

    /**
     * Requests are served only under this context path, which HttpServer matches as a prefix.
     */
    public static final String PATH = "/SmartPhoneServer/tkReefer";
    /**
     * These error codes are sent back as the envelope message; login, refusal and details choose
     * among them.
     */
    static final String NON_EXISTENT = "logon.error.user.nonExistent";
    static final String MISMATCH = "logon.error.password.mismatch";
    static final String INACTIVE = "logon.error.user.inactive";
    static final String WILL_BE_LOCKED = "logon.error.password.willBeLocked";
    static final String LOCKED_OUT = "logon.error.password.userLockedOut";
    static final String OUT_OF_DATE = "logon.error.password.outOfDate";
    /** Failed logins in a row: the third warns of the lock, the fourth locks the user. */
    static final int WARN_AFTER = 3;

    private final HttpServer http;
    private final String dataFile;
    /**
     * Replaced whole by reset and edited in place by login, setPoint and apply; the synchronized
     * methods keep those steps from overlapping.
     */
    private JSONObject data;
    /**
     * Counts wrong passwords in a row per user ID. An entry is removed on a correct password, and
     * reset clears the whole map.
     */
    private final Map<Integer, Integer> failures = new HashMap<Integer, Integer>();

    public FleetServer(int port, String dataFile) throws IOException, JSONException {
        this.dataFile = dataFile;
        // The data loads before the socket opens, so a missing or malformed file makes the
        // constructor throw before any port is bound.
        reset();
        // Listens on loopback only, and a backlog of 0 leaves the queue length to the system
        // default. The socket is bound here, but nothing is served until start.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(PATH, this);
    }

    public static void main(String[] args) throws Exception {
        // Defaults to port 8080 and the data file under stubs, which is read relative to the
        // working directory.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        FleetServer server = new FleetServer(port, args.length > 1 ? args[1] : "stubs/fleet-data.json");
        server.start();
        System.out.println("Fleet server on http://127.0.0.1:" + port + PATH);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges in progress.
        http.stop(0);
    }

    /** Reloads the users and vehicles from the data file and forgets failed logins. */
    public synchronized void reset() throws IOException, JSONException {
        // If reading or parsing throws, data and failures keep their old contents, because the
        // assignment and the clear never run.
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        failures.clear();
    }

    /**
     * Gives null when no user has this ID.
     */
    public synchronized JSONObject user(int id) throws JSONException {
        return find("users", "ID", id);
    }

    public synchronized JSONObject vehicle(int id) throws JSONException {
        return find("vehicles", "vehicleID", id);
    }

    /**
     * Scans the list in order and returns the first item whose key equals id, or null when none
     * does. An item that lacks the key makes getInt throw. It is called only under the lock held
     * by user and vehicle.
     */
    private JSONObject find(String list, String key, int id) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt(key) == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            // Any JSONException, whether from parsing the body or from a missing field while
            // answering, ends in the Bad request envelope below.
            answer = write(answer(new JSONObject(read(exchange.getRequestBody()))));
        } catch (JSONException e) {
            // Uses message type 0 with result 0, the same shape that envelope builds.
            answer = "{\"responseDetails\":[{\"messageType\":0,\"result\":0,\"message\":\"Bad request\"}]}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        // The status is 200 even for errors, which show only as result 0 in the body. The length
        // is the UTF-8 byte count, not the char count.
        exchange.sendResponseHeaders(200, body.length);
        // Closing the response body ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        // ISO-8859-1 maps each byte to one char, so the body decodes without error whatever its
        // bytes are.
        return bytes.toString("ISO-8859-1");
    }

    synchronized JSONObject answer(JSONObject request) throws JSONException {
        // The type comes from the first requestDetails entry when that array exists, else from a
        // top-level messageType.
        int type = request.has("requestDetails")
                ? request.getJSONArray("requestDetails").getJSONObject(0).getInt("messageType")
                : request.getInt("messageType");
        // Each case reads only the first entry of its details array.
        switch (type) {
        case 3:
            return login(request.getJSONArray("userDetails").getJSONObject(0));
        case 23:
            return vehicles(request.getJSONArray("userDetails").getJSONObject(0).getInt("userID"));
        case 30:
            return refreshAccess(request.getJSONArray("userDetails").getJSONObject(0).getInt("userID"));
        case 1:
            return details(request.getJSONArray("reeferDetails").getJSONObject(0));
        case 6:
            return alarmHistory(request.getJSONArray("reeferDetails").getJSONObject(0).getInt("vehicleID"));
        case 2:
            return setPoint(request.getJSONArray("setPointUpdateCommandDetails").getJSONObject(0));
        case 5:
            return command(request.getJSONArray("twoWayCommandDetails").getJSONObject(0));
        default:
            // Type 999 gets a success envelope with an empty message and no data; any other
            // unknown type gets result 0.
            return envelope(type, type == 999 ? null : "Unknown message type");
        }
    }

    /** The response envelope: result 1 when error is null, else result 0 with error as message. */
    static JSONObject envelope(int type, String error) throws JSONException {
        // For example, envelope(6, "Vehicle not found") gives
        // {"responseDetails":[{"messageType":6,"result":0,"message":"Vehicle not found"}]}.
        // Callers then put their data beside responseDetails.
        JSONObject details = new JSONObject().put("messageType", type).put("result", error == null ? 1 : 0)
                .put("message", error == null ? "" : error);
        return new JSONObject().put("responseDetails", new JSONArray().put(details));
    }

    private JSONObject login(JSONObject credentials) throws JSONException {
        Encryption encryption = new Encryption();
        // Both fields arrive encrypted and are decrypted before they are compared.
        String userName = encryption.decryptData(credentials.getString("userName"));
        String password = encryption.decryptData(credentials.getString("password"));
        JSONObject user = null;
        JSONArray users = data.getJSONArray("users");
        // There is no break, so when several names match ignoring case, the last one is used.
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("userName").equalsIgnoreCase(userName)) {
                user = users.getJSONObject(i);
            }
        }
        if (user == null) {
            return envelope(3, NON_EXISTENT);
        }
        // Inactive and locked users are refused before the password is checked, so their tries are
        // not counted.
        if (user.optBoolean("inactive") || user.optBoolean("lockedOut")) {
            return envelope(3, user.optBoolean("inactive") ? INACTIVE : LOCKED_OUT);
        }
        int id = user.getInt("ID");
        if (!user.getString("password").equals(password)) {
            // With WARN_AFTER at 3, tries 1 and 2 give MISMATCH, try 3 gives WILL_BE_LOCKED, and
            // try 4 sets lockedOut and gives LOCKED_OUT. Later tries stop at the check above.
            int failed = failures.containsKey(id) ? failures.get(id) + 1 : 1;
            failures.put(id, failed);
            if (failed > WARN_AFTER) {
                // The lock is written into data, so it lasts until reset reloads the file.
                user.put("lockedOut", true);
                return envelope(3, LOCKED_OUT);
            }
            return envelope(3, failed == WARN_AFTER ? WILL_BE_LOCKED : MISMATCH);
        }
        // A right password clears the count even when the login then fails as out of date.
        failures.remove(id);
        if (user.optBoolean("passwordOutOfDate")) {
            return envelope(3, OUT_OF_DATE);
        }
        return userAnswer(3, user, true);
    }

    /** Null when the user may use the server, else the error code that says why not. */
    private String refusal(JSONObject user) {
        // The checks run in this order, so a user who is both inactive and locked out gets
        // INACTIVE.
        if (user == null) {
            return NON_EXISTENT;
        }
        if (user.optBoolean("inactive")) {
            return INACTIVE;
        }
        if (user.optBoolean("lockedOut")) {
            return LOCKED_OUT;
        }
        return user.optBoolean("passwordOutOfDate") ? OUT_OF_DATE : null;
    }

    private JSONObject vehicles(int userId) throws JSONException {
        JSONObject user = user(userId);
        String refusal = refusal(user);
        // Applies the same checks as login except the password, and finds the user by ID instead
        // of by name.
        return refusal != null ? envelope(23, refusal) : userAnswer(23, user, true);
    }

    private JSONObject refreshAccess(int userId) throws JSONException {
        JSONObject user = user(userId);
        String refusal = refusal(user);
        // Works like message 23 but leaves out the vehicle list.
        return refusal != null ? envelope(30, refusal) : userAnswer(30, user, false);
    }

    private JSONObject userAnswer(int type, JSONObject user, boolean withVehicles) throws JSONException {
        JSONObject details = new JSONObject().put("ID", user.getInt("ID"));
        // Optional user flags are copied only when present, so the answer omits whatever the data
        // lacks.
        for (String key : new String[] { "fuelID", "speedID", "bluetoothOnlyUser", "bluetoothReadOnly" }) {
            if (user.has(key)) {
                details.put(key, user.get(key));
            }
        }
        JSONObject answer = envelope(type, null).put("userDetails", new JSONArray().put(details));
        if (withVehicles) {
            JSONArray list = new JSONArray();
            JSONArray ids = user.getJSONArray("vehicles");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject vehicle = vehicle(ids.getInt(i));
                JSONObject row = new JSONObject();
                for (String key : new String[] { "vehicleID", "vehicleName", "powerOn", "vehicleType", "longitude",
                        "latitude", "fuelTankSize", "mode", "bluetoothEnabled" }) {
                    // All nine keys must exist on the vehicle, or get throws a JSONException,
                    // which handle turns into Bad request.
                    row.put(key, vehicle.get(key));
                }
                if (vehicle.has("touchTwoWay")) {
                    row.put("touchTwoWay", vehicle.get("touchTwoWay"));
                }
                list.put(row);
            }
            answer.put("vehicles", list);
        }
        return answer;
    }

    /**
     * The vehicle a request names when its user may use it, else the error message (a String):
     * the user's refusal code, or "Vehicle not assigned to user".
     */
    private Object vehicleFor(JSONObject request) throws JSONException {
        // Refusal is checked before the vehicle, so a refused user gets the refusal code whether
        // or not the vehicle is in their list.
        JSONObject user = user(request.getInt("userID"));
        String refusal = refusal(user);
        if (refusal != null) {
            return refusal;
        }
        JSONArray ids = user.getJSONArray("vehicles");
        for (int i = 0; i < ids.length(); i++) {
            // A vehicle counts only if its ID is in the user's own list. One that exists in the
            // data but is not listed gives the not-assigned message.
            if (ids.getInt(i) == request.getInt("vehicleID")) {
                return vehicle(ids.getInt(i));
            }
        }
        return "Vehicle not assigned to user";
    }

    private JSONObject details(JSONObject request) throws JSONException {
        Object found = vehicleFor(request);
        if (found instanceof String) {
            // Only this message turns the INACTIVE code into readable text; other refusals pass
            // their codes through unchanged.
            return envelope(1, INACTIVE.equals(found) ? "User is no longer active" : (String) found);
        }
        JSONObject vehicle = (JSONObject) found;
        JSONObject details = new JSONObject();
        for (String key : new String[] { "position", "downloadDate", "longitude", "latitude", "type",
                "ambientTemperature", "totalHours", "voltage", "electricHours", "engineHours", "optisetProfile",
                "optisetMinSetPoint", "optisetMaxSetPoint", "humidity", "touchPrintSensorDetails", "tCANDetails",
                "vpTruckDetails", "cycleSentry", "fuel", "fuelTankSize" }) {
            if (vehicle.has(key)) {
                details.put(key, vehicle.get(key));
            }
        }
        // Always an empty array; the vehicle's alarms go out under vehicleAlarmDetails.
        details.put("alarmDetails", new JSONArray());
        // optJSONArray gives null for an absent array, and put with a null value leaves the key
        // out.
        details.put("independentSensorDetails", vehicle.optJSONArray("independentSensors"));
        details.put("vehicleAlarmDetails", vehicle.optJSONArray("alarms"));
        JSONArray zones = vehicle.getJSONArray("zones");
        JSONArray doors = new JSONArray();
        JSONArray hmi = new JSONArray();
        JSONArray opModes = new JSONArray();
        int type = vehicle.getInt("type");
        // There are always three zone slots. For example, zones with door 1 and door 0 give
        // doorDetails [1,"Open",0,"Closed",-1,""], while opModeDetails gets entries for the two
        // present zones only.
        for (int i = 0; i < 3; i++) {
            JSONObject zone = zones.optJSONObject(i);
            doors.put(zone == null ? -1 : zone.getInt("door")).put(zone == null ? "" : zone.getInt("door") == 1 ? "Open" : "Closed");
            if (zone == null) {
                continue;
            }
            opModes.put(zone.getInt("opMode"));
            // With power off, a zone still adds its door and op mode, but nothing goes to
            // hmiDetails.
            if (vehicle.getInt("powerOn") != 1) {
                continue;
            }
            // Vehicle types 2 and 3 send return air alone for each zone. Other types send set
            // point, return air and discharge air, three values per zone.
            if (type == 2 || type == 3) {
                hmi.put(zone.get("returnAir"));
            } else {
                hmi.put(zone.get("setPoint")).put(zone.get("returnAir")).put(zone.get("dischargeAir"));
            }
        }
        details.put("doorDetails", doors).put("hmiDetails", hmi).put("opModeDetails", opModes);
        return envelope(1, null).put("reeferDetails", details);
    }

    private JSONObject alarmHistory(int vehicleId) throws JSONException {
        JSONObject vehicle = vehicle(vehicleId);
        if (vehicle == null) {
            return envelope(6, "Vehicle not found");
        }
        // Unlike messages 1, 2 and 5, no user is checked here: only the vehicle ID is read. The
        // vehicle must have an alarmHistory array.
        return envelope(6, null).put("reeferAlarms", vehicle.getJSONArray("alarmHistory"));
    }

    private JSONObject setPoint(JSONObject request) throws JSONException {
        Object found = vehicleFor(request);
        if (found instanceof String) {
            return envelope(2, (String) found);
        }
        // setPointZone counts from 1. A value of 0, or a number past the last zone, gives null
        // from optJSONObject and so No such zone.
        JSONObject zone = ((JSONObject) found).getJSONArray("zones").optJSONObject(request.getInt("setPointZone") - 1);
        if (zone == null) {
            return envelope(2, "No such zone");
        }
        // The value is read as a whole number.
        double value = request.getInt("setPointValue");
        // When tempType is 2, the value is converted from Fahrenheit to Celsius. For example, 35
        // gives (35 - 32) * 5 / 9 = 1.667; times 10 it rounds to 17, so 1.7 is stored. Any other
        // tempType is stored as given, so 5 becomes 5.0.
        double celsius = request.getInt("tempType") == 2 ? (value - 32) * 5 / 9 : value;
        // Stored as a Double, so write emits it with a decimal point.
        zone.put("setPoint", Math.round(celsius * 10) / 10.0);
        return envelope(2, null);
    }

    private JSONObject command(JSONObject request) throws JSONException {
        Object found = vehicleFor(request);
        // apply returns null on success, which envelope turns into result 1.
        return envelope(5, found instanceof String ? (String) found
                : apply((JSONObject) found, request.getInt("twoWayCommandID")));
    }

    /** Applies a two-way command to a vehicle's state; returns null, or the reason it was refused. */
    static String apply(JSONObject vehicle, int command) throws JSONException {
        JSONArray zones = vehicle.getJSONArray("zones");
        switch (command) {
        // Command 5 empties the vehicle's alarms, so details then reports an empty
        // vehicleAlarmDetails.
        case 5:
            vehicle.put("alarms", new JSONArray());
            return null;
        case 6:
            vehicle.put("preTrip", true);
            return null;
        case 7:
        case 13:
        case 14:
            // Commands 7, 13 and 14 target zones 1, 2 and 3 (indices 0 to 2) and set that zone's
            // opMode to 1.
            int zone = command == 7 ? 0 : command == 13 ? 1 : 2;
            if (zones.optJSONObject(zone) == null) {
                return "No such zone";
            }
            zones.getJSONObject(zone).put("opMode", 1);
            return null;
        case 9:
        case 10:
            vehicle.put("cycleSentry", command == 9 ? 1 : 0);
            return null;
        case 17:
        case 18:
            // powerOn decides whether details sends hmiDetails for the zones.
            vehicle.put("powerOn", command == 17 ? 1 : 0);
            return null;
        default:
            return "Unknown command";
        }
    }

    /**
     * Writes JSON as the app reads it: a Double keeps its decimal point (52.0, not 52), because
     * the app casts such values to Double.
     */
    static String write(Object value) throws JSONException {
        // Recurses through objects and arrays, writing keys in the order object.keys() gives them.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            StringBuilder out = new StringBuilder("{");
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                out.append(JSONObject.quote(key)).append(':').append(write(object.get(key)));
                out.append(keys.hasNext() ? "," : "");
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                out.append(i > 0 ? "," : "").append(write(array.get(i)));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        // Numbers and booleans use toString: Integer 52 gives 52, Double 52.0 gives 52.0, and true
        // gives true. JSONObject.NULL also prints as null.
        return value == null ? "null" : value.toString();
    }
}
