// Local stand-in for the app's servers, which cannot be reached here: the API server
// (https://api1001.service.example, or the temp server while fatal_error is set), the config file
// (https://static.service.example/config/properties_android3.html), the one chat server
// (https://onechat.example/onechat) and the live channel of onechat.ChatClient, the image, log and
// voice uploads (ui.FileUploader) and the translator used by MessageDialogs.
// Plain Java (com.sun.net.httpserver), all state in memory; every answer is worked out from the
// requests the app sends. The app is pointed here by the system property sail.server
// (e.g. -Dsail.server=http://127.0.0.1:8765). Start: java net.valrivio.sail.server.SailServer [port]
// (default 8765), or new SailServer().start(0) in a test.
// Paths: POST /register /send /get /chatlog /report /inapp /request (form params, users known by the
// SA header, the JSESSIONID cookie or udid); GET /config/properties_android3.html; POST /onechat
// (func, users known by the OC header); GET /onechat/live[?last_id=] (long poll); POST /upload,
// /upload_log; GET/HEAD /files/...; GET /V2/Ajax.svc/Translate?from=&to=&text= (answers "[to] text").
// Pushes go to pushSink (default FcmDelivery: the app's FcmService), like FCM a moment after the answer is written.
package net.valrivio.sail.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.valrivio.sail.ui.AesCipher;

public class SailServer {

    /** Receives every push the server would send through FCM: the device token and the data keys. */
    public interface PushSink {
        void push(String token, Map<String, String> data);
    }

    /**
     * Where pushes go. By default (FcmDelivery) a push for this device's token reaches the app's
     * FcmService; a test may set its own sink, or null to drop pushes.
     */
    public static volatile PushSink pushSink = new FcmDelivery();

    /** Served as properties_android3.html (fatal_error, temp_server, notice, ...). */
    public final Map<String, Object> config = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /** Returned by /register as event / cpi_event while set. */
    public volatile Map<String, Object> event, cpiEvent;

    static final long DAY = 24L * 60 * 60 * 1000;
    static final int MAX_ACCOUNTS = 3, NEW_SHIPS_PER_DAY = 10, SAME_AREA_PER_DAY = 3, PAGE = 20;
    static final Map<String, Integer> ITEM_PRICES = new LinkedHashMap<>();
    static final Map<String, Integer> ACTION_PRICES = new HashMap<>();
    static final Map<String, Integer> SKU_PEARLS = new HashMap<>();

    static {
        String[] items = {"photo_24h", "2", "photo_7d", "10", "photo_30d", "20", "bottom_ad_30d", "12",
                "bottom_ad_forever", "36", "same_area_5_3d", "5", "same_area_5_30d", "30", "same_area_50_3d", "10",
                "same_area_50_30d", "60", "reset_manner_factor", "60"};
        for (int k = 0; k < items.length; k += 2) ITEM_PRICES.put(items[k], Integer.parseInt(items[k + 1]));
        ACTION_PRICES.put("check_user_info", 1);
        ACTION_PRICES.put("send_message_again", 2);
        ACTION_PRICES.put("send_message_new", 3);
        ACTION_PRICES.put("delete_report", 5);
        SKU_PEARLS.put("pearl_11", 11);
        SKU_PEARLS.put("pearl_35", 35);
        SKU_PEARLS.put("pearl_35_half", 35);
        SKU_PEARLS.put("pearl_120", 120);
        SKU_PEARLS.put("pearl_120_half", 120);
        SKU_PEARLS.put("android.test.purchased", 0);
        SKU_PEARLS.put("add_account", 0);
        SKU_PEARLS.put("cancel_quit", 0);
    }

    static final class User {
        long id, created, lastRequest, blockedTime, photoEnabled, noBottomAd, jury, sameArea5, sameArea50;
        String email, udid, locale = "", area, devregid, phone, spams;
        boolean isMan = true, quit, skipNewShip, likeMeeting;
        int year, perl, mannerFactor, shipsToday, sameAreaToday;
        long shipDay;
        long reportThread;
        final List<Map<String, Object>> inbox = new ArrayList<>();
        final Set<String> done = new HashSet<>();
    }

    static final class Msg {
        long writer, time;
        String text;
    }

    static final class Ship {
        long id, a, b, holder, created, readA, readB;
        boolean toMan = true, toPeer, sameArea, deletedA, deletedB;
        int bits, shipType, relay;
        final Set<Long> visited = new HashSet<>();
        final List<Msg> msgs = new ArrayList<>();
    }

    static final class Report {
        long id, reporter, target, thread, created;
        int type, status;
        String evidence, juryComment, reporterComment, targetComment;
        final Set<Long> hiddenFor = new HashSet<>();
    }

    static final class OcUser {
        int id;
        long sailId, room;
        boolean isMan = true, waiting;
        String gcm;
    }

    static final class Room {
        long id;
        int a, b;
        boolean deleted;
        final List<Map<String, Object>> logs = new ArrayList<>();
    }

    private final Random random = new Random();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<Long, Ship> ships = new LinkedHashMap<>();
    private final Map<Long, Report> reports = new LinkedHashMap<>();
    private final Set<String> usedPurchases = new HashSet<>();
    private final Map<String, Integer> extraAccounts = new HashMap<>();
    private final Map<String, Integer> pendingPearls = new HashMap<>();
    private final Map<String, OcUser> ocUsers = new HashMap<>();
    private final Map<Long, Room> rooms = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long nextUser = 10001, nextShip = 100001, nextReport = 1, nextRoom = 1;
    private int nextOc = 1, nextLog = 1, nextFile = 1;

    private HttpServer http;
    private volatile boolean stopped;
    private ExecutorService pool;
    /** FCM: pushes arrive in order, FCM_DELAY_MS after the answer that sent them was written. */
    private ScheduledExecutorService pushPool;
    /**
     * FCM itself promises neither an order nor a fixed delay. Here one scheduler thread runs every
     * push 500 ms after the answer that queued it, and pushes due at the same moment run in the
     * order they were queued.
     */
    private static final long FCM_DELAY_MS = 500;

