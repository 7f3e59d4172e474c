/*
 * UI helpers shared by screens: YouTube duration text, dialogs, toasts, loading and error views,
 * language setup, and resource lookups that fall back to an empty string. The loading and error
 * helpers search a container for fixed view ids and skip any that are absent, and setErrorState
 * hides loading before it shows the error. Language comes from the "app_language" preference.
 * applyLanguage sets the resource locale from it, while getCountryCode and getLocaleCode map it to
 * codes, treating every value other than 1 as the US English setting.
 */
package com.altetia.mycasterpro.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.altetia.mycaster.free.R;
import com.altetia.mycaster.free.activity.InAppBillingActivity;

import java.util.Locale;

public class UiUtils {

    /**
     * A single mutable slot where a caller can keep the Toast returned by replaceToast or
     * showLargeToast between calls.
     */
    public static class ToastHolder {
        public Toast toast = null;
    }

    public static String  logTag = "com.altetia.mycasterpro.g.e";

    public static String formatYouTubeDuration(String durationString) {

        LogUtils.logDebug(logTag, "parseYouTubeDuration: " + durationString);
        String hour="0", minutes="0", seconds="0";
        String durationText="";

        // Parses an ISO 8601 duration by slicing between the T and the H, M and S markers:
        // "PT1H2M3S" gives hour "1", minutes "2", seconds "3" and then "01:02:03".
        if (durationString.contains("H")) {
            hour = durationString.substring(durationString.indexOf('T') + 1, durationString.indexOf('H'));
            if (durationString.contains("M"))
                minutes = durationString.substring(durationString.indexOf('H') + 1, durationString.indexOf('M'));
            if (durationString.contains("S"))
                seconds = durationString.substring((durationString.contains("M") ? durationString.indexOf('M') : durationString.indexOf('H')) + 1, durationString.indexOf('S'));
            durationText = String.format("%02d:%02d:%02d", Integer.parseInt(hour), Integer.parseInt(minutes), Integer.parseInt(seconds));
        } else if (durationString.contains("M")) {
            minutes = durationString.substring(durationString.indexOf('T') + 1, durationString.indexOf('M'));
            if (durationString.contains("S"))
                seconds = durationString.substring(durationString.indexOf('M') + 1, durationString.indexOf('S'));
            durationText = String.format("%02d:%02d", Integer.parseInt(minutes), Integer.parseInt(seconds));
        } else if (durationString.contains("S")) {
            seconds = durationString.substring(durationString.indexOf('T') + 1, durationString.indexOf('S'));
            durationText = String.format("00:%02d", Integer.parseInt(seconds));
        }
        return durationText;
    }

