// Stand-in (test side): the app's backend server, which can't be had here; see the class comment.
package standin;

import com.google.gson.GsonBuilder;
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
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the app's backend, which can't be had here. A small working replacement, not the
 * real service: it serves the endpoints that app/api (and the login-details list, the OAuth2 login
 * and the error reports) call, and a corporate sign-in page (/sso/...), bound to 127.0.0.1 only. Its state is in memory, seeded from a JSON
 * file (stubs/server/seed.json); every answer is computed from that state and the request.
 * Start: java standin.StandInServer <seed.json> [port]   (port 0 = a free port)
 */
public class StandInServer {

    private final JsonObject db;
    private final HttpServer http;
    private final byte[] secret = new byte[32];
    private final SecureRandom random = new SecureRandom();

    public StandInServer(Path seed, int port) throws IOException {
        db = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
        random.nextBytes(secret);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.createContext("/sso/", this::signIn);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        s.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + s.port() + "/api");
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    /** A user's record, for callers that check what the server now holds. */
    public synchronized JsonObject user(String email) { return find("users", "email", email); }

    /** A copy of the whole state (resources with their logs, error reports), for callers that check it. */
    public synchronized JsonObject state() { return db.deepCopy(); }

    private static class Reply extends Exception {
        final int code; final JsonElement body;
        Reply(int code, JsonElement body) { this.code = code; this.body = body; }
    }

