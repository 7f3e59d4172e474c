/*
 * Wraps the YouTube Data API calls a live-streaming app needs. It creates and reads ingestion
 * streams; creates, updates, binds, transitions, completes and deletes broadcasts; and reads video
 * statistics, details, chat ids and categories. No method throws to its caller: each catches every
 * Throwable and reports failure through a returned holder (BroadcastState, BroadcastStatusState,
 * LiveStreamPage, ValueHolder) or a null or false result, and API error bodies are turned into an
 * ErrorType by toErrorStatus. Most read and create methods build a client from the stored access
 * token when given null, but createBroadcast and the update, bind, delete and category methods
 * need a ready client. The update methods and setAutoStart change the broadcast already held in a
 * BroadcastState, so a create or fetch call must fill it first, and all clients share the static
 * JSON factory and HTTP transport.
 */
package com.altetia.mycasterpro.youtube;

import android.util.Log;

import com.altetia.mycasterpro.model.StreamStats;
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamContentDetails;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.LiveStreamStatus;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeClient {
    private static String LOG_TAG = "YouTubeApi";
    private static String LATENCY_NORMAL = "normal";
    private static String LATENCY_LOW = "low";
    private static String LATENCY_ULTRA_LOW = "ultraLow";
    /**
     * Global instance of the JSON factory.
     */
    public static final JsonFactory JSON_FACTORY = new JacksonFactory();

    /**
     * Global instance of the HTTP transport.
     */
    public static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    private static Object lock = new Object();

    /**
     * Builds a client whose credential holds only the access token read from preferences, aimed at
     * the root URL given by GoogleHosts; each method below that receives a null client repeats
     * these same steps inline.
     */
    public static YouTube buildYouTubeClient() {
        // With no stored token the default is the empty string, so building never fails here; any
        // problem with the token only surfaces when a request executes.
        String access_token = PreferenceHelper.getString2("access_token", "");
        GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);
        return new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                .setRootUrl(GoogleHosts.rootUrl())
                .setApplicationName("youtube-cmdline-createbroadcast-sample").build();
    }

    // Maps the reason of the first error in the JSON body of the response to an ErrorType.
    private static ErrorType toErrorStatus(GoogleJsonResponseException exception, boolean checkStreamInUse) {

        ErrorType status = null;
        try {
            // The message may carry text before the JSON error body, so parsing starts at the
            // first '{'. A message with no '{' makes indexOf return -1 and substring throw, and a
            // null message throws as well; both land in the Throwable branch as SERVER_ERROR.
            String jsonResponse = exception.getMessage().substring(exception.getMessage().indexOf("{"));

            JSONObject jsonObject = new JSONObject(jsonResponse);
            // The value is discarded, but the lookup still requires a numeric code field; a body
            // without one throws JSONException and maps to SERVER_ERROR.
            jsonObject.getInt("code");

            JSONArray errorArray = jsonObject.getJSONArray("errors");

            // Only the reason of the first entry in errors decides the result and later entries
            // are ignored; an empty errors array throws JSONException, giving SERVER_ERROR.
            String reason = errorArray.getJSONObject(0).getString("reason");
            LogUtils.logDebug(LOG_TAG, "createBroadcast: ["+reason+"]");

            // Example: a body whose first reason is "authError" yields YOUTUBE_AUTH_ERROR, while
            // any reason not listed here falls to default and yields SERVER_ERROR.
            switch (reason) {
                case "liveStreamingNotEnabled":
                    status = ErrorType.LIVE_STREAMING_NOT_ENABLED;
                    break;
                case "livePermissionBlocked":
                    status = ErrorType.LIVE_PERMISSION_BLOCKED;
                    break;
                case "authError":
                    status = ErrorType.YOUTUBE_AUTH_ERROR;
                    break;
                case "insufficientLivePermissions":
                    // The same reason maps two ways. Callers passing true (the broadcast reads,
                    // the default-broadcast lookup, broadcast listing, the two broadcast updates
                    // and setAutoStart) get STREAM_NOW_IN_USE. Stream and broadcast creation,
                    // binding, transitions, deletion and the video calls pass false and get
                    // INSUFFICIENT_LIVE_PERMISSIONS.
                    if (checkStreamInUse) {
                        status = ErrorType.STREAM_NOW_IN_USE;
                    } else
                        status = ErrorType.INSUFFICIENT_LIVE_PERMISSIONS;
                    break;
                default:
                    status = ErrorType.SERVER_ERROR;
            }

        } catch (JSONException e1) {
            LogUtils.logError(LOG_TAG, "JSONException:" + Log.getStackTraceString(e1));
            status = ErrorType.SERVER_ERROR;
        } catch (Throwable e2) {
            status = ErrorType.SERVER_ERROR;
        } finally {
            // Returning from finally means the result never depends on which branch ran and also
            // discards anything thrown from a catch block; status is never null here, so every
            // caller gets a real ErrorType.
            status = status == null ? ErrorType.SERVER_ERROR : status;
            return status;
        }


    }

    /**
     * Result of the stream and broadcast calls, holding the broadcast, the created or bound
     * stream, the composed RTMP URL and an ErrorType. One instance is often passed through several
     * calls, such as stream creation, a broadcast update, setAutoStart and bind, each adding to it
     * or setting status on failure.
     */
    public static class BroadcastState {
        private LiveBroadcast broadcast;
        /**
         * Null until a call fails. A failed call sets it but leaves fields filled by earlier calls
         * in place, and no method here resets it to null after a later success.
         */
        private ErrorType status;
        private LiveStream liveStream;

        /**
         * Starts empty rather than null, so getRtmpUrl returns "" until a stream has been created
         * or fetched into this state.
         */
        private String rtmpUrl = "";

        public LiveBroadcast getBroadcast() {
            return broadcast;
        }

        public void setBroadcast(LiveBroadcast broadcast) {
            this.broadcast = broadcast;
        }

        public ErrorType getStatus() {
            return this.status;
        }

        public void setStatus(ErrorType status) {
            this.status = status;
        }

        public LiveStream getLiveStream() {
            return this.liveStream;
        }

        public void setLiveStream(LiveStream liveStream) {
            this.liveStream = liveStream;
        }

        public String getRtmpUrl() {
            return this.rtmpUrl;
        }

        public void setRtmpUrl(String rtmpUrl) {
            this.rtmpUrl = rtmpUrl;
            // The last path segment is the stream key, so it is masked in the log.
            LogUtils.logDebug(LOG_TAG, "RtmpUrl=" + (rtmpUrl == null ? null
                    : rtmpUrl.substring(0, rtmpUrl.lastIndexOf('/') + 1) + "***"));
        }

        /**
         * Synchronized on this state together with setBroadcastStatus, so replacing the status and
         * reading it don't interleave. Returns null when no broadcast is held, when it has no
         * status part, or on any other error, so null doesn't tell these cases apart.
         */
        synchronized public String getLifeCycleStatus() {
            String status = null;
            try {
                if (broadcast != null)
                    status = broadcast.getStatus().getLifeCycleStatus();
            } catch (NullPointerException e) {
                status = null;
                LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            } catch (Throwable error) {
                status = null;
            } finally {
                return status;
            }
        }

        /**
         * Replaces the status part of the held broadcast in memory only; nothing is sent to the
         * API. Returns false and changes nothing when no broadcast is held.
         */
        synchronized public boolean setBroadcastStatus(LiveBroadcastStatus broadcastStatus) {
            boolean status = false;
            try {
                if (this.broadcast != null) {
                    this.broadcast.setStatus(broadcastStatus);
                    status = true;
                }

            } catch (NullPointerException e) {
                status = false;
                LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            } catch (Throwable e) {
                status = false;
            } finally {
                return status;
            }
        }


    }

    /**
     * Result of fetchBroadcastStatus: either the broadcast's status part, or an ErrorType when the
     * read failed.
     */
    public static class BroadcastStatusState {
        private LiveBroadcastStatus broadcastStatus;
        private ErrorType status;

        public LiveBroadcastStatus getBroadcastStatus() {
            return this.broadcastStatus;
        }

        public void setBroadcastStatus(LiveBroadcastStatus broadcastStatus) {
            this.broadcastStatus = broadcastStatus;
        }

        public ErrorType getStatus() {
            return this.status;
        }

        public void setStatus(ErrorType status) {
            this.status = status;
        }

        /**
         * Returns the same value as getStatus, under the error name.
         */
        public ErrorType getError() {
            return getStatus();
        }
    }

    

    /**
     * Creates a reusable RTMP ingestion stream and stores it and its URL in state. On success
     * state.status is left as it was. On failure it gets an ErrorType: API errors are mapped by
     * toErrorStatus, and every other failure, including a missing ingestion address, becomes
     * NETWORK_ERROR. The same state object is always returned.
     */
    public static BroadcastState createReusableLiveStream(BroadcastState state, YouTube youtube) {
        try {
            // A null client is replaced by one built from the stored access token, the same steps
            // as buildYouTubeClient.
            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }

            LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
            streamSnippet.setTitle("myCasterLiveStream");

            // Define the CdnSettings object, which contains information
            // about the stream that the broadcaster is sending.
            CdnSettings cdnSettings = new CdnSettings();
            // The stream is declared with variable resolution and frame rate rather than fixed
            // values, and with RTMP ingestion, which the URL composed below is for.
            cdnSettings.setResolution("variable");
            cdnSettings.setIngestionType("rtmp");
            cdnSettings.setFrameRate("variable");

            LiveStreamContentDetails contentDetails = new LiveStreamContentDetails();
            // Marking the stream reusable is the only difference from createLiveStream.
            contentDetails.setIsReusable(true);

            LiveStream liveStream = new LiveStream();


            liveStream.setKind("youtube#liveStream");

            liveStream.setSnippet(streamSnippet);
            liveStream.setCdn(cdnSettings);
            liveStream.setContentDetails(contentDetails);

            // The part list names snippet, cdn and contentDetails; the cdn section of the response
            // is where the ingestion address and stream name are read from.
            YouTube.LiveStreams.Insert liveStreamInsert =
                    youtube.liveStreams().insert("snippet,cdn,contentDetails", liveStream);
            LiveStream returnedStream = liveStreamInsert.execute();

            if (returnedStream == null) throw new Exception("Error creating a live stream");

            // Both the address and the stream name must be non-empty, and either one empty throws,
            // leaving NETWORK_ERROR in state. A response without cdn or ingestion info throws
            // NullPointerException here and ends the same way.
            if(returnedStream.getCdn().getIngestionInfo().getIngestionAddress().isEmpty() || returnedStream.getCdn().getIngestionInfo().getStreamName().isEmpty()) {
                throw new Exception("unknown stream URL");
            }
            state.setLiveStream(returnedStream);
            // The URL is the ingestion address, a slash, then the stream name, so address A and
            // name K give A/K; setRtmpUrl logs it with that last segment masked.
            state.setRtmpUrl(returnedStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" + returnedStream.getCdn().getIngestionInfo().getStreamName());

        } catch (GoogleJsonResponseException e) {
            // This catch must precede the IOException one because GoogleJsonResponseException is a
            // subclass of IOException; reordering would send every API error body down the
            // NETWORK_ERROR path.
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(toErrorStatus(e, false));
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Exception e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Throwable t) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } finally {
            // Returning from finally hands back state on every path, even if a catch body itself
            // throws; the other state-returning methods follow the same pattern.
            return state;
        }
    }

    /**
     * Same as createReusableLiveStream except that the stream is marked not reusable; results and
     * failures land in state the same way.
     */
    public static BroadcastState createLiveStream(BroadcastState state, YouTube youtube) {
        try {
            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }

            LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
            streamSnippet.setTitle("myCasterLiveStream");

            // Define the CdnSettings object, which contains information
            // about the stream that the broadcaster is sending.
            CdnSettings cdnSettings = new CdnSettings();
            cdnSettings.setResolution("variable");
            cdnSettings.setIngestionType("rtmp");
            cdnSettings.setFrameRate("variable");

            LiveStreamContentDetails contentDetails = new LiveStreamContentDetails();
            contentDetails.setIsReusable(false);

            LiveStream liveStream = new LiveStream();


            liveStream.setKind("youtube#liveStream");

            liveStream.setSnippet(streamSnippet);
            liveStream.setCdn(cdnSettings);
            liveStream.setContentDetails(contentDetails);

            YouTube.LiveStreams.Insert liveStreamInsert =
                    youtube.liveStreams().insert("snippet,cdn,contentDetails", liveStream);
            LiveStream returnedStream = liveStreamInsert.execute();

            if (returnedStream == null) throw new Exception("Error creating a live stream");

            if(returnedStream.getCdn().getIngestionInfo().getIngestionAddress().isEmpty() || returnedStream.getCdn().getIngestionInfo().getStreamName().isEmpty()) {
                throw new Exception("unknown stream URL");
            }
            state.setLiveStream(returnedStream);
            state.setRtmpUrl(returnedStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" + returnedStream.getCdn().getIngestionInfo().getStreamName());

        } catch (GoogleJsonResponseException e) {

            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(toErrorStatus(e, false));
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Exception e) {

            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Throwable t) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } finally {
            return state;
        }


    }

    /**
     * Looks up a stream by id and stores it and its RTMP URL in state. An unknown id is not
     * treated as an exception: it sets YOUTUBE_LIVE_STREAM_NOT_FOUND and leaves the stream and URL
     * untouched.
     */
    public static BroadcastState fetchLiveStream(BroadcastState state, YouTube youtube, String streamId) {
        try {

            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }

            // Only id and cdn are requested, so the stored LiveStream carries no snippet or status
            // part.
            YouTube.LiveStreams.List liveStreamRequest = youtube.liveStreams().list("id,cdn");

            liveStreamRequest.setId(streamId);
            LiveStreamListResponse returnedStreamList = liveStreamRequest.execute();
            List<LiveStream> streamList = returnedStreamList.getItems();
            if (streamList.isEmpty()) {
                state.setStatus(ErrorType.YOUTUBE_LIVE_STREAM_NOT_FOUND);
            }
            else {
                LiveStream stream = streamList.get(0);
                if (stream.getCdn().getIngestionInfo().getIngestionAddress().isEmpty() || stream.getCdn().getIngestionInfo().getStreamName().isEmpty()) {
                    throw new Exception("unknown stream URL");
                }
                state.setLiveStream(stream);
                state.setRtmpUrl(stream.getCdn().getIngestionInfo().getIngestionAddress() + "/" + stream.getCdn().getIngestionInfo().getStreamName());

            }
        } catch (GoogleJsonResponseException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(toErrorStatus(e, false));
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Exception e) {

            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Throwable t) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } finally {
            return state;
        }


    }

    /**
     * One page of the caller's streams, used as both request and result. The caller sets
     * maxResults, and listMyLiveStreams fills items, status and the next-page token, which the
     * next call then reuses as input to fetch that page.
     */
    public static class LiveStreamPage {
        public int maxResults;
        public List<LiveStream> items;
        public String pageToken;
        /**
         * Null unless a fetch failed or found no streams; like BroadcastState's status, a later
         * success never clears it.
         */
        public ErrorType status;

        /**
         * A new page starts with no items and no token, so the first call fetches the first page.
         */
        public LiveStreamPage(int maxResults) {
            this.maxResults = maxResults;
            this.items = null;
            this.pageToken = null;
        }
    }

    /**
     * Fetches one page of the signed-in account's streams into livestreamPage and returns that
     * same object. Call it again with the same page object while pageToken is non-null to walk all
     * pages; each non-empty result replaces items.
     */
    public static LiveStreamPage listMyLiveStreams(YouTube youtube, LiveStreamPage livestreamPage) {
        try {

            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }

            YouTube.LiveStreams.List liveStreamRequest = youtube.liveStreams().list("id,snippet");

            liveStreamRequest.setMine(true);
            liveStreamRequest.setMaxResults((long) livestreamPage.maxResults);
            // A null token requests the first page.
            if (livestreamPage.pageToken != null)
                liveStreamRequest.setPageToken(livestreamPage.pageToken);

            LiveStreamListResponse returnedStreamList = liveStreamRequest.execute();

            List<LiveStream> streamList = returnedStreamList.getItems();
            // An empty page sets YOUTUBE_LIVE_STREAM_NOT_FOUND and leaves the items and pageToken
            // from any previous call in place.
            if (streamList.isEmpty()) {
                livestreamPage.status = ErrorType.YOUTUBE_LIVE_STREAM_NOT_FOUND;
            } else {
                Integer totalResults;
                try {
                    totalResults = returnedStreamList.getPageInfo().getTotalResults();
                    // The next token is kept only when the account's total reaches the page size.
                    // Example: with maxResults 10, totalResults 25 keeps the token and
                    // totalResults 7 sets it to null, ending paging. Since the overall total is
                    // compared, not the number remaining, the response's own next token, possibly
                    // null, still decides when paging ends for larger totals.
                    if (totalResults >= livestreamPage.maxResults)
                        livestreamPage.pageToken = returnedStreamList.getNextPageToken();
                    else
                        livestreamPage.pageToken = null;
                } catch (Exception e) {
                    // Missing page info or a null total throws while unboxing or dereferencing.
                    // Paging then stops with a null token, but the items are still stored below.
                    livestreamPage.pageToken = null;
                    LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
                }
                livestreamPage.items = streamList;


            }
        } catch (GoogleJsonResponseException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            livestreamPage.status = toErrorStatus(e, false);
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            livestreamPage.status = ErrorType.NETWORK_ERROR;
        } catch (Exception e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            livestreamPage.status = ErrorType.NETWORK_ERROR;
        } catch (Throwable t) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
            livestreamPage.status = ErrorType.NETWORK_ERROR;
        } finally {
            return livestreamPage;
        }
    }


    /**
     * Returns the first channel of the signed-in account with its snippet part, or null when there
     * is none or any request fails; failures are logged.
     */
    public static Channel fetchChannel(YouTube youtube, ErrorType status) {
        try {
            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }

            YouTube.Channels.List channelsRequest = youtube.channels().list("snippet");

            channelsRequest.setMine(true);
            ChannelListResponse channels = channelsRequest.execute();

            // A null response or an empty item list gives null; when several channels come back
            // only the first is used.
            if (channels != null && channels.getItems().isEmpty() != true) {
                return channels.getItems().get(0);

            }
            return null;
        } catch (NullPointerException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            status = ErrorType.NETWORK_ERROR;
        } catch (GoogleJsonResponseException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            status = toErrorStatus(e, false);
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            status = ErrorType.NETWORK_ERROR;
        } catch (Exception e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            status = ErrorType.NETWORK_ERROR;
        } catch (Throwable t) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
            status = ErrorType.NETWORK_ERROR;
        }
        // Every failure path ends here, so null means either no channel or an error, and the
        // return value can't tell the two apart.
        return null;
    }

    /**
     * Returns the status part of the stream with the given id, or null when no stream matches or
     * any request fails. Failures are printed to standard error rather than logged through
     * LogUtils, and no ErrorType is returned.
     */
    public static LiveStreamStatus fetchStreamStatus(YouTube youtube, String streamId) {

        try {
            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }
            // Only the status part is requested, which holds the stream's state and health status.
            YouTube.LiveStreams.List liveStreamsRequest = youtube.liveStreams().list("status");

            liveStreamsRequest.setId(streamId);
            LiveStreamListResponse returnedStreamList = liveStreamsRequest.execute();
            List<LiveStream> streamList = returnedStreamList.getItems();

            if (streamList.isEmpty()) {
                LogUtils.logDebug(LOG_TAG,"streamList.isEmpty");
            } else {
                // A stream without a health status, such as an idle one, logs null here.
                LogUtils.logDebug(LOG_TAG,"getStatus="+streamList.get(0).getStatus().getHealthStatus());
                return streamList.get(0).getStatus();
            }
        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
            toErrorStatus(e, false);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Reached on an empty list and on every failure.
        return null;
    }

    /**
     * On success the holder's value is the lifecycle String. On failure its error holds an
     * ErrorType.
     */
    public static ValueHolder fetchLifeCycleStatus(YouTube youtube, String broadcastId) {
        ValueHolder result = new ValueHolder();

        try {
            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }
            // Only the status part is requested, since the lifecycle value is all that is read.
            YouTube.LiveBroadcasts.List liveBroadcastRequest = youtube.liveBroadcasts().list("status");
            liveBroadcastRequest.setId(broadcastId);

            LiveBroadcastListResponse returnedBroadcastList = liveBroadcastRequest.execute();


            List<LiveBroadcast> broadcastList = returnedBroadcastList.getItems();
            if (broadcastList.isEmpty()) {
                // An unknown id is turned into an exception so that it reaches the generic
                // Exception catch and becomes YOUTUBE_LIVE_BROADCAST_NOT_FOUND.
                throw new Exception("Empty live broadcast");
            } else {

                LiveBroadcast broadcast = broadcastList.get(0);
                result.setValue(broadcast.getStatus().getLifeCycleStatus());

            }

        } catch (GoogleJsonResponseException e) {



            // True here, so an insufficientLivePermissions reason is reported as
            // STREAM_NOW_IN_USE. transitionBroadcast does this read first, so its callers see the
            // same mapping before any transition is tried.
            result.setErrorType(toErrorStatus(e, true));
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            result.setErrorType(ErrorType.NETWORK_ERROR);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (Exception e) {
            // Besides the empty-list case, this branch also catches runtime errors such as a
            // NullPointerException from a broadcast without a status part, and reports those as
            // not found too.
            result.setErrorType(ErrorType.YOUTUBE_LIVE_BROADCAST_NOT_FOUND);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (Throwable t) {
            // Only errors that aren't Exceptions reach this branch.
            result.setErrorType(ErrorType.SERVER_ERROR);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
        } finally {
            return result;
        }
    }

    /**
     * Same request and error mapping as fetchLifeCycleStatus, but it returns the whole status
     * part, lifecycle and privacy included, in a BroadcastStatusState instead of only the
     * lifecycle string.
     */
    public static BroadcastStatusState fetchBroadcastStatus(YouTube youtube, String broadcastId) {
        BroadcastStatusState result = new BroadcastStatusState();

        try {
            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }
            YouTube.LiveBroadcasts.List liveBroadcastRequest = youtube.liveBroadcasts().list("status");
            liveBroadcastRequest.setId(broadcastId);

            LiveBroadcastListResponse returnedBroadcastList = liveBroadcastRequest.execute();


            List<LiveBroadcast> broadcastList = returnedBroadcastList.getItems();
            if (broadcastList.isEmpty()) {
                throw new Exception("Empty live broadcast");
            } else {

                LiveBroadcast broadcast = broadcastList.get(0);
                result.setBroadcastStatus(broadcast.getStatus());

            }

        } catch (GoogleJsonResponseException e) {

            result.setStatus(toErrorStatus(e, true));
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            result.setStatus(ErrorType.NETWORK_ERROR);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (Exception e) {
            result.setStatus(ErrorType.YOUTUBE_LIVE_BROADCAST_NOT_FOUND);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (Throwable t) {
            result.setStatus(ErrorType.SERVER_ERROR);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
        } finally {
            return result;
        }
    }

    /**
     * Reads one broadcast with its id, status, snippet and contentDetails parts into a new
     * BroadcastState, the same parts that the update methods and setAutoStart send back. No stream
     * or RTMP URL is filled, and failures map as in fetchLifeCycleStatus.
     */
    public static BroadcastState fetchBroadcast(YouTube youtube, String broadcastId) {
        BroadcastState result = new BroadcastState();

        try {
            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }
            YouTube.LiveBroadcasts.List liveBroadcastRequest = youtube.liveBroadcasts().list("id,status,snippet,contentDetails");

            liveBroadcastRequest.setId(broadcastId);
            LiveBroadcastListResponse returnedBroadcastList = liveBroadcastRequest.execute();


            List<LiveBroadcast> broadcastList = returnedBroadcastList.getItems();
            if (broadcastList.isEmpty()) {
                throw new Exception("Empty live broadcast");
            } else {

                LiveBroadcast broadcast = broadcastList.get(0);
                result.setBroadcast(broadcast);

            }

        } catch (GoogleJsonResponseException e) {

            result.setStatus(toErrorStatus(e, true));
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            result.setStatus(ErrorType.NETWORK_ERROR);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (Exception e) {
            result.setStatus(ErrorType.YOUTUBE_LIVE_BROADCAST_NOT_FOUND);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (Throwable t) {
            result.setStatus(ErrorType.SERVER_ERROR);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
        } finally {
            return result;
        }
    }
  
    /**
     * Finds the account's default persistent broadcast among those returned, reads the stream
     * bound to it, and fills the broadcast, stream and RTMP URL of a new state. When no returned
     * broadcast is marked default, the state comes back with nothing set and a null status, so
     * callers must check getBroadcast, not only getStatus.
     */
    public static BroadcastState findDefaultBroadcast(YouTube youtube) {
        BroadcastState result = new BroadcastState();

        try {
            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }
            YouTube.LiveBroadcasts.List liveBroadcastRequest = youtube.liveBroadcasts().list("id,snippet,contentDetails,status");

            // Only persistent broadcasts are listed here; listBroadcastsByStatus lists event
            // broadcasts.
            liveBroadcastRequest.setBroadcastType("persistent");
            liveBroadcastRequest.setMine(true);
            // A single page of at most 20 is read, so a default broadcast beyond the first 20
            // isn't found.
            liveBroadcastRequest.setMaxResults(20l);
            LiveBroadcastListResponse returnedBroadcastList = liveBroadcastRequest.execute();


            for (LiveBroadcast broadcast : returnedBroadcastList.getItems()) {

                // getIsDefaultBroadcast returns a Boolean; a null value throws while unboxing,
                // which ends the search with SERVER_ERROR.
                if (broadcast.getSnippet()
                        .getIsDefaultBroadcast()) {

                    // Only the cdn part is requested, since ingestion info is all that is read
                    // from the bound stream.
                    YouTube.LiveStreams.List liveStreamRequest = youtube.liveStreams().list("cdn");

                    // Look up the stream bound to the default broadcast.
                    liveStreamRequest.setId(broadcast.getContentDetails().getBoundStreamId());

                    LiveStreamListResponse returnedStreamList = liveStreamRequest.execute();
                    if (returnedStreamList != null) {
                        List<LiveStream> streamList = returnedStreamList.getItems();
                        if (streamList.isEmpty()) {
                            throw new Exception("fail to get live stream list");
                        } else {

                            // This is the same non-empty check as in stream creation, but here it
                            // ends in SERVER_ERROR through the generic Exception branch.
                            if (streamList.get(0).getCdn().getIngestionInfo().getIngestionAddress().isEmpty() || streamList.get(0).getCdn().getIngestionInfo().getStreamName().isEmpty()) {
                                throw new Exception("unknown stream URL");
                            }
                            result.setRtmpUrl(streamList.get(0).getCdn().getIngestionInfo().getIngestionAddress() + "/" + streamList.get(0).getCdn().getIngestionInfo().getStreamName());
                            result.setBroadcast(broadcast);
                            result.setLiveStream(streamList.get(0));
                            // Stops at the first default broadcast; the finally block still runs
                            // and returns this same result.
                            return result;
                        }

                    }
                }
            }

        } catch (GoogleJsonResponseException e) {
            // This path logs nothing itself; toErrorStatus writes only the error reason to the
            // debug log.
            result.setStatus(toErrorStatus(e, true));
        } catch (IOException e) {
            LogUtils.logDebug(LOG_TAG, Log.getStackTraceString(e));
            result.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Exception e) {
            LogUtils.logDebug(LOG_TAG, Log.getStackTraceString(e));
            // Unlike fetchBroadcast, a generic failure here, including an empty stream list, is
            // reported as SERVER_ERROR rather than as not found.
            result.setStatus(ErrorType.SERVER_ERROR);
        } catch (Throwable t) {
            LogUtils.logDebug(LOG_TAG, Log.getStackTraceString(t));
            result.setStatus(ErrorType.SERVER_ERROR);
        } finally {
            return result;
        }
    }

    /**
     * Lists up to 20 event broadcasts in the given broadcast status, with all four parts, and
     * returns the API's item list. Any failure gives null instead of an ErrorType.
     */
    public static List<LiveBroadcast> listBroadcastsByStatus(YouTube youtube, String status, String streamId) {

        try {

            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }
            YouTube.LiveBroadcasts.List liveBroadcastRequest = youtube.liveBroadcasts().list("id,snippet,contentDetails,status");

            // status is used as the broadcastStatus filter, so it must be a value the API accepts
            // there; an invalid one comes back as an API error and a null result.
            liveBroadcastRequest.setBroadcastStatus(status);
            liveBroadcastRequest.setBroadcastType("event");
            liveBroadcastRequest.setMaxResults(20l);
            LiveBroadcastListResponse returnedBroadcastList = liveBroadcastRequest.execute();
            return returnedBroadcastList.getItems();


        } catch (GoogleJsonResponseException e) {
            toErrorStatus(e, true);

        } catch (Throwable t) {
            return null;
        }
        return null;
    }

    /**
     * Reads the live and overall statistics of one video into a StreamStats stored as the holder's
     * value. Missing counts become 0, and present ones are narrowed to int with intValue. An empty
     * or null item list ends in the Throwable branch as NETWORK_ERROR, because index 0 is read
     * directly.
     */
    public static ValueHolder fetchVideoStatistics(YouTube youtube, String videoId) {
        ValueHolder result = new ValueHolder();
        try {
            StreamStats stats = new StreamStats();
            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }


            // liveStreamingDetails supplies the concurrent viewers and the end time; statistics
            // supplies the view, like and dislike counts.
            YouTube.Videos.List videosListRequest =
                    youtube.videos().list("liveStreamingDetails,statistics")
                            .setId(videoId);
            VideoListResponse videoListResponse = videosListRequest.execute();

            List<Video> videoList = videoListResponse.getItems();
            if (videoList != null) {
                stats.setViewCount(videoList.get(0).getStatistics().getViewCount() == null ? 0 : videoList.get(0).getStatistics().getViewCount().intValue());
            }
            stats.setViewers(videoList.get(0).getLiveStreamingDetails().getConcurrentViewers() == null ? 0 : videoList.get(0).getLiveStreamingDetails().getConcurrentViewers().intValue());
            stats.setDislikes(videoList.get(0).getStatistics().getDislikeCount() == null ? 0 : videoList.get(0).getStatistics().getDislikeCount().intValue());
            stats.setLikes(videoList.get(0).getStatistics().getLikeCount() == null ? 0 : videoList.get(0).getStatistics().getLikeCount().intValue());
            // The end time is stored as returned, null included.
            stats.setEndTime(videoList.get(0).getLiveStreamingDetails().getActualEndTime());
            result.setValue(stats);
        } catch (GoogleJsonResponseException e) {
            LogUtils.logDebug(LOG_TAG, Log.getStackTraceString(e));
            result.setErrorType(toErrorStatus(e, false));
        } catch (IOException e) {
            LogUtils.logDebug(LOG_TAG, Log.getStackTraceString(e));
            result.setErrorType(ErrorType.NETWORK_ERROR);
        } catch (Throwable t) {
            result.setErrorType(ErrorType.NETWORK_ERROR);
            LogUtils.logDebug(LOG_TAG, Log.getStackTraceString(t));
        } finally {
            return result;
        }
    }

    /**
     * Reads the view, like, dislike and comment counts, duration, medium thumbnail URL and file
     * size of one video into a StreamStats value. Missing counts and size become 0. Any missing
     * part, such as file details or a medium thumbnail, ends in NETWORK_ERROR with no value set,
     * because setValue is the last step.
     */
    public static ValueHolder fetchVideoDetails(YouTube youtube, String videoId) {
        ValueHolder result = new ValueHolder();
        try {
            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }
            StreamStats stats = new StreamStats();

            // The four parts requested cover every getter used below.
            YouTube.Videos.List videosListRequest =
                    youtube.videos().list("snippet,statistics,contentDetails,fileDetails")
                            .setId(videoId);
            VideoListResponse videoListResponse = videosListRequest.execute();

            List<Video> videoList = videoListResponse.getItems();
            if (videoList != null) {
                stats.setViewCount(videoList.get(0).getStatistics().getViewCount() == null ? 0 : videoList.get(0).getStatistics().getViewCount().intValue());
                stats.setDislikes(videoList.get(0).getStatistics().getDislikeCount() == null ? 0 : videoList.get(0).getStatistics().getDislikeCount().intValue());
                stats.setLikes(videoList.get(0).getStatistics().getLikeCount() == null ? 0 : videoList.get(0).getStatistics().getLikeCount().intValue());
                stats.setCommentCount(videoList.get(0).getStatistics().getCommentCount() == null ? 0 : videoList.get(0).getStatistics().getCommentCount().intValue());
                // The duration is stored in the form the API returns, without conversion.
                stats.setDuration(videoList.get(0).getContentDetails().getDuration());
                stats.setThumbnailUrl(videoList.get(0).getSnippet().getThumbnails().getMedium().getUrl());
                LogUtils.logDebug(LOG_TAG, "videoList:" + videoList.get(0).toString());
                stats.setFileSize(videoList.get(0).getFileDetails().getFileSize() == null ? 0 : videoList.get(0).getFileDetails().getFileSize().intValue());
                result.setValue(stats);
            }
        } catch (GoogleJsonResponseException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            result.setErrorType(toErrorStatus(e, false));
        } catch (IOException e) {
            result.setErrorType(ErrorType.NETWORK_ERROR);
        } catch (Throwable t) {
            result.setErrorType(ErrorType.NETWORK_ERROR);
        } finally {
            return result;
        }
    }

    /**
     * Replaces the video's tags with a fixed list and, when categoryId is non-zero, sets its
     * category, then writes the snippet back. Returns true only after the update call succeeds;
     * every failure, including an empty item list, returns false.
     */
    public static boolean updateVideoCategory(YouTube youtube, String videoId, int categoryId) {
        try {
            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }
            StreamStats stats = new StreamStats();

            YouTube.Videos.List videosListRequest =
                    youtube.videos().list("snippet")
                            .setId(videoId);
            VideoListResponse videoListResponse = videosListRequest.execute();

            List<Video> videoList = videoListResponse.getItems();
            if (videoList != null) {
                Video videoEntry = videoList.get(0);
                VideoSnippet videoSnippet = videoEntry.getSnippet();
                if (videoSnippet == null) {
                    videoSnippet = new VideoSnippet();
                }
                // These three tags overwrite any existing tags rather than being merged with them.
                List<String> tags = new ArrayList<>();
                tags.add("myCaster");
                tags.add("Live");
                tags.add("Stream");
                videoSnippet.setTags(tags);

                // A categoryId of zero leaves the category as it was read.
                if (categoryId != 0) {
                    videoSnippet.setCategoryId(String.valueOf(categoryId));
                }


                // The update sends the snippet as it was read, so the title and other snippet
                // fields go back unchanged along with the new tags and category.
                Video returnedVideo = youtube.videos().update("snippet", videoEntry).execute();
                LogUtils.logDebug(LOG_TAG, returnedVideo.toString());
                return true;
            }


        } catch (GoogleJsonResponseException e) {
            toErrorStatus(e, false);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (Throwable t) {
        }
        // Reached on every failure and when the item list is null.
        return false;
    }

    /**
     * Reads the active live chat id from the video whose id is the given broadcast id, and returns
     * it as the holder's value. A null item list gives SERVER_ERROR; an empty list makes index 0
     * throw and gives NETWORK_ERROR.
     */
    public static ValueHolder fetchLiveChatId(YouTube youtube, String broadcastId) {
        ValueHolder result = new ValueHolder();
        try {
            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }
            StreamStats stats = new StreamStats();

            YouTube.Videos.List videosListRequest =
                    youtube.videos().list("liveStreamingDetails")
                            .setId(broadcastId);
            VideoListResponse videoListResponse = videosListRequest.execute();

            List<Video> videoList = videoListResponse.getItems();
            if (videoList != null) {
                // A video whose liveStreamingDetails have no active chat id yields a null value
                // with no error; a video with no liveStreamingDetails throws and gives
                // NETWORK_ERROR.
                result.setValue(videoList.get(0).getLiveStreamingDetails().getActiveLiveChatId());
            } else {
                result.setErrorType(ErrorType.SERVER_ERROR);
            }

        } catch (GoogleJsonResponseException e) {
            result.setErrorType(toErrorStatus(e, false));
        } catch (IOException e) {
            result.setErrorType(ErrorType.NETWORK_ERROR);
        } catch (Throwable t) {
            result.setErrorType(ErrorType.NETWORK_ERROR);
        } finally {
            return result;
        }
    }

    /**
     * Inserts a new broadcast scheduled to start now, with the monitor stream off, auto-start on,
     * and DVR and low-latency flags chosen from latencyMode, then stores the returned broadcast in
     * a new state. No client is built here, so a null youtube, like a null latencyMode, throws and
     * is reported as NETWORK_ERROR; API errors map with checkStreamInUse false.
     */
    public static BroadcastState createBroadcast(YouTube youtube,
                                   String title, String description, String privacyStatus, LatencyMode latencyMode) {
        BroadcastState state = new BroadcastState();
        try {
            // Generate a datetime object to use for the scheduled
            // start time of the broadcast.
            Date startTime = new Date();
            Calendar calendar = Calendar.getInstance();


            calendar.setTimeInMillis(System.currentTimeMillis());
            startTime.setTime(calendar.getTimeInMillis());
            // The scheduled start is the current moment. It goes to DateTime as the Date itself:
            // the ZZZZZ pattern writes the offset with a colon (+09:00) only on Android, and
            // DateTime can't read the plain JVM's form (+0900).

            // Generate a datetime object to use for the
            // broadcast's default title.
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault()); //for android

            Date date = new Date();
            date.setTime(calendar.getTimeInMillis());
            // Formatted from the same instant as the scheduled start and used only in the default
            // title.
            String dateString = dateFormat.format((date));

            LiveBroadcastContentDetails broadcastContentDetails = new LiveBroadcastContentDetails();

            MonitorStreamInfo broadcastMonitorStreamInfo = new MonitorStreamInfo();
            // The monitor stream is disabled on creation; updateBroadcastSettings disables it
            // again on every update.
            broadcastMonitorStreamInfo.setEnableMonitorStream(Boolean.FALSE);
            broadcastContentDetails.setMonitorStream(broadcastMonitorStreamInfo);

            // Ultra-low turns DVR off and leaves the low-latency flag unset; normal keeps DVR on
            // with low latency off; low turns DVR off and low latency on. Any other mode sets
            // neither flag and sends only the latency preference.
            switch (latencyMode) {
                case LATENCY_ULTRA_LOW: broadcastContentDetails.setEnableDvr(Boolean.FALSE); break;
                case LATENCY_NORMAL:  broadcastContentDetails.setEnableDvr(Boolean.TRUE);
                broadcastContentDetails.setEnableLowLatency(Boolean.FALSE);
                    break;
                case LATENCY_LOW:  broadcastContentDetails.setEnableDvr(Boolean.FALSE);
                    broadcastContentDetails.setEnableLowLatency(Boolean.TRUE);
                        break;
                default: break;

            }
                
            // Sent alongside the flags above, as whatever text LatencyMode.toString returns.
            broadcastContentDetails.setLatencyPreference(latencyMode.toString());  
            // setAutoStart can change this flag later.
            broadcastContentDetails.setEnableAutoStart(Boolean.TRUE);
            LogUtils.logDebug(LOG_TAG, "getLatencyPreference:" + broadcastContentDetails.getLatencyPreference());  
            LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
            // title must be non-null. An empty title gets a default ending with the same
            // timestamp as the scheduled start. A null title throws and reports NETWORK_ERROR.
            if (title.isEmpty())
                broadcastSnippet.setTitle("Live Broadcast from myCaster Live Stream " + dateString);
            else
                broadcastSnippet.setTitle(title);
            broadcastSnippet.setDescription(description);
            broadcastSnippet.setScheduledStartTime(new DateTime(startTime));


            LiveBroadcastStatus status = new LiveBroadcastStatus();
            // privacyStatus is passed through unchecked; an invalid value comes back as an API
            // error.
            status.setPrivacyStatus(privacyStatus);


            LiveBroadcast broadcast = new LiveBroadcast();
            broadcast.setKind("youtube#liveBroadcast");
            broadcast.setSnippet(broadcastSnippet);
            broadcast.setContentDetails(broadcastContentDetails);
            broadcast.setStatus(status);


            // The three parts written match the three sections filled above; the server assigns
            // the id, which is read from the returned broadcast.
            YouTube.LiveBroadcasts.Insert liveBroadcastInsert =
                    youtube.liveBroadcasts().insert("snippet,status,contentDetails", broadcast);
            LiveBroadcast returnedBroadcast = liveBroadcastInsert.execute();

            if (returnedBroadcast == null) throw new Exception("Error creating a live broadcast");

            state.setBroadcast(returnedBroadcast);
        } catch (GoogleJsonResponseException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));

            ErrorType status = toErrorStatus(e, false);
            LogUtils.logError(LOG_TAG, "error:" + status.name());
            state.setStatus(status);

        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Exception e) {
            state.setStatus(ErrorType.NETWORK_ERROR);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (Throwable t) {
            state.setStatus(ErrorType.NETWORK_ERROR);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
        } finally {
            return state;
        }


    }

    /**
     * Rewrites the title, privacy, latency settings and scheduled start of the broadcast held in
     * state, sends the whole broadcast back, and stores the server's copy. The broadcast must
     * already hold snippet, status and contentDetails, as from fetchBroadcast or createBroadcast.
     * A missing part, a null title, a null latencyMode or a null client throws and gives
     * NETWORK_ERROR.
     */
    public static BroadcastState updateBroadcastSettings(BroadcastState state, YouTube youtube, String title, String privacyStatus, LatencyMode latencyMode) {
        try {
            LiveBroadcast broadcast = state.getBroadcast();
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault()); //for android

            LiveBroadcastSnippet broadcastSnippet = broadcast.getSnippet();
            Date scheduledStart = new Date();


            // The start is scheduled 30 seconds ahead: a call at 12:00:00 schedules 12:00:30, and
            // the default title carries that same later time.
            long timeInMilliseconds = System.currentTimeMillis() + 30000L; //30 seconds from now
            scheduledStart.setTime(timeInMilliseconds);
            String scheduledStartText = dateFormat.format((scheduledStart));

            broadcastSnippet.setScheduledStartTime(new DateTime(scheduledStart));
            // An empty title gets the default built from the scheduled time; the description is
            // left as held.
            if (title.equals("")) {
                broadcastSnippet.setTitle("Live Broadcast from myCaster Live Stream " + scheduledStartText);
            } else {
                broadcastSnippet.setTitle(title);
            }

            // The status and content details are the held objects, changed in place, so the
            // state's broadcast shows these edits even if the update call then fails.
            LiveBroadcastStatus status = broadcast.getStatus();

            status.setPrivacyStatus(privacyStatus);

            LiveBroadcastContentDetails contentDetails = broadcast.getContentDetails();

            // Same mapping as createBroadcast, except that ultra-low keeps the held low-latency
            // flag and any other mode falls back to the low-latency settings.
            switch (latencyMode) {
                case LATENCY_ULTRA_LOW: contentDetails.setEnableDvr(Boolean.FALSE); break;
                case LATENCY_NORMAL:  contentDetails.setEnableDvr(Boolean.TRUE);
                    contentDetails.setEnableLowLatency(Boolean.FALSE);
                    break;
                case LATENCY_LOW:  contentDetails.setEnableDvr(Boolean.FALSE);
                    contentDetails.setEnableLowLatency(Boolean.TRUE);
                    break;
                default: contentDetails.setEnableDvr(Boolean.FALSE);
                    contentDetails.setEnableLowLatency(Boolean.TRUE);
                    break;

            }

            contentDetails.setLatencyPreference(latencyMode.toString());
            // The monitor stream is set to disabled on every update here; updateBroadcastDetails
            // leaves it as held.
            MonitorStreamInfo broadcastMonitorStreamInfo = new MonitorStreamInfo();
            broadcastMonitorStreamInfo.setEnableMonitorStream(Boolean.FALSE);
            contentDetails.setMonitorStream(broadcastMonitorStreamInfo);


            // These put back the same objects already held, since the broadcast was edited in
            // place above.
            broadcast.setSnippet(broadcastSnippet);
            broadcast.setStatus(status);
            broadcast.setContentDetails(contentDetails);

            // All four parts go back, so snippet, status and content details fields not touched
            // above are resent as held.
            YouTube.LiveBroadcasts.Update liveBroadcastUpdate =
                    youtube.liveBroadcasts().update("id,snippet,status,contentDetails", broadcast);
            LiveBroadcast returnedBroadcast = liveBroadcastUpdate.execute();

            if (returnedBroadcast == null) throw new Exception("Error updating the broadcast");

            state.setBroadcast(returnedBroadcast);

        } catch (GoogleJsonResponseException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));

            // checkStreamInUse is true, so an insufficientLivePermissions reason reads as
            // STREAM_NOW_IN_USE.
            state.setStatus(toErrorStatus(e, true));
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Exception e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Throwable t) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } finally {
            return state;
        }
    }

    /**
     * Works like updateBroadcastSettings, with the same 30-second schedule, default title, latency
     * mapping and in-place edits, but it also sets the description and turns auto-start on, and it
     * leaves the monitor stream as held.
     */
    public static BroadcastState updateBroadcastDetails(BroadcastState state, YouTube youtube, String title, String description, String privacyStatus, LatencyMode latencyMode) {
        try {
            LiveBroadcast broadcast = state.getBroadcast();
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault()); //for android

            LiveBroadcastSnippet broadcastSnippet = broadcast.getSnippet();
            Date scheduledStart = new Date();


            long timeInMilliseconds = System.currentTimeMillis() + 30000L; //30 seconds from now
            scheduledStart.setTime(timeInMilliseconds);
            String scheduledStartText = dateFormat.format((scheduledStart));

            broadcastSnippet.setScheduledStartTime(new DateTime(scheduledStart));
            if (title.equals("")) {
                broadcastSnippet.setTitle("Live Broadcast from myCaster Live Stream " + scheduledStartText);
            } else {
                broadcastSnippet.setTitle(title);
            }
            // The description is set as given; no default is applied to it.
            broadcastSnippet.setDescription(description);

            LiveBroadcastStatus status = broadcast.getStatus();

            status.setPrivacyStatus(privacyStatus);

            LiveBroadcastContentDetails contentDetails = broadcast.getContentDetails();

            switch (latencyMode) {
                case LATENCY_ULTRA_LOW: contentDetails.setEnableDvr(Boolean.FALSE); break;
                case LATENCY_NORMAL:  contentDetails.setEnableDvr(Boolean.TRUE);
                    contentDetails.setEnableLowLatency(Boolean.FALSE);
                    break;
                case LATENCY_LOW:  contentDetails.setEnableDvr(Boolean.FALSE);
                    contentDetails.setEnableLowLatency(Boolean.TRUE);
                    break;
                default: contentDetails.setEnableDvr(Boolean.FALSE);
                    contentDetails.setEnableLowLatency(Boolean.TRUE);
                    break;

            }

            contentDetails.setLatencyPreference(latencyMode.toString());
            // Auto-start is switched back on with every details update, so an earlier
            // setAutoStart(false) doesn't survive this call.
            contentDetails.setEnableAutoStart(Boolean.TRUE);

            broadcast.setSnippet(broadcastSnippet);
            broadcast.setStatus(status);
            broadcast.setContentDetails(contentDetails);

            YouTube.LiveBroadcasts.Update liveBroadcastUpdate =
                    youtube.liveBroadcasts().update("id,snippet,status,contentDetails", broadcast);
            LiveBroadcast returnedBroadcast = liveBroadcastUpdate.execute();

            if (returnedBroadcast == null) throw new Exception("Error updating the broadcast");

            state.setBroadcast(returnedBroadcast);

        } catch (GoogleJsonResponseException e) {

            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));

            state.setStatus(toErrorStatus(e, true));
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Exception e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Throwable t) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } finally {
            return state;
        }
    }

    /**
     * Sets only the auto-start flag on the held broadcast, sends all four parts back like the
     * update methods, and stores the returned copy. It needs a held broadcast with content details
     * and a non-null client; otherwise the NullPointerException becomes NETWORK_ERROR.
     */
    public static BroadcastState setAutoStart(BroadcastState state, YouTube youtube, boolean autoStart) {
        try {
            LiveBroadcast broadcast = state.getBroadcast();
            LiveBroadcastContentDetails config = broadcast.getContentDetails();
            // Changed in place, so the held broadcast shows the new flag even if the update fails.
            config.setEnableAutoStart(autoStart ? Boolean.TRUE : Boolean.FALSE);

            broadcast.setContentDetails(config);

            YouTube.LiveBroadcasts.Update liveBroadcastUpdate =
                    youtube.liveBroadcasts().update("id,snippet,status,contentDetails", broadcast);
            LiveBroadcast returnedBroadcast = liveBroadcastUpdate.execute();

            if (returnedBroadcast == null) throw new Exception("Error updating the broadcast");

            state.setBroadcast(returnedBroadcast);


        } catch (GoogleJsonResponseException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));

            state.setStatus(toErrorStatus(e, true));
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Exception e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } catch (Throwable t) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
            state.setStatus(ErrorType.NETWORK_ERROR);
        } finally {
            return state;
        }
    }	


    /**
     * Binds the stream with streamId to the broadcast with broadcastId and stores the returned
     * broadcast in state. It needs a non-null client; API errors map with checkStreamInUse false,
     * other failures give NETWORK_ERROR, and state is returned in every case.
     */
    public static BroadcastState bindBroadcast(BroadcastState state, YouTube youtube, String broadcastId, String streamId) {


        try {
            // Associate the stream with the broadcast.
            YouTube.LiveBroadcasts.Bind liveBroadcastBind =
                    youtube.liveBroadcasts().bind(broadcastId, "id,snippet,contentDetails,status");
            // Nothing is taken from state for the request, so both ids must come from earlier
            // create or fetch results.
            liveBroadcastBind.setStreamId(streamId);



            LiveBroadcast returnedBroadcast = liveBroadcastBind.execute();

            if (returnedBroadcast == null) throw new Exception("Error binding the live broadcast");

            state.setBroadcast(returnedBroadcast);
            // Returns early on success; the failure paths fall through to the final return.
            return state;
        } catch (GoogleJsonResponseException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            state.setStatus(toErrorStatus(e, false));

        } catch (IOException e) {
            state.setStatus(ErrorType.NETWORK_ERROR);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (Exception e) {
            state.setStatus(ErrorType.NETWORK_ERROR);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (Throwable t) {
            state.setStatus(ErrorType.NETWORK_ERROR);
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
        }
        return state;
    }

    /**
     * Moves a broadcast to the lifecycle status named by status. It reads the current lifecycle
     * first and skips the transition when it already matches, so repeating a call with a target
     * already reached sends no second transition. On success the value is Boolean true; when the
     * read fails, the holder from fetchLifeCycleStatus is returned as is.
     */
    public static ValueHolder transitionBroadcast(YouTube youtube, String broadcastId, String status) {
        ValueHolder result = new ValueHolder();
        try {
            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }
            // Replaces the holder created above with the one from the read, which carries the
            // current lifecycle String as its value.
            result = fetchLifeCycleStatus(youtube, broadcastId);
            // Any read error, such as not found or STREAM_NOW_IN_USE, ends the method before a
            // transition is sent.
            if (result == null || (result != null && result.getErrorType() != null))
                return result;
            String currentStatus = (String) result.getValue();

            // Example: current "live" with target "live" sets true and sends nothing, while
            // current "ready" with target "live" sends the transition. The comparison is exact and
            // case-sensitive.
            if (currentStatus.equals(status))
                result.setValue(true);
            else {
                YouTube.LiveBroadcasts.Transition liveBroadcastTransition =
                        youtube.liveBroadcasts().transition(status, broadcastId,
                                "status");
                // The returned broadcast isn't read; success only means that no exception was
                // thrown.
                LiveBroadcast returnedBroadcast = liveBroadcastTransition.execute();
                result.setValue(true);
            }

        } catch (GoogleJsonResponseException e) {

            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            // When the transition fails, the value still holds the lifecycle String read earlier,
            // so callers must check getErrorType before treating the value as a Boolean.
            result.setErrorType(toErrorStatus(e, false));
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            result.setErrorType(ErrorType.NETWORK_ERROR);
        } catch (Throwable t) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
            result.setErrorType(ErrorType.NETWORK_ERROR);
        } finally {
            return result;
        }
    }

    /**
     * Completes a broadcast in a single transition request, building a client from the stored
     * token when youtube is null.
     */
    public static ValueHolder completeBroadcast(YouTube youtube, String broadcastId) {
        ValueHolder result = new ValueHolder();


        try {

            if (youtube == null) {
                String access_token = PreferenceHelper.getString2("access_token", "");
                GoogleCredential credential = new GoogleCredential().setAccessToken(access_token);


                youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential)
                        .setRootUrl(GoogleHosts.rootUrl()).setApplicationName("youtube-cmdline-createbroadcast-sample").build();
            }
            // Moves the broadcast straight to the string of BroadcastStatus.COMPLETE without
            // reading the current lifecycle first. The value is true on success, and false with an
            // error on failure.
            YouTube.LiveBroadcasts.Transition liveBroadcastTransition =
                    youtube.liveBroadcasts().transition(BroadcastStatus.COMPLETE.toString(), broadcastId,
                            "status");


            LiveBroadcast returnedBroadcast = liveBroadcastTransition.execute();
            result.setValue(true);
        } catch (GoogleJsonResponseException e) {
            ErrorType errorStatus = toErrorStatus(e, false);
            result.setValue(false);
            result.setErrorType(errorStatus);
        } catch (IOException e) {
            result.setValue(false);
            result.setErrorType(ErrorType.NETWORK_ERROR);
        } catch (Throwable t) {
            result.setValue(false);
            result.setErrorType(ErrorType.NETWORK_ERROR);

        } finally {
            return result;
        }
    }

    /**
     * Needs a non-null client. The value is true only on success; otherwise it stays unset and the
     * error is in getErrorType.
     */
    public static ValueHolder deleteBroadcast(YouTube youtube, String broadcastId) {
        ValueHolder result = new ValueHolder();


        try {

            youtube.liveBroadcasts().delete(broadcastId).execute();
            result.setValue(true);
        } catch (GoogleJsonResponseException e) {

            // Unlike deleteLiveStream, no failure is logged here.
            result.setErrorType(toErrorStatus(e, false));
        } catch (IOException e) {
            result.setErrorType(ErrorType.NETWORK_ERROR);
        } catch (Throwable t) {
            result.setErrorType(ErrorType.NETWORK_ERROR);

        } finally {
            return result;
        }


    }
    /**
     * Deletes the stream with streamId. Like deleteBroadcast, it needs a non-null client and sets
     * the value to true only on success; failures are logged and leave an ErrorType.
     */
    public static ValueHolder deleteLiveStream(YouTube youtube, String streamId) {
        ValueHolder result = new ValueHolder();


        try {

            // A null client throws NullPointerException here, which the Throwable branch reports
            // as NETWORK_ERROR.
            youtube.liveStreams().delete(streamId).execute();
            result.setValue(true);
        } catch (GoogleJsonResponseException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));

            result.setErrorType(toErrorStatus(e, false));
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
            result.setErrorType(ErrorType.NETWORK_ERROR);
        } catch (Throwable t) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
            result.setErrorType(ErrorType.NETWORK_ERROR);

        } finally {
            return result;
        }


    }

    /**
     * Returns the assignable video categories for the device's region and language, as a JSONArray
     * of objects with an integer id and a title. It needs a non-null client. Failures are only
     * logged, and the array keeps whatever was added before the failure, so an empty array can
     * mean either no categories or an error.
     */
    public static JSONArray fetchVideoCategories(YouTube youtube) {
        JSONArray result = new JSONArray();
        try {
            // The map gathers the request values: part is always "snippet", and the region and
            // language codes come from UiUtils.
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("part", "snippet");
            parameters.put("regionCode", UiUtils.getCountryCode());
            parameters.put("hl", UiUtils.getLocaleCode());

            YouTube.VideoCategories.List videoCategoriesListRequest =
                    youtube.videoCategories().list(parameters.get("part").toString());
            // Region and language are applied together, so the language is never sent without a
            // region.
            if (parameters.containsKey("regionCode") && parameters.get("regionCode") != "") {
                videoCategoriesListRequest.setRegionCode(parameters.get("regionCode").toString());
                videoCategoriesListRequest.setHl(parameters.get("hl").toString());
            }
            VideoCategoryListResponse response = videoCategoriesListRequest.execute();

            if (response != null && !response.getItems().isEmpty()) {
                for (int i = 0; i < response.getItems().size(); i++) {
                    VideoCategory category = response.getItems().get(i);
                    // Categories that aren't assignable are dropped; getAssignable returns a
                    // Boolean, and a null value throws and stops the loop.
                    if (category.getSnippet().getAssignable()) {

                        JSONObject categoryObj = new JSONObject();
                        // The id string is parsed to an int; a non-numeric id throws
                        // NumberFormatException, which ends the loop but keeps the entries added
                        // before it.
                        categoryObj.put("id", Integer.valueOf(category.getId()).intValue());
                        categoryObj.put("title", category.getSnippet().getTitle());
                        result.put(categoryObj);
                    }
                }

            }
            LogUtils.logDebug(LOG_TAG, result.toString());

        } catch (JSONException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
        } catch (Throwable t) {
            LogUtils.logError(LOG_TAG, Log.getStackTraceString(t));
        } finally {
            return result;
        }
    }
}
