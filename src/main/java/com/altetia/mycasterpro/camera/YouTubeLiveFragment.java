/*
 * Runs a YouTube live screen: a setup dialog prepares a broadcast, goLive streams the camera over
 * RTMP to it and polls its lifecycle every 2 s until it is live, then stats, chat and
 * stream-health pollers update the views. An integer stored under YT_START_STATE (0 none, 1 ready,
 * 3 starting, 4 live) survives pauses, and onOptionSelected maps it, or the transient option 2,
 * onto the controls. Timer threads hand network calls to AsyncTasks whose onPostExecute touches
 * views, and AtomicBoolean flags keep one instance of each poller. cleanup cancels the timers;
 * stopping completes the broadcast and shows its statistics.
 */
package com.altetia.mycasterpro.camera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.altetia.mycaster.free.R;
import com.altetia.mycaster.free.activity.MainHomeSettingActivity;
import com.altetia.mycaster.free.activity.YouTubeChannelDeviceActivity;
import com.altetia.mycasterpro.adapter.ChatAdapter;
import com.altetia.mycasterpro.dialog.ActionListener;
import com.altetia.mycasterpro.dialog.YouTubeLiveStatsDialog;
import com.altetia.mycasterpro.dialog.StreamStatusListener;
import com.altetia.mycasterpro.dialog.YouTubeBroadcastDialog;
import com.altetia.mycasterpro.dialog.YouTubeSettingsDialog;
import com.altetia.mycasterpro.model.StreamStats;
import com.altetia.mycasterpro.model.ChatMessage;
import com.altetia.mycasterpro.ui.CircleImageView;
import com.altetia.mycasterpro.util.AppUtils;
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.NetworkType;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.altetia.mycasterpro.youtube.BitmapLoadTask;
import com.altetia.mycasterpro.youtube.BroadcastStatus;
import com.altetia.mycasterpro.youtube.ErrorType;
import com.altetia.mycasterpro.youtube.GoogleAuthManager;
import com.altetia.mycasterpro.youtube.ValueHolder;
import com.altetia.mycasterpro.youtube.Visibility;
import com.altetia.mycasterpro.youtube.YouTubeClient;
import com.altetia.mycasterpro.youtube.YouTubeClient.BroadcastState;
import com.altetia.mycasterpro.youtube.YouTubeClient.BroadcastStatusState;
import com.altetia.streamer.RtmpStreamer;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveStreamStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds on the parent camera fragment, whose recordToggle, liveDialog, progressBar, chronometer,
 * toast and streaming helpers are used here without being declared. It also acts as the click
 * listener for its own buttons, and onClick dispatches on the view id.
 */
public class YouTubeLiveFragment extends CameraFragment implements View.OnClickListener {
    /**
     * Tag for every debug and error log line in this class. ShareDialogTask also passes it as the
     * fragment tag when it shows the stats dialog.
     */
    public static final String LOG_TAG = "com.altetia.mycasterpro.d.m";
    /**
     * Static, so shared by every instance of the fragment. onDestroyView drops the view reference
     * and loadSettings looks it up again.
     */
    private static ListView chatListView;
    /**
     * Replaced by loadSettings on each resume. chatAdapter is built over this same list, so changes
     * show after notifyDataSetChanged.
     */
    private static List<ChatMessage> chatMessages;
    private RelativeLayout accountInfoLayout;
    private CircleImageView accountPhoto;
    private TextView accountNameText;
    private TextView accountAddressText;
    /**
     * These hold the last counts returned by StatsTask. They are only logged and written into the
     * three counter views.
     */
    private int viewCount;
    private int likeCount;
    private int dislikeCount;
    private FrameLayout youtubeInfoLayout;
    private TextView viewCountText, likeCountText, unlikeCountText, chatBadgeCountText, chatNoticeText;
    private ChatAdapter chatAdapter;
    private Timer updateTimer; // set time to show view count, like and chat message
    /**
     * There is one timer per background job. chatCheckTimer holds a single pending chat-id retry,
     * streamStatusTimer runs the 5 s health poll, viewStatsTimer the 5 s stats poll, and
     * liveStartTimer the 2 s lifecycle poll started by goLive.
     */
    private Timer chatCheckTimer, streamStatusTimer, viewStatsTimer, liveStartTimer;
    /**
     * Holds the next scheduled chat fetch. scheduleChatPoll cancels it and replaces it on every
     * round, so only the newest schedule survives.
     */
    private Timer chatPollTimer = null;
    /**
     * Rebuilt after each successful token refresh and read by every AsyncTask here. A request
     * therefore uses whichever client was current when its background work began.
     */
    private YouTube youTubeClient;
    /**
     * The broadcast of the current session. goLive refuses to stream while it is null, and each
     * lifecycle poll updates its status. onResume fetches it again only when it is missing and a
     * broadcast was prepared.
     */
    private BroadcastState liveBroadcast;
    private ShareDialogTask shareTask;
    private BroadcastDetailsTask loadBroadcastTask;
    private ImageView shareButton;
    private ToggleButton showChatToggle;
    /**
     * streamStatusEnabled mirrors a setting read in onStart and gates the health poller.
     * broadcastFetched turns true once LiveBroadcastTask succeeds, after which goLive stops
     * refetching and only shows a warning.
     */
    private boolean streamStatusEnabled, broadcastFetched, touchMoved;
    private String broadcastId;
    /**
     * lifeCycleStatus is the latest broadcast status string, written by the lifecycle poll and by
     * closeBroadcastOnServer. nextPageToken and liveChatId address the next chat request.
     */
    private String lifeCycleStatus, nextPageToken, liveChatId;
    /**
     * Counts consecutive chat responses without items. Once it reaches 30, the server's suggested
     * interval is ignored and the 6000 ms default is used. loadSettings resets it.
     */
    private int emptyPollCount;
    /**
     * Counts messages that arrived while the chat was hidden or scrolled away from its end. It
     * feeds the badge and is cleared when the user reaches the last row or opens the chat.
     */
    private int unreadChatCount;
    /**
     * The stream id whose health HealthStatusTask queries. onBroadcastReady fills it unless the
     * default channel is selected, LiveBroadcastTask fills it from the broadcast's content
     * details, and createBroadcast empties it.
     */
    private String boundStreamId;
    /**
     * Counters for the lifecycle poll. waitElapsedMs and startingElapsedMs grow by 2000 per poll,
     * matching the timer period rather than measuring real time. startingWarnCount counts how
     * often the 40 s starting limit was hit for the prepared broadcast.
     */
    private int waitElapsedMs, startingWarnCount, startingElapsedMs, extraCount;
    /**
     * Counts the requests sent to move a starting broadcast to live. At most two are sent per
     * goLive, because the counter keeps rising after the second.
     */
    private int transitionAttempts;
    /**
     * The previous and current health results, compared so that a status is shown when it changes
     * or on a throttled repeat.
     */
    private LiveStreamStatus previousHealthStatus, currentHealthStatus;
    private boolean liveStartPending;
    /**
     * Counts the health results applied. Its remainder modulo 4, and modulo 16, decides when an
     * unchanged warning is shown again.
     */
    private long healthUpdateCount;
    /**
     * True while a chat polling chain runs. startChat sets it once a chat id is known, and cleanup
     * clears it, which ends the chain at its next reschedule.
     */
    private AtomicBoolean chatPollingFlag = new AtomicBoolean();
    /**
     * True while viewStatsTimer runs. The poller clears it itself when the streamer disconnects,
     * so the 5 s update tick can start it again.
     */
    private AtomicBoolean viewStatsFlag = new AtomicBoolean();
    /**
     * Plays the same role as viewStatsFlag, but for the stream health poller.
     */
    private AtomicBoolean streamStatusFlag = new AtomicBoolean();
    /**
     * True while one lifecycle fetch is in flight, so the 2 s timer does not stack a second
     * request on a slow one.
     */
    private AtomicBoolean liveStartFlag = new AtomicBoolean();
    /**
     * Allows the lifecycle poll to start new fetches. stopLiveStatusCheck clears it, so callbacks
     * already past their timer tick start nothing.
     */
    private AtomicBoolean liveStartRunning = new AtomicBoolean();
    /**
     * True while a chat-id retry is scheduled, so startChat keeps at most one retry pending.
     */
    private AtomicBoolean chatTimerFlag = new AtomicBoolean();
    /**
     * goLive sets this when the stored state is already live (4). HealthStatusTask then skips the
     * next noData report and clears the flag.
     */
    private AtomicBoolean suppressNoDataFlag = new AtomicBoolean();


