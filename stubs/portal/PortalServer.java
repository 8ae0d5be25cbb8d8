/*
 * Stand-in of the property manager's portal server for this app's runs and tests. The real
 * server can't be had, so this one does its work on an in-memory store loaded from a JSON data
 * file: it issues tokens, answers the sync's fetches from the store and applies the app's
 * submits to it. Every call is a POST to /api/<name>; nothing is written back to the data file.
 * The jobs' media is served as GET /stories/<job>/<name>, so it is also the app's media host.
 *
 * Usage: java -cp target/classes:<gson jar> portal.PortalServer <port> [dataFile [uploadDir]]
 *   port 0 takes a free port; dataFile defaults to stubs/portal/portal-data.json and uploadDir
 *   to target/portal-uploads. Point the app at it with -Dourtenant.server=<printed address>.
 */
package portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The portal server: an HTTP server on 127.0.0.1 whose API methods are handlers registered by
 * name. The store is the data file's JSON object, one array per table ("tenants", "clients",
 * "properties", "jobs", ...); handlers run one at a time, synchronized on the store.
 */
public class PortalServer {

    /** Format of every date the server writes. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The bodies read so far of the calls in progress. */
    private static final Map<HttpExchange, byte[]> BODIES = new ConcurrentHashMap<>();

    /** Lifetime of an access token, in seconds. */
    static final int TOKEN_SECONDS = 3600;

    /** Page size when a fetch sends no Count. */
    static final int DEFAULT_COUNT = 1000;

    /** The tenant keys the Tenant record carries; a tenant's other keys are the server's own. */
    static final String[] USER_KEYS = {"id", "name", "lastname", "email", "mobile", "profile_picture",
            "language", "payment_method", "last_synced", "parent_id", "warning_type", "warning_content",
            "warning_success"};

    /** The text parts of TenantJobSubmit and the job keys they set. */
    static final String[][] JOB_FIELDS = {{"Description", "job_description"}, {"Access", "job_access"},
            {"Dogs", "job_dogs"}, {"RequestDate", "request_date"}, {"AccessInstructions", "job_access_instructions"},
            {"HomeTime1", "tenant_home_time1"}, {"HomeTime2", "tenant_home_time2"},
            {"JobComment", "job_details_comment"}, {"TenantFeedback", "tenant_feedback"}};

    /** The languages a tenant may choose ("" is the app's default). */
    static final Set<String> LANGUAGES = Set.of("", "en-GB", "zh-CN", "vi-VN");

    /**
     * One API method. What it returns is answered with status 200; any other answer is thrown
     * as an {@link ApiError}. tenant is the caller's tenant record, or null for an open method.
     */
    interface Handler {
        JsonObject handle(HttpExchange exchange, JsonObject tenant) throws IOException;
    }

    /** An answer that ends a call early: its status and JSON body. */
    static class ApiError extends RuntimeException {
        final int status;
        final JsonObject body;

        ApiError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    /** A file part of a multipart body: its part name, its filename and its bytes. */
    record FilePart(String name, String filename, byte[] bytes) {
    }

    /** A parsed multipart/form-data body: the text parts by name, and the file parts in order. */
    static final class Multipart {
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<FilePart> files = new ArrayList<>();

        /** The text part's value, or "" when there is none. */
        String field(String name) {
            return fields.getOrDefault(name, "");
        }

        /** The file part of that part name, or null. */
        FilePart file(String name) {
            return files.stream().filter(file -> file.name().equals(name)).findFirst().orElse(null);
        }
    }

    /** A registered method; an open one needs no token. */
    private record Route(boolean open, Handler handler) {
    }

    /** What a live token stands for: its tenant, until expires (epoch milliseconds). */
    private record Session(long tenantId, long expires) {
    }

    private final JsonObject store;
    private final Path uploadDir;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private boolean verbose;

    private PortalServer(JsonObject store, Path uploadDir, int port) throws IOException {
        this.store = store;
        this.uploadDir = uploadDir;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: portal.PortalServer <port> [dataFile [uploadDir]]");
            System.exit(2);
        }
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/portal/portal-data.json");
        Path uploadDir = Paths.get(args.length > 2 ? args[2] : "target/portal-uploads");
        PortalServer server = start(Integer.parseInt(args[0]), dataFile, uploadDir);
        server.verbose = true;
        System.out.println("Portal stand-in listening on " + server.url()
                + " (data " + dataFile + ", uploads " + uploadDir + ")");
    }

