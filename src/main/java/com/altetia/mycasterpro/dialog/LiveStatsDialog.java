/*
 * Shows statistics for a finished live video, namely viewers, likes, duration and comments, along
 * with the stored YouTube display name and a thumbnail. The strings travel in the arguments bundle
 * and are read back in onCreate; the bitmap and share URL are kept in static fields instead. Each
 * button tap sends ActionListener a JSON object whose "mode" is 1 for share, 2 for restart and 3
 * for close. Share also carries the URL and leaves the dialog open, while restart and close
 * dismiss it.
 */
package com.altetia.mycasterpro.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog to display statistics for a Facebook live video.
 */
public class LiveStatsDialog  extends DialogFragment implements View.OnClickListener {

    /**
     * These bundle keys are used only inside this class, so their values just need to be distinct
     * from one another.
     */
    private static String USERS_KEY = "keyUsers";
    private static String LIKE_KEY = "keyLike";
    private static String DURATION_KEY = "keyDuration";
    private static String THUMBNAIL_KEY = "KEY_THUMBNAIL";
    private static String COMMENTS_KEY = "KEY_DISLIKE";
    private static String CAPTION_KEY = "KEY_SIZE";

    protected ActionListener listener;
    protected String showTag;

    private String users;
    private String like;
    private String duration;
    private String caption;
    private String comments;

    /**
     * Being static, these two are shared by all instances and hold whatever the latest newInstance
     * call set.
     */
    private static Bitmap thumbnail;
    private static String shareUrl = "";

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        if (fragmentManager == null) return;
        // An IllegalStateException from showing, for example after state was saved, is swallowed;
        // the tag is still recorded.
        try {
            super.show(fragmentManager, tag);
        } catch (IllegalStateException ex) {
            // Ignored
        }
        showTag = tag;
    }

    /**
     * Create a new instance of LiveStatsDialog
     */
    public static LiveStatsDialog newInstance(String users, String like, String duration,
                                              Bitmap thumbnailBmp, String caption, String comments, String url) {
        LiveStatsDialog f = new LiveStatsDialog();

        Bundle args = new Bundle();

        args.putString(USERS_KEY, users);
        args.putString(LIKE_KEY, like);
        args.putString(DURATION_KEY, duration);
        args.putString(COMMENTS_KEY, comments);
        args.putString(CAPTION_KEY, caption);

        thumbnail = thumbnailBmp;
        shareUrl = url;


        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This requires arguments set by newInstance; a dialog built with the plain constructor
        // has no arguments bundle to read.
        users = getArguments().getString(USERS_KEY);
        like = getArguments().getString(LIKE_KEY);
        duration = getArguments().getString(DURATION_KEY);
        caption = getArguments().getString(CAPTION_KEY);
        comments = getArguments().getString(COMMENTS_KEY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_facebook_live_stats, null);
        view.findViewById(R.id.ic_yt_sts_share).setOnClickListener(this);
        view.findViewById(R.id.ic_yt_sts_restart).setOnClickListener(this);
        view.findViewById(R.id.ic_yt_sts_close).setOnClickListener(this);

        TextView username = view.findViewById(R.id.tv_yt_username);

        TextView usr = view.findViewById(R.id.tv_yt_sts_users);

        TextView lk = view.findViewById(R.id.tv_yt_sts_like);

        TextView dur = view.findViewById(R.id.tv_yt_sts_duration);

        TextView commentsView = view.findViewById(R.id.tv_yt_sts_dislike);
        commentsView.setText(comments);

        usr.setText(users);
        lk.setText(like);
        dur.setText(duration);
        // The name comes from the YouTube preference key, not from the Facebook one.
        username.setText(PreferenceHelper.getString("YT_DISPLAY_NAME",""));

        ImageView imgThumbnail = view.findViewById(R.id.img_yt_thumbnail);
        // A null thumbnail leaves the image view empty.
        imgThumbnail.setImageBitmap(thumbnail);

        Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A fresh object is built for each tap, so each event carries only its own mode and, for
        // share, the URL.
        JSONObject json = new JSONObject();
        try {
            switch (id) {
                case R.id.ic_yt_sts_share:
                    if (listener != null) {
                        // Share does not dismiss, so the user can share more than once before
                        // restarting or closing.
                        json.put("mode", 1);
                        json.put("url", shareUrl);
                        listener.onAction(showTag, true, json);
                    }
                    break;
                case R.id.ic_yt_sts_restart:
                    if (listener != null) {
                        json.put("mode", 2);
                        listener.onAction(showTag, true, json);
                    }
                    dismiss();
                    break;
                case R.id.ic_yt_sts_close:
                    if (listener != null) {
                        json.put("mode", 3);
                        listener.onAction(showTag, true, json);
                    }
                    dismiss();
                    break;
            }
        }
        catch(JSONException ex) {
            // Any JSON error is printed, and the listener is not called for that tap.
            ex.printStackTrace();
        }
    }
}
