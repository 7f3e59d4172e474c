/*
 * Runs the camera screen's live broadcast flow against the Facebook Graph API, on top of
 * CameraFragment and the shared RtmpStreamer. A stored start state drives the record button. In
 * state 0 a tap opens a dialog that creates the broadcast; its stream URL and id are saved and the
 * state set to 1. In state 1 a confirmed tap starts RTMP streaming and polls the broadcast every 2
 * seconds until Graph reports LIVE or 30 seconds pass. Once live, java.util.Timer tasks poll
 * viewer and like counts and new comments into a chat list and unread badge. Stopping, or the
 * broadcast leaving LIVE, resets the state to 0 and runs two AsyncTasks that gather final figures
 * and a thumbnail into a shareable statistics dialog.
 */
package com.altetia.mycasterpro.camera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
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
import com.altetia.mycasterpro.adapter.ChatAdapter;
import com.altetia.mycasterpro.dialog.ActionListener;
import com.altetia.mycasterpro.dialog.FacebookLiveDialog;
import com.altetia.mycasterpro.dialog.FacebookLiveListener;
import com.altetia.mycasterpro.dialog.LiveStatsDialog;
import com.altetia.mycasterpro.model.ChatMessage;
import com.altetia.mycasterpro.youtube.BitmapLoadTask;
import com.altetia.mycasterpro.youtube.FacebookClient;
import com.altetia.mycasterpro.ui.CircleImageView;
import com.altetia.mycasterpro.util.AppUtils;
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.NetworkType;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.altetia.streamer.RtmpStreamer;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * chatMessages, commentList and broadcastId are static, so they belong to the class rather than to
 * one fragment instance. loadSettings swaps in a new list and onDestroyView clears the list view
 * reference.
 */
public class LiveBroadcastFragment extends CameraFragment implements View.OnClickListener {

    public static final String TAG2 = "com.altetia.mycasterpro.d.b";

    /**
     * Backing list for the chat adapter. Each loadSettings call replaces it with a new empty list,
     * so every resume starts with an empty chat. appendComments adds to it and trims it.
     */
    private static List<ChatMessage> chatMessages;
    /**
     * Comments counted while the chat is hidden. Showing the chat resets it to 0. While it is
     * above 0, appendComments does not trim the list.
     */
    private int unreadCount = 0;
    /**
     * Set while the self-rescheduling comment poll should continue. startPolling sets it;
     * startLive and cleanup clear it.
     */
    private AtomicBoolean commentsPolling = new AtomicBoolean();
    /**
     * Keeps startStatisticsTimer from running a second statistics timer. It is set when the timer
     * starts. It is cleared by the timer itself once the streamer disconnects, and by startLive.
     */
    private AtomicBoolean statisticsRunning = new AtomicBoolean();
    private AtomicBoolean liveStarted = new AtomicBoolean();
    private AtomicBoolean likesLoading = new AtomicBoolean();
    private AtomicBoolean statsLoading = new AtomicBoolean();
    private ToggleButton showChatToggle;
    private RelativeLayout accountInfoLayout;
    private CircleImageView accountImage;
    private TextView accountNameText, accountAddressText;
    private FrameLayout youtubeInfoLayout;
    private TextView viewCountText, likeCountText, unlikeCountText, chatNoticeText,
            chatBadgeText;
    private int viewCount, likeCount, unlikeCount;

    private static ListView commentList;
    private ChatAdapter chatAdapter;

    /**
     * Visible only in option 1 (a broadcast created but not yet live). Hidden in every other
     * state.
     */
    private ImageView shareButton;

    private ShareImageTask shareTask;
    /**
     * commentTimer is one-shot and replaced on every poll. statusTimer runs only until the
     * broadcast goes live, fails or times out. statisticsTimer repeats every 5 seconds while
     * streaming.
     */
    private Timer commentTimer, statusTimer, statisticsTimer, pollTimer;
    private LoadStatisticsTask statsTask;
    /**
     * Figures collected by the last LoadStatisticsTask run. ShareImageTask reads permalink_url
     * from this field again when it builds its dialog, so a newer run changes what that dialog
     * links to.
     */
    private JSONObject statsJson;


    /**
     * Graph id of the current live video, used in the path of every status, comment, like and end
     * request. startLive and closeBroadcast load it from FB_BROADCAST_ID.
     */
    public static String broadcastId;

    /**
     * Id of the video object behind the broadcast. Only LoadStatisticsTask sets it, and it stays
     * empty when the broadcast lookup finds no video.
     */
    public String videoId = "";


    @Override
    public void resetRecordButton() {
        // A checked button means the live state (option 4) is showing. Unchecking it under the GO
        // LIVE label returns the button to its idle look.
        if (recordToggle.isChecked()) {
            recordToggle.setTextOff("GO LIVE");
            recordToggle.setChecked(false);

        } else {
            // With the button unchecked, the stored start state picks the idle state. 0 shows
            // READY with nothing created; 1 shows GO LIVE with the share button for a created
            // broadcast.
            int fbStartState = PreferenceHelper.getInt2("FB_START_STATE", 0);
            selectOption(fbStartState);
        }
    }

    /**
     * Milliseconds the status timer in startLive has counted. It grows by 2000 per tick and is
     * reset when the wait starts or ends.
     */
    private int waitedMillis = 0;

    @Override
    protected void bindViews(View rootView) {
        // Views used only while live (stats bar, chat toggle, badge, share button) start hidden,
        // and the account bar starts shown. onOptionSelected brings the live-only views back in
        // option 4.
        super.bindViews(rootView);

        showChatToggle = rootView.findViewById(R.id.tg_showchatview);
        accountInfoLayout = rootView.findViewById(R.id.rl_acc_infor);
        accountImage = rootView.findViewById(R.id.img_acc_profile);
        accountNameText = rootView.findViewById(R.id.tv_acc_name);
        accountAddressText = rootView.findViewById(R.id.tv_acc_address);
        youtubeInfoLayout = rootView.findViewById(R.id.fl_yt_info);
        viewCountText = rootView.findViewById(R.id.viewCount);
        likeCountText = rootView.findViewById(R.id.like);
        unlikeCountText = rootView.findViewById(R.id.unlike);
        chatBadgeText = rootView.findViewById(R.id.tv_badge_ms_count);
        chatNoticeText = rootView.findViewById(R.id.tv_chatview_notice);
        shareButton = rootView.findViewById(R.id.img_share);
        shareButton.setVisibility(View.INVISIBLE);
        chatBadgeText.setVisibility(View.INVISIBLE);
        shareButton.setOnClickListener(this);
        showChatToggle.setOnClickListener(this);
        showChatToggle.setChecked(false);
        accountInfoLayout.setOnClickListener(this);

        youtubeInfoLayout.setVisibility(View.INVISIBLE);
        showChatToggle.setVisibility(View.INVISIBLE);
        chatBadgeText.setVisibility(View.INVISIBLE);
        accountInfoLayout.setVisibility(View.VISIBLE);


        accountAddressText.setVisibility(View.GONE);
        // Name and photo URL are read from preferences with empty defaults. The address line stays
        // hidden for this destination.
        accountNameText.setText(PreferenceHelper.getString2("FB_DISPLAY_NAME", ""));
        new BitmapLoadTask(PreferenceHelper.getString2("FB_ACCOUNT_PHOTO_URL", ""),
                accountImage).execute();

        // No dislike count is fetched in this fragment, so the dislike icon and its counter are
        // removed from the layout.
        rootView.findViewById(R.id.img_unlike).setVisibility(View.GONE);
        unlikeCountText.setVisibility(View.GONE);

        ((ImageView) rootView.findViewById(R.id.img_dest_logo)).setImageDrawable(UiUtils.
                getDrawable(R.drawable.ic_fb_logo,
                        activity));

        viewCount = 0;
        likeCount = 0;
        unlikeCount = 0;

        UiUtils.setLoadingVisible((View) accountInfoLayout.getParent(), false);

        commentList = rootView.findViewById(android.R.id.list);

        // Called last because onOptionSelected touches the views bound above. It restores the
        // button from the stored start state.
        resetRecordButton();
    }