    /** Loads the data file and starts listening on 127.0.0.1:port (0 takes a free port). */
    public static PortalServer start(int port, Path dataFile, Path uploadDir) throws IOException {
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        PortalServer server = new PortalServer(JsonParser.parseString(text).getAsJsonObject(), uploadDir, port);
        // A job's "photos" in the data file are files beside it, held as the job's media.
        for (JsonObject job : server.rows("jobs", job -> job.has("photos"))) {
            for (JsonElement photo : job.getAsJsonArray("photos")) {
                server.saveUpload(storyFolder(str(job, "job_uniqueid")), photo.getAsString(),
                        Files.readAllBytes(dataFile.resolveSibling(photo.getAsString())));
            }
        }
        server.registerMethods();
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The server address the app takes as its SERVER, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The live store; callers that read it while the server runs should synchronize on it. */
    public JsonObject store() {
        return store;
    }

    Path uploadDir() {
        return uploadDir;
    }

    /** The HTTP server, for pages outside /api/ (the gateways' pages add their own contexts). */
    HttpServer httpServer() {
        return http;
    }

    /** Adds an API method that needs a live Bearer token. */
    void register(String name, Handler handler) {
        routes.put(name, new Route(false, handler));
    }

    /** Adds an API method that needs no token. */
    void registerOpen(String name, Handler handler) {
        routes.put(name, new Route(true, handler));
    }

    private void registerMethods() {
        registerOpen("token", this::token);
        register("Tenant", this::tenantRecord);
        registerFetch("TenantPropertyRetrieve", "properties", (t, r) -> listsTenant(r, id(t)), null);
        registerFetch("TenantTranslationRetrieve", "translations", this::ownsTranslation, "modified");
        register("TenantJobRetrieve", (exchange, tenant) -> {
            JsonObject request = readJson(exchange);
            JsonArray jobs = page(select("jobs", tenant, (t, r) -> isTenantProperty(t, num(r, "job_property")), "modified", request), request);
            for (JsonElement job : jobs) {
                job.getAsJsonObject().addProperty("job_images", jobImages(str(job.getAsJsonObject(), "job_uniqueid")));
            }
            return okData(jobs);
        });
        // The app empties ledgers and leases before it inserts, so these answer every row.
        registerFetch("TenantLedgerRetrieve", "ledgers", (t, r) -> isTenantProperty(t, num(r, "property_id")), null);
        registerFetch("TenantInspectionsRetrieve", "inspections", (t, r) -> isTenantProperty(t, num(r, "property_id")), "modified");
        registerFetch("TenantInvoiceRetrieve", "invoices", (t, r) -> num(r, "tenant_id") == id(t), "modified");
        registerFetch("TenantLeaseRetrieve", "leases", (t, r) -> num(r, "tenant_id") == id(t), null);
        registerFetch("TenantRequestRetrieve", "requests", (t, r) -> num(r, "user_id") == id(t), "modified");
        register("GetManagerData", this::managerData);
        register("TenantUserUpdate", this::userUpdate);
        register("TenantJobSubmit", this::jobSubmit);
        register("TenantRequestSubmit", this::requestSubmit);
        register("TenantPush", this::push);
        register("TenantSqlite", this::sqlite);
        PortalPages.register(this);
        PortalPayments.register(this);
    }

    /**
     * Routes POST /api/<name> to its handler; checks the token first unless the method is open.
     * GET /stories/... (also with a doubled leading "/") is a job's media.
     */
    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            // A path starting "//" parses as an authority, so it is taken from the raw target.
            String path = exchange.getRequestURI().getRawSchemeSpecificPart().replaceFirst("[?].*", "")
                    .replaceFirst("^/+", "/");
            if (path.startsWith("/stories/")) {
                story(exchange, path.substring(1));
                return;
            }
            String name = path.startsWith("/api/") ? path.substring(5) : path;
            Route route = routes.get(name);
            if (route == null) {
                throw new ApiError(404, json("error_description", "Unknown method " + name));
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                throw new ApiError(405, json("error_description", "Method " + name + " takes POST only"));
            }
            JsonObject result;
            synchronized (store) {
                JsonObject tenant = null;
                if (!route.open()) {
                    tenant = authorisedTenant(exchange);
                    if (tenant == null) {
                        throw new ApiError(401, oauthError("invalid_token",
                                "The access token provided is invalid or has expired."));
                    }
                }
                result = route.handler().handle(exchange, tenant);
            }
            reply(exchange, 200, result);
        } catch (ApiError e) {
            reply(exchange, e.status, e.body);
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, oauthError("server_error", String.valueOf(e)));
        } finally {
            BODIES.remove(exchange);
            exchange.close();
        }
    }

    private void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        if (verbose) {
            System.out.println(now() + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " -> " + status + (status == 200 && json.has("success") ? " " + str(json, "success") : ""));
        }
        answer(exchange, status, json);
    }

    // ---- Request and answer helpers ----

    /**
     * The request body, read once and kept until the exchange closes. (Exchange attributes can't
     * hold it: the JDK server shares them between all exchanges of a context.)
     */
    static byte[] readBody(HttpExchange exchange) throws IOException {
        byte[] body = BODIES.get(exchange);
        if (body == null) {
            body = exchange.getRequestBody().readAllBytes();
            BODIES.put(exchange, body);
        }
        return body;
    }

    /** The JSON object body ({} when empty); anything else is a 400. */
    static JsonObject readJson(HttpExchange exchange) throws IOException {
        String text = new String(readBody(exchange), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        JsonObject json = parseObject(text);
        if (json == null) {
            throw new ApiError(400, oauthError("invalid_request", "The body is not a JSON object."));
        }
        return json;
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String text = new String(readBody(exchange), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /**
     * The parts of a multipart/form-data body: a part with a filename is a file part, the others
     * are text parts (UTF-8). A body of another type is a 400.
     */
    static Multipart readMultipart(HttpExchange exchange) throws IOException {
        String boundary = headerParameter(exchange.getRequestHeaders().getFirst("Content-Type"), "boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new ApiError(400, oauthError("invalid_request", "The body is not multipart/form-data."));
        }
        // ISO-8859-1 maps each byte to one char, so file bytes come back unchanged.
        String body = new String(readBody(exchange), StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + boundary;
        Multipart multipart = new Multipart();
        int at = body.indexOf(delimiter.substring(2));
        at = at < 0 ? body.length() : at + delimiter.length() - 2;
        while (at + 1 < body.length() && !body.startsWith("--", at)) {
            int headersEnd = body.indexOf("\r\n\r\n", at);
            int next = body.indexOf(delimiter, at);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            String disposition = "";
            for (String line : body.substring(at, headersEnd).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    disposition = new String(line.substring(20).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
            }
            String name = headerParameter(disposition, "name");
            String filename = headerParameter(disposition, "filename");
            byte[] content = body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            if (name != null && filename != null) {
                multipart.files.add(new FilePart(name, filename, content));
            } else if (name != null) {
                multipart.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next + delimiter.length();
        }
        return multipart;
    }

    /** The JSON object in the multipart's "data" part; a missing or bad one is an ERROR answer. */
    static JsonObject dataPart(Multipart multipart) {
        JsonObject data = parseObject(multipart.field("data"));
        if (data == null) {
            throw failure("The data part is missing or is not a JSON object.");
        }
        return data;
    }

    /**
     * The tenant of the request's live Bearer token, or null when the header is missing or the
     * token is unknown or expired.
     */
    JsonObject authorisedTenant(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        boolean bearer = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7);
        return tokenTenant(bearer ? header.substring(7).trim() : "");
    }

    /** The tenant of a live access token, or null when the token is unknown or expired. */
    JsonObject tokenTenant(String token) {
        Session session = sessions.get(token);
        if (session == null || session.expires() < System.currentTimeMillis()) {
            sessions.remove(token);
            return null;
        }
        return tenant(session.tenantId());
    }

    /** Sends the JSON with the status. */
    static void answer(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the bytes as the body, of that content type, with the status. */
    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An object of the key and value pairs; a value is a JsonElement, a Number or text. */
    static JsonObject json(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            json.add((String) keysAndValues[i], value instanceof JsonElement ? (JsonElement) value
                    : value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(String.valueOf(value)));
        }
        return json;
    }

    /** {"success":"OK","data":data} */
    static JsonObject okData(JsonElement data) {
        return json("success", "OK", "data", data);
    }

    /** {"success":"OK","data":"<message>"} */
    static JsonObject ok(String message) {
        return json("success", "OK", "data", message);
    }

    /** {"success":"ERROR","data":"<message>"}, the answer (status 200) of a refused submit. */
    static JsonObject error(String message) {
        return json("success", "ERROR", "data", message);
    }

    /** An ApiError that answers {@link #error(String)} with status 200. */
    static ApiError failure(String message) {
        return new ApiError(200, error(message));
    }

    /** {"error":code,"error_description":message}, the body of an OAuth-style refusal. */
    static JsonObject oauthError(String code, String message) {
        return json("error", code, "error_description", message);
    }

    // ---- Store helpers ----

    /** The store's array of that name, added empty when missing. */
    JsonArray table(String name) {
        return array(store, name);
    }

    /** The rows of the table that pass the filter, as the live objects. */
    List<JsonObject> rows(String table, Predicate<JsonObject> filter) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : table(table)) {
            if (element.isJsonObject() && filter.test(element.getAsJsonObject())) {
                rows.add(element.getAsJsonObject());
            }
        }
        return rows;
    }

    /** The first row whose key has that value as text, or null. */
    JsonObject findBy(String table, String key, String value) {
        List<JsonObject> found = rows(table, row -> str(row, key).equals(value));
        return found.isEmpty() ? null : found.get(0);
    }

    /** One more than the highest id of the table. */
    long nextId(String table) {
        return rows(table, row -> true).stream().mapToLong(row -> num(row, "id")).max().orElse(0) + 1;
    }

    JsonObject tenant(long id) {
        return findBy("tenants", "id", String.valueOf(id));
    }

    /** Whether the property's property_tenant list (comma-separated ids) holds the tenant. */
    static boolean listsTenant(JsonObject property, long tenantId) {
        return Arrays.stream(str(property, "property_tenant").split(","))
                .anyMatch(id -> id.trim().equals(String.valueOf(tenantId)));
    }

    /** The property of that id if it lists the tenant, else null. */
    JsonObject tenantProperty(JsonObject tenant, long propertyId) {
        JsonObject property = findBy("properties", "id", String.valueOf(propertyId));
        return property != null && listsTenant(property, id(tenant)) ? property : null;
    }

    boolean isTenantProperty(JsonObject tenant, long propertyId) {
        return tenantProperty(tenant, propertyId) != null;
    }

    /** The object's array of that name, added empty when missing. */
    static JsonArray array(JsonObject object, String name) {
        if (!object.has(name) || !object.get(name).isJsonArray()) {
            object.add(name, new JsonArray());
        }
        return object.getAsJsonArray(name);
    }

    /** The value as text: "" when missing or null, the JSON text for an object or array. */
    static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null || value.isJsonNull()) {
            return "";
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** The value as a whole number, 0 when missing or not a number. */
    static long num(JsonObject object, String key) {
        return toLong(str(object, key));
    }

    static long toLong(String text) {
        try {
            return new BigDecimal(text.trim()).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long id(JsonObject tenant) {
        return num(tenant, "id");
    }

    /** The current server time as "yyyy-MM-dd HH:mm:ss". */
    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** Saves the bytes as uploadDir/folder/name (the name stripped of any path) and returns the file. */
    Path saveUpload(String folder, String name, byte[] bytes) throws IOException {
        String safe = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.isEmpty() || safe.startsWith(".")) {
            safe = "upload" + safe;
        }
        Path dir = uploadDir.resolve(folder);
        Files.createDirectories(dir);
        Path file = dir.resolve(safe);
        Files.write(file, bytes);
        return file;
    }

    // ---- token ----

    /**
     * grant_type "password" logs a tenant in by email (any case) and password, or by the
     * support password, which adds custom_password "1". grant_type "client_credentials" takes the
     * client's id and secret. Either answers the tenant's client row with a fresh token.
     */
    private JsonObject token(HttpExchange exchange, JsonObject none) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        JsonObject body = type.contains("x-www-form-urlencoded") ? GSON.toJsonTree(readForm(exchange)).getAsJsonObject()
                : readJson(exchange);
        String grant = str(body, "grant_type");
        JsonObject tenant;
        boolean support = false;
        if (grant.equals("password")) {
            String username = str(body, "username").trim();
            String password = str(body, "password");
            tenant = rows("tenants", t -> !username.isEmpty() && str(t, "email").equalsIgnoreCase(username))
                    .stream().findFirst().orElse(null);
            boolean own = tenant != null && !password.isEmpty() && password.equals(str(tenant, "password"));
            support = !own && tenant != null && !password.isEmpty() && password.equals(str(tenant, "support_password"));
            if (!own && !support) {
                throw new ApiError(400, oauthError("invalid_grant", "The user credentials were incorrect."));
            }
        } else if (grant.equals("client_credentials")) {
            String clientId = str(body, "client_id");
            JsonObject client = clientId.isEmpty() ? null : findBy("clients", "client_id", clientId);
            if (client == null || !str(client, "client_secret").equals(str(body, "client_secret"))) {
                throw new ApiError(400, oauthError("invalid_client", "The client credentials are invalid."));
            }
            tenant = tenant(num(client, "user_id"));
            if (tenant == null) {
                throw new ApiError(400, oauthError("invalid_client", "The client has no tenant."));
            }
        } else {
            throw new ApiError(400, oauthError("unsupported_grant_type",
                    "The grant type \"" + grant + "\" is not supported."));
        }
        JsonObject client = findBy("clients", "user_id", String.valueOf(id(tenant)));
        if (client == null) {
            throw new ApiError(400, oauthError("invalid_client", "No client is registered for this tenant."));
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        sessions.put(token, new Session(id(tenant), System.currentTimeMillis() + TOKEN_SECONDS * 1000L));

        JsonObject answer = json("id", id(tenant), "client_id", str(client, "client_id"),
                "client_secret", str(client, "client_secret"), "access_token", token,
                "expires_in", TOKEN_SECONDS);
        if (support) {
            answer.addProperty("custom_password", "1");
        }
        return answer;
    }

    // ---- Fetches ----

    /**
     * Adds a fetch that answers {"success":"OK","data":[rows]}: the tenant's rows of the table,
     * newer than the request's Modified when modifiedKey is given, paged by Skip and Count.
     */
    private void registerFetch(String name, String table, BiPredicate<JsonObject, JsonObject> owned, String modifiedKey) {
        register(name, (exchange, tenant) -> {
            JsonObject request = readJson(exchange);
            return okData(page(select(table, tenant, owned, modifiedKey, request), request));
        });
    }

    /** The tenant's rows of the table whose modifiedKey is later than the request's Modified. */
    private List<JsonObject> select(String table, JsonObject tenant, BiPredicate<JsonObject, JsonObject> owned,
                                    String modifiedKey, JsonObject request) {
        String since = modifiedKey == null ? "" : str(request, "Modified").trim();
        return rows(table, row -> owned.test(tenant, row)
                && (since.isEmpty() || str(row, modifiedKey).compareTo(since) > 0));
    }

    /** Copies of the rows from Skip on, at most Count of them. */
    static JsonArray page(List<JsonObject> rows, JsonObject request) {
        long count = toLong(str(request, "Count"));
        return copies(rows.stream().skip(Math.max(0, toLong(str(request, "Skip"))))
                .limit(count > 0 ? count : DEFAULT_COUNT).collect(Collectors.toList()));
    }

    /** A job translation is the tenant's when its job is on one of the tenant's properties. */
    private boolean ownsTranslation(JsonObject tenant, JsonObject translation) {
        String uniqueId = str(translation, "unique_sourceid");
        String sourceId = str(translation, "sourceid");
        return !rows("jobs", job -> isTenantProperty(tenant, num(job, "job_property"))
                && (str(job, "job_uniqueid").equals(uniqueId) || str(job, "id").equals(sourceId))).isEmpty();
    }

    /**
     * The Tenant record: the user keys, the tenant's payment_charges, tenant_lease and
     * user_accounts, the payment_commissions (when the store has that table), and the pending
     * commands, which are then cleared.
     * last_synced becomes now.
     */
    private JsonObject tenantRecord(HttpExchange exchange, JsonObject tenant) throws IOException {
        readJson(exchange);
        long id = id(tenant);
        tenant.addProperty("last_synced", now());
        JsonObject record = new JsonObject();
        for (String key : USER_KEYS) {
            if (tenant.has(key)) {
                record.add(key, tenant.get(key).deepCopy());
            }
        }
        record.add("payment_charges", copies(rows("payment_charges",
                row -> num(row, "from_ref") == id || num(row, "tenant_id") == id)));
        record.add("tenant_lease", copies(rows("tenant_lease", row -> num(row, "tenant_id") == id)));
        record.add("user_accounts", copies(rows("user_accounts", row -> num(row, "user_id") == id)));
        if (store.has("payment_commissions")) {
            record.add("payment_commissions", copies(rows("payment_commissions", row -> true)));
        }
        record.add("commands", array(tenant, "commands"));
        tenant.add("commands", new JsonArray());
        return okData(record);
    }

    /** Copies of the rows, so an answer never shares objects with the store. */
    static JsonArray copies(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(row -> array.add(row.deepCopy()));
        return array;
    }

    /**
     * GetManagerData with action TenantEntryNoticeRetrieve (notices to the tenant) or
     * TenantArrearRetrieve (the tenant's arrears): data {list: [page], total: all matching}.
     */
    private JsonObject managerData(HttpExchange exchange, JsonObject tenant) throws IOException {
        JsonObject request = readJson(exchange);
        String action = str(request, "action");
        List<JsonObject> rows;
        if (action.equals("TenantEntryNoticeRetrieve")) {
            rows = select("entry_notices", tenant, (t, r) -> num(r, "to_id") == id(t), "modified", request);
        } else if (action.equals("TenantArrearRetrieve")) {
            rows = select("arrears", tenant, (t, r) -> num(r, "tenant_id") == id(t), "modified", request);
        } else {
            return error("Unknown action " + action);
        }
        return okData(json("list", page(rows, request), "total", rows.size()));
    }

    // ---- Submits ----

    /** The data part's id, when given, must be the caller's own. */
    private static void checkOwnId(JsonObject data, JsonObject tenant) {
        String id = str(data, "id").trim();
        if (!id.isEmpty() && toLong(id) != id(tenant)) {
            throw failure("You can only change your own account.");
        }
    }

    /** TenantUserUpdate: data {id, language} sets the tenant's language. */
    private JsonObject userUpdate(HttpExchange exchange, JsonObject tenant) throws IOException {
        JsonObject data = dataPart(readMultipart(exchange));
        checkOwnId(data, tenant);
        if (!data.has("language")) {
            return error("The language is missing.");
        }
        String language = str(data, "language");
        if (!LANGUAGES.contains(language)) {
            return error("The language " + language + " is not supported.");
        }
        tenant.addProperty("language", language);
        tenant.addProperty("modified", now());
        return ok("Language updated");
    }

    /**
     * TenantJobSubmit: one text part per field. Creates the job of Unique_id (status
     * "submitted") or updates it; the zip of a job with MediaAdded=Y comes in the file part named
     * by the Base64 of the zip's name and is kept under uploadDir/jobs (a job's later zips as
     * <name>-<n>.zip) and listed in the job's media; its files are unpacked as the job's held
     * media. An update changes only the fields sent.
     * Notes are appended to the job's notes. A job in info-request goes back to submitted when
     * its comment changes or new photos come.
     */
    private JsonObject jobSubmit(HttpExchange exchange, JsonObject tenant) throws IOException {
        Multipart form = readMultipart(exchange);
        String uniqueId = form.field("Unique_id").trim();
        String title = form.field("Title").trim();
        long propertyId = toLong(form.field("Property"));
        if (uniqueId.isEmpty() || title.isEmpty()) {
            return error("A maintenance request needs its Unique_id and a Title.");
        }
        JsonObject property = tenantProperty(tenant, propertyId);
        if (property == null) {
            return error("Property " + propertyId + " is not one of your properties.");
        }
        if (num(property, "maintenance_disabled") != 0) {
            return error("Maintenance requests for " + str(property, "property_address1")
                    + " go to your property manager directly.");
        }
        JsonObject job = findBy("jobs", "job_uniqueid", uniqueId);
        if (job != null && !isTenantProperty(tenant, num(job, "job_property"))) {
            return error("Maintenance request " + uniqueId + " is not one of yours.");
        }
        String media = "";
        if (form.field("MediaAdded").equalsIgnoreCase("Y")) {
            media = form.field("Media").trim();
            String partName = Base64.getEncoder().encodeToString(media.getBytes(StandardCharsets.UTF_8));
            FilePart zip = media.isEmpty() ? null : form.file(partName);
            if (zip == null) {
                return error("The photos of " + title + " did not arrive. Please try again.");
            }
            // A later zip of the same job (the app names each by the job) is kept beside the first.
            int earlier = job == null ? 0 : array(job, "media").size();
            media = earlier == 0 ? media : media.replaceFirst("\\.zip$", "") + "-" + (earlier + 1) + ".zip";
            saveUpload("jobs", media, zip.bytes());
            // Its media is held under stories/<job>, a video's PNG thumb in thumb/ there.
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes()))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    String folder = storyFolder(uniqueId) + (entry.getName().endsWith(".png") ? "/thumb" : "");
                    saveUpload(folder, entry.getName(), in.readAllBytes());
                }
            }
        }

        String now = now();
        boolean isNew = job == null;
        String comment = form.field("JobComment");
        if (isNew) {
            job = new JsonObject();
            job.addProperty("id", nextId("jobs"));
            job.addProperty("job_uniqueid", uniqueId);
            job.addProperty("job_status", "submitted");
            job.addProperty("created", now);
            table("jobs").add(job);
        } else if (str(job, "job_status").equals("info-request") && (!media.isEmpty()
                || !comment.isEmpty() && !comment.equals(str(job, "job_details_comment")))) {
            job.addProperty("job_status", "submitted");
        }
        job.addProperty("job_property", propertyId);
        job.addProperty("job_name", title);
        if (isNew || form.fields.containsKey("Emergency")) {
            job.addProperty("emergency_status", toLong(form.field("Emergency")));
        }
        for (String[] field : JOB_FIELDS) {
            if (isNew || form.fields.containsKey(field[0])) {
                job.addProperty(field[1], form.field(field[0]));
            }
        }
        String notes = form.field("Notes").trim();
        if (!notes.isEmpty()) {
            array(job, "notes").add(json("created", now, "note", notes));
        }
        if (!media.isEmpty()) {
            array(job, "media").add(media);
        }
        job.addProperty("modified", now);
        return ok("Maintenance request " + title + (isNew ? " received" : " updated"));
    }

    /** The upload folder's folder of a job's media: stories/<job_uniqueid>, the id made path-safe. */
    static String storyFolder(String uniqueId) {
        return "stories/" + uniqueId.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /**
     * The job's job_images as the app keeps it: {"images":[{"name":..,"folderpath":"/stories/<job>/"}]},
     * the photos and videos held for the job, by name. The folder path ends in "/" as the app's
     * own do, since its full-screen viewer joins folder and name without one.
     */
    private String jobImages(String uniqueId) throws IOException {
        JsonArray images = new JsonArray();
        Path folder = uploadDir.resolve(storyFolder(uniqueId));
        if (Files.isDirectory(folder)) {
            try (var files = Files.list(folder)) {
                for (Path file : files.sorted().collect(Collectors.toList())) {
                    String name = file.getFileName().toString();
                    if (name.endsWith(".jpg") || name.endsWith(".mp4")) {
                        images.add(json("name", name, "folderpath", "/" + storyFolder(uniqueId) + "/"));
                    }
                }
            }
        }
        return json("images", images).toString();
    }

    /** GET stories/<job>/[thumb/]<name>: the media file held, or 404. */
    private void story(HttpExchange exchange, String path) throws IOException {
        Path stories = uploadDir.resolve("stories").normalize();
        Path file = uploadDir.resolve(path).normalize();
        if (!file.startsWith(stories) || !Files.isRegularFile(file)) {
            throw new ApiError(404, json("error_description", "No media " + path));
        }
        String name = file.getFileName().toString();
        send(exchange, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "image/jpeg",
                Files.readAllBytes(file));
    }

    /**
     * TenantRequestSubmit: data {Unique_id, Property, Title, Description, Created} creates the
     * general request of Unique_id (status "Received") or updates it.
     */
    private JsonObject requestSubmit(HttpExchange exchange, JsonObject tenant) throws IOException {
        JsonObject data = dataPart(readMultipart(exchange));
        String uniqueId = str(data, "Unique_id").trim();
        String title = str(data, "Title").trim();
        long propertyId = toLong(str(data, "Property"));
        if (uniqueId.isEmpty() || title.isEmpty()) {
            return error("A request needs its Unique_id and a Title.");
        }
        if (!isTenantProperty(tenant, propertyId)) {
            return error("Property " + propertyId + " is not one of your properties.");
        }
        JsonObject request = findBy("requests", "request_uniqueid", uniqueId);
        if (request != null && num(request, "user_id") != id(tenant)) {
            return error("Request " + uniqueId + " is not one of yours.");
        }
        String now = now();
        boolean isNew = request == null;
        if (isNew) {
            request = new JsonObject();
            request.addProperty("id", nextId("requests"));
            request.addProperty("request_uniqueid", uniqueId);
            request.addProperty("user_id", id(tenant));
            request.addProperty("status", "Received");
            String created = str(data, "Created").trim();
            request.addProperty("created", created.isEmpty() ? now : created);
            table("requests").add(request);
        }
        request.addProperty("property_id", propertyId);
        request.addProperty("title", title);
        request.addProperty("description", str(data, "Description"));
        request.addProperty("modified", now);
        return ok("Request " + title + (isNew ? " received" : " updated"));
    }

    /**
     * TenantPush: data {id, token, register "1"/"0", android_device_id} adds the token to the
     * tenant's push_tokens or removes it.
     */
    private JsonObject push(HttpExchange exchange, JsonObject tenant) throws IOException {
        JsonObject data = dataPart(readMultipart(exchange));
        checkOwnId(data, tenant);
        String token = str(data, "token").trim();
        String register = str(data, "register");
        if (token.isEmpty()) {
            return error("The push token is missing.");
        }
        if (!register.equals("1") && !register.equals("0")) {
            return error("register must be 1 or 0.");
        }
        JsonArray tokens = array(tenant, "push_tokens");
        tokens.asList().removeIf(entry -> entry.isJsonObject() && str(entry.getAsJsonObject(), "token").equals(token));
        if (register.equals("0")) {
            return ok("Push token removed");
        }
        tokens.add(json("token", token, "android_device_id", str(data, "android_device_id"), "registered", now()));
        return ok("Push token registered");
    }

    /**
     * TenantSqlite: the app's database in the file part named by the user id, and data {UUID,
     * debug, version, build_version}. Kept as uploadDir/sqlite/<userid>-<n>.db and listed in the
     * tenant's debug_uploads.
     */
    private JsonObject sqlite(HttpExchange exchange, JsonObject tenant) throws IOException {
        Multipart form = readMultipart(exchange);
        FilePart database = form.file(String.valueOf(id(tenant)));
        if (database == null) {
            return error("No database file came for user " + id(tenant) + ".");
        }
        JsonObject data = parseObject(form.field("data"));
        JsonArray uploads = array(tenant, "debug_uploads");
        String name = id(tenant) + "-" + (uploads.size() + 1) + ".db";
        saveUpload("sqlite", name, database.bytes());
        uploads.add(json("file", name, "size", database.bytes().length, "received", now(),
                "data", data == null ? new JsonObject() : data));
        return ok("Debug report received");
    }

    // ---- Parsing ----

    /** The text as a JSON object, or null when it is not one. */
    static JsonObject parseObject(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** A parameter of a header value such as {@code form-data; name="x"}, unquoted, or null. */
    static String headerParameter(String header, String name) {
        Matcher matcher = Pattern.compile("(?:^|;)\\s*" + name + "=(\"([^\"]*)\"|[^;\\s]*)", Pattern.CASE_INSENSITIVE)
                .matcher(header == null ? "" : header);
        return !matcher.find() ? null : matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
    }
}
