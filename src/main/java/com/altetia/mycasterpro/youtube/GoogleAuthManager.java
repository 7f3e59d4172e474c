/*
 * Keeps a YouTube-scoped Google access token current and records its expiry both in memory and in
 * preferences. Callers go through the single instance's ensureValidToken, which builds a
 * GoogleApiClient for the calling activity and compares now plus a padding with expiryTime. When
 * that moment is past, it starts one refresh, guarded by the refreshing flag. Accounts without
 * device_login refresh by silent sign-in followed by exchangeAuthCode. Device-login accounts, set
 * up by saveTokenResponse, refresh by posting the stored refresh token through the shared Volley
 * queue. Each path writes access_token and access_token_expire, and restoreExpiry reads the expiry
 * back when the instance is created.
 */
package com.altetia.mycasterpro.youtube;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.altetia.mycaster.free.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persist offline access / refresh token for this instance of Google account
 * If not_auth : get auth, get token, persist token and refresh
 */
public class GoogleAuthManager {
    private static String TAG = "com.altetia.mycasterpro.b.d";
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile GoogleAuthManager instance = null;
    /**
     * The activity that last built googleApiClient; ensureValidToken compares its local class name
     * with the caller's to decide whether to rebuild.
     */
    private Activity mActivity;
    /**
     * In-memory expiry of the current access token. setExpiryIn and restoreExpiry replace it, and
     * markExpiredNow moves it to the current moment.
     */
    private Calendar expiryTime;
    /**
     * Reused by getTimeAfterMinutes, so every caller gets this same object back and its value
     * changes on the next call.
     */
    private Calendar scratchCalendar;

    /**
     * True from the start of a refresh in ensureValidToken until that refresh ends, on success or
     * failure. refreshAccessToken neither reads nor sets it.
     */
    private AtomicBoolean refreshing;

    public static GoogleAuthManager getInstance() {
        if (instance == null) {
            synchronized (GoogleAuthManager.class) {
                if (instance == null)
                    instance = new GoogleAuthManager();
            }
        }
        return instance;
    }

    private GoogleAuthManager() {
        scratchCalendar = Calendar.getInstance();
        // Loads the persisted expiry, so a token saved before a restart still counts as valid
        // until that time.
        restoreExpiry();
        refreshing = new AtomicBoolean();
        refreshing.set(false);
    }