    @Override
    public void onDestroyView() {
        // Cleared so that loadSettings looks the list view up again in the next view hierarchy
        // instead of using the destroyed one.
        commentList = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.logDebug(TAG2, "onResume: ");
        // The stream config is built once per fragment. Its service comes from the ID_SELECTION
        // preference, used as an index into StreamService values with index 6 as the default.
        if (streamSettings == null) {
            streamSettings = new RtmpStreamer.StreamConfig();
            streamSettings.service = RtmpStreamer.StreamService.values()[PreferenceHelper.getInt2
                    ("ID_SELECTION", 6)];
        }
        loadSettings();
        updateRotation();

    }

    @Override
    protected void cleanup() {
        // statusTimer is cancelled first, through resetLoadingFlags, then the statistics and
        // comment timers. Only the comment flag is cleared here, so a comment tick already
        // running does not schedule another.
        resetLoadingFlags();

        cancelTimer(statisticsTimer);
        commentsPolling.set(false);
        cancelTimer(commentTimer);
        super.cleanup();
    }

    /**
     * Called on the UI thread once status polling sees LIVE. It starts the statistics timer and
     * the comment poller, each only if its flag shows it is not already running.
     */
    private void startPolling() {
        // Any pending pollTimer is cancelled before the live pollers start.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        if (!statisticsRunning.get()) {
            startStatisticsTimer();
        }
        // Comment polling starts only once per broadcast; startLive and cleanup clear the flag.
        if (!commentsPolling.get()) {
            commentsPolling.set(true);
            startCommentPolling(5000);
        }
    }

    /**
     * Returns at once while a statistics timer is running, so repeated startPolling calls cannot
     * stack timers.
     */
    private void startStatisticsTimer() {

        if (statisticsRunning.get()) {
            return;

        }

        if (statisticsTimer != null) {
            statisticsTimer.cancel();
        }

        // The counters show 0 until the first poll answers, so figures from an earlier broadcast
        // do not linger.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewCountText.setText("0");
                likeCountText.setText("0");
                unlikeCountText.setText("0");
            }
        });

        statisticsRunning.set(true);
        statisticsTimer = new Timer();

        // First poll after 1 second, then every 5 seconds. Each tick polls before it checks the
        // connection, so one last poll goes out after streaming stops. The timer then cancels
        // itself and clears the flag so a later broadcast can start a new one.
        statisticsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                pollLiveStatistics();
                if (!RtmpStreamer.getInstance().isConnected()) {
                    LogUtils.logDebug(TAG2, "cancel mTimerUpdateLiveBroadcastStatistic" +
                            " " +
                            "due to streaming stopped");
                    cancelTimer(statisticsTimer);
                    statisticsRunning.set(false);
                }
            }

        }, 1000L, 5000L);

    }

    @Override
    public void onPause() {
        // Leaving the screen tears the live session down locally: dialogs, timers and tasks stop
        // and the live-only views are hidden.
        super.onPause();

        LogUtils.logDebug(TAG2, "onPause");
        if (liveDialog != null) {
            liveDialog.dismiss();
        }
        cleanup();

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no statistics or
        // share dialog appears after the pause. cancel(true) may also interrupt a task that is
        // blocked in a request.
        if (statsTask != null && !statsTask.isCancelled()) {
            statsTask.cancel(true);
        }

        if (shareTask != null && !shareTask.isCancelled()) {
            shareTask.cancel(true);
        }
        showChatToggle.setVisibility(View.INVISIBLE);
        youtubeInfoLayout.setVisibility(View.INVISIBLE);
        chatBadgeText.setVisibility(View.INVISIBLE);
        // The chronometer stops and the controls are hidden. onResume and later state changes
        // bring them back.
        stopChronometer();
        hideControls(false);

    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        // Each call builds a new empty chat list and adapter, dropping comments gathered so far.
        chatMessages = new ArrayList<>();
        chatAdapter = new ChatAdapter(activity, chatMessages);
        // commentList is null after onDestroyView, so it is looked up again in the current root
        // view before the adapter is attached.
        if (commentList == null) {
            commentList = rootView.findViewById(android.R.id.list);
        }
        commentList.setAdapter(chatAdapter);
    }


    @Override
    public void updateResolutionIcon() {
        super.updateResolutionIcon();

        // The privacy icon is always shown for this destination. Its drawable comes from the
        // stored privacy index, 0 by default.
        privacyIcon.setVisibility(View.VISIBLE);
        setPrivacyIcon(PreferenceHelper.getInt2("FB_PRIVACY_INDEX_SELECTION", 0));
    }

    /**
     * Indexes 0, 1 and 2 pick the public, friends and private drawables. Any other index leaves
     * the previous icon in place.
     */
    private void setPrivacyIcon(int index) {
        switch (index) {
            case 0:
                privacyIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_public,
                        activity));
                break;
            case 1:
                privacyIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_fb_friends,
                        activity));
                break;
            case 2:
                privacyIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_private,
                        activity));
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // One listener serves the settings button, chat toggle, record button and the camera,
        // flash and mic controls. Ids it does not know are ignored.
        switch (v.getId()) {
            case R.id.img_camera_setting:
                startActivity(new Intent(activity, MainHomeSettingActivity.class));
                activity.overridePendingTransition(R.anim.transition_right_to_left, R.anim.transition_right_to_left_out);
                break;
            case R.id.tg_showchatview:
                setChatVisible(showChatToggle.isChecked());
                break;
            case R.id.record_toggle_button:
                // A ToggleButton flips its checked state before the click listener runs. An
                // unchecked button here therefore means it was showing live, and the tap asks to
                // stop.
                if (!recordToggle.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style
                            .AppCompatAlertDialogStyle);
                    builder.setMessage(UiUtils.getString3(R.string.stopstreamingmessage,
                            activity));
                    // The OK label sits on the negative button and runs stopStreaming on the UI
                    // thread. The positive button, labelled cancel, only dismisses. The button
                    // then stays unchecked until the next chronometer tick checks it again.
                    builder.setNegativeButton(UiUtils.getString3(R.string.ok, activity), new
                            DialogInterface.OnClickListener() {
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
                    builder.setPositiveButton(UiUtils.getString3(R.string.cancel, activity),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // The dialog is shown only while the activity is not finishing, so no window
                    // is attached to an activity that is going away.
                    if (!activity.isFinishing()) {
                        builder.show();
                    }
                    break;
                }

                String message;
                // Any known network type lets the start go ahead. unknownType leads to the
                // no-connection toast in the else branch.
                if (NetworkType.getNetworkType(activity) !=
                        NetworkType.unknownType) {
                    // Streaming cannot start while usesBluetoothAudio is set and audio has not reached
                    // STARTED, or before the streamer itself has started.
                    if (RtmpStreamer.getInstance().usesBluetoothAudio() && RtmpStreamer
                            .getInstance()
                            .getAudioState() != RtmpStreamer.MediaState.STARTED) {
                        LogUtils.logDebug(TAG2, "state" + RtmpStreamer
                                .getInstance().getAudioState());
                        // The user sees a waiting message, and the button is set back so the tap
                        // can be repeated once audio is ready.
                        message = getString(R.string.bluetooth_waiting);
                        toast = UiUtils.replaceToast(activity, toast, message, -1, Toast
                                .LENGTH_LONG);
                        recordToggle.setChecked(false);
                    } else if (!RtmpStreamer.getInstance
                            ().isStarted()) {
                        message = getString(R.string
                                .state_status_encoder_not_ready);
                        toast = UiUtils.replaceToast(activity, toast, message, -1, Toast
                                .LENGTH_LONG);
                        recordToggle.setChecked(false);

                    } else {
                        // Every start path leaves the button unchecked. It turns checked only when
                        // onOptionSelected(4) runs after Graph reports LIVE.
                        recordToggle.setChecked(false);
                        // State 0 means no broadcast has been created yet. State 1 means one was
                        // created and its stream URL stored, waiting to go live. Other values
                        // reach no case and nothing happens.
                        final int state = PreferenceHelper.getInt2("FB_START_STATE", 0);

                        switch (state) {
                            case 0:
                                FacebookLiveDialog dialog = FacebookLiveDialog.newInstance();

                                // Status 1 reports a created broadcast. Status 5 re-enables the
                                // record and settings buttons and refreshes the icons. Any status
                                // then falls through to the bitrate check below.
                                dialog.setListener(new FacebookLiveListener() {
                                    @Override
                                    public void onLiveEvent(String action, int status, FacebookClient.BroadcastInfo broadcastInfo) {

                                        if (status == 1) {

                                            onBroadcastCreated(broadcastInfo);

                                        } else if (status == 5) {

                                            recordToggle.setEnabled(true);
                                            cameraSettingButton.setEnabled(true);
                                            cameraSettingButton.setImageDrawable(UiUtils
                                                    .getDrawable(R.drawable
                                                            .ic_camera_setting, activity));
                                            updateResolutionIcon();
                                        }

                                        // Whatever the status, if the stored video height (default
                                        // 480) differs from the streamer's current resolution
                                        // height, the bitrate limits are rebuilt from preferences
                                        // and changeQuality switches the streamer to the stored
                                        // height.
                                        if (PreferenceHelper.getInt2("video_resolution_height", 480)
                                                != RtmpStreamer.getInstance
                                                ().getBitrateInfo().resolution.height) {

                                            int videoHeight = PreferenceHelper.getInt2
                                                    ("video_resolution_height", 480);
                                            int videoQualityIndex =
                                                    PreferenceHelper.getInt2
                                                            ("video_quality", 1);

                                            // All three limits come from AppUtils for the stored
                                            // height and quality index (quality default 1). The
                                            // stored per-key bitrate falls back to the default
                                            // limit.
                                            int defaultBitrate = AppUtils
                                                    .getDefaultBitrate(
                                                            activity,
                                                            videoHeight,
                                                            videoQualityIndex);
                                            int maxBitrate =
                                                    AppUtils.getMaxBitrate(
                                                            activity,
                                                            videoHeight,
                                                            videoQualityIndex);
                                            int minBitrate = AppUtils
                                                    .getMinBitrate(
                                                            activity,
                                                            videoHeight,
                                                            videoQualityIndex);

                                            // The stored value is multiplied by 1000 here, so a
                                            // stored 1500 becomes 1,500,000.
                                            int videoBitrate = PreferenceHelper
                                                    .getInt2
                                                            (AppUtils.videoBitrateKey
                                                                    (videoHeight,
                                                                            videoQualityIndex), defaultBitrate) * 1000;

                                            RtmpStreamer
                                                    .getInstance()
                                                    .getBitrateInfo().bitrate =
                                                    videoBitrate;

                                            // Max is 20 percent above the chosen bitrate, then
                                            // capped. Example: 1,500,000 gives 1,800,000; with an
                                            // AppUtils max of 1700 the cap lowers it to 1,700,000.
                                            // Min is the AppUtils min times 1000.
                                            RtmpStreamer
                                                    .getInstance()
                                                    .getBitrateInfo().maxBitrate =
                                                    (int) (videoBitrate + 0.2d * videoBitrate);
                                            int cameraMaxBitrate =
                                                    RtmpStreamer
                                                            .getInstance()
                                                            .getBitrateInfo()
                                                            .maxBitrate;
                                            if (cameraMaxBitrate > maxBitrate
                                                    *
                                                    1000) {
                                                RtmpStreamer
                                                        .getInstance()
                                                        .getBitrateInfo()
                                                        .maxBitrate =
                                                        maxBitrate *
                                                                1000;
                                            }

                                            RtmpStreamer
                                                    .getInstance()
                                                    .getBitrateInfo().minBitrate =
                                                    minBitrate
                                                            * 1000;
                                            // Applied after the limits are set, so the new height
                                            // starts with the limits computed above.
                                            RtmpStreamer.getInstance()
                                                    .changeQuality(videoHeight);

                                        }
                                    }
                                });

                                // Unchecked again just before the dialog opens. This tap only
                                // creates the broadcast; streaming starts on a later tap in state
                                // 1.
                                recordToggle.setChecked(false);
                                dialog.showDialog(getFragmentManager());
                                break;
                            case 1:
                                // State 1 asks for confirmation first. Only the OK button (the
                                // negative one) calls startLive, posted to the UI thread; cancel
                                // only dismisses.
                                AlertDialog.Builder builder2 = new AlertDialog.Builder
                                        (activity, R.style.AppCompatAlertDialogStyle);
                                builder2.setMessage(UiUtils.getString3(R.string
                                                .facebook_warning_start_broadcast,
                                        activity));
                                builder2.setNegativeButton(UiUtils.getString3(R.string.ok,
                                        activity), new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int
                                                    which) {
                                                dialog.dismiss();


                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        startLive();
                                                    }
                                                });
                                            }
                                        });
                                builder2.setPositiveButton(UiUtils.getString3(R.string
                                                .cancel,
                                        activity), new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int
                                                    which) {
                                                dialog.dismiss();
                                            }
                                        });
                                if (!activity.isFinishing()) {
                                    builder2.show();
                                }
                                break;
                        }
                        break;

                    }
                } else {
                    // Without a network the button is reset and a short toast explains why.
                    // Nothing else changes.
                    recordToggle.setChecked(false);
                    toast = UiUtils.replaceToast(activity, toast, getString(R.string
                            .noconnection), -1, Toast.LENGTH_SHORT);
                }

                break;
            case R.id.img_exposure:
                toggleExposure();
                break;
            case R.id.tv_br:
                toggleBitrate();
                break;
            // Flash is switched off in the UI before a flip when the device has flash. A
            // successful flip with a known camera id is stored under CAMERA_ID for later sessions.
            case R.id.flip_camera_button:
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (RtmpStreamer.getInstance().isFlashAvailable()) {
                            flashToggle.setChecked(false);
                        }
                        if (RtmpStreamer.getInstance().flipCamera()
                                && RtmpStreamer.getInstance().getCameraId() != null) {
                            PreferenceHelper.putString2("CAMERA_ID",
                                    RtmpStreamer.getInstance().getCameraId());
                        }
                    }
                });
                break;
            case R.id.flash_button:
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The front camera has no torch here, so the toggle is forced back off
                        // instead of calling toggleTorch.
                        if (RtmpStreamer.getInstance().isFrontCamera()) {
                            flashToggle.setChecked(false);
                        } else {
                            RtmpStreamer.getInstance().toggleTorch();
                        }
                    }
                });
                break;
            case R.id.mic_button:
                // The checked state (sound on) is stored under SETTING_SOUND and its inverse is
                // the streamer's mute state.
                PreferenceHelper.putBoolean2("SETTING_SOUND", micToggle
                        .isChecked());
                RtmpStreamer.getInstance().setMute(!micToggle.isChecked());
                break;

            default:
                break;
        }
    }

    private void setChatVisible(boolean newValue) {
        // Showing the chat clears the unread count and badge. The empty-chat notice appears only
        // when the list exists and is empty. A null list takes the else branch and shows the list
        // without the notice.
        if (newValue) {
            unreadCount = 0;
            chatBadgeText.setVisibility(View.INVISIBLE);
            if (chatMessages != null && chatMessages.size() == 0) {
                chatNoticeText.setVisibility(View.VISIBLE);
                commentList.setVisibility(View.VISIBLE);
            } else {
                commentList.setVisibility(View.VISIBLE);
                chatNoticeText.setVisibility(View.INVISIBLE);
            }
        } else {
            // Hiding the chat hides both the list and the notice. Unread counting resumes in
            // appendComments.
            chatNoticeText.setVisibility(View.INVISIBLE);
            commentList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs liveDialog and a broadcast id and stream URL stored by onBroadcastCreated. It shows a
     * waiting dialog, starts the RTMP stream, then polls the broadcast status every 2 seconds from
     * 500 ms onward.
     */
    private void startLive() {
        liveDialog.setMessage(UiUtils.getString3(R.string
                .facebook_waiting_for_creating_live_video, activity));
        liveDialog.show();

        String streamUrl = PreferenceHelper.getString2("url_link",
                "");
        // broadcastId is refreshed from preferences so the status polls, comment polls and end
        // request all use the stored broadcast.
        broadcastId = PreferenceHelper.getString2("FB_BROADCAST_ID", "");
        LogUtils.logDebug(TAG2, "startLive: " + streamUrl + ",id=" + broadcastId);

        // The stored stream URL goes into url, with authentication off, before starting. It
        // relies on url_link having been set by onBroadcastCreated.
        RtmpStreamer.getInstance().getStreamConfig().authenticate = false;
        RtmpStreamer.getInstance().getStreamConfig().url = streamUrl;
        startStreaming();

        // Both flags are cleared so that the LIVE handler's startPolling starts the statistics and
        // comment pollers for this broadcast.
        commentsPolling.set(false);
        statisticsRunning.set(false);
        waitedMillis = 0;
        statusTimer = new Timer();
        // poll the broadcast status until it goes live, giving up after 30 seconds
        statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Only id and status are asked for. Each tick queues one request with a 5-second
                // timeout.
                Bundle params = new Bundle();
                params.putString("fields", "id,status");
                FacebookClient.executeRequest(new GraphRequest(AccessToken.getCurrentAccessToken(), String.format
                        ("/%s", broadcastId), params, HttpMethod.GET,
                        new GraphRequest.Callback() {

                            @Override
                            public void onCompleted(GraphResponse response) {
                                if (response != null) {
                                    LogUtils.logDebug(TAG2, response.toString());

                                    if (response.getJSONObject() != null) {
                                        LogUtils.logDebug(TAG2, response.getJSONObject().toString());
                                        try {
                                            // LIVE switches the UI to the live state, closes the
                                            // dialog, stops this timer and hands over to
                                            // startPolling. VOD, or an error response with no
                                            // JSON, ends in the force-closed warning. Any other
                                            // status keeps the timer polling.
                                            switch (response.getJSONObject().getString("status")) {
                                                case "LIVE":
                                                    LogUtils.logDebug(TAG2, "status=LIVE" + response.getJSONObject().toString());

                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showLiveState(true);
                                                            liveDialog.dismiss();
                                                            cancelTimer(statusTimer);
                                                            startPolling();
                                                        }
                                                    });
                                                    break;
                                                case "VOD":
                                                    showForceClosedWarning();
                                                    cancelTimer(statusTimer);
                                                    break;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (response.getError() != null) {
                                        showForceClosedWarning();
                                        cancelTimer(statusTimer);
                                    }
                                }
                            }
                        }), 5000);

                // Checked before the increment: waitedMillis is 0 on the first tick at 500 ms and
                // reaches 30000 on the 16th tick, at 30.5 seconds. The stream then stops and an
                // interrupted-connection message is shown.
                if (waitedMillis >= 30000) {
                    cancelTimer(statusTimer);
                    waitedMillis = 0;
                    // Stops the streamer directly and leaves FB_START_STATE at 1.
                    // resetRecordButton therefore returns to the GO LIVE state, so the same
                    // broadcast can be retried.
                    RtmpStreamer.getInstance().stopStreaming(false);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            resetControls();
                            resetRecordButton();
                            liveDialog.dismiss();
                            UiUtils.showMessageDialog(UiUtils.getString3(R.string
                                            .facebook_waring_connection_interrupted,
                                    activity), UiUtils.getString3(R.string.ok, activity),

                                    activity);
                        }
                    });
                }
                waitedMillis += 2000;
            }
        }, 500L, 2000L);

    }

    /**
     * Only the LIVE handler in startLive calls this. It passes true, which stores a new start time
     * for the chronometer.
     */
    private void showLiveState(boolean fresh) {
        onOptionSelected(4, fresh, true);
    }

    /**
     * Always passes false for freshStart and true for toggleEnabled. Option 4 reached this way
     * keeps the stored start time and leaves the button enabled.
     */
    @Override
    public void selectOption(int option) {
        onOptionSelected(option, false, true);
    }

    /**
     * Posts to the UI thread so timer and Graph callbacks can call it. Option 0 is READY with
     * nothing created, 1 is GO LIVE with the share button shown, and 4 is the live state. Other
     * values change nothing.
     */
    @Override
    public void onOptionSelected(final int option, final boolean freshStart, final boolean
            toggleEnabled) {
        activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (option) {
                            case 0:

                                bitrateText.setCompoundDrawablesWithIntrinsicBounds(0, R
                                        .drawable.ic_camera_br, 0, 0);
                                setBitrateText(bitrate);
                                recordToggle.setEnabled(toggleEnabled);
                                recordToggle.setTextOff("READY");
                                recordToggle.setChecked(false);
                                shareButton.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.INVISIBLE);
                                cameraSettingButton.setEnabled(true);
                                cameraSettingButton.setImageDrawable(UiUtils.getDrawable
                                        (R.drawable.ic_camera_setting, activity));
                                stopChronometer();
                                break;

                            case 1:
                                bitrateText.setCompoundDrawablesWithIntrinsicBounds(0, R
                                        .drawable.ic_camera_br, 0, 0);
                                setBitrateText(bitrate);
                                recordToggle.setEnabled(toggleEnabled);
                                recordToggle.setTextOff("GO LIVE");
                                recordToggle.setChecked(false);
                                shareButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.INVISIBLE);
                                cameraSettingButton.setEnabled(true);
                                cameraSettingButton.setImageDrawable(UiUtils.getDrawable
                                        (R.drawable.ic_camera_setting, activity));
                                stopChronometer();
                                break;

                            case 4:
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                // The live state clears any pending toast and locks the camera
                                // settings button, so settings cannot change mid-stream.
                                cancelToast();
                                cameraSettingButton.setEnabled(false);
                                cameraSettingButton.setImageDrawable(UiUtils.getDrawable
                                        (R.drawable.ic_camera_setting_disabled, activity));
                                shareButton.setVisibility(View.INVISIBLE);
                                recordToggle.setVisibility(View.VISIBLE);
                                recordToggle.setEnabled(toggleEnabled);
                                recordToggle.setChecked(true);
                                youtubeInfoLayout.setVisibility(View.VISIBLE);
                                showChatToggle.setVisibility(View.VISIBLE);

                                // The tick listener doubles as a started marker. A chronometer
                                // that already has one keeps its base, so repeated option 4 calls
                                // do not restart the clock.
                                if (chronometer != null) {
                                    synchronized (chronometer) {
                                        if (chronometer.getOnChronometerTickListener() ==
                                                null) {
                                            chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                                @Override
                                                public void onChronometerTick(Chronometer chronometer) {
                                                    // Each tick copies the elapsed time onto the
                                                    // button's on label and checks it again. This also
                                                    // undoes an unchecked state left by a cancelled stop
                                                    // dialog.
                                                    recordToggle.setTextOn(chronometer.getText());
                                                    recordToggle.setTextOff("GO LIVE");
                                                    recordToggle.setChecked(true);
                                                }
                                            });

                                            long startTime;
                                            if (freshStart) {
                                                // A fresh start stores elapsedRealtime so that a
                                                // later non-fresh call can resume the same count.
                                                startTime = SystemClock.elapsedRealtime();
                                                PreferenceHelper.putLong2("YT_BROADCAST_STARTED_TIME", startTime);
                                            } else {
                                                // With no stored start time the default is now, so
                                                // the clock starts at zero. The stored base comes
                                                // from elapsedRealtime and so counts from the last
                                                // boot.
                                                long baseTime = SystemClock.elapsedRealtime();
                                                startTime = PreferenceHelper.getLong2("YT_BROADCAST_STARTED_TIME", baseTime);
                                            }

                                            chronometer.setBase(startTime);
                                            chronometer.start();
                                        }
                                    }

                                }
                                break;
                        }
                    }
                });
    }


    /**
     * Stores what startLive needs: the stream URL and Graph id. It moves the start state to 1, and
     * resetRecordButton then shows GO LIVE and the share button because the toggle was left
     * unchecked.
     */
    private void onBroadcastCreated(FacebookClient.BroadcastInfo broadcastInfo) {

        PreferenceHelper.putInt2("FB_START_STATE", 1);
        PreferenceHelper.putString2("url_link", broadcastInfo.getStreamUrl());
        PreferenceHelper.putString2("FB_BROADCAST_ID", broadcastInfo.getStreamId());
        updateResolutionIcon();
        resetRecordButton();
    }

    @Override
    public void stopStreaming() {
        // The streamer stops first. A POST with end_live_video then asks Graph to end the video.
        stopStreamerAsync(false);
        Bundle params = new Bundle();
        params.putBoolean("end_live_video", true);

        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), String.format("/%s", broadcastId),
                params,
                HttpMethod.POST, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response != null && response.getJSONObject() != null) {
                    LogUtils.logDebug(TAG2, "Stop live video:" + response.toString());
                    try {
                        LogUtils.logDebug(TAG2, response.getJSONObject().getString("id"));
                    } catch (JSONException e2) {
                        LogUtils.logError(TAG2, Log.getStackTraceString(e2));
                    }
                }

                // The state goes back to 0 once the callback runs, without checking whether the
                // end request succeeded. The next tap therefore creates a new broadcast.
                PreferenceHelper.putInt2("FB_START_STATE", 0);

                // Dismissed here and shown again with the loading message by
                // LoadStatisticsTask.onPreExecute, so the user sees one dialog change its text.
                liveDialog.dismiss();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetControls();
                        resetRecordButton();
                    }
                });

                statsTask = new LoadStatisticsTask();
                statsTask.execute();
            }
        });
        // The finishing message shows while the end request is out, with a 5-second timeout.
        liveDialog.setMessage(UiUtils.getString3(R.string
                .facebook_waiting_for_finishing_live_video,
                activity));
        liveDialog.show();
        FacebookClient.executeRequest(request, 5000);
        youtubeInfoLayout.setVisibility(View.INVISIBLE);
        showChatToggle.setVisibility(View.INVISIBLE);
        chatBadgeText.setVisibility(View.INVISIBLE);
        // The local pollers and the status timer stop right away, without waiting for the end
        // request to answer.
        cleanup();
        setCameraButtonEnabled(true);
    }

    @Override
    public void onPreviewReady() {
        // Only the YOUTUBE service resets the timers and picks option 1 or 0 from YT_START_STATE,
        // where any value of 1 or more gives option 1. Every service then re-enables the camera
        // button and stops the streamer asynchronously.
        switch (streamSettings.service) {
            case YOUTUBE:
                cleanup();
                int ytStartState = PreferenceHelper.getInt2("YT_START_STATE", 0);
                if (ytStartState >= 1) {
                    selectOption(1);
                } else {
                    selectOption(0);
                }
                break;
            default:
                break;
        }
        setCameraButtonEnabled(true);
        stopStreamerAsync(false);
    }

    @Override
    protected void resetControls() {
        super.resetControls();
        // The badge is hidden on top of the superclass reset, because a reset ends the live chat
        // display.
        chatBadgeText.setVisibility(View.INVISIBLE);
    }

    /**
     * Reached when Graph shows the broadcast is no longer live: VOD or an error while waiting in
     * startLive, or any non-LIVE status while polling. The stream and pollers stop at once.
     * Resetting the start state and loading statistics happen only from the OK button.
     */
    private void showForceClosedWarning() {
        LogUtils.logDebug(TAG2, "closeBroadcast");
        RtmpStreamer.getInstance().stopStreaming(false);

        liveDialog.dismiss();
        cleanup();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style
                .AppCompatAlertDialogStyle);
        builder.setMessage(UiUtils.getString3(R.string
                .youtube_broadcast_force_closed_warning,
                activity));
        builder.setNegativeButton(UiUtils.getString3(R.string.ok, activity), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();


                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Back to state 0 only after the user confirms, so the next record
                                // tap creates a new broadcast.
                                PreferenceHelper.putInt2("FB_START_STATE", 0);

                                resetControls();
                                resetRecordButton();

                                // The statistics and share dialogs follow the warning, as they do
                                // after a normal stop.
                                statsTask = new LoadStatisticsTask();
                                statsTask.execute();

                                youtubeInfoLayout.setVisibility(View.INVISIBLE);
                                showChatToggle.setVisibility(View.INVISIBLE);
                                chatBadgeText.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
        if (!activity.isFinishing()) {
            builder.show();
        }

    }


    /**
     * Sends the URL as plain text through the system chooser, with request code 21.
     */
    private void shareLink(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivityForResult(Intent.createChooser(intent, UiUtils.getString3(R.string
                        .share_via,
                activity)),
                21);
    }

    /**
     * Clears both loading flags and stops the status timer. Called from cleanup, it also abandons
     * a startLive wait that is still polling for LIVE.
     */
    private void resetLoadingFlags() {
        statsLoading.set(false);
        likesLoading.set(false);
        cancelTimer(statusTimer);
    }


    /**
     * Graph paging cursor of the last comment page seen. It is sent as the after parameter so that
     * each poll asks only for later comments; an empty value starts from the first page.
     */
    private String commentsCursor = "";
    /**
     * Delay for the next comment poll: 5000 by default, lowered to 2000 after a response that
     * carried comments.
     */
    private int commentPollInterval = 5000;

    /**
     * Each call assigns a new Timer to commentTimer for a single poll after delay milliseconds.
     * cleanup can therefore cancel only the latest one, and relies on the flag to stop the chain.
     */
    private void startCommentPolling(int delay) {
        commentTimer = new Timer();
        commentTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putString("fields", "data");
                // The cursor is added only once a response has supplied one.
                if (commentsCursor != null && !commentsCursor.isEmpty()) {
                    params.putString("after", commentsCursor);
                }
                FacebookClient.executeRequest(
                        new GraphRequest(AccessToken.getCurrentAccessToken(), String.format
                                ("/%s/comments", broadcastId), params, HttpMethod.GET, new GraphRequest
                                .Callback() {

                            @Override
                            public void onCompleted(GraphResponse response) {

                                // Reset to 5000 on every response, even one with no data, before
                                // new comments may lower it.
                                commentPollInterval = 5000;
                                if (response != null) {
                                    LogUtils.logDebug(TAG2, response.toString());

                                    if (response.getJSONObject() != null) {
                                        LogUtils.logDebug(TAG2, "commment:" + response.getJSONObject()
                                                .toString());
                                        try {
                                            // When paging is present the after cursor is stored. A
                                            // paging object without cursors.after throws, so the
                                            // data handling below is skipped for that response.
                                            if (response.getJSONObject().has("paging")) {
                                                JSONObject paging = (response.getJSONObject().getJSONObject
                                                        ("paging"));
                                                JSONObject cursors = (paging.getJSONObject
                                                        ("cursors"));
                                                commentsCursor = (cursors.getString("after"));
                                                LogUtils.logDebug(TAG2, "after:" +
                                                        commentsCursor);
                                            }
                                            // getJSONArray throws when data is absent, which the
                                            // catch logs. An empty array leaves the interval at
                                            // 5000.
                                            JSONArray jsonArray = response.getJSONObject().getJSONArray("data");

                                            // poll faster while new comments keep arriving
                                            if (jsonArray != null && jsonArray.length() > 0) {
                                                appendComments(jsonArray);
                                                commentPollInterval = 2000;
                                            }
                                        } catch (JSONException e) {
                                            LogUtils.logDebug(TAG2, Log.getStackTraceString
                                                    (e));
                                        }
                                    }
                                }
                            }
                        }), 5000);

                // This is a one-shot timer that reschedules itself, so polling goes on until
                // cleanup clears commentsPolling and cancels commentTimer. The next delay is
                // whatever commentPollInterval holds at this point: 2000 ms after a response that
                // returned comments, otherwise 5000 ms.
                if (commentsPolling.get()) {
                    startCommentPolling(commentPollInterval);
                }
            }
        }, delay);
    }

    /**
     * Receives only the comment ids from one poll. For each id it runs a blocking Graph request
     * for author and text in the background, then adds the results to the chat list on the UI
     * thread.
     */
    private void appendComments(final JSONArray comments) {
        // use async task to load in background
        new AsyncTask<Void, Void, Void>() {
            // Filled off the UI thread and handed to the list on it, in onPostExecute.
            private final List<ChatMessage> received = new ArrayList<>();

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The lookups run one after another, so a poll with many comments takes that many
                // round trips before anything shows.
                for (int i = 0; i < comments.length(); i++) {
                    try {
                        JSONObject json = comments.getJSONObject(i);

                        Bundle requestParameters = new Bundle();
                        requestParameters.putString("fields", "from,message");
                        GraphRequest req = new GraphRequest(AccessToken.getCurrentAccessToken(), String.format("/%s", json.getString("id")),
                                requestParameters, HttpMethod.GET);
                        GraphResponse response = req.executeAndWait();
                        // A lookup that returns no JSON skips that comment. A malformed one
                        // throws, is logged, and the loop moves to the next.
                        if (response != null && response.getJSONObject() != null) {
                            ChatMessage message = new ChatMessage();

                            // The author name is set only when it is not empty; otherwise the
                            // author keeps its default.
                            if (!response.getJSONObject().getJSONObject("from").getString("name").isEmpty()) {
                                message.setAuthor(response.getJSONObject().getJSONObject("from").getString
                                        ("name"));
                            }
                            message.setText(response.getJSONObject().getString("message"));
                            // The avatar URL is built by AppUtils from the author's Graph id.
                            message.setAvatarUrl(AppUtils.facebookPictureUrl(response.getJSONObject()
                                    .getJSONObject("from").getString("id")));
                            message.setColor("#DDFFFFFF");
                            received.add(message);
                        }
                    } catch (JSONException e) {
                        LogUtils.logError(TAG2, Log.getStackTraceString(e));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread, so the shared list and adapter are only changed there.
                chatMessages.addAll(received);
                chatAdapter.notifyDataSetChanged();
                // Runs when the poll returned any comments, even if none could be fetched, as long
                // as the list is not empty.
                if (comments.length() > 0 && chatMessages.size() > 0) {
                    LogUtils.logDebug(TAG2, "listChatMessages run:  mTvBagdeMsCount");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Trimming happens only while nothing is unread. Above 50 messages the
                            // oldest 20 go, so 55 becomes 35. A hidden chat with unread comments
                            // keeps growing until it is shown again.
                            if (unreadCount == 0 && chatMessages.size() > 50) {
                                for (int i = 0; i < 20; i++) {
                                    chatMessages.remove(0);
                                }
                                chatAdapter.notifyDataSetChanged();
                            }
                            chatNoticeText.setVisibility(View.INVISIBLE);
                            // Scrolls to the newest message after each append.
                            commentList.setSelection(chatMessages.size() - 1);
                            if (!showChatToggle.isChecked()) {
                                // The badge adds the number of polled ids, not of comments
                                // actually fetched, and builds up across polls while the chat
                                // stays hidden.
                                unreadCount += comments.length();

                                if (unreadCount > 0) {
                                    chatBadgeText.setText(String.valueOf(unreadCount));
                                    chatBadgeText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                unreadCount = 0;
                                chatBadgeText.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        }.execute();
    }

    @Override
    public void closeBroadcast() {

        // Uses the stored FB_BROADCAST_ID, so it can act on a broadcast from an earlier session.
        // It also overwrites the static broadcastId. An empty id sends no request.
        broadcastId = PreferenceHelper.getString2("FB_BROADCAST_ID",
                "");

        if (!broadcastId.equals("")) {
            Bundle params = new Bundle();
            params.putString("fields", "id,status");
            // The status lookup is given a 30-second timeout.
            FacebookClient.executeRequest(new GraphRequest(AccessToken.getCurrentAccessToken(), String.format
                    ("/%s", broadcastId), params, HttpMethod.GET, new GraphRequest
                    .Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response != null && response.getJSONObject() != null) {
                        LogUtils.logDebug(TAG2, response.getJSONObject().toString());

                        try {
                            // LIVE and LIVE_STOPPED hand the id to endLiveVideo, and UNPUBLISHED
                            // hands it to deleteLiveVideo. Other statuses and failed requests are
                            // ignored.
                            switch (response.getJSONObject().getString("status")) {
                                case "LIVE":
                                case "LIVE_STOPPED":
                                    FacebookClient.endLiveVideo(broadcastId);
                                    break;
                                case "UNPUBLISHED":
                                    FacebookClient.deleteLiveVideo(broadcastId);
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }), 30000);
        }


    }

    /**
     * Runs on the statistics timer thread every 5 seconds. It sends a status and viewer request
     * and a likes request as one batch with a 5-second timeout.
     */
    private void pollLiveStatistics() {

        Bundle params = new Bundle();
        params.putString("fields", "id,status,live_views,permalink_url,live_encoders");

        GraphRequest broadcastStatusRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), String.format("/%s",
                broadcastId), params, HttpMethod.GET,
                new GraphRequest.Callback() {

                    public void onCompleted(GraphResponse response) {
                        if (response != null && response.getJSONObject() != null) {

                            try {
                                // Any status other than LIVE shows the force-closed warning.
                                // live_views is still written to the view counter in the same try
                                // afterwards.
                                switch (response.getJSONObject().getString("status")) {
                                    case "LIVE":
                                        break;
                                    default:
                                        showForceClosedWarning();
                                        break;
                                }

                                viewCountText.setText(response.getJSONObject().getString("live_views"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

        Bundle likesParams = new Bundle();
        likesParams.putString("fields", "data");

        // Likes are read from the broadcast's likes edge. The counter shows the length of the
        // returned data array.
        GraphRequest likesRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), String.format("/%s/likes",
                broadcastId), likesParams, HttpMethod.GET, new GraphRequest.Callback() {


            @Override
            public void onCompleted(GraphResponse response) {
                if (response != null && response.getJSONObject() != null) {
                    LogUtils.logDebug(TAG2, response.getJSONObject().toString());

                    try {
                        JSONArray jsonArray = response.getJSONObject().getJSONArray("data");
                        if (jsonArray != null) {
                            likeCountText.setText(String.format("%d", jsonArray.length()));
                        }

                        if (response.getJSONObject().has("paging")) {
                            JSONObject paging = (response.getJSONObject().getJSONObject("paging"));
                            JSONObject cursors = (paging.getJSONObject("cursors"));
                            cursors.getString("after");
                        }
                    } catch (JSONException e) {
                        LogUtils.logDebug(TAG2, Log.getStackTraceString(e));
                    }
                }
            }
        });
        FacebookClient.executeBatch(broadcastStatusRequest, likesRequest, 5000);

    }

    @Override
    public void onRecordingChanged(boolean streaming) {
        if (streaming) {
            accountInfoLayout.setVisibility(View.VISIBLE);
        } else {
            accountInfoLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Collects end-of-broadcast figures into statsJson with two blocking batches off the UI
     * thread, then hands them to ShareImageTask for the thumbnail. liveDialog is shown in
     * onPreExecute and dismissed once the figures are shown.
     */
    public class LoadStatisticsTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            String message = UiUtils.getString3(R.string.facebook_loading_statistic,
                    activity);
            liveDialog.setMessage(message);
            liveDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return fetchStatistics();
        }

        protected JSONObject fetchStatistics() {
            // Each run gets a new object, so figures from an earlier broadcast are not reused.
            // ShareImageTask still reads this field later.
            statsJson = new JSONObject();
            // Cleared so a broadcast whose lookup finds no video does not use the previous one's.
            videoId = "";

            Bundle broadcastParams = new Bundle();
            // This lookup gives the id of the video behind the broadcast and its live view count.
            broadcastParams.putString("fields", "id,status,video,live_views");
            GraphRequest broadcastRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), String.format("/%s", broadcastId),
                    broadcastParams, HttpMethod.GET, new GraphRequest.Callback() {
                public void onCompleted(GraphResponse response) {
                    if (response != null) {
                        LogUtils.logDebug(TAG2, "video:" + response.toString());
                        try {

                            // getJSONObject throws when video is absent, so the catch leaves
                            // videoId empty. live_views is put after videoId, so a missing count
                            // still leaves the video id set.
                            if ((response.getJSONObject() != null) && (response.getJSONObject().getJSONObject
                                    ("video") != null)) {
                                videoId =
                                        response.getJSONObject().getJSONObject("video").getString("id");
                                statsJson.put("live_views", response.getJSONObject().getInt
                                        ("live_views"));

                            }
                        } catch (JSONException e) {
                            LogUtils.logError(TAG2, Log.getStackTraceString(e));
                        }
                    }

                }
            });
            GraphRequestBatch loadStatsBatch = new GraphRequestBatch();
            loadStatsBatch.add(broadcastRequest);

            loadStatsBatch.setTimeout(30000);
            // Blocks this background thread for up to 30 seconds. The check below reads videoId as
            // set by that callback.
            loadStatsBatch.executeAndWait();


            // Only with a video id are comments, video details and likes fetched. Otherwise
            // statsJson stays empty: every figure shows a dash and the duration shows zero.
            if (!videoId.isEmpty()) {
                //Request New Comments count from Video
                GraphRequest commentsRequest = new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        String.format("/%s/comments", videoId),
                        null,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {

                                if (response != null && response.getJSONObject() != null) {
                                    LogUtils.logDebug(TAG2, "comments:" + response
                                            .toString());
                                    try {
                                        if (response.getJSONObject().has("data")) {
                                            JSONArray jsonArray =
                                                    response.getJSONObject().getJSONArray("data");
                                            if (jsonArray != null) {
                                                // The count is the length of the data array this
                                                // response carries.
                                                statsJson.put("comments", jsonArray.length());

                                            }

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                //Request New Video information
                Bundle videoParams = new Bundle();
                // length, picture and permalink_url feed the duration text, the thumbnail download
                // and the share link.
                videoParams.putString("fields", "length,picture,status,permalink_url");
                GraphRequest videoRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), String.format("/%s", videoId),
                        videoParams, HttpMethod.GET, new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response != null) {
                            LogUtils.logDebug(TAG2, "video id:" + response.toString());

                            if (response.getJSONObject() != null) {
                                try {
                                    // A missing length throws before picture and permalink_url are
                                    // read, so all three are then absent.
                                    statsJson.put("length", response.getJSONObject().getDouble
                                            ("length"));
                                    statsJson.put("picture", response.getJSONObject().getString
                                            ("picture"));
                                    statsJson.put("permalink_url", response.getJSONObject().getString
                                            ("permalink_url"));
                                } catch (JSONException e) {
                                    LogUtils.logError(TAG2, Log.getStackTraceString
                                            (e));
                                }
                            }
                        }
                    }
                });

                //Request New Likes Count from Live Video

                GraphRequest likesRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), String.format("/%s/likes",
                        broadcastId), null, HttpMethod.GET,
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                if (response != null) {
                                    LogUtils.logDebug(TAG2, "likes:" + response.toString());
                                    if (response.getJSONObject() != null) {
                                        try {
                                            JSONArray jsonArray =
                                                    response.getJSONObject().getJSONArray("data");
                                            if (jsonArray != null) {
                                                statsJson.put("likes", jsonArray.length());
                                            }
                                        } catch (JSONException e) {
                                            LogUtils.logError(TAG2,
                                                    Log.getStackTraceString(e));
                                        }
                                    }
                                }
                            }
                        });


                // The three requests go out as one batch with a 30-second timeout. Each callback
                // fills its own keys, so a failed one only leaves its figure as a dash.
                GraphRequestBatch loadVideoStatsBatch = new GraphRequestBatch();
                loadVideoStatsBatch.add(commentsRequest);
                loadVideoStatsBatch.add(videoRequest);
                loadVideoStatsBatch.add(likesRequest);
                loadVideoStatsBatch.setTimeout(30000);
                loadVideoStatsBatch.executeAndWait();
            }

            return statsJson;

        }

        @Override
        protected void onPostExecute(JSONObject json) {
            showStatistics(json);
        }

        /**
         * Turns statsJson into display strings, using a dash for any missing count, and starts
         * ShareImageTask with an empty caption.
         */
        protected void showStatistics(JSONObject json) {
            try {

                String views = "-";
                String likes = "-";
                String length = "-";
                String comments = "-";
                String imageUrl = "";

                if (json.has("live_views")) {
                    views = String.valueOf(json.getInt("live_views"));
                }

                if (json.has("likes")) {
                    likes = String.valueOf(json.getInt("likes"));
                } else {
                    likes = "-";
                }
                long durationMs = 0;
                if (json.has("length")) {
                    durationMs = (long) (json.getDouble("length") * 1000);
                }
                // Graph gives the video length in seconds, so 3725.0 formats as "01:02:05". A
                // missing length shows "00:00:00" rather than "-".
                length = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(durationMs),
                        TimeUnit.MILLISECONDS.toMinutes(durationMs) % 60,
                        TimeUnit.MILLISECONDS.toSeconds(durationMs) % 60);

                if (json.has("comments")) {
                    comments = String.valueOf(json.getInt("comments"));
                } else {
                    comments = "-";
                }

                // With no picture the URL stays empty, and ShareImageTask then shows no dialog.
                if (json.has("picture")) {
                    imageUrl = json.getString("picture");
                }
                shareTask = new ShareImageTask(views, likes, length, imageUrl, "", comments);
                shareTask.execute();
            } catch (JSONException e) {
                LogUtils.logError(TAG2, Log.getStackTraceString(e));
            } catch (NullPointerException e) {
                LogUtils.logError(TAG2, Log.getStackTraceString(e));
            } catch (Exception e) {
                LogUtils.logError(TAG2, Log.getStackTraceString(e));
            } finally {
                // Runs even on errors, so the loading dialog closes before the thumbnail starts to
                // download.
                liveDialog.dismiss();
            }

        }
    }

    /**
     * Downloads the thumbnail off the UI thread. If it decodes, LiveStatsDialog shows the figures;
     * whatever the outcome, the record button is enabled again.
     */
    public class ShareImageTask extends AsyncTask<Void, Void, Bitmap> {
        private String viewCount, likeCount, duration, caption, commentCount;
        private String imageUrl;


        /**
         * Takes the display strings built in showStatistics; the caption comes in empty from
         * there.
         */
        public ShareImageTask(String views, String likes, String length,
                              String thumbnailUrl, String
                                      captionText, String comments) {
            imageUrl = thumbnailUrl;
            viewCount = views;
            likeCount = likes;
            duration = length;
            caption = captionText;
            commentCount = comments;
        }


        @Override
        protected Bitmap doInBackground(Void... voids) {
            return downloadImage();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showShareDialog(bitmap);

        }

        protected Bitmap downloadImage() {

            HttpURLConnection connection = null;
            try {
                // An empty or malformed URL throws here and is logged. A stream BitmapFactory
                // cannot decode gives null. Either way no dialog is shown.
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(input);
                return bmp;
            } catch (Exception e) {
                LogUtils.logError(TAG2, Log.getStackTraceString(e));
            } finally {
                // Closes the input stream with the connection, on success or error.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        protected void showShareDialog(Bitmap bmp) {
            // Passes the bitmap on to AsyncTask's own onPostExecute before building the dialog.
            super.onPostExecute(bmp);
            if (bmp != null) {
                String permalinkUrl = "";
                // The permalink comes from statsJson rather than the constructor. A missing
                // permalink_url is logged and an empty link is passed on.
                try {
                    permalinkUrl = (AppUtils.facebookProfileUrl(statsJson.getString
                            ("permalink_url")));
                } catch (JSONException e) {
                    LogUtils.logError(TAG2, Log.getStackTraceString(e));
                }
                LiveStatsDialog dialog = LiveStatsDialog.newInstance(String.valueOf(viewCount),
                        likeCount, duration, bmp, caption, commentCount,
                        permalinkUrl
                );


                dialog.setListener(new ActionListener() {
                    @Override
                    public void onAction(String action, boolean checked, Object nextStep) {

                        try {
                            // Only mode 1 is acted on: the url from the dialog's JSON goes to
                            // shareLink. Other modes are ignored.
                            switch (((JSONObject) nextStep).getInt("mode")) {
                                case 1:
                                    shareLink(((JSONObject) nextStep).getString("url"));
                                    break;
                            }
                        } catch (JSONException e) {
                            LogUtils.logError(TAG2, Log.getStackTraceString(e));
                        }
                    }
                });
                // Shown with the fragment manager under TAG2.
                dialog.show(getFragmentManager(), TAG2);
            }
            // Runs whether or not a bitmap loaded, so after any statistics run the dialog closes
            // and the record button can be used again.
            liveDialog.dismiss();
            recordToggle.setEnabled(true);
        }
    }
}
