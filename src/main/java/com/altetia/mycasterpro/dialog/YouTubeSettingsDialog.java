/*
 * Lets the user pick a title, privacy and resolution for a YouTube live broadcast, then prepares
 * that broadcast through a chain of AsyncTasks and reports the result to a listener. The start
 * button checks the network, the title, the latency rule and the listener, then takes one of two
 * paths set by the stored channel selection. Index 0 fetches a default broadcast and activates it.
 * Any other index creates or updates a broadcast, creates or checks a reusable live stream, and
 * binds the two. Each task starts the next from its onPostExecute, and all of them share the
 * fields broadcastResult, broadcastId, streamId and youTubeService.
 */
package com.altetia.mycasterpro.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.AppUtils;
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.NetworkType;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.altetia.mycasterpro.youtube.ErrorType;
import com.altetia.mycasterpro.youtube.GoogleAuthManager;
import com.altetia.mycasterpro.youtube.LatencyMode;
import com.altetia.mycasterpro.youtube.Visibility;
import com.altetia.mycasterpro.youtube.YouTubeClient;
import com.altetia.streamer.RtmpStreamer;
import com.altetia.streamer.CameraUtils;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveStream;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The context is cast to Activity for the purchase dialog, the notice and its page transition, so
 * the host must be an Activity.
 */
