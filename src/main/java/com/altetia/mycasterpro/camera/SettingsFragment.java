/*
 * Shows the streaming settings screen and keeps each setting in sync with its stored preference.
 * onCreateView inflates the layout and keeps it in rootView. onActivityCreated then builds a
 * StreamConfig whose service comes from the stored "ID_SELECTION" index, and calls bindViews to
 * wire listeners and load the option arrays. onResume fills every row and switch through
 * refreshSettings; for YouTube it first checks the Google token and caches the category list and
 * channel id in the background. Row taps open single-choice dialogs and switch changes go to
 * onCheckedChanged; both write through PreferenceHelper, and the free edition sends some choices
 * to a purchase dialog instead.
 */
package com.altetia.mycasterpro.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycaster.free.activity.MainHomeSettingActivity;
import com.altetia.mycaster.free.activity.YouTubeChannelDeviceActivity;
import com.altetia.mycasterpro.dialog.WeakProgressDialog;
import com.altetia.mycasterpro.util.AppUtils;
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.altetia.mycasterpro.youtube.GoogleAuthManager;
import com.altetia.mycasterpro.youtube.YouTubeClient;
import com.altetia.streamer.CameraUtils;
import com.altetia.streamer.RtmpStreamer;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * One onClick and one onCheckedChanged handle every row and switch on the screen, dispatching on
 * the view id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Tag passed to LogUtils for the debug and error messages written by the YouTube loading code.
     */
    private static final String LOG_TAG = "com.altetia.mycasterpro.d.d";

    /**
     * Value that onActivityResult assigns to its local requestCode after handling a result.
     */
    private static int defaultRequestCode = 100;

    /**
     * Host captured in onAttach; it is the Context for dialogs, strings and system services, and
     * it is finished when the language changes.
     */
    private Activity activity;
    /**
     * Only its service field is read here; it decides whether the YouTube section is bound and
     * whether YouTube-specific limits apply to resolution and fps changes.
     */
    private RtmpStreamer.StreamConfig streamSettings;

    /**
     * Overwritten by each newInstance call, so it always refers to the most recently created
     * fragment.
     */
    private static SettingsFragment instance;
    /**
     * Static like instance, so a later newInstance call replaces the callback given by an earlier
     * one.
     */
    private static MainHomeSettingActivity.SettingsCallback callback;

    public static SettingsFragment newInstance(MainHomeSettingActivity.SettingsCallback callback) {
        instance = new SettingsFragment();
        SettingsFragment.callback = callback;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Both onAttach overloads store the host, so activity is set whichever one the framework
     * calls.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the fragment is always attached to an Activity; any other Context would
        // throw ClassCastException here.
        this.activity = (Activity) context;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the service field of this config is set here; the rest of the fragment reads
        // nothing else from it.
        streamSettings = new RtmpStreamer.StreamConfig();
        // The stored value is an ordinal into the StreamService constants, defaulting to 6 (the
        // seventh constant); a stored number outside the enum range throws
        // ArrayIndexOutOfBoundsException.
        streamSettings.service = RtmpStreamer.StreamService.values()[PreferenceHelper.getInt2("ID_SELECTION", 6)];
        // rootView must already exist from onCreateView, and streamSettings must be set on the
        // line above, because bindViews switches on its service.
        bindViews(rootView);
    }

    /**
     * Layout inflated in onCreateView and bound later in onActivityCreated, once streamSettings
     * exists.
     */
    private ViewGroup rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Runs before inflation, so whatever it changes on the activity is already in effect when
        // the views are created.
        UiUtils.applyLanguage(activity);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.setting_main_new, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Switches bound in bindViews; each one sends its state changes to onCheckedChanged, which
     * stores it under its own preference key.
     */
    private SwitchCompat saveLocalSwitch;
    private SwitchCompat soundSwitch;
    private SwitchCompat stabilizationSwitch;
    private SwitchCompat adaptiveBitrateSwitch;
    private SwitchCompat disturbSwitch;
    private SwitchCompat batterySwitch;
    private SwitchCompat advancedSettingSwitch;
    /**
     * Section shown or hidden by advancedSettingSwitch; refreshSettings turns that switch off, so
     * the section starts collapsed.
     */
    private RelativeLayout advancedSettingLayout;

    /**
     * Shows the current bitrate as kbps below 1000 and as Mbps with three decimals from 1000 up.
     */
    private TextView bitrateValueText;
    /**
     * Its progress is the video bitrate itself; the maximum comes from applyBitrate, and the
     * minimum is enforced in its change listener.
     */
    private SeekBar bitrateSeekBar;
    private RelativeLayout resolutionRow;
    private RelativeLayout qualityRow;
    private RelativeLayout languageRow;
    private TextView resolutionText;
    private TextView qualityText;
    private TextView languageText;
    private TextView fpsText;
    private TextView keyframeIntervalText;
    private TextView queueLengthText;
    private TextView audioSourceText;
    private TextView audioChannelText;
    private TextView encodingProfileText;
    private TextView focusModeText;
    private TextView audioBitrateText;

    /**
     * Precondition: root is inflated and streamSettings is set. It looks up every view, registers
     * this fragment as listener, loads the option arrays that refreshSettings and the dialogs
     * index into, binds the YouTube section when needed and prepares the loading dialog.
     */
    private void bindViews(ViewGroup root) {
        languageRow = root.findViewById(R.id.rl_language);
        saveLocalSwitch = root.findViewById(R.id.togb_SaveLocal);
        soundSwitch = root.findViewById(R.id.togb_sound);
        adaptiveBitrateSwitch = root.findViewById(R.id.togb_Adaptive);
        stabilizationSwitch = root.findViewById(R.id.togb_videostabilation);
        disturbSwitch = root.findViewById(R.id.togb_disturb);
        batterySwitch = root.findViewById(R.id.togb_battery);
        advancedSettingSwitch = root.findViewById(R.id.togb_advanced_setting);
        advancedSettingLayout = root.findViewById(R.id.mn_advanced_setting);

        // Each switch gets both listeners, but onClick has no case for switch ids, so only
        // onCheckedChanged acts on them. Listeners are attached before refreshSettings runs, so
        // any setChecked there that changes a switch's state also fires onCheckedChanged and
        // writes the same value back.
        saveLocalSwitch.setOnCheckedChangeListener(this);
        saveLocalSwitch.setOnClickListener(this);
        soundSwitch.setOnCheckedChangeListener(this);
        soundSwitch.setOnClickListener(this);
        adaptiveBitrateSwitch.setOnCheckedChangeListener(this);
        adaptiveBitrateSwitch.setOnClickListener(this);
        stabilizationSwitch.setOnCheckedChangeListener(this);
        stabilizationSwitch.setOnClickListener(this);
        disturbSwitch.setOnCheckedChangeListener(this);
        disturbSwitch.setOnClickListener(this);
        batterySwitch.setOnCheckedChangeListener(this);
        batterySwitch.setOnClickListener(this);
        advancedSettingSwitch.setOnCheckedChangeListener(this);
        advancedSettingSwitch.setOnClickListener(this);

        bitrateValueText = root.findViewById(R.id.tv_vb);
        bitrateSeekBar = root.findViewById(R.id.sb_videobitrate);
        resolutionRow = root.findViewById(R.id.rl_resolution);
        qualityRow = root.findViewById(R.id.rl_quality);
        resolutionText = root.findViewById(R.id.tv_resolution);
        qualityText = root.findViewById(R.id.tv_quality);
        languageText = root.findViewById(R.id.tv_language);
        fpsText = root.findViewById(R.id.tv_fps);
        keyframeIntervalText = root.findViewById(R.id.tv_kfi);
        queueLengthText = root.findViewById(R.id.tv_queue_length);
        audioSourceText = root.findViewById(R.id.tv_ad_source);
        encodingProfileText = root.findViewById(R.id.tv_vd_enconding_profile);
        focusModeText = root.findViewById(R.id.tv_focus);
        audioChannelText = root.findViewById(R.id.tv_ad_channel);
        audioBitrateText = root.findViewById(R.id.tv_ad_bitrate);


        // Only these three rows are kept in fields; the other rows are wired below by id, without
        // keeping a reference.
        resolutionRow.setOnClickListener(this);
        qualityRow.setOnClickListener(this);
        languageRow.setOnClickListener(this);
        // Nested scrolling on a View is only available from API 21 (Lollipop), so the call is
        // guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setNestedScrollingEnabled(true);
        }

        // Labels are later turned into heights by dropping their last character and parsing the
        // rest, so each entry must be digits followed by exactly one character; a label such as
        // 720p would give 720.
        resolutions = CameraUtils.appendHighResLabels(getResources().getStringArray(R.array.array_resolution));
        // Arrays are indexed by stored preferences. Language, quality, audio source, audio
        // bitrate, encoding profile and focus are stored as 0-based indexes. Keyframe interval,
        // queue length and audio channel count are stored 1-based. FPS is stored as its number.
        languages = getResources().getStringArray(R.array.array_languages);
        videoQualities = getResources().getStringArray(R.array.array_video_qualities);
        fpsValues = getResources().getStringArray(R.array.array_fps);
        keyframeIntervals = getResources().getStringArray(R.array.array_kfi);
        queueLengths = getResources().getStringArray(R.array.array_queue_length);
        audioSources = getResources().getStringArray(R.array.array_audio_source);
        audioSampleRates = getResources().getStringArray(R.array.array_audio_sample_rate);
        audioChannelCounts = getResources().getStringArray(R.array.array_audio_channel_count);
        audioBitrates = getResources().getStringArray(R.array.array_audio_bitrate);
        encodingProfiles = getResources().getStringArray(R.array.array_video_encoding_profile);
        focusModes = getResources().getStringArray(R.array.array_focus_mode);

        // These rows only need click handling in onClick, so no field keeps them.
        root.findViewById(R.id.rl_fps).setOnClickListener(this);
        root.findViewById(R.id.rl_kfi).setOnClickListener(this);
        root.findViewById(R.id.rl_queue_length).setOnClickListener(this);
        root.findViewById(R.id.rl_ad_bitrate).setOnClickListener(this);
        root.findViewById(R.id.rl_ad_channel).setOnClickListener(this);
        root.findViewById(R.id.rl_ad_source).setOnClickListener(this);
        root.findViewById(R.id.rl_focus).setOnClickListener(this);
        root.findViewById(R.id.rl_vd_encoding).setOnClickListener(this);

        //Show necessary layouts
        switch (streamSettings.service) {
            // The YouTube section is bound only for the YOUTUBE service. For any other service,
            // its fields stay null and its rows get no listener, so the rl_yt_* cases in onClick
            // are reachable only in YouTube mode.
            case YOUTUBE:
                root.findViewById(R.id.setting_server_youtube).setVisibility(View.VISIBLE);
                youTubeChannelText = root.findViewById(R.id.tv_yt_channel);
                youTubeCategoryText = root.findViewById(R.id.tv_yt_category);
                root.findViewById(R.id.rl_yt_channel).setOnClickListener(this);
                root.findViewById(R.id.rl_yt_category).setOnClickListener(this);
                root.findViewById(R.id.rl_yt_str_optimization).setOnClickListener(this);
                root.findViewById(R.id.rl_yt_live_stream_category).setOnClickListener(this);
                latencyText = root.findViewById(R.id.tv_yt_str_optimization);
                liveStreamCategoryText = root.findViewById(R.id.tv_yt_live_stream_category);
                // Stored under YT_SETTING_STREAM_STATUS through onCheckedChanged, like the general
                // switches.
                youTubeStreamStatusSwitch = root.findViewById(R.id.togb_yt_stream_status);
                youTubeStreamStatusSwitch.setOnCheckedChangeListener(this);
                youTubeStreamStatusSwitch.setOnClickListener(this);
                break;
        }
        //Loading
        progressDialog = new WeakProgressDialog(activity);
        // The message is fetched through UiUtils with the activity, so it uses the language that
        // UiUtils.applyLanguage set up.
        String loadingMessage = UiUtils.getString(R.string.loading, activity);
        progressDialog.setMessage(loadingMessage);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // The user can dismiss the spinner early; the background task still runs, and
        // onPostExecute still refreshes and dismisses.
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setCancelable(true);
    }

    /**
     * Spinner shown only while the YouTube background load runs in onResume.
     */
    private WeakProgressDialog progressDialog;

    private String[] resolutions;
    private String[] languages;
    private String[] videoQualities;
    private String[] fpsValues;
    private String[] keyframeIntervals;
    private String[] queueLengths;
    private String[] audioSources;
    private String[] audioSampleRates;
    private String[] audioChannelCounts;
    private String[] audioBitrates;
    private String[] encodingProfiles;
    private String[] focusModes;

    private TextView youTubeChannelText;
    private TextView youTubeCategoryText;
    private TextView latencyText;
    /**
     * Parallel to youTubeCategoryIds: the name at position i belongs to the id at position i. The
     * category dialog and refreshSettings rely on this to map between stored id and shown name.
     */
    private String[] youTubeCategoryNames;
    /**
     * Recreated and filled by AppUtils.loadYouTubeCategories on each refreshSettings; the stored
     * preference holds an id from this list, not a position.
     */
    private ArrayList<Integer> youTubeCategoryIds;
    /**
     * Loaded in refreshSettings' YouTube branch; a stored index from the per-channel latency key
     * selects the shown entry.
     */
    private String[] latencyOptions;

    private TextView liveStreamCategoryText;
    /**
     * Options for the live stream category row; the chosen index is stored under
     * YT_CHANNEL_INDEX_SELECTION for all channels.
     */
    private String[] channelOptions;
    private SwitchCompat youTubeStreamStatusSwitch;

    /**
     * Current resolution and quality; together they pick the preference key and the allowed range
     * for the video bitrate in applyBitrate.
     */
    private int resolutionHeight;
    private int qualityIndex;

    /**
     * Recomputed by each applyBitrate call; minBitrate is also read later by the seek-bar
     * listener, so it always uses the bounds of the current resolution and quality.
     */
    private int defaultBitrate;
    private int maxBitrate;
    private int minBitrate;

    /**
     * Every service gets an immediate refreshSettings. YouTube additionally starts a token check
     * whose callback loads data in the background and refreshes a second time.
     */
    @Override
    public void onResume() {
        super.onResume();
        UiUtils.applyLanguage(activity);
        switch (streamSettings.service) {
            case YOUTUBE:
                //Refresh channel name
                GoogleAuthManager.getInstance().ensureValidToken(5, activity, new GoogleAuthManager.AuthCallback() {


                    // Reached when the token cannot be made valid; the user only gets a login
                    // warning, and the screen keeps the values already shown.
                    @Override
                    public void onFailure() {

                        UiUtils.showMessageDialog(UiUtils.getString(R.string.youtube_waring_login, activity), UiUtils.getString(R.string.ok, activity), activity);
                    }

                    // The client is built and the background load runs whatever value success has.
                    @Override
                    public void onResult(boolean success) {
                        // Assigned before the task starts, so doInBackground uses the client for
                        // the current token.
                        youTubeService = YouTubeClient.buildYouTubeClient();
                        // Network calls run in doInBackground off the main thread; the spinner and
                        // the UI refresh run in onPreExecute and onPostExecute on the main thread.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                //Load youtube categories
                                if (PreferenceHelper.getString2("YT_CATEGORY_LIST" + UiUtils.getCountryCode(), "").isEmpty()) {
                                    // Runs only when no category list is cached under the
                                    // country-suffixed key, so the list is fetched once per
                                    // country and then read from preferences.
                                    JSONArray categories = YouTubeClient.fetchVideoCategories(youTubeService);
                                    // Nothing is stored for a null or empty result, so the next
                                    // resume tries the fetch again.
                                    if (categories != null && categories.length() != 0) {
                                        PreferenceHelper.putString2("YT_CATEGORY_LIST" + UiUtils.getCountryCode().toUpperCase(), categories.toString());
                                    }
                                }
                                //Refresh youtube channel if never fetch
                                if (PreferenceHelper.getString2("YT_CHANNEL_ID", "").isEmpty()) {
                                    try {
                                        // Fetched only while no channel id is stored. Any failure,
                                        // including a null channel or snippet, is logged and
                                        // leaves YT_CHANNEL_ID empty, so the next resume retries.
                                        Channel channel = YouTubeClient.fetchChannel(youTubeService, null);
                                        LogUtils.logDebug(LOG_TAG, "Channel:" + channel.toString() + "\nCountry:" + channel.getSnippet().getCountry());
                                        // The per-channel preference keys for category and latency
                                        // are built from this id, so saving it changes which
                                        // stored values refreshSettings shows.
                                        PreferenceHelper.putString2("YT_CHANNEL_ID", channel.getId());
                                    } catch (Exception e) {
                                        LogUtils.logError(LOG_TAG, Log.getStackTraceString(e));
                                    }

                                }
                                // The task has no result; everything it loads goes into
                                // preferences for refreshSettings to read.
                                return null;
                            }

                            @Override
                            protected void onPreExecute() {
                                // Runs on the main thread before doInBackground, so the spinner is
                                // visible for the whole load.
                                progressDialog.show();
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // Refreshes after the load so that a just-cached category list and
                                // channel id, and the per-channel values keyed by that id, appear
                                // on screen.
                                refreshSettings();
                                progressDialog.dismiss();
                            }
                        }.execute();
                    }
                });
                // Called at once, without waiting for the token callback, so the screen shows
                // cached values right away; the callback refreshes again after its load.
                refreshSettings();
                break;
            default:
                refreshSettings();
                break;
        }

    }

    /**
     * Client built in the token callback and used only by the background load.
     */
    private YouTube youTubeService;

    /**
     * Reads each stored setting and maps it to a label through the arrays loaded in bindViews.
     * Indexes are not range-checked: outside the YouTube try block, a stored value outside its
     * array throws ArrayIndexOutOfBoundsException. Some settings are stored 1-based and are
     * shifted down here.
     */
    private void refreshSettings() {
        //Video Resolution
        resolutionHeight = PreferenceHelper.getInt2("video_resolution_height", 480);
        // The label index comes from AppUtils.findIndexContaining for the stored height, default
        // 480; the same lookup preselects the resolution dialog.
        int index = AppUtils.findIndexContaining(resolutionHeight, resolutions);
        resolutionText.setText(resolutions[index]);
        //Video Quality
        qualityIndex = PreferenceHelper.getInt2("video_quality", 1);
        qualityText.setText(videoQualities[qualityIndex]);
        // Stored 1-based: the default 2 selects index 1, the second entry.
        keyframeIntervalText.setText(keyframeIntervals[PreferenceHelper.getInt2("SETTING_VIDEO_KFI", 2) - 1]);
        // Same 1-based scheme as the keyframe interval: the default 2 shows the second entry.
        queueLengthText.setText(queueLengths[PreferenceHelper.getInt2("SETTING_QUEUE_LENGTH", 2) - 1]);
        // FPS is stored as its numeric value, not an index, so it is shown as the number itself.
        fpsText.setText(String.valueOf(PreferenceHelper.getInt2("SETTING_VIDEO_FPS", 30)));
        // Must come after resolutionHeight and qualityIndex are reloaded above, since both select
        // the bitrate key and range.
        applyBitrate();

        saveLocalSwitch.setChecked(PreferenceHelper.getBoolean2("SETTING_RECORD", false));
        adaptiveBitrateSwitch.setChecked(PreferenceHelper.getBoolean2("ADAPTIVE_BITRATE_ENABLED", false));
        stabilizationSwitch.setChecked(PreferenceHelper.getBoolean2("SETTING_VIDEO_STABILIZATION_ENABLED", false));
        // Only the label is restored here; the capture mode on RtmpStreamer is set only when a
        // profile is picked in the dialog.
        encodingProfileText.setText(encodingProfiles[PreferenceHelper.getInt2("VIDEO_ENCODING_PROFILE", 0)]);

        audioSourceText.setText(audioSources[PreferenceHelper.getInt2("SETTING_AUDIO_AUDIOSOURCE", 0)]);
        // Stored 1-based: the default 1 selects index 0.
        audioChannelText.setText(audioChannelCounts[PreferenceHelper.getInt2("SETTING_AUDIO_CHANNEL_COUNT", 1) - 1]);
        audioBitrateText.setText(audioBitrates[PreferenceHelper.getInt2("SETTING_AUDIO_BITRATE", 0)]);
        // The only switch here that defaults to on when nothing is stored.
        soundSwitch.setChecked(PreferenceHelper.getBoolean2("SETTING_SOUND", true));

        focusModeText.setText(focusModes[PreferenceHelper.getInt2("FOCUS_MODE", 0)]);
        disturbSwitch.setChecked(PreferenceHelper.getBoolean2("DISTURB", false));
        batterySwitch.setChecked(PreferenceHelper.getBoolean2("BATTERY", false));
        languageText.setText(languages[PreferenceHelper.getInt2("app_language", 0)]);
        // Collapses the advanced section on every refresh; if the switch was on, onCheckedChanged
        // hides the layout.
        advancedSettingSwitch.setChecked(false);
        //Load new data
        switch (streamSettings.service) {
            case YOUTUBE:
                // Shows the stored display name, or an empty text when none is stored.
                youTubeChannelText.setText(PreferenceHelper.getString2("YT_DISPLAY_NAME", ""));
                try {
                    //Load youtube categories
                    youTubeCategoryIds = new ArrayList<>();
                    // Fills youTubeCategoryIds in place and returns the matching names; the
                    // localized prompt string is passed along as well.
                    youTubeCategoryNames = AppUtils.loadYouTubeCategories(youTubeCategoryIds, UiUtils.getString(R.string.youtube_choose_category, activity));
                    if (youTubeCategoryNames != null && youTubeCategoryNames.length > 0) {
                        // The category id is stored per channel under "YT_CATEGORY_ID" plus the
                        // channel id. indexOfValue turns the id into a list position, falling back
                        // to position 0 for an unknown id.
                        youTubeCategoryText.setText(youTubeCategoryNames[indexOfValue(youTubeCategoryIds, PreferenceHelper.getInt2("YT_CATEGORY_ID" + PreferenceHelper.getString2("YT_CHANNEL_ID", ""), 0))]);
                    }
                    latencyOptions = activity.getResources().getStringArray(R.array.array_yt_latency);
                    // The latency index is also stored per channel and defaults to index 1.
                    latencyText.setText(latencyOptions[PreferenceHelper.getInt2("YT_LATENCY_INDEX_SELECTION" + PreferenceHelper.getString2("YT_CHANNEL_ID", ""), 1)]);
                    channelOptions = activity.getResources().getStringArray(R.array.array_channels);
                    // Unlike category and latency, this index is not per channel.
                    liveStreamCategoryText.setText(channelOptions[PreferenceHelper.getInt2("YT_CHANNEL_INDEX_SELECTION", 0)]);
                    youTubeStreamStatusSwitch.setChecked(PreferenceHelper.getBoolean2("YT_SETTING_STREAM_STATUS", false));

                } catch (NullPointerException e) {
                    LogUtils.logError(SettingsFragment.LOG_TAG, Log.getStackTraceString(e));
                } catch (Exception e) {
                    LogUtils.logError(SettingsFragment.LOG_TAG, Log.getStackTraceString(e));
                }
                break;
        }
    }

    /**
     * Linear search for the first position holding value, for example ids [0, 10, 20] with value
     * 20 gives 2. It returns 0 for a null list or when nothing matches, so value 5 also gives 0.
     * Integer elements are unboxed for ==, so values are compared numerically.
     */
    private int indexOfValue(ArrayList<Integer> youTubeCategoryIds, int value) {
        if (youTubeCategoryIds == null) return 0;
        int index = 0;
        for (int i = 0; i < youTubeCategoryIds.size(); i++) {
            if (youTubeCategoryIds.get(i) == value) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Works out the bitrate range for the current resolution and quality. It loads the value
     * stored for that pair, clamps it into the range, stores it back, shows it and installs the
     * seek-bar listener. Both dialogs that change resolution or quality call this after updating
     * the fields.
     */
    private void applyBitrate() {
        //Bitrate range for the current resolution and quality
        defaultBitrate = AppUtils.getDefaultBitrate(activity, resolutionHeight, qualityIndex);
        maxBitrate = AppUtils.getMaxBitrate(activity, resolutionHeight, qualityIndex);
        minBitrate = AppUtils.getMinBitrate(activity, resolutionHeight, qualityIndex);

        // The key is built from resolution and quality, so each pair keeps its own bitrate; with
        // no value stored, the pair's default is used.
        int finalBitrate = PreferenceHelper.getInt2(AppUtils.videoBitrateKey(resolutionHeight, qualityIndex), defaultBitrate);
        // The maximum is set before the progress, because SeekBar limits progress to its current
        // max; the reverse order could cut the value at an old, lower max.
        bitrateSeekBar.setMax(maxBitrate);
        // Example: stored 9000 with max 6000 becomes 6000; stored 300 with min 500 becomes 500;
        // 2500 inside the range stays unchanged.
        if (finalBitrate > maxBitrate) finalBitrate = maxBitrate;
        else if (finalBitrate < minBitrate) finalBitrate = minBitrate;
        bitrateSeekBar.setProgress(finalBitrate);
        // Writes the clamped value back, so the stored bitrate for this pair always lies within
        // its range after any refresh.
        PreferenceHelper.putInt2(AppUtils.videoBitrateKey(resolutionHeight, qualityIndex), finalBitrate);
        //Apply bitrate unit
        if (finalBitrate >= 1000) {
            bitrateValueText.setText(String.format("%.3f", finalBitrate / 1000f) + "Mbps");
        } else {
            bitrateValueText.setText(String.format("%d", finalBitrate) + "kbps");
        }
        // Replaces any earlier listener. It reads the fields at run time, so after a resolution or
        // quality change it stores under the new key and enforces the new minimum.
        bitrateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Uses the bar's current progress rather than the callback argument, so the value
                // re-read here also reflects any snap-back.
                int bitrate = seekBar.getProgress();

                // SeekBar has no lower bound other than 0, so the minimum is enforced here.
                // Dragging below it snaps back, and the nested onProgressChanged call stores
                // minBitrate.
                if (bitrate < minBitrate) {
                    bitrate = minBitrate;
                    seekBar.setProgress(bitrate);
                }
                // Stores on every change, not only when the drag ends, and also for changes that
                // are not from the user.
                PreferenceHelper.putInt2(AppUtils.videoBitrateKey(resolutionHeight, qualityIndex), bitrate);
                String bitrateStr = "";
                if (bitrate >= 1000) {
                    bitrateStr = String.format("%.3fMbps", bitrate / 1000f);
                } else {
                    bitrateStr = String.format("%dkbps", bitrate);
                }
                bitrateValueText.setText(bitrateStr);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Each row opens a single-choice dialog preselected from the stored preference. Picking an
     * item writes the preference and the row text unless an edition or YouTube rule blocks it, and
     * Cancel only dismisses. Switch ids have no case here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_resolution:
                android.app.AlertDialog.Builder resolutionBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                resolutionBuilder.setTitle(UiUtils.getString(R.string.videoresolution, activity));

                // Preselects the entry that matches the stored height, found with the same lookup
                // refreshSettings uses.
                resolutionBuilder.setSingleChoiceItems(resolutions, AppUtils.findIndexContaining(PreferenceHelper.getInt2("video_resolution_height", 480), resolutions),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The free edition accepts only the first three entries (indexes 0
                                // to 2); any later pick closes the list and opens the purchase
                                // dialog.
                                if (AppUtils.isFreeEdition() && which >= 3) {
                                    dialog.dismiss();
                                    UiUtils.showPurchaseDialog(activity);
                                    return;
                                }
                                // For YouTube, a stored YT_START_STATE greater than 1 blocks
                                // resolution changes; only a warning is shown.
                                if (streamSettings.isYoutube() && PreferenceHelper.getInt2("YT_START_STATE", 0) > 1) {
                                    UiUtils.showMessageDialog(UiUtils.getString(R.string.youtube_go_state_warning_change_resolution, activity), UiUtils.getString(R.string.ok, activity), activity);
                                    dialog.dismiss();
                                    return;
                                }
                                resolutionText.setText(resolutions[which]);
                                // The label's last character is dropped and the rest parsed as the
                                // height, so a non-numeric label here throws
                                // NumberFormatException.
                                resolutionHeight = Integer.parseInt(resolutions[which].substring(0, resolutions[which].length() - 1));
                                PreferenceHelper.putInt2("video_resolution_height", resolutionHeight);
                                // Called after the new height is stored, so the slider switches to
                                // the new pair's range and its saved bitrate.
                                applyBitrate();

                                dialog.dismiss();
                            }
                        });
                resolutionBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                resolutionBuilder.show();
                break;

            case R.id.rl_quality:
                android.app.AlertDialog.Builder qualityBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                qualityBuilder.setTitle(UiUtils.getString(R.string.videoquality, activity));

                qualityBuilder.setSingleChoiceItems(videoQualities, PreferenceHelper.getInt2("video_quality", 1),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The free edition allows only indexes 0 and 1; others lead to the
                                // purchase dialog.
                                if (AppUtils.isFreeEdition() && which >= 2) {
                                    dialog.dismiss();
                                    UiUtils.showPurchaseDialog(activity);
                                    return;
                                }
                                qualityText.setText(videoQualities[which]);
                                // The field is updated before applyBitrate so the bitrate key and
                                // bounds match the new quality.
                                qualityIndex = which;
                                PreferenceHelper.putInt2("video_quality", which);
                                applyBitrate();
                                dialog.dismiss();
                            }
                        });
                qualityBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                qualityBuilder.show();
                break;

            case R.id.rl_fps:
                android.app.AlertDialog.Builder fpsBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                fpsBuilder.setTitle(UiUtils.getString(R.string.framesperscond, activity));

                // Preselects by matching the stored number against the labels as text. If none
                // matches, indexOf gives -1, which AlertDialog treats as no checked item.
                fpsBuilder.setSingleChoiceItems(fpsValues, Arrays.asList(fpsValues).indexOf(String.valueOf(PreferenceHelper.getInt2("SETTING_VIDEO_FPS", 30))),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A 60 fps pick has its own path. The free edition gets the
                                // purchase dialog. The YouTube rule below shows a warning without
                                // saving. Otherwise the value is saved and a follow-up notice is
                                // shown.
                                if (Integer.parseInt(fpsValues[which]) == 60) {
                                    if (AppUtils.isFreeEdition()) {
                                        dialog.dismiss();
                                        UiUtils.showPurchaseDialog(activity);
                                    } else if (streamSettings.isYoutube() && !PreferenceHelper.getBoolean2("YT_DEFAULT_CHANNEL_SELECTED", false) && PreferenceHelper.getInt2("YT_START_STATE", 0) >= 1) {
                                        UiUtils.showMessageDialog(UiUtils.getString(R.string.youtube_go_state_warning_change_fps, activity), UiUtils.getString(R.string.ok, activity), activity);
                                    } else {
                                        fpsText.setText(fpsValues[which]);
                                        PreferenceHelper.putInt2("SETTING_VIDEO_FPS", Integer.parseInt(fpsValues[which]));
                                        AlertDialog.Builder messageDialBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                                        messageDialBuilder.setMessage(UiUtils.getString(R.string.setting_fps_60, activity));
                                        messageDialBuilder.setNegativeButton(UiUtils.getString(R.string.ok, activity), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        messageDialBuilder.show();
                                    }
                                } else {
                                    // Other frame rates skip the edition check but follow the same
                                    // YouTube rule as 60 fps.
                                    if (streamSettings.isYoutube() && !PreferenceHelper.getBoolean2("YT_DEFAULT_CHANNEL_SELECTED", false) && PreferenceHelper.getInt2("YT_START_STATE", 0) >= 1) {
                                        UiUtils.showMessageDialog(UiUtils.getString(R.string.youtube_go_state_warning_change_fps, activity), UiUtils.getString(R.string.ok, activity), activity);
                                    } else {
                                        fpsText.setText(fpsValues[which]);
                                        PreferenceHelper.putInt2("SETTING_VIDEO_FPS", Integer.parseInt(fpsValues[which]));
                                    }
                                }
                                // The list dialog closes in every branch, including the blocked
                                // ones.
                                dialog.dismiss();
                            }
                        });
                fpsBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                fpsBuilder.show();
                break;
            case R.id.rl_kfi:
                android.app.AlertDialog.Builder keyframeIntervalBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                keyframeIntervalBuilder.setTitle(UiUtils.getString(R.string.keyframeinterval, activity));

                // Stored 1-based, so the dialog index is the stored value minus one, and which + 1
                // is written back.
                keyframeIntervalBuilder.setSingleChoiceItems(keyframeIntervals, PreferenceHelper.getInt2("SETTING_VIDEO_KFI", 2) - 1,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                keyframeIntervalText.setText(keyframeIntervals[which]);
                                PreferenceHelper.putInt2("SETTING_VIDEO_KFI", which + 1);
                                dialog.dismiss();
                            }
                        });
                keyframeIntervalBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                keyframeIntervalBuilder.show();
                break;

            case R.id.rl_queue_length:
                android.app.AlertDialog.Builder queueLengthBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                queueLengthBuilder.setTitle(UiUtils.getString(R.string.queuelength, activity));

                queueLengthBuilder.setSingleChoiceItems(queueLengths, PreferenceHelper.getInt2("SETTING_QUEUE_LENGTH", 2) - 1,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The free edition may only pick index 1, the entry matching the
                                // default stored value 2; other picks open the purchase dialog and
                                // keep the old setting.
                                if (which != 1 && AppUtils.isFreeEdition()) {
                                    dialog.dismiss();
                                    UiUtils.showPurchaseDialog(activity);
                                } else {
                                    queueLengthText.setText(queueLengths[which]);
                                    // Written 1-based, like the keyframe interval.
                                    PreferenceHelper.putInt2("SETTING_QUEUE_LENGTH", which + 1);
                                    dialog.dismiss();
                                }
                            }
                        });
                queueLengthBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                queueLengthBuilder.show();
                break;

            case R.id.rl_ad_source:
                android.app.AlertDialog.Builder audioSourceBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                audioSourceBuilder.setTitle(UiUtils.getString(R.string.audio_source, activity));
                audioSourceBuilder.setSingleChoiceItems(audioSources, PreferenceHelper.getInt2("SETTING_AUDIO_AUDIOSOURCE", 0),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                audioSourceText.setText(audioSources[which]);
                                // Stored as the plain 0-based index, which refreshSettings uses
                                // directly.
                                PreferenceHelper.putInt2("SETTING_AUDIO_AUDIOSOURCE", which);
                                dialog.dismiss();
                            }
                        });
                audioSourceBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                audioSourceBuilder.show();
                break;

            case R.id.rl_ad_channel:
                android.app.AlertDialog.Builder audioChannelBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                audioChannelBuilder.setTitle(UiUtils.getString(R.string.audio_channel, activity));
                audioChannelBuilder.setSingleChoiceItems(audioChannelCounts, PreferenceHelper.getInt2("SETTING_AUDIO_CHANNEL_COUNT", 1) - 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                audioChannelText.setText(audioChannelCounts[which]);
                                // Written 1-based, matching the minus one in refreshSettings.
                                PreferenceHelper.putInt2("SETTING_AUDIO_CHANNEL_COUNT", which + 1);
                                dialog.dismiss();
                            }
                        });
                audioChannelBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                audioChannelBuilder.show();
                break;

            case R.id.rl_ad_bitrate:
                android.app.AlertDialog.Builder audioBitrateBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                audioBitrateBuilder.setTitle(UiUtils.getString(R.string.audio_bitrate, activity));
                audioBitrateBuilder.setSingleChoiceItems(audioBitrates, PreferenceHelper.getInt2("SETTING_AUDIO_BITRATE", 0),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The free edition may pick only indexes 0 and 1.
                                if (which > 1 && AppUtils.isFreeEdition()) {
                                    dialog.dismiss();
                                    UiUtils.showPurchaseDialog(activity);
                                } else {
                                    audioBitrateText.setText(audioBitrates[which]);
                                    PreferenceHelper.putInt2("SETTING_AUDIO_BITRATE", which);
                                    dialog.dismiss();
                                }
                            }
                        });
                audioBitrateBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                audioBitrateBuilder.show();
                break;

            case R.id.rl_focus:
                android.app.AlertDialog.Builder focusModeBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                String cancel = UiUtils.getString(R.string.cancel, activity);
                focusModeBuilder.setTitle(UiUtils.getString(R.string.focus_mode, activity));
                focusModeBuilder.setSingleChoiceItems(focusModes, PreferenceHelper.getInt2("FOCUS_MODE", 0),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saved before the label update; the index is used as stored, with
                                // no edition restriction.
                                PreferenceHelper.putInt2("FOCUS_MODE", which);
                                focusModeText.setText(focusModes[which]);
                                dialog.dismiss();
                            }
                        });
                focusModeBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                focusModeBuilder.show();
                break;

            case R.id.rl_vd_encoding:
                android.app.AlertDialog.Builder encodingProfileBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                encodingProfileBuilder.setTitle(UiUtils.getString(R.string.video_encoding_profile, activity));
                encodingProfileBuilder.setSingleChoiceItems(encodingProfiles, PreferenceHelper.getInt2("VIDEO_ENCODING_PROFILE", 0),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 1 is accepted only while RtmpStreamer reports standard
                                // mode; otherwise a warning appears and the list stays open,
                                // because that branch does not dismiss it.
                                if (which == 1) {
                                    if (RtmpStreamer.getInstance().isStandardMode()) {
                                        PreferenceHelper.putInt2("VIDEO_ENCODING_PROFILE", which);
                                        // Besides saving the preference, the capture mode is
                                        // pushed straight to the shared RtmpStreamer instance.
                                        RtmpStreamer.getInstance().setCaptureMode(which);
                                        encodingProfileText.setText(encodingProfiles[which]);
                                        dialog.dismiss();
                                    } else {
                                        UiUtils.showMessageDialog(UiUtils.getString(R.string.video_profile_warning, activity), UiUtils.getString(R.string.ok, activity), activity);
                                    }
                                } else {
                                    PreferenceHelper.putInt2("VIDEO_ENCODING_PROFILE", which);
                                    RtmpStreamer.getInstance().setCaptureMode(which);
                                    encodingProfileText.setText(encodingProfiles[which]);
                                    dialog.dismiss();
                                }
                            }
                        });
                encodingProfileBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                encodingProfileBuilder.show();
                break;

            case R.id.rl_language:
                android.app.AlertDialog.Builder languageBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                languageBuilder.setTitle(UiUtils.getString(R.string.select_language, activity));
                languageBuilder.setSingleChoiceItems(languages,
                        PreferenceHelper.getInt2("app_language", 0),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index is saved, then the host activity is finished with a
                                // slide transition rather than updating this screen's texts in
                                // place.
                                PreferenceHelper.putInt2("app_language", which);
                                languageText.setText(languages[which]);
                                dialog.dismiss();
                                activity.overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
                                activity.finish();
                            }
                        });
                languageBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                languageBuilder.show();
                break;
            case R.id.rl_yt_str_optimization:
                android.app.AlertDialog.Builder latencyBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                latencyBuilder.setTitle(UiUtils.getString(R.string.select_latency, activity));
                // Preselects from the latency index stored for the current channel id, default 1;
                // latencyOptions was loaded by refreshSettings.
                latencyBuilder.setSingleChoiceItems(latencyOptions,
                        PreferenceHelper.getInt2("YT_LATENCY_INDEX_SELECTION" + PreferenceHelper.getString2("YT_CHANNEL_ID", ""), 1),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Indexes 2 and up are refused when the stored height is above
                                // 1080. Example: height 1440 with index 2 shows the notice and
                                // keeps the old latency; height 1080 with index 2 is saved.
                                if (which >= 2 && PreferenceHelper.getInt2("video_resolution_height", 480) > 1080) {
                                    AlertDialog.Builder notificationBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                                    notificationBuilder.setMessage(UiUtils.getString(R.string.select_latency_notification, activity));
                                    notificationBuilder.setNegativeButton(UiUtils.getString(R.string.ok, activity), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    notificationBuilder.show();
                                } else {
                                    latencyText.setText(latencyOptions[which]);
                                    // Saved per channel, using the same key refreshSettings reads.
                                    PreferenceHelper.putInt2("YT_LATENCY_INDEX_SELECTION" + PreferenceHelper.getString2("YT_CHANNEL_ID", ""), which);
                                }
                                // The list closes whether the choice was saved or refused.
                                dialog.dismiss();
                            }
                        });
                latencyBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                latencyBuilder.show();
                break;
            case R.id.rl_yt_live_stream_category:
                android.app.AlertDialog.Builder liveStreamCategoryBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                liveStreamCategoryBuilder.setTitle(UiUtils.getString(R.string.select_channel, activity));
                // This index is global, not tied to the channel id.
                liveStreamCategoryBuilder.setSingleChoiceItems(channelOptions,
                        PreferenceHelper.getInt2("YT_CHANNEL_INDEX_SELECTION", 0),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                liveStreamCategoryText.setText(channelOptions[which]);
                                PreferenceHelper.putInt2("YT_CHANNEL_INDEX_SELECTION", which);
                                dialog.dismiss();
                            }
                        });
                liveStreamCategoryBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                liveStreamCategoryBuilder.show();
                break;
            case R.id.rl_yt_category:
                android.app.AlertDialog.Builder youTubeCategoryBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                String cancel1 = UiUtils.getString(R.string.cancel, activity);
                youTubeCategoryBuilder.setTitle(UiUtils.getString(R.string.youtube_category_title, activity));
                // Maps the category id stored for the current channel to its list position through
                // indexOfValue, falling back to the first entry.
                youTubeCategoryBuilder.setSingleChoiceItems(youTubeCategoryNames,
                        indexOfValue(youTubeCategoryIds, PreferenceHelper.getInt2("YT_CATEGORY_ID" + PreferenceHelper.getString2("YT_CHANNEL_ID", ""), 0)),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the category id, not the position, so the saved choice
                                // still matches after the list is reloaded.
                                PreferenceHelper.putInt2("YT_CATEGORY_ID" + PreferenceHelper.getString2("YT_CHANNEL_ID", ""), youTubeCategoryIds.get(which));
                                youTubeCategoryText.setText(youTubeCategoryNames[which]);
                                dialog.dismiss();
                            }
                        });
                youTubeCategoryBuilder.setNegativeButton(cancel1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                youTubeCategoryBuilder.show();
                break;
            case R.id.rl_yt_channel:
                // A stored YT_START_STATE of 1 or more blocks switching channels; only a warning
                // is shown.
                if (PreferenceHelper.getInt2("YT_START_STATE", 0) >= 1) {
                    AlertDialog.Builder messageBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                    messageBuilder.setMessage(UiUtils.getString(R.string.youtube_change_channel_warning, activity));
                    messageBuilder.setPositiveButton(UiUtils.getString(R.string.ok, activity), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    messageBuilder.show();
                } else {
                    // Opens the channel picker with a slide-in transition; onResume then refreshes
                    // this screen when the user returns.
                    startActivity(new Intent(activity, YouTubeChannelDeviceActivity.class));
                    activity.overridePendingTransition(R.anim.transition_right_to_left, R.anim.transition_right_to_left_out);
                }
                break;

        }
    }

    /**
     * Refreshes the settings after returning from the notification policy access screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used when opening notification policy access from the
        // do-not-disturb switch; the result code is not checked.
        if (requestCode == 1) {
            UiUtils.applyLanguage(activity);
            // The language is applied again before refreshing, as in onResume.
            refreshSettings();
        }
        requestCode = defaultRequestCode;


    }

    /**
     * Persists each switch under its own key. It fires for user toggles and also for setChecked
     * calls from refreshSettings or from the edition checks below.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.togb_SaveLocal:
                // In the free edition the switch is forced back off and nothing is stored; the
                // purchase dialog is shown instead.
                if (AppUtils.isFreeEdition()) {
                    saveLocalSwitch.setChecked(false);
                    UiUtils.showPurchaseDialog(activity);
                    return;
                }
                PreferenceHelper.putBoolean2("SETTING_RECORD", isChecked);
                break;
            case R.id.togb_sound:
                PreferenceHelper.putBoolean2("SETTING_SOUND", isChecked);
                break;
            case R.id.togb_battery:
                PreferenceHelper.putBoolean2("BATTERY", isChecked);
                break;
            case R.id.togb_Adaptive:
                // Same free-edition rule as local saving: the switch is reset and nothing is
                // stored.
                if (AppUtils.isFreeEdition()) {
                    adaptiveBitrateSwitch.setChecked(false);
                    UiUtils.showPurchaseDialog(activity);
                    return;
                }
                PreferenceHelper.putBoolean2("ADAPTIVE_BITRATE_ENABLED", isChecked);
                break;
            case R.id.togb_videostabilation:
                PreferenceHelper.putBoolean2("SETTING_VIDEO_STABILIZATION_ENABLED", isChecked);
                break;
            // Do not disturb mode
            case R.id.togb_disturb:
                // The free edition cannot enable this; the switch is reset and the purchase dialog
                // opens.
                if (AppUtils.isFreeEdition()) {
                    disturbSwitch.setChecked(false);
                    UiUtils.showPurchaseDialog(activity);
                    return;
                }
                // Stored before any permission check, so the preference holds the choice even when
                // policy access has not been granted yet.
                PreferenceHelper.putBoolean2("DISTURB", isChecked);
                // On API 23 and up, any change, on or off, opens the system notification policy
                // access screen while access is not granted. Request code 1 makes onActivityResult
                // refresh the screen on return.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (!notificationManager.isNotificationPolicyAccessGranted()) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivityForResult(intent, 1);
                    }
                }
                break;
            case R.id.togb_advanced_setting:
                // Only changes visibility; the advanced state is not persisted, and
                // refreshSettings always turns it off.
                if (isChecked) {
                    advancedSettingLayout.setVisibility(View.VISIBLE);
                } else {
                    advancedSettingLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.togb_yt_stream_status:
                // The only YouTube-specific switch; it is bound, and so can fire, only in YouTube
                // mode.
                PreferenceHelper.putBoolean2("YT_SETTING_STREAM_STATUS", isChecked);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
