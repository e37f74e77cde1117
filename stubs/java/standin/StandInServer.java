// Stand-in for the servers that the code posts to, which are not to be had here: the PlayPass
// login server (forms to PlayMobileLogin/*.ashx, checked against stubs/login-services.json), the
// game's log servers (forms to any other path, kept and answered "OK") and the game server's
// purchase url (JSON with a "cmd"). One HTTP server on 127.0.0.1 at the port of http.proxyPort: the
// JVM's proxy setting sends it every http request of the code, whatever host the code names.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    /** One request as the server received it. */
    public static class Received {
        public final String host, path;
        public final Map<String, String> fields;

        Received(String host, String path, Map<String, String> fields) {
            this.host = host;
            this.path = path;
            this.fields = fields;
        }
    }

    /** Every request so far, in order. */
    public static final List<Received> received = new CopyOnWriteArrayList<>();

    /** The fields of each login form that its "key" is the MD5 of, in order, joined with ":". */
    private static final Map<String, String[]> kKeyFields = Map.of(
            "CheckSumGGLogin.ashx", new String[] {"ggID", "email", "verified_email", "name", "given_name", "family_name", "link",
                    "picture", "gender", "locale", "mobile", "mobile_country", "mobile_status", "access_token", "ip_address",
                    "login_date", "gameid", "masterid", "appkey"},
            "CheckSumFBLogin.ashx", new String[] {"fbid", "name", "firstname", "lastname", "link", "birthday", "gender", "email",
                    "timezone", "locale", "verify", "ip", "gameid", "masterid", "appkey"},
            "CheckSumbinddingaccount.ashx", new String[] {"id", "token", "appkey", "partnercode", "serviceid", "date", "inmd"});

    private static final String[] kPurchaseFields = {"userAccessToken", "heroId", "storeType", "virtualGameServerId", "purchaseData", "signature"};

    private static HttpServer server;
    private static JsonObject loginData;
    private static final Set<String> logIds = new HashSet<>();

    public static synchronized void start() throws IOException {
        if (server != null) return;
        try (FileReader reader = new FileReader("stubs/login-services.json")) {
            loginData = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        URI uri = exchange.getRequestURI();
        boolean json = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json");
        Map<String, String> fields = json ? jsonFields(body) : formFields(body);
        received.add(new Received(uri.getHost(), uri.getPath(), fields));

        String answer = "OK";
        if (uri.getPath().startsWith("/PlayMobileLogin/")) {
            answer = login(uri.getPath().substring("/PlayMobileLogin/".length()), fields);
        } else if (json) {
            answer = purchase(fields);
        }
        System.out.println("stand-in server: " + uri + " " + fields + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** error_code 10001: a field missing, 10003: unknown service id, 10002: wrong key, 20004: no such account. */
    private static String login(String page, Map<String, String> fields) {
        String[] keyFields = kKeyFields.get(page);
        if (keyFields == null || !fields.containsKey("key")) return error("10001");
        StringBuilder signed = new StringBuilder();
        for (String name : keyFields) {
            if (!fields.containsKey(name)) return error("10001");
            signed.append(signed.length() == 0 ? "" : ":").append(fields.get(name));
        }
        JsonElement secret = loginData.getAsJsonObject("services").get(fields.getOrDefault("serviceid", fields.get("gameid")));
        if (secret == null) return error("10003");
        if (!md5(signed + secret.getAsString()).equals(fields.get("key"))) return error("10002");

        JsonObject answer = new JsonObject();
        answer.addProperty("error_code", "0");
        if (page.equals("CheckSumbinddingaccount.ashx")) {
            JsonObject account = null;
            for (JsonElement e : loginData.getAsJsonArray("accounts")) {
                JsonObject candidate = e.getAsJsonObject();
                if (candidate.get("id").getAsString().equals(fields.get("id")) && candidate.get("token").getAsString().equals(fields.get("token"))) {
                    account = candidate;
                }
            }
            if (account == null) return error("20004");
            answer.addProperty("masterid", account.get("masterid").getAsString());
            answer.addProperty("playid", account.get("playid").getAsString());
        } else {
            answer.addProperty("masterid", fields.get("masterid"));
        }
        answer.addProperty("appkey", fields.get("appkey"));
        return answer.toString();
    }

    /** result 0, or 1 with errMsg when a field is missing, the cmd unknown or a Purchase's logId already used. */
    private static synchronized String purchase(Map<String, String> fields) {
        String cmd = fields.get("cmd");
        if (!"Purchase".equals(cmd) && !"PurchaseExceptionalLog".equals(cmd)) return purchaseError("unknown cmd " + cmd);
        for (String name : kPurchaseFields) {
            if (fields.get(name) == null || fields.get(name).isEmpty()) return purchaseError("'" + name + "' is missing");
        }
        if (cmd.equals("Purchase") && !logIds.add(String.valueOf(fields.get("logId")))) {
            return purchaseError("logId " + fields.get("logId") + " is already used");
        }
        return "{\"result\":0}";
    }

    private static String error(String code) {
        return "{\"error_code\":\"" + code + "\"}";
    }

    private static String purchaseError(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 1);
        answer.addProperty("errMsg", message);
        return answer.toString();
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> formFields(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static Map<String, String> jsonFields(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
            fields.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        }
        return fields;
    }
}