public class YouTubeSettingsDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Serves both as the log tag and as the fragment tag passed to show, and that tag is then
     * handed back to the listener with each status.
     */
    private static final String TAG = "com.altetia.mycasterpro.d.a.i";
    private static String TITLE_KEY = "title";
    /**
     * Positions in this array are the values stored under YT_PRIVACY_INDEX_SELECTION, and
     * getPrivacyValue maps the same positions to Visibility values.
     */
    private String[] comboPrivacy;
    /**
     * Each label is read back as a height by dropping its last character, so "720p" becomes 720,
     * and getResolutionIndex searches it for "<height>p".
     */
    private String[] comboResolution;
    private Context context;
    private CreateStreamTask createStreamTask;
    private TextView privacyText;
    private TextView resolutionText;
    private StreamStatusListener listener;
    /**
     * One spinner shared by every task: each onPreExecute sets its own message and shows it, and
     * each success or failure path dismisses it.
     */
    private WeakProgressDialog loadingDialog;
    private ImageView privacyImage;
    private ImageView resoImage;
    private RelativeLayout rlStart;
    private EditText titleEdit;
    /**
     * Set from the created or updated broadcast, then read by BindStreamTask and
     * UpdateCategoryTask; the fetch-and-activate path never sets it.
     */
    private String broadcastId = "";
    /**
     * An empty value makes UpdateBroadcastTask create a new stream instead of checking the known
     * one, so a resolution change clears it.
     */
    private String streamId = "";
    /**
     * Stays null until a broadcast is created or fetched, and that null decides between
     * CreateBroadcastTask and UpdateBroadcastTask. CreateStreamTask and CheckStreamTask replace it
     * from their background threads.
     */
    private YouTubeClient.BroadcastState broadcastResult = null;
    /**
     * Holds the title and privacy that hasChanges last saw, which the next start click compares
     * against.
     */
    private String broadcastTitle = "";
    private String fragmentTag;
    private String privacyValue = "";
    private ActivateBroadcastTask activateTask = null;
    private CreateBroadcastTask createBroadcastTask = null;
    private YouTube youTubeService = null;
    /**
     * Becomes true when the title or privacy differs from the last click, and is cleared only
     * after a create or update succeeds, so an unsent change is not lost.
     */
    private boolean needsBroadcastUpdate = false;
    private FetchBroadcastTask fetchTask = null;
    /**
     * Marks a stream created right after a fresh broadcast, so older app streams are deleted once
     * after that stream is first saved.
     */
    private AtomicBoolean createStreamPending = new AtomicBoolean();

    /**
     * The start button refuses to go on while this is null: it shows a warning and closes the
     * dialog.
     */
    public void setListener(StreamStatusListener listener) {
        this.listener = listener;
    }

    /**
     * A null manager is ignored. Otherwise the dialog is shown under TAG, and the same tag is kept
     * to identify this dialog in listener calls.
     */
    public void showDialog(FragmentManager fm) {
        if (fm == null) {
            return;
        }
        super.show(fm, TAG);
        this.fragmentTag = TAG;
    }

    public static YouTubeSettingsDialog newInstance() {
        return new YouTubeSettingsDialog();
    }

    @Override // android.app.DialogFragment, android.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override // android.app.DialogFragment, android.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.comboPrivacy = getResources().getStringArray(R.array.array_video_privacy);
        this.comboResolution = getResources().getStringArray(R.array.array_resolution);
        this.comboResolution = CameraUtils.appendStandardLabels(this.comboResolution);
    }

    @Override // android.app.DialogFragment
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (this.context == null) {
            this.context = getActivity();
        }
        LogUtils.logDebug(TAG, "onCreateDialog: ");
        UiUtils.applyLanguage(this.context);
        // The language is applied before inflating, so the layout's strings come out in the
        // selected language.
        View view = LayoutInflater.from(this.context).inflate(R.layout.setting_youtube, null);
        view.findViewById(R.id.img_yt_slt_privacy).setOnClickListener(this);
        view.findViewById(R.id.img_yt_slt_resolution).setOnClickListener(this);
        this.rlStart = view.findViewById(R.id.rl_start);
        this.rlStart.setOnClickListener(this);
        this.privacyImage = view.findViewById(R.id.img_privacy);
        this.resoImage = view.findViewById(R.id.img_resolution);
        this.privacyText = view.findViewById(R.id.tv_yt_privacy);
        this.resolutionText = view.findViewById(R.id.tv_yt_resolution);
        // With a UVC source the resolution row is hidden.
        if (RtmpStreamer.getInstance().isUvcSource()) {
            view.findViewById(R.id.rl_resolution).setVisibility(View.GONE);
        }
        this.titleEdit = view.findViewById(R.id.edt_event_title);
        // Shows a Done action on the keyboard for the single-line title field.
        this.titleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        Dialog dialog = new Dialog(this.context, R.style.MyDialogTheme);
        // The no-title feature must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Touching outside does not close the dialog; it closes through the back key, a warning or
        // a completed chain.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override // android.content.DialogInterface.OnKeyListener
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The listener runs for each back key event, down and
                // up alike. Returning false leaves the platform's own back handling in place.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (YouTubeSettingsDialog.this.listener != null) {
                        // Status code 5 tells the listener that the dialog was left with back, and
                        // it carries no broadcast.
                        YouTubeSettingsDialog.this.listener.onStreamStatus(YouTubeSettingsDialog.this.fragmentTag, 5, null);
                    }
                    // The dismiss can throw IllegalStateException when the fragment state is
                    // already saved; that error is only logged.
                    try {
                        dialog.dismiss();
                    } catch (IllegalStateException e) {
                        LogUtils.logError(TAG, Log.getStackTraceString(e));
                    }
                }
                return false;
            }
        });
        // The spinner cannot be cancelled by touch or back, so a task chain runs to its end unless
        // onPause dismisses the spinner and cancels the tasks.
        this.loadingDialog = new WeakProgressDialog(this.context);
        String message = UiUtils.getString(R.string.loading, this.context);
        this.loadingDialog.setMessage(message);
        this.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.loadingDialog.setIndeterminate(true);
        this.loadingDialog.setCanceledOnTouchOutside(false);
        this.loadingDialog.setCancelable(false);
        return dialog;
    }

    @Override // android.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the widgets from preferences on each resume. The privacy index selects the label and
     * the icon, and the title uses the stored YT_BROADCAST_TITLE, or else the localized default
     * formatted with the stored display name.
     */
    private void updateViews() {
        int privacyIndex = PreferenceHelper.getInt("YT_PRIVACY_INDEX_SELECTION", 0);
        this.privacyText.setText(this.comboPrivacy[privacyIndex]);
        int resolutionIndex = getResolutionIndex();
        this.resolutionText.setText(this.comboResolution[resolutionIndex]);
        String broadcastTitleFormat = UiUtils.getString(R.string.youtube_def_live_broadcast_title, this.context);
        String broadcastTitle = String.format(broadcastTitleFormat, PreferenceHelper.getString("YT_DISPLAY_NAME", ""));
        this.titleEdit.setText(PreferenceHelper.getString("YT_BROADCAST_TITLE", broadcastTitle));
        updatePrivacyIcon(privacyIndex);
        updateResolutionIcon(resolutionIndex);
    }

    /**
     * Finds the label for the stored height as a whole-string regex match. A stored 720 builds
     * "720p" and returns its position; a height with no label, or the default 480 with no "480p"
     * entry, returns 0.
     */
    private int getResolutionIndex() {
        int curResolution = PreferenceHelper.getInt("video_resolution_height", 480);
        for (int index = 0; index < this.comboResolution.length; index++) {
            if (this.comboResolution[index].matches(String.format("%dp", Integer.valueOf(curResolution)))) {
                return index;
            }
        }
        return 0;
    }

    @Override // android.app.Fragment
    public void onPause() {
        super.onPause();
        LogUtils.logDebug(TAG, "onPause: ");
        this.loadingDialog.dismiss();
        cancelTasks();
    }

    /**
     * Only the four tasks kept in fields are cancelled here, with interruption. A cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so the chain that task would have
     * started never begins. Update, check, bind, delete and category tasks are not held, so they
     * run on.
     */
    private void cancelTasks() {
        if (this.activateTask != null && !this.activateTask.isCancelled()) {
            this.activateTask.cancel(true);
        }
        if (this.createBroadcastTask != null && !this.createBroadcastTask.isCancelled()) {
            this.createBroadcastTask.cancel(true);
        }
        if (this.fetchTask != null && !this.fetchTask.isCancelled()) {
            this.fetchTask.cancel(true);
        }
        if (this.createStreamTask != null && !this.createStreamTask.isCancelled()) {
            this.createStreamTask.cancel(true);
        }
    }

    @Override // android.app.Fragment
    public void onResume() {
        super.onResume();
        LogUtils.logDebug(TAG, "onResume: ");
        updateViews();
        GoogleAuthManager.getInstance().ensureValidToken(10, this.context, new GoogleAuthManager.AuthCallback() {
            @Override // com.altetia.mycasterpro.youtube.GoogleAuthManager.AuthCallback
            public void onResult(boolean result) {
                YouTubeSettingsDialog.this.youTubeService = YouTubeClient.buildYouTubeClient();
                LogUtils.logDebug(TAG, "onResume login completed");
            }

            @Override // com.altetia.mycasterpro.youtube.GoogleAuthManager.AuthCallback
            public void onFailure() {
                LogUtils.logDebug(TAG, "onResume login failed");
                String message = UiUtils.getString(R.string.youtube_waring_login, YouTubeSettingsDialog.this.context);
                String ok = UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context);
                UiUtils.showMessageDialog(message, ok, YouTubeSettingsDialog.this.context);
            }
        });
    }

    /**
     * After the token check, the client is rebuilt only when the result is true, and the fetch
     * task starts either way, using the client that already exists.
     */
    private void startFetchBroadcast(final boolean toClose) {
        GoogleAuthManager.getInstance().ensureValidToken(5, this.context, new GoogleAuthManager.AuthCallback() {
            @Override // com.altetia.mycasterpro.youtube.GoogleAuthManager.AuthCallback
            public void onResult(boolean result) {
                if (result) {
                    YouTubeSettingsDialog.this.youTubeService = YouTubeClient.buildYouTubeClient();
                }
                YouTubeSettingsDialog.this.fetchTask = new FetchBroadcastTask(toClose);
                YouTubeSettingsDialog.this.fetchTask.execute(new Void[0]);
            }

            @Override // com.altetia.mycasterpro.youtube.GoogleAuthManager.AuthCallback
            public void onFailure() {
                String message = UiUtils.getString(R.string.youtube_waring_login, YouTubeSettingsDialog.this.context);
                String ok = UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context);
                UiUtils.showMessageDialog(message, ok, YouTubeSettingsDialog.this.context);
            }
        });
    }

    @Override // android.app.Fragment
    public void onStart() {
        super.onStart();
        LogUtils.logDebug(TAG, "onStart: ");
    }

    @Override // android.app.Fragment
    public void onStop() {
        super.onStop();
        LogUtils.logDebug(TAG, "onStop: ");
    }

    /**
     * Positions 0, 1 and 2 show the public, unlisted and private icons, matching getPrivacyValue;
     * any other index leaves the current icon.
     */
    private void updatePrivacyIcon(int privacyPosition) {
        switch (privacyPosition) {
            case 0:
                this.privacyImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_public, this.context));
                return;
            case 1:
                this.privacyImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_unlisted, this.context));
                return;
            case 2:
                this.privacyImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_private, this.context));
                return;
            default:
                return;
        }
    }

    /**
     * Works by position in the combined label array, not by height: positions 0 to 5 have their
     * own icons, and any later position, such as an appended label, gets the generic HD icon.
     */
    private void updateResolutionIcon(int position) {
        switch (position) {
            case 0:
                this.resoImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_240, this.context));
                return;
            case 1:
                this.resoImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_wvga, this.context));
                return;
            case 2:
                this.resoImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_720p, this.context));
                return;
            case 3:
                this.resoImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_1080p, this.context));
                return;
            case 4:
                this.resoImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_1440p, this.context));
                return;
            case 5:
                this.resoImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_2160p, this.context));
                return;
            default:
                this.resoImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_hd, this.context));
                return;
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_yt_slt_resolution:
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.AppCompatAlertDialogStyle);
                String select = UiUtils.getString(R.string.videoresolution, this.context);
                builder.setTitle(select);
                // The picker opens with the current stored height selected, through
                // getResolutionIndex.
                builder.setSingleChoiceItems(this.comboResolution, getResolutionIndex(), new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int which) {
                        // The free edition stops at position 3 and above and offers the purchase
                        // dialog, and this test runs before the latency test. So in the free
                        // edition only positions 0 to 2 can be chosen.
                        if (AppUtils.isFreeEdition() && which >= 3) {
                            dialog.dismiss();
                            UiUtils.showPurchaseDialog((Activity) YouTubeSettingsDialog.this.context);
                        } else if (which > 3 && YouTubeSettingsDialog.this.getLatencyMode() == LatencyMode.LATENCY_ULTRA_LOW) {
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(YouTubeSettingsDialog.this.context, R.style.AppCompatAlertDialogStyle);
                            String warning = UiUtils.getString(R.string.select_resolution_latency_notification, YouTubeSettingsDialog.this.context);
                            builder2.setMessage(warning);
                            String ok = UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context);
                            builder2.setNegativeButton(ok, new DialogInterface.OnClickListener() {
                                @Override // android.content.DialogInterface.OnClickListener
                                public void onClick(DialogInterface dialog2, int which2) {
                                    dialog2.dismiss();
                                }
                            });
                            builder2.show();
                        } else {
                            YouTubeSettingsDialog.this.resolutionText.setText(YouTubeSettingsDialog.this.comboResolution[which]);
                            // Takes the height from the label by dropping its last character:
                            // "1080p" has length 5, substring(0, 4) gives "1080", and that parses
                            // to 1080. Labels must therefore be digits followed by one character.
                            int resolution = Integer.parseInt(YouTubeSettingsDialog.this.comboResolution[which].substring(0, YouTubeSettingsDialog.this.comboResolution[which].length() - 1));
                            LogUtils.logDebug(TAG, "onClick: change resolution " + resolution);
                            if (resolution != PreferenceHelper.getInt("video_resolution_height", 480)) {
                                PreferenceHelper.putInt("video_resolution_height", resolution);
                                // A new height needs a new stream, so the known stream id is
                                // dropped, and the next update path creates a stream instead of
                                // checking the old one.
                                YouTubeSettingsDialog.this.streamId = "";
                            }
                            YouTubeSettingsDialog.this.updateResolutionIcon(which);
                        }
                        // Runs after each of the three branches, so the picker always closes on a
                        // tap.
                        dialog.dismiss();
                    }
                });
                String cancel = UiUtils.getString(R.string.cancel, this.context);
                builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                return;
            case R.id.img_yt_slt_privacy:
                AlertDialog.Builder builderPrivacy = new AlertDialog.Builder(this.context, R.style.AppCompatAlertDialogStyle);
                builderPrivacy.setTitle(UiUtils.getString(R.string.select_privacy, this.context));
                // The chosen index is stored at once; the change reaches YouTube only on the next
                // start click, when hasChanges reads it through getPrivacyValue.
                builderPrivacy.setSingleChoiceItems(this.comboPrivacy, PreferenceHelper.getInt("YT_PRIVACY_INDEX_SELECTION", 0), new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int which) {
                        YouTubeSettingsDialog.this.privacyText.setText(YouTubeSettingsDialog.this.comboPrivacy[which]);
                        PreferenceHelper.putInt("YT_PRIVACY_INDEX_SELECTION", which);
                        YouTubeSettingsDialog.this.updatePrivacyIcon(which);
                        dialog.dismiss();
                    }
                });
                builderPrivacy.setNegativeButton(UiUtils.getString(R.string.cancel, this.context), new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builderPrivacy.show();
                return;
            case R.id.rl_start:
                // With no known network type the user only gets a no-connection message and
                // nothing else runs.
                if (NetworkType.getNetworkType(this.context) != NetworkType.unknownType) {
                    // This must run before the empty-title check. Besides comparing, hasChanges
                    // copies the edit text into broadcastTitle and the current privacy into
                    // privacyValue. On the first click both old values are "", so any non-empty
                    // title counts as a change. A change stays pending until a broadcast carries it.
                    this.needsBroadcastUpdate = hasChanges(this.broadcastTitle, this.privacyValue) || this.needsBroadcastUpdate;
                    // Reads the title that hasChanges has just copied from the edit field, so a
                    // title of only spaces is refused as well.
                    if (this.broadcastTitle.trim().equals("")) {
                        String titleRequired = UiUtils.getString(R.string.warning_title_required, this.context);
                        UiUtils.showColoredToast(this.context, titleRequired, Color.WHITE, Toast.LENGTH_SHORT);
                        return;
                    } else if (getLatencyMode() == LatencyMode.LATENCY_ULTRA_LOW && getResolutionIndex() > 3) {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(this.context, R.style.AppCompatAlertDialogStyle);
                        builder2.setMessage(String.format(UiUtils.getString(R.string.select_resolution_latency_warning, this.context), this.comboResolution[getResolutionIndex()]));
                        String ok = UiUtils.getString(R.string.ok, this.context);
                        builder2.setNegativeButton(ok, new DialogInterface.OnClickListener() {
                            @Override // android.content.DialogInterface.OnClickListener
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder2.show();
                        return;
                    } else if (this.listener == null) {
                        String listenerWarning = UiUtils.getString(R.string.youtube_waring_listener_null, this.context);
                        UiUtils.showMessageDialog(listenerWarning, UiUtils.getString(R.string.ok, this.context), this.context);
                        // Without a listener the result could not be delivered, so the dialog
                        // closes after the warning.
                        dismiss();
                        return;
                    } else {
                        // The title is saved only after every check has passed, and updateViews
                        // shows it again on the next resume.
                        PreferenceHelper.putString("YT_BROADCAST_TITLE", this.broadcastTitle);
                        // Channel selection 0 uses the default broadcast fetched from YouTube; any
                        // other selection creates or updates a broadcast owned by this dialog.
                        if (PreferenceHelper.getInt("YT_CHANNEL_INDEX_SELECTION", 0) == 0) {
                            startFetchBroadcast(true);
                            return;
                        } else {
                            startCreateBroadcast(true);
                            return;
                        }
                    }
                } else {
                    String message = UiUtils.getString(R.string.noconnection, this.context);
                    UiUtils.showMessageDialog(message, UiUtils.getString(R.string.ok, this.context), this.context);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Copies the current title into broadcastTitle and the current privacy into privacyValue, and
     * reports whether either differs from the passed old values. With old title "" and old privacy
     * PUBLIC, a title "Live" with unchanged privacy returns true from the title alone.
     */
    private boolean hasChanges(String oldTitle, String oldPrivacy) {
        String newText = this.titleEdit.getEditableText().toString();
        this.broadcastTitle = newText;
        boolean hasChanges = false;
        if (oldTitle != null && newText != null && !oldTitle.equals(newText)) {
            hasChanges = true;
        }
        this.privacyValue = getPrivacyValue();
        if (oldPrivacy != null && this.privacyValue != null && !oldPrivacy.equals(this.privacyValue)) {
            hasChanges = true;
        }
        return hasChanges;
    }

    /**
     * Turns the stored privacy index into a Visibility string: 0 public, 1 unlisted, 2 private,
     * and any other index public.
     */
    private String getPrivacyValue() {
        String privacy;
        int selection = PreferenceHelper.getInt("YT_PRIVACY_INDEX_SELECTION", 0);
        switch (selection) {
            case 0:
                privacy = Visibility.PUBLIC.toString();
                break;
            case 1:
                privacy = Visibility.UNLISTED.toString();
                break;
            case 2:
                privacy = Visibility.PRIVATE.toString();
                break;
            default:
                privacy = Visibility.PUBLIC.toString();
                break;
        }
        return privacy;
    }

    /**
     * The category is stored per channel, under a key made of the prefix followed by the stored
     * channel id, and defaults to 0.
     */
    private int getCategoryId() {
        String id = PreferenceHelper.getString("YT_CHANNEL_ID", "");
        int categoryId = PreferenceHelper.getInt("YT_CATEGORY_ID" + id, 0);
        return categoryId;
    }

    /**
     * The latency index is also stored per channel. 0 means normal, 1 (the default) means low, 2
     * means ultra-low, and any other index falls back to low.
     */
    private LatencyMode getLatencyMode() {
        LatencyMode latencyMode;
        String id = PreferenceHelper.getString("YT_CHANNEL_ID", "");
        int latencyIndex = PreferenceHelper.getInt("YT_LATENCY_INDEX_SELECTION" + id, 1);
        switch (latencyIndex) {
            case 0:
                latencyMode = LatencyMode.LATENCY_NORMAL;
                break;
            case 1:
                latencyMode = LatencyMode.LATENCY_LOW;
                break;
            case 2:
                latencyMode = LatencyMode.LATENCY_ULTRA_LOW;
                break;
            default:
                latencyMode = LatencyMode.LATENCY_LOW;
                break;
        }
        return latencyMode;
    }

    /**
     * After the token check, a missing broadcastResult leads to a new broadcast; otherwise the
     * held broadcast goes through UpdateBroadcastTask, which sends details only when
     * needsBroadcastUpdate is set.
     */
    private void startCreateBroadcast(final boolean isStart) {
        GoogleAuthManager.getInstance().ensureValidToken(5, this.context, new GoogleAuthManager.AuthCallback() {
            @Override // com.altetia.mycasterpro.youtube.GoogleAuthManager.AuthCallback
            public void onResult(boolean result) {
                if (result) {
                    YouTubeSettingsDialog.this.youTubeService = YouTubeClient.buildYouTubeClient();
                }
                LatencyMode latencyMode = YouTubeSettingsDialog.this.getLatencyMode();
                if (YouTubeSettingsDialog.this.broadcastResult == null) {
                    YouTubeSettingsDialog.this.createBroadcastTask = new CreateBroadcastTask(YouTubeSettingsDialog.this.broadcastTitle, YouTubeSettingsDialog.this.privacyValue, latencyMode, isStart);
                    YouTubeSettingsDialog.this.createBroadcastTask.execute(new Void[0]);
                    return;
                }
                // Clears any error left by an earlier step. When nothing changed,
                // UpdateBroadcastTask hands this same object to its onPostExecute, which would
                // otherwise show the old error again.
                YouTubeSettingsDialog.this.broadcastResult.setStatus(null);
                new UpdateBroadcastTask(YouTubeSettingsDialog.this.broadcastTitle, YouTubeSettingsDialog.this.privacyValue, latencyMode, isStart).execute(new Void[0]);
            }

            @Override // com.altetia.mycasterpro.youtube.GoogleAuthManager.AuthCallback
            public void onFailure() {
                String message = UiUtils.getString(R.string.youtube_waring_login, YouTubeSettingsDialog.this.context);
                String ok = UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context);
                UiUtils.showMessageDialog(message, ok, YouTubeSettingsDialog.this.context);
            }
        });
    }

    /**
     * Posts the notice to the UI thread. Cancel only closes it, and OK opens the YouTube features
     * page in a browser with a slide transition.
     */
    private void showActiveBroadcastNotice() {
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(YouTubeSettingsDialog.this.context, R.style.AppCompatAlertDialogStyle);
                String message = UiUtils.getString(R.string.activebroadcastnotice, YouTubeSettingsDialog.this.context);
                builder.setMessage(message);
                String cancel = UiUtils.getString(R.string.cancel, YouTubeSettingsDialog.this.context);
                builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                String ok = UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context);
                builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int which) {
                        Intent browse = new Intent(Intent.ACTION_VIEW);
                        browse.setData(Uri.parse("https://www.youtube.com/features"));
                        YouTubeSettingsDialog.this.startActivity(browse);
                        ((Activity) YouTubeSettingsDialog.this.context).overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Title, privacy and latency are read before the token check, from the edit field and
     * preferences, and not from the broadcastTitle and privacyValue fields.
     */
    private void startActivateBroadcastTask() {
        String privacy = getPrivacyValue();
        String title = this.titleEdit.getEditableText().toString();
        final LatencyMode latency = getLatencyMode();
        GoogleAuthManager.getInstance().ensureValidToken(5, this.context, new GoogleAuthManager.AuthCallback() {
            @Override // com.altetia.mycasterpro.youtube.GoogleAuthManager.AuthCallback
            public void onResult(boolean result) {
                if (result) {
                    YouTubeSettingsDialog.this.youTubeService = YouTubeClient.buildYouTubeClient();
                }
                // Activates the broadcast that FetchBroadcastTask has just stored in
                // broadcastResult.
                YouTubeSettingsDialog.this.activateTask = new ActivateBroadcastTask(YouTubeSettingsDialog.this.broadcastResult, true, title, privacy, latency);
                YouTubeSettingsDialog.this.activateTask.execute(new Void[0]);
            }

            @Override // com.altetia.mycasterpro.youtube.GoogleAuthManager.AuthCallback
            public void onFailure() {
                String message = UiUtils.getString(R.string.youtube_waring_login, YouTubeSettingsDialog.this.context);
                String ok = UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context);
                UiUtils.showMessageDialog(message, ok, YouTubeSettingsDialog.this.context);
            }
        });
    }

    @Override // android.app.DialogFragment
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalStateException e) {
            LogUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Creates a broadcast with the given title, privacy and latency. On success it stores the
     * broadcast and moves on either to checking a saved stream or to creating one.
     */
    private class CreateBroadcastTask extends AsyncTask<Void, Void, YouTubeClient.BroadcastState> {
        private String description;
        private LatencyMode latencyMode;
        private String privacyValue;
        private String title;
        private boolean toClose = false;

        CreateBroadcastTask(String title, String privacyValue, LatencyMode latencyMode, boolean toClose) {
            this.title = title;
            // The description is the title followed by a fixed suffix.
            this.description = String.format("%s by myCaster Live Stream", title);
            this.privacyValue = privacyValue;
            this.toClose = toClose;
            this.latencyMode = latencyMode;
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            String message = UiUtils.getString(R.string.broadcast_creating, YouTubeSettingsDialog.this.context);
            YouTubeSettingsDialog.this.loadingDialog.setMessage(message);
            YouTubeSettingsDialog.this.loadingDialog.show();
        }

        @Override // android.os.AsyncTask
        protected YouTubeClient.BroadcastState doInBackground(Void... params) {
            return YouTubeClient.createBroadcast(YouTubeSettingsDialog.this.youTubeService, this.title, this.description, this.privacyValue, this.latencyMode);
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(YouTubeClient.BroadcastState result) {
            YouTubeSettingsDialog.this.loadingDialog.dismiss();
            // A null status means success; any other value is an ErrorType from YouTubeClient.
            if (result.getStatus() == null) {
                if (result.getBroadcast() != null) {
                    YouTubeSettingsDialog.this.broadcastId = result.getBroadcast().getId();
                }
                YouTubeSettingsDialog.this.broadcastResult = result;
                YouTubeSettingsDialog.this.needsBroadcastUpdate = false;
                // A stream id saved earlier is reused if YouTube still has it; CheckStreamTask
                // either binds it or creates a replacement.
                String presentStreamId = PreferenceHelper.getString("YT_STREAM_ID", "");
                if (!presentStreamId.isEmpty()) {
                    YouTubeSettingsDialog.this.streamId = PreferenceHelper.getString("YT_STREAM_ID", "");
                    new CheckStreamTask().execute(new Void[0]);
                    return;
                }
                YouTubeSettingsDialog.this.createStreamTask = new CreateStreamTask();
                YouTubeSettingsDialog.this.createStreamTask.execute(new Void[0]);
                // The flag is set after execute but still before the new task's onPostExecute,
                // because both callbacks run on the main thread and the next one waits until this
                // one returns.
                YouTubeSettingsDialog.this.createStreamPending.set(true);
            } else if (result.getStatus().equals(ErrorType.LIVE_STREAMING_NOT_ENABLED)) {
                YouTubeSettingsDialog.this.showActiveBroadcastNotice();
            } else {
                UiUtils.showMessageDialog(result.getStatus().toString(), UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context), YouTubeSettingsDialog.this.context);
            }
        }
    }

    /**
     * Sends new details to the held broadcast only when a change is pending, then reuses or
     * creates the stream.
     */
    private class UpdateBroadcastTask extends AsyncTask<Void, Void, YouTubeClient.BroadcastState> {
        private String description;
        private LatencyMode latencyMode;
        private String privacyValue;
        private String title;
        private boolean toClose = false;

        UpdateBroadcastTask(String title, String privacyValue, LatencyMode latencyMode, boolean toClose) {
            this.title = title;
            this.description = String.format("%s by myCaster Live Stream", title);
            this.privacyValue = privacyValue;
            this.toClose = toClose;
            this.latencyMode = latencyMode;
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            String message = UiUtils.getString(R.string.broadcast_updating, YouTubeSettingsDialog.this.context);
            YouTubeSettingsDialog.this.loadingDialog.setMessage(message);
            YouTubeSettingsDialog.this.loadingDialog.show();
        }

        @Override // android.os.AsyncTask
        protected YouTubeClient.BroadcastState doInBackground(Void... params) {
            // Without a pending change no request is made and the held state, whose status
            // startCreateBroadcast cleared, goes straight to onPostExecute.
            if (YouTubeSettingsDialog.this.needsBroadcastUpdate) {
                return YouTubeClient.updateBroadcastDetails(YouTubeSettingsDialog.this.broadcastResult, YouTubeSettingsDialog.this.youTubeService, this.title, this.description, this.privacyValue, this.latencyMode);
            }
            return YouTubeSettingsDialog.this.broadcastResult;
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(YouTubeClient.BroadcastState result) {
            YouTubeSettingsDialog.this.loadingDialog.dismiss();
            if (result.getStatus() == null) {
                YouTubeSettingsDialog.this.needsBroadcastUpdate = false;
                // An empty stream id, after a resolution change or before any stream exists, leads
                // to creating a stream; otherwise the known stream is checked.
                if (YouTubeSettingsDialog.this.streamId.isEmpty()) {
                    if (result.getBroadcast() != null) {
                        YouTubeSettingsDialog.this.broadcastId = result.getBroadcast().getId();
                    }
                    YouTubeSettingsDialog.this.broadcastResult = result;
                    YouTubeSettingsDialog.this.createStreamTask = new CreateStreamTask();
                    YouTubeSettingsDialog.this.createStreamTask.execute(new Void[0]);
                    return;
                }
                new CheckStreamTask().execute(new Void[0]);
            } else if (result.getStatus().equals(ErrorType.LIVE_STREAMING_NOT_ENABLED)) {
                YouTubeSettingsDialog.this.showActiveBroadcastNotice();
            } else {
                UiUtils.showMessageDialog(result.getStatus().toString(), UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context), YouTubeSettingsDialog.this.context);
            }
        }
    }

    /**
     * Creates a reusable live stream for the held broadcast, saves its id and RTMP URL, then binds
     * it.
     */
    private class CreateStreamTask extends AsyncTask<Void, Void, YouTubeClient.BroadcastState> {
        CreateStreamTask() {
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            String message = UiUtils.getString(R.string.youtube_stream_creating, YouTubeSettingsDialog.this.context);
            YouTubeSettingsDialog.this.loadingDialog.setMessage(message);
            YouTubeSettingsDialog.this.loadingDialog.show();
        }

        @Override // android.os.AsyncTask
        protected YouTubeClient.BroadcastState doInBackground(Void... params) {
            // Replaces the shared broadcastResult from the background thread, so the main thread
            // should not read it until onPostExecute runs.
            YouTubeSettingsDialog.this.broadcastResult = YouTubeClient.createReusableLiveStream(YouTubeSettingsDialog.this.broadcastResult, YouTubeSettingsDialog.this.youTubeService);
            if (YouTubeSettingsDialog.this.broadcastResult.getStatus() != null) {
                return YouTubeSettingsDialog.this.broadcastResult;
            }
            YouTubeSettingsDialog.this.streamId = YouTubeSettingsDialog.this.broadcastResult.getLiveStream().getId();
            // An empty id is treated as a server error, so nothing gets saved or bound with it.
            if (YouTubeSettingsDialog.this.streamId.isEmpty()) {
                LogUtils.logError(TAG, "YouTubeError empty StreamId");
                YouTubeSettingsDialog.this.broadcastResult.setStatus(ErrorType.SERVER_ERROR);
                return YouTubeSettingsDialog.this.broadcastResult;
            }
            // Both values outlive the dialog: the id lets a later session check and reuse the
            // stream, and yt_url_link keeps the ingestion URL.
            PreferenceHelper.putString("YT_STREAM_ID", YouTubeSettingsDialog.this.streamId);
            PreferenceHelper.putString("yt_url_link", YouTubeSettingsDialog.this.broadcastResult.getRtmpUrl());
            return YouTubeSettingsDialog.this.broadcastResult;
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(YouTubeClient.BroadcastState result) {
            if (result == null || result.getStatus() != null) {
                YouTubeSettingsDialog.this.loadingDialog.dismiss();
                LogUtils.logError(TAG, "YouTubeError:" + result.getStatus().name());
                String message = UiUtils.getString(R.string.youtube_warning_livestream_cannot_created, YouTubeSettingsDialog.this.context);
                String ok = UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context);
                UiUtils.showMessageDialog(message, ok, YouTubeSettingsDialog.this.context);
                // Clears the error on the held state so the next start click begins without it.
                YouTubeSettingsDialog.this.broadcastResult.setStatus(null);
                return;
            }
            YouTubeSettingsDialog.this.broadcastResult = result;
            YouTubeSettingsDialog.this.loadingDialog.dismiss();
            new BindStreamTask().execute(new Void[0]);
            // Runs only for a stream created right after a fresh broadcast, and only once, keeping
            // the id that was just saved.
            if (YouTubeSettingsDialog.this.createStreamPending.get()) {
                YouTubeSettingsDialog.this.createStreamPending.set(false);
                new DeleteStaleStreamsTask(PreferenceHelper.getString("YT_STREAM_ID", "")).execute(new Void[0]);
            }
        }
    }

    // Deletes the app's own live streams except the one that is kept.
    private class DeleteStaleStreamsTask extends AsyncTask<Void, Void, Void> {
        /**
         * The one stream id spared by the cleanup.
         */
        private String keepStreamId;

        DeleteStaleStreamsTask(String streamId) {
            this.keepStreamId = streamId;
        }

        @Override // android.os.AsyncTask
        protected Void doInBackground(Void... params) {
            // Starts with an empty page object built with 10 and passes each returned page back in
            // to get the next one.
            YouTubeClient.LiveStreamPage page = new YouTubeClient.LiveStreamPage(10);
            try {
                do {
                    page = YouTubeClient.listMyLiveStreams(YouTubeSettingsDialog.this.youTubeService, page);
                    if (page != null && page.status == null) {
                        LogUtils.logDebug(TAG, "pageToken=" + page.pageToken + ";" + page.toString());
                        // Goes through each item on a page, and skips the loop when the page is
                        // empty.
                        for (int i = 0; !page.items.isEmpty() && i < page.items.size(); i++) {
                            LiveStream item = page.items.get(i);
                            // Only streams titled exactly with the app's fixed stream name are
                            // deleted, and never the kept one; both tests are whole-string regex
                            // matches.
                            if (item != null && item.getSnippet().getTitle().matches("myCasterLiveStream") && !item.getId().matches(this.keepStreamId)) {
                                LogUtils.logDebug(TAG, "id=" + item.getId() + ";" + item.toString());
                                YouTubeClient.deleteLiveStream(YouTubeSettingsDialog.this.youTubeService, item.getId());
                            }
                        }
                    }
                } while (page.pageToken != null);
                return null;
            } catch (NullPointerException ne) {
                LogUtils.logError(TAG, Log.getStackTraceString(ne));
                return null;
            } catch (Exception e) {
                LogUtils.logError(TAG, Log.getStackTraceString(e));
                return null;
            }
        }
    }

    /**
     * Confirms that the saved stream still exists, then binds it, replaces it, or reports failure.
     */
    private class CheckStreamTask extends AsyncTask<Void, Void, YouTubeClient.BroadcastState> {
        CheckStreamTask() {
        }

        @Override // android.os.AsyncTask
        protected YouTubeClient.BroadcastState doInBackground(Void... params) {
            // Replaces the shared state with the fetch result, which holds the stream data or an
            // error status.
            YouTubeSettingsDialog.this.broadcastResult = YouTubeClient.fetchLiveStream(YouTubeSettingsDialog.this.broadcastResult, YouTubeSettingsDialog.this.youTubeService, YouTubeSettingsDialog.this.streamId);
            return YouTubeSettingsDialog.this.broadcastResult;
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(YouTubeClient.BroadcastState result) {
            YouTubeSettingsDialog.this.loadingDialog.dismiss();
            if (result != null && result.getStatus() == null) {
                // The URL is saved from the fetched state, so a reused stream also refreshes
                // yt_url_link.
                PreferenceHelper.putString("yt_url_link", YouTubeSettingsDialog.this.broadcastResult.getRtmpUrl());
                YouTubeSettingsDialog.this.broadcastResult = result;
                new BindStreamTask().execute(new Void[0]);
            } else if (YouTubeSettingsDialog.this.broadcastResult.getStatus() == ErrorType.YOUTUBE_LIVE_STREAM_NOT_FOUND) {
                YouTubeSettingsDialog.this.broadcastResult.setStatus(null);
                YouTubeSettingsDialog.this.createStreamTask = new CreateStreamTask();
                YouTubeSettingsDialog.this.createStreamTask.execute(new Void[0]);
            } else {
                String message = UiUtils.getString(R.string.youtube_warning_livestream_cannot_created, YouTubeSettingsDialog.this.context);
                String ok = UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context);
                UiUtils.showMessageDialog(message, ok, YouTubeSettingsDialog.this.context);
                YouTubeSettingsDialog.this.broadcastResult.setStatus(null);
            }
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            String message = UiUtils.getString(R.string.youtube_stream_checking, YouTubeSettingsDialog.this.context);
            YouTubeSettingsDialog.this.loadingDialog.setMessage(message);
            YouTubeSettingsDialog.this.loadingDialog.show();
        }
    }

    /**
     * Binds the broadcast in broadcastId to the stream in streamId, then hands the ready state to
     * the listener.
     */
    private class BindStreamTask extends AsyncTask<Void, Void, YouTubeClient.BroadcastState> {
        private BindStreamTask() {
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            String message = UiUtils.getString(R.string.youtube_stream_binding, YouTubeSettingsDialog.this.context);
            YouTubeSettingsDialog.this.loadingDialog.setMessage(message);
            YouTubeSettingsDialog.this.loadingDialog.show();
        }

        @Override // android.os.AsyncTask
        protected YouTubeClient.BroadcastState doInBackground(Void... params) {
            return YouTubeClient.bindBroadcast(YouTubeSettingsDialog.this.broadcastResult, YouTubeSettingsDialog.this.youTubeService, YouTubeSettingsDialog.this.broadcastId, YouTubeSettingsDialog.this.streamId);
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(YouTubeClient.BroadcastState result) {
            if (result == null || result.getStatus() != null) {
                YouTubeSettingsDialog.this.loadingDialog.dismiss();
                String message = UiUtils.getString(R.string.youtube_warning_livestream_cannot_created, YouTubeSettingsDialog.this.context);
                String ok = UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context);
                UiUtils.showMessageDialog(message, ok, YouTubeSettingsDialog.this.context);
                return;
            }
            YouTubeSettingsDialog.this.broadcastResult = result;
            // False marks that the broadcast in use is this dialog's own; the fetch-and-activate
            // path stores true.
            PreferenceHelper.putBoolean("YT_DEFAULT_CHANNEL_SELECTED", false);
            YouTubeSettingsDialog.this.loadingDialog.dismiss();
            // Status code 1 carries the ready broadcast state. The listener is known to be set,
            // since the start button checks it before any chain begins.
            YouTubeSettingsDialog.this.listener.onStreamStatus(YouTubeSettingsDialog.this.fragmentTag, 1, YouTubeSettingsDialog.this.broadcastResult);
            // The category update reads only fields, so it can run on after the dialog closes.
            new UpdateCategoryTask().execute(new Void[0]);
            YouTubeSettingsDialog.this.dismiss();
        }
    }

    /**
     * Applies the title, privacy and latency to the fetched default broadcast.
     */
    private class ActivateBroadcastTask extends AsyncTask<Void, Void, YouTubeClient.BroadcastState> {
        private LatencyMode latencyMode;
        private String privacyValue;
        private YouTubeClient.BroadcastState state;
        private String title;
        private boolean toClose = false;

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            String message = UiUtils.getString(R.string.broadcast_processing, YouTubeSettingsDialog.this.context);
            YouTubeSettingsDialog.this.loadingDialog.setMessage(message);
            YouTubeSettingsDialog.this.loadingDialog.show();
        }

        ActivateBroadcastTask(YouTubeClient.BroadcastState state, boolean toClose, String title, String privacyValue, LatencyMode latencyMode) {
            this.state = state;
            this.toClose = toClose;
            this.title = title;
            this.privacyValue = privacyValue;
            this.latencyMode = latencyMode;
        }

        @Override // android.os.AsyncTask
        protected YouTubeClient.BroadcastState doInBackground(Void... params) {
            // Sends the values captured before the token check, not the current widget contents.
            return YouTubeClient.updateBroadcastSettings(this.state, YouTubeSettingsDialog.this.youTubeService, this.title, this.privacyValue, this.latencyMode);
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(YouTubeClient.BroadcastState result) {
            if (result.getStatus() == null) {
                // True marks that the default channel's broadcast is in use, and the listener then
                // gets status code 1 with that state.
                PreferenceHelper.putBoolean("YT_DEFAULT_CHANNEL_SELECTED", true);
                YouTubeSettingsDialog.this.listener.onStreamStatus(YouTubeSettingsDialog.this.fragmentTag, 1, result);
                YouTubeSettingsDialog.this.dismiss();
                YouTubeSettingsDialog.this.loadingDialog.dismiss();
                return;
            }
            YouTubeSettingsDialog.this.loadingDialog.dismiss();
            LogUtils.logDebug(TAG, "Error string:" + result.getStatus().toString());
            String warning_connection_interrupted = UiUtils.getString(R.string.youtube_waring_connection_interrupted, YouTubeSettingsDialog.this.context);
            String ok = UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context);
            UiUtils.showMessageDialog(warning_connection_interrupted, ok, YouTubeSettingsDialog.this.context);
        }
    }

    /**
     * Looks up the channel's default broadcast and, when there is one, starts its activation.
     */
    private class FetchBroadcastTask extends AsyncTask<Void, Void, YouTubeClient.BroadcastState> {
        boolean toClose = false;

        FetchBroadcastTask(boolean toClose) {
            this.toClose = toClose;
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            String message = UiUtils.getString(R.string.broadcast_processing, YouTubeSettingsDialog.this.context);
            YouTubeSettingsDialog.this.loadingDialog.setMessage(message);
            YouTubeSettingsDialog.this.loadingDialog.show();
        }

        @Override // android.os.AsyncTask
        protected YouTubeClient.BroadcastState doInBackground(Void... params) {
            return YouTubeClient.findDefaultBroadcast(YouTubeSettingsDialog.this.youTubeService);
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(YouTubeClient.BroadcastState result) {
            if (result.getStatus() == null) {
                // A success with no broadcast means that no default broadcast is available, and
                // the user gets the channel-busy message instead of activation.
                if (result.getBroadcast() != null) {
                    YouTubeSettingsDialog.this.broadcastResult = result;
                    YouTubeSettingsDialog.this.startActivateBroadcastTask();
                } else {
                    YouTubeSettingsDialog.this.loadingDialog.dismiss();
                    String message = UiUtils.getString(R.string.youtube_warning_channel_busy, YouTubeSettingsDialog.this.context);
                    String ok = UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context);
                    UiUtils.showMessageDialog(message, ok, YouTubeSettingsDialog.this.context);
                }
            } else {
                if (result.getStatus().equals(ErrorType.LIVE_STREAMING_NOT_ENABLED)) {
                    YouTubeSettingsDialog.this.showActiveBroadcastNotice();
                } else {
                    UiUtils.showMessageDialog(result.getStatus().toString(), UiUtils.getString(R.string.ok, YouTubeSettingsDialog.this.context), YouTubeSettingsDialog.this.context);
                }
                YouTubeSettingsDialog.this.loadingDialog.dismiss();
            }
        }
    }

    /**
     * Sets the category of the bound broadcast to the stored per-channel category id; the result
     * is not checked.
     */
    private class UpdateCategoryTask extends AsyncTask<Void, Void, Void> {
        private UpdateCategoryTask() {
        }

        @Override // android.os.AsyncTask
        protected Void doInBackground(Void... params) {
            YouTubeClient.updateVideoCategory(YouTubeSettingsDialog.this.youTubeService, YouTubeSettingsDialog.this.broadcastId, YouTubeSettingsDialog.this.getCategoryId());
            return null;
        }
    }
}