    private static Reply error(int code, String exception, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("exception", exception);
        if (message != null) o.addProperty("message", message);
        return new Reply(code, o);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            synchronized (this) {
                reply = new Reply(200, route(ex, body));
            }
        } catch (Reply r) {
            reply = r;
        } catch (RuntimeException e) {
            reply = error(400, e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
        }
        byte[] out = new GsonBuilder().disableHtmlEscaping().serializeNulls().create().toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(reply.code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private JsonElement route(HttpExchange ex, JsonObject body) throws Reply {
        String m = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (m.equals("POST") && path.equals("/oauth2/login")) return oauthLogin(body);
        if (m.equals("POST") && path.equals("/error-report")) return errorReport(ex, body);
        if (!path.startsWith("/api/")) throw error(404, "NotFound", path);
        path = path.substring(4);
        if (m.equals("POST") && path.equals("/login")) return login(body);
        if (m.equals("GET") && path.startsWith("/loginDetails/")) return loginDetails(path.substring(14), ex.getRequestHeaders().getFirst("Host"));

        JsonObject user = authenticate(ex);
        JsonObject member = membership(user, ex.getRequestHeaders().getFirst("accountId"));
        switch (m + " " + path) {
            case "POST /registerdevice": return registerDevice(user, body);
            case "GET /synchronize": return synchronize(user);
            case "GET /myprofile": return profile(user);
            case "PUT /myprofile": return editProfile(user, body);
            case "POST /changePassword": return changePassword(user, body);
            case "POST /V2/maintenance": return maintenance(body);
            case "POST /V2/blackListDelivered": return blackListDelivered(body);
            case "POST /V2/deviceinfo": return deviceInfo(body);
            case "GET /installationlist": return installationList(user, role(user, member, "ROLE_INSTALLER"));
            case "POST /newresource": return newResource(role(user, member, "ROLE_INSTALLER"), body);
            case "POST /resourcecomplete": return resourceComplete(role(user, member, "ROLE_INSTALLER"), body);
            // bookable in every account where the user is a user (the app's header names only one of them)
            case "GET /r1/listReservationLocations": return reservationLocations(user, role(user, null, "ROLE_USER"));
            case "GET /r1/findResources": return findResources(role(user, null, "ROLE_USER"), q);
            case "POST /r1/reserve": return reserve(user, role(user, null, "ROLE_USER"), body);
            case "POST /r1/confirmReservation": return confirmReservation(user, body);
            case "GET /r1/currentReservation": return currentReservations(user);
            case "POST /r1/continueReservation": return continueReservation(user, body);
            case "POST /r1/bookedReleasing": return release(user, body);
            case "PUT /r1/updateResourceStatus": return updateResourceStatus(body);
            case "GET /resourceUpdateLocation": return updateLocations(user, role(user, member, "ROLE_ADMIN"));
            case "GET /resourceUpdateList": return updateList(user, role(user, member, "ROLE_ADMIN"), q);
            case "POST /resourceUpdateComplete": return updateComplete(user, role(user, member, "ROLE_ADMIN"), body);
            case "GET /schedule/currentUser": return schedules(user);
            case "GET /myAccounts": return myAccounts(user);
            case "GET /V2/resourceType": return db.getAsJsonArray("resourceTypes");
            case "POST /resourceSchedule/receipt": return receipt(role(user, member, "ROLE_ADMIN"), body);
            case "GET /nfc-url": return db.getAsJsonArray("nfcUrls");
        }
        if (m.equals("POST") && path.startsWith("/V2/settime/")) return setTime(path.substring(12));
        if (m.equals("POST") && path.startsWith("/pin/delivered/")) return pinNotification(path.substring(15), true);
        if (m.equals("POST") && path.startsWith("/pin/failed/")) return pinNotification(path.substring(12), false);
        if (m.equals("GET") && path.startsWith("/resourceConfigurationUpdate/"))
            return updateConfiguration(user, role(user, member, "ROLE_ADMIN"), path.substring(29));
        throw error(404, "NotFound", path);
    }

    // ---- state helpers ----

    private JsonObject find(String table, String key, String value) {
        for (JsonElement e : db.getAsJsonArray(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equalsIgnoreCase(value)) return o;
        }
        return null;
    }

    private JsonObject resource(String hex) throws Reply {
        JsonObject r = hex == null ? null : find("resources", "resourceId", hex);
        if (r == null) throw error(404, "ResourceNotFoundException", "Resource not found with id :" + hex);
        return r;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), p.substring(i + 1));
        }
        return q;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private static byte[] unhex(String h) {
        if (h.length() % 2 == 1) h = "0" + h;
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Serial numbers arrive as hex or as Base64 of the same bytes; both become upper-case hex. */
    private static String serialHex(String s) {
        if (s == null) return null;
        if (s.matches("[0-9a-fA-F]+")) return s.toUpperCase(Locale.ROOT);
        try { return hex(Base64.getDecoder().decode(s)); } catch (IllegalArgumentException e) { return s; }
    }

    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private String randomB64(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    // ---- tokens ----

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A token in the JWT shape; the payload is standard Base64, as MainLogic.getAuthTokenExpiry reads it. */
    private String issueToken(JsonObject user) {
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", str(user, "email"));
        payload.addProperty("role", str(user, "role"));
        payload.addProperty("exp", System.currentTimeMillis() / 1000 + db.get("tokenLifetimeSeconds").getAsLong());
        Base64.Encoder b64 = Base64.getEncoder();
        String data = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return data + "." + sign(data);
    }

    private JsonObject authenticate(HttpExchange ex) throws Reply {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) throw error(401, "Unauthorized", "Full authentication is required");
        String[] parts = auth.substring(7).split("\\.");
        if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2]))
            throw error(401, "Unauthorized", "Invalid token");
        JsonObject payload = JsonParser.parseString(new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (payload.get("exp").getAsLong() <= System.currentTimeMillis() / 1000) throw error(401, "Unauthorized", "Token expired");
        JsonObject user = find("users", "email", payload.get("sub").getAsString());
        if (user == null) throw error(401, "Unauthorized", "Unknown user");
        return user;
    }

    /** The user's membership of the account named in the accountId header, or null when none is sent. */
    private JsonObject membership(JsonObject user, String accountId) throws Reply {
        if (accountId == null) return null;
        for (JsonElement e : user.getAsJsonArray("memberships")) {
            if (e.getAsJsonObject().get("accountId").getAsString().equals(accountId)) return e.getAsJsonObject();
        }
        throw error(403, "AccessDeniedException", "No access to account " + accountId);
    }

    /** The account ids in which the user holds the role: the header's account, or all of them. */
    private JsonArray role(JsonObject user, JsonObject member, String role) throws Reply {
        JsonArray ids = new JsonArray();
        for (JsonElement e : user.getAsJsonArray("memberships")) {
            JsonObject o = e.getAsJsonObject();
            if (role.equals(str(o, "role")) && (member == null || member == o)) ids.add(o.get("accountId"));
        }
        if (ids.size() == 0) throw error(403, "AccessDeniedException", "Requires " + role);
        return ids;
    }

    private JsonObject loginReply(JsonObject user) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", str(user, "email"));
        o.addProperty("role", str(user, "role"));
        o.addProperty("token", issueToken(user));
        return o;
    }

    // ---- endpoints outside the bearer ----

    private JsonElement login(JsonObject body) throws Reply {
        JsonObject user = find("users", "email", str(body, "email"));
        if (user == null || str(user, "password") == null || !str(user, "password").equals(str(body, "password")))
            throw error(401, "BadCredentialsException", "Bad credentials");
        return loginReply(user);
    }

    /** OAuth2 login: a one-time authorization code, or an id token until it expires, that the sign-in page issued for this domain. */
    private JsonElement oauthLogin(JsonObject body) throws Reply {
        String token = str(body, "authToken");
        String email = null;
        if ("authorization_code".equals(str(body, "grantType"))) {
            JsonObject codes = db.getAsJsonObject("oauthCodes");
            if (token != null && codes.has(token)) email = codes.remove(token).getAsString();
        } else if (token != null && token.split("\\.").length == 3) {
            String[] parts = token.split("\\.");
            JsonObject claims = sign(parts[0] + "." + parts[1]).equals(parts[2])
                    ? JsonParser.parseString(new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
            if (claims.has("domain") && str(claims, "domain").equalsIgnoreCase(str(body, "authDomain"))
                    && claims.get("exp").getAsLong() > System.currentTimeMillis() / 1000) email = str(claims, "sub");
        }
        if (email == null) throw error(401, "OAuth2AuthenticationException", "Invalid authorization");
        JsonObject user = find("users", "email", email);
        if (user == null) throw error(404, "UserNotFoundException", "User does not exist");
        if (!str(body, "authDomain").equalsIgnoreCase(str(user, "authDomain")))
            throw error(401, "OAuth2AuthenticationException", "Wrong authentication domain");
        return loginReply(user);
    }

    /** A seed loginUrl given as a path is the sign-in page of this server, on the host the app called. */
    private JsonElement loginDetails(String appVariant, String host) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("loginDetails")) {
            if (!appVariant.equals(str(e.getAsJsonObject(), "appVariant"))) continue;
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (str(o, "loginUrl").startsWith("/")) o.addProperty("loginUrl", "http://" + host + str(o, "loginUrl"));
            out.add(o);
        }
        return out;
    }

    // ---- identity provider: stand-in of a corporate sign-in service ----

    /**
     * The sign-in page of a loginDetails entry (its loginUrl path). GET shows the form; POST checks the
     * user of the entry's domain and redirects to its redirectUrl with a one-time code issued here,
     * which the OAuth2 login accepts once, or, when the loginUrl asks for response_type=id_token, with an
     * id token signed here for the user and domain, which the OAuth2 login accepts until it expires.
     */
    private void signIn(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String location = null, error = "";
        synchronized (this) {
            JsonObject details = null;
            for (JsonElement e : db.getAsJsonArray("loginDetails")) {
                if (path.equals(java.net.URI.create(str(e.getAsJsonObject(), "loginUrl")).getPath())) details = e.getAsJsonObject();
            }
            if (details == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            if (ex.getRequestMethod().equals("POST")) {
                JsonObject user = find("users", "email", java.net.URLDecoder.decode(form.getOrDefault("email", ""), "UTF-8"));
                String password = java.net.URLDecoder.decode(form.getOrDefault("password", ""), "UTF-8");
                if (user == null || !str(details, "domain").equalsIgnoreCase(str(user, "authDomain")) || !password.equals(str(user, "ssoPassword"))) {
                    error = "<p>Wrong email or password</p>";
                } else if ("id_token".equals(query(ex.getRequestURI().getRawQuery()).get("response_type"))) {
                    JsonObject claims = new JsonObject();
                    claims.addProperty("sub", str(user, "email"));
                    claims.addProperty("domain", str(details, "domain"));
                    claims.addProperty("exp", System.currentTimeMillis() / 1000 + db.get("idTokenLifetimeSeconds").getAsLong());
                    String data = Base64.getEncoder().encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8))
                            + "." + Base64.getEncoder().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
                    location = str(details, "redirectUrl") + "?id_token=" + java.net.URLEncoder.encode(data + "." + sign(data), "UTF-8");
                } else {
                    String code = randomB64(12).replace('+', '-').replace('/', '_');
                    db.getAsJsonObject("oauthCodes").addProperty(code, str(user, "email"));
                    location = str(details, "redirectUrl") + "?code=" + code;
                }
            }
        }
        if (location != null) {
            ex.getResponseHeaders().set("Location", location);
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        byte[] page = ("<html><body>" + error + "<form method=\"post\"><input id=\"i0116\" name=\"email\" type=\"email\">"
                + "<input name=\"password\" type=\"password\"><button type=\"submit\">Sign in</button></form></body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, page.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(page); }
    }

    private JsonElement errorReport(HttpExchange ex, JsonObject body) throws Reply {
        if (!str(db, "errorReportApiKey").equals(ex.getRequestHeaders().getFirst("X-Oblenex-ApiKey")))
            throw error(403, "AccessDeniedException", "Bad API key");
        db.getAsJsonArray("errorReports").add(body);
        return new JsonObject();
    }

    // ---- user and profile ----

    private JsonElement registerDevice(JsonObject user, JsonObject body) throws Reply {
        if (str(body, "certificate") == null) throw error(400, "BadRequestException", "certificate missing");
        user.add("deviceCertificate", body.get("certificate"));
        JsonObject o = new JsonObject();
        o.addProperty("caCertificates", wrappedDeviceKey(str(body, "certificate")));
        return o;
    }

    /** The device's HMAC key, wrapped (RSA/ECB/PKCS1) with the public key of the certificate it sent. */
    private static String wrappedDeviceKey(String certificate) throws Reply {
        try {
            java.security.cert.Certificate cert = java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate)));
            byte[] key = new byte[20];
            new SecureRandom().nextBytes(key);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(javax.crypto.Cipher.WRAP_MODE, cert.getPublicKey());
            return Base64.getEncoder().encodeToString(cipher.wrap(new SecretKeySpec(key, "HmacSHA1")));
        } catch (Exception e) {
            throw error(400, "BadRequestException", "bad certificate");
        }
    }

    private JsonElement profile(JsonObject user) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", str(user, "email"));
        for (String k : new String[]{"firstName", "lastName", "email", "streetAddress", "city", "zipCode", "country", "phoneNumber", "role", "roleName", "accountId"})
            o.add(k, user.get(k));
        JsonObject account = find("accounts", "id", str(user, "accountId"));
        o.add("accountName", account.get("accountName"));
        o.add("supportEmail", account.get("supportEmail"));
        o.add("supportNumber", account.get("supportNumber"));
        return o;
    }

    private JsonElement editProfile(JsonObject user, JsonObject body) {
        for (String k : new String[]{"firstName", "lastName", "streetAddress", "zipCode", "city", "country", "phoneNumber"})
            if (body.has(k)) user.add(k, body.get(k));
        return profile(user);
    }

    private JsonElement changePassword(JsonObject user, JsonObject body) throws Reply {
        if (!str(user, "email").equalsIgnoreCase(str(body, "email"))) throw error(403, "AccessDeniedException", "Not your account");
        if (!str(user, "password").equals(str(body, "oldPassword")))
            throw error(400, "Old password does not match.", null);
        String p = str(body, "newPassword");
        if (p == null || p.length() < 8 || p.length() > 16 || !p.matches(".*[A-Z].*") || !p.matches(".*[a-z].*"))
            throw error(400, "Given password is not strong enough. It must have 8 to 16 characters, one upper and one lower case letter.", null);
        user.addProperty("password", p);
        return new JsonObject();
    }

    private JsonElement myAccounts(JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : user.getAsJsonArray("memberships")) {
            JsonObject a = find("accounts", "id", e.getAsJsonObject().get("accountId").getAsString()).deepCopy();
            a.add("role", e.getAsJsonObject().get("role"));
            out.add(a);
        }
        return out;
    }

    // ---- the user's resources ----

    private JsonElement synchronize(JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("resources")) {
            JsonObject r = find("resources", "resourceId", id.getAsString());
            if (r == null) continue;
            JsonObject o = r.deepCopy();
            for (String k : new String[]{"reservation", "receipts", "logs", "deliveredBlackListVersion", "pinFailures", "status", "scanRecord"})
                o.remove(k);
            // the black list is sent until the resource has reported this version delivered
            if (str(r, "blackListVersion").equals(str(r, "deliveredBlackListVersion"))) o.remove("blackListPackage");
            JsonObject account = find("accounts", "id", str(r, "accountId"));
            o.add("accountName", account.get("accountName"));
            o.add("supportEmail", account.get("supportEmail"));
            o.add("supportNumber", account.get("supportNumber"));
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("userId", str(user, "email"));
        out.add("resources", list);
        return out;
    }

    private JsonElement schedules(JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement s : db.getAsJsonArray("schedules")) {
            String id = str(s.getAsJsonObject(), "scheduleId");
            boolean used = false;
            for (JsonElement rid : user.getAsJsonArray("resources")) {
                JsonObject r = find("resources", "resourceId", rid.getAsString());
                if (r != null) for (JsonElement t : r.getAsJsonArray("tokens"))
                    used |= id.equals(str(t.getAsJsonObject(), "scheduleId"));
            }
            if (used) out.add(s);
        }
        return out;
    }

    private JsonElement maintenance(JsonObject body) throws Reply {
        JsonObject r = resource(str(body, "resourceId"));
        if (str(r, "serialNumber") != null && !str(r, "serialNumber").equalsIgnoreCase(serialHex(str(body, "serialNumber"))))
            throw error(410, "InvalidSerialNumberException", "Serial number does not match");
        if (!r.has("logs")) r.add("logs", new JsonArray());
        r.getAsJsonArray("logs").add(body);
        return new JsonObject();
    }

    private JsonElement blackListDelivered(JsonObject body) throws Reply {
        resource(str(body, "resourceId")).add("deliveredBlackListVersion", body.get("snapshotVersion"));
        return new JsonObject();
    }

    private JsonElement deviceInfo(JsonObject body) throws Reply {
        JsonObject r = resource(str(body, "resourceId"));
        if (body.has("serialNumber")) r.addProperty("serialNumber", serialHex(str(body, "serialNumber")));
        for (String k : new String[]{"firmwareInfo", "buildHash", "protocolVersion"}) if (body.has(k)) r.add(k, body.get(k));
        if (body.has("macAddress")) r.addProperty("macAddress", str(body, "macAddress").replace(":", "").toUpperCase(Locale.ROOT));
        JsonObject o = new JsonObject();
        for (String k : new String[]{"resourceId", "serialNumber", "firmwareInfo", "buildHash", "macAddress", "protocolVersion"}) o.add(k, r.get(k));
        return o;
    }

    private JsonElement setTime(String encodedId) throws Reply {
        JsonObject r = resource(hex(Base64.getUrlDecoder().decode(encodedId)));
        byte[] id = unhex(str(r, "resourceId"));
        ByteBuffer b = ByteBuffer.allocate(id.length + 8).put(id).putLong(System.currentTimeMillis() / 1000);
        JsonObject o = new JsonObject();
        o.addProperty("setTime", Base64.getEncoder().encodeToString(b.array()));
        return o;
    }

    /** The pending maintenance pins of a resource are cleared once delivered; failures are counted. */
    private JsonElement pinNotification(String encodedId, boolean delivered) throws Reply {
        JsonObject r = resource(hex(Base64.getUrlDecoder().decode(encodedId)));
        if (!r.has("maintenance")) throw error(404, "NotFoundException", "No pending pin for resource");
        if (delivered) {
            r.remove("maintenance");
            r.remove("maintenanceId");
        } else {
            r.addProperty("pinFailures", (r.has("pinFailures") ? r.get("pinFailures").getAsInt() : 0) + 1);
        }
        return new JsonObject();
    }

    // ---- installer ----

    private JsonObject installation(JsonArray accounts, String id) throws Reply {
        JsonObject req = find("installationRequests", "id", id);
        if (req == null || !accounts.contains(req.get("accountId"))) throw error(404, "NotFoundException", "Installation request not found with id :" + id);
        return req;
    }

    private JsonElement installationList(JsonObject user, JsonArray accounts) {
        JsonArray list = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("installationRequests")) {
            JsonObject req = e.getAsJsonObject();
            if (!accounts.contains(req.get("accountId"))) continue;
            // an installed request is the app's to test and finalize: it leaves the list
            if ("INSTALLED".equals(str(req, "installationStatus"))) continue;
            JsonObject o = req.deepCopy();
            o.remove("config");
            // the id goes out as Base64 of its hex text
            o.addProperty("resourceId", Base64.getEncoder().encodeToString(str(req, "resourceId").getBytes(StandardCharsets.UTF_8)));
            o.addProperty("accountName", str(find("accounts", "id", str(req, "accountId")), "accountName"));
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("installationRequests", list);
        return out;
    }

    private JsonElement newResource(JsonArray accounts, JsonObject body) throws Reply {
        JsonObject req = installation(accounts, str(body, "installationRequestId"));
        String sn = str(body, "serialnumber");
        if ("INSTALLED".equals(str(req, "installationStatus")))
            throw error(400, "ResourceException", "Serial number is already used by other resource");
        for (JsonElement e : db.getAsJsonArray("resources")) {
            JsonObject r = e.getAsJsonObject();
            if (serialHex(sn).equalsIgnoreCase(str(r, "serialNumber")) && !str(r, "resourceId").equalsIgnoreCase(str(req, "resourceId")))
                throw error(400, "ResourceException", "Serial number " + sn + " is already used by other resource");
        }
        req.addProperty("serialNumber", serialHex(sn));
        for (String k : new String[]{"macAddress", "firmwareInfo", "buildHash", "protocolVersion"}) if (body.has(k)) req.add(k, body.get(k));
        req.addProperty("installationStatus", "ACCEPTED");
        return req.get("config");
    }

    private JsonElement resourceComplete(JsonArray accounts, JsonObject body) throws Reply {
        JsonObject req = installation(accounts, str(body, "installationRequestId"));
        boolean ok = body.get("success").getAsBoolean();
        req.addProperty("installationStatus", ok ? "INSTALLED" : "FAILED");
        req.add("installationRequestMessage", body.get("resultMsg"));
        if (ok && find("resources", "resourceId", str(req, "resourceId")) == null) {
            JsonObject r = new JsonObject();
            r.add("resourceId", req.get("resourceId"));
            r.addProperty("serialNumber", serialHex(str(body, "serialnumber")));
            r.addProperty("macAddress", str(req, "macAddress") == null ? "" : str(req, "macAddress").replace(":", ""));
            r.add("description", req.get("doorPositionDescription"));
            r.add("additionalInfo", req.get("additionalInfo"));
            r.add("doorId", req.get("doorId"));
            r.add("accountId", req.get("accountId"));
            r.add("tokens", new JsonArray());
            db.getAsJsonArray("resources").add(r);
        }
        return new JsonObject();
    }

    // ---- reservations ----

    /** A booking holds its resource until its end time, or its release time once the lock is locked again. */
    private boolean free(JsonObject r) {
        JsonObject res = r.getAsJsonObject("reservation");
        long now = System.currentTimeMillis();
        return !res.has("reservedBy") || res.get("endTime").getAsLong() <= now || res.has("releaseTime") && res.get("releaseTime").getAsLong() <= now;
    }

    private JsonElement reservationLocations(JsonObject user, JsonArray accounts) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("reservationLocations")) {
            JsonObject loc = e.getAsJsonObject();
            if (!accounts.contains(loc.get("accountId"))) continue;
            JsonObject o = loc.deepCopy();
            int total = 0;
            for (String group : new String[]{"categories", "floors"}) {
                for (JsonElement g : o.getAsJsonArray(group)) {
                    int n = 0;
                    for (JsonObject r : reservable(str(loc, "locationId"), group, str(g.getAsJsonObject(), "id"))) if (free(r)) n++;
                    g.getAsJsonObject().addProperty("free", n);
                }
            }
            for (JsonObject r : reservable(str(loc, "locationId"), null, null)) if (free(r)) total++;
            o.addProperty("free", total);
            out.add(o);
        }
        return out;
    }

    private java.util.List<JsonObject> reservable(String locationId, String group, String groupId) {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonElement e : db.getAsJsonArray("resources")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject res = r.getAsJsonObject("reservation");
            if (res == null || !locationId.equals(str(r, "locationId"))) continue;
            if (group == null || groupId.equals(str(res, group.equals("categories") ? "categoryId" : "floorId"))) out.add(r);
        }
        return out;
    }

    /** A stored time (epoch milliseconds) as the row's reader takes it: a number, or ISO text; none gives null. */
    private static JsonElement time(JsonObject res, String key, boolean millis) {
        if (!res.has(key)) return null;
        long ms = res.get(key).getAsLong();
        return millis ? new com.google.gson.JsonPrimitive(ms) : new com.google.gson.JsonPrimitive(iso(ms));
    }

    /** A reservable resource's row: times as epoch milliseconds for ReservationService (millis), as ISO text for CurrentReservationsTask. */
    private JsonObject reservationView(JsonObject r, boolean millis) {
        JsonObject res = r.getAsJsonObject("reservation");
        JsonObject loc = find("reservationLocations", "locationId", str(r, "locationId"));
        JsonObject o = new JsonObject();
        for (String k : new String[]{"resourceId", "macAddress", "description", "latitude", "longitude", "operationMode", "serialNumber", "locationId", "accountId", "floor", "doorId"})
            o.add(k, r.get(k));
        o.add("name", r.get("description"));
        o.addProperty("reserved", !free(r));
        o.add("locationName", loc.get("locationName"));
        o.add("locationAddress", loc.get("address"));
        o.add("streetAddress", loc.get("address"));
        o.addProperty("accountName", str(find("accounts", "id", str(r, "accountId")), "accountName"));
        // when a booking from the row ends: the booking's end, or on a free row the end of one made now
        o.addProperty("reservationTime", free(r) ? System.currentTimeMillis() + db.get("reservationSeconds").getAsLong() * 1000 : res.get("endTime").getAsLong());
        if (!free(r)) {
            o.add("accessToken", res.get("accessToken"));
            o.add("token", res.get("accessToken"));
            o.add("startTime", time(res, "startTime", millis));
            o.add("endTime", time(res, "endTime", millis));
            o.add("reservationReleaseTime", time(res, "releaseTime", millis));
        }
        return o;
    }

    private JsonElement findResources(JsonArray accounts, Map<String, String> q) throws Reply {
        JsonObject loc = find("reservationLocations", "locationId", q.get("locationId"));
        if (loc == null) throw error(404, "NotFoundException", "Location not found with id :" + q.get("locationId"));
        if (!accounts.contains(loc.get("accountId")))
            throw error(403, "AccessDeniedException", "No access to location " + q.get("locationId"));
        boolean byFloor = q.containsKey("floorId");
        JsonArray out = new JsonArray();
        for (JsonObject r : reservable(str(loc, "locationId"), byFloor ? "floors" : "categories", byFloor ? q.get("floorId") : q.get("categorySetId")))
            out.add(reservationView(r, true));
        return out;
    }

    private JsonObject reservedBy(JsonObject user, JsonObject body) throws Reply {
        JsonObject r = resource(str(body, "resourceId"));
        JsonObject res = r.getAsJsonObject("reservation");
        if (res == null || !str(user, "email").equals(str(res, "reservedBy")))
            throw error(404, "NotFoundException", "No reservation of resource " + str(body, "resourceId"));
        return r;
    }

    private JsonElement reserve(JsonObject user, JsonArray accounts, JsonObject body) throws Reply {
        JsonObject r = resource(str(body, "resourceId"));
        JsonObject res = r.getAsJsonObject("reservation");
        if (res == null || !accounts.contains(r.get("accountId"))) throw error(403, "AccessDeniedException", "Resource is not reservable");
        if (!free(r)) throw error(400, "ReservationException", "Resource is already reserved");
        clear(r); // an ended booking's times go with it
        long start = body.get("startTime").getAsLong(), end = body.get("endTime").getAsLong();
        if (end <= start) throw error(400, "ReservationException", "endTime must be after startTime");
        res.addProperty("reservedBy", str(user, "email"));
        res.addProperty("startTime", start);
        res.addProperty("endTime", end);
        res.addProperty("confirmed", false);
        // the lock opens for the token the seed issues for it (StandInLock.fromSeed); without one, a random one
        JsonArray tokens = r.getAsJsonArray("tokens");
        res.addProperty("accessToken", tokens.size() > 0 ? str(tokens.get(0).getAsJsonObject(), "token") : randomB64(16));
        JsonObject o = new JsonObject();
        o.add("resourceId", r.get("resourceId"));
        o.add("accessToken", res.get("accessToken"));
        o.addProperty("startTime", start / 1000);
        o.addProperty("endTime", end / 1000);
        return o;
    }

    private void clear(JsonObject r) {
        for (String k : new String[]{"reservedBy", "startTime", "endTime", "confirmed", "accessToken", "releaseTime"})
            r.getAsJsonObject("reservation").remove(k);
    }

    private JsonElement confirmReservation(JsonObject user, JsonObject body) throws Reply {
        JsonObject r = reservedBy(user, body);
        if (body.get("success").getAsBoolean()) r.getAsJsonObject("reservation").addProperty("confirmed", true);
        else clear(r);
        return new JsonObject();
    }

    private JsonElement currentReservations(JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("resources")) {
            JsonObject res = e.getAsJsonObject().getAsJsonObject("reservation");
            if (res != null && !free(e.getAsJsonObject()) && str(user, "email").equals(str(res, "reservedBy")) && res.get("confirmed").getAsBoolean())
                out.add(reservationView(e.getAsJsonObject(), false));
        }
        return out;
    }

    private JsonElement continueReservation(JsonObject user, JsonObject body) throws Reply {
        reservedBy(user, body).getAsJsonObject("reservation").remove("releaseTime");
        return new JsonObject();
    }

    private JsonElement release(JsonObject user, JsonObject body) throws Reply {
        clear(reservedBy(user, body));
        return new JsonObject();
    }

    private JsonElement updateResourceStatus(JsonObject body) throws Reply {
        JsonObject r = resource(str(body, "resourceId"));
        r.add("status", body.get("status"));
        r.add("scanRecord", body.get("scanRecord"));
        JsonObject res = r.getAsJsonObject("reservation");
        // a resource reported locked again (the app sends AppUtil.parseReservationStatus's name) starts its
        // reservation's release countdown
        if (res != null && res.has("reservedBy") && "RESERVATION_STATUS_BOOKED_LOCKED".equals(str(body, "status")))
            res.addProperty("releaseTime", System.currentTimeMillis() + db.get("releaseDelaySeconds").getAsLong() * 1000);
        return new JsonObject();
    }

    // ---- admin: resource updates ----

    private JsonElement updateLocations(JsonObject user, JsonArray accounts) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("updateLocations")) {
            JsonObject loc = e.getAsJsonObject();
            if (!accounts.contains(loc.get("accountId"))) continue;
            int pending = 0;
            for (JsonElement t : db.getAsJsonArray("updateTickets")) {
                JsonObject ticket = t.getAsJsonObject();
                if (str(ticket, "locationId").equals(str(loc, "locationId")) && !"COMPLETE".equals(str(ticket, "status"))) pending++;
            }
            JsonObject o = loc.deepCopy();
            o.addProperty("pendingUpdates", pending);
            out.add(o);
        }
        return out;
    }

    private JsonObject ticket(JsonArray accounts, String id) throws Reply {
        JsonObject t = find("updateTickets", "id", id);
        if (t == null || !accounts.contains(find("updateLocations", "locationId", str(t, "locationId")).get("accountId")))
            throw error(404, "TicketNotFoundException", "Ticket not found with id :" + id);
        return t;
    }

    private JsonElement updateList(JsonObject user, JsonArray accounts, Map<String, String> q) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("updateTickets")) {
            JsonObject t = e.getAsJsonObject();
            if (!str(t, "locationId").equals(q.get("locationId")) || "COMPLETE".equals(str(t, "status"))) continue;
            if (!accounts.contains(find("updateLocations", "locationId", str(t, "locationId")).get("accountId"))) continue;
            JsonObject o = t.deepCopy();
            o.remove("config");
            // the app reads the serial number as Base64 of its bytes (UpdateRequestDetailsActivity)
            if (str(t, "serialNumber") != null) o.addProperty("serialNumber", Base64.getEncoder().encodeToString(unhex(str(t, "serialNumber"))));
            out.add(o);
        }
        return out;
    }

    private JsonElement updateConfiguration(JsonObject user, JsonArray accounts, String id) throws Reply {
        JsonObject t = ticket(accounts, id);
        if ("COMPLETE".equals(str(t, "status"))) throw error(404, "TicketNotFoundException", "Ticket not found with id :" + id);
        return t.get("config");
    }

    private JsonElement updateComplete(JsonObject user, JsonArray accounts, JsonObject body) throws Reply {
        ticket(accounts, str(body, "ticketId")).add("status", body.get("status"));
        return new JsonObject();
    }

    private JsonElement receipt(JsonArray accounts, JsonObject body) throws Reply {
        JsonObject r = resource(str(body, "resourceId"));
        if (!accounts.contains(r.get("accountId"))) throw error(403, "AccessDeniedException", "Not an admin of the resource's account");
        if (!r.has("receipts")) r.add("receipts", new JsonArray());
        r.getAsJsonArray("receipts").add(body.get("receipt"));
        return new JsonObject();
    }
}
