/*
 * Polling is a chain: a main-thread Handler posts pollTask, which sends one token request. An
 * error answer reposts the task after the current interval, and a success answer ends the chain.
 * Only one request is ever in flight, and the interval grows on slow_down. After a success the
 * token is saved and the channel is read in a background task before the screen closes. The
 * stopped flag is set by any final answer or by onDestroy, and it makes every pending callback
 * return early.
 */
package com.altetia.mycaster.free.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.altetia.mycasterpro.youtube.GoogleAuthManager;
import com.altetia.mycasterpro.youtube.GoogleHosts;
import com.altetia.mycasterpro.youtube.YouTubeClient;
import com.google.api.services.youtube.model.Channel;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Second half of the OAuth device flow started by YouTubeDeviceFragment. It shows the user code
 * and where to enter it (extras user_code and verification_url), and polls the token endpoint with
 * the device_code until the user approves, refuses, or the code expires. An approval stores the
 * token through GoogleAuthManager, then the account's channel, and closes the screen.
 */
public class YouTubeDeviceLoginActivity extends AppCompatActivity {
    /**
     * Also used as the request tag, so onDestroy can cancel requests still waiting in the queue.
     */
    private static final String TAG = "YTDeviceLogin";

    /**
     * Google asks device clients to poll no faster than every 5 s, and 5 s slower after slow_down.
     */
    private long pollInterval = 5000;

    /**
     * Bound to the main looper, so every poll turn, and the view updates it leads to, runs on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RequestQueue requestQueue;
    private String deviceCode;
    private TextView statusView;
    /**
     * Once true it never returns to false: no further turn is posted and late answers are ignored.
     */
    private boolean stopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyLanguage(this);
        setContentView(R.layout.activity_youtube_device_login);

        // Only the device code drives the polling; the other two extras are only displayed.
        deviceCode = getIntent().getStringExtra("device_code");
        ((TextView) findViewById(R.id.tv_user_code)).setText(getIntent().getStringExtra("user_code"));
        ((TextView) findViewById(R.id.tv_verification_url)).setText(getIntent().getStringExtra("verification_url"));
        statusView = findViewById(R.id.tv_login_status);

        requestQueue = Volley.newRequestQueue(this);
        handler.postDelayed(pollTask, pollInterval);
    }

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // A turn that was already queued when polling stopped does nothing.
            if (stopped) return;
            // Volley sends 2xx answers to onApproved and every other status, or no answer at all,
            // to onPollError. The endpoint reports a code that is still waiting as an error
            // status.
            StringRequest request = new StringRequest(Request.Method.POST, GoogleHosts.tokenUrl(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            onApproved(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onPollError(error);
                }
            }) {
                // Sent as a form-encoded body, rebuilt on each turn from string resources and the
                // device code.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("client_id", UiUtils.getString3(R.string.yt_client_id, YouTubeDeviceLoginActivity.this));
                    params.put("client_secret", UiUtils.getString3(R.string.client_secret, YouTubeDeviceLoginActivity.this));
                    params.put("code", deviceCode);
                    // This grant type tells the endpoint that the code came from the device flow.
                    params.put("grant_type", "http://oauth.net/grant_type/device/1.0");
                    return params;
                }
            };
            request.setTag(TAG);
            // Exactly one request per turn. The next turn is posted only from onPollError, so
            // requests never overlap.
            requestQueue.add(request);
        }
    };

    /**
     * The endpoint answers an error while the code waits for the user: authorization_pending (ask
     * again), slow_down (ask less often), access_denied or expired_token (give up). Anything else,
     * such as no network, is asked again at the next turn.
     */
    private void onPollError(VolleyError error) {
        if (stopped) return;
        // When the error carries no response body, as on a timeout, no reason is read and the turn
        // is simply retried.
        String reason = "";
        try {
            if (error.networkResponse != null && error.networkResponse.data != null) {
                // The body is JSON whose error field names the reason. A body that fails to decode
                // is logged and treated as having no reason.
                reason = new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("error");
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, Log.getStackTraceString(e));
        }
        if (reason.equals("access_denied") || reason.equals("expired_token")) {
            // Final answers: no further turn is posted.
            stopped = true;
            // The code can't be used again, so the next visit to the channel screen asks for a new one.
            PreferenceHelper.putString2("device_code_expire", "");
            // Hides the spinner, and the status line says which of the two answers ended the flow.
            findViewById(R.id.pb_loading).setVisibility(View.INVISIBLE);
            statusView.setText(reason.equals("access_denied") ? R.string.youtube_device_denied : R.string.youtube_device_expired);
            return;
        }
        if (reason.equals("slow_down")) {
            // For example, starting at 5000 ms, two slow_down answers bring the wait to 15000 ms.
            // The interval never shrinks.
            pollInterval += 5000;
        }
        // authorization_pending, slow_down, and any other or missing reason all lead to another
        // turn.
        handler.postDelayed(pollTask, pollInterval);
    }

    private void onApproved(String response) {
        // Stopped is set before saving, so a duplicate success answer, or a turn queued meanwhile,
        // changes nothing.
        if (stopped) return;
        stopped = true;
        // If the answer cannot be saved as a token, the flow ends with the denied text and the
        // screen stays open.
        if (!GoogleAuthManager.getInstance().saveTokenResponse(response, this)) {
            statusView.setText(R.string.youtube_device_denied);
            return;
        }
        // The token now belongs to the newly approved account: read its channel.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Runs in doInBackground. Any exception, such as a channel without a snippet,
                    // is only logged, and the screen still closes.
                    Channel channel = YouTubeClient.fetchChannel(null, null);
                    PreferenceHelper.putString2("YT_CHANNEL_ID", channel.getId());
                    PreferenceHelper.putString2("YT_DISPLAY_NAME", channel.getSnippet().getTitle());
                    // The photo key is written only when a default thumbnail exists; otherwise an
                    // earlier value stays stored.
                    if (channel.getSnippet().getThumbnails() != null && channel.getSnippet().getThumbnails().getDefault() != null) {
                        PreferenceHelper.putString2("YT_ACCOUNT_PHOTO_URL", channel.getSnippet().getThumbnails().getDefault().getUrl());
                    }
                } catch (Exception e) {
                    LogUtils.logError(TAG, Log.getStackTraceString(e));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Closes whether or not the channel was read.
                finish();
                overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        // Stopping takes three steps: the flag silences callbacks already running, removeCallbacks
        // drops a posted turn, and cancelAll drops a queued request.
        stopped = true;
        handler.removeCallbacks(pollTask);
        requestQueue.cancelAll(TAG);
        super.onDestroy();
    }
}
