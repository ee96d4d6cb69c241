// Stands in for the SDK's backend: the app-definition, campaign and statistics services, the
// power-mode sign-in service, the capture (segmentation) and upload services, and the assets host
// that serves the SDK's icons. It serves from a data folder and keeps what the SDK sends.
package standin.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A small HTTP server on loopback. Data folder layout:
 * <pre>
 *   apps/&lt;appKey&gt;.json       the app definition answered to the SDK's "apps" request
 *   campaigns/&lt;appKey&gt;.json  the campaign list ({"__ctx__": {...}, "*": [...]}); an entry's
 *                            "content" (JSON object, or base64 text) is served by its _id
 *   translations/&lt;name&gt;.json translation maps, served at /api/translations/&lt;name&gt;
 *   users.json               power-mode users: [{"email", "password", "mfa_code"?,
 *                            "account_id"?, "role"?}]
 *   assets/&lt;file&gt;            icons, served by file name
 * </pre>
 * Usage: {@code java standin.backend.BackendServer PORT DATA_DIR} (port 0 takes a free port).
 * What the SDK sent is read back with {@link #received(String)} or
 * {@code GET /_standin/received/<kind>}.
 */
public class BackendServer {

    /** How long an issued power-mode token stays valid. */
    private static final long TOKEN_LIFETIME_MS = 12 * 60 * 60 * 1000L;

    /** The error code the SDK logs as "Application key not found". */
    private static final String UNKNOWN_KEY_ERROR = "090218";

    private final ServerSocket front;
    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final String baseUrl;

    private final Map<String, List<JSONObject>> received = new LinkedHashMap<>();
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, Session> mfaTickets = new HashMap<>();
    /** Captured elements, views and walkthroughs per app key, in arrival order. */
    private final Map<String, List<JSONObject>> captures = new HashMap<>();
    /** Campaigns edited in power mode, per app key and campaign id; they shadow the data file. */
    private final Map<String, Map<Long, JSONObject>> editedCampaigns = new HashMap<>();
    private final AtomicLong nextId = new AtomicLong(1000);

    /** A signed-in power-mode user. */
    private static class Session {
        final JSONObject user;
        final String appKey;
        long expiresAt;

        Session(JSONObject user, String appKey) {
            this.user = user;
            this.appKey = appKey;
            this.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        }
    }

    /** A request read in full. */
    private static class Request {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        Headers headers;
        byte[] body;
        /** The "data" member of a JSON body, as HttpTask wraps every payload. */
        Object data;
    }

    private BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.baseUrl = "http://127.0.0.1:" + front.getLocalPort() + "/";
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes a free port.
     */
    public static BackendServer start(int port, File dataDir) throws IOException {
        BackendServer backend = new BackendServer(port, dataDir);
        backend.server.start();
        backend.executor.execute(backend::accept);
        return backend;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: BackendServer PORT DATA_DIR");
            System.exit(2);
        }
        BackendServer backend = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Backend stand-in listening on " + backend.url() + " with data from " + args[1]);
    }

    /** The base URL to give the SDK as its self-hosted link. */
    public String url() {
        return baseUrl;
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException e) {
            // already closed
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * What the SDK sent, by kind: apps, campaigns, promotion, events, users, logs, pm_events,
     * logins, whoami, captures, uploads, translations, requests (every request line); goals and
     * sessions are the events of those types.
     */
    public List<JSONObject> received(String kind) {
        synchronized (received) {
            if (kind.equals("goals") || kind.equals("sessions")) {
                List<JSONObject> matching = new ArrayList<>();
                for (JSONObject event : received.getOrDefault("events", List.of())) {
                    String type = event.optString("type");
                    if (kind.equals("goals") ? type.equals("goal") : type.startsWith("session_")) {
                        matching.add(event);
                    }
                }
                return matching;
            }
            return new ArrayList<>(received.getOrDefault(kind, List.of()));
        }
    }

    /** Ends every issued token, as if each had run out. */
    public void expireTokens() {
        synchronized (tokens) {
            for (Session session : tokens.values()) {
                session.expiresAt = 0;
            }
        }
    }

    private void keep(String kind, JSONObject record) {
        synchronized (received) {
            received.computeIfAbsent(kind, k -> new ArrayList<>()).add(record);
        }
    }

    /** Keeps a payload; a batch (an array, as stored events are resent) is kept item by item. */
    private void keepData(String kind, Object data) throws Exception {
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                keep(kind, item instanceof JSONObject ? (JSONObject) item : new JSONObject().put("value", item));
            }
        } else {
            keep(kind, data instanceof JSONObject ? (JSONObject) data : new JSONObject());
        }
    }

    // ---- connections ---------------------------------------------------------------------------

    /**
     * Takes the SDK's connections on the public port and relays each to the HTTP server. The SDK
     * puts some query values (quotes) in its URLs unencoded, which a device's HTTP stack encodes
     * but the JVM's sends as they are; the relay encodes them, since the HTTP server refuses them.
     */
    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                try {
                    executor.execute(() -> relay(client));
                } catch (RejectedExecutionException e) {
                    // stopped while this connection came in: refuse it, as a stopped server does
                    client.close();
                    return;
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request per connection: every answer says "Connection: close". */
    private void relay(Socket client) {
        try (Socket outer = client; Socket inner = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream fromClient = outer.getInputStream();
            OutputStream toServer = inner.getOutputStream();
            toServer.write(encodeRequestLine(readLine(fromClient)));
            executor.execute(() -> {
                try {
                    fromClient.transferTo(toServer);
                } catch (IOException e) {
                    // the connection ended
                }
            });
            inner.getInputStream().transferTo(outer.getOutputStream());
        } catch (IOException e) {
            // the connection ended
        }
    }

    private static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            line.write(b);
            if (b == '\n') {
                break;
            }
        }
        return line.toByteArray();
    }

    /** Percent-encodes the bytes a URI may not hold, in the target of "METHOD target VERSION". */
    private static byte[] encodeRequestLine(byte[] line) {
        String text = new String(line, StandardCharsets.ISO_8859_1);
        int first = text.indexOf(' ');
        int last = text.lastIndexOf(' ');
        if (first < 0 || last <= first) {
            return line;
        }
        String encoded = text.substring(0, first + 1) + encodeUri(text.substring(first + 1, last)) + text.substring(last);
        return encoded.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Percent-encodes the characters java.net.URI refuses (read as ISO-8859-1 bytes). */
    private static String encodeUri(String uri) {
        StringBuilder encoded = new StringBuilder();
        for (char c : uri.toCharArray()) {
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                encoded.append(String.format("%%%02X", (int) c));
            } else {
                encoded.append(c);
            }
        }
        return encoded.toString();
    }

    // ---- requests ------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) {
        try {
            Request request = read(exchange);
            JSONObject line = new JSONObject()
                    .put("method", request.method)
                    .put("path", request.path)
                    .put("query", new JSONObject(request.query));
            putHeader(line, request.headers, "X-ABBI-KEY");
            putHeader(line, request.headers, "auth");
            putHeader(line, request.headers, "WM-Origin-Url");
            keep("requests", line);
            route(exchange, request);
        } catch (Exception e) {
            try {
                send(exchange, 500, new JSONObject().put("err", String.valueOf(e)));
            } catch (Exception ignored) {
                // the answer could not be written; the exchange is closed below
            }
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, Request request) throws Exception {
        String path = request.path;
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");

        if (request.method.equals("GET")) {
            if (path.startsWith("/_standin/received/")) {
                send(exchange, 200, new JSONArray(received(parts[parts.length - 1])));
            } else if (path.startsWith("/api/private/whoAmI/")) {
                whoAmI(exchange, request, parts[parts.length - 1]);
            } else {
                asset(exchange, request);
            }
            return;
        }

        String contentType = request.headers.getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            upload(exchange, request, contentType);
            return;
        }

        switch (path) {
            case "/api/apps":
                appDefinition(exchange, request);
                return;
            case "/api/promotionsSelfHosted":
            case "/api/promotions":
                campaignList(exchange, request);
                return;
            case "/api/events":
            case "/api/users":
            case "/api/logs":
            case "/api/pm_events":
                keepData(parts[1], request.data);
                send(exchange, 200, new JSONObject().put("ok", true));
                return;
            case "/api/auth":
                signIn(exchange, request);
                return;
            case "/api/protected/promotions":
                powerModeCampaigns(exchange, request, null);
                return;
            case "/api/protected/campaignlabels":
                labels(exchange, request);
                return;
            case "/api/protected/languages":
                languages(exchange, request);
                return;
            default:
                break;
        }

        if (path.startsWith("/api/promotions/")) {
            campaignContent(exchange, request, parseId(parts[2]));
        } else if (path.startsWith("/api/translations/")) {
            translations(exchange, parts[parts.length - 1]);
        } else if (path.startsWith("/api/auth/mfa/")) {
            mfa(exchange, request, parts[parts.length - 1]);
        } else if (path.startsWith("/api/protected/promotions/")) {
            powerModeCampaigns(exchange, request, parseId(parts[3]));
        } else if (path.startsWith("/api/private/apps/") && parts.length >= 5) {
            // /api/private/apps/<appKey>/segmentations[/<id>] or .../promotions[/<id>]
            Long id = parts.length >= 6 ? parseId(parts[5]) : null;
            if (parts[4].equals("segmentations") && request.query.containsKey("categories")) {
                segmentations(exchange, request, parts[3]);
            } else if (parts[4].equals("segmentations") || parts[4].equals("promotions")) {
                capture(exchange, request, parts[3], parts[4], id);
            } else {
                notFound(exchange);
            }
        } else {
            notFound(exchange);
        }
    }

    // ---- app definition and campaigns -------------------------------------------------------

    /** Answers from apps/<key>.json; an unknown key gets the SDK's "key not found" answer. */
    private void appDefinition(HttpExchange exchange, Request request) throws Exception {
        keepData("apps", request.data);
        JSONObject app = readJson("apps", appKeyOf(request));
        if (app == null) {
            send(exchange, 200, new JSONObject().put("enabled", false).put("err", UNKNOWN_KEY_ERROR).put("__ctx__", new JSONObject()));
        } else {
            send(exchange, 200, app);
        }
    }

    /** The campaign list, each entry without its content, which is fetched by id. */
    private void campaignList(HttpExchange exchange, Request request) throws Exception {
        keepData("campaigns", request.data);
        String appKey = appKeyOf(request);
        JSONObject campaigns = campaigns(appKey);
        if (campaigns == null) {
            send(exchange, 404, new JSONObject().put("err", UNKNOWN_KEY_ERROR));
            return;
        }
        JSONArray list = new JSONArray();
        for (JSONObject entry : entries(appKey, campaigns)) {
            JSONObject copy = new JSONObject(entry.toString());
            copy.remove("content");
            list.put(copy);
        }
        send(exchange, 200, new JSONObject(campaigns.toString()).put("*", list));
    }

    /** One campaign's content, base64, with the fields the SDK copies from the answer. */
    private void campaignContent(HttpExchange exchange, Request request, Long id) throws Exception {
        keepData("promotion", request.data);
        String appKey = appKeyOf(request);
        JSONObject entry = findCampaign(appKey, id);
        if (entry == null) {
            send(exchange, 404, new JSONObject().put("err", "campaign not found"));
            return;
        }
        JSONObject answer = new JSONObject()
                .put("content", encodedContent(entry))
                .put("revision_id", entry.optString("revision_id", "1"));
        for (String key : new String[]{"steps_filter", "start_point", "elements"}) {
            if (entry.optJSONObject(key) != null) {
                answer.put(key, entry.getJSONObject(key));
            }
        }
        send(exchange, 200, answer);
    }

    /** A translation map, translations/<name>.json, as an app definition's "multilang" url names it. */
    private void translations(HttpExchange exchange, String name) throws Exception {
        keep("translations", new JSONObject().put("name", name));
        JSONObject map = readJson("translations", name);
        if (map == null) {
            notFound(exchange);
        } else {
            send(exchange, 200, map);
        }
    }

    /** Reads campaigns/<key>.json, or null when the key has no app. */
    private JSONObject campaigns(String appKey) throws Exception {
        if (readJson("apps", appKey) == null) {
            return null;
        }
        JSONObject campaigns = readJson("campaigns", appKey);
        return campaigns != null ? campaigns : new JSONObject().put("__ctx__", new JSONObject()).put("*", new JSONArray());
    }

    /**
     * The campaign entries of an app, with power-mode edits in place of the file's entries and
     * the campaigns created in power mode after them.
     */
    private List<JSONObject> entries(String appKey, JSONObject campaigns) throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        JSONArray list = campaigns.optJSONArray("*");
        Map<Long, JSONObject> edits;
        synchronized (editedCampaigns) {
            edits = new HashMap<>(editedCampaigns.getOrDefault(appKey, Map.of()));
        }
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry != null) {
                JSONObject edit = edits.remove(entry.optLong("_id"));
                entries.add(edit != null ? edit : entry);
            }
        }
        entries.addAll(edits.values());
        return entries;
    }

    private JSONObject findCampaign(String appKey, Long id) throws Exception {
        JSONObject campaigns = campaigns(appKey);
        if (campaigns == null || id == null) {
            return null;
        }
        for (JSONObject entry : entries(appKey, campaigns)) {
            if (entry.optLong("_id") == id) {
                return entry;
            }
        }
        return null;
    }

    private static String encodedContent(JSONObject entry) {
        Object content = entry.opt("content");
        if (content instanceof String) {
            return (String) content;
        }
        String json = content != null ? content.toString() : "{}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    // ---- power-mode sign-in -----------------------------------------------------------------

    /** Checks the user; answers the login, or "MFA=<base64 of the code URL>" for an MFA user. */
    private void signIn(HttpExchange exchange, Request request) throws Exception {
        JSONObject data = request.data instanceof JSONObject ? (JSONObject) request.data : new JSONObject();
        keep("logins", data);
        String appKey = keyOf(data.optString("x-abbi-key", null), request);
        JSONObject user = findUser(data.optString("username"), data.optString("password"), data.optString("password_version"));
        if (user == null) {
            refuse(exchange, 401, "Wrong email or password");
            return;
        }
        if (readJson("apps", appKey) == null) {
            refuse(exchange, 401, "Unknown app key");
            return;
        }
        Session session = new Session(user, appKey);
        if (!user.optString("mfa_code").isEmpty()) {
            String ticket = UUID.randomUUID().toString();
            synchronized (mfaTickets) {
                mfaTickets.put(ticket, session);
            }
            // HttpTask splits this answer on "=", so the base64 text carries no padding.
            String codeUrl = baseUrl + "api/auth/mfa/" + ticket;
            String encoded = Base64.getEncoder().withoutPadding().encodeToString(codeUrl.getBytes(StandardCharsets.UTF_8));
            sendText(exchange, 200, "MFA=" + encoded);
            return;
        }
        send(exchange, 200, issueToken(session));
    }

    /** The second step: the code sent to the URL handed out by signIn. */
    private void mfa(HttpExchange exchange, Request request, String ticket) throws Exception {
        JSONObject data = request.data instanceof JSONObject ? (JSONObject) request.data : new JSONObject();
        keep("logins", data);
        Session session;
        synchronized (mfaTickets) {
            session = mfaTickets.get(ticket);
        }
        if (session == null) {
            refuse(exchange, 401, "Login expired, please sign in again");
            return;
        }
        String expected = session.user.optString("mfa_code");
        if (!data.has("code") || Long.parseLong(expected) != data.optLong("code", -1)) {
            refuse(exchange, 401, "Wrong MFA code");
            return;
        }
        synchronized (mfaTickets) {
            mfaTickets.remove(ticket);
        }
        send(exchange, 200, issueToken(session));
    }

    private JSONObject issueToken(Session session) throws Exception {
        String token = UUID.randomUUID().toString();
        synchronized (tokens) {
            tokens.put(token, session);
        }
        return new JSONObject()
                .put("token", token)
                .put("login_time", System.currentTimeMillis())
                .put("user", userJson(session, token));
    }

    /** The user section UserSession reads: account, role and the SDK's URLs for this app. */
    private JSONObject userJson(Session session, String token) throws Exception {
        String appBase = baseUrl + "api/private/apps/" + session.appKey + "/";
        JSONObject sdk = new JSONObject()
                .put("app_id", session.appKey)
                .put("capture_url", appBase + "segmentations?auth=" + token)
                .put("app_url", appBase + "${ROUTE}")
                .put("integration_url", appBase + "integrate?auth=" + token)
                .put("is_integrated", true);
        return new JSONObject()
                .put("email", session.user.optString("email"))
                .put("account_id", session.user.optString("account_id", "1"))
                .put("role", session.user.optString("role", "superAdmin"))
                .put("sdk", sdk);
    }

    private void whoAmI(HttpExchange exchange, Request request, String token) throws Exception {
        keep("whoami", new JSONObject().put("token", token));
        Session session = session(token);
        if (session == null) {
            refuse(exchange, 403, "Token expired");
        } else {
            send(exchange, 200, new JSONObject().put("user", userJson(session, token)));
        }
    }

    /** Accepts the password as typed, or as its SHA-512 hex when password_version is "2". */
    private JSONObject findUser(String email, String password, String passwordVersion) {
        JSONArray users = readJsonArray(new File(dataDir, "users.json"));
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user == null || !user.optString("email").equalsIgnoreCase(email)) {
                continue;
            }
            String expected = user.optString("password");
            if ("2".equals(passwordVersion)) {
                expected = sha512Hex(expected);
            }
            if (!expected.isEmpty() && expected.equals(password)) {
                return user;
            }
        }
        return null;
    }

    private Session session(String token) {
        if (token == null) {
            return null;
        }
        synchronized (tokens) {
            Session session = tokens.get(token);
            return session != null && session.expiresAt > System.currentTimeMillis() ? session : null;
        }
    }

    /** The token of a request: "auth" header, auth query value, data.auth or basic password. */
    private Session sessionOf(Request request) {
        List<String> candidates = new ArrayList<>();
        candidates.add(request.headers.getFirst("auth"));
        candidates.add(request.query.get("auth"));
        if (request.data instanceof JSONObject) {
            candidates.add(((JSONObject) request.data).optString("auth", null));
        }
        String pair = basicPair(request);
        candidates.add(pair.substring(pair.indexOf(':') + 1));
        for (String token : candidates) {
            Session session = session(token);
            if (session != null) {
                return session;
            }
        }
        return null;
    }

    // ---- power-mode data ----------------------------------------------------------------------

    /** Campaigns with their content, in the shape PromotionApi.parseCampaigns reads. */
    private void powerModeCampaigns(HttpExchange exchange, Request request, Long id) throws Exception {
        Session session = sessionOf(request);
        if (session == null) {
            refuse(exchange, 403, "Token expired");
            return;
        }
        JSONArray promotions = new JSONArray();
        for (JSONObject entry : entries(session.appKey, campaigns(session.appKey))) {
            if (id == null || entry.optLong("_id") == id) {
                promotions.put(new JSONObject(entry.toString()).put("content", encodedContent(entry)));
            }
        }
        send(exchange, 200, wrap(new JSONObject().put("promotions", promotions)));
    }

    /** Labels from the campaign file's optional "labels" object ({id: {name, color}}). */
    private void labels(HttpExchange exchange, Request request) throws Exception {
        Session session = sessionOf(request);
        if (session == null) {
            refuse(exchange, 403, "Token expired");
            return;
        }
        JSONObject labels = campaigns(session.appKey).optJSONObject("labels");
        JSONArray list = new JSONArray().put(labels != null ? labels : new JSONObject());
        send(exchange, 200, wrap(new JSONObject().put("campaignLabels", list)));
    }

    /** The app's language, from the "multilang" section of its definition. */
    private void languages(HttpExchange exchange, Request request) throws Exception {
        Session session = sessionOf(request);
        if (session == null) {
            refuse(exchange, 403, "Token expired");
            return;
        }
        JSONArray languages = new JSONArray();
        JSONObject multilang = readJson("apps", session.appKey).optJSONObject("multilang");
        if (multilang != null) {
            languages.put(new JSONObject().put("name", multilang.optString("name")).put("url", multilang.optString("url")));
        }
        send(exchange, 200, new JSONObject().put("languages", languages));
    }

    /** The captured elements, views and goals of an app, as PromotionApi parses them. */
    private void segmentations(HttpExchange exchange, Request request, String appKey) throws Exception {
        Session session = sessionOf(request);
        if (session == null || !session.appKey.equals(appKey)) {
            refuse(exchange, 403, "Token expired");
            return;
        }
        String categories = request.query.get("categories");
        JSONObject elements = new JSONObject();
        JSONArray views = new JSONArray();
        JSONArray goals = new JSONArray();
        synchronized (captures) {
            for (JSONObject record : captures.getOrDefault(appKey, List.of())) {
                String category = record.optString("category");
                if (!categories.contains("\"" + category + "\"")) {
                    continue;
                }
                String id = String.valueOf(record.optLong("_id"));
                if (category.equals("element")) {
                    Object context = record.opt("client_ctx");
                    elements.put(id, new JSONObject().put("id", id).put("name", record.optString("name"))
                            .put("data", context != null ? context.toString() : ""));
                } else if (category.equals("view")) {
                    views.put(new JSONObject().put("id", id).put("name", record.optString("name"))
                            .put("data", record.optString("value")));
                } else if (category.equals("goal")) {
                    goals.put(new JSONObject().put("id", id).put("name", record.optString("name"))
                            .put("type", record.optString("type")).put("enabled", "true"));
                }
            }
        }
        send(exchange, 200, wrap(new JSONObject().put("elements", elements).put("views", views).put("goals", goals)));
    }

    /**
     * Saves a capture. A new one gets an id; one sent with an id (in the path or the payload)
     * replaces the record of that id. A walkthrough edit sent to .../promotions also replaces
     * the campaign's content, as a new revision; a new walkthrough becomes a campaign.
     */
    private void capture(HttpExchange exchange, Request request, String appKey, String route, Long pathId) throws Exception {
        Session session = sessionOf(request);
        if (session == null || !session.appKey.equals(appKey)) {
            refuse(exchange, 403, "Token expired");
            return;
        }
        JSONObject sent = request.data instanceof JSONObject ? (JSONObject) request.data : new JSONObject();
        keep("captures", sent);
        JSONObject record = new JSONObject(sent.toString());
        long id = pathId != null ? pathId : record.optLong("_id", nextId.getAndIncrement());
        record.put("_id", id);
        synchronized (captures) {
            List<JSONObject> records = captures.computeIfAbsent(appKey, k -> new ArrayList<>());
            records.removeIf(r -> r.optLong("_id") == id);
            records.add(record);
        }
        JSONObject answer = record;
        if (pathId == null && !sent.has("_id") && record.optString("category").equals("walkthrough")) {
            answer = createCampaign(appKey, record);
        } else if (route.equals("promotions")) {
            JSONObject entry = findCampaign(appKey, id);
            if (entry != null) {
                answer = new JSONObject(entry.toString());
                for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    answer.put(key, record.get(key));
                }
                answer.put("revision_id", String.valueOf(entry.optLong("revision_id", 0) + 1));
                synchronized (editedCampaigns) {
                    editedCampaigns.computeIfAbsent(appKey, k -> new HashMap<>()).put(id, answer);
                }
            }
        }
        send(exchange, 200, wrap(answer));
    }

    /**
     * A new recorded walkthrough becomes a campaign of the app (a Smart Walk-Thru when the record
     * asks to convert it): one tooltip step per recorded element, in order, under an id no
     * campaign has. The answer is the campaign entry with its content in base64, as the campaign
     * services give it.
     */
    private JSONObject createCampaign(String appKey, JSONObject record) throws Exception {
        long id = record.getLong("_id");
        while (findCampaign(appKey, id) != null) {
            id = nextId.getAndIncrement();
        }
        record.put("_id", id);
        JSONArray recorded = record.optJSONArray("client_ctx");
        JSONArray steps = new JSONArray();
        for (int i = 0; recorded != null && i < recorded.length(); i++) {
            JSONObject element = recorded.getJSONObject(i);
            int uuid = i + 1;
            String label = element.optString("artifact_label");
            JSONObject target = new JSONObject().put("name", label).put("label", label).put("type", "element")
                    .put("action", element.optString("action", "click")).put("cta", "abbi://wt/step").put("cta_id", uuid)
                    .put("skippable", element.optBoolean("skippable")).put("data", element.optString("artifact_data"));
            JSONObject text = new JSONObject().put("type", "text").put("id", "1").put("text", label)
                    .put("properties", new JSONObject().put("width", "90%").put("height", "60%").put("x", "5%").put("y", "10%"));
            JSONObject step = new JSONObject().put("step_uuid", uuid).put("stepType", 1)
                    .put("filter_view", element.optString("view_name")).put("elementid", uuid)
                    .put("elements", new JSONObject().put(String.valueOf(uuid), target))
                    .put("components", new JSONObject().put("0", new JSONObject().put("elementid", uuid).put("type", "tooltip").put("canvasid", 0)))
                    .put("canvas", new JSONObject().put("0", new JSONObject().put("style", new JSONObject().put("width", "70%").put("height", "18%"))
                            .put("widgets", new JSONObject().put("0", text))));
            if (i + 1 < recorded.length()) {
                step.put("next_step_id", uuid + 1);
            }
            steps.put(step);
        }
        String cls = record.optBoolean("convertToSWT") ? "SWT" : "WALKTHROUGH";
        JSONObject entry = new JSONObject().put("_id", id).put("name", record.optString("name")).put("cls", cls)
                .put("trigger", -1).put("type", 0).put("cap", -1).put("priority", 5).put("enabled", true).put("revision_id", "1");
        entry.put("content", new JSONObject(entry.toString()).put("version", 1).put("initial_step_id", 1).put("steps", steps));
        synchronized (editedCampaigns) {
            editedCampaigns.computeIfAbsent(appKey, k -> new HashMap<>()).put(id, entry);
        }
        return new JSONObject(entry.toString()).put("content", encodedContent(entry));
    }

    // ---- uploads and assets -------------------------------------------------------------------

    /** Keeps a multipart upload (screenshot, log file, app icon); the token is required. */
    private void upload(HttpExchange exchange, Request request, String contentType) throws Exception {
        Session session = sessionOf(request);
        if (session == null) {
            refuse(exchange, 403, "Token expired");
            return;
        }
        String[] parts = request.path.replaceAll("^/+|/+$", "").split("/");
        JSONObject record = new JSONObject()
                .put("route", request.path.contains("/screenshot/") ? "screenshot" : parts[parts.length - 1])
                .put("path", request.path)
                .put("query", new JSONObject(request.query))
                .put("user", basicPair(request).replaceAll(":.*", ""));
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        readFilePart(request.body, boundary, record);
        keep("uploads", record);
        send(exchange, 200, new JSONObject().put("ok", true));
    }

    /** Serves an icon by the file name that ends the path. */
    private void asset(HttpExchange exchange, Request request) throws Exception {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        File assets = new File(dataDir, "assets");
        File file = new File(assets, name);
        if (name.isEmpty() || name.startsWith(".") || !file.isFile()) {
            notFound(exchange);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "application/octet-stream");
        writeBody(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    /** The "user:password" of a basic Authorization header, or "" without one. */
    private static String basicPair(Request request) {
        String basic = request.headers.getFirst("Authorization");
        if (basic == null || !basic.startsWith("Basic ")) {
            return "";
        }
        return new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
    }

    /** Reads the first file part of a multipart body into the record. */
    private static void readFilePart(byte[] body, String boundary, JSONObject record) throws Exception {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("--" + boundary);
        int headersEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
        if (headersEnd < 0) {
            return;
        }
        String partHeaders = text.substring(start, headersEnd);
        int end = text.indexOf("\r\n--" + boundary, headersEnd + 4);
        byte[] content = text.substring(headersEnd + 4, end < 0 ? text.length() : end).getBytes(StandardCharsets.ISO_8859_1);
        record.put("field", headerParam(partHeaders, "name"))
                .put("file_name", headerParam(partHeaders, "filename"))
                .put("size", content.length)
                .put("content", Base64.getEncoder().encodeToString(content));
    }

    private static String headerParam(String headers, String name) {
        String marker = " " + name + "=\"";
        int at = headers.indexOf(marker);
        if (at < 0) {
            marker = ";" + name + "=\"";
            at = headers.indexOf(marker);
        }
        if (at < 0) {
            return "";
        }
        int from = at + marker.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    // ---- plumbing -----------------------------------------------------------------------------

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.headers = exchange.getRequestHeaders();
        // Through a proxy gateway the SDK sends to the gateway and names the URL it meant in
        // WM-Origin-Url; that URL's path and query are the request's.
        String origin = request.headers.getFirst("WM-Origin-Url");
        URI uri = origin != null ? URI.create(encodeUri(origin)) : exchange.getRequestURI();
        request.path = uri.getRawPath();
        String rawQuery = uri.getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                request.query.put(decode(key), decode(value));
            }
        }
        try (InputStream in = exchange.getRequestBody()) {
            request.body = in.readAllBytes();
        }
        String contentType = request.headers.getFirst("Content-Type");
        if (request.body.length > 0 && (contentType == null || !contentType.startsWith("multipart/"))) {
            try {
                request.data = new JSONObject(new String(request.body, StandardCharsets.UTF_8)).opt("data");
            } catch (Exception e) {
                request.data = null;
            }
        }
        return request;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** The app key of a request, from the X-ABBI-KEY header: base64 of "key;secret". */
    private static String appKeyOf(Request request) {
        return keyOf(null, request);
    }

    private static String keyOf(String encodedIdentity, Request request) {
        String encoded = encodedIdentity != null ? encodedIdentity : request.headers.getFirst("X-ABBI-KEY");
        if (encoded == null) {
            return "";
        }
        try {
            String identity = new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
            int separator = identity.indexOf(';');
            return separator < 0 ? identity : identity.substring(0, separator);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Reads <folder>/<key>.json, or null when the key names no file. */
    private JSONObject readJson(String folder, String key) {
        if (key == null || key.isEmpty() || !key.matches("[A-Za-z0-9._-]+") || key.startsWith(".")) {
            return null;
        }
        File file = new File(new File(dataDir, folder), key + ".json");
        try {
            return file.isFile() ? new JSONObject(Files.readString(file.toPath())) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONArray readJsonArray(File file) {
        try {
            return file.isFile() ? new JSONArray(Files.readString(file.toPath())) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Long parseId(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject wrap(JSONObject item) throws Exception {
        return new JSONObject().put("data", new JSONArray().put(item));
    }

    private static void putHeader(JSONObject line, Headers headers, String name) throws Exception {
        String value = headers.getFirst(name);
        if (value != null) {
            line.put(name, value);
        }
    }

    private static String sha512Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** A refusal in the shape PromotionApi reads its message from: {"data": {"msg": ...}}. */
    private static void refuse(HttpExchange exchange, int status, String message) throws Exception {
        send(exchange, status, new JSONObject().put("data", new JSONObject().put("msg", message)));
    }

    private static void notFound(HttpExchange exchange) throws Exception {
        send(exchange, 404, new JSONObject().put("err", "not found"));
    }

    private static void send(HttpExchange exchange, int status, Object json) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        writeBody(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        writeBody(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBody(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