    private ActionListener startSignupListener = new ActionListener() {
        @Override
        public void onAction(String action, boolean success, Object data) {
            if (success) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/live_streaming_signup"));
                startActivity(browserIntent);
            }
        }
    };
    /**
     * Created in bindViews and fed only by TouchListener. ZoomListener turns its pinch events into
     * zoom calls.
     */
    private ScaleGestureDetector scaleDetector = null;
    /**
     * True between a second finger going down and a finger going up. While it is false,
     * single-finger moves are passed on to the list instead of the detector.
     */
    private boolean touchScaling = false;
    /**
     * Where the last single-finger touch went down. On lift it is compared with the lift point to
     * tell a tap from a swipe.
     */
    private float touchDownX = 0.0f, touchDownY = 0.0f;
    /**
     * The last point where a tap set a focus area.
     */
    private int focusX = 0, focusY = 0;

    /**
     * Starts every counter at zero and the identifiers as empty strings rather than null. Some
     * fields are reset again per session: goLive resets waitElapsedMs and transitionAttempts,
     * createBroadcast resets boundStreamId, and a new broadcast resets startingWarnCount.
     */
    public YouTubeLiveFragment() {
        liveChatId = "";
        nextPageToken = "";
        boundStreamId = "";
        emptyPollCount = 0;
        unreadChatCount = 0;
        waitElapsedMs = 0;
        startingElapsedMs = 0;
        startingWarnCount = 0;
        transitionAttempts = 0;
        extraCount = 0;
        previousHealthStatus = null;
        liveStartPending = true;
        currentHealthStatus = null;
        healthUpdateCount = 0;
    }

    /**
     * Called after a forced close. An unchecked toggle is re-drawn for the stored start state. A
     * checked one is simply unchecked with the GO LIVE label, without touching the other controls.
     */
    @Override
    public void resetRecordButton() {
        if (!recordToggle.isChecked()) {
            selectOption(PreferenceHelper.getInt("YT_START_STATE", 0));
        } else {
            recordToggle.setTextOff("GO LIVE");
            recordToggle.setChecked(false);
        }
    }

    /**
     * Looks up this screen's views and hides the share, chat and stream-info controls.
     * onOptionSelected shows them later according to the start state.
     */
    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        showChatToggle = v.findViewById(R.id.tg_showchatview);
        accountInfoLayout = v.findViewById(R.id.rl_acc_infor);
        accountPhoto = v.findViewById(R.id.img_acc_profile);
        accountNameText = v.findViewById(R.id.tv_acc_name);
        accountAddressText = v.findViewById(R.id.tv_acc_address);
        youtubeInfoLayout = v.findViewById(R.id.fl_yt_info);
        viewCountText = v.findViewById(R.id.viewCount);
        likeCountText = v.findViewById(R.id.like);
        unlikeCountText = v.findViewById(R.id.unlike);
        chatBadgeCountText = v.findViewById(R.id.tv_badge_ms_count);
        chatNoticeText = v.findViewById(R.id.tv_chatview_notice);
        shareButton = v.findViewById(R.id.img_share);
        shareButton.setVisibility(View.INVISIBLE);
        chatBadgeCountText.setVisibility(View.INVISIBLE);
        shareButton.setOnClickListener(this);
        showChatToggle.setVisibility(View.INVISIBLE);
        showChatToggle.setOnClickListener(this);
        showChatToggle.setChecked(false);
        accountInfoLayout.setOnClickListener(this);
        youtubeInfoLayout.setVisibility(View.INVISIBLE);

        // Builds a client here so calls made before the first token refresh have one. onResume and
        // every poll callback replace it after refreshing the token.
        youTubeClient = YouTubeClient.buildYouTubeClient();
        accountInfoLayout.setVisibility(View.VISIBLE);
        viewCount = 0;
        likeCount = 0;
        dislikeCount = 0;
        accountAddressText.setVisibility(View.GONE);
        // Hides the loading indicator inside the account strip's parent view.
        UiUtils.setLoadingVisible((View) accountInfoLayout.getParent(), false);


        // Stored in the static field. loadSettings attaches the adapter and the touch listener
        // later, and looks the view up again if onDestroyView cleared the field.
        chatListView = v.findViewById(android.R.id.list);
        chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When a scroll settles with the last message visible, the user has read
                // everything. The badge is cleared and the list is pinned to its end so new
                // messages keep following.
                if (view.getLastVisiblePosition() == chatMessages.size() - 1) {
                    unreadChatCount = 0;
                    chatBadgeCountText.setVisibility(View.INVISIBLE);
                    chatListView.setSelection(chatMessages.size() - 1);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Created after the views and used only by TouchListener, which forwards pinch events to
        // it.
        this.scaleDetector = new ScaleGestureDetector(activity, new ZoomListener());
    }

    /**
     * Shows the account strip when the flag is true and hides it otherwise. Only visibility
     * changes; the strip keeps its contents.
     */
    @Override
    public void onRecordingChanged(boolean visible) {

        if (visible) {
            accountInfoLayout.setVisibility(View.VISIBLE);
        } else {
            accountInfoLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        chatListView = null;
        LogUtils.logDebug(LOG_TAG, "onDestroyedView");
    }

    /**
     * Restores the controls from the stored start state, then refreshes the Google token, and
     * recovers the broadcast object when one was prepared before the fragment was recreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtils.logDebug(LOG_TAG, "onResume: ");
        // Any stored state of 1 or more comes back as option 1, GO LIVE. A session that was
        // starting or live (3 or 4) is not resumed automatically; pressing the toggle then asks
        // whether to restart it.
        int startState = PreferenceHelper.getInt("YT_START_STATE", 0);
        if (startState < 1) {
            selectOption(0);
        } else {
            selectOption(1);
        }
        // Without a known network type the token refresh is skipped and only a toast is shown. The
        // account texts below are still filled from preferences.
        if (NetworkType.getType(activity) != NetworkType.unknownType) {
            GoogleAuthManager.getInstance().ensureValidToken(10, activity, new GoogleAuthManager.AuthCallback() {
                @Override
                public void onFailure() {
                    UiUtils.showMessageDialog(UiUtils.getString(R.string.youtube_waring_login, activity),
                            UiUtils.getString(R.string.ok, activity), activity);
                }

                @Override
                public void onResult(boolean result) {
                    // A fresh client is built after the refresh. Then the stored broadcast id is
                    // fetched only when a broadcast was prepared (state 1 or more) and none is
                    // held in memory.
                    youTubeClient = YouTubeClient.buildYouTubeClient();
                    int appState = PreferenceHelper.getInt("YT_START_STATE", 0);
                    if (appState >= 1 && liveBroadcast == null) {
                        broadcastId = PreferenceHelper.getString("YT_BROADCAST_ID", "");
                        new LiveBroadcastTask(1).execute();
                    }
                }
            });
        } else {
            toast = UiUtils.replaceToast(activity, toast, getString(R.string.noconnection), -1, Toast.LENGTH_SHORT);
        }
        // The account strip is filled from stored preferences, and the photo is loaded by a
        // separate task that writes into accountPhoto.
        accountAddressText.setText(PreferenceHelper.getString("YT_ACCOUNT_GMAIL", ""));
        accountNameText.setText(PreferenceHelper.getString("YT_DISPLAY_NAME", ""));
        new BitmapLoadTask(PreferenceHelper.getString("YT_ACCOUNT_PHOTO_URL", ""), accountPhoto).execute();
    }

    /**
     * Stops background work in a fixed order: the lifecycle poll, the pending chat-id retry, the 5
     * s update tick, the stats poll, and the chat fetch timer. The parent's cleanup runs last.
     */
    @Override
    protected void cleanup() {
        stopLiveStatusCheck();
        stopChatCheck();
        cancelTimer(updateTimer);
        cancelTimer(viewStatsTimer);
        cancelTimer(chatPollTimer);
        // Clearing the flag also ends a chat chain whose token refresh is still running, because
        // scheduleChatPoll checks the flag before it schedules again.
        chatPollingFlag.set(false);
        super.cleanup();
    }

    /**
     * Runs once a broadcast is live. The timer is created inside an AsyncTask, and it starts each
     * poller whose flag is clear every 5 s from now on.
     */
    private void startLiveUpdates() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Cancelling the old timer first keeps a single update tick when live is entered
                // more than once.
                if (updateTimer != null) {
                    updateTimer.cancel();
                }
                updateTimer = new Timer();
                // The first tick runs at once, so all three pollers start immediately. A poller
                // that stopped itself after a disconnect is started again on a later tick.
                updateTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (!viewStatsFlag.get()) {
                            startStatsUpdates();
                        }
                        if (!chatPollingFlag.get()) {
                            // startChat blocks on a network lookup on this timer thread. A slow
                            // lookup therefore delays the health check of the same tick.
                            startChat();
                        }
                        if (streamStatusEnabled && !streamStatusFlag.get()) {
                            startStreamStatusUpdates();
                        }
                    }
                }, 0, 5000);
                return null;
            }
        }.execute();
    }

    /**
     * Every 5 s it refreshes the token and runs a HealthStatusTask. When the streamer has
     * disconnected, it cancels its own timer and clears its flag so the update tick may restart
     * it.
     */
    private void startStreamStatusUpdates() {
        if (streamStatusFlag.get()) {
            return;
        }

        if (streamStatusTimer != null) {
            streamStatusTimer.cancel();
        }
        streamStatusFlag.set(true);
        streamStatusTimer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                GoogleAuthManager.getInstance().ensureValidToken(5, activity, new GoogleAuthManager.AuthCallback() {
                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onResult(boolean result) {
                        // A successful refresh builds a new client; otherwise the previous client
                        // is kept and still used for the request.
                        youTubeClient = (result) ? YouTubeClient.buildYouTubeClient() : youTubeClient;
                        new HealthStatusTask().execute();
                    }

                });
                // This check runs after the token request is issued, so the tick that notices the
                // disconnect may still queue one health fetch. HealthStatusTask ignores its result
                // while disconnected.
                if (!RtmpStreamer.getInstance().isConnected()) {
                    LogUtils.logDebug(LOG_TAG, "cancel mTimerUpdateYouTubeLiveStreamStatus due to streaming stopped");
                    cancelTimer(streamStatusTimer);
                    streamStatusFlag.set(false);
                }
            }
        };
        // The first tick runs immediately, then every 5000 ms.
        streamStatusTimer.scheduleAtFixedRate(updateTask, 0, 5000);
    }

    /**
     * Polls view, like and dislike counts every 5 s with the same token-refresh and self-cancel
     * pattern as the health poller.
     */
    private void startStatsUpdates() {
        if (viewStatsFlag.get()) {
            return;
        }

        if (viewStatsTimer != null) {
            viewStatsTimer.cancel();
        }
        // Resets the three counters to 0 on the UI thread before the first fetch, so values from
        // an earlier broadcast are not shown.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewCountText.setText("0");
                likeCountText.setText("0");
                unlikeCountText.setText("0");
            }
        });
        viewStatsFlag.set(true);
        viewStatsTimer = new Timer();
        TimerTask statsTask = new TimerTask() {
            @Override
            public void run() {
                GoogleAuthManager.getInstance().ensureValidToken(5, activity, new GoogleAuthManager.AuthCallback() {
                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onResult(boolean result) {
                        youTubeClient = (result) ? YouTubeClient.buildYouTubeClient() : youTubeClient;
                        new StatsTask().execute();
                    }
                });
                if (!RtmpStreamer.getInstance().isConnected()) {
                    LogUtils.logDebug(LOG_TAG, "cancel https://www.youtube.com/watch?v=exampleVideo due to streaming stopped");
                    cancelTimer(viewStatsTimer);
                    viewStatsFlag.set(false);
                }
            }
        };
        // The first fetch runs after 1 s, then every 5 s.
        viewStatsTimer.scheduleAtFixedRate(statsTask, 1000, 5000);
    }

    /**
     * Dismisses the progress dialog, stops every timer through cleanup, cancels pending summary
     * tasks, and hides the live-only controls.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogUtils.logDebug(LOG_TAG, "onPause");
        if (liveDialog != null) {
            liveDialog.dismiss();
        }
        // After this no poll touches the views. onResume does not restart the pollers; the stored
        // state maps back to option 1, and streaming resumes only through the record toggle.
        cleanup();
        if (loadBroadcastTask != null && !loadBroadcastTask.isCancelled()) {
            loadBroadcastTask.cancel(true);
        }
        if (shareTask != null && !shareTask.isCancelled()) {
            shareTask.cancel(true);
        }
        showChatToggle.setVisibility(View.INVISIBLE);
        youtubeInfoLayout.setVisibility(View.INVISIBLE);
        chatBadgeCountText.setVisibility(View.INVISIBLE);
    }

    /**
     * The Google client of the activity is disconnected on every stop, and onResume refreshes the
     * token again.
     */
    @Override
    public void onStop() {
        LogUtils.logDebug(LOG_TAG, "onStop");
        super.onStop();
        GoogleAuthManager.getInstance().disconnectClient((FragmentActivity) activity);
    }

    /**
     * Each call creates a new message list and an adapter over it, so the chat shown after a
     * resume or after stopStreaming starts empty.
     */
    @Override
    protected void loadSettings() {
        super.loadSettings();
        emptyPollCount = 0;
        chatMessages = new ArrayList<>();
        chatAdapter = new ChatAdapter(activity, chatMessages);
        if (chatListView == null) {
            chatListView = rootView.findViewById(android.R.id.list);
        }
        chatListView.setAdapter(chatAdapter);
        // The chat list covers the preview, so its touch listener also carries the pinch-zoom and
        // tap-to-focus handling of TouchListener.
        chatListView.setOnTouchListener(new TouchListener());
    }

    /**
     * Adds the privacy icon to the parent's resolution icons, using the index stored by the
     * broadcast setup.
     */
    @Override
    public void updateResolutionIcon() {
        super.updateResolutionIcon();
        privacyIcon.setVisibility(View.VISIBLE);
        setPrivacyIcon(PreferenceHelper.getInt("YT_PRIVACY_INDEX_SELECTION", 0));
    }

    /**
     * Maps privacy index 0, 1 and 2 to the public, unlisted and private icons. Any other index
     * leaves the current icon unchanged.
     */
    private void setPrivacyIcon(int privacyIndex) {
        switch (privacyIndex) {
            case 0:
                privacyIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_public, activity));
                break;
            case 1:
                privacyIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_unlisted, activity));
                break;
            case 2:
                privacyIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_private, activity));
                break;
            default:
                break;
        }
    }

    /**
     * Derives the streamer's bitrate ceiling and floor from the stored resolution height and
     * quality. Every stored value is multiplied by 1000 before use.
     */
    private void applyBitrateSettings() {
        int h = PreferenceHelper.getInt("video_resolution_height", 480);
        int q = PreferenceHelper.getInt("video_quality", 1);
        int defaultBitrate = AppUtils.getDefaultBitrate(activity, h, q);
        int maxBitrate = AppUtils.getMaxBitrate(activity, h, q);
        int minBitrate = AppUtils.getMinBitrate(activity, h, q);
        // The user's stored bitrate for this resolution and quality is used, or the table default
        // if none was stored.
        int br = PreferenceHelper.getInt(AppUtils.getBitrateKey(h, q), defaultBitrate) * 1000;

        // The ceiling is 10 percent above the chosen bitrate, capped by the table maximum. Say the
        // stored value is 1500 and the maximum 1600: br is 1,500,000, plus 10 percent gives
        // 1,650,000, and the cap lowers it to 1,600,000.
        RtmpStreamer.getInstance().getBitrateInfo().maxBitrate = (int) (br + 0.1 * br);
        if (RtmpStreamer.getInstance().getBitrateInfo().maxBitrate > maxBitrate * 1000) {
            RtmpStreamer.getInstance().getBitrateInfo().maxBitrate = maxBitrate * 1000;
        }
        RtmpStreamer.getInstance().getBitrateInfo().minBitrate = minBitrate * 1000;
    }

    /**
     * Posts the change to the UI thread, so auth callbacks and timer threads can call it. It does
     * nothing when there is no progress bar.
     */
    protected void setProgressVisible(final boolean show) {
        if (progressBar != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }
    /**
     * Refreshes the token, then opens the dialog that sets up a broadcast. The dialog reports back
     * through a StreamStatusListener, where code 1 delivers a ready broadcast and code 5
     * re-enables the controls.
     */
    @SuppressWarnings("SingleStatementInBlock")
    private void createBroadcast() {
        setProgressVisible(true);
        GoogleAuthManager.getInstance().ensureValidToken(10, activity, new GoogleAuthManager.AuthCallback() {
            @Override
            public void onFailure() {
                setProgressVisible(false);
                UiUtils.showMessageDialog(UiUtils.getString(R.string.youtube_waring_login, activity), UiUtils.getString(R.string.ok, activity), activity);
            }

            @Override
            public void onResult(boolean result) {
                setProgressVisible(false);
                youTubeClient = YouTubeClient.buildYouTubeClient();
                // Clears any stream id left from an earlier broadcast. Health checks then wait for
                // onBroadcastReady to bind the new one.
                boundStreamId = "";
                // Channel selection 2 uses the broadcast dialog; every other selection uses the
                // settings dialog, which also may change the resolution.
                if (PreferenceHelper.getInt("YT_CHANNEL_INDEX_SELECTION", 0) == 2) {
                    YouTubeBroadcastDialog dialog = YouTubeBroadcastDialog.newInstance();
                    dialog.setListener(new StreamStatusListener() {
                        @Override
                        public void onStreamStatus(String result, int what, BroadcastState broadcastState) {
                            switch (what) {
                                case 5:
                                    recordToggle.setEnabled(true);
                                    cameraSettingButton.setEnabled(true);
                                    cameraSettingButton.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_camera_setting, activity));
                                    updateResolutionIcon();
                                    break;
                                case 1: // set up the live broadcast
                                    liveBroadcast = broadcastState;
                                    startingWarnCount = 0;
                                    // The enum ordinal is what is stored, and setPrivacyIcon reads
                                    // 0, 1 and 2 from it. Changing the order of the Visibility
                                    // constants therefore changes the icon shown.
                                    int index = Visibility.fromString(liveBroadcast.getBroadcast().getStatus().getPrivacyStatus()).ordinal();
                                    LogUtils.logDebug(LOG_TAG, "privacy ind:" + index);
                                    PreferenceHelper.putInt("YT_PRIVACY_INDEX_SELECTION", index);
                                    onBroadcastReady(liveBroadcast);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    // The toggle stays off while the dialog is open. The start state moves forward
                    // only through the listener.
                    recordToggle.setChecked(false);
                    dialog.showDialog(getFragmentManager());
                } else {
                    YouTubeSettingsDialog dialog = YouTubeSettingsDialog.newInstance();
                    dialog.setListener(new StreamStatusListener() {
                        @Override
                        public void onStreamStatus(String result, int what, BroadcastState broadcastState) {
                            switch (what) {
                                case 5:
                                    recordToggle.setEnabled(true);
                                    cameraSettingButton.setEnabled(true);
                                    cameraSettingButton.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_camera_setting, activity));
                                    updateResolutionIcon();
                                    break;
                                case 1: // set up the live broadcast
                                    liveBroadcast = broadcastState;
                                    startingWarnCount = 0;
                                    onBroadcastReady(liveBroadcast);
                                    break;
                                default:
                                    break;
                            }
                            // This runs after every listener code, not only 1. When the stored
                            // height differs from the streamer's current one, the bitrate set is
                            // recomputed and the quality is switched.
                            int preResolutionHeight = PreferenceHelper.getInt("video_resolution_height", 480);
                            if (preResolutionHeight != RtmpStreamer.getInstance().getBitrateInfo().resolution.height) {
                                int h = PreferenceHelper.getInt("video_resolution_height", 480);
                                int q = PreferenceHelper.getInt("video_quality", 1);
                                int defaultBitrate = AppUtils.getDefaultBitrate(activity, h, q);
                                int maxBitrate = AppUtils.getMaxBitrate(activity, h, q);
                                int minBitrate = AppUtils.getMinBitrate(activity, h, q);
                                int br = PreferenceHelper.getInt(AppUtils.getBitrateKey(h, q), defaultBitrate) * 1000;
                                // Unlike applyBitrateSettings, this sets maxBitrate to the table
                                // maximum and puts the 10 percent margin in peakBitrate. Say a
                                // stored 2000 with a maximum of 2500 gives bitrate 2,000,000, peak
                                // 2,200,000 and max 2,500,000.
                                RtmpStreamer.getInstance().getBitrateInfo().bitrate = br;
                                RtmpStreamer.getInstance().getBitrateInfo().maxBitrate = maxBitrate * 1000;
                                RtmpStreamer.getInstance().getBitrateInfo().peakBitrate = (int) (br + 0.1 * br);
                                if (RtmpStreamer.getInstance().getBitrateInfo().peakBitrate > RtmpStreamer.getInstance().getBitrateInfo().maxBitrate) {
                                    RtmpStreamer.getInstance().getBitrateInfo().peakBitrate = RtmpStreamer.getInstance().getBitrateInfo().maxBitrate;
                                }
                                RtmpStreamer.getInstance().getBitrateInfo().minBitrate = minBitrate * 1000;
                                RtmpStreamer.getInstance().changeQuality(h);
                            }
                        }
                    });

                    recordToggle.setChecked(false);
                    dialog.showDialog(getFragmentManager());
                }
            }
        });
    }

    /**
     * Opening the chat marks everything read and jumps to the last message, or shows the notice
     * when there are none yet. Closing it hides both the list and the notice.
     */
    private void showChatView(boolean shown) {
        if (shown) {
            unreadChatCount = 0;
            chatBadgeCountText.setVisibility(View.INVISIBLE);
            // A null list leaves both views as they are when the chat is opened.
            if (chatMessages != null) {
                if (chatMessages.size() == 0) {
                    chatNoticeText.setVisibility(View.VISIBLE);
                    chatListView.setVisibility(View.VISIBLE);
                } else {
                    chatListView.setSelection(chatMessages.size() - 1);
                    chatListView.setVisibility(View.VISIBLE);
                    chatNoticeText.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            chatNoticeText.setVisibility(View.INVISIBLE);
            chatListView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Passes setStartTime false and streamEnabled true, so the toggle is enabled and a live
     * chronometer resumes from the stored base instead of restarting.
     */
    @Override
    public void selectOption(final int opt) {
        onOptionSelected(opt, false, true);
    }

    /**
     * Applies one UI state on the UI thread, so timers and AsyncTask callbacks can call it. Option
     * 0 means no broadcast, 1 a prepared broadcast, 2 and 3 waiting to start, and 4 live.
     */
    @Override
    public void onOptionSelected(final int option, final boolean setStartTime, final boolean streamEnabled) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Options 0 and 1 differ only in the share button and the toggle label, READY or
                // GO LIVE. Both stop the chronometer and hide the progress bar.
                switch (option) {
                    case 0:
                        bitrateText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_camera_br, 0, 0);
                        setBitrateText(bitrate);
                        youtubeInfoLayout.setVisibility(View.INVISIBLE);
                        shareButton.setVisibility(View.INVISIBLE);
                        showChatToggle.setVisibility(View.INVISIBLE);
                        chatBadgeCountText.setVisibility(View.INVISIBLE);
                        cameraSettingButton.setEnabled(true);
                        cameraSettingButton.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_camera_setting, activity));
                        recordToggle.setEnabled(streamEnabled);
                        recordToggle.setTextOff("READY");
                        recordToggle.setChecked(false);
                        progressBar.setVisibility(View.INVISIBLE);
                        stopChronometer(); // stop timer
                        break;

                    // The share button appears here because a prepared broadcast already has a
                    // watch id to share.
                    case 1:
                        bitrateText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_camera_br, 0, 0);
                        setBitrateText(bitrate);
                        youtubeInfoLayout.setVisibility(View.INVISIBLE);
                        shareButton.setVisibility(View.VISIBLE);
                        showChatToggle.setVisibility(View.INVISIBLE);
                        chatBadgeCountText.setVisibility(View.INVISIBLE);
                        cameraSettingButton.setEnabled(true);
                        cameraSettingButton.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_camera_setting, activity));
                        recordToggle.setEnabled(streamEnabled);
                        recordToggle.setTextOff("GO LIVE");
                        recordToggle.setChecked(false);
                        progressBar.setVisibility(View.INVISIBLE);
                        stopChronometer(); // stop timer
                        break;

                    // Options 2 and 3 disable camera settings while the stream starts, show
                    // progress, and show a 5 s countdown toast. The lifecycle poll re-applies
                    // option 3 on every starting poll, which repeats that toast.
                    case 2:
                        LogUtils.logDebug(LOG_TAG, "setViewAtStartingState");
                        showCountdownToast(activity, UiUtils.getString(R.string.waiting_for_live_starting, activity), -1, 5000, 16.0f);
                        youtubeInfoLayout.setVisibility(View.INVISIBLE);
                        shareButton.setVisibility(View.INVISIBLE);
                        showChatToggle.setVisibility(View.INVISIBLE);
                        chatBadgeCountText.setVisibility(View.INVISIBLE);
                        cameraSettingButton.setEnabled(false);
                        cameraSettingButton.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_camera_setting_disabled, activity));
                        recordToggle.setEnabled(streamEnabled);
                        recordToggle.setTextOn("Starting");
                        recordToggle.setChecked(true);
                        progressBar.setVisibility(View.VISIBLE);
                        break;

                    case 3:
                        LogUtils.logDebug(LOG_TAG, "setViewAtLiveStartingState");
                        showCountdownToast(activity, UiUtils.getString(R.string.waiting_for_live_broadcast, activity), -1, 5000, 16.0f);
                        youtubeInfoLayout.setVisibility(View.INVISIBLE);
                        shareButton.setVisibility(View.INVISIBLE);
                        showChatToggle.setVisibility(View.INVISIBLE);
                        chatBadgeCountText.setVisibility(View.INVISIBLE);
                        cameraSettingButton.setEnabled(false);
                        cameraSettingButton.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_camera_setting_disabled, activity));
                        recordToggle.setVisibility(View.VISIBLE);
                        recordToggle.setEnabled(streamEnabled);
                        recordToggle.setTextOn("Live Starting");
                        recordToggle.setChecked(true);
                        progressBar.setVisibility(View.VISIBLE);
                        break;

                    // The live state shows the stats and the chat toggle and keeps camera settings
                    // disabled. The toggle's on-label then follows the chronometer text.
                    case 4:   // live streaming
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        cancelToast();
                        youtubeInfoLayout.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.INVISIBLE);
                        showChatToggle.setVisibility(View.VISIBLE);
                        cameraSettingButton.setEnabled(false);
                        cameraSettingButton.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_camera_setting_disabled, activity));
                        recordToggle.setVisibility(View.VISIBLE);
                        recordToggle.setEnabled(streamEnabled);
                        recordToggle.setChecked(true);
                        if (chronometer != null) {
                            synchronized (chronometer) {
                                // The tick listener is attached only when none is set yet.
                                // Repeated calls while live therefore neither reset the base nor
                                // add listeners.
                                if (chronometer.getOnChronometerTickListener() == null) {
                                    chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                        @Override
                                        public void onChronometerTick(Chronometer chronometer) {
                                            recordToggle.setTextOn(chronometer.getText());
                                            recordToggle.setTextOff("GO LIVE");
                                            recordToggle.setChecked(true);
                                        }
                                    });
                                    long startTime;
                                    // The base is an elapsedRealtime value, which is what
                                    // Chronometer measures against. It is stored so a later
                                    // onOptionSelected(4, false, ...) continues the same count instead
                                    // of restarting at zero. elapsedRealtime counts from boot, so
                                    // the stored value lines up only within one boot.
                                    if (setStartTime) {
                                        startTime = SystemClock.elapsedRealtime();
                                        PreferenceHelper.putLong("YT_BROADCAST_STARTED_TIME", startTime);
                                    } else {
                                        startTime = PreferenceHelper.getLong("YT_BROADCAST_STARTED_TIME", SystemClock.elapsedRealtime());
                                    }
                                    chronometer.setBase(startTime);
                                    chronometer.start();
                                }
                            }
                        }

                        break;

                    default:
                }
            }
        });
    }

    /**
     * Applies the stored bitrate limits, sets the streamer's RTMP address from preferences, starts
     * streaming, and polls the broadcast lifecycle every 2 s until it goes live, ends, or the wait
     * runs out.
     */
    private void goLive() {
        applyBitrateSettings();
        // Without a broadcast in memory nothing streams. On the first attempt the stored broadcast
        // is fetched in the background, and the user must press the toggle again once it arrives.
        if (liveBroadcast == null) {
            if (!broadcastFetched) {
                broadcastId = PreferenceHelper.getString("YT_BROADCAST_ID", "");
                new LiveBroadcastTask(1).execute();
            }
            String mess = getString(R.string.youtube_warning_livebroadcast_not_ready);
            toast = UiUtils.replaceToast(activity, toast, mess, -1, Toast.LENGTH_SHORT);
            return;
        }

        liveStartPending = true;
        // Cleared so the first health result of the new session is shown even when it repeats the
        // last one.
        previousHealthStatus = null;
        // Clears the poller flags so startLiveUpdates starts fresh pollers. cleanup clears
        // only the chat flag, so the stats and health flags may still be set from the previous
        // session.
        chatPollingFlag.set(false);
        viewStatsFlag.set(false);
        streamStatusFlag.set(false);
        // Starts the transition-request budget of the starting phase at zero for this attempt.
        transitionAttempts = 0;

        // A stored state of 4 means a live broadcast is being restarted, so HealthStatusTask skips
        // the first noData report.
        int state = PreferenceHelper.getInt("YT_START_STATE", 0);
        if (state >= 4) {
            suppressNoDataFlag.set(true);
        } else {
            suppressNoDataFlag.set(false);
        }

        // A broadcast that was only prepared shows Starting (option 2); restarting one that was
        // starting or live shows Live Starting (option 3).
        selectOption((state <= 1) ? 2 : 3);

        String streamUrl = PreferenceHelper.getString("yt_url_link", "");
        LogUtils.logDebug(LOG_TAG, "startLive: " + streamUrl);

        // Only the address changes: the service and credentials RecordActivity set are kept.
        RtmpStreamer.getInstance().getStreamConfig().url = streamUrl;
        // Streaming starts before any lifecycle poll, and the broadcast moves on once data reaches
        // it.
        startStreaming();
        waitElapsedMs = 0;
        liveStartRunning.set(true);
        liveStartTimer = new Timer();
        // Each tick refreshes the token and, when allowed and no fetch is in flight, reads the
        // broadcast status and reacts to it.
        TimerTask liveStartTask = new TimerTask() {
            @Override
            public void run() {
                GoogleAuthManager.getInstance().ensureValidToken(5, activity, new GoogleAuthManager.AuthCallback() {
                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onResult(boolean result) {
                        // A failed refresh keeps the old client and still polls with it.
                        youTubeClient = (result) ? YouTubeClient.buildYouTubeClient() : youTubeClient;
                        // liveStartRunning stops polls after stopLiveStatusCheck, and
                        // liveStartFlag keeps one request in flight.
                        if (liveStartRunning.get() && !liveStartFlag.get()) {
                            new AsyncTask<Void, Void, BroadcastStatusState>() {
                                @Override
                                protected void onPreExecute() {
                                    liveStartFlag.set(true);
                                }
                                @Override
                                protected BroadcastStatusState doInBackground(Void... params) {
                                    return YouTubeClient.fetchBroadcastStatus(youTubeClient, broadcastId);
                                }

                                @Override
                                protected void onPostExecute(BroadcastStatusState result) {
                                    // A null result changes nothing except clearing the in-flight
                                    // flag below. A not-found error is treated as a deleted
                                    // broadcast. Any other error sets the status to null, which
                                    // skips this tick without advancing the wait counter.
                                    if (result != null) {
                                        if (result.getError() == null) {
                                            liveBroadcast.setBroadcastStatus(result.getBroadcastStatus());
                                            lifeCycleStatus = liveBroadcast.getLifeCycleStatus();
                                        } else {
                                            if (result.getError() == ErrorType.YOUTUBE_LIVE_BROADCAST_NOT_FOUND) {
                                                lifeCycleStatus = BroadcastStatus.DELETED.toString();
                                            } else {
                                                lifeCycleStatus = null;
                                            }
                                        }
                                        LogUtils.logDebug(LOG_TAG, "startStream_onPostExecute mYouTubeLiveBroadcastLifeCycleStatus: " + lifeCycleStatus);
                                        if (lifeCycleStatus != null) {
                                            switch (BroadcastStatus.fromString(lifeCycleStatus)) {
                                                // The broadcast is starting. The state 3 is stored
                                                // and shown, and health polling may begin, because
                                                // the stream is already sending.
                                                case LIVESTARTING:
                                                    PreferenceHelper.putInt("YT_START_STATE", 3);
                                                    if (PreferenceHelper.getInt("YT_START_STATE", 0) >= 1) {
                                                        onOptionSelected(3, false, true);
                                                    }
                                                    if (streamStatusEnabled) {
                                                        startStreamStatusUpdates();
                                                    }

                                                    // From zero, each starting poll checks the counter
                                                    // before adding 2000. The 11th poll (20000) sends
                                                    // the first live transition, the 12th (22000) the
                                                    // second, and the 21st (40000) resets it and warns.
                                                    // The counter is reset only here, so it carries over
                                                    // between goLive calls.
                                                    if (startingElapsedMs >= 40000) {
                                                        startingElapsedMs = 0;
                                                        ++startingWarnCount;
                                                        // The first timeout returns to preview with an
                                                        // interruption message. A later one for the same
                                                        // broadcast also offers to delete it and create a
                                                        // new one.
                                                        if (startingWarnCount > 1) {
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    onPreviewReady();
                                                                }
                                                            });
                                                            showDeleteBroadcastDialog();
                                                        } else {
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    onPreviewReady();
                                                                    UiUtils.showMessageDialog(UiUtils.getString(R.string.youtube_waring_connection_interrupted, activity),
                                                                            UiUtils.getString(R.string.ok, activity), activity);
                                                                }
                                                            });
                                                        }
                                                    } else if (startingElapsedMs >= 20000) {
                                                        // Between 20 s and 40 s the broadcast is asked to go
                                                        // live, at most twice, on a separate background
                                                        // task.
                                                        if (transitionAttempts < 2) {
                                                            new AsyncTask<Void, Void, Void>() {
                                                                @Override
                                                                protected Void doInBackground(Void... params) {
                                                                    LogUtils.logDebug(LOG_TAG, "transitionLiveBroadcast to LIVE");
                                                                    YouTubeClient.transitionBroadcast(youTubeClient, broadcastId, BroadcastStatus.LIVE.toString());
                                                                    return null;
                                                                }
                                                            }.execute();
                                                        }
                                                        transitionAttempts++;
                                                    }
                                                    startingElapsedMs += 2000;
                                                    break;

                                                // When the broadcast is live, the chronometer gets a
                                                // new base only when coming from a state below 4; a
                                                // restart resumes the stored one. Then the lifecycle
                                                // poll stops and the live pollers take over.
                                                case LIVE:
                                                    if (PreferenceHelper.getInt("YT_START_STATE", 0) < 4) {
                                                        onOptionSelected(4, true, true);
                                                    } else {
                                                        onOptionSelected(4, false, true);
                                                    }
                                                    PreferenceHelper.putInt("YT_START_STATE", 4);
                                                    stopLiveStatusCheck();
                                                    startLiveUpdates();
                                                    break;
                                                // The broadcast has ended, been deleted or been
                                                // revoked on the server. The state drops to 0,
                                                // streaming stops and the user is told.
                                                case COMPLETE:
                                                case DELETED:
                                                case REVOKED:
                                                    PreferenceHelper.putInt("YT_START_STATE", 0);
                                                    cleanup();
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            RtmpStreamer.getInstance().setStreaming(false);
                                                            selectOption(PreferenceHelper.getInt("YT_START_STATE", 0));
                                                            liveDialog.dismiss();
                                                            UiUtils.showMessageDialog(UiUtils.getString(R.string.youtube_broadcast_finished_warning, activity),
                                                                    UiUtils.getString(R.string.ok, activity), activity);
                                                        }
                                                    });
                                                    break;
                                                // Any other status, such as one not yet starting,
                                                // counts toward a limit of 9 × 60 × 1000 = 540000
                                                // ms. From zero that is reached on the 271st such
                                                // poll, after which polling and streaming stop.
                                                default:
                                                    if (waitElapsedMs >= 9 * 60 * 1000) {
                                                        cancelTimer(liveStartTimer);
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                RtmpStreamer.getInstance().setStreaming(false);
                                                                selectOption(1);
                                                                liveDialog.dismiss();
                                                                UiUtils.showMessageDialog(UiUtils.getString(R.string.youtube_waring_connection_interrupted, activity),
                                                                        UiUtils.getString(R.string.ok, activity), activity);
                                                            }
                                                        });
                                                    }
                                                    waitElapsedMs += 2000;
                                                    break;
                                            }
                                        }
                                    }

                                    // Cleared on every path, including a null result, so the next
                                    // tick may fetch again.
                                    liveStartFlag.set(false);
                                }
                            }.execute();
                        }
                    }
                });
            }
        };
        // The first poll runs after 1 s, then every 2000 ms, which the 2000 added per poll to both
        // counters assumes.
        liveStartTimer.scheduleAtFixedRate(liveStartTask, 1000, 2000);
    }

    @SuppressWarnings("SingleStatementInBlock")
    private void showDeleteBroadcastDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(UiUtils.getString(R.string.youtube_warning_delete_broadcast, activity));
        builder.setPositiveButton(UiUtils.getString(R.string.ok, activity), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeBroadcast();
                PreferenceHelper.putInt("YT_START_STATE", 0);
                onOptionSelected(0, false, false);
                dialog.dismiss();
                createBroadcast();
            }
        });
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Records a broadcast returned by the setup dialog. It binds the stream for health checks
     * unless the default channel is used, stores state 1 with the RTMP address and id, and shows
     * GO LIVE.
     */
    private void onBroadcastReady(BroadcastState broadcast) {
        youTubeClient = YouTubeClient.buildYouTubeClient();
        broadcastId = broadcast.getBroadcast().getId();
        if (!PreferenceHelper.getBoolean("YT_DEFAULT_CHANNEL_SELECTED", false)) {
            boundStreamId = broadcast.getLiveStream().getId();
        }
        PreferenceHelper.putInt("YT_START_STATE", 1);
        PreferenceHelper.putString("yt_url_link", broadcast.getRtmpUrl());
        PreferenceHelper.putString("YT_BROADCAST_ID", broadcast.getBroadcast().getId());
        // The privacy index may have just been stored by the dialog, so the icon is refreshed.
        updateResolutionIcon();
        selectOption(PreferenceHelper.getInt("YT_START_STATE", 0));
    }

    /**
     * Stops streaming, stores state 0, clears the chat, and completes the broadcast on the server.
     * The record toggle is re-enabled by the summary tasks that follow.
     */
    @Override
    public void stopStreaming() {
        stopStreamerAsync(false);
        PreferenceHelper.putInt("YT_START_STATE", 0);
        cleanup();
        onOptionSelected(0, false, false);
        loadSettings();
        // With the default channel no broadcast was created here, so nothing is completed and only
        // a notice is shown.
        if (!PreferenceHelper.getBoolean("YT_DEFAULT_CHANNEL_SELECTED", false)) {
            GoogleAuthManager.getInstance().ensureValidToken(5, activity, new GoogleAuthManager.AuthCallback() {
                @Override
                public void onFailure() {

                }

                @Override
                public void onResult(boolean result) {
                    youTubeClient = (result) ? YouTubeClient.buildYouTubeClient() : youTubeClient;
                    new EndBroadcastTask().execute();
                }
            });
        } else {
            UiUtils.showMessageDialog(UiUtils.getString(R.string.youtube_warning_stream_now, activity),
                    UiUtils.getString(R.string.ok, activity), activity);
        }

        setCameraButtonEnabled(true);
    }

    /**
     * Pauses without ending the broadcast. The stored state is kept, so the next press of the
     * toggle asks whether to restart the starting or live broadcast.
     */
    @Override
    public void onPreviewReady() {
        cleanup();
        // Any stored state of 1 or more shows GO LIVE, and none shows READY.
        selectOption((PreferenceHelper.getInt("YT_START_STATE", 0) >= 1) ? 1 : 0);
        chatListView.setVisibility(View.INVISIBLE);
        setCameraButtonEnabled(true);
        stopStreamerAsync(false);
    }

    @Override
    public ToggleButton getRecordToggle(){
        return recordToggle;
    }

    @Override
    protected void resetControls() {
        super.resetControls();
        chatBadgeCountText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.logDebug(LOG_TAG, "onStart: ");
        // Read on every start, so a change made on the settings screen applies before onResume and
        // the next live session.
        streamStatusEnabled = PreferenceHelper.getBoolean("YT_SETTING_STREAM_STATUS", false);
    }

    /**
     * Clears both flags before cancelling, so a callback that already passed its timer tick does
     * not start another fetch.
     */
    private void stopLiveStatusCheck() {
        liveStartRunning.set(false);
        liveStartFlag.set(false);
        cancelTimer(liveStartTimer);
    }

    /**
     * Clearing the flag lets a later startChat schedule a new retry after this one is cancelled.
     */
    private void stopChatCheck() {
        chatTimerFlag.set(false);
        cancelTimer(chatCheckTimer);
    }

    /**
     * Looks up the broadcast's chat id and starts the polling chain. While streaming without an id
     * yet, it retries every 5 s.
     */
    private void startChat() {
        if (chatPollingFlag.get()) {
            return;
        }
        // Runs on a timer thread, so this blocking lookup stays off the UI thread. The message
        // list and unread count are cleared on every attempt, including retries; the list on the
        // UI thread, where the list view reads it.
        ValueHolder result = YouTubeClient.fetchLiveChatId(youTubeClient, broadcastId);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatMessages.clear();
                chatAdapter.notifyDataSetChanged();
            }
        });
        unreadChatCount = 0;
        // An error-free result whose value is null still ends here without polling, and no retry
        // is scheduled on that path.
        if (result != null && result.getErrorType() == null) {
            liveChatId = (String) result.getValue();
            LogUtils.logDebug(LOG_TAG, "start liveChatId:" + liveChatId);
            // The flag is checked again after the blocking lookup, since another tick may have
            // started polling meanwhile.
            if (liveChatId == null || chatPollingFlag.get()) {
                LogUtils.logDebug(LOG_TAG, "liveChatId is null");
            } else {
                chatPollingFlag.set(true);
                // The chain starts 1 s later, and its first fetch waits another 10 s after the
                // token refresh.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        scheduleChatPoll(10000);
                    }
                }, 1000);
            }
        } else if (RtmpStreamer.getInstance().isConnected() && !chatTimerFlag.getAndSet(true)) {
            // no chat id yet, try again later: one retry pending at a time, and only while
            // streaming. cleanup cancels it through stopChatCheck.
            chatCheckTimer = new Timer();
            chatCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    chatTimerFlag.set(false);
                    startChat();
                }
            }, 5000);
        }
    }

    /**
     * Refreshes the token, then schedules one chat fetch after delay ms. The fetch's outcome picks
     * the next delay and calls this method again, so polling continues as a chain of single timers
     * until the flag is cleared or the chat ends.
     */
    private void scheduleChatPoll(final long delay) {
        GoogleAuthManager.getInstance().ensureValidToken(3, activity, new GoogleAuthManager.AuthCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onResult(boolean result) {
                LogUtils.logDebug(LOG_TAG, "delayMs=" + delay);
                youTubeClient = (result) ? YouTubeClient.buildYouTubeClient() : youTubeClient;
                // The flag is checked after the token refresh, so cleanup clearing it ends the
                // chain at the next reschedule. Each call replaces chatPollTimer, which keeps at
                // most one fetch pending.
                if (chatPollingFlag.get()) {
                    if (chatPollTimer != null) {
                        chatPollTimer.cancel();
                    }
                    chatPollTimer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            new AsyncTask<Void, Void, Void>() {
                                // A new task exists per fetch, so rc starts at 0 each time. A
                                // fetch that throws nothing keeps 0 and uses the interval computed
                                // below.
                                private int rc;
                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Stays at 6000 when the response is null, after 30 empty
                                    // responses, or when an API error falls through to rc 0.
                                    long pollIntervalMs = 6000L;
                                    // Get all the chat messages.
                                    try {
                                        LiveChatMessageListResponse liveChatMessages;
                                        // The fields mask limits the response to the author
                                        // details, snippet parts, page token and polling interval
                                        // that are read below.
                                        liveChatMessages = youTubeClient.liveChatMessages()
                                                .list(liveChatId, "snippet, authorDetails")
                                                .setPageToken(nextPageToken)
                                                .setFields("items(authorDetails(channelId,displayName,isChatModerator,isChatOwner,isChatSponsor,profileImageUrl),snippet(displayMessage,superChatDetails,publishedAt)),nextPageToken,pollingIntervalMillis")
                                                .execute();
                                        if (liveChatMessages != null) {
                                            // Storing the token before the items are processed
                                            // makes the next request continue after this page.
                                            nextPageToken = liveChatMessages.getNextPageToken();
                                            final List<LiveChatMessage> items = liveChatMessages.getItems();
                                            if (items.size() == 0) {
                                                emptyPollCount++;
                                            } else {
                                                emptyPollCount = 0;
                                            }
                                            // The server's interval is used only while fewer than
                                            // 30 empty responses in a row have arrived. A value of
                                            // zero or less becomes 10000 ms. A missing value fails
                                            // unboxing here and takes the -2 path, which waits 10
                                            // s.
                                            if (emptyPollCount < 30) {
                                                pollIntervalMs = liveChatMessages.getPollingIntervalMillis();
                                                if (pollIntervalMs <= 0L) {
                                                    pollIntervalMs = 10000L;
                                                }
                                            }
                                            LogUtils.logDebug(LOG_TAG, "polling LiveChat Token" + nextPageToken + " after2:" + pollIntervalMs);
                                            // Built here, handed to the list on the UI thread.
                                            final List<ChatMessage> received = new ArrayList<>();
                                            for (int i = 0; i < items.size(); i++) {
                                                LiveChatMessage message = items.get(i);
                                                LiveChatMessageSnippet snippet = message.getSnippet();
                                                // Each message is stored as a ChatMessage entry.
                                                // chatAdapter is built over this same list.
                                                ChatMessage chatMessage = new ChatMessage();
                                                chatMessage.setAuthor(message.getAuthorDetails().getDisplayName());
                                                chatMessage.setAvatarUrl(message.getAuthorDetails().getProfileImageUrl());
                                                chatMessage.setText(snippet.getDisplayMessage());
                                                DateTime dateTime = snippet.getPublishedAt();
                                                if (dateTime != null) {
                                                    long timestamp = dateTime.getValue();
                                                    // Formats the publish time as a 12-hour clock with
                                                    // an AM/PM marker in the device's zone, so a message
                                                    // sent at 14:05 local time shows 02:05 PM.
                                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
                                                    simpleDateFormat.setTimeZone(TimeZone.getDefault());
                                                    chatMessage.setTime(simpleDateFormat.format(timestamp));
                                                }
                                                // A super chat replaces the message text with its
                                                // amount and comment. Either part may be null and
                                                // then becomes empty. The entry also gets the
                                                // highlight colour, while ordinary messages get the
                                                // plain one.
                                                if (snippet.getSuperChatDetails() != null) {
                                                    String primaryText = String.format("%s %s",
                                                            snippet.getSuperChatDetails().getAmountDisplayString() != null ? snippet.getSuperChatDetails().getAmountDisplayString() : "",
                                                            snippet.getSuperChatDetails().getUserComment() != null ? snippet.getSuperChatDetails().getUserComment() : "");
                                                    chatMessage.setText(primaryText);
                                                    chatMessage.setColor("#DDf8b31d"); // set highlight color
                                                } else {
                                                    chatMessage.setColor("#DDFFFFFF");
                                                }
                                                LogUtils.logDebug(LOG_TAG, "snipet:" + snippet.toPrettyString());
                                                received.add(chatMessage);
                                            }

                                            if (items.size() > 0 && received.size() > 0) {
                                                LogUtils.logDebug(LOG_TAG, "listChatMessages run:  mTvBagdeMsCount");
                                                // The shared list and the unread count are changed
                                                // only on the UI thread, where the adapter and the
                                                // list view read them.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        chatMessages.addAll(received);
                                                        chatAdapter.notifyDataSetChanged();
                                                        // Trimming happens only when nothing is unread, so
                                                        // unread rows are kept. For example, 48 + 5 = 53
                                                        // exceeds 50, and the 20 oldest are removed, leaving
                                                        // 33.
                                                        if ((unreadChatCount == 0)) { // all messages are read, trim the oldest ones
                                                            if (chatMessages.size() > 50) {
                                                                for (int i = 0; i < 20; i++) {
                                                                    chatMessages.remove(0);
                                                                }
                                                                chatAdapter.notifyDataSetChanged();
                                                            }

                                                        }
                                                        chatNoticeText.setVisibility(View.INVISIBLE);
                                                        // With the chat hidden, every new message counts as
                                                        // unread, and the list is still moved to its end so
                                                        // opening it shows the newest message.
                                                        if (!showChatToggle.isChecked()) { // chat view hidden
                                                            unreadChatCount += items.size();
                                                            if (unreadChatCount > 0) {
                                                                chatBadgeCountText.setText(String.valueOf(unreadChatCount));
                                                                chatBadgeCountText.setVisibility(View.VISIBLE);
                                                            }
                                                            chatListView.setSelection(chatMessages.size() - 1);
                                                        } else { // chat view shown
                                                            int lastVisiblePosition = chatListView.getLastVisiblePosition();
                                                            LogUtils.logDebug(LOG_TAG, "getSelectedItemPosition:" + lastVisiblePosition);
                                                            // The user was at the end if the last visible row
                                                            // was the old last row. With 40 messages and row 39
                                                            // visible, 5 more make 45, and 44 − 5 = 39, so the
                                                            // view follows. Scrolled up to row 30, the badge
                                                            // grows by 5 instead.
                                                            if (chatListView.getLastVisiblePosition() == (chatMessages.size() - 1) - (items.size())) {
                                                                unreadChatCount = 0;
                                                                chatBadgeCountText.setVisibility(View.INVISIBLE);
                                                                chatListView.setSelection(chatMessages.size() - 1);
                                                            } else {
                                                                unreadChatCount += items.size();
                                                                if (unreadChatCount > 0) {
                                                                    chatBadgeCountText.setText(String.valueOf(unreadChatCount));
                                                                    chatBadgeCountText.setVisibility(View.VISIBLE);
                                                                }

                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                    } catch (GoogleJsonResponseException jsonException) {
                                        LogUtils.logDebug(LOG_TAG, Log.getStackTraceString(jsonException));
                                        // An error body without details, such as a gateway's page,
                                        // reads as "null" and is handled like any other API error.
                                        String errors = String.valueOf(jsonException.getDetails() != null ? jsonException.getDetails().getErrors() : null);
                                        // A rate-limit error waits 20 s before the next fetch.
                                        if (errors.contains("rateLimitExceeded")) {
                                            rc = -1;
                                            LogUtils.logDebug(LOG_TAG, "rateLimitExceeded");
                                            rc = -1;
                                        } else {
                                            // A chat-ended error maps to 403, which ends the
                                            // chain. Other API errors map to 0 and retry after the
                                            // 6000 ms default.
                                            rc = (!errors.contains("liveChatEnded")) ? 0 : 403;
                                        }
                                    } catch (IOException ioException) {
                                        // Network failures and any other throwable map to -2,
                                        // which retries after 10 s.
                                        LogUtils.logDebug(LOG_TAG, Log.getStackTraceString(ioException));
                                        rc = -2;
                                    } catch (Throwable t) {
                                        LogUtils.logDebug(LOG_TAG, Log.getStackTraceString(t));
                                        rc = -2;
                                    } finally {
                                        // Runs in finally, so every outcome except a chat-ended
                                        // error schedules the next fetch.
                                        switch (rc) {
                                            case 0:
                                                scheduleChatPoll(pollIntervalMs);
                                                break;

                                            case -1:
                                                scheduleChatPoll(20000);
                                                break;

                                            case 403:
                                                break;

                                            case -2:
                                                scheduleChatPoll(10000);
                                                break;

                                            default:
                                                scheduleChatPoll(10000);
                                                break;
                                        }
                                    }

                                    return null;
                                }
                            }.execute();
                        }
                    };
                    chatPollTimer.schedule(timerTask, delay);
                }
            }
        });
    }

    /**
     * Works from the stored broadcast id rather than the broadcast in memory, so it can close a
     * broadcast prepared before a restart. With no stored id, it does nothing.
     */
    @Override
    public void closeBroadcast() {
        broadcastId = PreferenceHelper.getString("YT_BROADCAST_ID", "");
        if (!broadcastId.equals("")) {
            GoogleAuthManager.getInstance().ensureValidToken(5, activity, new GoogleAuthManager.AuthCallback() {
                @Override
                public void onFailure() {

                }

                @Override
                public void onResult(boolean result) {
                    youTubeClient = (result) ? YouTubeClient.buildYouTubeClient() : youTubeClient;
                    closeBroadcastOnServer(broadcastId);
                }
            });
        }
    }

    /**
     * Reads the broadcast's lifecycle status. A live broadcast is completed, a complete one is
     * left alone, and any other known status is deleted. If the lookup fails, nothing is sent. The
     * result is not used.
     */
    private void closeBroadcastOnServer(final String broadcast) {
        new AsyncTask<String, Void, ValueHolder>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected ValueHolder doInBackground(String... params) {
                ValueHolder result = YouTubeClient.fetchLifeCycleStatus(youTubeClient, broadcast);
                if (result != null && result.getErrorType() == null) {
                    lifeCycleStatus = (String) result.getValue();
                    LogUtils.logDebug(LOG_TAG, "YouTube Live Broadcast's status is " + lifeCycleStatus);
                } else {
                    lifeCycleStatus = null;
                }

                if (lifeCycleStatus != null) {
                    if (lifeCycleStatus.equals(BroadcastStatus.LIVE.toString())

                            ) {
                        return YouTubeClient.transitionBroadcast(youTubeClient, broadcast, BroadcastStatus.COMPLETE.toString());
                    } else {
                        if (!lifeCycleStatus.equals(BroadcastStatus.COMPLETE.toString())) {
                            return YouTubeClient.deleteBroadcast(youTubeClient, broadcast);
                        }
                    }
                } else {
                    LogUtils.logDebug(LOG_TAG, "YouTube Live Broadcast's status is COMPLETE, do NOTHING");
                }

                return null;
            }

            @Override
            protected void onPostExecute(ValueHolder result) {

            }
        }.execute();
    }

    /**
     * Shares the broadcast's watch address as plain text through the system chooser.
     */
    private void shareBroadcast(final String broadcast) {
        Intent sendExportIntent = new Intent();
        sendExportIntent.setAction(Intent.ACTION_SEND);
        sendExportIntent.setType("text/plain");
        String shareText = "https://www.youtube.com/watch?v=" + broadcast;
        sendExportIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivityForResult(Intent.createChooser(sendExportIntent, UiUtils.getString(R.string.share_via, activity)), 21);
    }
    @Override
    @SuppressLint("NewApi")
    public void onClick(View view) {
        switch (view.getId()) {
            // Flipping the camera turns the flash toggle off, and the camera now in use is stored
            // for later launches.
            case R.id.flip_camera_button:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(RtmpStreamer.getInstance().flipCamera()){
                            flashToggle.setChecked(false);
                        }
                        if(RtmpStreamer.getInstance().isCameraReady() && RtmpStreamer.getInstance().getCameraId() != null) {
                            PreferenceHelper.putString("CAMERA_ID", RtmpStreamer.getInstance().getCameraId());
                        }
                    }
                });
                break;
            case R.id.rl_acc_infor:
                int appState = PreferenceHelper.getInt("YT_START_STATE", 0);
                // The channel can be changed only with no broadcast prepared (state 0). The OK
                // label sits on the negative button and opens the channel screen, while Cancel
                // sits on the positive button.
                if (appState == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(UiUtils.getString(R.string.youtube_change_channel_notice, activity));
                    builder.setNegativeButton(UiUtils.getString(R.string.ok, activity), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent goToDeviceIntent = new Intent(activity, YouTubeChannelDeviceActivity.class);
                                    startActivity(goToDeviceIntent);
                                    activity.overridePendingTransition(R.anim.transition_right_to_left, R.anim.transition_right_to_left_out);
                                }
                            });
                        }
                    });
                    builder.setPositiveButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!activity.isFinishing()) {
                        builder.show();
                    }
                }
                break;

            case R.id.tg_showchatview:
                showChatView(showChatToggle.isChecked());
                break;
            case R.id.img_share:
                shareBroadcast(broadcastId);
                break;

            case R.id.tv_br:
                toggleBitrate();
                break;

            case R.id.record_toggle_button:
                // The toggle has already flipped when this runs, so checked means the user asked
                // to start. Each refusal below unchecks it again.
                if (recordToggle.isChecked()) {
                    if (NetworkType.getType(activity) != NetworkType.unknownType) {
                        // Starting is refused while Bluetooth audio is in use but not yet started,
                        // or while the encoder has not started.
                        if ((RtmpStreamer.getInstance().usesBluetoothAudio() && RtmpStreamer.getInstance().getAudioState() != RtmpStreamer.MediaState.STARTED)){
                            LogUtils.logDebug(LOG_TAG, "state" + RtmpStreamer.getInstance().getAudioState());
                            String str = getString(R.string.bluetooth_waiting);
                            toast = UiUtils.replaceToast(activity, toast, str, -1, Toast.LENGTH_LONG);
                            recordToggle.setChecked(false);
                        }else if(!RtmpStreamer.getInstance().isStarted()){
                            String str = getString(R.string.state_status_encoder_not_ready);
                            toast = UiUtils.replaceToast(activity, toast, str, -1, Toast.LENGTH_LONG);
                            recordToggle.setChecked(false);
                        }else {
                            // Unchecked here, so the toggle becomes checked again only through
                            // onOptionSelected once the state advances.
                            recordToggle.setChecked(false);
                            //noinspection SwitchStatementWithoutDefaultBranch
                            switch (PreferenceHelper.getInt("YT_START_STATE", 0)) {
                                case 0:
                                    createBroadcast();
                                    break;
                                case 1:
                                case 3:
                                case 4:
                                    // States 3 and 4 mean a starting or live session was
                                    // interrupted. The user may restart it, or answer No and then
                                    // confirm dropping back to READY.
                                    if (PreferenceHelper.getInt("YT_START_STATE", 0) > 1) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                                        builder.setMessage(UiUtils.getString(R.string.youtube_warning_restart_broadcast, activity));
                                        builder.setPositiveButton(UiUtils.getString(R.string.ok, activity), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                goLive();
                                            }
                                        });
                                        builder.setNegativeButton(UiUtils.getString(R.string.no, activity), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                                                builder.setMessage(UiUtils.getString(R.string.youtube_change_state_from_go_to_ready, activity));
                                                builder.setPositiveButton(UiUtils.getString(R.string.ok, activity), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Dropping back closes the broadcast on the server
                                                        // unless the default channel is used, since then no
                                                        // broadcast was created here.
                                                        if (!PreferenceHelper.getBoolean("YT_DEFAULT_CHANNEL_SELECTED", false)) {
                                                            closeBroadcast();
                                                        }
                                                        PreferenceHelper.putInt("YT_START_STATE", 0);
                                                        selectOption(PreferenceHelper.getInt("YT_START_STATE", 0));
                                                        dialog.dismiss();
                                                    }
                                                });
                                                builder.setNegativeButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                                if (!activity.isFinishing()) {
                                                    builder.show();
                                                }
                                            }
                                        });
                                        if (!activity.isFinishing()) {
                                            builder.show();
                                        }
                                    } else {
                                        goLive();
                                    }
                                    break;
                            }
                        }
                    } else {
                        recordToggle.setChecked(false);
                        toast = UiUtils.replaceToast(activity, toast, getString(R.string.noconnection), -1, Toast.LENGTH_SHORT);
                    }
                } else {
                    // An unchecked toggle means the user pressed it while streaming. Stop ends the
                    // broadcast, Pause keeps it for a restart through onPreviewReady, and Cancel
                    // only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(UiUtils.getString(R.string.youtube_stopstreamingmessage, activity));
                    builder.setPositiveButton(UiUtils.getString(R.string.stop, activity), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopStreaming();
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(UiUtils.getString(R.string.pause, activity), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onPreviewReady();
                        }
                    });
                    builder.setNeutralButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!activity.isFinishing()) {
                        builder.show();
                    }
                }
                break;

            case R.id.img_camera_setting:
                startActivity(new Intent(activity, MainHomeSettingActivity.class));
                activity.overridePendingTransition(R.anim.transition_right_to_left, R.anim.transition_right_to_left_out);
                break;

            case R.id.mic_button:
                // The stored setting holds the toggle state, and the streamer is muted when the
                // toggle is off.
                PreferenceHelper.putBoolean("SETTING_SOUND", micToggle.isChecked());
                RtmpStreamer.getInstance().setMute(!micToggle.isChecked());
                break;

            case R.id.flash_button:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A front camera has no torch, so the toggle is reset instead of switching
                        // the light.
                        if (RtmpStreamer.getInstance().isFrontCamera()){
                            flashToggle.setChecked(false);
                        }else{
                            RtmpStreamer.getInstance().toggleTorch();
                        }
                    }
                });
                break;

            case R.id.img_exposure:
                toggleExposure();
                break;

        }
    }

    /**
     * Downloads the broadcast thumbnail and then shows the statistics dialog, whose share action
     * reuses shareBroadcast. It ends the summary chain started by BroadcastDetailsTask.
     */
    private class ShareDialogTask extends AsyncTask<Void, Void, Bitmap> {
        private String thumbnailUrl;
        private String viewCountValue, likeCountValue, duration, commentCount, dislikeCountValue;

        public ShareDialogTask(String view, String like, String duration, String url, String commentCount, String dislikeCountValue) {
            thumbnailUrl = url;
            viewCountValue = view;
            likeCountValue = like;
            this.duration = duration;
            this.commentCount = commentCount;
            this.dislikeCountValue = dislikeCountValue;
        }

        /**
         * Returns null on any download or decode failure, after logging it.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap myBitmap = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(thumbnailUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                myBitmap = BitmapFactory.decodeStream(input);

            } catch (Exception ex) {
                LogUtils.logError(LOG_TAG, Log.getStackTraceString(ex));
            } finally {
                // Closes the input stream with the connection, on success or error.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return myBitmap;

        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Without a thumbnail the dialog is skipped. Either way the progress dialog is
            // dismissed and the toggle re-enabled below.
            if (result != null) {
                YouTubeLiveStatsDialog dialog = YouTubeLiveStatsDialog.newInstance(String.valueOf(viewCountValue), likeCountValue, duration, result, commentCount, dislikeCountValue);
                dialog.setListener(new ActionListener() {
                    @Override
                    public void onAction(String action, boolean success, Object data) {
                        // Action data 1 shares the broadcast, and other values are ignored.
                        switch ((int) data) {
                            case 1:
                                shareBroadcast(broadcastId);
                                break;
                            default:
                                break;
                        }
                    }
                });
                dialog.showIfActive(getFragmentManager(), LOG_TAG, activity);
            }

            liveDialog.dismiss();
            recordToggle.setEnabled(true);
        }

    }

    /**
     * Shows a loading dialog, fetches the finished broadcast's details, and passes them to
     * ShareDialogTask, which dismisses the dialog when it is done.
     */
    private class BroadcastDetailsTask extends AsyncTask<Void, Void, ValueHolder> {
        @Override
        protected void onPreExecute() {
            String mLoading = UiUtils.getString(R.string.loading, activity);
            liveDialog.setMessage(mLoading);
            liveDialog.show();
        }

        @Override
        protected ValueHolder doInBackground(Void... params) {
            return YouTubeClient.fetchVideoDetails(youTubeClient, broadcastId);
        }

        @Override
        protected void onPostExecute(ValueHolder result) {
            boolean showError = false;
            // Only a failure here dismisses the dialog and re-enables the toggle. On success
            // ShareDialogTask does both.
            if (result != null && result.getErrorType() == null) {
                try {
                    StreamStats stats = (StreamStats) result.getValue();

                    int mViewCount = stats.getViewCount();
                    int mLikeCount = stats.getLikeCount();
                    String mDuration = stats.getDuration();
                    int mDislikeCount = stats.getDislikeCount();
                    int mCommentCount = stats.getCommentCount();
                    String mThumbnailUrl = stats.getThumbnailUrl();
                    LogUtils.logDebug(LOG_TAG, "onPostExecute: view " + mViewCount + " mLike " + mLikeCount + "mDuration " + mDuration + "mDislike " + mDislikeCount);
                    shareTask = new ShareDialogTask(String.valueOf(mViewCount), String.valueOf(mLikeCount), mDuration, mThumbnailUrl, String.valueOf(mCommentCount), String.valueOf(mDislikeCount));
                    shareTask.execute();
                } catch (NullPointerException ex) {
                    showError = true;
                    LogUtils.logError(LOG_TAG, Log.getStackTraceString(ex));

                } catch (Exception ex) {
                    showError = true;
                    LogUtils.logError(LOG_TAG, Log.getStackTraceString(ex));
                } finally {
                    if (showError) {
                        liveDialog.dismiss();
                        recordToggle.setEnabled(true);
                    }
                }
            } else {
                liveDialog.dismiss();
                recordToggle.setEnabled(true);
            }
        }
    }

    /**
     * Fetches live view, like and dislike counts for the broadcast id and writes them into the
     * counter views.
     */
    private class StatsTask extends AsyncTask<Void, Integer, ValueHolder> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ValueHolder doInBackground(Void... params) {
            return YouTubeClient.fetchVideoStatistics(youTubeClient, broadcastId);
        }

        @Override
        protected void onPostExecute(ValueHolder result) {
            if (result != null && result.getErrorType() == null) {
                StreamStats stats = (StreamStats) result.getValue();
                if (stats != null) {
                    viewCount = stats.getLiveViewCount();
                    viewCountText.setText(String.valueOf(viewCount));
                    likeCount = stats.getLikeCount();
                    likeCountText.setText(String.valueOf(likeCount));
                    dislikeCount = stats.getDislikeCount();
                    unlikeCountText.setText(String.valueOf(dislikeCount));
                    // An end time set on the server means the broadcast was ended there while the
                    // app was still streaming.
                    if (stats.getActualEndTime() != null) { // broadcast ended on YouTube
                        LogUtils.logDebug(LOG_TAG, ",actualEndTime:" + stats.getActualEndTime().toString());
                        onBroadcastForceClosed();
                    }
                    LogUtils.logDebug(LOG_TAG, "mViewCount=" + viewCount + ",mLikeCount=" + likeCount + ",mDislikeCount=" + dislikeCount);
                }
            }
        }
    }

    /**
     * Stops streaming and every poller, then explains what happened. On OK it resets the state to
     * 0 and fetches the broadcast details to show its summary.
     */
    private void onBroadcastForceClosed() { // broadcast was closed on YouTube
        RtmpStreamer.getInstance().setStreaming(false);
        liveDialog.dismiss();
        cleanup();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(UiUtils.getString(R.string.youtube_broadcast_force_closed_warning, activity));
        builder.setNegativeButton(UiUtils.getString(R.string.ok, activity), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreferenceHelper.putInt("YT_START_STATE", 0);
                        resetControls();
                        resetRecordButton();
                        loadBroadcastTask = new BroadcastDetailsTask();
                        loadBroadcastTask.execute();
                        youtubeInfoLayout.setVisibility(View.INVISIBLE);
                        showChatToggle.setVisibility(View.INVISIBLE);
                        chatBadgeCountText.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Fetches the stored broadcast. Mode 1 is the first attempt; mode 2 is the single retry made
     * after an unexpected error, and a second failure abandons the broadcast.
     */
    private class LiveBroadcastTask extends AsyncTask<Void, Void, BroadcastState> {
        private int mode;

        LiveBroadcastTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected BroadcastState doInBackground(Void... params) {
            return YouTubeClient.fetchBroadcast(youTubeClient, broadcastId);
        }

        @Override
        protected void onPostExecute(BroadcastState result) {
            // A null status means no error.
            if (result != null && result.getStatus() == null) {
                LogUtils.logDebug(LOG_TAG, "Got myLiveBroadcast from YouTube");
                liveBroadcast = result;
                broadcastFetched = true;
                try {
                    // If the id itself is null it is still assigned, and the check below throws,
                    // leaving boundStreamId null. If the content details are missing, the previous
                    // id is kept.
                    boundStreamId = result.getBroadcast().getContentDetails().getBoundStreamId();
                    // fails when no stream is bound to the broadcast
                    boundStreamId.isEmpty();
                } catch (NullPointerException ex) {
                    LogUtils.logError(LOG_TAG, Log.getStackTraceString(ex));
                } catch (Exception ex) {
                    LogUtils.logError(LOG_TAG, Log.getStackTraceString(ex));
                }
            } else if (result != null) {
                switch (result.getStatus()) {
                    case YOUTUBE_AUTH_ERROR:
                        UiUtils.showMessageDialog(UiUtils.getString(R.string.youtube_waring_login, activity),
                                UiUtils.getString(R.string.ok, activity), activity);
                        return;
                    // The stored broadcast no longer exists, so the state drops to 0 and the READY
                    // controls are shown.
                    case YOUTUBE_LIVE_BROADCAST_NOT_FOUND:
                        PreferenceHelper.putInt("YT_START_STATE", 0);
                        selectOption((PreferenceHelper.getInt("YT_START_STATE", 0)));
                        break;
                    // Any other error is shown by its name. After a failed retry the state drops
                    // to 0 and the stored broadcast is closed on the server.
                    default:
                        UiUtils.showMessageDialog(result.getStatus().toString(),
                                UiUtils.getString(R.string.ok, activity), activity);
                        liveBroadcast = null;
                        if (mode == 1) {
                            new LiveBroadcastTask(2).execute();
                        } else {
                                PreferenceHelper.putInt("YT_START_STATE", 0);
                                closeBroadcast();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Completes the broadcast on the server behind a waiting dialog. On success it shows the
     * summary through BroadcastDetailsTask; on failure it only re-enables the toggle.
     */
    private class EndBroadcastTask extends AsyncTask<String, Void, ValueHolder> {
        @Override
        protected void onPreExecute() {
            liveDialog.setMessage(UiUtils.getString(R.string.waiting_for_finishing_live_broadcast, activity));
            liveDialog.show();
        }

        @Override
        protected ValueHolder doInBackground(String... params) {
            return YouTubeClient.completeBroadcast(youTubeClient, broadcastId);
        }

        @Override
        protected void onPostExecute(ValueHolder result) {
            liveDialog.dismiss();
            if (result != null && result.getErrorType() == null) {
                loadBroadcastTask = new BroadcastDetailsTask();
                loadBroadcastTask.execute();
            } else {
                recordToggle.setEnabled(true);
            }
        }
    }

    /**
     * Fetches the health of the bound stream and shows changes in the bitrate icon, an info line
     * and toasts. Unchanged warnings are repeated only every fourth result.
     */
    private class HealthStatusTask extends AsyncTask<Void, Void, LiveStreamStatus> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected LiveStreamStatus doInBackground(Void... v) {
            return YouTubeClient.fetchStreamStatus(youTubeClient, boundStreamId);
        }

        @Override
        protected void onPostExecute(LiveStreamStatus result) {
            // Results that arrive after the streamer disconnected are ignored, and they do not
            // count toward the throttle.
            if (result != null && RtmpStreamer.getInstance().isConnected()) {
                currentHealthStatus = result;
                ++healthUpdateCount;
                try {
                    LogUtils.logDebug(LOG_TAG, "liveStreamStatus=" + currentHealthStatus.getHealthStatus().toString());
                    switch (currentHealthStatus.getHealthStatus().getStatus()) {
                        case "noData":
                            // The one noData report after restarting a live broadcast is skipped,
                            // and the flag is cleared.
                            if (suppressNoDataFlag.get()) {
                                suppressNoDataFlag.set(false);
                                break;
                            }

                            // Repeats are throttled. After a noData result, further noData results
                            // at counts 5, 6 and 7 are skipped, and the one at count 8 is shown.
                            if (previousHealthStatus != null && previousHealthStatus.getHealthStatus().getStatus().equals(currentHealthStatus.getHealthStatus().getStatus())) {
                                if (healthUpdateCount % 4 != 0) {
                                    break;
                                }
                            }
                            bitrateText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stream_status_nodata, 0, 0);
                            showInfoStyled(currentHealthStatus.getHealthStatus().getStatus().toUpperCase(), Color.rgb(153, 51, 51), 6.0f);
                            final String noData = String.format(UiUtils.getString(R.string.youtube_livestream_status, activity), currentHealthStatus.getHealthStatus().getStatus().toUpperCase());
                            showCountdownToast(activity, noData, Color.rgb(153, 51, 51), 5000, 14.0f);
                            break;

                        case "bad":
                            if (previousHealthStatus != null && previousHealthStatus.getHealthStatus().getStatus().equals(currentHealthStatus.getHealthStatus().getStatus())) {
                                if (healthUpdateCount % 4 != 0) {
                                    break;
                                }
                            }
                            bitrateText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stream_status_bad, 0, 0);
                            showInfo(currentHealthStatus.getHealthStatus().getStatus().toUpperCase(), Color.rgb(153, 51, 51));
                            // The detailed toast for a bad stream appears only at counts divisible
                            // by 16, using the first configuration issue. A missing or empty issue
                            // list throws, and the exception is caught and logged below.
                            if (healthUpdateCount % 16 == 0) {
                                String status = String.format(UiUtils.getString(R.string.youtube_livestream_status, activity), currentHealthStatus.getHealthStatus().getStatus().toUpperCase());
                                String text;
                                if (currentHealthStatus.getHealthStatus().getConfigurationIssues().get(0).getType().equals("videoIngestionStarved")) {
                                    text = String.format("%s \n %s", status, UiUtils.getString(R.string.youtube_videoIngestionStarved, activity));
                                } else {
                                    text = String.format("%s \n %s", status, currentHealthStatus.getHealthStatus().getConfigurationIssues().get(0).getDescription());
                                }
                                showCountdownToast(activity, text, Color.rgb(153, 51, 51), 5000, 14.0f);
                            }
                            break;

                        // Good and ok are shown only when the status changes, with no throttled
                        // repeats.
                        case "ok":
                            if (previousHealthStatus != null && previousHealthStatus.getHealthStatus().getStatus().equals(currentHealthStatus.getHealthStatus().getStatus())) {
                                break;
                            }
                            showInfo(currentHealthStatus.getHealthStatus().getStatus().toUpperCase(), Color.rgb(81, 132, 66));
                            bitrateText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stream_status_ok, 0, 0);
                            break;

                        case "good":
                            if (previousHealthStatus != null && previousHealthStatus.getHealthStatus().getStatus().equals(currentHealthStatus.getHealthStatus().getStatus())) {
                                break;
                            }
                            showInfo(currentHealthStatus.getHealthStatus().getStatus().toUpperCase(), Color.rgb(81, 132, 66));
                            final String mess = String.format(UiUtils.getString(R.string.youtube_livestream_status, activity), currentHealthStatus.getHealthStatus().getStatus().toUpperCase());
                            showCountdownToast(activity, mess, Color.rgb(81, 132, 66), 5000, 14.0f);
                            bitrateText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stream_status_good, 0, 0);
                            break;

                        default:
                    }
                } catch (NullPointerException ex) {
                    LogUtils.logError(LOG_TAG, Log.getStackTraceString(ex));
                } catch (Exception ex) {
                    LogUtils.logError(LOG_TAG, Log.getStackTraceString(ex));
                }

                // The result is kept even when showing it threw, so the next comparison uses it.
                previousHealthStatus = currentHealthStatus;
                currentHealthStatus = null;
            }
        }
    }

    /**
     * Zooms only while the camera video is running. Returning true in both cases marks each scale
     * event as handled, so the detector does not accumulate movement while zoom is unavailable.
     */
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (RtmpStreamer.getInstance().getVideoState() == RtmpStreamer.MediaState.STARTED
                    && RtmpStreamer.getInstance().getVideoSource() == RtmpStreamer.VideoSource.CAMERA) {
                showZoom();
                LogUtils.logDebug(LOG_TAG, "scale " + detector.getScaleFactor());
                onZoomScaled(detector.getScaleFactor());
                return true;
            }
            return true;
        }
    }

    /**
     * Handles touches on the chat list, which covers the preview. Two-finger gestures go to the
     * zoom detector, and a single-finger tap that barely moves sets the focus area at that point.
     */
    private class TouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Every touch first hides the controls through hideControls(true).
            hideControls(true);

            switch (event.getActionMasked()) {
                // A second finger starts scaling, and the event is consumed.
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchScaling = true;
                    YouTubeLiveFragment.this.scaleDetector.onTouchEvent(event);
                    return true;

                case MotionEvent.ACTION_POINTER_UP:
                    touchScaling = false;
                    break;

                case MotionEvent.ACTION_DOWN:
                    YouTubeLiveFragment.this.scaleDetector.onTouchEvent(event);
                    break;

                // Single-finger moves are not consumed, so the list can still scroll.
                case MotionEvent.ACTION_MOVE:
                    if (!touchScaling) {
                        return false;
                    }
                    YouTubeLiveFragment.this.scaleDetector.onTouchEvent(event);
                    break;
            }

            // Multi-finger events are consumed here, so they never reach the tap logic.
            if (event.getPointerCount() != 1)
                return true;

            if (event.getAction() == MotionEvent.ACTION_UP) {
                float touchUpX = event.getX(), touchUpY = event.getY();
                float distX = (touchUpX - touchDownX), distY = (touchUpY - touchDownY);
                float distSquared = (distX * distX + distY * distY);
                float density = YouTubeLiveFragment.this.getResources().getDisplayMetrics().density;
                float thresholdDp = 31.0f;
                // The tap tolerance is 31 dp converted to pixels and rounded. At density 2.0 this
                // gives 62.5 px, so its square is 3906.25.
                float thresholdPixels = thresholdDp * density + 0.5f;
                LogUtils.logDebug(LOG_TAG, "touched from " + touchDownX + " , " + touchDownY + " to " + touchUpX + " , " + touchUpY);
                LogUtils.logDebug(LOG_TAG, "dist: " + Math.sqrt(distSquared));
                LogUtils.logDebug(LOG_TAG, "tol: " + thresholdPixels);
                // Squared distances avoid a square root. A lift 30 px right and 40 px down gives
                // 2500, a tap. A lift 50 px right and 50 px down gives 5000, a swipe that is left
                // to the list.
                if (distSquared > thresholdPixels * thresholdPixels) {
                    LogUtils.logDebug(LOG_TAG, "touch was a swipe");
                    return false;
                }
                // A tap focuses only when the streamer supports focus areas. A refused area shows
                // a toast, and the event is not consumed.
                if (RtmpStreamer.getInstance().isFocusEnabled()) {
                    ArrayList<RtmpStreamer.FocusArea> focusAreas = RtmpStreamer.getInstance().calculateFocusArea(event.getX(), event.getY());
                    if (RtmpStreamer.getInstance().setFocusAreas(focusAreas)) {
                        LogUtils.logDebug(LOG_TAG, "set switchFocusMode (and metering?) area");
                        focusX = (int) event.getX();
                        focusY = (int) event.getY();
                    } else {
                        LogUtils.logDebug(LOG_TAG, "didn't set switchFocusMode area in this mode, may have set metering");
                        toast = UiUtils.replaceToast(activity, toast, getString(R.string.message_focus_mode_manual_no_support), -1, Toast.LENGTH_SHORT);
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                // The down point is recorded for the distance check at lift, and the event is not
                // consumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
                    touchMoved = false;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        LogUtils.logDebug(LOG_TAG, "touch down at " + touchDownX + " , " + touchDownY);
                    }
                }
                return false;
            }
            return true;
        }
    }
}
