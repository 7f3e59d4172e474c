/*
 * Collects a title, a privacy choice and a video resolution, then creates a Facebook live video
 * through the Graph API. onCreate loads the option arrays and onCreateDialog builds the views and
 * a progress dialog. restoreSettings, called from onResume, fills those views from
 * PreferenceHelper, so it depends on both earlier steps. The pickers save each choice to
 * preferences immediately. The Start row checks the network and the title, then startLiveVideo
 * posts to the user's live_videos path. Its callback stores the stream URL in RtmpStreamer's
 * config and reports code 1 to FacebookLiveListener; the back key reports code 5.
 */
package com.altetia.mycasterpro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.NetworkType;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.altetia.mycasterpro.youtube.FacebookClient;
import com.altetia.mycasterpro.youtube.PrivacyLevel;
import com.altetia.streamer.RtmpStreamer;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.GraphRequestBatch;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLiveDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The same string serves as the fragment tag in showDialog and as the log tag.
     */
    private static final String TAG_NAME = "com.altetia.mycasterpro.d.a.b";
    /**
     * This is the Graph API parameter name for the video title.
     */
    private static String TITLE_KEY = "title";

    protected FacebookLiveListener listener;
    protected String showTag;

    /**
     * Filled in onCreate; picker positions and saved indexes are positions into these arrays.
     */
    private String[] privacyOptions;
    private String[] resolutionOptions;

    private ImageView privacyIcon;
    private ImageView resolutionIcon;
    private TextView privacyText;
    private TextView resolutionText;
    private EditText titleEdit;
    /**
     * Created in onCreateDialog and shown only while the Graph request runs; onPause also
     * dismisses it.
     */
    private WeakProgressDialog progressDialog;
    private RelativeLayout startLayout;

    /**
     * Stays null until the Graph request callback sets it. The batch callback treats null as "no
     * usable response", and the back key passes whatever value it holds at that moment.
     */
    private FacebookClient.BroadcastInfo liveVideo;

    public FacebookLiveDialog() {
        // Empty constructor required for DialogFragment
    }

    public static FacebookLiveDialog newInstance() {
        return new FacebookLiveDialog();
    }

    public void setListener(FacebookLiveListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike show(tag), this always uses TAG_NAME, so the listener always receives the same tag.
     */
    public void showDialog(FragmentManager fragmentManager) {
        if (fragmentManager == null) return;
        super.show(fragmentManager, TAG_NAME);
        this.showTag = TAG_NAME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These arrays are loaded before onCreateDialog and onResume, which both index into them.
        privacyOptions = getResources().getStringArray(R.array.array_facebook_video_privacy);
        resolutionOptions = getResources().getStringArray(R.array.array_resolution);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LogUtils.logDebug(TAG_NAME, "onCreateDialog: ");

        UiUtils.applyLanguage(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.setting_facebook, null);

        view.findViewById(R.id.img_yt_slt_privacy).setOnClickListener(this);
        view.findViewById(R.id.img_yt_slt_resolution).setOnClickListener(this);
        startLayout = view.findViewById(R.id.rl_start);
        startLayout.setOnClickListener(this);

        privacyIcon = view.findViewById(R.id.img_privacy);
        resolutionIcon = view.findViewById(R.id.img_resolution);

        privacyText = view.findViewById(R.id.tv_yt_privacy);
        resolutionText = view.findViewById(R.id.tv_yt_resolution);

        // With a UVC source the resolution row is hidden, so the user cannot change the stored
        // height here; restoreSettings still fills the hidden views.
        if(RtmpStreamer.getInstance().isUvcSource()){
            RelativeLayout resoLayout = view.findViewById(R.id.rl_resolution);
            resoLayout.setVisibility(View.GONE);
        }

        titleEdit = view.findViewById(R.id.edt_event_title);
        titleEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {

                    // The back key reports code 5 even when no video was created, in which case
                    // liveVideo is null. Returning false lets the dialog's normal key handling run
                    // as well.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back key reports event code 5 to the listener
                        if(listener != null){
                            listener.onLiveEvent(showTag, 5, liveVideo);
                        }
                        dialog.dismiss();
                    }
                    return false;
                }
            });

        // The progress dialog is not cancelable, so the back key cannot remove it while a request
        // is pending; it closes only through the dismiss calls in the callbacks and onPause.
        progressDialog = new WeakProgressDialog(getActivity());
        progressDialog.setMessage(UiUtils.getString(R.string.loading, getActivity()));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on every resume. Saved picker choices reappear, and the title field is reset from
     * FB_BROADCAST_TITLE, which replaces any text typed but not yet sent.
     */
    private void restoreSettings() {
        //restore settings
        privacyText.setText(privacyOptions[PreferenceHelper.getInt("FB_PRIVACY_INDEX_SELECTION", 0)]);

        // Get the saved video height, ex 720, and find corresponding string.
        int indx = findResolutionIndex();
        resolutionText.setText(resolutionOptions[indx]);

        // When no title has been saved, the localized default template is filled with the stored
        // Facebook display name.
        String title = PreferenceHelper.getString("FB_BROADCAST_TITLE",
                String.format(UiUtils.getString(R.string.youtube_def_live_broadcast_title, getActivity()), PreferenceHelper.getString("FB_DISPLAY_NAME", "")));
        titleEdit.setText(title);

        updatePrivacyIcon(PreferenceHelper.getInt("FB_PRIVACY_INDEX_SELECTION", 0));
        updateResolutionIcon(indx);
    }

    /**
     * The index is found by substring match rather than by a stored index. For example, a stored
     * height of 720 selects the first option whose text contains "720". If no option matches,
     * index 0 is returned.
     */
    private int findResolutionIndex() {
        int height = PreferenceHelper.getInt("video_resolution_height", 480);

        // Find corresponding string, eg "720p" and find index of that string in resolutionOptions
        for(int i=0; i<resolutionOptions.length; i++) {
            if (resolutionOptions[i].contains(String.valueOf(height)))
                return i;
        }

        return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // WeakProgressDialog skips this call when its activity is gone, so pausing after the
        // activity is destroyed does not throw.
        progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.logDebug(TAG_NAME, "onStart: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.logDebug(TAG_NAME, "onStop: ");
    }

    /**
     * Only indexes 0 to 2 have icons; any other index leaves the current icon in place.
     */
    private void updatePrivacyIcon(int indx) {
        switch (indx) {
            case 0:
                privacyIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_public, getActivity()));
                break;
            case 1:
                privacyIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_unlisted, getActivity()));
                break;
            case 2:
                privacyIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_private, getActivity()));
                break;
        }
    }

    /**
     * This switch takes the picker position, not the height in pixels. An index above 2 leaves the
     * icon unchanged.
     */
    private void updateResolutionIcon(int indx) {
        switch (indx) {
            case 0:
                resolutionIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_240, getActivity()));
                break;
            case 1:
                resolutionIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_wvga, getActivity()));
                break;
            case 2:
                resolutionIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_720p, getActivity()));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.img_yt_slt_privacy:
                AlertDialog.Builder privacySelector = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                privacySelector.setTitle(UiUtils.getString(R.string.select_privacy, getActivity()));
                privacySelector.setSingleChoiceItems(privacyOptions, PreferenceHelper.getInt("FB_PRIVACY_INDEX_SELECTION", 0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        privacyText.setText(privacyOptions[which]);
                        // The picker position is stored as is, so privacyOptions, the icon switch
                        // and PrivacyLevel must all list the same choices in the same order.
                        PreferenceHelper.putInt("FB_PRIVACY_INDEX_SELECTION", which);
                        updatePrivacyIcon(which);
                        dialog.dismiss();
                    }
                });
                privacySelector.setNegativeButton(UiUtils.getString(R.string.cancel, getActivity()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //cancel
                            dialog.dismiss();
                        }
                });
                privacySelector.show();
                break;

            case R.id.img_yt_slt_resolution:
                AlertDialog.Builder resolutionSelector = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                resolutionSelector.setTitle(UiUtils.getString(R.string.videoresolution, getActivity()));
                // The preselected row comes from the stored height, so it matches what
                // restoreSettings showed.
                resolutionSelector.setSingleChoiceItems(resolutionOptions, findResolutionIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        resolutionText.setText(resolutionOptions[which]);

                        // Find selected height, eg 720, from string 720p
                        int height = Integer.parseInt(resolutionOptions[which].substring(0, resolutionOptions[which].length() - 1));
                        // The parse above drops only the last character, so "720p" becomes 720.
                        // Every resolution option must therefore be digits followed by exactly one
                        // suffix character, or parseInt throws.
                        LogUtils.logDebug(TAG_NAME, "onClick: change resolution " + height);
                        PreferenceHelper.putInt("video_resolution_height", height);
                        // The stored preference is the height, while the icon uses the list
                        // position.
                        updateResolutionIcon(which);
                        dialog.dismiss();
                    }
                });
                resolutionSelector.setNegativeButton(UiUtils.getString(R.string.cancel, getActivity()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //cancel
                            dialog.dismiss();
                        }
                });
                resolutionSelector.show();
                break;

            case R.id.rl_start:
                // create the Facebook live video
                if (NetworkType.getNetworkType(getActivity()) == NetworkType.unknownType) {
                    // The unknown network type is taken to mean no connection; the user gets a
                    // message and no request is sent.
                    UiUtils.showMessageDialog(UiUtils.getString(R.string.noconnection, getActivity()), UiUtils.getString(R.string.ok, getActivity()), getActivity());
                    return;
                }

                // Titles that are blank or contain only whitespace are refused with a toast before
                // any request is built.
                if (titleEdit.getEditableText().toString().trim().equals("")) {
                    UiUtils.showColoredToast(getActivity(), UiUtils.getString(R.string.warning_title_required, getActivity()), Color.BLACK, Toast.LENGTH_SHORT);
                    return;
                }

                boolean privacyPublic = true;
                startLiveVideo(privacyPublic);

                break;
        }
    }

    /**
     * Returns the PrivacyLevel constant's toString, which becomes the "value" field of the privacy
     * JSON. For example, a saved index of 0 maps to the enum's first constant.
     */
    private String privacyName(){
        int index = PreferenceHelper.getInt("FB_PRIVACY_INDEX_SELECTION", 0);
        // The saved index is used as an ordinal into PrivacyLevel, so an index beyond the
        // enum's length throws.
        PrivacyLevel privacy = PrivacyLevel.values()[index];
        return privacy.toString();
    }

    private void startLiveVideo(boolean privacyPublic) {
        // When isTokenExpiringWithin(5) is true, no request is built and the session-expired message is shown
        // instead.
        if (!FacebookClient.isTokenExpiringWithin(5))
        {
            final Bundle bundle = new Bundle();

            String title = titleEdit.getEditableText().toString();
            if (title.isEmpty()) {
                title = PreferenceHelper.getString("FB_BROADCAST_TITLE",
                        String.format(UiUtils.getString(R.string.youtube_def_live_broadcast_title, getActivity()), PreferenceHelper.getString("FB_DISPLAY_NAME", "")));
            }

            // The title is saved before the request is sent, so it is restored next time even if
            // creation fails.
            PreferenceHelper.putString("FB_BROADCAST_TITLE", title);

            bundle.putString(TITLE_KEY, title);
            // The description is derived from the title, so the two always change together.
            bundle.putString("description", String.format("%s by myCaster Live Stream", title));

            // This produces a parameter such as {"value":"<name>"}. If put throws, the empty
            // object "{}" is sent instead.
            JSONObject privacy = new JSONObject();
            try {
                privacy.put("value", privacyName());
            }
            catch (JSONException e) {
                // Ignored
            }
            bundle.putString("privacy", privacy.toString());

            // A batch wraps the single request so that it can carry a timeout and a completion
            // callback separate from the request's own callback.
            GraphRequestBatch requestRunner=new GraphRequestBatch();
            // The request path uses the current access token's user id, so a current token must
            // exist at this point.
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                    String.format("/%s/live_videos", AccessToken.getCurrentAccessToken().getUserId()),
                    bundle,
                    HttpMethod.POST,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            // On a Graph error, liveVideo is given empty id and URL and the error
                            // text. The batch callback then shows that text in an alert.
                            if(response != null && response.getError() != null) {
                                liveVideo = new FacebookClient.BroadcastInfo("", "", response.getError().getErrorMessage());
                                progressDialog.dismiss();
                            }else if(response != null && response.getError() == null && response.getJSONObject() != null) {
                                try {
                                    // If "stream_url" is missing, a JSONException is logged and
                                    // liveVideo keeps its earlier value. If only "id" is missing,
                                    // the stream URL has already been written to the config.
                                    String streamUrl = response.getJSONObject().getString("stream_url");
                                    // The URL goes into the shared RtmpStreamer config before the
                                    // listener is notified, so the listener's code 1 handler can
                                    // read it there.
                                    RtmpStreamer.getInstance().getStreamConfig().streamUrl = streamUrl;

                                    liveVideo = new FacebookClient.BroadcastInfo(response.getJSONObject().getString("id"),
                                            RtmpStreamer.getInstance().getStreamConfig().streamUrl);

                                    listener.onLiveEvent(showTag, 1, liveVideo);

                                } catch (JSONException e) {
                                    LogUtils.logError(TAG_NAME, "Exception:" + android.util.Log.getStackTraceString(e));
                                }
                                finally {
                                    // The finally block closes both dialogs even when parsing
                                    // failed. An IllegalStateException from dismiss, such as after
                                    // the fragment's state was saved, is logged rather than
                                    // thrown.
                                    try {
                                        progressDialog.dismiss();
                                        dismiss();
                                    } catch (IllegalStateException e) {
                                        LogUtils.logError(TAG_NAME, "IllegalStateException:" + android.util.Log.getStackTraceString(e));
                                    }
                                }
                            }else{
                                // A null response, or one without a JSON body, only closes the
                                // progress dialog; liveVideo is left unchanged.
                                progressDialog.dismiss();
                            }
                        }
                    });
            // The loading text is replaced with the creating-video message before the spinner
            // appears.
            progressDialog.setMessage(UiUtils.getString(R.string.facebook_creating_live_video,getActivity()));
            progressDialog.show();
            requestRunner.add(request);
            // The timeout is 30000 ms, so a request with no answer ends after 30 seconds.
            requestRunner.setTimeout(30000);
            requestRunner.addCallback(new GraphRequestBatch.Callback() {
                @Override
                public void onBatchCompleted(GraphRequestBatch completedBatch) {
                    // The alert is chosen from liveVideo. A stored error message is shown as is,
                    // null shows the connection-interrupted warning, and a value without an error
                    // message shows nothing.
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    //show dialog message
                    if(liveVideo != null && liveVideo.getErrorMessage() != null){
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
                        alert.setMessage(liveVideo.getErrorMessage());
                        alert.setNegativeButton(UiUtils.getString(R.string.ok, getActivity()),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        //cancel
                                        dialog.dismiss();
                                    }
                                });
                        alert.show();
                    }else if(liveVideo == null) {
                        //show dialog message
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                        alert.setMessage(UiUtils.getString(R.string.facebook_waring_connection_interrupted,getActivity()));
                        alert.setNegativeButton(UiUtils.getString(R.string.ok, getActivity()),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        //cancel
                                        dialog.dismiss();
                                    }
                                });
                        alert.show();
                    }

                }
            });
            // The call returns immediately; all results arrive through the two callbacks above.
            requestRunner.executeAsync();

        }else{
            //show dialog message
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
            // When the token check fails, no Graph request is built; only the session-expired
            // alert is shown.
            alert.setMessage(UiUtils.getString(R.string.facebook_warning_session_expired, getActivity()));
            alert.setNegativeButton(  UiUtils.getString(R.string.ok, getActivity()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            //cancel
                            dialog.dismiss();
                        }
                    });
            alert.show();
        }
    }
}
