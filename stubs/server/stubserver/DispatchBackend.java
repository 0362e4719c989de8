// A small working replacement for the dispatch company's backend, which can't be had here: the /android/*.php
// endpoints the driver app calls, answered from DispatchState.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

public class DispatchBackend implements HttpHandler {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM-dd-yyyy");

    /** The trip fields the app reads, each sent as a string ("" when unset). */
    static final String[] TRIP_FIELDS = {"type", "ccode", "org_apptime", "trip_user", "trip_tel", "patient_weight",
            "v_pref", "trip_remarks", "pck_time", "picklocation", "pck_add", "pck_add_withoutroom", "pickup_tel",
            "pickup_instruction", "drp_time", "droplocation", "drp_add", "drp_add_withoutroom", "d_phnum",
            "destination_instruction", "stretcher", "dstretcher", "bar_stretcher", "escort", "wchair", "dwchair",
            "oxygen"};

    private final Gson gson = new Gson();
    private final DispatchState state;

    public DispatchBackend(DispatchState state) {
        this.state = state;
    }

    public void mount(HttpServer server) {
        server.createContext("/android/", this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = Exchanges.params(exchange);
            JsonObject answer;
            switch (exchange.getRequestURI().getPath()) {
                case "/android/driver_login.php":
                    answer = driverLogin(p);
                    break;
                case "/android/userRegistration.php":
                    answer = status("add_reg_id".equals(p.get("action"))
                            && state.registerDevice(p.get("reg_id"), p.get("udid")));
                    break;
                case "/android/driver_message.php":
                    answer = status(state.addMessage(p.get("driverID"), p.get("driverMessage")));
                    break;
                case "/android/driver_schedule.php":
                    answer = driverSchedule(p);
                    break;
                case "/android/receiptuploader.php":
                    answer = receipt(p);
                    break;
                case "/android/signatureuploader.php":
                    answer = status(state.addSignature(p.get("driverID"), p.get("tripID"), decode(p.get("myFile"))));
                    break;
                default:
                    Exchanges.sendError(exchange, 404, "not found");
                    return;
            }
            Exchanges.sendJson(exchange, 200, answer);
        } finally {
            exchange.close();
        }
    }

    private JsonObject driverLogin(Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        switch (action) {
            case "getvehicles":
                return state.vehicles().isEmpty() ? status(false) : withData(gson.toJsonTree(state.vehicles()));
            case "getusernames":
                return state.members().isEmpty() ? status(false) : withData(gson.toJsonTree(state.members()));
            case "login": {
                DispatchState.Driver driver = state.login(p.get("username"), p.get("password"), p.get("id"),
                        p.get("udid"));
                if (driver == null) {
                    return status(false);
                }
                JsonObject user = new JsonObject();
                user.addProperty("drv_code", driver.drv_code);
                user.addProperty("fname", driver.fname);
                user.addProperty("lname", driver.lname);
                user.addProperty("hidepaysummary", driver.hidepaysummary);
                user.addProperty("hourformat", driver.hourformat);
                user.addProperty("PushToTalk", driver.PushToTalk);
                user.addProperty("chanel_name", driver.chanel_name);
                user.addProperty("voice_layer_udid", driver.voice_layer_udid);
                user.addProperty("voice_layer_key", driver.voice_layer_key);
                user.addProperty("voice_layer_user", driver.voice_layer_user);
                user.addProperty("voice_layer_password", driver.voice_layer_password);
                JsonArray userdata = new JsonArray();
                userdata.add(user);
                JsonObject answer = status(true);
                answer.add("userdata", userdata);
                return answer;
            }
            case "logout":
                return status(state.logout(p.get("driverID")));
            case "clockin":
                return status(state.clock(p.get("driverID"), true));
            case "clockout":
                return status(state.clock(p.get("driverID"), false));
            default:
                return status(false);
        }
    }

