/*
 * Shows a broadcast's counts taken from its arguments, the display name from preferences and a
 * thumbnail from a static field. The dialog has no title, and a tap outside does not close it.
 * newInstance packs the texts into the arguments and stores the bitmap statically. showIfActive
 * records the tag that both buttons later send to the listener.
 */
package com.altetia.mycasterpro.dialog;

import android.app.Activity;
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
import com.altetia.mycasterpro.util.UiUtils;

/**
 * Statistics of a finished YouTube broadcast: views, likes, dislikes, comments and duration over
 * the video thumbnail, with share and close. The listener gets the Integer 1 for share (the dialog
 * stays open) and 3 for close.
 */
public class YouTubeLiveStatsDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Argument keys: newInstance writes them and onCreateDialog reads them back, so the two must
     * agree.
     */
    private static final String VIEWS_KEY = "keyViews";
    private static final String LIKES_KEY = "keyLikes";
    private static final String DURATION_KEY = "keyDuration";
    private static final String COMMENTS_KEY = "keyComments";
    private static final String DISLIKES_KEY = "keyDislikes";

    /** As in LiveStatsDialog, the thumbnail is static and not saved with the fragment state. */
    private static Bitmap thumbnail;

    /**
     * Not kept in the arguments, so after recreation it is null and the buttons report nothing.
     */
    protected ActionListener listener;
    /**
     * Set only by showIfActive; a dialog shown any other way reports a null tag.
     */
    protected String showTag;

    public static YouTubeLiveStatsDialog newInstance(String views, String likes, String duration,
                                               Bitmap thumbnailBmp, String comments, String dislikes) {
        YouTubeLiveStatsDialog f = new YouTubeLiveStatsDialog();
        Bundle args = new Bundle();
        args.putString(VIEWS_KEY, views);
        args.putString(LIKES_KEY, likes);
        args.putString(DURATION_KEY, duration);
        args.putString(COMMENTS_KEY, comments);
        args.putString(DISLIKES_KEY, dislikes);
        // Every instance shares this bitmap, so a second newInstance also changes the image of a
        // dialog already built from the first.
        thumbnail = thumbnailBmp;
        f.setArguments(args);
        return f;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the dialog only while the activity is alive; after its state is saved it is skipped.
     */
    public void showIfActive(FragmentManager fragmentManager, String tag, Activity activity) {
        // A missing manager or activity, or an activity that is finishing or destroyed, means
        // nothing is shown and the tag is not recorded.
        if (fragmentManager == null || activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        showTag = tag;
        try {
            // show commits a fragment transaction, which throws IllegalStateException once the
            // activity's state is saved; that case is swallowed.
            show(fragmentManager, tag);
        } catch (IllegalStateException ex) {
            // state already saved: not shown
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Inflated without a parent because the view becomes the dialog's content below.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_youtube_live_stats, null);
        view.findViewById(R.id.ic_yt_sts_share).setOnClickListener(this);
        view.findViewById(R.id.ic_yt_sts_close).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.tv_yt_username)).setText(PreferenceHelper.getString2("YT_DISPLAY_NAME", ""));
        ((TextView) view.findViewById(R.id.tv_yt_sts_users)).setText(args.getString(VIEWS_KEY));
        ((TextView) view.findViewById(R.id.tv_yt_sts_like)).setText(args.getString(LIKES_KEY));
        ((TextView) view.findViewById(R.id.tv_yt_sts_dislike)).setText(args.getString(DISLIKES_KEY));
        ((TextView) view.findViewById(R.id.tv_yt_sts_comments)).setText(args.getString(COMMENTS_KEY));
        // A null duration shows empty text; otherwise formatYouTubeDuration converts the stored
        // string.
        String duration = args.getString(DURATION_KEY);
        ((TextView) view.findViewById(R.id.tv_yt_sts_duration)).setText(duration == null ? "" : UiUtils.formatYouTubeDuration(duration));
        ((ImageView) view.findViewById(R.id.img_yt_thumbnail)).setImageBitmap(thumbnail);

        // The title bar is removed before setContentView, which the platform requires for window
        // features.
        Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // A tap outside is ignored, but back can still cancel the dialog without any listener
        // call.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ic_yt_sts_share:
                // Both buttons pass the tag and true; only the final code tells them apart.
                if (listener != null) listener.onAction(showTag, true, 1);
                break;
            case R.id.ic_yt_sts_close:
                if (listener != null) listener.onAction(showTag, true, 3);
                // The listener runs before dismiss, so it sees the dialog still attached.
                dismiss();
                break;
        }
    }
}
