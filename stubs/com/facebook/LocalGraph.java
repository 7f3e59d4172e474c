/* Stand-in for Facebook's login and Graph API servers, which can't be reached here. It keeps in
 * memory one Facebook user with a page, the tokens it has issued (the user's at login, each page's
 * in /me?fields=accounts), live videos with their videos, comments and likes, and answers the
 * Graph requests the app makes: GET /me, POST /{user or page}/live_videos, GET /{id} (fields),
 * GET /{id}/comments and /{id}/likes of a live video or its video (cursor paging),
 * POST /{id} end_live_video=true, DELETE /{id}.
 * A live video's stream URL is rtmp://127.0.0.1:<port>/live/<key> on the local RTMP server, the
 * port from the system property "mycaster.rtmp.port" (default 1935). Its status follows what that
 * server reports (streamPublished): UNPUBLISHED, LIVE while received, LIVE_STOPPED after, VOD once
 * ended. Viewers are played by the tests through comment(), like() and watch(). Pictures lie
 * under the setting "mycaster.facebook.graph", as the app's (the Google stand-in serves them). */
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class LocalGraph {
    public static final String USER_ID = "100000000000001";
    public static final String USER_NAME = "Test User";
    public static final String PAGE_ID = "200000000000001";
    public static final String PAGE_NAME = "Test Page";
    public static final String APP_ID = "000000000000000";

    private static final class Issued {
        final String ownerId;
        final Date expires;
        final Set<String> permissions;

        Issued(String ownerId, Date expires, Set<String> permissions) {
            this.ownerId = ownerId;
            this.expires = expires;
            this.permissions = permissions;
        }
    }

    private static final class Live {
        final String id;
        final String videoId;
        final String ownerId;
        final String streamKey;
        String status = "UNPUBLISHED";
        JSONObject fields = new JSONObject();
        long startedAt;
        long endedAt;
        int liveViews;
        final List<JSONObject> comments = new ArrayList<>();
        final List<JSONObject> likes = new ArrayList<>();

        Live(String id, String videoId, String ownerId, String streamKey) {
            this.id = id;
            this.videoId = videoId;
            this.ownerId = ownerId;
            this.streamKey = streamKey;
        }
    }

    private static final Map<String, Issued> tokens = new HashMap<>();
    private static final Map<String, JSONObject> profiles = new HashMap<>();
    private static final Map<String, String> pageTokens = new HashMap<>();
    private static final Map<String, Live> lives = new LinkedHashMap<>();
    private static final Map<String, JSONObject> comments = new HashMap<>();
    private static long nextId;

    static {
        reset();
    }

    private LocalGraph() {
    }

    /** Back to one user with one page and nothing else: no tokens, no live videos. */
    public static synchronized void reset() {
        tokens.clear();
        profiles.clear();
        pageTokens.clear();
        lives.clear();
        comments.clear();
        nextId = 300000000000001L;
        try {
            profiles.put(USER_ID, new JSONObject().put("id", USER_ID).put("name", USER_NAME).put("email", "test.user@example.com"));
            profiles.put(PAGE_ID, new JSONObject().put("id", PAGE_ID).put("name", PAGE_NAME).put("category", "Media"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String pageToken = newToken();
        pageTokens.put(PAGE_ID, pageToken);
        // The page token lasts 60 days here and exists before any login, whereas on Facebook a
        // page token obtained through a long-lived user token does not expire.
        tokens.put(pageToken, new Issued(PAGE_ID, new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)),
                new HashSet<>(Arrays.asList("publish_video", "pages_show_list"))));
    }

    private static String newToken() {
        return "EAA" + UUID.randomUUID().toString().replace("-", "");
    }

    private static String newId() {
        return String.valueOf(nextId++);
    }

    /** Issues the user's token with the asked permissions; it lasts 60 days. */
    public static synchronized AccessToken logIn(Collection<String> permissions) {
        Set<String> granted = new HashSet<>(permissions);
        granted.add("public_profile");
        String token = newToken();
        Date expires = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60));
        tokens.put(token, new Issued(USER_ID, expires, granted));
        return new AccessToken(token, APP_ID, USER_ID, granted, null, AccessTokenSource.WEB_VIEW, expires, new Date());
    }

    /** Ends the given token's validity now, as an expired or revoked session. */
    public static synchronized void expire(String token) {
        Issued issued = tokens.get(token);
        if (issued != null) tokens.put(token, new Issued(issued.ownerId, new Date(System.currentTimeMillis() - 1000), issued.permissions));
    }

    /** Called by the local RTMP server's hooks when a stream key starts or stops being received. */
    public static synchronized boolean streamPublished(String streamKey, boolean publishing) {
        for (Live live : lives.values()) {
            // the RTMP server names a stream by its key without the "?..." arguments
            boolean same = live.streamKey.equals(streamKey) || live.streamKey.startsWith(streamKey + "?");
            if (!same || live.status.equals("VOD")) continue;
            if (publishing) {
                live.status = "LIVE";
                if (live.startedAt == 0) live.startedAt = System.currentTimeMillis();
            } else if (live.status.equals("LIVE")) {
                live.status = "LIVE_STOPPED";
                live.endedAt = System.currentTimeMillis();
            }
            return true;
        }
        return false;
    }

    /** A viewer comments on a live video; returns the comment's id. */
    public static synchronized String comment(String liveVideoId, String viewerName, String message) {
        Live live = lives.get(liveVideoId);
        String id = live.videoId + "_" + newId();
        try {
            JSONObject c = new JSONObject().put("id", id).put("created_time", iso(System.currentTimeMillis()))
                    .put("message", message).put("from", new JSONObject().put("id", newId()).put("name", viewerName));
            live.comments.add(c);
            comments.put(id, c);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    public static synchronized void like(String liveVideoId, String viewerName) {
        try {
            lives.get(liveVideoId).likes.add(new JSONObject().put("id", newId()).put("name", viewerName));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void watch(String liveVideoId, int viewers) {
        lives.get(liveVideoId).liveViews = viewers;
    }

    private static String iso(long millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static GraphResponse error(GraphRequest request, int status, int code, String type, String message) {
        return new GraphResponse(request, null, new FacebookRequestError(status, code, type, message));
    }

    private static GraphResponse ok(GraphRequest request, JSONObject json) {
        return new GraphResponse(request, json, null);
    }

    private static GraphResponse unsupported(GraphRequest request, String method, String id) {
        return error(request, 400, 100, "GraphMethodException", "Unsupported " + method + " request. Object with ID '" + id
                + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.");
    }

    static synchronized GraphResponse handle(GraphRequest request) {
        AccessToken token = request.getAccessToken();
        Issued issued = token == null ? null : tokens.get(token.getToken());
        if (issued == null) {
            return error(request, 400, 190, "OAuthException", "Invalid OAuth access token.");
        }
        if (new Date().after(issued.expires)) {
            return error(request, 400, 190, "OAuthException", "Error validating access token: Session has expired.");
        }
        String path = request.getGraphPath() == null ? "" : request.getGraphPath();
        while (path.startsWith("/")) path = path.substring(1);
        String[] parts = path.split("/");
        String id = parts[0].equals("me") ? issued.ownerId : parts[0];
        String edge = parts.length > 1 ? parts[1] : null;
        Bundle params = request.getParameters();
        HttpMethod method = request.getHttpMethod();
        try {
            if (edge == null) {
                if (method == HttpMethod.GET) return getNode(request, issued, id, params);
                if (method == HttpMethod.DELETE) return deleteNode(request, issued, id);
                return postNode(request, issued, id, params);
            }
            if (edge.equals("live_videos") && method == HttpMethod.POST) return createLive(request, issued, id, params);
            if ((edge.equals("comments") || edge.equals("likes")) && method == HttpMethod.GET) {
                Live live = lives.containsKey(id) ? lives.get(id) : liveOfVideo(id); // a video's edges are its live video's
                if (live == null) return unsupported(request, "get", id);
                return page(request, edge.equals("comments") ? live.comments : live.likes, params);
            }
            return unsupported(request, method.name().toLowerCase(), id);
        } catch (JSONException e) {
            return error(request, 500, 1, "GraphMethodException", "An unknown error has occurred.");
        }
    }

    private static Set<String> fields(Bundle params) {
        String f = params.getString("fields");
        if (f == null || f.trim().isEmpty()) return null;
        Set<String> set = new HashSet<>();
        for (String s : f.split(",")) set.add(s.trim());
        return set;
    }

    private static JSONObject pick(JSONObject all, Set<String> fields) throws JSONException {
        JSONObject out = new JSONObject();
        for (java.util.Iterator<String> it = all.keys(); it.hasNext(); ) {
            String k = it.next();
            if (fields == null || fields.contains(k) || k.equals("id")) out.put(k, all.get(k));
        }
        return out;
    }

    /** The live video whose video has this id, or null. */
    private static Live liveOfVideo(String videoId) {
        for (Live l : lives.values()) if (l.videoId.equals(videoId)) return l;
        return null;
    }

    private static GraphResponse getNode(GraphRequest request, Issued issued, String id, Bundle params) throws JSONException {
        Set<String> fields = fields(params);
        JSONObject profile = profiles.get(id);
        if (profile != null) {
            JSONObject all = new JSONObject(profile.toString());
            // The user's own token gets the email and the accounts list whatever permissions it
            // holds, whereas the Graph API gives email only with the email permission and pages
            // only with a pages permission.
            if (id.equals(USER_ID) && issued.ownerId.equals(USER_ID)) {
                JSONArray data = new JSONArray();
                for (Map.Entry<String, String> e : pageTokens.entrySet()) {
                    JSONObject page = profiles.get(e.getKey());
                    data.put(new JSONObject().put("id", e.getKey()).put("name", page.getString("name"))
                            .put("category", page.optString("category")).put("access_token", e.getValue()));
                }
                all.put("accounts", new JSONObject().put("data", data));
            } else {
                all.remove("email");
            }
            return ok(request, pick(all, fields == null ? new HashSet<>(Arrays.asList("id", "name")) : fields));
        }
        Live live = lives.get(id);
        if (live != null) {
            JSONObject all = new JSONObject(live.fields.toString()).put("status", live.status).put("live_views", live.liveViews)
                    .put("live_encoders", new JSONArray()).put("video", new JSONObject().put("id", live.videoId));
            return ok(request, pick(all, fields));
        }
        Live l = liveOfVideo(id);
        if (l != null) {
            long end = l.endedAt != 0 ? l.endedAt : System.currentTimeMillis();
            JSONObject all = new JSONObject().put("id", id)
                    .put("length", l.startedAt == 0 ? 0.0 : (end - l.startedAt) / 1000.0)
                    .put("picture", System.getProperty("mycaster.facebook.graph", "https://graph.facebook.com/") + id + "/picture")
                    .put("permalink_url", "/" + l.ownerId + "/videos/" + id + "/")
                    .put("status", new JSONObject().put("video_status", l.status.equals("VOD") ? "ready" : "processing"));
            return ok(request, pick(all, fields));
        }
        JSONObject comment = comments.get(id);
        if (comment != null) return ok(request, pick(comment, fields));
        return unsupported(request, "get", id);
    }

    private static GraphResponse createLive(GraphRequest request, Issued issued, String id, Bundle params) throws JSONException {
        if (!profiles.containsKey(id)) return unsupported(request, "post", id);
        if (!issued.ownerId.equals(id) || !issued.permissions.contains("publish_video")) {
            return error(request, 403, 200, "OAuthException", "(#200) Requires either publish_video permission, or manage_pages and publish_pages as an admin with sufficient administrative permission");
        }
        String privacy = params.getString("privacy");
        if (privacy != null) {
            String value;
            try {
                value = new JSONObject(privacy).getString("value");
            } catch (JSONException e) {
                value = "";
            }
            if (!Arrays.asList("EVERYONE", "ALL_FRIENDS", "FRIENDS_OF_FRIENDS", "SELF").contains(value)) {
                return error(request, 400, 100, "OAuthException", "(#100) Invalid privacy value: " + privacy);
            }
        }
        String liveId = newId();
        String key = "FB-" + liveId + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        Live live = new Live(liveId, newId(), id, key);
        String url = "rtmp://127.0.0.1:" + System.getProperty("mycaster.rtmp.port", "1935") + "/live/" + key;
        live.fields.put("id", liveId).put("title", params.getString("title", "")).put("description", params.getString("description", ""))
                .put("stream_url", url).put("secure_stream_url", url)
                .put("permalink_url", "/" + id + "/videos/" + live.videoId + "/").put("creation_time", iso(System.currentTimeMillis()));
        lives.put(liveId, live);
        return ok(request, new JSONObject().put("id", liveId).put("stream_url", url).put("secure_stream_url", url));
    }

    private static GraphResponse postNode(GraphRequest request, Issued issued, String id, Bundle params) throws JSONException {
        Live live = lives.get(id);
        if (live == null) return unsupported(request, "post", id);
        if (!live.ownerId.equals(issued.ownerId)) return error(request, 403, 200, "OAuthException", "(#200) Permissions error");
        if (params.containsKey("end_live_video")) {
            if (!live.status.equals("VOD")) {
                if (live.endedAt == 0 && live.startedAt != 0) live.endedAt = System.currentTimeMillis();
                live.status = "VOD";
            }
            return ok(request, new JSONObject().put("id", id));
        }
        for (String k : Arrays.asList("title", "description")) {
            if (params.containsKey(k)) live.fields.put(k, params.getString(k));
        }
        return ok(request, new JSONObject().put("success", true));
    }

    private static GraphResponse deleteNode(GraphRequest request, Issued issued, String id) throws JSONException {
        Live live = lives.get(id);
        if (live == null) return unsupported(request, "delete", id);
        if (!live.ownerId.equals(issued.ownerId)) return error(request, 403, 200, "OAuthException", "(#200) Permissions error");
        lives.remove(id);
        for (JSONObject c : live.comments) comments.remove(c.getString("id"));
        return ok(request, new JSONObject().put("success", true));
    }

    private static GraphResponse page(GraphRequest request, List<JSONObject> items, Bundle params) throws JSONException {
        int start = 0;
        String after = params.getString("after");
        if (after != null) {
            try {
                start = Integer.parseInt(new String(android.util.Base64.decode(after, android.util.Base64.NO_WRAP), "UTF-8"));
            } catch (Exception e) {
                return error(request, 400, 100, "OAuthException", "(#100) The after cursor is invalid");
            }
        }
        int limit = 25;
        try {
            limit = Integer.parseInt(params.getString("limit", "25"));
        } catch (NumberFormatException ignored) {
        }
        Set<String> fields = fields(params);
        JSONArray data = new JSONArray();
        int end = Math.min(items.size(), start + limit);
        for (int i = start; i < end; i++) data.put(pick(items.get(i), fields == null || fields.contains("data") ? null : fields));
        JSONObject out = new JSONObject().put("data", data);
        if (end > start) {
            JSONObject cursors = new JSONObject().put("before", cursor(start)).put("after", cursor(end));
            out.put("paging", new JSONObject().put("cursors", cursors));
        }
        return ok(request, out);
    }

    private static String cursor(int index) {
        try {
            return android.util.Base64.encodeToString(String.valueOf(index).getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
