/*
 * Runs a device sign-in flow. On each resume it either requests a new device code from the URL
 * GoogleHosts supplies or reuses the one kept in preferences, and it shows the user code on
 * screen. A new response stores the device code, user code, verification URL and a computed expiry
 * time in preferences, and needsRefresh later reads that expiry to decide whether to fetch again.
 * Tapping the channel row passes the three values to the login activity and closes this screen.
 * The activity field set during attach is used by the dialog, the request and the UI updates.
 */
package com.altetia.mycasterpro.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.altetia.mycaster.free.R;
import com.altetia.mycaster.free.activity.YouTubeDeviceLoginActivity;
import com.altetia.mycasterpro.dialog.WeakProgressDialog;
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.altetia.mycasterpro.youtube.GoogleHosts;
import com.altetia.mycasterpro.youtube.VolleyQueueHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeDeviceFragment extends Fragment implements View.OnClickListener {
    private ViewGroup rootView;

    /**
     * Set by both onAttach overloads and not cleared on detach.
     */
    private Activity activity;
    private RelativeLayout channelUrlLayout;
    private WeakProgressDialog progressDialog;
    private TextView deviceCodeView;
    /**
     * Null until a response or the preference branch in onResume fills them; the null check in
     * onClick only blocks a tap before that.
     */
    private String deviceCode, userCode, verificationUrl;


    public static YouTubeDeviceFragment newInstance() {
        YouTubeDeviceFragment fragment = new YouTubeDeviceFragment();
        return fragment;
    }

    public YouTubeDeviceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.setting_youtube_channel_device, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The progress dialog built in bindViews needs the activity that was set during attach.
        bindViews(rootView);

        setupNoop();

    }

    private void bindViews(ViewGroup v) {
        channelUrlLayout = v.findViewById(R.id.rl_yt_channel_url);
        channelUrlLayout.setOnClickListener(this);

        deviceCodeView = v.findViewById(R.id.tv_device_code);

        progressDialog = new WeakProgressDialog(activity);
        String message = UiUtils.getString3(R.string.loading, activity);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // The user can dismiss the spinner while the request is pending; the response is still
        // handled and stored.
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setCancelable(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.applyLanguage(activity);
        LogUtils.logDebug("YTChannelDeviceFrag", "onResume");

        // True when the saved expiry is missing, unreadable or less than 10 minutes away, so a
        // reused code has at least 10 minutes left.
        boolean refreshNeeded = (needsRefresh(10));

        if (refreshNeeded) {
            progressDialog.show();
            String url = GoogleHosts.deviceCodeUrl();
            StringRequest request = new StringRequest(Request.Method.POST, url,

                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            LogUtils.logDebug("YTChannelDeviceFrag", "device code response received");
                            JSONObject json = null;
                            try {
                                json = new JSONObject(response);
                                deviceCode = json.getString("device_code");
                                // Each value is saved as soon as it is read, so if a later key is
                                // missing the exception leaves the earlier ones updated and the
                                // old expiry in place.
                                PreferenceHelper.putString2("device_code", deviceCode);
                                userCode = json.getString("user_code");
                                PreferenceHelper.putString2("user_code", userCode);
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceCodeView.setText(userCode);
                                    }
                                });
                                verificationUrl = json.getString("verification_url");
                                PreferenceHelper.putString2("verification_url", verificationUrl);
                                int expiresIn = json.getInt("expires_in");

                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(System.currentTimeMillis());
                                // Seconds are cut to whole minutes by integer division: 1800 gives
                                // 30 minutes from now, 1799 gives 29.
                                calendar.add(Calendar.MINUTE, expiresIn / 60);
                                // needsRefresh parses the stored expiry with this same pattern and
                                // locale, so the two must stay in step.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
                                String date = dateFormat.format(calendar.getTime());
                                PreferenceHelper.putString2("device_code_expire", date);
                                LogUtils.logDebug("YTChannelDeviceFrag", "YT_DEVICE_CODE_EXPIRE: " + date);

                            } catch (
                                    JSONException e
                                    ) {
                                LogUtils.logError("YTChannelDeviceFrag", Log.getStackTraceString(e));

                            } catch(Exception e){
                                LogUtils.logError("YTChannelDeviceFrag", Log.getStackTraceString(e));

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    // Nothing is stored on failure, so the next resume sees the same expiry and
                    // tries again.
                    UiUtils.showMessageDialog(UiUtils.getString3(R.string.noconnection, activity), UiUtils.getString3(R.string.ok, activity), activity);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("client_id", UiUtils.getString3(R.string.yt_client_id, activity));
                    params.put("scope", "https://www.googleapis.com/auth/youtube.readonly https://www.googleapis.com/auth/youtube");

                    return params;
                }
            };

            // The app's one shared queue, so no resume starts queue threads of its own.
            VolleyQueueHolder.getInstance(activity).addToRequestQueue(request);

        } else {
            // Read with empty-string defaults.
            deviceCode = PreferenceHelper.getString2("device_code", "");
            userCode = PreferenceHelper.getString2("user_code", "");
            verificationUrl = PreferenceHelper.getString2("verification_url", "");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceCodeView.setText(userCode);
                }
            });
        }
    }

    private boolean needsRefresh(int min) {
        // Starts true, so a parse failure is treated as needing a new code.
        boolean response = true;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            String date = dateFormat.format(calendar.getTime());
            // A missing expiry defaults to the current time, and so does an empty one below;
            // either way now plus min is after it and the result is true.
            String savedDate = PreferenceHelper.getString2("device_code_expire", date);
            if (savedDate.isEmpty()) {
                savedDate = date;
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateFormat.parse(savedDate));
            // Worked case with min 10: expiry 12:30 and now 12:15 give 12:25, not after, so the
            // cached code is kept; now 12:21 gives 12:31, after, so a new one is fetched.
            calendar.add(Calendar.MINUTE, min);

            response = calendar.after(cal);
            if (response) {
                LogUtils.logDebug("YTChannelDeviceFrag", "needToRefreshDeviceCode" + "  " + dateFormat.format(calendar.getTime()));
            }
        } catch (
                ParseException e
                ) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.rl_yt_channel_url) {
            if (deviceCode != null) {

                Intent intent = new Intent(activity, YouTubeDeviceLoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("device_code", deviceCode);
                bundle.putString("user_code", userCode);
                bundle.putString("verification_url", verificationUrl);

                intent.putExtras(bundle);
                startActivity(intent);
                // This screen is finished after the login activity starts, so going back does not
                // return here.
                activity.finish();
            }
        }
    }

    private void setupNoop() {
    }
}