    private JsonObject driverSchedule(Map<String, String> p) {
        String drvCode = p.get("driverID");
        String tripId = p.get("tripID");
        DispatchState.Driver driver = state.driver(drvCode);
        switch (p.getOrDefault("action", "")) {
            case "GetMessages": {
                if (driver == null) {
                    return status(false);
                }
                JsonObject answer = status(true);
                answer.addProperty("clockstatus", driver.clockedIn ? "in" : "out");
                return answer;
            }
            case "getpay_detail":
                return driver == null || driver.pay == null ? status(false) : withData(pay(driver.pay));
            case "getschedule":
                return driver == null ? status(false) : trips(drvCode, LocalDate.now());
            case "getnextschedule":
                return driver == null ? status(false) : trips(drvCode, LocalDate.now().plusDays(1));
            case "updateAcknowledge_status":
                return status(state.acknowledge(drvCode, tripId));
            case "denytrip_status":
                return status(state.deny(drvCode, tripId));
            case "updateCurrentTrip_Status": {
                DispatchState.StatusUpdate update = new DispatchState.StatusUpdate();
                update.tripstatus = p.get("tripstatus");
                update.comments = p.getOrDefault("comments", "");
                update.lati = p.get("lati");
                update.langi = p.get("langi");
                update.timestamp = p.get("timestamp");
                update.paperwork = p.get("paperwork");
                update.personal_belonging = p.get("personal_belonging");
                update.medication = p.get("medication");
                return status(state.updateStatus(drvCode, tripId, update));
            }
            default:
                return status(false);
        }
    }

    /** The day's trips; none answers "false", which the app shows as "No Schedule Available". */
    private JsonObject trips(String drvCode, LocalDate day) {
        JsonArray data = new JsonArray();
        for (DispatchState.Trip trip : state.schedule(drvCode, day)) {
            JsonObject t = new JsonObject();
            t.addProperty("tdid", trip.tdid);
            t.addProperty("status", trip.status);
            t.addProperty("date", trip.date.format(DATE));
            for (String name : TRIP_FIELDS) {
                t.addProperty(name, trip.field(name));
            }
            data.add(t);
        }
        return data.size() == 0 ? status(false) : withData(data);
    }

    /** Current and previous pay periods are this week and last week, Monday to Sunday; amounts pay overtime at 1.5. */
    private JsonObject pay(DispatchState.Pay pay) {
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        JsonObject data = new JsonObject();
        period(data, "cr_", pay.current, monday);
        period(data, "pr_", pay.previous, monday.minusWeeks(1));
        data.addProperty("last_totalhours", pay.yesterday.totalhours);
        data.addProperty("last_totalovetime", pay.yesterday.totalovetime);
        data.addProperty("last_payableamount", amount(pay.yesterday, pay.current.hourrate));
        data.addProperty("last_approval", pay.yesterday.approval);
        data.addProperty("last_runs", pay.yesterday.runs);
        data.addProperty("last_miles", pay.yesterday.miles);
        return data;
    }

    private static void period(JsonObject data, String prefix, DispatchState.PayFigures figures, LocalDate start) {
        data.addProperty(prefix + "daystart", start.format(DATE));
        data.addProperty(prefix + "dayend", start.plusDays(6).format(DATE));
        data.addProperty(prefix + "totalhours", figures.totalhours);
        data.addProperty(prefix + "totalovetime", figures.totalovetime);
        data.addProperty(prefix + "hourrate", figures.hourrate);
        data.addProperty(prefix + "payableamount", amount(figures, figures.hourrate));
        data.addProperty(prefix + "runs", figures.runs);
        data.addProperty(prefix + "miles", figures.miles);
    }

    private static String amount(DispatchState.PayFigures figures, String hourRate) {
        BigDecimal rate = new BigDecimal(hourRate);
        BigDecimal regular = new BigDecimal(figures.totalhours).multiply(rate);
        BigDecimal overtime = new BigDecimal(figures.totalovetime).multiply(rate).multiply(new BigDecimal("1.5"));
        return regular.add(overtime).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private JsonObject receipt(Map<String, String> p) {
        DispatchState.Receipt receipt = new DispatchState.Receipt();
        receipt.driverID = p.get("driverID");
        receipt.total_galon = p.get("total_galon");
        receipt.price_per_galon = p.get("price_per_galon");
        receipt.current_vehicle_milage = p.get("current_vehicle_milage");
        receipt.image = decode(p.get("myFile"));
        return status(state.addReceipt(receipt));
    }

    /** Android's Base64.DEFAULT breaks lines; the MIME decoder skips them. Null when absent or not base64. */
    private static byte[] decode(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JsonObject status(boolean ok) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", ok ? "true" : "false");
        return answer;
    }

    private static JsonObject withData(JsonElement data) {
        JsonObject answer = status(true);
        answer.add("data", data);
        return answer;
    }
}
