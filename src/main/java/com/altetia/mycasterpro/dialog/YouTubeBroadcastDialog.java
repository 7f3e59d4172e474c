/*
 * Shows a dialog where the user either picks an existing YouTube live broadcast from a list,
 * filtered to upcoming or active ones, or fills a short form to create a new one, then hands the
 * resulting broadcast state to a StreamStatusListener. Each resume rebuilds the list and adapter
 * through refreshUi, checks the auth token, and runs loadBroadcasts, which fetches in an AsyncTask
 * and refills the shared static list on the UI thread. Picking runs CheckStreamTask and, when
 * needed, UpdateBroadcastTask. Creating chains CreateBroadcastTask, CreateStreamTask,
 * BindStreamTask and UpdateCategoryTask, each started from the previous task's onPostExecute. The
 * fields broadcastId, streamId, liveStream and selectedBroadcast carry state between those steps,
 * and onPause cancels the broadcast and stream creation tasks.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.AppUtils;
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.altetia.mycasterpro.youtube.ErrorType;
import com.altetia.mycasterpro.youtube.GoogleAuthManager;
import com.altetia.mycasterpro.youtube.LatencyMode;
import com.altetia.mycasterpro.youtube.Visibility;
import com.altetia.mycasterpro.youtube.YouTubeClient;
import com.altetia.streamer.CameraUtils;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Results reach the caller only through StreamStatusListener.onStreamStatus. The back key sends
 * code 5 with no state, and every successful selection sends code 1 with the validated
 * BroadcastState.
 */