    /**
     * Built by buildClient and kept until disconnectClient clears it; ensureValidToken rebuilds it
     * when it is null.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Does nothing when the client is null or not connected, so an unconnected client stays in the
     * field.
     */
    public void disconnectClient(FragmentActivity activity) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.stopAutoManage(activity);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    /**
     * Requests an ID token and a server auth code for the server client id, plus both YouTube
     * scopes, so the code later traded in exchangeAuthCode carries YouTube access. If the builder
     * throws IllegalStateException, the error is logged and the previous googleApiClient value,
     * possibly null, is returned unchanged.
     */
    public GoogleApiClient buildClient(final Context context, FragmentActivity activity) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.server_client_id))
                .requestServerAuthCode(context.getString(R.string.server_client_id))
                .requestScopes(new Scope("https://www.googleapis.com/auth/youtube"), new Scope("https://www.googleapis.com/auth/youtube.readonly"))
                .build();
        try {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            // resolutionInProgress allows only one resolution screen at a time
                            // (cleared once the client connects); the cast requires the context
                            // to be an Activity.
                            if (!resolutionInProgress && connectionResult.hasResolution()) {
                                try {
                                    resolutionInProgress = true;
                                    connectionResult.startResolutionForResult((Activity) context, 0);
                                } catch (IntentSender.SendIntentException e) {
                                    // The PendingIntent to launch Google Play services is broken. Attempt to reconnect.
                                    resolutionInProgress = false;
                                    googleApiClient.connect();
                                }
                            }
                        }
                    } /* OnConnectionFailedListener */)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            // Connected, so any resolution is over and a later failure may
                            // start one again.
                            resolutionInProgress = false;
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                        }
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        } catch (IllegalStateException e) {
            LogUtils.logError(TAG, Log.getStackTraceString(e));
        }
        return googleApiClient;
    }

    /**
     * Set while a resolution screen is open; cleared on connect or when starting the screen fails.
     */
    private boolean resolutionInProgress;

    /**
     * Always returns true; the outcome arrives through callback. The context is cast to both
     * Activity and FragmentActivity, so it must be a FragmentActivity. Example: with a padding of
     * 5 and an expiry of 10:03, a call at 10:00 compares 10:05 with 10:03 and starts a refresh. A
     * call at 9:50 compares 9:55 and gets onResult(false).
     */
    public boolean ensureValidToken(final int timePadding, final Context context, final GoogleAuthManager.AuthCallback callback) {
        // Rebuilds the client when none exists or when the caller's activity class differs from
        // the one that built it.
        if (googleApiClient == null || (mActivity != null && !mActivity.getLocalClassName().equals(((Activity) context).getLocalClassName()))) {
            LogUtils.logDebug(TAG, "((Activity)context).getLocalClassName()=" + ((Activity) context).getLocalClassName());
            mActivity = (Activity) context;
            LogUtils.logDebug(TAG, "mActivity.getLocalClassName()=" + mActivity.getLocalClassName());
            googleApiClient = buildClient(context, (FragmentActivity) context);
        }
        // getTimeAfterMinutes hands back the shared scratch calendar, so its value is compared at
        // once.
        if (getTimeAfterMinutes(timePadding).after(expiryTime)) { // Token expired
            // While another refresh is running, the call returns without invoking callback at all,
            // so that caller hears nothing from this request.
            if (!refreshing.get()) {
                refreshing.set(true);
                // device_login is set by saveTokenResponse. Without it, the token is renewed
                // through Google Sign-In instead of a stored refresh token.
                if (!PreferenceHelper.getBoolean2("device_login", false)) {
                    LogUtils.logDebug(TAG, "refeshAccessToken:" + context.toString());

                    // The exchange in this task blocks on the network, so it runs off the UI
                    // thread.
                    new AsyncTask<Void, Void, Void>() {

                        protected Void signInSilently(Void... params) {
                            try {
                                try {
                                    // isDone is true when a cached sign-in result is available at
                                    // once. Otherwise the result arrives later through the
                                    // callback registered below.
                                    OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
                                    if (opr.isDone()) {
                                        GoogleSignInResult result = opr.get();
                                        // A null account here makes the next line throw, which
                                        // ends in the NullPointerException handler and a posted
                                        // failure.
                                        GoogleSignInAccount account = result.getSignInAccount();
                                        account.getIdToken();

                                        String offlineCode = account.getServerAuthCode();
                                        LogUtils.logDebug(TAG, "serverAuthCode received");
                                        // The raw server auth code is stored before the exchange,
                                        // whether or not the exchange then succeeds.
                                        PreferenceHelper.putString2("youtube_auth", offlineCode);
                                        // saveExpiryTime is true, so the new expiry goes to
                                        // expiryTime and preferences along with the token.
                                        boolean stored = exchangeAuthCode(true, UiUtils.getString3(R.string.server_client_id, context), UiUtils.getString3(R.string.client_secret, context), offlineCode, UiUtils.getString3(R.string.redirect_uri, context));

                                        LogUtils.logDebug(TAG, "GoogleSignInResult : " + "success");
                                        // Success is reported only when the exchange stored a
                                        // new token; a failed exchange is a failure.
                                        refreshing.set(false);
                                        if (stored) postResult(callback, true);
                                        else postFailure(callback);

                                    } else {
                                        // Registered only for a pending result; refreshing stays
                                        // true until handleSignInResult or its exchange thread
                                        // clears it.
                                        opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                                            @Override
                                            public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                                                handleSignInResult(googleSignInResult);
                                            }

                                            public void handleSignInResult(GoogleSignInResult result) {
                                                if (result.isSuccess()) {
                                                    GoogleSignInAccount account = result.getSignInAccount();
                                                    account.getIdToken();
                                                    final String offlineCode = account.getServerAuthCode();
                                                    LogUtils.logDebug(TAG, "serverAuthCode received");

                                                    PreferenceHelper.putString2("youtube_auth", offlineCode);
                                                    // This callback comes on the UI thread, so the
                                                    // blocking exchange runs on a thread of its own.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            boolean stored = exchangeAuthCode(true, UiUtils.getString3(R.string.server_client_id, context), UiUtils.getString3(R.string.client_secret, context), offlineCode, UiUtils.getString3(R.string.redirect_uri, context));

                                                            LogUtils.logDebug(TAG, "GoogleSignInResult : " + "success");
                                                            refreshing.set(false);
                                                            if (stored) postResult(callback, true);
                                                            else postFailure(callback);
                                                        }
                                                    }).start();
                                                } else {
                                                    LogUtils.logDebug(TAG, "GoogleSignInResult : " + "failed");
                                                    // Cleared on failure here, and after the
                                                    // exchange on success, so the next expired
                                                    // check can start a new refresh.
                                                    refreshing.set(false);
                                                    callback.onFailure();
                                                }

                                            }
                                        });
                                    }
                                } catch (NullPointerException e2) {
                                    // Any exception from the sign-in path is reported as a
                                    // failure, and the next expired check may try again.
                                    refreshing.set(false);
                                    postFailure(callback);
                                } catch (Exception e) {
                                    refreshing.set(false);
                                    postFailure(callback);
                                }
                            } catch (Throwable ignored) {
                                // anything else thrown during the silent sign-in is swallowed
                            }
                            return null;
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            return signInSilently(params);
                        }
                    }.execute();

                } else {
                    // Posts the refresh-token grant to the token endpoint. Volley calls these
                    // listeners on the main thread, so callback is invoked directly rather than
                    // posted.
                    StringRequest request = new StringRequest(Request.Method.POST, GoogleHosts.tokenUrl(), new Response.Listener<String>() {

                        @Override
                        public void onResponse(String str) {
                            LogUtils.logDebug(TAG, "got new" + " AccessToken");
                            try {
                                JSONObject jsonObject = new JSONObject(str);
                                String accessToken = jsonObject.getString("access_token");
                                PreferenceHelper.putString2("access_token", accessToken);
                                // expires_in is in seconds; setExpiryIn turns it into whole
                                // minutes from now.
                                int expiresIn = jsonObject.getInt("expires_in");
                                setExpiryIn(expiresIn);

                                // Uses the same pattern as restoreExpiry, so the stored text can
                                // be parsed back on the next start.
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());

                                String expiryText = df.format(expiryTime.getTime());

                                PreferenceHelper.putString2("access_token_expire", expiryText);
                                callback.onResult(true);
                                LogUtils.logDebug(TAG, "RefreshToken:" + "getAccessToken: " + expiryText);

                            } catch (JSONException e) {
                                callback.onFailure();
                                LogUtils.logError(TAG, Log.getStackTraceString(e));
                            } catch (Exception e) {
                                callback.onFailure();
                                LogUtils.logError(TAG, Log.getStackTraceString(e));
                            }
                            // Cleared after either outcome of the parsing, so a response that
                            // failed to parse also lets the next expired check retry.
                            refreshing.set(false);

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            LogUtils.logError(TAG, volleyError.toString());
                            // Any network or HTTP error is reported as a failure, and the flag is
                            // cleared so a later call may try again.
                            callback.onFailure();
                            refreshing.set(false);
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("refresh_token", PreferenceHelper.getString2("refresh_token", ""));
                            params.put("client_id", UiUtils.getString3(R.string.server_client_id, context));
                            params.put("client_secret", UiUtils.getString3(R.string.client_secret, context));
                            params.put("grant_type", "refresh_token");
                            return params;
                        }
                    };
                    // Every refresh goes through the one shared request queue.
                    VolleyQueueHolder.getInstance(context).addToRequestQueue(request);

                }
            }
        } else {
            // The token is still valid beyond the padding, so false is reported, meaning no
            // refresh took place.
            callback.onResult(false);
        }
        return true;
    }

    /**
     * Bound to the main looper, so callbacks posted from background threads run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Callers touch their views in the callback, so it is handed to the UI thread.
    private static void postResult(final AuthCallback callback, final boolean refreshed) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(refreshed);
            }
        });
    }

    private static void postFailure(final AuthCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure();
            }
        });
    }

    /**
     * Blocking call; every failure is logged, and on failure the stored access token and
     * expiry stay unchanged. With saveExpiryTime false only the access token is written.
     *
     * @return whether a new access token was stored
     */
    public boolean exchangeAuthCode(boolean saveExpiryTime, String clientId, String clientSecret, String offlineCode, String redirectUri) {
        try {
            GoogleTokenResponse response = new GoogleAuthorizationCodeTokenRequest(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), GoogleHosts.tokenUrl(), clientId, clientSecret, offlineCode, redirectUri).execute();

            String accessToken = response.getAccessToken();
            long expiresInSeconds = response.getExpiresInSeconds();
            LogUtils.logDebug(TAG, "getAccessToken: " + expiresInSeconds);
            if (saveExpiryTime) {
                try {
                    setExpiryIn(expiresInSeconds);
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
                    String expiryText = df.format(expiryTime.getTime());
                    PreferenceHelper.putString2("access_token_expire", expiryText);
                    LogUtils.logDebug(TAG, "getAccessToken: " + expiryText);
                } catch (Exception e2) {
                    LogUtils.logError(TAG, Log.getStackTraceString(e2));
                }
            }
            PreferenceHelper.putString2("access_token", accessToken);
            return true;
        } catch (IOException e1) {
            LogUtils.logError(TAG, Log.getStackTraceString(e1));
        } catch (NetworkOnMainThreadException e1) {
            LogUtils.logError(TAG, Log.getStackTraceString(e1));
        } catch (Exception e) {
            LogUtils.logError(TAG, Log.getStackTraceString(e));

        }
        return false;
    }


    /**
     * Stores a device-login token response in order: access token, refresh token, the device_login
     * flag, then expiry. If refresh_token is missing, the new access token is already saved but
     * device_login is not set, and false is returned. Once device_login is true, ensureValidToken
     * refreshes through the refresh-token request instead of sign-in.
     */
    public boolean saveTokenResponse(String response, FragmentActivity activity) {
        boolean success = false;
        try {
            JSONObject jsonObject = new JSONObject(response);

            String accessToken = jsonObject.getString("access_token");
            PreferenceHelper.putString2("access_token", accessToken);
            String refresh_token = jsonObject.getString("refresh_token");
            PreferenceHelper.putString2("refresh_token", refresh_token);
            PreferenceHelper.putBoolean2("device_login", true);

            int expiresIn = jsonObject.getInt("expires_in");
            setExpiryIn(expiresIn);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());

            String expiryText = df.format(expiryTime.getTime());
            PreferenceHelper.putString2("access_token_expire", expiryText);
            LogUtils.logDebug(TAG, "RefreshToken+getAccessToken: " + expiryText);
            success = true;
        } catch (JSONException e) {
            LogUtils.logError(TAG, Log.getStackTraceString(e));
        } catch (Exception e) {
            LogUtils.logError(TAG, Log.getStackTraceString(e));
        }
        return success;
    }

    /**
     * Queues a refresh of the access token with the stored refresh token.
     *
     * @return whether the refresh had already succeeded when the request was queued
     */
    public boolean refreshAccessToken(final Activity activity) {
        final AtomicBoolean success = new AtomicBoolean();
        success.set(false);
        StringRequest request = new StringRequest(Request.Method.POST, GoogleHosts.tokenUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                LogUtils.logDebug(TAG, "got new" + " AccessToken");
                try {

                    JSONObject jsonObject = new JSONObject(response);

                    String accessToken = jsonObject.getString("access_token");
                    PreferenceHelper.putString2("access_token", accessToken);
                    int expiresIn = jsonObject.getInt("expires_in");
                    success.set(true);
                    setExpiryIn(expiresIn);

                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
                    String expiryText = df.format(expiryTime.getTime());
                    PreferenceHelper.putString2("access_token_expire", expiryText);
                    LogUtils.logDebug(TAG, "RefreshToken:" + "getAccessToken: " + expiryText);
                } catch (JSONException e) {
                    LogUtils.logError(TAG, Log.getStackTraceString(e));
                } catch (Exception e) {
                    LogUtils.logError(TAG, Log.getStackTraceString(e));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtils.logError(TAG, volleyError.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Read when Volley builds the body, as in the request built by ensureValidToken.
                params.put("refresh_token", PreferenceHelper.getString2("refresh_token", ""));
                params.put("client_id", UiUtils.getString3(R.string.server_client_id, activity));
                params.put("client_secret", UiUtils.getString3(R.string.client_secret, activity));
                params.put("grant_type", "refresh_token");
                return params;
            }
        };
        VolleyQueueHolder.getInstance(activity).addToRequestQueue(request);
        return success.get();
    }

    /**
     * @param expiresInSeconds time until token expiration in seconds
     */
    public synchronized void setExpiryIn(long expiresInSeconds) {
        expiryTime = Calendar.getInstance();
        expiryTime.setTimeInMillis(System.currentTimeMillis());
        expiryTime.add(Calendar.MINUTE, (int) (expiresInSeconds / 60));
    }

    /**
     * With nothing stored, the expiry becomes the current time, so the first ensureValidToken with
     * a positive padding refreshes. If the stored text fails to parse, the error is logged and
     * expiryTime keeps the current time set above.
     */
    private void restoreExpiry() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());

        expiryTime = Calendar.getInstance();

        String storedExpiry = PreferenceHelper.getString2("access_token_expire", "");
        if (storedExpiry.isEmpty())// no string present
            storedExpiry = df.format(expiryTime.getTime());
        try {
            expiryTime.setTime(df.parse(storedExpiry));
        } catch (ParseException e) {
            LogUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * @param marginMinutes margin in minutes from now
     * @return true if the token expires within the specified margin
     */
    public boolean isTokenExpiringWithin(int marginMinutes) {
        return !expiryTime.after(getTimeAfterMinutes(marginMinutes));
    }

    /**
     * @return Calendar value to minutes from now
     */
    public synchronized Calendar getTimeAfterMinutes(int minutes) {
        try {
            scratchCalendar = scratchCalendar == null ? Calendar.getInstance() : scratchCalendar;
            scratchCalendar.setTimeInMillis(System.currentTimeMillis());
            scratchCalendar.add(Calendar.MINUTE, minutes);
        } catch (Exception e) {
            LogUtils.logError(TAG, Log.getStackTraceString(e));
        }
        return scratchCalendar;
    }

    /**
     * Moves the expiry to the current moment in memory and in preferences. The next
     * ensureValidToken with a positive padding then starts a refresh, even after a restart.
     */
    public void markExpiredNow() {
        expiryTime.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
        String expiryText = df.format(expiryTime.getTime());
        PreferenceHelper.putString2("access_token_expire", expiryText);
    }

    /**
     * onResult receives true after a refresh and false when the token was still valid.
     */
    public interface AuthCallback {
        void onResult(boolean refreshed);

        void onFailure();
    }
}
