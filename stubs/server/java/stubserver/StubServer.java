/*
 * Stand-in for the app's server: a small working replacement built on the JDK's HTTP server and
 * Gson. It answers the app's endpoints from the seed data file (stubs/server/seed.json) and keeps
 * what the app sends in memory. Run it with a port: java stubserver.StubServer 8080 [seed.json]
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One chunked upload: its announcement and the bytes held so far. */
    public static class Upload {
        public final Map<String, String> meta;
        public final byte[] data;
        public long held = 0;
        public int chunks = 0;

        Upload(Map<String, String> meta, long size) {
            this.meta = meta;
            this.data = new byte[(int) size];
        }

        boolean whole() {
            return held >= data.length;
        }
    }

    private static final Pattern RANGE = Pattern.compile("(\\d+)-(\\d+)/(\\d+)");
    private static final List<String> ID_OPTIONS = Arrays.asList("SexId:SEX", "RaceId:RACE", "BuildId:BUILD",
            "HairColorId:HAIR", "PremiseTypeId:PREMISE");
    private static final List<String> TEXT_OPTIONS = Arrays.asList("Age:AGE", "Height:HEIGHT");

    private final JsonObject seed;
    private HttpServer server;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> tokenVersions = new HashMap<>();

    /** The lowest app version served; raising it makes the app's next call answer 426. */
    public int minAppVersion;
    private int nextId = 1000;
    private int portBeforeStop;

    /** What the app has sent, for a look from outside: actions, demographics, attempts, uploads. */
    public final List<JsonObject> actions = new ArrayList<>();
    public final List<JsonObject> demographics = new ArrayList<>();
    public final Map<Integer, JsonObject> attempts = new HashMap<>();
    public final Map<Integer, Upload> uploads = new HashMap<>();

    public StubServer(int port, String seedFile) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        minAppVersion = seed.get("MinAppVersion").getAsInt();
        listen(port);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Listens again on the same port after stop(), with everything it held. */
    public void restart() throws IOException {
        listen(portBeforeStop);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        portBeforeStop = getPort();
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer stub = new StubServer(port, args.length > 1 ? args[1] : "stubs/server/seed.json");
        System.out.println("Server stand-in on http://127.0.0.1:" + stub.getPort());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/users/logon") && ex.getRequestMethod().equals("POST")) {
                logon(ex, form(body));
                return;
            }
            String token = ex.getRequestHeaders().getFirst("PO-Token");
            Integer client = tokens.get(token);
            if (!path.startsWith("/mobile/")) {
                send(ex, 404, "");
            } else if (client == null) {
                send(ex, 401, "");
            } else if (tokenVersions.get(token) < minAppVersion) {
                send(ex, 426, "");
            } else {
                mobile(ex, client, path.substring("/mobile/".length()), body);
            }
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private void logon(HttpExchange ex, Map<String, String> form) throws IOException {
        int appVersion = parseInt(form.get("appversion"), 0);
        if (appVersion < minAppVersion) {
            send(ex, 426, "Upgrade required");
            return;
        }
        for (JsonElement e : seed.getAsJsonArray("Users")) {
            JsonObject user = e.getAsJsonObject();
            if (!user.get("UserName").getAsString().equalsIgnoreCase(String.valueOf(form.get("username")))
                    || !user.get("Password").getAsString().equals(form.get("password"))) {
                continue;
            }
            JsonArray ids = user.getAsJsonArray("SecurityClientIds");
            int chosen = parseInt(form.get("securityclientid"), 0);
            if (ids.size() == 1) {
                chosen = ids.get(0).getAsInt();
            }
            if (!ids.contains(JsonParser.parseString(Integer.toString(chosen)))) {
                JsonArray clients = new JsonArray();
                for (JsonElement id : ids) {
                    clients.add(securityClient(id.getAsInt()));
                }
                send(ex, 202, clients.toString());
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, chosen);
            tokenVersions.put(token, appVersion);
            send(ex, 200, token);
            return;
        }
        send(ex, 401, "Wrong user name or password");
    }

    private void mobile(HttpExchange ex, int client, String call, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        String[] parts = call.split("/");
        String arg = parts.length > 1 ? parts[1] : "";
        switch (method + " " + parts[0]) {
            case "GET SecurityClient":
                send(ex, 200, securityClient(client).toString());
                break;
            case "GET WorkOrders": {
                JsonArray mine = new JsonArray();
                for (JsonElement wo : seed.getAsJsonArray("WorkOrders")) {
                    if (wo.getAsJsonObject().get("SecurityClientId").getAsInt() == client) {
                        mine.add(wo);
                    }
                }
                send(ex, 200, mine.toString());
                break;
            }
            case "GET PersonsToServe":
                if (workOrder(client, parseInt(arg, -1)) == null) {
                    send(ex, 404, "");
                } else {
                    send(ex, 200, seed.getAsJsonObject("PersonsToServe").get(arg).toString());
                }
                break;
            case "GET ServiceTypes":
                send(ex, 200, seed.get("ServiceTypes").toString());
                break;
            case "GET ListLookupOptions":
                JsonElement options = seed.getAsJsonObject("LookupOptions").get(arg);
                send(ex, options == null ? 404 : 200, options == null ? "" : options.toString());
                break;
            case "POST ServeAction":
                send(ex, 200, serveAction(client, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()).toString());
                break;
            case "POST UpdateDemographics":
                send(ex, 200, updateDemographics(client, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()).toString());
                break;
            case "POST UploadLargeMeta":
                uploadMeta(ex, client, form(body));
                break;
            case "PUT uploadlargefile2":
                uploadChunk(ex, uploads.get(parseInt(arg, -1)), body);
                break;
            case "GET uploadlargefile":
                Upload upload = uploads.get(parseInt(arg, -1));
                send(ex, upload != null && upload.whole() ? 200 : 404, "");
                break;
            default:
                send(ex, 404, "");
        }
    }

    /** JobDetailActivity's SERVED, ATTEMPT or NONSERVE with its GPS status and reason. */
    private JsonObject serveAction(int client, JsonObject action) {
        String kind = str(action, "Action");
        String problem = checkPerson(client, action);
        if (problem == null && !Arrays.asList("SERVED", "ATTEMPT", "NONSERVE").contains(kind)) {
            problem = "Unknown action " + kind;
        }
        if (problem == null && !kind.equals("ATTEMPT") && !hasServiceType(action)) {
            problem = "Unknown service type";
        }
        if (problem == null && !"GPS_OK".equals(str(action, "GpsStatus"))
                && !(action.has("GpsReasonId") && hasOption("GPSREASON", action.get("GpsReasonId")))) {
            problem = "A GPS reason is needed";
        }
        if (problem != null) {
            return failure(problem);
        }
        int id = nextId++;
        actions.add(action);
        if (kind.equals("ATTEMPT")) {
            attempts.put(id, action);
        }
        return success("SaveSuccessful", id);
    }

    /** The Served, Attempt and Non-served forms' demographics, comments and dates. */
    private JsonObject updateDemographics(int client, JsonObject form) {
        String problem = checkPerson(client, form);
        if (problem == null && !Arrays.asList("SERVED", "ATTEMPT", "NONSERVE").contains(str(form, "Action"))) {
            problem = "Unknown action " + str(form, "Action");
        }
        for (String pair : ID_OPTIONS) {
            String[] p = pair.split(":");
            if (problem == null && form.has(p[0]) && !hasOption(p[1], form.get(p[0]))) {
                problem = "Unknown " + p[0];
            }
        }
        for (String pair : TEXT_OPTIONS) {
            String[] p = pair.split(":");
            if (problem == null && form.has(p[0]) && !hasOption(p[1], form.get(p[0]))) {
                problem = "Unknown " + p[0];
            }
        }
        if (problem == null && form.has("Relationship") && !hasLabel("RELATIONSP", str(form, "Relationship"))) {
            problem = "Unknown Relationship";
        }
        JsonObject attempt = null;
        if (problem == null && form.has("AttemptId") && !form.get("AttemptId").isJsonNull()) {
            attempt = attempts.get(form.get("AttemptId").getAsInt());
            if (attempt == null || !attempt.get("PersonToServeId").equals(form.get("PersonToServeId"))) {
                problem = "Unknown attempt";
            }
        }
        if (problem != null) {
            return failure(problem);
        }
        demographics.add(form);
        return attempt != null ? success("UpdateSuccessful", form.get("AttemptId").getAsInt()) : success("SaveSuccessful", nextId++);
    }

    private void uploadMeta(HttpExchange ex, int client, Map<String, String> form) throws IOException {
        for (String field : Arrays.asList("SecurityClientId", "WorkOrderId", "WorkOrderNumber", "PersonToServeId",
                "MimeType", "FileSize", "FileExtension")) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                send(ex, 400, "Missing " + field);
                return;
            }
        }
        JsonObject wo = workOrder(client, parseInt(form.get("WorkOrderId"), -1));
        JsonObject ids = new JsonObject();
        ids.addProperty("WorkOrderId", parseInt(form.get("WorkOrderId"), -1));
        ids.addProperty("PersonToServeId", parseInt(form.get("PersonToServeId"), -1));
        if (parseInt(form.get("SecurityClientId"), -1) != client || wo == null
                || wo.get("WorkOrderNumber").getAsInt() != parseInt(form.get("WorkOrderNumber"), -1)
                || checkPerson(client, ids) != null || parseInt(form.get("FileSize"), -1) < 0
                || (form.containsKey("AttemptId") && !attempts.containsKey(parseInt(form.get("AttemptId"), -1)))) {
            send(ex, 400, "Unknown work order, person, attempt or size");
            return;
        }
        int id = nextId++;
        uploads.put(id, new Upload(form, parseInt(form.get("FileSize"), 0)));
        ex.getResponseHeaders().add("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + "/mobile/uploadlargefile2/" + id);
        send(ex, 201, "");
    }

    /** Stores a chunk at its offset; 308 with the next byte wanted until the file is whole. */
    private void uploadChunk(HttpExchange ex, Upload upload, byte[] body) throws IOException {
        Matcher range = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("X-Content-Range")));
        if (upload == null || !range.matches() || Long.parseLong(range.group(3)) != upload.data.length) {
            send(ex, 400, "Unknown upload or range");
            return;
        }
        long first = Long.parseLong(range.group(1));
        if (body.length > 0) {
            if (first > upload.held || first + body.length > upload.data.length) {
                send(ex, 400, "Range out of order");
                return;
            }
            System.arraycopy(body, 0, upload.data, (int) first, body.length);
            upload.held = Math.max(upload.held, first + body.length);
            upload.chunks++;
        }
        if (upload.whole()) {
            send(ex, 200, "");
        } else {
            ex.getResponseHeaders().add("PO-LastByte", Long.toString(upload.held));
            send(ex, 308, "");
        }
    }

    private String checkPerson(int client, JsonObject request) {
        int woId = request.has("WorkOrderId") ? request.get("WorkOrderId").getAsInt() : -1;
        if (workOrder(client, woId) == null) {
            return "Unknown work order";
        }
        for (JsonElement p : seed.getAsJsonObject("PersonsToServe").getAsJsonArray(Integer.toString(woId))) {
            if (p.getAsJsonObject().get("PersonToServeId").equals(request.get("PersonToServeId"))) {
                return null;
            }
        }
        return "Unknown person to serve";
    }

    private JsonObject workOrder(int client, int workOrderId) {
        for (JsonElement e : seed.getAsJsonArray("WorkOrders")) {
            JsonObject wo = e.getAsJsonObject();
            if (wo.get("WorkOrderId").getAsInt() == workOrderId && wo.get("SecurityClientId").getAsInt() == client) {
                return wo;
            }
        }
        return null;
    }

    private JsonObject securityClient(int id) {
        for (JsonElement e : seed.getAsJsonArray("SecurityClients")) {
            if (e.getAsJsonObject().get("SecurityClientId").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean hasServiceType(JsonObject request) {
        for (JsonElement e : seed.getAsJsonArray("ServiceTypes")) {
            if (e.getAsJsonObject().get("ServiceId").equals(request.get("ServiceTypeId"))) {
                return true;
            }
        }
        return false;
    }

    private boolean hasOption(String category, JsonElement id) {
        for (JsonElement e : seed.getAsJsonObject("LookupOptions").getAsJsonArray(category)) {
            if (e.getAsJsonObject().get("Id").getAsString().equals(id.getAsString())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasLabel(String category, String label) {
        for (JsonElement e : seed.getAsJsonObject("LookupOptions").getAsJsonArray(category)) {
            if (e.getAsJsonObject().get("Label").getAsString().equals(label)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject success(String flag, int id) {
        JsonObject result = new JsonObject();
        result.addProperty("SaveSuccessful", flag.equals("SaveSuccessful"));
        result.addProperty("UpdateSuccessful", flag.equals("UpdateSuccessful"));
        result.addProperty("LogId", id);
        result.addProperty("UniqueId", id);
        return result;
    }

    private static JsonObject failure(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("SaveSuccessful", false);
        result.addProperty("UpdateSuccessful", false);
        result.addProperty("Message", message);
        return result;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** An error goes out with a body, as Volley reports an error's status only when one comes. */
    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = (status >= 400 && body.isEmpty() ? "HTTP " + status : body).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
