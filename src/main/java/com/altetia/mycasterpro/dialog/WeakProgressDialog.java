package com.altetia.mycasterpro.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.altetia.mycasterpro.util.LogUtils;

import java.lang.ref.WeakReference;

public class WeakProgressDialog extends ProgressDialog {

	/**
	 * Holding the activity weakly lets this dialog exist without keeping the activity alive. The
	 * context passed in must be an Activity, or the cast throws ClassCastException.
	 */
	private WeakReference<Activity> activityRef;
	
	public WeakProgressDialog(Context context) {
		super(context);
		activityRef = new WeakReference<Activity>((Activity) context);
	}

	@Override
	public void dismiss() {

        try {
            // Skips dismissal once the activity is gone or destroyed; a finishing activity still
            // has its window. Any exception is logged rather than thrown.
            if (activityRef.get() != null && !activityRef.get().isDestroyed()) {
                super.dismiss();
            }
        }catch(Exception ex){
            LogUtils.logError("MyProgressDialog", android.util.Log.getStackTraceString(ex));
        }
	}

	@Override
	public void show() {
		// Never shows on a missing or finishing activity.
		if (activityRef.get() != null && !activityRef.get().isFinishing()) {
			super.show();
		}
	}
}
