/*
 * Replaces Toast.makeText in every test that installs this shadow. The toast it returns carries a
 * real framework view, whose message TextView holds the text and can be styled or read back.
 */
package com.altetia.mycaster.free.device;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * DEVICE STAND-IN (tests only): the phone's text toast for an app that targets SDK 28. There,
 * Toast.makeText builds the framework's transient_notification view, whose TextView is
 * android.R.id.message, and getView() returns it; the app colours and centres that view. Robolectric's
 * own toast has no view, so this one inflates the same framework layout around the text.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Building the toast through ShadowToast keeps Robolectric's own handling of it, and the
        // framework view is added on top.
        Toast toast = ShadowToast.makeText(context, text, duration);
        // The layout is looked up by name in the system resources because transient_notification
        // is internal to the platform and has no public R constant.
        int layout = Resources.getSystem().getIdentifier("transient_notification", "layout", "android");
        // With a null parent the inflated view stays detached, which is what setView takes.
        View view = LayoutInflater.from(context).inflate(layout, null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        toast.setView(view);
        return toast;
    }
}
