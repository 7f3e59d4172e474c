/* Stand-in for Google's OAuth 2.0 servers and the YouTube Data API v3, which can't be reached here:
 * a small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 that the tests and the start
 * run, and that the app reaches through its setting "mycaster.google.base" (GoogleHosts).
 * It keeps in memory one Google account with its YouTube channel, the OAuth clients it knows, the
 * codes and tokens it has issued, video categories, live streams, live broadcasts (each one also a
 * video; the channel's default broadcast is persistent, on its default stream) and live chat
 * messages, and answers in the JSON the YouTube client library reads:
 *  - POST /standin/signin: what Play services asks for the signed-in account (a server auth code);
 *  - POST /oauth2/v4/token: authorization_code, refresh_token and device-code grants;
 *  - POST /o/oauth2/device/code, and GET/POST /device, the page where a user code is approved;
 *  - /youtube/v3/ channels, videoCategories, liveStreams, liveBroadcasts (+ /bind, /transition),
 *    videos and liveChat/messages, each checking the bearer token it issued;
 *  - POST /standin/rtmp/on_publish and /on_publish_done: nginx-rtmp's hooks; a stream whose key is
 *    received becomes active (and an auto-start broadcast bound to it goes live); keys it doesn't
 *    know are passed on to the Facebook stand-in (com.facebook.LocalGraph).
 * Ingestion addresses are rtmp://127.0.0.1:<rtmpPort>/live on the local RTMP server. */
package standin;

