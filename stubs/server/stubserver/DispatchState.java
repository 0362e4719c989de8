// A small working replacement for the dispatch company's backend, which can't be had here: its state in memory
// (drivers, vehicles, members, pay figures, trips, messages, receipts, signatures), seeded from seed.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DispatchState {

    /** Trip statuses after which a trip is finished: cancelled, dropped, not at home, not going. */
    public static final Set<String> FINISHED = Set.of("3", "4", "7", "8");

    /** The statuses a trip may move to with updateCurrentTrip_Status, each from the statuses it may follow. */
    static final Map<String, Set<String>> UPDATE_FROM = Map.of(
            "10", Set.of("5", "2"),
            "6", Set.of("5", "2", "10"),
            "7", Set.of("5", "2", "10"),
            "8", Set.of("5", "2", "10"),
            "3", Set.of("5", "2", "10"),
            "4", Set.of("6"));

    public static class Vehicle {
        public String id;
        public String vname;
        public String vnumber;
    }

    public static class Member {
        public String real_name;
        public String voice_name;

        Member(String real_name, String voice_name) {
            this.real_name = real_name;
            this.voice_name = voice_name;
        }
    }

    public static class PayFigures {
        public String totalhours;
        public String totalovetime;
        public String hourrate;
        public String runs;
        public String miles;
        public String approval;
    }

    public static class Pay {
        public PayFigures current;
        public PayFigures previous;
        public PayFigures yesterday;
    }

    public static class Driver {
        public String drv_code;
        public String username;
        public String password;
        public String fname;
        public String lname;
        public String hidepaysummary;
        public String hourformat;
        public String PushToTalk;
        public String chanel_name;
        public String voice_layer_udid;
        public String voice_layer_key;
        public String voice_layer_user;
        public String voice_layer_password;
        public Pay pay;
        List<JsonObject> trips;

        public transient boolean signedIn;
        public transient Vehicle vehicle;
        public transient String udid;
        public transient String regId;
        public transient boolean clockedIn;
        public transient LocalDateTime clockedOutAt;
    }

    public static class StatusUpdate {
        public String tripstatus;
        public String comments;
        public String lati;
        public String langi;
        public String timestamp;
        public String paperwork;
        public String personal_belonging;
        public String medication;
    }

    public static class Trip {
        public String tdid;
        /** The driver's code; null once the driver denied the trip. */
        public String driver;
        public LocalDate date;
        public String status;
        public final List<StatusUpdate> updates = new ArrayList<>();
        public byte[] signature;
        final JsonObject fields;

        Trip(JsonObject fields) {
            this.fields = fields;
        }

        /** A seeded field as the app reads it, "" when unset. */
        public String field(String name) {
            JsonElement value = fields.get(name);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        }
    }

    public static class Message {
        public String driverID;
        public String text;
    }

    public static class Receipt {
        public String driverID;
        public String total_galon;
        public String price_per_galon;
        public String current_vehicle_milage;
        public byte[] image;
    }

    private static class Seed {
        List<Vehicle> vehicles;
        List<Member> members;
        List<Driver> drivers;
    }

    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final List<Vehicle> vehicles = new ArrayList<>();
    private final List<Member> members = new ArrayList<>();
    private final Map<String, Trip> trips = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Receipt> receipts = new ArrayList<>();

    /** Drops everything and loads the seed again; trip dates count from today. */
    public synchronized void load(Path seedFile) throws IOException {
        Seed seed;
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(reader, Seed.class);
        }
        drivers.clear();
        vehicles.clear();
        members.clear();
        trips.clear();
        messages.clear();
        receipts.clear();
        vehicles.addAll(seed.vehicles);
        LocalDate today = LocalDate.now();
        for (Driver driver : seed.drivers) {
            drivers.put(driver.drv_code, driver);
            if (driver.voice_layer_user != null && !driver.voice_layer_user.isEmpty()) {
                members.add(new Member(driver.fname + " " + driver.lname, driver.voice_layer_user));
            }
            for (JsonObject fields : driver.trips) {
                Trip trip = new Trip(fields);
                trip.tdid = fields.remove("tdid").getAsString();
                trip.status = fields.remove("status").getAsString();
                trip.date = today.plusDays(fields.remove("day").getAsInt());
                trip.driver = driver.drv_code;
                trips.put(trip.tdid, trip);
            }
            driver.trips = null;
        }
        members.addAll(seed.members);
    }

    public synchronized Driver driver(String drvCode) {
        return drvCode == null ? null : drivers.get(drvCode);
    }

    public synchronized List<Vehicle> vehicles() {
        return new ArrayList<>(vehicles);
    }

    public synchronized List<Member> members() {
        return new ArrayList<>(members);
    }

    public synchronized Trip trip(String tdid) {
        return tdid == null ? null : trips.get(tdid);
    }

    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    public synchronized List<Receipt> receipts() {
        return new ArrayList<>(receipts);
    }

    synchronized Driver login(String username, String password, String vehicleId, String udid) {
        Vehicle vehicle = null;
        for (Vehicle v : vehicles) {
            if (v.id.equals(vehicleId)) {
                vehicle = v;
            }
        }
        for (Driver driver : drivers.values()) {
            if (driver.username.equals(username) && driver.password.equals(password) && vehicle != null) {
                driver.signedIn = true;
                driver.vehicle = vehicle;
                driver.udid = udid;
                return driver;
            }
        }
        return null;
    }

    synchronized boolean logout(String drvCode) {
        Driver driver = driver(drvCode);
        if (driver == null) {
            return false;
        }
        driver.signedIn = false;
        driver.vehicle = null;
        return true;
    }

    synchronized boolean clock(String drvCode, boolean in) {
        Driver driver = driver(drvCode);
        if (driver == null) {
            return false;
        }
        if (!in && driver.clockedIn) {
            driver.clockedOutAt = LocalDateTime.now();
        }
        driver.clockedIn = in;
        return true;
    }

    /** The push registration id goes to the signed-in driver whose device sent it at login. */
    synchronized boolean registerDevice(String regId, String udid) {
        if (regId == null || regId.isEmpty() || regId.equals("null") || udid == null) {
            return false;
        }
        boolean found = false;
        for (Driver driver : drivers.values()) {
            if (driver.signedIn && udid.equals(driver.udid)) {
                driver.regId = regId;
                found = true;
            }
        }
        return found;
    }

    synchronized boolean addMessage(String drvCode, String text) {
        if (driver(drvCode) == null || text == null || text.trim().isEmpty()) {
            return false;
        }
        Message message = new Message();
        message.driverID = drvCode;
        message.text = text;
        messages.add(message);
        return true;
    }

    synchronized boolean addReceipt(Receipt receipt) {
        if (driver(receipt.driverID) == null || receipt.image == null || receipt.image.length == 0) {
            return false;
        }
        receipts.add(receipt);
        return true;
    }

    /** The driver's unfinished trips of the given day, by pickup time. */
    synchronized List<Trip> schedule(String drvCode, LocalDate day) {
        List<Trip> list = new ArrayList<>();
        for (Trip trip : trips.values()) {
            if (drvCode.equals(trip.driver) && trip.date.equals(day) && !FINISHED.contains(trip.status)) {
                list.add(trip);
            }
        }
        list.sort((a, b) -> a.field("pck_time").compareTo(b.field("pck_time")));
        return list;
    }

    private synchronized Trip driversTrip(String drvCode, String tdid) {
        Trip trip = trip(tdid);
        if (trip == null || driver(drvCode) == null || !drvCode.equals(trip.driver)) {
            return null;
        }
        return trip;
    }

    synchronized boolean acknowledge(String drvCode, String tdid) {
        Trip trip = driversTrip(drvCode, tdid);
        if (trip == null || !trip.status.equals("9")) {
            return false;
        }
        trip.status = "5";
        return true;
    }

    synchronized boolean deny(String drvCode, String tdid) {
        Trip trip = driversTrip(drvCode, tdid);
        if (trip == null || !trip.status.equals("9")) {
            return false;
        }
        trip.driver = null;
        return true;
    }

    synchronized boolean updateStatus(String drvCode, String tdid, StatusUpdate update) {
        Trip trip = driversTrip(drvCode, tdid);
        if (trip == null || update.tripstatus == null) {
            return false;
        }
        Set<String> from = UPDATE_FROM.get(update.tripstatus);
        if (from == null || !from.contains(trip.status)) {
            return false;
        }
        if (!update.tripstatus.equals("6")) {
            update.paperwork = null;
            update.personal_belonging = null;
            update.medication = null;
        }
        trip.status = update.tripstatus;
        trip.updates.add(update);
        return true;
    }

    synchronized boolean addSignature(String drvCode, String tdid, byte[] png) {
        Trip trip = driversTrip(drvCode, tdid);
        if (trip == null || png == null || png.length == 0) {
            return false;
        }
        trip.signature = png;
        return true;
    }
}
