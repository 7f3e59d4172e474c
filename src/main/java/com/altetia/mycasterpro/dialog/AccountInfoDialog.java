/*
 * Shows an account summary read from PreferenceHelper, using three protected key fields that a
 * subclass may point at another account's stored values. onCreateDialog reads those keys, fills
 * the name and email views, and starts a BitmapLoadTask that puts the photo URL's image into a
 * circular view. The dialog is returned without waiting for that task. show() keeps the tag it was
 * given, and onClick passes that tag back through ActionListener. The listener must be set before
 * the user taps Yes, or the tap only closes the dialog.
 */
package com.altetia.mycasterpro.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.ui.CircleImageView;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.youtube.BitmapLoadTask;

/**
 * Shows the stored Facebook name, email and photo (YouTubeAccountInfoDialog: the YouTube account's). Yes sends onAction(tag, true, 1) and closes the
 * dialog; No closes it without notifying the listener.
 */
public class AccountInfoDialog extends DialogFragment implements View.OnClickListener {

    protected ActionListener listener;
    protected String showTag;
    /**
     * These keys are read only in onCreateDialog, so a subclass or caller must change them before
     * the dialog is created.
     */
    protected String nameKey = "FB_DISPLAY_NAME";
    protected String mailKey = "FB_EMAIL";
    protected String photoKey = "FB_ACCOUNT_PHOTO_URL";

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // A null manager returns before anything happens, so the dialog is not shown and showTag
        // keeps its old value.
        if (fragmentManager == null) return;
        super.show(fragmentManager, tag);
        // The tag is stored so that onClick can tell the listener which dialog fired.
        showTag = tag;
    }
    /**
     * Create a new instance of AccountInfoDialog
     */
    public static AccountInfoDialog newInstance() {
        return new AccountInfoDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_show_account_infor, null);

        view.findViewById(R.id.btn_yes).setOnClickListener(this);
        view.findViewById(R.id.btn_no).setOnClickListener(this);

        TextView name = view.findViewById(R.id.tv_acc_name);
        TextView mail = view.findViewById(R.id.tv_acc_mail);
        // A key with no stored value shows as empty text rather than failing.
        name.setText(PreferenceHelper.getString(nameKey,""));
        mail.setText(PreferenceHelper.getString(mailKey,""));

        CircleImageView profile = view.findViewById(R.id.img_acc_profile);

        // The image arrives asynchronously, so the dialog first appears without the photo.
        BitmapLoadTask bitmapLoadTask = new BitmapLoadTask(PreferenceHelper.getString(photoKey, ""), profile);
        bitmapLoadTask.execute();

        Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        // Touches outside do not close the dialog, so it ends through the buttons or the back key.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_yes:
                if (listener != null) {
                    // The data argument is always the constant 1, so the listener can use only the
                    // tag and the positive flag to tell events apart.
                    listener.onAction(showTag, true, 1);
                }
                dismiss();
                break;
            case R.id.btn_no:
                dismiss();
                break;
        }
    }
}