import com.facebook.LocalGraph;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class GoogleApiServer {
    public static final String ACCOUNT_NAME = "Test Channel";
    public static final String ACCOUNT_EMAIL = "test.channel@example.com";
    private static final String YOUTUBE_SCOPE = "https://www.googleapis.com/auth/youtube";
    private static final String DEVICE_GRANT_OLD = "http://oauth.net/grant_type/device/1.0";
    private static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";
    /** A one-pixel grey PNG, served as the account photo and as video thumbnails. */
    private static final byte[] PIXEL = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==", 0);
    private static final String[][] CATEGORIES = {
            {"1", "Film & Animation"}, {"2", "Autos & Vehicles"}, {"10", "Music"}, {"15", "Pets & Animals"},
            {"17", "Sports"}, {"18", "Short Movies"}, {"19", "Travel & Events"}, {"20", "Gaming"},
            {"22", "People & Blogs"}, {"23", "Comedy"}, {"24", "Entertainment"}, {"25", "News & Politics"},
            {"26", "Howto & Style"}, {"27", "Education"}, {"28", "Science & Technology"}, {"29", "Nonprofits & Activism"}};
    /** Categories a video can't be put in. */
    private static final Set<String> NOT_ASSIGNABLE = new HashSet<>(Arrays.asList("18"));

    private static final class Grant {
        final String clientId;
        final String scope;
        final long expiresAt;

        Grant(String clientId, String scope, long expiresAt) {
            this.clientId = clientId;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }
    }

    private static final class DeviceCode {
        final String clientId;
        final String scope;
        final String userCode;
        final long expiresAt;
        String state = "pending";

        DeviceCode(String clientId, String scope, String userCode, long expiresAt) {
            this.clientId = clientId;
            this.scope = scope;
            this.userCode = userCode;
            this.expiresAt = expiresAt;
        }
    }

    /** An error the API answers with: HTTP status, reason and message. */
    private static final class ApiError extends Exception {
        final int status;
        final String reason;

        ApiError(int status, String reason, String message) {
            super(message);
            this.status = status;
            this.reason = reason;
        }
    }

    private final int rtmpPort;
    private final Map<String, String> clients = new HashMap<>();
    private final Map<String, Grant> authCodes = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, DeviceCode> deviceCodes = new HashMap<>();
    private final Map<String, JSONObject> streams = new LinkedHashMap<>();
    private final Map<String, JSONObject> broadcasts = new LinkedHashMap<>();
    private final Map<String, JSONObject> statistics = new HashMap<>();
    private final Map<String, List<JSONObject>> chats = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String channelId;
    private final String accountId;
    private HttpServer server;
    private volatile int port;
    private int tokenLifetimeSeconds = 3600;
    private boolean liveStreamingEnabled = true;
    private final Set<String> unavailable = new HashSet<>();
    private int refused;

    /**
     * @param clientId     the app's OAuth client (its server_client_id)
     * @param clientSecret that client's secret
     * @param rtmpPort     the local RTMP server's port, for ingestion addresses
     */
    public GoogleApiServer(String clientId, String clientSecret, int rtmpPort) {
        this.rtmpPort = rtmpPort;
        clients.put(clientId, clientSecret);
        channelId = "UC" + randomString(22);
        accountId = String.valueOf(100000000000000000L + (random.nextLong() & 0xffffffffffffL));
    }

    /** How long the access tokens issued from now on last. */
    public synchronized void setTokenLifetime(int seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** Whether the channel may stream live; when not, creating streams and broadcasts is refused. */
    public synchronized void setLiveStreamingEnabled(boolean enabled) {
        liveStreamingEnabled = enabled;
    }

    /** An outage of one YouTube API call, e.g. "GET videos": the front end answers it with its HTML 503 page. */
    public synchronized void setUnavailable(String call, boolean down) {
        if (down) unavailable.add(call);
        else unavailable.remove(call);
    }

    /** How many calls an outage has refused. */
    public synchronized int refused() {
        return refused;
    }

    /** Viewers of a broadcast's video: totals and how many are watching now. */
    public synchronized void setStatistics(String videoId, int views, int likes, int dislikes, int concurrentViewers) throws JSONException {
        statistics.put(videoId, new JSONObject().put("viewCount", String.valueOf(views)).put("likeCount", String.valueOf(likes))
                .put("dislikeCount", String.valueOf(dislikes)).put("favoriteCount", "0").put("concurrent", concurrentViewers));
    }

    /** A viewer writes in a live chat. */
    public synchronized void chat(String liveChatId, String author, String text) throws JSONException {
        addChatMessage(liveChatId, "UC" + randomString(22), author, false, text);
    }

    /** Binds 127.0.0.1 on a free port and starts answering; returns the port. */
    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        port = server.getAddress().getPort();
        try {
            defaultBroadcast();
        } catch (JSONException | ApiError e) {
            throw new IOException(e);
        }
        return port;
    }

    /** The channel's default broadcast: persistent, bound to the default stream, and it starts when that stream is received. */
    private void defaultBroadcast() throws JSONException, ApiError {
        Map<String, String> query = new HashMap<>();
        query.put("part", "id");
        String streamId = insertStream(query, new JSONObject().put("snippet", new JSONObject().put("title", "Default stream"))
                .put("cdn", new JSONObject().put("ingestionType", "rtmp"))).getString("id");
        streams.get(streamId).getJSONObject("snippet").put("isDefaultStream", true);
        String id = insertBroadcast(query, new JSONObject().put("snippet", new JSONObject().put("title", ACCOUNT_NAME + " live").put("scheduledStartTime", now()))
                .put("status", new JSONObject().put("privacyStatus", "public")).put("contentDetails", new JSONObject().put("enableAutoStart", true)))
                .getString("id");
        broadcasts.get(id).put("broadcastType", "persistent").getJSONObject("snippet").put("isDefaultBroadcast", true);
        query.put("id", id);
        query.put("streamId", streamId);
        bind(query);
    }

    /** The address to give the app's setting, e.g. "http://127.0.0.1:8080/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Stops answering; a request being answered is let finish (it holds the lock). */
    public void stop() {
        HttpServer s;
        synchronized (this) {
            s = server;
            server = null;
        }
        if (s != null) s.stop(0);
    }

    // ---------------------------------------------------------------- plumbing

    private String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static String now() {
        return rfc3339(System.currentTimeMillis());
    }

    private static String rfc3339(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            map.put(k, v);
        }
        return map;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        // The client library sends its JSON gzipped.
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
        ex.close();
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", json.toString().getBytes("UTF-8"));
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String body = readBody(ex);
            synchronized (this) {
                if (path.startsWith("/youtube/v3/")) {
                    youtube(ex, method, path.substring("/youtube/v3/".length()), query, body);
                } else if (path.equals("/oauth2/v4/token") && method.equals("POST")) {
                    token(ex, parseForm(body));
                } else if (path.equals("/o/oauth2/device/code") && method.equals("POST")) {
                    deviceCode(ex, parseForm(body));
                } else if (path.equals("/device")) {
                    devicePage(ex, method.equals("POST") ? parseForm(body) : null);
                } else if (path.equals("/standin/signin") && method.equals("POST")) {
                    signIn(ex, parseForm(body));
                } else if (path.startsWith("/standin/rtmp/")) {
                    rtmpHook(ex, path.substring("/standin/rtmp/".length()), parseForm(body), query);
                } else if (path.startsWith("/vi/") || path.equals("/standin/photo.png") || path.endsWith("/picture")) {
                    // thumbnails, the account photo, and Facebook profile pictures (AppUtils' picture host)
                    send(ex, 200, "image/png", PIXEL);
                } else {
                    send(ex, 404, "text/plain", "Not Found".getBytes("UTF-8"));
                }
            }
        } catch (JSONException e) {
            sendJson(ex, 400, apiErrorBody(new ApiError(400, "parseError", "Parse Error")));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    // ---------------------------------------------------------------- accounts and OAuth

    private void oauthError(HttpExchange ex, int status, String error, String description) throws IOException {
        try {
            JSONObject json = new JSONObject().put("error", error);
            if (description != null) json.put("error_description", description);
            sendJson(ex, status, json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private boolean knownClient(Map<String, String> form, boolean needSecret) {
        String secret = clients.get(form.get("client_id"));
        return secret != null && (!needSecret || secret.equals(form.get("client_secret")));
    }

    private void signIn(HttpExchange ex, Map<String, String> form) throws IOException, JSONException {
        if (!knownClient(form, false)) {
            oauthError(ex, 401, "invalid_client", "The OAuth client was not found.");
            return;
        }
        String code = "4/" + randomString(40);
        authCodes.put(code, new Grant(form.get("client_id"), form.containsKey("scope") ? form.get("scope") : "", System.currentTimeMillis() + 600000));
        sendJson(ex, 200, new JSONObject().put("code", code).put("id", accountId).put("id_token", randomString(60))
                .put("name", ACCOUNT_NAME).put("email", ACCOUNT_EMAIL).put("picture", baseUrl() + "standin/photo.png"));
    }

    private JSONObject issueTokens(String clientId, String scope, boolean withRefresh) throws JSONException {
        String access = "ya29." + randomString(60);
        accessTokens.put(access, new Grant(clientId, scope, System.currentTimeMillis() + tokenLifetimeSeconds * 1000L));
        JSONObject json = new JSONObject().put("access_token", access).put("expires_in", tokenLifetimeSeconds)
                .put("scope", scope).put("token_type", "Bearer");
        if (withRefresh) {
            String refresh = "1//" + randomString(50);
            // Refresh tokens here never expire and can't be revoked, so a refresh fails only for
            // an unknown token or another client's, whereas Google can also expire or revoke a
            // refresh token.
            refreshTokens.put(refresh, new Grant(clientId, scope, Long.MAX_VALUE));
            json.put("refresh_token", refresh);
        }
        return json;
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException, JSONException {
        if (!knownClient(form, true)) {
            oauthError(ex, 401, "invalid_client", "Unauthorized");
            return;
        }
        String clientId = form.get("client_id");
        String grantType = String.valueOf(form.get("grant_type"));
        if (grantType.equals("authorization_code")) {
            Grant code = authCodes.remove(String.valueOf(form.get("code")));
            if (code == null || !code.clientId.equals(clientId) || code.expiresAt < System.currentTimeMillis()) {
                oauthError(ex, 400, "invalid_grant", "Bad Request");
                return;
            }
            // An id_token comes with every authorization_code grant whatever scope was asked for,
            // whereas Google returns one only when an OpenID Connect scope such as openid was
            // requested.
            sendJson(ex, 200, issueTokens(clientId, code.scope, true).put("id_token", randomString(60)));
        } else if (grantType.equals("refresh_token")) {
            Grant refresh = refreshTokens.get(String.valueOf(form.get("refresh_token")));
            if (refresh == null || !refresh.clientId.equals(clientId)) {
                oauthError(ex, 400, "invalid_grant", "Token has been expired or revoked.");
                return;
            }
            sendJson(ex, 200, issueTokens(clientId, refresh.scope, false));
        } else if (grantType.equals(DEVICE_GRANT) || grantType.equals(DEVICE_GRANT_OLD)) {
            String deviceCode = form.containsKey("device_code") ? form.get("device_code") : form.get("code");
            DeviceCode dc = deviceCodes.get(String.valueOf(deviceCode));
            if (dc == null || !dc.clientId.equals(clientId)) {
                oauthError(ex, 400, "invalid_grant", "Malformed auth code.");
            } else if (dc.expiresAt < System.currentTimeMillis()) {
                oauthError(ex, 400, "expired_token", null);
            } else if (dc.state.equals("pending")) {
                // Polling speed is never checked: the advertised interval of 5 seconds isn't
                // enforced, so this stub never answers slow_down, which Google's device flow sends
                // to a client that polls too fast.
                oauthError(ex, 428, "authorization_pending", "Precondition Required");
            } else if (dc.state.equals("denied")) {
                oauthError(ex, 403, "access_denied", "Forbidden");
            } else {
                deviceCodes.remove(deviceCode);
                sendJson(ex, 200, issueTokens(clientId, dc.scope, true));
            }
        } else {
            oauthError(ex, 400, "unsupported_grant_type", "Invalid grant_type: " + grantType);
        }
    }

    private void deviceCode(HttpExchange ex, Map<String, String> form) throws IOException, JSONException {
        if (!knownClient(form, false)) {
            oauthError(ex, 401, "invalid_client", "The OAuth client was not found.");
            return;
        }
        String letters = "BCDFGHJKLMNPQRSTVWXZ";
        StringBuilder user = new StringBuilder();
        for (int i = 0; i < 9; i++) user.append(i == 4 ? '-' : letters.charAt(random.nextInt(letters.length())));
        String device = "AH-1" + randomString(40);
        deviceCodes.put(device, new DeviceCode(form.get("client_id"), String.valueOf(form.get("scope")), user.toString(),
                System.currentTimeMillis() + 1800 * 1000L));
        sendJson(ex, 200, new JSONObject().put("device_code", device).put("user_code", user.toString())
                .put("verification_url", baseUrl() + "device").put("expires_in", 1800).put("interval", 5));
    }

    /** The page where the account's user types the code shown on the device and allows (or denies) it. */
    private void devicePage(HttpExchange ex, Map<String, String> form) throws IOException {
        String message = "";
        if (form != null) {
            String code = String.valueOf(form.get("user_code")).trim().toUpperCase(Locale.US);
            DeviceCode found = null;
            for (DeviceCode dc : deviceCodes.values()) {
                if (dc.userCode.equals(code) && dc.state.equals("pending") && dc.expiresAt > System.currentTimeMillis()) found = dc;
            }
            if (found == null) {
                message = "<p>That code is not valid.</p>";
            } else {
                found.state = form.containsKey("deny") ? "denied" : "approved";
                message = found.state.equals("approved") ? "<p>Success! The device may use " + ACCOUNT_NAME + ".</p>" : "<p>Access denied.</p>";
            }
        }
        String html = "<html><body><h1>Connect a device</h1>" + message + "<form method=\"post\" action=\"/device\">"
                + "<input name=\"user_code\"><button type=\"submit\">Next</button></form></body></html>";
        send(ex, form != null && message.contains("not valid") ? 400 : 200, "text/html; charset=UTF-8", html.getBytes("UTF-8"));
    }

    // ---------------------------------------------------------------- RTMP hooks

    private void rtmpHook(HttpExchange ex, String hook, Map<String, String> form, Map<String, String> query) throws IOException, JSONException {
        String key = form.containsKey("name") ? form.get("name") : query.get("name");
        boolean publishing = hook.equals("on_publish");
        if (key != null && (publishing || hook.equals("on_publish_done"))) {
            boolean youtube = false;
            for (JSONObject stream : streams.values()) {
                if (!stream.getJSONObject("cdn").getJSONObject("ingestionInfo").getString("streamName").equals(key)) continue;
                youtube = true;
                stream.put("status", new JSONObject().put("streamStatus", publishing ? "active" : "inactive")
                        .put("healthStatus", new JSONObject().put("status", publishing ? "good" : "noData")));
                if (publishing) autoStart(stream.getString("id"));
            }
            if (!youtube) LocalGraph.streamPublished(key, publishing);
        }
        // Any key may publish: the server also takes streams for other services.
        send(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
    }

    private void autoStart(String streamId) throws JSONException {
        for (JSONObject b : broadcasts.values()) {
            JSONObject cd = b.getJSONObject("contentDetails");
            if (streamId.equals(cd.optString("boundStreamId")) && cd.optBoolean("enableAutoStart")
                    && Arrays.asList("ready", "testing").contains(lifeCycle(b))) {
                goLive(b);
            }
        }
    }

    // ---------------------------------------------------------------- YouTube Data API

    private static JSONObject apiErrorBody(ApiError e) {
        try {
            JSONObject err = new JSONObject().put("message", e.getMessage()).put("domain", e.status == 401 ? "global" : "youtube.api")
                    .put("reason", e.reason);
            if (e.status == 401) err.put("location", "Authorization").put("locationType", "header");
            return new JSONObject().put("error", new JSONObject().put("code", e.status).put("message", e.getMessage())
                    .put("errors", new JSONArray().put(err)));
        } catch (JSONException x) {
            throw new IllegalStateException(x);
        }
    }

    private Grant authorize(HttpExchange ex) throws ApiError {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Grant grant = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7).trim()) : null;
        if (grant == null || grant.expiresAt <= System.currentTimeMillis()) {
            throw new ApiError(401, "authError", "Invalid Credentials");
        }
        // This is a substring test, so a token granted only the youtube.readonly scope also
        // passes, and then passes every call here including inserts and updates, while the YouTube
        // API refuses writes made with a read-only token with 403 insufficientPermissions.
        if (!grant.scope.contains(YOUTUBE_SCOPE)) {
            throw new ApiError(403, "insufficientPermissions", "Request had insufficient authentication scopes.");
        }
        return grant;
    }

    private static Set<String> parts(Map<String, String> query) throws ApiError {
        String part = query.get("part");
        if (part == null || part.trim().isEmpty()) throw new ApiError(400, "required", "Required parameter: part");
        Set<String> set = new HashSet<>();
        for (String p : part.split(",")) set.add(p.trim());
        return set;
    }

    /** The resource with only the parts asked for. */
    private static JSONObject view(JSONObject resource, Set<String> parts) throws JSONException {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = resource.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equals("kind") || k.equals("etag") || k.equals("id") || parts.contains(k)) out.put(k, resource.get(k));
        }
        return out;
    }

    private JSONObject listResponse(String kind, List<JSONObject> all, Set<String> parts, Map<String, String> query, int defaultMax) throws JSONException, ApiError {
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : defaultMax;
        if (max < 0 || max > 50) throw new ApiError(400, "invalidValue", "Invalid value for maxResults");
        int start = 0;
        if (query.containsKey("pageToken") && !query.get("pageToken").isEmpty()) { // an empty token is the first page
            try {
                start = Integer.parseInt(new String(android.util.Base64.decode(query.get("pageToken"), 0), "UTF-8"));
            } catch (Exception e) {
                throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.");
            }
        }
        JSONArray items = new JSONArray();
        int end = Math.min(all.size(), start + max);
        for (int i = start; i < end; i++) items.put(view(all.get(i), parts));
        JSONObject out = new JSONObject().put("kind", kind).put("etag", randomString(27))
                .put("pageInfo", new JSONObject().put("totalResults", all.size()).put("resultsPerPage", max)).put("items", items);
        if (end < all.size()) out.put("nextPageToken", pageToken(end));
        if (start > 0) out.put("prevPageToken", pageToken(Math.max(0, start - max)));
        return out;
    }

    private static String pageToken(int index) {
        try {
            return android.util.Base64.encodeToString(String.valueOf(index).getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void youtube(HttpExchange ex, String method, String resource, Map<String, String> query, String body) throws IOException, JSONException {
        if (unavailable.contains(method + " " + resource)) {
            refused++;
            send(ex, 503, "text/html; charset=UTF-8", "<html><body><p>503. That's an error.</p></body></html>".getBytes("UTF-8"));
            return;
        }
        try {
            authorize(ex);
            JSONObject result;
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            switch (method + " " + resource) {
                case "GET channels": result = listChannels(query); break;
                case "GET videoCategories": result = listCategories(query); break;
                case "GET liveStreams": result = listStreams(query); break;
                case "POST liveStreams": result = insertStream(query, in); break;
                case "DELETE liveStreams": deleteStream(query); result = null; break;
                case "GET liveBroadcasts": result = listBroadcasts(query); break;
                case "POST liveBroadcasts": result = insertBroadcast(query, in); break;
                case "PUT liveBroadcasts": result = updateBroadcast(query, in); break;
                case "DELETE liveBroadcasts": deleteBroadcast(query); result = null; break;
                case "POST liveBroadcasts/bind": result = bind(query); break;
                case "POST liveBroadcasts/transition": result = transition(query); break;
                case "GET videos": result = listVideos(query); break;
                case "PUT videos": result = updateVideo(query, in); break;
                case "GET liveChat/messages": result = listChat(query); break;
                case "POST liveChat/messages": result = insertChat(query, in); break;
                default: throw new ApiError(404, "notFound", "Not Found");
            }
            if (result == null) send(ex, 204, null, null);
            else sendJson(ex, 200, result);
        } catch (ApiError e) {
            sendJson(ex, e.status, apiErrorBody(e));
        }
    }

    private JSONObject channel() throws JSONException {
        return new JSONObject().put("kind", "youtube#channel").put("etag", "c" + channelId).put("id", channelId)
                .put("snippet", new JSONObject().put("title", ACCOUNT_NAME).put("description", "").put("publishedAt", "2017-01-01T00:00:00.000Z")
                        .put("thumbnails", new JSONObject().put("default", new JSONObject().put("url", baseUrl() + "standin/photo.png")))
                        .put("country", "US"));
    }

    private JSONObject listChannels(Map<String, String> query) throws JSONException, ApiError {
        Set<String> parts = parts(query);
        List<JSONObject> all = new ArrayList<>();
        if ("true".equals(query.get("mine")) || channelId.equals(query.get("id"))) all.add(channel());
        return listResponse("youtube#channelListResponse", all, parts, query, 5);
    }

    private JSONObject listCategories(Map<String, String> query) throws JSONException, ApiError {
        Set<String> parts = parts(query);
        if (!query.containsKey("regionCode") && !query.containsKey("id")) {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: regionCode, id");
        }
        // regionCode is required but otherwise unused: every region gets the same sixteen
        // categories, whereas YouTube's list of video categories differs from region to region.
        Set<String> ids = query.containsKey("id") ? new HashSet<>(Arrays.asList(query.get("id").split(","))) : null;
        JSONArray items = new JSONArray();
        for (String[] c : CATEGORIES) {
            if (ids != null && !ids.contains(c[0])) continue;
            items.put(view(new JSONObject().put("kind", "youtube#videoCategory").put("etag", "vc" + c[0]).put("id", c[0])
                    .put("snippet", new JSONObject().put("title", c[1]).put("assignable", !NOT_ASSIGNABLE.contains(c[0]))
                            .put("channelId", "UCBR8-60-B28hp2BmDPdntcQ")), parts));
        }
        return new JSONObject().put("kind", "youtube#videoCategoryListResponse").put("etag", "vcl").put("items", items);
    }

    private JSONObject requireStream(String id) throws ApiError {
        JSONObject s = id == null ? null : streams.get(id);
        if (s == null) throw new ApiError(404, "liveStreamNotFound", "Live stream not found");
        return s;
    }

    private JSONObject listStreams(Map<String, String> query) throws JSONException, ApiError {
        Set<String> parts = parts(query);
        List<JSONObject> all = new ArrayList<>();
        if (query.containsKey("id")) {
            for (String id : query.get("id").split(",")) if (streams.containsKey(id)) all.add(streams.get(id));
        } else if ("true".equals(query.get("mine"))) {
            all.addAll(streams.values());
        } else {
            throw new ApiError(400, "incompatibleParameters", "Expected one of: id, mine");
        }
        return listResponse("youtube#liveStreamListResponse", all, parts, query, 5);
    }

    private JSONObject insertStream(Map<String, String> query, JSONObject in) throws JSONException, ApiError {
        Set<String> parts = parts(query);
        requireLiveStreaming();
        JSONObject snippet = in.optJSONObject("snippet");
        JSONObject cdn = in.optJSONObject("cdn");
        if (snippet == null || snippet.optString("title").isEmpty()) throw new ApiError(400, "titleRequired", "The stream's title is required.");
        if (cdn == null || !"rtmp".equals(cdn.optString("ingestionType"))) throw new ApiError(400, "ingestionTypeRequired", "An ingestion type of rtmp is required.");
        String id = channelId.substring(2) + randomString(16);
        String address = "rtmp://127.0.0.1:" + rtmpPort + "/live";
        JSONObject stream = new JSONObject().put("kind", "youtube#liveStream").put("etag", randomString(27)).put("id", id)
                .put("snippet", new JSONObject().put("publishedAt", now()).put("channelId", channelId).put("title", snippet.getString("title"))
                        .put("description", snippet.optString("description")).put("isDefaultStream", false))
                .put("cdn", new JSONObject().put("ingestionType", "rtmp").put("resolution", cdn.optString("resolution", "variable"))
                        .put("frameRate", cdn.optString("frameRate", "variable"))
                        .put("ingestionInfo", new JSONObject().put("streamName", randomString(4) + "-" + randomString(4) + "-" + randomString(4) + "-" + randomString(4))
                                .put("ingestionAddress", address).put("backupIngestionAddress", address + "?backup=1")))
                .put("status", new JSONObject().put("streamStatus", "ready").put("healthStatus", new JSONObject().put("status", "noData")))
                .put("contentDetails", new JSONObject().put("isReusable", in.optJSONObject("contentDetails") == null
                        || in.getJSONObject("contentDetails").optBoolean("isReusable", true)));
        streams.put(id, stream);
        return view(stream, parts);
    }

    private void deleteStream(Map<String, String> query) throws JSONException, ApiError {
        requireStream(query.get("id"));
        for (JSONObject b : broadcasts.values()) {
            if (query.get("id").equals(b.getJSONObject("contentDetails").optString("boundStreamId"))
                    && Arrays.asList("testing", "live").contains(lifeCycle(b))) {
                throw new ApiError(403, "liveStreamDeletionNotAllowed", "The stream is bound to a broadcast that is in progress.");
            }
        }
        streams.remove(query.get("id"));
    }

    /** Refuses what a channel that may not stream live can't do. */
    private void requireLiveStreaming() throws ApiError {
        if (!liveStreamingEnabled) throw new ApiError(403, "liveStreamingNotEnabled", "The user is not enabled for live streaming.");
    }

    private static String lifeCycle(JSONObject broadcast) throws JSONException {
        return broadcast.getJSONObject("status").getString("lifeCycleStatus");
    }

    private JSONObject requireBroadcast(String id) throws ApiError {
        JSONObject b = id == null ? null : broadcasts.get(id);
        if (b == null) throw new ApiError(404, "liveBroadcastNotFound", "Broadcast not found");
        return b;
    }

    private JSONObject listBroadcasts(Map<String, String> query) throws JSONException, ApiError {
        Set<String> parts = parts(query);
        String type = query.containsKey("broadcastType") ? query.get("broadcastType") : "event";
        List<JSONObject> all = new ArrayList<>();
        if (query.containsKey("id")) {
            for (String id : query.get("id").split(",")) if (broadcasts.containsKey(id)) all.add(broadcasts.get(id));
        } else if ("true".equals(query.get("mine")) || query.containsKey("broadcastStatus")) {
            String status = query.containsKey("broadcastStatus") ? query.get("broadcastStatus") : "all";
            List<String> lifeCycles;
            switch (status) {
                case "upcoming": lifeCycles = Arrays.asList("created", "ready"); break;
                case "active": lifeCycles = Arrays.asList("testing", "live"); break;
                case "completed": lifeCycles = Arrays.asList("complete"); break;
                case "all": lifeCycles = null; break;
                default: throw new ApiError(400, "invalidValue", "Invalid value for broadcastStatus: " + status);
            }
            // Only the channel's default broadcast is persistent; it is there while the channel may stream live.
            if (type.equals("persistent")) requireLiveStreaming();
            for (JSONObject b : broadcasts.values()) {
                if (!type.equals("all") && !type.equals(b.optString("broadcastType", "event"))) continue;
                if (lifeCycles == null || lifeCycles.contains(lifeCycle(b))) all.add(b);
            }
        } else {
            throw new ApiError(400, "incompatibleParameters", "Expected one of: id, mine, broadcastStatus");
        }
        return listResponse("youtube#liveBroadcastListResponse", all, parts, query, 5);
    }

    /** Applies the writable fields of the given parts; title, start time and privacy are required. */
    private void writeBroadcast(JSONObject b, JSONObject in, Set<String> parts) throws JSONException, ApiError {
        if (parts.contains("snippet")) {
            JSONObject s = in.optJSONObject("snippet");
            if (s == null || s.optString("title").isEmpty()) throw new ApiError(400, "titleRequired", "The broadcast's title is required.");
            if (s.optString("title").length() > 100) throw new ApiError(400, "invalidTitle", "The broadcast's title is too long.");
            if (s.optString("scheduledStartTime").isEmpty()) throw new ApiError(400, "scheduledStartTimeRequired", "The scheduled start time is required.");
            JSONObject snippet = b.getJSONObject("snippet");
            snippet.put("title", s.getString("title")).put("description", s.optString("description"))
                    .put("scheduledStartTime", s.getString("scheduledStartTime"));
        }
        if (parts.contains("status")) {
            JSONObject s = in.optJSONObject("status");
            String privacy = s == null ? "" : s.optString("privacyStatus");
            if (privacy.isEmpty()) throw new ApiError(400, "privacyStatusRequired", "The privacy status is required.");
            if (!Arrays.asList("public", "unlisted", "private").contains(privacy)) throw new ApiError(400, "invalidPrivacyStatus", "Invalid privacy status.");
            b.getJSONObject("status").put("privacyStatus", privacy);
        }
        if (parts.contains("contentDetails") && in.optJSONObject("contentDetails") != null) {
            JSONObject c = in.getJSONObject("contentDetails");
            JSONObject cd = b.getJSONObject("contentDetails");
            for (String k : Arrays.asList("enableDvr", "enableLowLatency", "enableAutoStart", "enableAutoStop", "enableEmbed",
                    "recordFromStart", "enableClosedCaptions")) {
                if (c.has(k)) cd.put(k, c.getBoolean(k));
            }
            if (c.has("latencyPreference")) {
                String latency = c.getString("latencyPreference");
                if (!Arrays.asList("normal", "low", "ultraLow").contains(latency)) throw new ApiError(400, "invalidLatencyPreference", "Invalid latency preference.");
                cd.put("latencyPreference", latency);
            }
            if (c.optJSONObject("monitorStream") != null) {
                JSONObject m = c.getJSONObject("monitorStream");
                cd.put("monitorStream", new JSONObject().put("enableMonitorStream", m.optBoolean("enableMonitorStream", true))
                        .put("broadcastStreamDelayMs", m.optLong("broadcastStreamDelayMs", 0)));
            }
        }
    }

    private JSONObject insertBroadcast(Map<String, String> query, JSONObject in) throws JSONException, ApiError {
        Set<String> parts = parts(query);
        requireLiveStreaming();
        String id = randomString(11);
        String chatId = "Cg0KC" + randomString(20);
        JSONObject b = new JSONObject().put("kind", "youtube#liveBroadcast").put("etag", randomString(27)).put("id", id)
                .put("snippet", new JSONObject().put("publishedAt", now()).put("channelId", channelId).put("liveChatId", chatId)
                        .put("isDefaultBroadcast", false).put("thumbnails", thumbnails(id)))
                .put("status", new JSONObject().put("lifeCycleStatus", "created").put("recordingStatus", "notRecording"))
                .put("contentDetails", new JSONObject().put("monitorStream", new JSONObject().put("enableMonitorStream", true)
                        .put("broadcastStreamDelayMs", 0)).put("enableEmbed", true).put("enableDvr", true).put("enableLowLatency", false)
                        .put("latencyPreference", "normal").put("enableAutoStart", false).put("enableAutoStop", false)
                        .put("recordFromStart", true).put("projection", "rectangular"));
        Set<String> all = new HashSet<>(Arrays.asList("snippet", "status", "contentDetails"));
        writeBroadcast(b, in, all);
        broadcasts.put(id, b);
        chats.put(chatId, new ArrayList<JSONObject>());
        statistics.put(id, new JSONObject().put("viewCount", "0").put("likeCount", "0").put("dislikeCount", "0")
                .put("favoriteCount", "0").put("concurrent", 0));
        return view(b, parts);
    }

    private JSONObject thumbnails(String id) throws JSONException {
        JSONObject t = new JSONObject();
        String[][] sizes = {{"default", "default", "120", "90"}, {"medium", "mqdefault", "320", "180"}, {"high", "hqdefault", "480", "360"}};
        for (String[] s : sizes) {
            t.put(s[0], new JSONObject().put("url", baseUrl() + "vi/" + id + "/" + s[1] + "_live.jpg")
                    .put("width", Integer.parseInt(s[2])).put("height", Integer.parseInt(s[3])));
        }
        return t;
    }

    private JSONObject updateBroadcast(Map<String, String> query, JSONObject in) throws JSONException, ApiError {
        Set<String> parts = parts(query);
        JSONObject b = requireBroadcast(in.optString("id", null));
        if (lifeCycle(b).equals("complete") && parts.contains("contentDetails")) {
            throw new ApiError(403, "invalidBroadcastStatus", "The broadcast has completed and can no longer be changed.");
        }
        writeBroadcast(b, in, parts);
        return view(b, parts);
    }

    private void deleteBroadcast(Map<String, String> query) throws ApiError {
        JSONObject b = requireBroadcast(query.get("id"));
        broadcasts.remove(query.get("id"));
        chats.remove(b.optJSONObject("snippet").optString("liveChatId"));
        statistics.remove(query.get("id"));
    }

    private JSONObject bind(Map<String, String> query) throws JSONException, ApiError {
        Set<String> parts = parts(query);
        JSONObject b = requireBroadcast(query.get("id"));
        String streamId = query.get("streamId");
        JSONObject cd = b.getJSONObject("contentDetails");
        if (Arrays.asList("testing", "live", "complete").contains(lifeCycle(b))) {
            throw new ApiError(403, "liveBroadcastBindingNotAllowed", "The broadcast's binding can no longer be changed.");
        }
        if (streamId == null) {
            cd.remove("boundStreamId");
            b.getJSONObject("status").put("lifeCycleStatus", "created");
        } else {
            requireStream(streamId);
            cd.put("boundStreamId", streamId).put("boundStreamLastUpdateTimeMs", now());
            b.getJSONObject("status").put("lifeCycleStatus", "ready");
        }
        return view(b, parts);
    }

    private void goLive(JSONObject b) throws JSONException {
        b.getJSONObject("status").put("lifeCycleStatus", "live").put("recordingStatus", "recording");
        b.getJSONObject("snippet").put("actualStartTime", now());
    }

    private JSONObject transition(Map<String, String> query) throws JSONException, ApiError {
        Set<String> parts = parts(query);
        String target = String.valueOf(query.get("broadcastStatus"));
        JSONObject b = requireBroadcast(query.get("id"));
        String current = lifeCycle(b);
        if (current.equals(target)) throw new ApiError(403, "redundantTransition", "The broadcast is already in the requested status.");
        boolean allowed;
        // The change of state is immediate, so a client here never sees the testStarting or
        // liveStarting steps that YouTube reports before a broadcast reaches testing or live; the
        // monitor stream is not checked either, though YouTube refuses a move to testing when it
        // is disabled.
        switch (target) {
            case "testing": allowed = current.equals("ready"); break;
            case "live": allowed = current.equals("ready") || current.equals("testing"); break;
            case "complete": allowed = current.equals("testing") || current.equals("live"); break;
            default: throw new ApiError(400, "invalidValue", "Invalid value for broadcastStatus: " + target);
        }
        if (!allowed) throw new ApiError(403, "invalidTransition", "The broadcast cannot move from " + current + " to " + target + ".");
        if (!target.equals("complete")) {
            JSONObject stream = streams.get(b.getJSONObject("contentDetails").optString("boundStreamId"));
            if (stream == null || !"active".equals(stream.getJSONObject("status").getString("streamStatus"))) {
                throw new ApiError(403, "errorStreamInactive", "The stream bound to the broadcast is not active.");
            }
        }
        if (target.equals("live")) {
            goLive(b);
        } else if (target.equals("testing")) {
            b.getJSONObject("status").put("lifeCycleStatus", "testing");
        } else {
            b.getJSONObject("status").put("lifeCycleStatus", "complete").put("recordingStatus", "recorded");
            b.getJSONObject("snippet").put("actualEndTime", now());
        }
        return view(b, parts);
    }

    /** The broadcast as a video: its snippet, statistics, contentDetails, fileDetails and live details. */
    private JSONObject video(JSONObject b) throws JSONException {
        String id = b.getString("id");
        JSONObject bs = b.getJSONObject("snippet");
        String life = lifeCycle(b);
        JSONObject stats = statistics.get(id);
        JSONObject snippet = new JSONObject().put("publishedAt", bs.getString("publishedAt")).put("channelId", channelId)
                .put("title", bs.getString("title")).put("description", bs.optString("description")).put("thumbnails", bs.get("thumbnails"))
                .put("channelTitle", ACCOUNT_NAME).put("categoryId", b.optString("categoryId", "22"))
                .put("liveBroadcastContent", life.equals("live") ? "live" : life.equals("complete") ? "none" : "upcoming");
        if (b.has("tags")) snippet.put("tags", b.get("tags"));
        long seconds = 0;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            if (bs.has("actualStartTime")) {
                long start = f.parse(bs.getString("actualStartTime")).getTime();
                long end = bs.has("actualEndTime") ? f.parse(bs.getString("actualEndTime")).getTime() : start;
                seconds = (end - start) / 1000;
            }
        } catch (java.text.ParseException e) {
            throw new JSONException(e.toString());
        }
        JSONObject live = new JSONObject().put("scheduledStartTime", bs.getString("scheduledStartTime"));
        if (bs.has("actualStartTime")) live.put("actualStartTime", bs.getString("actualStartTime"));
        if (bs.has("actualEndTime")) live.put("actualEndTime", bs.getString("actualEndTime"));
        if (life.equals("live")) live.put("concurrentViewers", String.valueOf(stats.getInt("concurrent")));
        if (!life.equals("complete")) live.put("activeLiveChatId", bs.getString("liveChatId"));
        // Unlike YouTube's video resource, duration puts every whole minute under M with no hours
        // part (3725 seconds gives PT62M5S, where YouTube gives PT1H2M5S), and commentCount is the
        // number of live chat messages rather than of comments.
        return new JSONObject().put("kind", "youtube#video").put("etag", randomString(27)).put("id", id).put("snippet", snippet)
                .put("statistics", new JSONObject().put("viewCount", stats.getString("viewCount")).put("likeCount", stats.getString("likeCount"))
                        .put("dislikeCount", stats.getString("dislikeCount")).put("favoriteCount", "0")
                        .put("commentCount", String.valueOf(chats.containsKey(bs.getString("liveChatId")) ? chats.get(bs.getString("liveChatId")).size() : 0)))
                .put("contentDetails", new JSONObject().put("duration", life.equals("complete") ? "PT" + (seconds / 60) + "M" + (seconds % 60) + "S" : "P0D")
                        .put("dimension", "2d").put("definition", "hd").put("caption", "false").put("licensedContent", false).put("projection", "rectangular"))
                .put("fileDetails", new JSONObject().put("fileSize", String.valueOf(seconds * 250000L)).put("fileType", "video"))
                .put("liveStreamingDetails", live);
    }

    private JSONObject listVideos(Map<String, String> query) throws JSONException, ApiError {
        Set<String> parts = parts(query);
        if (!query.containsKey("id")) throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: id, chart, myRating");
        List<JSONObject> all = new ArrayList<>();
        for (String id : query.get("id").split(",")) if (broadcasts.containsKey(id)) all.add(video(broadcasts.get(id)));
        return listResponse("youtube#videoListResponse", all, parts, query, 5);
    }

    private JSONObject updateVideo(Map<String, String> query, JSONObject in) throws JSONException, ApiError {
        Set<String> parts = parts(query);
        String id = in.optString("id", null);
        if (id == null || !broadcasts.containsKey(id)) throw new ApiError(404, "videoNotFound", "The video that you are trying to update cannot be found.");
        JSONObject b = broadcasts.get(id);
        // Only the snippet part is written; any other part named in the request is accepted but
        // left as it was, while YouTube's videos.update writes every part it is given, such as
        // status.
        if (parts.contains("snippet")) {
            JSONObject s = in.optJSONObject("snippet");
            if (s == null || s.optString("title").isEmpty()) throw new ApiError(400, "invalidTitle", "The request metadata specifies an invalid or empty video title.");
            String category = s.optString("categoryId");
            boolean known = false;
            for (String[] c : CATEGORIES) known |= c[0].equals(category) && !NOT_ASSIGNABLE.contains(category);
            if (!known) throw new ApiError(400, "invalidCategoryId", "The snippet.categoryId property specifies an invalid category ID.");
            b.put("categoryId", category);
            b.getJSONObject("snippet").put("title", s.getString("title")).put("description", s.optString("description"));
            if (s.has("tags")) b.put("tags", s.getJSONArray("tags"));
            else b.remove("tags");
        }
        return view(video(b), parts);
    }

    private void addChatMessage(String liveChatId, String authorChannelId, String author, boolean owner, String text) throws JSONException {
        List<JSONObject> chat = chats.get(liveChatId);
        if (chat == null) throw new IllegalArgumentException("no live chat " + liveChatId);
        chat.add(new JSONObject().put("kind", "youtube#liveChatMessage").put("etag", randomString(27)).put("id", "LCC." + randomString(30))
                .put("snippet", new JSONObject().put("type", "textMessageEvent").put("liveChatId", liveChatId)
                        .put("authorChannelId", authorChannelId).put("publishedAt", now()).put("hasDisplayContent", true)
                        .put("displayMessage", text).put("textMessageDetails", new JSONObject().put("messageText", text)))
                .put("authorDetails", new JSONObject().put("channelId", authorChannelId).put("channelUrl", "http://www.youtube.com/channel/" + authorChannelId)
                        .put("displayName", author).put("profileImageUrl", baseUrl() + "standin/photo.png").put("isVerified", false)
                        .put("isChatOwner", owner).put("isChatSponsor", false).put("isChatModerator", false)));
    }

    /** The chat's state: ended once its broadcast has completed. */
    private void requireOpenChat(String liveChatId) throws JSONException, ApiError {
        if (liveChatId == null || !chats.containsKey(liveChatId)) throw new ApiError(404, "liveChatNotFound", "The live chat that you are trying to retrieve cannot be found.");
        for (JSONObject b : broadcasts.values()) {
            if (liveChatId.equals(b.getJSONObject("snippet").getString("liveChatId")) && lifeCycle(b).equals("complete")) {
                throw new ApiError(403, "liveChatEnded", "The specified live chat is no longer live.");
            }
        }
    }

    private JSONObject listChat(Map<String, String> query) throws JSONException, ApiError {
        Set<String> parts = parts(query);
        String liveChatId = query.get("liveChatId");
        requireOpenChat(liveChatId);
        List<JSONObject> chat = chats.get(liveChatId);
        int start = 0;
        if (query.containsKey("pageToken") && !query.get("pageToken").isEmpty()) { // an empty token is the first page
            try {
                start = Integer.parseInt(new String(android.util.Base64.decode(query.get("pageToken"), 0), "UTF-8"));
            } catch (Exception e) {
                throw new ApiError(400, "pageTokenInvalid", "The page token is invalid.");
            }
        }
        // maxResults is not range-checked: YouTube accepts only 200 to 2000 for live chat
        // messages, while any number is taken here; for example, 0 gives an empty page whose
        // nextPageToken repeats the start.
        int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 500;
        int end = Math.min(chat.size(), start + max);
        JSONArray items = new JSONArray();
        for (int i = start; i < end; i++) items.put(view(chat.get(i), parts));
        // The next page starts after the last message given, so polling with it returns only new ones.
        return new JSONObject().put("kind", "youtube#liveChatMessageListResponse").put("etag", randomString(27))
                .put("pollingIntervalMillis", 2000).put("nextPageToken", pageToken(end))
                .put("pageInfo", new JSONObject().put("totalResults", chat.size()).put("resultsPerPage", items.length())).put("items", items);
    }

    private JSONObject insertChat(Map<String, String> query, JSONObject in) throws JSONException, ApiError {
        Set<String> parts = parts(query);
        JSONObject s = in.optJSONObject("snippet");
        String liveChatId = s == null ? null : s.optString("liveChatId", null);
        if (liveChatId == null) throw new ApiError(400, "liveChatIdRequired", "You must specify the liveChatId.");
        requireOpenChat(liveChatId);
        JSONObject details = s.optJSONObject("textMessageDetails");
        String text = details == null ? "" : details.optString("messageText");
        if (text.isEmpty()) throw new ApiError(400, "messageTextRequired", "You must specify the message text.");
        if (text.length() > 200) throw new ApiError(400, "messageTextInvalid", "The message text is too long.");
        addChatMessage(liveChatId, channelId, ACCOUNT_NAME, true, text);
        List<JSONObject> chat = chats.get(liveChatId);
        return view(chat.get(chat.size() - 1), parts);
    }
}
