// Stand-in for the attendance server (the REST calls of communication/Command under
// /api_v2/internal), which cannot be had here. It works over a JSON data file (data.json beside
// it): passwords, cards, the organization, schedule, holidays, leaves and access events. Days in
// the file are given relative to today ("day": -1 is yesterday) in each customer's time zone.
// Run alone: StubServer PORT DATA_FILE (README).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    public static final String PREFIX = "/api_v2/internal";
    private static final DateTimeFormatter ACCESS_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneId.of("UTC"));
    private static final DateTimeFormatter LEAVE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm", Locale.US);
    private static final Pattern DOOR_CODE = Pattern.compile("^ta[.](\\p{XDigit}{12})");

    private final HttpServer server;
    private final JSONObject organization;
    private final JSONArray locations;
    private final JSONArray devices;
    private final JSONObject schedule;
    private final Map<String, JSONObject> customers = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    /** udid -> virtual card, each card remembering its customer. */
    private final Map<String, JSONObject> virtualCards = new HashMap<>();
    private int nextCardNumber;

    /** One door access: when, with which card, at which device. */
    private static final class Event {
        final String customerId;
        final JSONObject card;
        final JSONObject device;
        final Instant time;
        final boolean granted;

        Event(String customerId, JSONObject card, JSONObject device, Instant time, boolean granted) {
            this.customerId = customerId;
            this.card = card;
            this.device = device;
            this.time = time;
            this.granted = granted;
        }
    }

    private StubServer(int port, JSONObject data) throws IOException, JSONException {
        organization = data.getJSONObject("organization");
        locations = data.getJSONArray("locations");
        devices = data.getJSONArray("devices");
        schedule = organization.getJSONObject("workSchedule");
        nextCardNumber = data.getInt("nextVirtualCardNumber");
        JSONArray list = data.getJSONArray("customers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject customer = list.getJSONObject(i);
            customers.put(customer.getString("id"), customer);
            JSONArray accessEvents = customer.getJSONArray("accessEvents");
            for (int j = 0; j < accessEvents.length(); j++) {
                JSONObject event = accessEvents.getJSONObject(j);
                Instant time = day(customer, event.getInt("day")).atTime(LocalTime.parse(event.getString("at")))
                        .atZone(zone(customer)).toInstant();
                JSONObject card = customer.getJSONArray("accessCards").getJSONObject(event.optInt("card", 0));
                events.add(new Event(customer.getString("id"), card, find(devices, "id", event.getString("device")),
                        time, !"Denied".equals(event.optString("access"))));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public static StubServer start(int port, Path dataFile) throws IOException, JSONException {
        return new StubServer(port, new JSONObject(Files.readString(dataFile)));
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stub attendance server at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    /** An HTTP error status, answered with a FAILED body. */
    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status) {
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JSONObject request = readBody(exchange.getRequestBody());
            body = route(exchange.getRequestMethod(), path, query, request).toString();
        } catch (HttpError e) {
            status = e.status;
            body = "{\"status\":\"FAILED\",\"errorMessage\":\"HTTP " + status + "\"}";
        } catch (JSONException | RuntimeException e) {
            status = 500;
            body = "{\"status\":\"FAILED\",\"errorMessage\":\"HTTP 500\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, JSONObject request)
            throws HttpError, JSONException {
        Matcher m;
        if (method.equals("POST") && path.equals("/customer/login")) {
            return login(request);
        }
        if (method.equals("POST") && path.equals("/customer/google-login")) {
            return googleLogin(request);
        }
        if (method.equals("POST") && path.equals("/customer/device/access")) {
            return deviceAccess(request);
        }
        if ((m = Pattern.compile("^/organization/([^/]+)(/location|/device)?$").matcher(path)).matches()) {
            if (!organization.getString("id").equals(m.group(1))) {
                throw new HttpError(404);
            }
            if (m.group(2) == null) {
                return success(new JSONObject().put("id", organization.getString("id"))
                        .put("name", organization.getString("name"))
                        .put("logoContentBase64", organization.opt("logoContentBase64"))
                        .put("logoBackgroundColor", organization.opt("logoBackgroundColor")));
            }
            boolean isLocation = m.group(2).equals("/location");
            JSONArray source = isLocation ? locations : devices;
            JSONArray items = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                items.put(new JSONObject(source.getJSONObject(i).toString()).put("organizationId", organization.getString("id")));
            }
            return success(new JSONObject().put(isLocation ? "locations" : "devices", items));
        }
        if (!(m = Pattern.compile("^/customer/([^/]+)(/[^/]+)?$").matcher(path)).matches()) {
            throw new HttpError(404);
        }
        JSONObject customer = customers.get(m.group(1));
        if (customer == null) {
            throw new HttpError(404);
        }
        String action = m.group(2) == null ? "" : m.group(2);
        switch (method + " " + action) {
            case "GET ":
                return success(customerData(customer));
            case "GET /dashboard":
                return success(dashboard(customer));
            case "GET /attendance-record":
                return success(new JSONObject().put("attendanceRecords", attendance(customer, query)));
            case "GET /access-log":
                return success(accessLog(customer, query));
            case "GET /leave-record":
                return success(new JSONObject().put("leaveRecords", leaveRecords(customer)));
            case "GET /leave-balance":
                return success(new JSONObject().put("leaveBalances", leaveBalances(customer)));
            case "POST /mobile-access-token":
                return registerVirtualCard(customer, request);
            case "GET /mobile-access-token":
                JSONObject card = virtualCards.get(query.get("udid"));
                if (card == null || !card.getString("customerId").equals(customer.getString("id"))) {
                    return failed("No virtual card for this device");
                }
                return success(publicCard(card));
            case "DELETE /mobile-access-token-customer":
                removeVirtualCards(customer);
                return success(new JSONObject());
            default:
                throw new HttpError(404);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static JSONObject readBody(InputStream in) throws IOException, JSONException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static JSONObject success(JSONObject data) throws JSONException {
        return new JSONObject().put("status", "SUCCESS").put("data", data);
    }

    private static JSONObject failed(String message) throws JSONException {
        return new JSONObject().put("status", "FAILED").put("errorMessage", message);
    }

    // ------------------------------------------------------------------------------------------
    // Login

    private JSONObject login(JSONObject request) throws JSONException {
        for (JSONObject customer : customers.values()) {
            if (customer.getString("username").equals(request.optString("username"))
                    && customer.getString("password").equals(request.optString("password"))) {
                return success(new JSONObject().put("customerId", customer.getString("id")));
            }
        }
        return failed("Invalid username or password");
    }

    /** The ID token is a JWT; its payload's e-mail names the customer. */
    private JSONObject googleLogin(JSONObject request) throws JSONException {
        String[] parts = request.optString("googleIdToken").split("\\.");
        if (parts.length >= 2) {
            try {
                JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                for (JSONObject customer : customers.values()) {
                    if (customer.getString("email").equalsIgnoreCase(payload.optString("email"))) {
                        return success(new JSONObject().put("customerId", customer.getString("id")));
                    }
                }
            } catch (IllegalArgumentException | JSONException e) {
                return failed("Invalid Google ID token");
            }
        }
        return failed("No account for this Google account");
    }

    // ------------------------------------------------------------------------------------------
    // Customer

    private JSONObject customerData(JSONObject customer) throws JSONException {
        JSONObject data = new JSONObject();
        for (String key : new String[]{"id", "username", "firstName", "lastName", "email", "type", "department",
                "locationId", "dateTimeZoneId", "disabled", "receiveAbnormalAttendanceRecordReminder",
                "deviceIds", "roles", "accessCards"}) {
            data.put(key, customer.get(key));
        }
        data.put("organizationId", organization.getString("id"));
        data.put("organizationName", organization.getString("name"));
        data.put("avatarImageBase64", customer.has("avatarImageBase64") ? customer.get("avatarImageBase64") : JSONObject.NULL);
        return data;
    }

    private JSONObject dashboard(JSONObject customer) throws JSONException {
        LocalDate today = today(customer);
        int lateThisMonth = 0;
        String inTime = "-";
        for (LocalDate day = today.withDayOfMonth(1); !day.isAfter(today); day = day.plusDays(1)) {
            JSONObject record = record(customer, day);
            lateThisMonth += record.getInt("lateSecond");
            if (day.equals(today) && !record.isNull("inTime")) {
                inTime = record.getString("inTime");
            }
        }
        double annualLeave = 0;
        JSONArray balances = leaveBalances(customer);
        for (int i = 0; i < balances.length(); i++) {
            if (balances.getJSONObject(i).getInt("year") == today.getYear()) {
                annualLeave = balances.getJSONObject(i).getDouble("alBalance");
            }
        }
        return new JSONObject().put("cardHolding", customer.getJSONArray("accessCards").length())
                .put("annualLeave", annualLeave).put("lateThisMonthSecond", lateThisMonth).put("inTime", inTime);
    }

    // ------------------------------------------------------------------------------------------
    // Attendance

    private static ZoneId zone(JSONObject customer) throws JSONException {
        return ZoneId.of(customer.getString("dateTimeZoneId"));
    }

    private static LocalDate today(JSONObject customer) throws JSONException {
        return LocalDate.now(zone(customer));
    }

    private static LocalDate day(JSONObject customer, int offset) throws JSONException {
        return today(customer).plusDays(offset);
    }

    /** One record a day from start to end, newest first, never past today or before joining. */
    private JSONArray attendance(JSONObject customer, Map<String, String> query) throws JSONException {
        LocalDate start;
        LocalDate end;
        if (query.containsKey("year") && query.containsKey("month")) {
            start = LocalDate.of(Integer.parseInt(query.get("year")), Integer.parseInt(query.get("month")), 1);
            end = start.plusMonths(1).minusDays(1);
        } else {
            start = LocalDate.parse(query.get("start"));
            end = LocalDate.parse(query.get("end"));
        }
        LocalDate joined = day(customer, customer.getInt("joinedDay"));
        start = start.isBefore(joined) ? joined : start;
        end = end.isAfter(today(customer)) ? today(customer) : end;
        JSONArray records = new JSONArray();
        for (LocalDate day = end; !day.isBefore(start); day = day.minusDays(1)) {
            records.put(record(customer, day));
        }
        return records;
    }

    private JSONObject record(JSONObject customer, LocalDate day) throws JSONException {
        ZoneId zone = zone(customer);
        List<Event> dayEvents = new ArrayList<>();
        for (Event event : events) {
            if (event.granted && event.customerId.equals(customer.getString("id"))
                    && event.time.atZone(zone).toLocalDate().equals(day)) {
                dayEvents.add(event);
            }
        }
        dayEvents.sort(Comparator.comparing(e -> e.time));
        String holiday = holiday(customer, day);
        JSONArray leaves = new JSONArray();
        boolean wholeDayLeave = false;
        JSONArray customerLeaves = customer.getJSONArray("leaves");
        for (int i = 0; i < customerLeaves.length(); i++) {
            JSONObject leave = customerLeaves.getJSONObject(i);
            LocalDate first = day(customer, leave.getInt("day"));
            boolean isWholeDay = !leave.has("from");
            LocalDate last = lastLeaveDay(first, leave);
            if (!day.isBefore(first) && !day.isAfter(last)) {
                wholeDayLeave |= isWholeDay;
                leaves.put(new JSONObject().put("isWholeDayLeave", isWholeDay)
                        .put("startTime", leaveTime(leave, "from", "start")).put("endTime", leaveTime(leave, "to", "end"))
                        .put("type", leave.getString("type")).put("title", leave.getString("title")));
            }
        }
        boolean isWorkday = isWorkday(day) && holiday == null && !wholeDayLeave;
        LocalTime workStart = LocalTime.parse(schedule.getString("start"));
        int requiredSecond = (int) Duration.between(workStart, LocalTime.parse(schedule.getString("end"))).getSeconds();

        JSONObject record = new JSONObject().put("date", day.toString()).put("dateTimeZoneId", zone.getId())
                .put("holiday", holiday == null ? JSONObject.NULL : holiday).put("leaves", leaves)
                .put("remarks", remarks(customer, day));
        if (dayEvents.isEmpty()) {
            return record.put("inTime", JSONObject.NULL).put("outTime", JSONObject.NULL)
                    .put("inTimeRemark", JSONObject.NULL).put("outTimeRemark", JSONObject.NULL)
                    .put("workingSecond", 0).put("inOutElapsedSecond", 0)
                    .put("insufficientWorkingSecond", 0).put("lateSecond", 0);
        }
        Event first = dayEvents.get(0);
        Event last = dayEvents.get(dayEvents.size() - 1);
        LocalTime in = first.time.atZone(zone).toLocalTime().withSecond(0).withNano(0);
        LocalTime out = last.time.atZone(zone).toLocalTime().withSecond(0).withNano(0);
        int elapsed = (int) Duration.between(in, out).getSeconds();
        int late = isWorkday ? (int) Math.max(0, Duration.between(workStart, in).getSeconds()) : 0;
        int insufficient = isWorkday ? Math.max(0, requiredSecond - elapsed) : 0;
        return record.put("inTime", in.format(HH_MM)).put("outTime", out.format(HH_MM))
                .put("inTimeRemark", first.device.getString("name")).put("outTimeRemark", last.device.getString("name"))
                .put("workingSecond", elapsed).put("inOutElapsedSecond", elapsed)
                .put("insufficientWorkingSecond", insufficient).put("lateSecond", late);
    }

    private boolean isWorkday(LocalDate day) throws JSONException {
        JSONArray workdays = schedule.getJSONArray("workdays");
        for (int i = 0; i < workdays.length(); i++) {
            if (DayOfWeek.of(workdays.getInt(i)) == day.getDayOfWeek()) {
                return true;
            }
        }
        return false;
    }

    private String holiday(JSONObject customer, LocalDate day) throws JSONException {
        JSONArray holidays = organization.getJSONArray("holidays");
        for (int i = 0; i < holidays.length(); i++) {
            if (day(customer, holidays.getJSONObject(i).getInt("day")).equals(day)) {
                return holidays.getJSONObject(i).getString("title");
            }
        }
        return null;
    }

    private JSONArray remarks(JSONObject customer, LocalDate day) throws JSONException {
        JSONArray remarks = new JSONArray();
        JSONArray all = customer.getJSONArray("remarks");
        for (int i = 0; i < all.length(); i++) {
            if (day(customer, all.getJSONObject(i).getInt("day")).equals(day)) {
                remarks.put(all.getJSONObject(i).getString("text"));
            }
        }
        return remarks;
    }

    // ------------------------------------------------------------------------------------------
    // Leave

    /** A whole-day leave lasts its days; a part-day leave (with from and to times) one day. */
    private static LocalDate lastLeaveDay(LocalDate first, JSONObject leave) throws JSONException {
        return leave.has("from") ? first : first.plusDays((long) Math.ceil(leave.getDouble("days")) - 1);
    }

    /** A part-day leave's own time, or the schedule's for a whole-day leave. */
    private String leaveTime(JSONObject leave, String leaveKey, String scheduleKey) throws JSONException {
        return leave.has(leaveKey) ? leave.getString(leaveKey) : schedule.getString(scheduleKey);
    }

    private JSONArray leaveRecords(JSONObject customer) throws JSONException {
        ZoneId zone = zone(customer);
        JSONArray records = new JSONArray();
        JSONArray leaves = customer.getJSONArray("leaves");
        for (int i = 0; i < leaves.length(); i++) {
            JSONObject leave = leaves.getJSONObject(i);
            LocalDate first = day(customer, leave.getInt("day"));
            ZonedDateTime start = first.atTime(LocalTime.parse(leaveTime(leave, "from", "start"))).atZone(zone);
            ZonedDateTime end = lastLeaveDay(first, leave).atTime(LocalTime.parse(leaveTime(leave, "to", "end"))).atZone(zone);
            records.put(new JSONObject().put("title", leave.getString("title")).put("type", leave.getString("type"))
                    .put("start", start.format(LEAVE_TIME)).put("end", end.format(LEAVE_TIME))
                    .put("day", leave.getDouble("days")));
        }
        return records;
    }

    /** Balance = entitlement + last year's balance + adjustment - annual leave taken that year. */
    private JSONArray leaveBalances(JSONObject customer) throws JSONException {
        JSONArray balances = new JSONArray();
        JSONArray list = customer.getJSONArray("leaveBalances");
        JSONArray leaves = customer.getJSONArray("leaves");
        for (int i = 0; i < list.length(); i++) {
            JSONObject balance = list.getJSONObject(i);
            int year = today(customer).getYear() + balance.getInt("yearOffset");
            double taken = 0;
            for (int j = 0; j < leaves.length(); j++) {
                JSONObject leave = leaves.getJSONObject(j);
                if (leave.getString("type").contains("ANNUAL_LEAVE") && day(customer, leave.getInt("day")).getYear() == year) {
                    taken += leave.getDouble("days");
                }
            }
            double entitlement = balance.getDouble("alEntitlement");
            double fromLastYear = balance.getDouble("alBalanceFromLastYear");
            double adjustment = balance.getDouble("alAdjustment");
            balances.put(new JSONObject().put("year", year).put("period", year + "-01-01 To " + year + "-12-31")
                    .put("alEntitlement", entitlement).put("alBalanceFromLastYear", fromLastYear)
                    .put("alAdjustment", adjustment).put("alTaken", taken)
                    .put("alBalance", entitlement + fromLastYear + adjustment - taken));
        }
        return balances;
    }

    // ------------------------------------------------------------------------------------------
    // Access log

    /** Newest first, filtered, one page of size; endOfLog when nothing older is left. */
    private JSONObject accessLog(JSONObject customer, Map<String, String> query) throws JSONException {
        int size = Integer.parseInt(query.getOrDefault("size", "10"));
        Instant start = query.containsKey("start") ? Instant.from(ACCESS_TIME.parse(query.get("start"))) : null;
        Instant end = query.containsKey("end") ? Instant.from(ACCESS_TIME.parse(query.get("end"))) : null;
        String locationId = query.get("locationId");
        String deviceId = query.get("deviceId");
        List<Event> matching = new ArrayList<>();
        for (Event event : events) {
            if (event.customerId.equals(customer.getString("id"))
                    && (start == null || !event.time.isBefore(start)) && (end == null || !event.time.isAfter(end))
                    && (locationId == null || event.device.getString("locationId").equals(locationId))
                    && (deviceId == null || event.device.getString("id").equals(deviceId))) {
                matching.add(event);
            }
        }
        matching.sort(Comparator.comparing((Event e) -> e.time).reversed());
        List<Event> page = matching.subList(0, Math.min(size, matching.size()));
        JSONArray entries = new JSONArray();
        for (Event event : page) {
            entries.put(new JSONObject().put("access", event.granted ? "Granted" : "Denied")
                    .put("cardId", event.card.getString("cardId")).put("cardType", event.card.getString("cardType"))
                    .put("cardAlias", event.card.getString("alias"))
                    .put("location", find(locations, "id", event.device.getString("locationId")).getString("name"))
                    .put("device", event.device.getString("name")).put("accessTime", ACCESS_TIME.format(event.time)));
        }
        JSONObject data = new JSONObject().put("entries", entries).put("endOfLog", matching.size() <= size);
        if (!page.isEmpty()) {
            data.put("refKey", new JSONObject().put("first", ACCESS_TIME.format(page.get(0).time))
                    .put("last", ACCESS_TIME.format(page.get(page.size() - 1).time)));
        }
        return data;
    }

    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Virtual cards and door access

    private static JSONObject publicCard(JSONObject card) throws JSONException {
        return new JSONObject().put("cardId", card.getString("cardId")).put("cardType", card.getString("cardType"))
                .put("alias", card.getString("alias"));
    }

    /** A new "Q" card for the device, replacing the one it had. */
    private JSONObject registerVirtualCard(JSONObject customer, JSONObject request) throws JSONException {
        String udid = request.optString("udid");
        String alias = request.optString("alias");
        if (udid.isEmpty() || alias.isEmpty()) {
            return failed("udid and alias are required");
        }
        JSONObject old = virtualCards.remove(udid);
        if (old != null) {
            removeCard(customers.get(old.getString("customerId")), old.getString("cardId"));
        }
        JSONObject card = new JSONObject().put("cardId", String.valueOf(nextCardNumber++)).put("cardType", "Q")
                .put("alias", alias);
        customer.getJSONArray("accessCards").put(card);
        virtualCards.put(udid, new JSONObject(card.toString()).put("customerId", customer.getString("id")));
        return success(publicCard(card));
    }

    private void removeVirtualCards(JSONObject customer) throws JSONException {
        virtualCards.values().removeIf(card -> card.optString("customerId").equals(customer.optString("id")));
        JSONArray cards = customer.getJSONArray("accessCards");
        for (int i = cards.length() - 1; i >= 0; i--) {
            if (cards.getJSONObject(i).getString("cardType").equals("Q")) {
                cards.remove(i);
            }
        }
    }

    private static void removeCard(JSONObject customer, String cardId) throws JSONException {
        JSONArray cards = customer.getJSONArray("accessCards");
        for (int i = cards.length() - 1; i >= 0; i--) {
            if (cards.getJSONObject(i).getString("cardId").equals(cardId)) {
                cards.remove(i);
            }
        }
    }

    /** user is "Q-<card id>" of a registered virtual card, device "ta." + a device's serial number. */
    private JSONObject deviceAccess(JSONObject request) throws JSONException {
        Matcher code = DOOR_CODE.matcher(request.optString("device"));
        JSONObject device = null;
        if (code.find()) {
            for (int i = 0; i < devices.length(); i++) {
                if (devices.getJSONObject(i).getString("serialNumber").equalsIgnoreCase(code.group(1))) {
                    device = devices.getJSONObject(i);
                }
            }
        }
        JSONObject card = null;
        for (JSONObject virtualCard : virtualCards.values()) {
            if (("Q-" + virtualCard.getString("cardId")).equals(request.optString("user"))) {
                card = virtualCard;
            }
        }
        if (card == null || device == null) {
            return failed("Access denied");
        }
        events.add(new Event(card.getString("customerId"), publicCard(card), device, Instant.now(), true));
        return success(new JSONObject());
    }
}