    public SailServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool();
        pushPool = Executors.newSingleThreadScheduledExecutor();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        http.stop(0);
        pool.shutdownNow();
        pushPool.shutdownNow();
    }

    /** A jury's sentence (the jury itself is not modelled): blocks the user with this email until the time. */
    public synchronized void block(String email, long until) {
        for (User v : users.values()) {
            if (email.equalsIgnoreCase(v.email)) v.blockedTime = until;
        }
    }

    /** A seat on the jury (the jury itself is not modelled): the user with this email sits on it until the time. */
    public synchronized void appoint(String email, long until) {
        for (User v : users.values()) {
            if (email.equalsIgnoreCase(v.email)) v.jury = until;
        }
    }

    /** What sign-up stored for the account with this email (is_man, year, locale, area, quit), or null. */
    public synchronized Map<String, Object> account(String email) {
        for (User v : users.values()) {
            if (email.equalsIgnoreCase(v.email)) {
                return Json.obj("is_man", v.isMan, "year", (long) v.year, "locale", v.locale, "area", v.area, "quit", v.quit);
            }
        }
        return null;
    }

    /** The phone number that the user with this email verified (update_phone), or null. */
    public synchronized String phoneOf(String email) {
        for (User v : users.values()) {
            if (email.equalsIgnoreCase(v.email)) return v.phone;
        }
        return null;
    }

    /** A jury's verdict on a report (the jury itself is not modelled): status, comment JSON, age in days. */
    public synchronized void judge(long reportId, int status, String juryComment, int daysAgo) {
        Report r = reports.get(reportId);
        r.status = status;
        r.juryComment = juryComment;
        r.created = System.currentTimeMillis() - daysAgo * DAY;
    }

    public static void main(String[] args) throws IOException {
        SailServer server = new SailServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Sail server at " + server.url() + " (run the app with -Dsail.server=" + server.url() + ")");
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            byte[] body = x.getRequestBody().readAllBytes();
            Map<String, String> p = form(x.getRequestURI().getRawQuery());
            String type = x.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/files/")) {
                byte[] data;
                synchronized (this) {
                    data = files.get(path);
                }
                if (data == null) {
                    reply(x, 404, "text/plain", new byte[0]);
                } else {
                    reply(x, 200, contentType(path), data);
                }
            } else if (path.equals("/upload") || path.equals("/upload_log")) {
                json(x, upload(path, p, type, body));
            } else if (path.equals("/config/properties_android3.html")) {
                json(x, config());
            } else if (path.equals("/V2/Ajax.svc/Translate")) {
                // Only to and text are read; from is ignored, and so is any key that a real
                // translation service would require. The text comes back untranslated.
                String text = p.get("text") == null ? "" : p.get("text");
                reply(x, 200, "text/plain; charset=UTF-8", ("[" + p.get("to") + "] " + text).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/onechat/live")) {
                json(x, live(x, p));
            } else if (path.equals("/onechat")) {
                Map<String, Object> out;
                synchronized (this) {
                    out = oneChat(x, p);
                }
                json(x, out);
            } else if (path.equals("/register") || path.equals("/send") || path.equals("/get")
                    || path.equals("/chatlog") || path.equals("/report") || path.equals("/inapp") || path.equals("/request")) {
                Map<String, Object> out;
                String[] session = new String[1];
                synchronized (this) {
                    out = api(x, path, p, session);
                }
                if (session[0] != null) {
                    x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session[0] + "; Path=/");
                }
                json(x, out);
            } else {
                reply(x, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
            for (Runnable push : pushesDue.get()) pushPool.schedule(push, FCM_DELAY_MS, TimeUnit.MILLISECONDS);
            pushesDue.remove();
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange x, Map<String, Object> out) throws IOException {
        reply(x, 200, "application/json; charset=UTF-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange x, int code, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(x.getRequestMethod());
        if (head) x.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
        x.sendResponseHeaders(code, head || data.length == 0 ? -1 : data.length);
        if (!head && data.length > 0) x.getResponseBody().write(data);
    }

    private static String contentType(String path) {
        String p = path.toLowerCase(Locale.US);
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".3gp")) return "audio/3gpp";
        if (p.endsWith(".txt") || p.endsWith(".log")) return "text/plain";
        return "application/octet-stream";
    }

    /** The pushes that the request being handled on this thread sends once its answer is written. */
    private final ThreadLocal<List<Runnable>> pushesDue = ThreadLocal.withInitial(ArrayList::new);

    private void push(String token, Map<String, String> data) {
        PushSink sink = pushSink;
        // A push with a null or empty token is dropped silently, where FCM answers a send to a
        // missing or unknown token with an error.
        if (sink == null || token == null || token.isEmpty()) return;
        // Like FCM, after the answer; off the request thread and outside the lock: FcmService may
        // call back into this server.
        pushesDue.get().add(() -> sink.push(token, data));
    }

    private static Map<String, String> data(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put(kv[k], kv[k + 1]);
        return m;
    }

    private static Map<String, Object> result(String result, Object... kv) {
        Map<String, Object> m = Json.obj(kv);
        Map<String, Object> out = Json.obj("result", result);
        out.putAll(m);
        return out;
    }

    private static long num(Map<String, String> p, String key, long def) {
        try {
            return Long.parseLong(p.get(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    // ---------------------------------------------------------------- config, uploads

    private Map<String, Object> config() {
        Map<String, Object> out;
        synchronized (config) {
            out = new LinkedHashMap<>(config);
        }
        if (Boolean.TRUE.equals(out.get("fatal_error")) && !out.containsKey("temp_server")) {
            out.put("temp_server", url());
        }
        return out;
    }

    /**
     * POST /upload?prefix=... (multipart: the file) and POST /upload_log (multipart: user_id and the
     * log file), as ui.FileUploader sends them. Files are then served at the returned url.
     */
    private Map<String, Object> upload(String path, Map<String, String> p, String type, byte[] body) {
        String name = null;
        byte[] data = new byte[0];
        if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) continue;
                String head = part.substring(0, headEnd);
                String value = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                Matcher field = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (file.find()) {
                    name = file.group(1);
                    data = value.getBytes(StandardCharsets.ISO_8859_1);
                } else if (field.find()) {
                    p.put(field.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
        if (data.length == 0) return result("fail", "message", "empty file");
        String prefix = path.equals("/upload_log") ? "log/" + num(p, "user_id", 0)
                : empty(p.get("prefix")) ? "user" : p.get("prefix").replaceAll("[^A-Za-z0-9/_-]", "");
        name = empty(name) ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String filePath;
        synchronized (this) {
            filePath = "/files/" + prefix + "/" + (nextFile++) + "-" + name;
            files.put(filePath, data);
        }
        return result("ok", "url", url() + filePath, "size", (long) data.length);
    }

    // ---------------------------------------------------------------- API server

    private User me(HttpExchange x, Map<String, String> p) {
        Long id = saUserId(x.getRequestHeaders().getFirst("SA"));
        User u = id == null ? null : users.get(id);
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        if (u == null && cookie != null) {
            for (String c : cookie.split(";")) {
                c = c.trim();
                if (c.startsWith("JSESSIONID=") && sessions.containsKey(c.substring(11))) {
                    u = users.get(sessions.get(c.substring(11)));
                }
            }
        }
        if (u == null && !empty(p.get("udid"))) {
            for (User v : users.values()) {
                if (p.get("udid").equals(v.udid) && !v.quit) u = v;
            }
        }
        if (u != null) u.lastRequest = System.currentTimeMillis();
        return u;
    }

    /**
     * The user id inside the SA header (email,time36,userId,is_man,year), which JsonRequest
     * encrypts with ui.AesCipher.
     */
    static Long saUserId(String sa) {
        String plain = new AesCipher().decrypt(sa);
        if (plain == null) return null;
        String[] parts = plain.split(",");
        try {
            return parts.length >= 5 ? Long.parseLong(parts[parts.length - 3]) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Map<String, Object> api(HttpExchange x, String path, Map<String, String> p, String[] session) {
        if (path.equals("/register")) return register(x, p, session);
        User u = me(x, p);
        if (path.equals("/inapp")) return inapp(u, p);
        if (path.equals("/request") && "find_account".equals(p.get("func"))) return findAccount(p, session);
        if (path.equals("/request") && "total_user_count".equals(p.get("func"))) {
            long n = users.values().stream().filter(v -> !v.quit).count();
            return Json.obj("result", n);
        }
        if (u == null || u.quit) return result("no user");
        switch (path) {
            case "/send":
                return send(u, p);
            case "/get":
                return poll(u, p);
            case "/chatlog":
                return chatlog(u, p);
            case "/report":
                return report(u, p);
            default:
                return request(u, p);
        }
    }

    private Map<String, Object> register(HttpExchange x, Map<String, String> p, String[] session) {
        String email = p.get("email"), udid = p.get("udid");
        User u = null;
        for (User v : users.values()) {
            if (!empty(email) && email.equalsIgnoreCase(v.email)) u = v;
        }
        if (u == null && empty(email)) u = me(x, p);
        if (u == null && num(p, "current_id", 0) > 0) u = users.get(num(p, "current_id", 0));
        if (u != null && u.quit) return result("quit");
        if (u == null) {
            if (!empty(udid)) {
                long accounts = users.values().stream().filter(v -> udid.equals(v.udid)).count();
                int extra = extraAccounts.getOrDefault(email == null ? "" : email.toLowerCase(Locale.US), 0);
                if (accounts >= MAX_ACCOUNTS + extra) return result("fail", "reason", "too many");
            }
            u = new User();
            u.id = nextUser++;
            u.created = System.currentTimeMillis();
            u.email = email;
            Integer pearls = pendingPearls.remove(email == null ? "" : email.toLowerCase(Locale.US));
            if (pearls != null) u.perl += pearls;
            users.put(u.id, u);
        }
        if (!empty(udid)) u.udid = udid;
        if (p.containsKey("devregid")) u.devregid = p.get("devregid");
        if (p.containsKey("is_man")) u.isMan = Boolean.parseBoolean(p.get("is_man"));
        if (p.containsKey("year")) u.year = (int) num(p, "year", u.year);
        if (!empty(p.get("locale"))) u.locale = p.get("locale");
        if (p.containsKey("area")) u.area = p.get("area");
        if (p.containsKey("skip_new_ship")) u.skipNewShip = Boolean.parseBoolean(p.get("skip_new_ship"));
        if (p.containsKey("spams")) u.spams = p.get("spams");
        u.lastRequest = System.currentTimeMillis();
        session[0] = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session[0], u.id);
        return result("ok", "_id", u.id, "blocked_time", u.blockedTime, "photo_time", u.photoEnabled,
                "event", event, "cpi_event", cpiEvent);
    }

    private Map<String, Object> findAccount(Map<String, String> p, String[] session) {
        String email = p.get("email");
        for (User v : users.values()) {
            if (!empty(email) && email.equalsIgnoreCase(v.email) && !v.quit) {
                if (!empty(p.get("udid"))) v.udid = p.get("udid");
                session[0] = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session[0], v.id);
                return result("ok", "_id", v.id);
            }
        }
        return result("no user");
    }

    // ---- ships and messages

    private static long partner(Ship t, long viewer) {
        return viewer == t.a ? t.b : t.a;
    }

    private static boolean member(Ship t, long u) {
        return u == t.a || u == t.b || (t.b == 0 && u == t.holder);
    }

    private static boolean deletedFor(Ship t, long u) {
        return u == t.a ? t.deletedA : t.deletedB;
    }

    private Map<String, Object> messageJson(Ship t, Msg m, long viewer) {
        User w = users.get(m.writer);
        return Json.obj("message", m.text, "thread_id", t.id, "writer_id", m.writer == viewer ? -1L : m.writer,
                "is_man", w == null || w.isMan, "is_read", false, "locale", w == null ? "" : w.locale,
                "relay_count", (long) t.relay, "creation_time", m.time, "is_to_bits", (long) t.bits,
                "ship_type", (long) t.shipType);
    }

    private Map<String, Object> threadJson(Ship t, long viewer) {
        long other = partner(t, viewer);
        User o = users.get(other);
        Msg last = t.msgs.isEmpty() ? null : t.msgs.get(t.msgs.size() - 1);
        int type;
        if (t.deletedA || t.deletedB) type = 5;
        else if (o != null && o.quit) type = 2;
        else if (other == 0) type = 3;
        else if (last != null && last.writer == viewer) type = 0;
        else type = 1;
        return Json.obj("thread_id", t.id, "last_message", last == null ? "" : last.text, "to_id", other,
                "last_time", last == null ? t.created : last.time, "is_man", o == null || o.isMan,
                "locale", o == null ? "" : o.locale, "last_type", (long) type, "title", "", "is_to_bits", (long) t.bits,
                "ship_type", (long) t.shipType, "other_read_time", viewer == t.a ? t.readB : t.readA);
    }

    private void deliver(Ship t, Msg m, long to) {
        User r = users.get(to);
        if (r == null) return;
        r.inbox.add(messageJson(t, m, to));
        // A data-less push makes FcmService poll /get.
        push(r.devregid, data());
    }

    private boolean fits(User u, Ship t) {
        User w = users.get(t.a);
        if (u.quit || u.skipNewShip || u.id == t.a || t.visited.contains(u.id) || u.isMan != t.toMan) return false;
        if (t.toPeer && w != null && (u.year <= 0 || w.year <= 0 || Math.abs(u.year - w.year) > 3)) return false;
        return !t.sameArea || (w != null && w.area != null && w.area.equals(u.area));
    }

    /** Hands a drifting ship to a random fitting user; 0 when nobody fits (it keeps drifting). */
    private long route(Ship t) {
        List<User> fit = new ArrayList<>();
        for (User u : users.values()) {
            if (fits(u, t)) fit.add(u);
        }
        t.holder = fit.isEmpty() ? 0 : fit.get(random.nextInt(fit.size())).id;
        if (t.holder != 0) {
            t.visited.add(t.holder);
            deliver(t, t.msgs.get(0), t.holder);
        }
        return t.holder;
    }

    private static String withUrl(String m, String url) {
        if (empty(url)) return m == null ? "" : m;
        return Json.write(empty(m) ? Json.obj("url", url) : Json.obj("url", url, "message", m));
    }

    private Map<String, Object> send(User u, Map<String, String> p) {
        long now = System.currentTimeMillis();
        if ("true".equals(p.get("pass"))) {
            Ship t = ships.get(num(p, "thread_id", 0));
            if (t == null || t.b != 0 || t.holder != u.id) return result("no thread");
            t.relay = (int) num(p, "relay_count", t.relay + 1);
            route(t);
            return result("ok", "thread_id", t.id);
        }
        if (!empty(p.get("url")) && u.photoEnabled < now) {
            return result("toast", "toast_message", "Sending photos is not enabled. Get the photo item in the item store.");
        }
        if (p.containsKey("thread_id")) return reply(u, p, false);
        if (u.blockedTime > now) {
            return result("toast", "toast_message", "You are blocked until " + new java.util.Date(u.blockedTime) + ".");
        }
        long day = now / DAY;
        if (u.shipDay != day) {
            u.shipDay = day;
            u.shipsToday = 0;
            u.sameAreaToday = 0;
        }
        boolean sameArea = "true".equals(p.get("to_same_area"));
        int areaQuota = SAME_AREA_PER_DAY + (u.sameArea5 > now ? 5 : 0) + (u.sameArea50 > now ? 50 : 0);
        if (u.shipsToday >= NEW_SHIPS_PER_DAY || (sameArea && u.sameAreaToday >= areaQuota)) {
            return result("quota exceeded");
        }
        u.shipsToday++;
        if (sameArea) u.sameAreaToday++;
        Ship t = new Ship();
        t.id = nextShip++;
        t.a = u.id;
        t.created = now;
        t.toMan = !"false".equals(p.get("to_man"));
        t.toPeer = "true".equals(p.get("to_peer"));
        t.sameArea = sameArea;
        t.shipType = (int) num(p, "ship_type", 0);
        t.bits = (t.toPeer ? 1 : 0) | (sameArea ? 2 : 0) | (empty(p.get("url")) ? 0 : 4);
        Msg m = new Msg();
        m.writer = u.id;
        m.time = now;
        m.text = withUrl(p.get("m"), p.get("url"));
        t.msgs.add(m);
        ships.put(t.id, t);
        if (!empty(p.get("phone"))) u.phone = p.get("phone");
        route(t);
        return result("ok", "thread_id", t.id, "creation_time", now, "is_to_bits", (long) t.bits);
    }

    /** A reply (/send with thread_id) or, with paid, send_message: the same without the turn rule. */
    private Map<String, Object> reply(User u, Map<String, String> p, boolean paid) {
        long now = System.currentTimeMillis();
        if (u.blockedTime > now) return result("blocked", "blocked_time", u.blockedTime);
        Ship t = ships.get(num(p, "thread_id", 0));
        if (t == null && num(p, "to_id", 0) > 0 && num(p, "thread_id", 0) > 0) {
            // fatal_error mode: the temp server may not know the thread; the client names the partner.
            t = new Ship();
            t.id = num(p, "thread_id", 0);
            t.a = num(p, "to_id", 0);
            t.b = u.id;
            t.created = now;
            t.shipType = (int) num(p, "ship_type", 0);
            ships.put(t.id, t);
        }
        if (t == null || t.deletedA || t.deletedB || !member(t, u.id)) return result("no thread");
        if (t.b == 0 && u.id != t.a) {
            t.b = u.id;
            t.holder = 0;
        }
        long to = partner(t, u.id);
        if (to == 0) return result("no target user");
        User r = users.get(to);
        if (r == null || r.quit) return result("no user");
        Msg last = t.msgs.isEmpty() ? null : t.msgs.get(t.msgs.size() - 1);
        if (!paid && last != null && last.writer == u.id) {
            Map<String, Object> out = messageJson(t, last, u.id);
            out.put("result", "already sent");
            return out;
        }
        if (paid && !pay(u, "send_message_again")) return result("need perl");
        Msg m = new Msg();
        m.writer = u.id;
        m.time = now;
        m.text = withUrl(p.get("m"), p.get("url"));
        t.msgs.add(m);
        deliver(t, m, to);
        return result("ok", "thread_id", t.id, "creation_time", now);
    }

    private boolean pay(User u, String action) {
        int price = ACTION_PRICES.getOrDefault(action, 0);
        if (u.perl < price) return false;
        u.perl -= price;
        return true;
    }

    private Map<String, Object> poll(User u, Map<String, String> p) {
        long now = System.currentTimeMillis();
        if (u.blockedTime > now) return result("blocked", "blocked_time", u.blockedTime);
        if (u.reportThread > 0) {
            long id = u.reportThread;
            u.reportThread = 0;
            return result("report_thread", "thread_id", id);
        }
        if (u.inbox.isEmpty() && !"true".equals(p.get("skip_new"))) {
            // Picks up one ship that drifted because nobody fitted when it was sent.
            for (Ship t : ships.values()) {
                if (t.b == 0 && t.holder == 0 && !t.deletedA && fits(u, t)) {
                    t.holder = u.id;
                    t.visited.add(u.id);
                    u.inbox.add(messageJson(t, t.msgs.get(0), u.id));
                    break;
                }
            }
        }
        if (u.inbox.isEmpty()) return result("empty", "blocked_time", u.blockedTime);
        List<Map<String, Object>> list = new ArrayList<>(u.inbox);
        u.inbox.clear();
        return result("ok", "messages", list);
    }

    private Map<String, Object> chatlog(User u, Map<String, String> p) {
        Ship t = ships.get(num(p, "thread_id", 0));
        if (t == null || !member(t, u.id)) return result("no thread");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Msg m : t.msgs) list.add(messageJson(t, m, u.id));
        User o = users.get(partner(t, u.id));
        String country = "";
        if (o != null && o.locale != null) {
            String[] parts = o.locale.split("[_-]");
            country = parts.length > 1 ? parts[1] : parts[0];
        }
        return result("ok", "list", list, "country", country);
    }

    /** Evidence as the app stores it: {"messages":[{message, writer_id, creation_time}]}, -1 = viewer. */
    private String evidence(Ship t, long viewer) {
        List<Object> list = new ArrayList<>();
        for (Msg m : t.msgs) {
            list.add(Json.obj("message", m.text, "writer_id", m.writer == viewer ? -1L : m.writer, "creation_time", m.time));
        }
        return Json.write(Json.obj("messages", list));
    }

    private Map<String, Object> report(User u, Map<String, String> p) {
        long threadId = num(p, "thread_id", 0);
        for (Report r : reports.values()) {
            if (r.reporter == u.id && r.thread == threadId) return result("already done");
        }
        Ship t = ships.get(threadId);
        Report r = new Report();
        r.id = nextReport++;
        r.reporter = u.id;
        r.target = num(p, "target_id", t == null ? 0 : partner(t, u.id));
        r.thread = threadId;
        r.type = (int) num(p, "type", 0);
        r.created = System.currentTimeMillis();
        reports.put(r.id, r);
        if (t != null && !t.msgs.isEmpty()) {
            r.evidence = evidence(t, u.id);
        } else {
            // The server holds no messages for this thread: the reported user's app is asked for its copy.
            r.evidence = Json.write(Json.obj("messages", new ArrayList<>()));
            User target = users.get(r.target);
            if (target != null) target.reportThread = threadId;
        }
        if (t != null) deleteThread(u, t, null);
        return result("ok", "report_id", r.id);
    }

    private void deleteThread(User u, Ship t, String reason) {
        if (t.b == 0 && t.holder == u.id && u.id != t.a) {
            // An unanswered ship that its holder throws away sails on to someone else.
            route(t);
            return;
        }
        if (!member(t, u.id) || deletedFor(t, u.id)) return;
        if (u.id == t.a) t.deletedA = true;
        else t.deletedB = true;
        User o = users.get(t.b == 0 && u.id == t.a ? t.holder : partner(t, u.id));
        if (o == null) return;
        if (!empty(reason)) {
            Msg m = new Msg();
            m.time = System.currentTimeMillis();
            m.text = Json.write(Json.obj("thread_id", t.id, "delete_reason", reason));
            o.inbox.add(Json.obj("message", m.text, "thread_id", 0L, "writer_id", 0L, "is_man", true, "is_read", false,
                    "locale", "", "relay_count", 0L, "creation_time", m.time, "is_to_bits", 0L, "ship_type", 0L));
        }
        push(o.devregid, data("f", "deleted", "thread_id", Long.toString(t.id)));
    }

    private Map<String, Object> inapp(User u, Map<String, String> p) {
        Map<String, Object> purchase = Json.object(p.get("purchase"));
        if (purchase == null) return result("fail", "message", "Purchase data is missing.");
        String sku = String.valueOf(purchase.get("productId"));
        if (!SKU_PEARLS.containsKey(sku)) return result("fail", "message", "Unknown item: " + sku);
        Object token = purchase.get("purchaseToken") != null ? purchase.get("purchaseToken") : purchase.get("orderId");
        if (token == null) return result("fail", "message", "Purchase token is missing.");
        if (!usedPurchases.add(sku + "/" + token)) return result("already done");
        // developerPayload "<action>,<email>,<year>,<is_man>" names the account a purchase is for.
        String[] payload = String.valueOf(purchase.get("developerPayload")).split(",");
        String email = payload.length >= 2 && payload[1].contains("@") ? payload[1].toLowerCase(Locale.US) : null;
        User owner = u;
        if (email != null) {
            owner = null;
            for (User v : users.values()) {
                if (email.equalsIgnoreCase(v.email)) owner = v;
            }
        }
        if ("add_account".equals(sku)) {
            if (email == null) return result("fail", "message", "No account named in the purchase.");
            extraAccounts.merge(email, 1, Integer::sum);
        } else if ("cancel_quit".equals(sku)) {
            if (owner == null) return result("fail", "message", "No account to restore.");
            owner.quit = false;
        }
        int pearls = SKU_PEARLS.get(sku);
        if (pearls > 0) {
            if (owner != null) owner.perl += pearls;
            else if (email != null) pendingPearls.merge(email, pearls, Integer::sum);
            else return result("fail", "message", "No account to credit.");
        }
        return result("ok", "perl", owner == null ? null : (long) owner.perl);
    }

    // ---- /request funcs

    private Map<String, Object> userJson(User u) {
        return Json.obj("_id", u.id, "perl", (long) u.perl, "photo_enabled", u.photoEnabled, "blocked_time", u.blockedTime,
                "last_request", u.lastRequest);
    }

    private List<Object> threadsOf(User u, Set<Long> only) {
        List<Object> list = new ArrayList<>();
        for (Ship t : ships.values()) {
            if (member(t, u.id) && !deletedFor(t, u.id) && (only == null || only.contains(t.id))) {
                list.add(threadJson(t, u.id));
            }
        }
        return list;
    }

    private static Set<Long> ids(String csv) {
        Set<Long> s = new HashSet<>();
        if (csv == null) return s;
        for (String part : csv.split(",")) {
            try {
                s.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return s;
    }

    private Map<String, Object> request(User u, Map<String, String> p) {
        long now = System.currentTimeMillis();
        String func = String.valueOf(p.get("func"));
        Ship t = ships.get(num(p, "thread_id", 0));
        switch (func) {
            case "my_info": {
                String action = p.get("item_type");
                return result("ok", "user", userJson(u),
                        "profile", Json.obj("no_bottom_ad", u.noBottomAd, "jury", u.jury > 0 ? u.jury : null,
                                "same_area_5", u.sameArea5, "same_area_50", u.sameArea50),
                        "like_meeting", u.likeMeeting, "like_meeting_force", false, "current_time", now,
                        "required_perl", action == null ? null : (long) ACTION_PRICES.getOrDefault(action, 0),
                        // WriteNewActivity's confirm: a ship of mine still unanswered, pirate state, same-area sends left today.
                        "has_first_message", ships.values().stream().anyMatch(s -> s.a == u.id && s.b == 0 && !s.deletedA),
                        "is_blocked", u.blockedTime > now, "remain_same_area_count", (long) Math.max(0, SAME_AREA_PER_DAY
                                + (u.sameArea5 > now ? 5 : 0) + (u.sameArea50 > now ? 50 : 0) - (u.shipDay == now / DAY ? u.sameAreaToday : 0)));
            }
            case "item_store_info": {
                Map<String, Object> items = new LinkedHashMap<>();
                for (Map.Entry<String, Integer> e : ITEM_PRICES.entrySet()) items.put(e.getKey(), (long) e.getValue());
                return result("ok", "user", userJson(u), "profile", Json.obj("no_bottom_ad", u.noBottomAd,
                        "same_area_5", u.sameArea5, "same_area_50", u.sameArea50), "items", items);
            }
            case "buy_item": {
                String item = p.get("item_type");
                Integer price = item == null ? null : ITEM_PRICES.get(item);
                if (price == null) return result("no item");
                if (u.perl < price) return result("need perl");
                u.perl -= price;
                if (item.startsWith("photo_")) u.photoEnabled = Math.max(u.photoEnabled, now) + days(item);
                else if (item.equals("bottom_ad_forever")) u.noBottomAd = Long.MAX_VALUE / 2;
                else if (item.startsWith("bottom_ad_")) u.noBottomAd = Math.max(u.noBottomAd, now) + days(item);
                else if (item.startsWith("same_area_50_")) u.sameArea50 = Math.max(u.sameArea50, now) + days(item);
                else if (item.startsWith("same_area_5_")) u.sameArea5 = Math.max(u.sameArea5, now) + days(item);
                else if (item.equals("reset_manner_factor")) u.mannerFactor = 0;
                return result("ok", "user", userJson(u));
            }
            case "quit":
                u.quit = true;
                sessions.values().removeIf(id -> id == u.id);
                return result("ok");
            case "push_test":
                if (empty(u.devregid)) return result("no gcm");
                push(u.devregid, data("f", "test"));
                return result("ok");
            case "thread_list":
                return result("ok", "thread_list", threadsOf(u, ids(p.get("thread_list"))));
            case "restore_thread":
                return result("ok", "thread_list", threadsOf(u, null));
            case "get_thread":
                if (t == null || !member(t, u.id)) return result("no thread");
                return result("ok", "thread", threadJson(t, u.id));
            case "read_thread":
                if (t == null || !member(t, u.id)) return result("no thread");
                if (u.id == t.a) t.readA = now;
                else t.readB = now;
                return result("ok", "time", now);
            case "get_read_time":
                if (t == null || !member(t, u.id)) return result("no thread");
                return result("ok", "time", u.id == t.a ? t.readB : t.readA);
            case "user_info": {
                User o = users.get(num(p, "user_id", 0));
                if (t == null || o == null || !member(t, u.id) || partner(t, u.id) != o.id) return result("no user");
                if (!pay(u, "check_user_info")) return result("need perl");
                return result("ok", "user", Json.obj("_id", o.id, "last_request", o.lastRequest));
            }
            case "send_message":
                return reply(u, p, true);
            case "send_new_message": {
                User o = users.get(num(p, "to_user_id", 0));
                if (o == null || o.quit || o.id == u.id) return result("no user");
                if (!pay(u, "send_message_new")) return result("need perl");
                Ship s = new Ship();
                s.id = nextShip++;
                s.a = u.id;
                s.b = o.id;
                s.created = now;
                s.toMan = o.isMan;
                Msg m = new Msg();
                m.writer = u.id;
                m.time = now;
                m.text = p.get("m") == null ? "" : p.get("m");
                s.msgs.add(m);
                ships.put(s.id, s);
                deliver(s, m, o.id);
                return result("ok", "thread_id", s.id, "creation_time", now);
            }
            case "upload_thread": {
                Object uploaded = Json.parse(p.get("threads"));
                for (Object o : uploaded instanceof List ? (List<?>) uploaded : new ArrayList<>()) {
                    if (!(o instanceof Map)) continue;
                    Map<?, ?> j = (Map<?, ?>) o;
                    long id = j.get("thread_id") instanceof Number ? ((Number) j.get("thread_id")).longValue() : 0;
                    long to = j.get("to_id") instanceof Number ? ((Number) j.get("to_id")).longValue() : 0;
                    if (id <= 1000 || to <= 0 || ships.containsKey(id)) continue;
                    Ship s = new Ship();
                    s.id = id;
                    s.a = u.id;
                    s.b = to;
                    s.created = j.get("last_time") instanceof Number ? ((Number) j.get("last_time")).longValue() : now;
                    s.bits = j.get("is_to_bits") instanceof Number ? ((Number) j.get("is_to_bits")).intValue() : 0;
                    s.shipType = j.get("ship_type") instanceof Number ? ((Number) j.get("ship_type")).intValue() : 0;
                    if (j.get("last_message") != null) {
                        Msg m = new Msg();
                        long writer = j.get("writer_id") instanceof Number ? ((Number) j.get("writer_id")).longValue() : -1;
                        m.writer = writer == -1 ? u.id : writer;
                        m.time = s.created;
                        m.text = String.valueOf(j.get("last_message"));
                        s.msgs.add(m);
                    }
                    ships.put(id, s);
                    nextShip = Math.max(nextShip, id + 1);
                }
                return result("ok", "thread_list", threadsOf(u, null));
            }
            case "delete": {
                Set<Long> which = p.containsKey("thread_list") ? ids(p.get("thread_list")) : new HashSet<>();
                long one = num(p, "thread_id", 0);
                if (one == -100) {
                    for (Ship s : ships.values()) which.add(s.id);
                } else if (one != 0) {
                    which.add(one);
                }
                for (Long id : which) {
                    Ship s = ships.get(id);
                    if (s != null) deleteThread(u, s, p.get("msg"));
                }
                return result("ok");
            }
            case "delete_report": {
                Report r = reports.get(num(p, "report_id", 0));
                if (r == null || (r.reporter != u.id && r.target != u.id)) return result("no report");
                // Only a received report that still stands costs pearls; own and released ones are free.
                if (r.target == u.id && r.status != 2 && !pay(u, "delete_report")) return result("need perl");
                r.hiddenFor.add(u.id);
                return result("ok");
            }
            case "reported_list":
            case "reporting_list": {
                boolean mine = func.equals("reporting_list");
                List<Object> list = new ArrayList<>();
                for (Report r : reports.values()) {
                    if ((mine ? r.reporter : r.target) != u.id || r.hiddenFor.contains(u.id)) continue;
                    list.add(Json.obj("_id", r.id, "reporter_id", r.reporter, "target_id", r.target, "evidence", r.evidence,
                            "type", (long) r.type, "status", (long) r.status, "creation_time", r.created,
                            "jury_comment", r.juryComment, "reporter_comment", r.reporterComment, "target_comment", r.targetComment));
                }
                return result("ok", "list", list);
            }
            case "mark_false_report": {
                Report r = reports.get(num(p, "report_id", 0));
                // Sent by the reporter, the same func cancels the report (ReportViewActivity's "cancel").
                if (r != null && r.reporter == u.id) {
                    r.status = 2;
                    return result("ok");
                }
                if (r == null || r.target != u.id) return result("no report");
                // Users blocked for more than a month can't, and only reports of the last month can be marked.
                if (u.blockedTime - now > 30 * DAY) return result("blocked");
                if (now - r.created > 30 * DAY) return result("too old");
                r.status = 1;
                return result("ok");
            }
            case "report_thread": {
                // The reported user's copy (-1 = that user) becomes the evidence, seen from the reporter.
                Map<String, Object> ev = Json.object(p.get("evidence"));
                long id = num(p, "thread_id", 0);
                for (Report r : reports.values()) {
                    if (r.thread != id || r.target != u.id || ev == null || !(ev.get("messages") instanceof List)) continue;
                    List<Object> list = new ArrayList<>();
                    for (Object o : (List<?>) ev.get("messages")) {
                        if (!(o instanceof Map)) continue;
                        Map<String, Object> m = new LinkedHashMap<>(Json.object(Json.write(o)));
                        long w = m.get("writer_id") instanceof Number ? ((Number) m.get("writer_id")).longValue() : 0;
                        m.put("writer_id", w == -1 ? u.id : -1L);
                        list.add(m);
                    }
                    r.evidence = Json.write(Json.obj("messages", list));
                }
                return result("ok");
            }
            case "like_meeting":
                u.likeMeeting = Boolean.parseBoolean(p.get("like_meeting"));
                return result("ok");
            case "update_phone":
                u.phone = p.get("phone");
                return result("ok");
            case "check_install":
                return result(u.done.add("install:" + p.get("package")) ? "ok" : "already done");
            case "vvid_reward":
                if (!u.done.add("vvid:" + p.get("type") + ":" + now / DAY)) return result("already done");
                u.perl += 1;
                return result("ok", "perl", (long) u.perl);
            case "invite_check": {
                User inviter = users.get(num(p, "invite_user_id", 0));
                if (inviter == null || inviter.id == u.id) return result("no user");
                if (!u.done.add("invited")) return result("already done");
                inviter.perl += 1;
                return result("ok");
            }
            default:
                return result("unknown func");
        }
    }

    private static long days(String item) {
        if (item.endsWith("_24h")) return DAY;
        String d = item.substring(item.lastIndexOf('_') + 1).replace("d", "");
        return Long.parseLong(d) * DAY;
    }

    // ---------------------------------------------------------------- one chat

    private OcUser ocUser(HttpExchange x) {
        String key = x.getRequestHeaders().getFirst("OC");
        long sailId = 0;
        try {
            sailId = Long.parseLong(x.getRequestHeaders().getFirst("sailid"));
        } catch (Exception ignored) {
        }
        if (empty(key)) key = sailId > 0 ? "sail:" + sailId : null;
        if (key == null) return null;
        OcUser o = ocUsers.get(key);
        if (o == null) {
            o = new OcUser();
            o.id = nextOc++;
            ocUsers.put(key, o);
        }
        if (sailId > 0) {
            o.sailId = sailId;
            o.isMan = !"0".equals(x.getRequestHeaders().getFirst("sailim"));
        }
        return o;
    }

    private String ocToken(OcUser o) {
        if (!empty(o.gcm)) return o.gcm;
        User u = users.get(o.sailId);
        return u == null ? null : u.devregid;
    }

    private Map<String, Object> addLog(Room r, int userId, String message, String etc) {
        Map<String, Object> log = Json.obj("log_id", (long) nextLog++, "room_id", r.id, "user_id", (long) userId,
                "creation_time", System.currentTimeMillis(), "message", message == null ? "" : message, "etc", etc);
        r.logs.add(log);
        notifyAll();
        return log;
    }

    private Map<String, Object> oneChat(HttpExchange x, Map<String, String> p) {
        OcUser o = ocUser(x);
        if (o == null) return result("fail", "message", "No chat id.");
        Map<String, Object> out = oneChatFunc(o, p);
        out.put("oc_id", (long) o.id);
        return out;
    }

    private Map<String, Object> oneChatFunc(OcUser o, Map<String, String> p) {
        String func = String.valueOf(p.get("func"));
        Room room = rooms.get(o.room);
        switch (func) {
            case "get_status":
                if (!empty(p.get("gcm"))) o.gcm = p.get("gcm");
                return result("ok", "status", room != null ? "room" : o.waiting ? "waiting" : "none");
            case "find_room": {
                User u = users.get(o.sailId);
                if (u != null && u.blockedTime > System.currentTimeMillis()) {
                    return result("blocked", "message", "You are blocked until " + new java.util.Date(u.blockedTime) + ".");
                }
                if (room != null) return result("ok", "room_id", room.id);
                for (OcUser other : ocUsers.values()) {
                    if (other != o && other.waiting) {
                        Room r = new Room();
                        r.id = nextRoom++;
                        r.a = other.id;
                        r.b = o.id;
                        rooms.put(r.id, r);
                        other.waiting = false;
                        o.waiting = false;
                        other.room = r.id;
                        o.room = r.id;
                        addLog(r, 0, "You are now chatting with a stranger. Say hello!", Json.write(Json.obj("system", true)));
                        push(ocToken(other), data("f", "oc_chat", "oc_msg", enc("A chat partner was found.")));
                        return result("ok", "room_id", r.id);
                    }
                }
                o.waiting = true;
                return result("ok");
            }
            case "get_chat_log": {
                if (room == null) return result("fail", "type", "no room");
                long lastId = num(p, "last_id", Integer.MAX_VALUE);
                List<Object> list = new ArrayList<>();
                boolean more = false;
                for (int k = room.logs.size() - 1; k >= 0; k--) {
                    Map<String, Object> log = room.logs.get(k);
                    if ((Long) log.get("log_id") >= lastId) continue;
                    if (list.size() == PAGE) {
                        more = true;
                        break;
                    }
                    list.add(log);
                }
                return result("ok", "room_id", room.id, "deleted", room.deleted, "list", list, "has_more", more);
            }
            case "chat": {
                if (room == null) return result("fail", "type", "no room", "message", "You are not in a chat room.");
                if (room.deleted) return result("fail", "type", "deleted", "message", "Your partner has left the chat.");
                String etc = Json.object(p.get("etc")) == null ? null : p.get("etc");
                Map<String, Object> log = addLog(room, o.id, p.get("m"), etc);
                String text = !empty(p.get("m")) ? p.get("m")
                        : etc != null && etc.contains("\"audio\"") ? "[Voice]" : etc != null ? "[Photo]" : "";
                for (OcUser other : ocUsers.values()) {
                    if (other != o && other.room == room.id) push(ocToken(other), data("f", "oc_chat", "oc_msg", enc(text)));
                }
                return result("ok", "log_id", log.get("log_id"), "creation_time", log.get("creation_time"));
            }
            case "leave_chatroom":
                o.waiting = false;
                o.room = 0;
                if (room != null && !room.deleted) {
                    room.deleted = true;
                    addLog(room, o.id, empty(p.get("m")) ? "Your partner has left the chat." : p.get("m"),
                            Json.write(Json.obj("system", true, "type", "leave")));
                    for (OcUser other : ocUsers.values()) {
                        if (other != o && other.room == room.id) {
                            push(ocToken(other), data("f", "oc_chat", "oc_msg", enc("Your partner has left the chat.")));
                        }
                    }
                }
                return result("ok");
            default:
                return result("unknown func");
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * The live channel that onechat.ChatClient reads: GET /onechat/live[?last_id=n].
     * Without last_id it answers at once with the newest log id; with it, it waits up to 25
     * seconds for logs of the caller's room newer than last_id and returns them oldest first.
     */
    private Map<String, Object> live(HttpExchange x, Map<String, String> p) throws InterruptedException {
        long lastId = num(p, "last_id", -1);
        long until = System.currentTimeMillis() + 25 * 1000;
        synchronized (this) {
            OcUser o = ocUser(x);
            if (o == null) return result("fail", "message", "No chat id.");
            if (lastId < 0) return result("ok", "last_id", (long) nextLog - 1, "list", new ArrayList<>(), "oc_id", (long) o.id);
            while (true) {
                Room room = rooms.get(o.room);
                List<Object> list = new ArrayList<>();
                long newest = lastId;
                if (room != null) {
                    for (Map<String, Object> log : room.logs) {
                        if ((Long) log.get("log_id") > lastId) {
                            list.add(log);
                            newest = (Long) log.get("log_id");
                        }
                    }
                }
                long left = until - System.currentTimeMillis();
                if (!list.isEmpty() || left <= 0 || stopped) {
                    return result("ok", "last_id", newest, "list", list, "oc_id", (long) o.id);
                }
                wait(left);
            }
        }
    }
}
