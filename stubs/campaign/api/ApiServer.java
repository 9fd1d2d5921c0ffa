/*
 * Stand-in for the campaign's REST API server (the real one is not available here).
 * It keeps everything in memory, seeded from seed.json: users and their access tokens, team
 * members, uploaded pictures (served at /media/<name>), surveys, canvassers' last positions and
 * a short activity feed (served at /feed).
 * Start it in a test with ApiServer.start(0, seedFile) and use baseUrl(); standalone with
 *   java -cp <classes>:<android-all jar> campaign.api.ApiServer <port> <seed.json>
 * It binds to 127.0.0.1 only.
 */
package campaign.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    private static final String API = "/api/v2/";
    private static final long ACTIVE_WINDOW_MS = 5 * 60 * 1000;
    private static final int FEED_SIZE = 20;

    /** An error answer: a non-2xx status with {"message": ...}. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class User {
        int id;
        String contactNo, password, firstName, lastName, govIdType, govIdNo, profilePic, role;
        boolean picValid;
        int wardDistrictId, localAuthorityId, wardId, wardPbId, electorateDistrictId, electorateId, electoratePbId;
        long lastUpdate; // last update-canvassing, 0 = never
        double latitude, longitude;

        JSONObject toJson() throws JSONException {
            JSONObject region = new JSONObject()
                    .put("ward_district_id", wardDistrictId)
                    .put("local_authority_id", localAuthorityId)
                    .put("ward_id", wardId)
                    .put("ward_pb_id", wardPbId)
                    .put("electorate_district_id", electorateDistrictId)
                    .put("electorate_id", electorateId)
                    .put("electorate_pb_id", electoratePbId)
                    .put("role", role);
            return new JSONObject()
                    .put("id", id)
                    .put("first_name", firstName)
                    .put("last_name", lastName)
                    .put("contact_no", contactNo)
                    .put("profile_pic", profilePic)
                    .put("is_profile_pic_valid", picValid)
                    .put("gov_id_type", govIdType)
                    .put("gov_id_no", govIdNo)
                    .put("regions", new JSONArray().put(region));
        }

        String name() {
            return firstName + " " + lastName;
        }
    }

    static class Member {
        int id, ownerId;
        String firstName, lastName, primaryContactNo, secondaryContactNo, govIdType, govIdNo, address, profilePic;
    }

    static class Media {
        final String contentType;
        final byte[] bytes;

        Media(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();

    // Settings from the seed.
    private final String minAppVersion;
    private final int totalCitizens;
    private final int bulkRequestsPerMinute;

    // State, guarded by "this".
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Member> members = new LinkedHashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    /** Surveys by "district/electorate/booth/index"; each with user_id and stored_at added. */
    private final Map<String, JSONObject> surveys = new HashMap<>();
    private final Map<Integer, Deque<Long>> bulkRequests = new HashMap<>();
    private final Deque<String> events = new ArrayDeque<>(); // newest first, already formatted
    private int nextUserId;
    private int nextMemberId = 1;
    private int nextMediaId = 1;

    private ApiServer(int port, JSONObject seed) throws IOException, JSONException {
        minAppVersion = seed.getString("min_app_version");
        totalCitizens = seed.getInt("total_citizens");
        bulkRequestsPerMinute = seed.getInt("bulk_requests_per_minute");
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject s = seedUsers.getJSONObject(i);
            User u = new User();
            u.id = s.getInt("id");
            u.contactNo = s.getString("contact_no");
            u.password = s.getString("password");
            u.firstName = s.getString("first_name");
            u.lastName = s.getString("last_name");
            u.govIdType = s.optString("gov_id_type", "nic");
            u.govIdNo = s.getString("gov_id_no");
            u.profilePic = s.optString("profile_pic", "");
            u.picValid = s.optBoolean("is_profile_pic_valid", false);
            u.role = s.getString("role");
            u.wardDistrictId = s.optInt("ward_district_id");
            u.localAuthorityId = s.optInt("local_authority_id");
            u.wardId = s.optInt("ward_id");
            u.wardPbId = s.optInt("ward_pb_id");
            u.electorateDistrictId = s.optInt("electorate_district_id");
            u.electorateId = s.optInt("electorate_id");
            u.electoratePbId = s.optInt("electorate_pb_id");
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "campaign-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static ApiServer start(int port, File seedFile) throws IOException {
        String text = new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8);
        try {
            return new ApiServer(port, new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seedFile + ": " + e.getMessage(), e);
        }
    }

    /** http://127.0.0.1:PORT, without a trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ApiServer <port> <seed.json>");
            System.exit(2);
        }
        ApiServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(server.baseUrl());
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();

            if (path.equals("/feed")) {
                allow(method, "GET");
                send(ex, 200, "text/html; charset=utf-8", feedHtml().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/media/")) {
                allow(method, "GET");
                Media m = media(path.substring("/media/".length()));
                send(ex, 200, m.contentType, m.bytes);
                return;
            }
            if (!path.startsWith(API)) {
                throw new ApiError(404, "Not found");
            }
            String p = path.substring(API.length());
            JSONObject reply;
            switch (p) {
                case "apps/version":
                    allow(method, "POST");
                    reply = checkVersion(jsonObject(body));
                    break;
                case "login":
                    allow(method, "POST");
                    reply = login(form(body));
                    break;
                case "register":
                    allow(method, "POST");
                    reply = register(multipart(ex, body));
                    break;
                case "users/me":
                    allow(method, "GET");
                    reply = userFor(bearer(ex)).toJson();
                    break;
                case "users/me/photo":
                    allow(method, "POST");
                    reply = updatePhoto(bearer(ex), multipart(ex, body));
                    break;
                case "users/me/logout":
                    allow(method, "DELETE");
                    reply = logout(bearer(ex));
                    break;
                case "users/me/team":
                    allow(method, "GET", "POST");
                    reply = method.equals("GET") ? team(bearer(ex)) : addMember(bearer(ex), multipart(ex, body));
                    break;
                case "citizens/surveys-bulk/auto":
                case "citizens/surveys-bulk/manual":
                    allow(method, "PUT");
                    reply = storeSurveys(bearer(ex), body);
                    break;
                case "canvassers/me/update-canvassing":
                    allow(method, "POST");
                    reply = updateCanvassing(bearer(ex), form(body));
                    break;
                case "canvassing-status":
                    allow(method, "GET");
                    reply = canvassingStatus(bearer(ex));
                    break;
                case "feed-page":
                    allow(method, "GET");
                    userFor(bearer(ex));
                    reply = data(new JSONObject().put("url", baseUrl + "/feed"));
                    break;
                default:
                    if (p.startsWith("users/me/team/members/")) {
                        allow(method, "DELETE");
                        reply = deleteMember(bearer(ex), p.substring("users/me/team/members/".length()));
                    } else {
                        throw new ApiError(404, "Not found");
                    }
            }
            sendJson(ex, 200, reply);
        } catch (ApiError e) {
            sendJson(ex, e.status, message(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, message("Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private static void allow(String method, String... allowed) {
        for (String a : allowed) {
            if (a.equals(method)) return;
        }
        throw new ApiError(405, "Method not allowed");
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject data(Object value) throws JSONException {
        return new JSONObject().put("data", value);
    }

    // ---- request bodies ----

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return "";
        return h.substring(7).trim();
    }

    private static JSONObject jsonObject(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new ApiError(400, "Body is not a JSON object");
        }
    }

    /** An urlencoded form; a repeated field keeps its first value. */
    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static Map<String, Multipart.Part> multipart(HttpExchange ex, byte[] body) {
        Map<String, Multipart.Part> parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (parts == null) throw new ApiError(400, "Expected a multipart/form-data body");
        return parts;
    }

    private static String text(Map<String, Multipart.Part> parts, String name) {
        Multipart.Part p = parts.get(name);
        return p == null ? "" : p.text().trim();
    }

    private static String required(Map<String, Multipart.Part> parts, String name) {
        String v = text(parts, name);
        if (v.isEmpty()) throw new ApiError(422, "The " + name.replace('_', ' ') + " field is required.");
        return v;
    }

    /** A number field of a multipart form; missing or blank is 0. */
    private static int number(Map<String, Multipart.Part> parts, String name) {
        String v = text(parts, name);
        if (v.isEmpty()) return 0;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new ApiError(422, "The " + name.replace('_', ' ') + " must be a number.");
        }
    }

    // ---- endpoints ----

    private JSONObject checkVersion(JSONObject body) throws JSONException {
        String version = body.optString("version", "").trim();
        if (version.isEmpty()) throw new ApiError(422, "The version field is required.");
        return data(new JSONObject().put("update_required", compareVersions(version, minAppVersion) < 0));
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(versionPart(x, i), versionPart(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].trim().replaceAll("^(\\d*).*$", "$1"); // leading digits, e.g. "1-beta" -> 1
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private synchronized JSONObject login(Map<String, String> form) throws JSONException {
        String contactNo = form.getOrDefault("contact_no", "").trim();
        String password = form.getOrDefault("password", "");
        for (User u : users.values()) {
            // A registered user has no password until an organiser sets one, so cannot log in.
            if (u.contactNo.equals(contactNo) && u.password != null && u.password.equals(password)) {
                byte[] b = new byte[24];
                random.nextBytes(b);
                StringBuilder token = new StringBuilder();
                for (byte x : b) token.append(String.format("%02x", x));
                tokens.put(token.toString(), u.id);
                event(u.name() + " logged in");
                return data(new JSONObject().put("access_token", token.toString()));
            }
        }
        throw new ApiError(401, "Invalid contact number or password");
    }

    private synchronized User userFor(String token) {
        Integer id = tokens.get(token);
        if (id == null) throw new ApiError(401, "Unauthenticated");
        return users.get(id);
    }

    private synchronized JSONObject logout(String token) {
        userFor(token);
        tokens.remove(token);
        return message("Logged out");
    }

    private synchronized JSONObject register(Map<String, Multipart.Part> parts) throws JSONException {
        String firstName = required(parts, "first_name");
        String lastName = required(parts, "last_name");
        String contactNo = required(parts, "contact_no");
        String role = required(parts, "account_type");
        if (!role.equals("e_volunteer") && !role.equals("canvasser") && !role.equals("party_member")) {
            throw new ApiError(422, "The selected account type is invalid.");
        }
        for (User other : users.values()) {
            if (other.contactNo.equals(contactNo)) throw new ApiError(422, "The contact number has already been taken.");
        }
        User u = new User();
        u.contactNo = contactNo;
        u.firstName = firstName;
        u.lastName = lastName;
        u.govIdType = text(parts, "gov_id_type");
        u.govIdNo = text(parts, "gov_id_no");
        u.role = role;
        u.wardDistrictId = number(parts, "ward_district_id");
        u.electorateDistrictId = number(parts, "electorate_district_id");
        u.electorateId = number(parts, "electorate_id");
        u.electoratePbId = number(parts, "electorate_pb_id"); // sent twice by party members: the first is kept
        Multipart.Part pic = parts.get("profile_pic");
        u.profilePic = pic != null && pic.isFile() && pic.bytes.length > 0 ? storeMedia(pic) : "";
        // A new user's picture waits for an organiser's review, so it is not valid yet.
        u.picValid = false;
        // No password: the user cannot log in until an organiser sets one.
        u.password = null;
        u.id = nextUserId++;
        users.put(u.id, u);
        event(u.name() + " registered as " + role.replace('_', ' '));
        return data(u.toJson());
    }

    private synchronized JSONObject updatePhoto(String token, Map<String, Multipart.Part> parts) throws JSONException {
        User u = userFor(token);
        Multipart.Part pic = parts.get("profile_pic");
        if (pic == null || !pic.isFile() || pic.bytes.length == 0) {
            throw new ApiError(422, "The profile pic field is required.");
        }
        u.profilePic = storeMedia(pic);
        u.picValid = true;
        return u.toJson();
    }

    /** Keeps the bytes in memory and answers the absolute URL they are served at. */
    private String storeMedia(Multipart.Part file) {
        String safe = file.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String name = (nextMediaId++) + "_" + (safe.isEmpty() ? "upload" : safe);
        media.put(name, new Media(file.contentType != null ? file.contentType : "application/octet-stream", file.bytes));
        return baseUrl + "/media/" + name;
    }

    private synchronized Media media(String name) {
        Media m = media.get(name);
        if (m == null) throw new ApiError(404, "Not found");
        return m;
    }

    private synchronized JSONObject team(String token) throws JSONException {
        User u = userFor(token);
        JSONArray list = new JSONArray();
        for (Member m : members.values()) {
            if (m.ownerId != u.id) continue;
            list.put(new JSONObject()
                    .put("id", m.id)
                    .put("first_name", m.firstName)
                    .put("last_name", m.lastName)
                    .put("profile_pic", m.profilePic));
        }
        return data(list);
    }

    private synchronized JSONObject addMember(String token, Map<String, Multipart.Part> parts) {
        User u = userFor(token);
        Member m = new Member();
        m.firstName = required(parts, "first_name");
        m.lastName = required(parts, "last_name");
        m.primaryContactNo = required(parts, "primary_contact_no");
        m.govIdNo = required(parts, "gov_id_no");
        m.secondaryContactNo = text(parts, "secondary_contact_no");
        m.govIdType = text(parts, "gov_id_type");
        m.address = text(parts, "address");
        Multipart.Part pic = parts.get("profile_pic");
        m.profilePic = pic != null && pic.isFile() && pic.bytes.length > 0 ? storeMedia(pic) : "";
        m.ownerId = u.id;
        m.id = nextMemberId++;
        members.put(m.id, m);
        String name = m.firstName + " " + m.lastName;
        event(u.name() + " added " + name + " to their team");
        return message(name + " was added to your team");
    }

    private synchronized JSONObject deleteMember(String token, String idText) {
        User u = userFor(token);
        Member m = null;
        try {
            m = members.get(Integer.parseInt(idText));
        } catch (NumberFormatException ignored) {
        }
        if (m == null || m.ownerId != u.id) throw new ApiError(404, "Team member not found");
        members.remove(m.id);
        return message(m.firstName + " " + m.lastName + " was removed from your team");
    }

    private synchronized JSONObject storeSurveys(String token, byte[] body) throws JSONException {
        User u = userFor(token);
        long now = System.currentTimeMillis();
        Deque<Long> recent = bulkRequests.computeIfAbsent(u.id, k -> new ArrayDeque<>());
        while (!recent.isEmpty() && now - recent.peekFirst() >= 60_000) recent.removeFirst();
        if (recent.size() >= bulkRequestsPerMinute) throw new ApiError(429, "Too many requests");
        recent.addLast(now);

        JSONArray list;
        try {
            list = new JSONArray(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new ApiError(400, "Body is not a JSON array of surveys");
        }
        String[] keys = {"electorate_district_id", "electorate_id", "electorate_pb_id", "electorate_pb_index"};
        JSONArray stored = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.optJSONObject(i);
            if (s == null) continue;
            JSONObject ack = new JSONObject();
            try {
                for (String k : keys) ack.put(k, Integer.parseInt(String.valueOf(s.opt(k)).trim()));
            } catch (NumberFormatException e) {
                continue; // a missing or non-numeric key field: not stored, not listed
            }
            JSONObject copy = new JSONObject(s.toString());
            copy.put("user_id", u.id);
            copy.put("stored_at", now);
            surveys.put(ack.getInt(keys[0]) + "/" + ack.getInt(keys[1]) + "/" + ack.getInt(keys[2]) + "/" + ack.getInt(keys[3]), copy);
            stored.put(ack);
        }
        if (stored.length() > 0) {
            event(u.name() + " uploaded " + stored.length() + (stored.length() == 1 ? " survey" : " surveys"));
        }
        return new JSONObject().put("success_data", stored);
    }

    private synchronized JSONObject updateCanvassing(String token, Map<String, String> form) {
        User u = userFor(token);
        double lat, lng;
        try {
            lat = Double.parseDouble(form.getOrDefault("latitude", "").trim());
            lng = Double.parseDouble(form.getOrDefault("longitude", "").trim());
        } catch (NumberFormatException e) {
            throw new ApiError(422, "latitude and longitude must be numbers");
        }
        if (Double.isNaN(lat) || Double.isNaN(lng) || Double.isInfinite(lat) || Double.isInfinite(lng)) {
            throw new ApiError(422, "latitude and longitude must be numbers");
        }
        u.latitude = lat;
        u.longitude = lng;
        u.lastUpdate = System.currentTimeMillis();
        return message("Location updated");
    }

    private synchronized JSONObject canvassingStatus(String token) throws JSONException {
        userFor(token);
        long now = System.currentTimeMillis();
        int active = 0, total = 0;
        for (User u : users.values()) {
            if (!u.role.equals("canvasser")) continue;
            total++;
            if (u.lastUpdate > 0 && now - u.lastUpdate <= ACTIVE_WINDOW_MS) active++;
        }
        return data(new JSONObject()
                .put("active_canvassers_count", active)
                .put("total_canvassers_count", total)
                .put("canvassed_citizen_count", surveys.size())
                .put("total_citizen_count", totalCitizens));
    }

    // ---- feed ----

    private void event(String text) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        events.addFirst(f.format(new Date(System.currentTimeMillis())) + " UTC - " + text);
        while (events.size() > FEED_SIZE) events.removeLast();
    }

    private synchronized String feedHtml() {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>Campaign activity</title></head><body>\n<h1>Latest activity</h1>\n");
        if (events.isEmpty()) {
            html.append("<p>No activity yet.</p>\n");
        } else {
            html.append("<ul>\n");
            for (String e : events) html.append("<li>").append(escape(e)).append("</li>\n");
            html.append("</ul>\n");
        }
        return html.append("</body></html>\n").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