    public static void showMessageDialog(String msg, String btnText, Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(msg);
        builder.setNegativeButton(btnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // ctx is cast to Activity, so callers must pass one; the dialog is not shown while that
        // activity is finishing.
        if (!(((Activity)ctx).isFinishing())) {

            builder.show();
        }

    }

    public static void showPurchaseDialog(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getString3(R.string.purchaselicensewarning, context));
        // The negative button, labelled OK, opens the billing screen with a right-to-left slide
        // and then dismisses; the positive button, labelled cancel, only dismisses.
        builder.setNegativeButton(getString3(R.string.ok, context), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, InAppBillingActivity.class);
                context.startActivity(intent);
                context.overridePendingTransition(R.anim.transition_right_to_left, R.anim.transition_right_to_left_out);
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString3(R.string.cancel, context), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public static void setLoadingVisible(View container, boolean isVisible) {
        // loading_layout is preferred over pb_loading, and if neither exists nothing happens.
        // Hiding uses INVISIBLE, so the view keeps its layout space.
        View view = container.findViewById(R.id.loading_layout);
        if (view == null) {
            view = container.findViewById(R.id.pb_loading);
        }
        if (view != null) {
            view.setVisibility(isVisible? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static void showColoredToast(Context context, String text, int color, int length) {

        Toast toast = Toast.makeText(context, text, length);
        View toastView = toast.getView();
        toast.setGravity(Gravity.CENTER,0,0);
        // The default toast background is cleared so that only the colored text shows, centered on
        // screen.
        toastView.setBackgroundColor(Color.TRANSPARENT);
        TextView textView = toast.getView().findViewById(android.R.id.message);
        textView.setTextColor(color);

        toast.show();

    }

    /**
     * Returns the new toast, for the caller to keep and pass in next time.
     */
    public static Toast replaceToast(Context context, Toast toast, String text, int color, int length) {

        // Cancelling the earlier toast makes the new text replace it at once instead of waiting
        // behind it in the toast queue.
        if (toast != null) toast.cancel();

        toast = Toast.makeText(context, text, length);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.getView().setBackgroundColor(Color.TRANSPARENT);

        TextView textView = toast.getView().findViewById(android.R.id.message);
        textView.setTextColor(color);
        toast.show();
        return toast;
    }

    /**
     * Returns the new toast, for the caller to keep and pass in next time.
     */
    public static Toast showLargeToast(Context context, Toast toast, String text, int color, int size_delta, int length) {

        if (toast != null) toast.cancel();

        toast = Toast.makeText(context, text, length);
        toast.setGravity(Gravity.CENTER,0,0);

        toast.getView().setBackgroundColor(Color.TRANSPARENT);

        TextView textView = toast.getView().findViewById(android.R.id.message);
        textView.setTextColor(color);
        // The text grows by a fixed 16 px over its default size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() + 16.0F);
        toast.show();
        return toast;
    }

    public static String getCountryCode() {
        final int appLanguage = PreferenceHelper.getInt2("app_language", 0);
        // Unset or unknown values, like every value except 1, fall back to "US";
        // loadYouTubeCategories uses this code to pick its cached list.
        switch (appLanguage) {
            case 0:
                return "US";
            case 1:
                return "KR";
        }
        return "US";
    }

    public static String getLocaleCode() {
        final int appLanguage = PreferenceHelper.getInt2("app_language", 0);
        switch (appLanguage) {
            case 0:
                return "EN_US";
            case 1:
                return "KO_KR";
        }
        return "EN_US";
    }

    public static void applyLanguage(Context context) {

        LogUtils.logDebug("settingLanguage", "settingLanguage: ");
        // -1 marks a language that was never chosen, and only then is the device language checked.
        // Only Korean gets stored, so other devices stay unset and repeat this check on each call.
        int appLanguage = PreferenceHelper.getInt2("app_language", -1);

        if (appLanguage == -1) { //First time
            String deviceLanguage = Locale.getDefault().getLanguage();
            LogUtils.logDebug("settingLanguage", "settingLanguage: " + deviceLanguage);

            if (deviceLanguage.toUpperCase().equals("KO")) {
                appLanguage = 1;
                PreferenceHelper.putInt2("app_language", 1);
            }
        }


        Locale locale;
        // Case 0 and the default case build the same locale, so an unset value is treated like
        // setting 0.
        switch (appLanguage) {
            case 0:
                locale = new Locale("");
                break;
            case 1:
                locale = new Locale("ko");
                break;
            default:
                locale = new Locale("");
        }


        // Update the locale.
        final Resources res = context.getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();
        final Configuration conf = res.getConfiguration();
        // Writing the locale into the resources' Configuration and calling updateConfiguration
        // makes later lookups through these resources use it.
        conf.locale = locale;
        res.updateConfiguration(conf, dm);


    }

    public static void setErrorState(View container, boolean isErrorState, String msg) {
        if (isErrorState) {
            setLoadingVisible(container, false);
            View errorView = container.findViewById(R.id.vs_error);
            // A ViewStub under vs_error is inflated on first use. If that id is absent, the plain
            // tv_error view is shown instead, and the message is set only when the resulting view
            // is a TextView.
            if (errorView != null && errorView instanceof ViewStub) {
                errorView = ((ViewStub) errorView).inflate();
            }
            else if (errorView == null) {
                errorView = container.findViewById(R.id.tv_error);
                if (errorView != null) errorView.setVisibility(View.VISIBLE);
            }

            if (errorView != null && errorView instanceof TextView) {
                ((TextView) errorView).setText(msg);
            }
        }
        else {
            // Clearing the error hides tv_error only; it does not show the loading view again.
            View errorTextView = container.findViewById(R.id.tv_error);
            if (errorTextView != null) errorTextView.setVisibility(View.INVISIBLE);
        }

    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static Drawable getDrawable(int id, Context context) {
        // API 21 and below use the older Resources.getDrawable; later versions go through
        // ResourcesCompat with no theme.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            /*reference to the deprecated method*/
            return context.getResources().getDrawable(id);
        } else {
            /*reference to the new method*/
            return ResourcesCompat.getDrawable(context.getResources(), id, null);
        }
    }

    public static String getString(int id, Context context) {
        return getString3(id, context);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static int getColor(int id, Context context) {
        // Both branches call Resources.getColor without a theme, so the result does not depend on
        // the API level.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            /*reference to the deprecated method*/
            return context.getResources().getColor(id);
        } else {
            return context.getResources().getColor(id);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static String getString3(int id, Context context) {
        // A missing resource or any other Throwable yields "", as does a null result, so callers
        // never receive null.
        try {
            String result = context.getResources().getString(id);
            if (result == null) {
                result = "";
            }
            return result;
        } catch (Exception e) {
            LogUtils.logDebug(logTag, Log.getStackTraceString(e));
            return "";
        }
        catch (Throwable e) {
            return "";
        }
    }

}