public class YouTubeBroadcastDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Used both as the log tag and as the fragment tag given to show(); showDialog copies it into
     * dialogTag, which every listener callback passes back.
     */
    private static final String TAG = "com.altetia.mycasterpro.d.a.h";
    /**
     * Set only in showDialog, so a fragment shown by another route reports a null tag to the
     * listener.
     */
    private String dialogTag;

    private Activity activity;
    /**
     * Built once in onCreateDialog and reused by every task for its spinner, each task swapping in
     * its own message before show(); onPause dismisses it so no spinner outlives the visible
     * dialog.
     */
    private WeakProgressDialog progressDialog;
    private StreamStatusListener listener;

    private ProgressBar loadingBar;
    private RelativeLayout selectLayout;
    private RelativeLayout createFormLayout;
    private RelativeLayout backLayout;
    private RelativeLayout broadcastStatusLayout;
    private RelativeLayout titleLayout;
    private RelativeLayout newBroadcastLayout;
    private RelativeLayout listLayout;
    /**
     * Static, so it holds the list view of the dialog created most recently; the item click
     * handler and the adapter's getView both reach it through this field to set the selection.
     */
    private static ListView broadcastListView;
    private EditText titleEditText;
    private TextView privacyView;
    private TextView resolutionView;
    private TextView commandView;
    private TextView broadcastStatusView;
    private ImageView privacyImage;
    private ImageView resolutionImage;

    /**
     * Filled by hasChanges from the title field and the stored privacy index just before a create;
     * startCreateBroadcast then passes both to CreateBroadcastTask.
     */
    private String title = "";
    private String privacyStatus = "";

    /**
     * Empty until CreateBroadcastTask gets a broadcast back; choosing an existing broadcast never
     * changes it.
     */
    private String broadcastId = "";
    /**
     * Comes from the selected broadcast's bound stream before CheckStreamTask, or from the new
     * stream in CreateStreamTask, and BindStreamTask binds broadcastId to it.
     */
    private String streamId = "";
    /**
     * False shows the broadcast list and true shows the create form; the back row, a successful
     * bind and onCreate all set it back to false.
     */
    private boolean createMode;
    private boolean hasChanges = false;

    // YouTube
    private YouTube youTubeService;
    /**
     * The BroadcastState being built or last validated. Each task reads and replaces it, and every
     * failure branch sets it to null so the next Select starts over.
     */
    private YouTubeClient.BroadcastState liveStream;
    private LiveBroadcast selectedBroadcast;
    /**
     * Row position to highlight, or -1 for none. The adapter also rewrites it whenever a row's id
     * matches selectedBroadcast, so the highlight follows that broadcast when a reload shifts the
     * rows.
     */
    private int selectedIndex = -1;
    /**
     * Static and shared with the adapter. refreshUi swaps in a new list on every resume and builds
     * the adapter on that same object, so loadBroadcasts refills, on the UI thread, what the list
     * view shows.
     */
    private static List<LiveBroadcast> broadcasts;

    /**
     * Only these two creation tasks are kept in fields, because cancelTasks needs them; the other
     * tasks are started without keeping a reference.
     */
    private CreateBroadcastTask createBroadcastTask;
    private CreateStreamTask createStreamTask;
    private BroadcastAdapter adapter;
    /**
     * The stored privacy index selects both the label in this array and, through getPrivacyValue,
     * the Visibility value sent to YouTube, so one index drives both.
     */
    private String[] privacyOptions;
    private String[] resolutionOptions;
    private String[] statusOptions;
    /**
     * 0 selects the "upcoming" filter; any other index selects "active".
     */
    private int statusIndex;

    /**
     * Sent to listBroadcastsByStatus. It also decides whether rows show a date or a live badge,
     * and whether CheckStreamTask turns on auto start.
     */
    private String lifecycleFilter = "upcoming";
    private TextView noEventView;

    /**
     * Needed before the create path can run; when it is null, Select in create mode shows a
     * warning and dismisses, while the pick path just dismisses without reporting.
     */
    public void setListener(StreamStatusListener listener) {
        this.listener = listener;
    }

    /**
     * A null manager returns without showing anything and leaves dialogTag untouched.
     */
    public void showDialog(FragmentManager fm) {
        if (fm == null) return;
        super.show(fm, TAG);
        dialogTag = TAG;
    }

    public static YouTubeBroadcastDialog newInstance() {
        return new YouTubeBroadcastDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast needs the host to be an Activity; any other Context throws ClassCastException.
        activity = (Activity)context;
    }

    @Override
    @RequiresApi(api = 21)
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        privacyOptions = getResources().getStringArray(R.array.array_video_privacy);
        resolutionOptions = getResources().getStringArray(R.array.array_resolution);
        // The resolution picker later turns a chosen label into a height by dropping its last
        // character, so "1080p" gives 1080, and getResolutionIndex searches these same labels for
        // "<height>p".
        resolutionOptions = CameraUtils.appendStandardLabels(resolutionOptions);
        statusOptions = getResources().getStringArray(R.array.array_event_status);
        // Starts on index 0, which matches the initial "upcoming" lifecycleFilter.
        statusIndex = 0;
        createMode = false;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (activity == null)
            activity = this.getActivity();
        LogUtils.logDebug(TAG, "onCreateDialog: ");

        UiUtils.applyLanguage((Context) activity);

        View layout = LayoutInflater.from(activity).inflate(R.layout.youtube_scheduledbroadcast, null);
        layout.findViewById(R.id.img_yt_slt_privacy).setOnClickListener(this);
        layout.findViewById(R.id.img_yt_slt_resolution).setOnClickListener(this);

        listLayout = layout.findViewById(R.id.rl_listView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float density = activity.getResources().getDisplayMetrics().density;
        // Screen height converted to density-independent units so the fixed row sizes below can be
        // taken off before converting back.
        int dp = (int)(displayMetrics.heightPixels/density);
        RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)listLayout.getLayoutParams();
        // screen height in dp minus the space taken by the rows above and below the list
        int reduceSize = 40 + 50 + 30;
        // The screen height in dp minus 120 dp, converted back to pixels. With heightPixels 1920
        // and density 3: 640 dp, minus 120 gives 520, times 3 gives 1560 px. A fractional density
        // such as 2.625 is applied before the cast.
        relParams.height = (int)((dp - reduceSize)*density);
        LogUtils.logDebug(TAG, "height:" + dp +", dp:" +relParams.height);

        listLayout.setLayoutParams(relParams);

        loadingBar = layout.findViewById(R.id.loading);
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.MULTIPLY);

        // Overwrites the static field with this dialog's list view.
        broadcastListView = layout.findViewById(R.id.broadcastlist);

        selectLayout = layout.findViewById(R.id.rl_select);
        selectLayout.setOnClickListener(this);

        privacyImage = layout.findViewById(R.id.img_privacy);
        resolutionImage = layout.findViewById(R.id.img_resolution);

        privacyView = layout.findViewById(R.id.tv_yt_privacy);
        resolutionView = layout.findViewById(R.id.tv_yt_resolution);

        titleEditText = layout.findViewById(R.id.edt_event_title);

        titleEditText.setImeOptions(EditorInfo.IME_ACTION_DONE); // close keyboard when meet DONE button
        broadcastStatusView = layout.findViewById(R.id.tv_broadcaststatus);
        commandView = layout.findViewById(R.id.tv_command);
        noEventView = layout.findViewById(R.id.tv_no_scheduled_event);
        titleLayout = layout.findViewById(R.id.rl_title);
        createFormLayout = layout.findViewById(R.id.rl_create_form);
        backLayout = layout.findViewById(R.id.rl_back);
        backLayout.setOnClickListener(this);

        broadcastStatusLayout = layout.findViewById(R.id.rl_broadcaststatus);
        broadcastStatusLayout.setOnClickListener(this);
        newBroadcastLayout = layout.findViewById(R.id.rl_newbroadcast);
        newBroadcastLayout.setOnClickListener(this);

        // create dialog
        Dialog dialog = new Dialog(activity, R.style.MyDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        // The back key reports code 5 with no state before closing. dismiss can throw
        // IllegalStateException once the host state is saved, so it is logged instead of crashing,
        // and returning false leaves the key to the dialog's default handling as well.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //back button
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (listener != null) {
                        listener.onStreamStatus(dialogTag, 5, null);
                    }
                    try {
                        dialog.dismiss();
                    } catch (IllegalStateException e) {
                        LogUtils.logError(TAG, Log.getStackTraceString(e));
                    }
                    return false;
                }
                return false;
            }
        });

        // create progressDialog
        progressDialog = new WeakProgressDialog(activity);
        String msg = UiUtils.getString(R.string.loading, activity);

        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setCancelable(true);

        return dialog;
    }

    /**
     * Returns early when the layout has not been inflated yet. Create mode shows the form and back
     * row and hides the title, list and no-event text; list mode reverses that.
     */
    private void updateFormVisibility() {
        if (createFormLayout == null || backLayout == null)
            return;
        if (createMode) {
            commandView.setText("Create");
            titleLayout.setVisibility(View.GONE);
            backLayout.setVisibility(View.VISIBLE);
            createFormLayout.setVisibility(View.VISIBLE);
            broadcastListView.setVisibility(View.GONE);
            noEventView.setVisibility(View.GONE);
        }
        else {
            commandView.setText("Select");

            titleLayout.setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.GONE);
            createFormLayout.setVisibility(View.GONE);
            broadcastListView.setVisibility(View.VISIBLE);
            noEventView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds state from preferences on every resume. A fresh empty list and adapter are created
     * and bound here, so earlier rows vanish until loadBroadcasts fills the new list.
     */
    private void refreshUi() {
        int privacyIndex = PreferenceHelper.getInt("YT_PRIVACY_INDEX_SELECTION", 0);
        privacyView.setText(privacyOptions[privacyIndex]);

        int resolutionIndex = getResolutionIndex();
        resolutionView.setText(resolutionOptions[resolutionIndex]);

        // The default title is formatted with the stored display name and is used only when no
        // title has been stored yet.
        String defaultTitle = String.format(UiUtils.getString(R.string.youtube_def_live_broadcast_title, activity), PreferenceHelper.getString("YT_DISPLAY_NAME", ""));
        titleEditText.setText(PreferenceHelper.getString("YT_BROADCAST_TITLE", defaultTitle));

        lifecycleFilter = "upcoming";
        broadcasts = new ArrayList<>();
        adapter = new BroadcastAdapter(activity, broadcasts);
        broadcastListView.setAdapter(adapter);
        // A row can be picked only when its lifecycle status contains "ready", "live" or "test"; a
        // substring test, so "liveStarting" passes too. A row with no status hits the caught
        // NullPointerException, keeps "", matches none, and shows the warning.
        broadcastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                LogUtils.logDebug(TAG, "position=" + position);

                String status = "";
                try {
                    status = broadcasts.get(position).getStatus().getLifeCycleStatus();
                }
                catch(NullPointerException ex)
                {
                    // pass
                }
                if (status.contains("ready") || status.contains("live") || status.contains("test") ) {
                    broadcastListView.clearChoices();
                    selectedIndex = position;
                    broadcastListView.setSelection(position);
                    adapter.notifyDataSetChanged();
                    selectedBroadcast = broadcasts.get(selectedIndex);

                    // A cached state for another broadcast is dropped so that Select checks the
                    // new one; when the id is the same, the cache stays and Select returns it
                    // without a network call.
                    if (selectedBroadcast != null && liveStream != null && liveStream.getBroadcast() != null) {
                        if (!liveStream.getBroadcast().getId().equals(selectedBroadcast.getId()))
                            liveStream = null;
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                    String message = UiUtils.getString(R.string.youtube_invalid_broadcast_warning, activity);
                    builder.setMessage(message);

                    String positive = UiUtils.getString(R.string.ok, activity);
                    builder.setNegativeButton(positive,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    // Skips showing the alert when the host activity is already finishing, where
                    // showing a window could fail.
                    if (!activity.isFinishing()) {
                        builder.show();
                    }

                }
            }
        });


        broadcastStatusView.setText(statusOptions[statusIndex]);

        updateFormVisibility();
        setPrivacyIcon(PreferenceHelper.getInt("YT_PRIVACY_INDEX_SELECTION", 0));
        setResolutionIcon(resolutionIndex);
    }

    /**
     * Builds a target such as "720p" from the stored height, default 480, and returns the first
     * label that matches it. The target holds only digits and "p", so matches() acts as an exact
     * comparison. With no match the result is 0.
     */
    private int getResolutionIndex() {

        int height = PreferenceHelper.getInt("video_resolution_height", 480);
        String target = String.format("%dp", height);

        for (int i = 0; i < resolutionOptions.length; i++) {
            if (resolutionOptions[i].matches(target))
               return i;
        }
        return 0;
    }

    @Override
    public void onPause() {
        // cancel(true) makes AsyncTask skip onPostExecute for a cancelled creation task, so the
        // create chain stops at that step rather than running on against a paused dialog.
        super.onPause();
        LogUtils.logDebug(TAG, "onPause: ");
        progressDialog.dismiss();
        cancelTasks();
    }

    private void cancelTasks() {
        if (createBroadcastTask != null)
        {
            if (!createBroadcastTask.isCancelled())
                createBroadcastTask.cancel(true);
        }
        if (createStreamTask != null)
        {
            if (!createStreamTask.isCancelled())
                createStreamTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.logDebug(TAG, "onResume: ");

        // Runs before the token check so the list and adapter exist by the time the async load
        // posts rows into them.
        refreshUi();
        GoogleAuthManager.getInstance().ensureValidToken(10, activity, new GoogleAuthManager.AuthCallback() {
            @Override
            public void onResult(boolean success) {

                youTubeService = YouTubeClient.buildYouTubeClient();
                LogUtils.logDebug(TAG, "onResume login completed");

                loadBroadcasts();
            }

            @Override
            public void onFailure() {

                LogUtils.logDebug(TAG, "onResume login failed");

                String msg = UiUtils.getString(R.string.youtube_waring_login, activity);
                String ok = UiUtils.getString(R.string.ok, activity);
                UiUtils.showMessageDialog(msg, ok, activity);

            }
        });
    }

    /**
     * Clears the visible rows at once so stale entries from the previous filter vanish, then
     * reloads with the current lifecycleFilter.
     */
    private void resetBroadcasts() {
        broadcasts.clear();
        adapter.notifyDataSetChanged();
        loadBroadcasts();
    }

    private void loadBroadcasts() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // onPreExecute and onPostExecute run on the UI thread, so the loading bar is shown
                // before the fetch and hidden after the background work, whether or not the result
                // was null.
                loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // A null result leaves the list as it was and shows no message. An empty result
                // empties it and shows the no-event text.
                List<LiveBroadcast> events = YouTubeClient.listBroadcastsByStatus(youTubeService, lifecycleFilter, "");
                if (events != null) {
                    try {
                        if (events.size()>0)
                        {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Replaced on the UI thread, where the adapter reads it, so a
                                    // later load's rows replace an earlier one's.
                                    broadcasts.clear();
                                    for (LiveBroadcast eventItem : events) {

                                        broadcasts.add(eventItem);

                                    }
                                    noEventView.setText("");
                                    adapter.notifyDataSetChanged();

                                    // Half a second after the rows are replaced, scrolls to the
                                    // selected row. The bounds check skips this when nothing is
                                    // selected or the index lies past the end of the new list.
                                    new Handler().postDelayed(
                                            new Runnable() {
                                               public void run() {
                                                    LogUtils.logDebug(TAG, "smoothScrollToPosition:" + selectedIndex);

                                                    if (selectedIndex >= 0 && selectedIndex < broadcasts.size())
                                                        broadcastListView.smoothScrollToPosition(selectedIndex);
                                                }
                                            },
                                            500);
                                }
                            });

                        }
                        else
                        {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    broadcasts.clear();
                                    adapter.notifyDataSetChanged();
                                    noEventView.setText(UiUtils.getString(R.string.youtube_warning_no_scheduled_event, activity));
                                }
                            });
                        }
                    }
                    catch (final Exception e) {
                        LogUtils.logError(TAG, Log.getStackTraceString(e));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                loadingBar.setVisibility(View.GONE);
            }
        }.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.logDebug(TAG, "onStart: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.logDebug(TAG, "onStop: ");
    }

    /**
     * Index order is public, unlisted, private, matching the stored privacy index; any other value
     * leaves the current icon in place.
     */
    private void setPrivacyIcon(int index) {
        switch (index)
        {
            case 0:
                privacyImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_public, activity));
                break;
            case 1:
                privacyImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_unlisted, activity));
                break;
            case 2:
                privacyImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_private, activity));
                break;
            default:
        }
    }

    /**
     * Icons follow the order of resolutionOptions, so index 2 shows the 720p icon. Any index above
     * 5 gets the generic HD icon.
     */
    private void setResolutionIcon(int index) {
        switch (index)
        {
            case 0:
                resolutionImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_240, activity));
                break;
            case 1:
                resolutionImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_wvga, activity));
                break;
            case 2:
                resolutionImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_720p, activity));
                break;
            case 3:
                resolutionImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_1080p, activity));
                break;
            case 4:
                resolutionImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_1440p, activity));
                break;
            case 5:
                resolutionImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_2160p, activity));
                break;
            default:
            resolutionImage.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_hd, activity));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_yt_slt_privacy: {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                String title = UiUtils.getString(R.string.select_privacy, activity);
                builder.setTitle(title);
                int index = PreferenceHelper.getInt("YT_PRIVACY_INDEX_SELECTION", 0);
                builder.setSingleChoiceItems(privacyOptions, index,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                privacyView.setText(privacyOptions[which]);
                                // The choice is saved at once; later creates read the privacy only
                                // through getPrivacyValue, not from this label.
                                PreferenceHelper.putInt("YT_PRIVACY_INDEX_SELECTION", which);

                                setPrivacyIcon(which);

                                dialog.dismiss();

                            }
                        }
                );

                String negative = UiUtils.getString(R.string.cancel, activity);
                builder.setNegativeButton(negative,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builder.show();
            }
            break;
            case R.id.img_yt_slt_resolution:
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                String title = UiUtils.getString(R.string.videoresolution, activity);
                builder.setTitle(title);
                int index = getResolutionIndex();
                builder.setSingleChoiceItems(resolutionOptions, index,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // The free edition blocks index 3 and above with a purchase
                                // prompt. Otherwise ultra-low latency blocks only indexes above 3.
                                // Example: index 4 under ultra-low latency shows the notice and
                                // keeps the old resolution, while index 3 is accepted.
                                if (AppUtils.isFreeEdition() && which >= 3) {
                                    dialog.dismiss();
                                    UiUtils.showPurchaseDialog(activity);
                                }
                                else if (which > 3 && getLatencyMode() == LatencyMode.LATENCY_ULTRA_LOW)
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                                    String message = UiUtils.getString(R.string.select_resolution_latency_notification, activity);
                                    builder.setMessage(message);

                                    String positive = UiUtils.getString(R.string.ok, activity);
                                    builder.setNegativeButton(positive,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    builder.show();
                                }else {
                                    resolutionView.setText(resolutionOptions[which]);

                                    // Drops the trailing unit character, so "1080p" becomes "1080"
                                    // and then 1080.
                                    String substr = resolutionOptions[which].substring(0, resolutionOptions[which].length() - 1);
                                    int height = Integer.parseInt(substr);
                                    LogUtils.logDebug(TAG, "onClick: change resolution " + height);

                                    int currentHeight = PreferenceHelper.getInt("video_resolution_height", 480);
                                    if (height != currentHeight) {
                                        PreferenceHelper.putInt("video_resolution_height", height);
                                        streamId = "";//cleared so the chosen resolution is used instead of the old stream
                                    }

                                    setResolutionIcon(which);
                                }

                                // Runs on every branch, so the picker closes even when the choice
                                // was refused.
                                dialog.dismiss();

                            }
                        }
                );

                String negative = UiUtils.getString(R.string.cancel, activity);
                builder.setNegativeButton(negative,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builder.show();
            }
            break;
            case R.id.rl_back:
            {
                createMode = false;
                updateFormVisibility();
            }
            break;
            case R.id.rl_broadcaststatus: {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                String title = UiUtils.getString(R.string.youtube_select_broadcast_status, activity);
                builder.setTitle(title);
                int index = statusIndex;// default value
                builder.setSingleChoiceItems(statusOptions, index,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                // Picking a different filter clears the highlight because
                                // positions from the old list no longer apply. Picking the same
                                // entry keeps it but still reloads.
                                if (statusIndex != which)
                                    selectedIndex = -1;

                                statusIndex = which;
                                broadcastStatusView.setText(statusOptions[which]);

                                if (which == 0)
                                    lifecycleFilter = "upcoming";
                                else
                                    lifecycleFilter = "active";

                                dialog.dismiss();

                                resetBroadcasts();
                            }
                        }
                );

                String negative = UiUtils.getString(R.string.cancel, activity);
                builder.setNegativeButton(negative,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builder.show();
            }
            break;
            case R.id.rl_newbroadcast:
            {
                createMode = true;
                updateFormVisibility();
            }
            break;
            case R.id.rl_select:
            {
                if (createMode) {

                    // Called for its side effect of copying the current title field and stored
                    // privacy into title and privacyStatus, which the checks below and
                    // startCreateBroadcast read.
                    hasChanges = hasChanges(title, privacyStatus);

                    // A title of only spaces counts as empty and stops the create with a toast.
                    if (title.trim().equals(""))
                    {
                        UiUtils.showColoredToast( activity, UiUtils.getString(R.string.warning_title_required, activity), Color.WHITE, Toast.LENGTH_SHORT);
                    }
                    else {
                        LatencyMode latencyMode = getLatencyMode();
                        // Same limit as the resolution picker: ultra-low latency with a resolution
                        // index above 3 is refused, and the warning names the chosen label.
                        if (latencyMode == LatencyMode.LATENCY_ULTRA_LOW && getResolutionIndex() > 3)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                            String message = String.format(UiUtils.getString(R.string.select_resolution_latency_warning, activity), resolutionOptions[getResolutionIndex()]);
                            builder.setMessage(message);

                            String positive = UiUtils.getString(R.string.ok, activity);
                            builder.setNegativeButton(positive,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            builder.show();
                        } else if (listener == null) {
                            String msg = UiUtils.getString(R.string.youtube_waring_listener_null, activity);
                            String ok = UiUtils.getString(R.string.ok, activity);
                            UiUtils.showMessageDialog(msg, ok, activity);

                            // Without a listener nothing could receive the result, so the dialog
                            // warns and closes without creating anything.
                            dismiss();
                        } else {
                            PreferenceHelper.putString("YT_BROADCAST_TITLE", title);
                            startCreateBroadcast(true);
                        }
                    }
                }
                else
                {
                    // A state cached by an earlier check or bind is returned at once with code 1 and
                    // no network call; a failed step drops it.
                    if (liveStream != null) {
                        int resultCode = 1;
                        if (listener != null)
                            listener.onStreamStatus(dialogTag, resultCode, liveStream);
                        dismiss();
                    }
                    else if (selectedBroadcast != null)
                    {
                        // The broadcast's bound stream id feeds CheckStreamTask, and a new state
                        // holding only the broadcast is cached first so the task can fill in the
                        // stream.
                        streamId = selectedBroadcast.getContentDetails().getBoundStreamId();

                        liveStream = new YouTubeClient.BroadcastState();
                        liveStream.setBroadcast(selectedBroadcast);

                        GoogleAuthManager.getInstance().ensureValidToken(5, activity, new GoogleAuthManager.AuthCallback() {
                            @Override
                            public void onResult(boolean success) {

                                // On a false flag the previous client is kept and the check still
                                // runs.
                                youTubeService = success ? YouTubeClient.buildYouTubeClient() : youTubeService;
                                new CheckStreamTask().execute();
                            }

                            @Override
                            public void onFailure() {
                                // Drops the half-built state so that the next Select starts again
                                // from the selected broadcast.
                                liveStream = null;
                                String msg = UiUtils.getString(R.string.youtube_waring_login, activity);
                                String ok = UiUtils.getString(R.string.ok, activity);
                                UiUtils.showMessageDialog(msg, ok, activity);
                            }
                        });
                    }
                    else
                    {
                        String msg = UiUtils.getString(R.string.youtube_unselected_broadcast_warning, activity);
                        String ok  = UiUtils.getString(R.string.ok, activity);
                        UiUtils.showMessageDialog(msg, ok, activity);
                    }

                }


            }
            break;
            default:
        }
    }

    /**
     * Compares the passed-in previous values with the current field text and stored privacy, and
     * also overwrites title and privacyStatus. Example: previous title "" and field text "Morning
     * show" set the flag to true. A null on either side skips that comparison.
     */
    private boolean hasChanges(String oldTitle, String oldPrivacyStatus) {
        hasChanges = false;

        Editable text = titleEditText.getEditableText();
        title = text.toString();
        if (oldTitle != null && title != null) {
            if (!oldTitle.equals(title))
                hasChanges = true;
        }
        privacyStatus = getPrivacyValue();
        if (oldPrivacyStatus != null && privacyStatus != null) {
            if (!oldPrivacyStatus.equals(privacyStatus) )
                hasChanges = true;
        }

        return hasChanges;
    }

    /**
     * The stored privacy index is used directly as a position in Visibility.values(), so it has to
     * lie within that enum's range or the lookup throws.
     */
    private String getPrivacyValue() {
        return Visibility.values()[PreferenceHelper.getInt("YT_PRIVACY_INDEX_SELECTION", 0)].toString();
    }

    private int getCategoryId()
    {
        int categoryId = 0;
        String channelId = PreferenceHelper.getString("YT_CHANNEL_ID", "");

        // The key is suffixed with the stored channel id, so each channel keeps its own category;
        // with none stored the result is 0.
        categoryId = PreferenceHelper.getInt("YT_CATEGORY_ID" + channelId, categoryId);
        return categoryId;
    }

    private LatencyMode getLatencyMode() {
        LatencyMode latencyMode;

        // Stored per channel like the category. A missing value defaults to 1, and any index
        // outside 0 to 2 also maps to low latency.
        int index = PreferenceHelper.getInt("YT_LATENCY_INDEX_SELECTION" + PreferenceHelper.getString("YT_CHANNEL_ID", ""), 1);//low latency
        switch (index)
        {
            case 0:
                latencyMode = LatencyMode.LATENCY_NORMAL;
                break;
            case 1:
                latencyMode = LatencyMode.LATENCY_LOW;
                break;
            case  2:
                latencyMode = LatencyMode.LATENCY_ULTRA_LOW;
                break;
            default:
                latencyMode = LatencyMode.LATENCY_LOW;
                break;
        }
        return latencyMode;
    }

    /**
     * Creating runs as a chain of tasks, each started from the previous one's onPostExecute:
     * CreateBroadcastTask, then CreateStreamTask, then BindStreamTask, then UpdateCategoryTask plus
     * a list reload. A failure at any step shows a message and ends the chain.
     */
    private void startCreateBroadcast(final boolean startAfterCreate) {
        GoogleAuthManager.getInstance().ensureValidToken(5, activity, new GoogleAuthManager.AuthCallback() {
            @Override
            public void onResult(boolean success) {

                // A false flag keeps the existing client, and the chain still starts.
                youTubeService = success ? YouTubeClient.buildYouTubeClient() : youTubeService;
                LatencyMode latencyMode = getLatencyMode();
                // Holds the task in its field so cancelTasks can stop it on pause.
                createBroadcastTask = new CreateBroadcastTask(title, privacyStatus, latencyMode, startAfterCreate);
                createBroadcastTask.execute();

            }

            @Override
            public void onFailure() {
                String msg = UiUtils.getString(R.string.youtube_waring_login, activity);
                String ok = UiUtils.getString(R.string.ok, activity);
                UiUtils.showMessageDialog(msg, ok, activity);
            }
        });

    }

    private void showActiveBroadcastNotice() {
        // Posted to the UI thread so that callers on any thread can use it. OK opens a YouTube web
        // page with ACTION_VIEW and slides in with the app's transition; Cancel only closes the
        // alert.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                String message = UiUtils.getString(R.string.activebroadcastnotice, activity);
                builder.setMessage(message);

                String negative = UiUtils.getString(R.string.cancel, activity);
                builder.setNegativeButton(negative,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });


                String positive = UiUtils.getString(R.string.ok, activity);
                builder.setPositiveButton(positive,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://www.youtube.com/features"));
                                startActivity(intent);
                                activity.overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
                                dialog.dismiss();
                            }
                        });

                builder.show();
            }
        });
    }
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalStateException e) {
            LogUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Fire and forget: sets the category of the broadcastId video to the per-channel category and
     * ignores the result.
     */
    private class UpdateCategoryTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            YouTubeClient.updateVideoCategory(youTubeService, broadcastId, getCategoryId());
            return null;
        }
    }

    /**
     * Binds broadcastId to streamId. On success the dialog stays open in list mode with liveStream
     * cached, so the next Select returns it at once with code 1 unless a different row is picked
     * first.
     */
    private class BindStreamTask extends AsyncTask<Void, Void, YouTubeClient.BroadcastState> {


        protected void onPreExecute() {
            super.onPreExecute();

            String msg = UiUtils.getString(R.string.youtube_stream_binding, activity);
            progressDialog.setMessage(msg);
            progressDialog.show();

        }

        protected YouTubeClient.BroadcastState doInBackground(Void... params) {

            return YouTubeClient.bindBroadcast(liveStream, youTubeService, broadcastId, streamId);
        }

        protected void onPostExecute(final YouTubeClient.BroadcastState livestreamInfo) {

            // In a BroadcastState, getStatus() carries the ErrorType of the last call, and
            // null means the call succeeded. Every task below branches on that, so a null state
            // object and a non-null error are two different failures.
            if (livestreamInfo != null && livestreamInfo.getStatus() == null) {
                liveStream = livestreamInfo;

                progressDialog.dismiss();
                new UpdateCategoryTask().execute();

                // update UI list
                selectedBroadcast = liveStream.getBroadcast();
                createMode = false;
                updateFormVisibility();
                // Reset so the stale position is not highlighted; getView sets it again from
                // selectedBroadcast.
                selectedIndex = -1;

                resetBroadcasts();

            }else {
                progressDialog.dismiss();
                String msg = UiUtils.getString(R.string.youtube_warning_livestream_cannot_created, activity);
                UiUtils.showMessageDialog(msg, UiUtils.getString(R.string.ok, activity), activity);
                liveStream = null;
            }
        }

    }

    /**
     * Second step of the create chain: creates a stream against the cached state and records its
     * id in streamId for BindStreamTask.
     */
    private class CreateStreamTask extends AsyncTask<Void, Void, YouTubeClient.BroadcastState> {

        protected void onPreExecute() {
            super.onPreExecute();

            String msg = UiUtils.getString(R.string.youtube_stream_creating, activity);
            progressDialog.setMessage(msg);
            progressDialog.show();

        }

        protected YouTubeClient.BroadcastState doInBackground(Void... params) {

            // Replaces liveStream from the background thread; an error status returns at once and
            // skips reading the stream id.
            liveStream = YouTubeClient.createLiveStream(liveStream, youTubeService);
            if (liveStream.getStatus() != null)
                return liveStream;

            String rtmpStreamId = liveStream.getLiveStream().getId();
            streamId = rtmpStreamId;
            // An empty stream id is treated as a server error so onPostExecute takes the failure
            // branch.
            if (streamId.isEmpty()) {
                LogUtils.logError(TAG, "YouTubeError empty StreamId");
                liveStream.setStatus(ErrorType.SERVER_ERROR);
                return liveStream;
            }

            return liveStream;
        }

        protected void onPostExecute(final YouTubeClient.BroadcastState eventInfo) {

            if (eventInfo != null && eventInfo.getStatus() == null) {
                liveStream = eventInfo;
                progressDialog.dismiss();

                new BindStreamTask().execute();

            }else {
                progressDialog.dismiss();
                LogUtils.logError(TAG, "YouTubeError:" + eventInfo.getStatus().name());
                String msg = UiUtils.getString(R.string.youtube_warning_livestream_cannot_created, activity);
                UiUtils.showMessageDialog(msg, UiUtils.getString(R.string.ok, activity), activity);

                liveStream = null;
            }
        }

    }

    /**
     * Validates the stream bound to the picked broadcast before it is reported.
     */
    private class CheckStreamTask extends AsyncTask<Void, Void, YouTubeClient.BroadcastState> {

        protected void onPreExecute() {
            super.onPreExecute();

            String msg = UiUtils.getString(R.string.youtube_stream_checking, activity);
            progressDialog.setMessage(msg);
            progressDialog.show();

        }

        protected YouTubeClient.BroadcastState doInBackground(Void... params) {

            return YouTubeClient.fetchLiveStream(liveStream, youTubeService, streamId);
        }

        protected void onPostExecute(final YouTubeClient.BroadcastState livestreamInfo) {

            progressDialog.dismiss();

            boolean isValid = false;
            if (livestreamInfo != null) {
                // Valid only when the fetch carried no error and the stream's CDN resolution is
                // "variable"; any other resolution shows the invalid-stream warning and drops the
                // cache.
                isValid = livestreamInfo.getStatus() == null && livestreamInfo.getLiveStream().getCdn().getResolution().equals("variable");
            }

            if (isValid) {
                liveStream = livestreamInfo;

                // The stream's RTMP URL is stored under "yt_url_link" before the listener hears of
                // it.
                PreferenceHelper.putString("yt_url_link", liveStream.getRtmpUrl());
                //need reset autoStart
                if (lifecycleFilter.equals("upcoming") && !liveStream.getBroadcast().getContentDetails().getEnableAutoStart())
                    new UpdateBroadcastTask(true).execute();
                else {
                    if (listener != null)
                        listener.onStreamStatus(dialogTag, 1, liveStream);
                    dismiss();
                }

            }else {
                String msg = UiUtils.getString(R.string.youtube_warning_livestream_invalid, activity);
                UiUtils.showMessageDialog(msg, UiUtils.getString(R.string.ok, activity), activity);

                liveStream = null;
            }
        }

    }

    /**
     * Changes the cached broadcast's auto-start setting and, on success, reports code 1 and closes
     * the dialog.
     */
    private class UpdateBroadcastTask extends AsyncTask<Void, Void, YouTubeClient.BroadcastState> {

        private boolean autoStart = false;
        private UpdateBroadcastTask(boolean autoStart) {
            this.autoStart = autoStart;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            String msg = UiUtils.getString(R.string.broadcast_updating, activity);
            progressDialog.setMessage(msg);
            progressDialog.show();

        }

        protected YouTubeClient.BroadcastState doInBackground(Void... params) {

            return YouTubeClient.setAutoStart(liveStream,youTubeService, autoStart);
        }

        protected void onPostExecute(YouTubeClient.BroadcastState eventInfo) {
            progressDialog.dismiss();

            if (eventInfo.getStatus() == null)
            {
                liveStream = eventInfo;

                if (listener != null)
                    listener.onStreamStatus(dialogTag, 1, liveStream);
                dismiss();
            }
            else
            {
                // LIVE_STREAMING_NOT_ENABLED opens the notice with a link to YouTube; any other
                // error is shown by its enum name, and the cache is cleared either way.
                if (eventInfo.getStatus().equals(ErrorType.LIVE_STREAMING_NOT_ENABLED))
                    showActiveBroadcastNotice();
                else
                    UiUtils.showMessageDialog(eventInfo.getStatus().toString(), UiUtils.getString(R.string.ok, activity), activity);
                liveStream = null;
            }
        }
    }

    /**
     * First step of the create chain; the description is built from the title, so "Morning show"
     * yields "Morning show by" followed by the fixed suffix.
     */
    private class CreateBroadcastTask extends AsyncTask<Void, Void, YouTubeClient.BroadcastState> {

        private String title;
        private String description;
        private String privacy;

        private LatencyMode latencyMode;

        private boolean startAfterCreate = false;

        private CreateBroadcastTask(String title, String privacy, LatencyMode latency, boolean startAfterCreate) {
            this.title = title;
            this.description = String.format("%s by myCaster Live Stream", title);
            this.privacy = privacy;
            this.startAfterCreate = startAfterCreate;
            this.latencyMode = latency;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            String msg = UiUtils.getString(R.string.broadcast_creating, activity);
            progressDialog.setMessage(msg);
            progressDialog.show();

        }

        protected YouTubeClient.BroadcastState doInBackground(Void... params) {

            return YouTubeClient.createBroadcast(youTubeService, title, description, privacy, latencyMode);
        }

        protected void onPostExecute(YouTubeClient.BroadcastState eventInfo) {
            progressDialog.dismiss();

            if (eventInfo.getStatus() == null) {
                // broadcastId is set only when a broadcast came back. BindStreamTask and
                // UpdateCategoryTask both read it.
                if (eventInfo.getBroadcast() != null)
                    broadcastId = eventInfo.getBroadcast().getId();
                liveStream = eventInfo;
                createStreamTask = new CreateStreamTask();
                // Kept in its field so onPause can cancel it.
                createStreamTask.execute();
            }else {
                if (eventInfo.getStatus().equals(ErrorType.LIVE_STREAMING_NOT_ENABLED))
                    showActiveBroadcastNotice();
                else

                    UiUtils.showMessageDialog(eventInfo.getStatus().toString(), UiUtils.getString(R.string.ok, activity), activity);
            }
        }

    }

    /**
     * Works on the same list object as the static broadcasts field, so clearing or filling that
     * field's list and calling notifyDataSetChanged is enough to redraw the rows. Item ids are the
     * positions.
     */
    public class BroadcastAdapter extends BaseAdapter {

        private WeakReference<LayoutInflater> viewInflater;
        private List<LiveBroadcast> broadcasts;
        private Context context;

        public BroadcastAdapter(Context aContext, List<LiveBroadcast> broadcasts) {
            viewInflater = new WeakReference<>(LayoutInflater.from(aContext));
            this.broadcasts = broadcasts;
            this.context = aContext;
        }

        @Override
        public int getCount() {
            return broadcasts.size();
        }

        @Override
        public Object getItem(int position) {
            return broadcasts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            BroadcastViewHolder holder;
            // Inflates and caches child views only for new rows; recycled rows reuse the holder
            // stored in the tag.
            if (view == null) {

                view = viewInflater.get().inflate(R.layout.lv_youtube_livebroadcast_view, null);
                holder = new BroadcastViewHolder();

                holder.titleView = view.findViewById(R.id.tv_broadcastname);
                holder.dateView = view.findViewById(R.id.tv_date);

                holder.privacyIcon = view.findViewById(R.id.img_privacy);
               // set tag
                view.setTag(holder);

            } else {

                holder = (BroadcastViewHolder) view.getTag();
            }

            final LiveBroadcast broadcast = broadcasts.get(position);

            // Keeps the highlight tied to the broadcast id rather than to a position: if the
            // selected broadcast moves from row 2 to row 0 after a reload, drawing row 0 sets
            // selectedIndex to 0.
            if (selectedBroadcast != null && selectedBroadcast.getId().equals(broadcast.getId())) {

                broadcastListView.setSelection(position);
                selectedIndex = position;
            }

            if (position == selectedIndex)
            {
                int textColor = Color.BLACK;
                view.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                holder.titleView.setTextColor(textColor);

                holder.dateView.setTextColor(textColor);
                holder.privacyIcon.setBackground(activity.getDrawable(R.drawable.shape_youtube_privacy_circle));
            }
            else
            {
                int backgroundColor = Color.TRANSPARENT;

                view.setBackgroundColor(backgroundColor);

                int textColor = Color.parseColor("#FFEEEEEE");
                holder.titleView.setTextColor(textColor);

                holder.dateView.setTextColor(textColor);
                holder.privacyIcon.setBackground(null);

            }

            holder.titleView.setText(broadcast.getSnippet().getTitle());

            // Recycled rows may carry the live badge or a date, so both branches set the text,
            // padding and background every time.
            if (lifecycleFilter.equals("active"))
            {
                holder.dateView.setText("LIVE NOW");
                holder.dateView.setTextColor(Color.parseColor("#FFb91f1f"));
                holder.dateView.setPaddingRelative(15, 0, 15, 0);
                Drawable bg = activity.getDrawable(R.drawable.shape_youtube_live_now_red);
                holder.dateView.setBackground(bg);
            }
            else {
                // The scheduled start, in epoch milliseconds, is formatted in the device's default
                // time zone and locale.
                long millis = broadcast.getSnippet().getScheduledStartTime().getValue();

                // 12-hour hours with an AM/PM marker, so an evening start reads like
                // "06:30:00 PM".
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd 'at' hh:mm:ss aaa", Locale.getDefault());
                formatter.setTimeZone(TimeZone.getDefault());
                String dateString = formatter.format(millis);

                holder.dateView.setText(dateString);
                holder.dateView.setPaddingRelative(0, 0, 0, 0);
                holder.dateView.setBackground(null);
            }

            // Chooses the icon from the broadcast's privacy string; any other value leaves
            // whatever image the reused view already had.
            switch (broadcast.getStatus().getPrivacyStatus())
            {
                case "public":
                    holder.privacyIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_public, activity));
                    break;
                case "unlisted":
                    holder.privacyIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_unlisted, activity));
                    break;
                case "private":
                    holder.privacyIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_private, activity));
                    break;
                default:
            }

            return view;
        }

        /**
         * Holds the row's child views so getView skips findViewById on recycled rows.
         */
        class BroadcastViewHolder {
            TextView titleView;
            TextView dateView;
            ImageView privacyIcon;
        }
    }
}
