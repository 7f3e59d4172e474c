/*
 * Keeps one lazily built GoogleApiClient for sign-in, on the application context, behind a
 * synchronized singleton. getApiClient builds the client on first use, requesting the ID token,
 * server auth code, YouTube scopes and e-mail, and reconnects it on any call where it is not
 * connected. disconnect only closes an open connection, so a later getApiClient connects the same
 * client again.
 */
package com.altetia.mycasterpro.auth;

import android.content.Context;
import android.os.Looper;

import com.altetia.mycaster.free.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * One Google sign-in client for the whole app, built on the application context (so it is not
 * auto-managed by an activity) with the same options as GoogleAuthManager.buildClient, plus the
 * e-mail address that the Home screen stores.
 */
public class GoogleSignInHelper {
    /**
     * Built with the first caller's context; contexts passed later are ignored.
     */
    private static GoogleSignInHelper instance;
    private final Context context;
    private GoogleApiClient apiClient;

    private GoogleSignInHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleSignInHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleSignInHelper(context);
        }
        return instance;
    }

    /**
     * Returns the client connected: off the UI thread it waits for the connection, on the UI
     * thread it starts one.
     */
    public synchronized GoogleApiClient getApiClient() {
        if (apiClient == null) {
            // Built once, so these options stay fixed for the life of the process. The same server
            // client id serves for both the ID token and the server auth code.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(context.getString(R.string.server_client_id))
                    .requestServerAuthCode(context.getString(R.string.server_client_id))
                    .requestScopes(new Scope("https://www.googleapis.com/auth/youtube"), new Scope("https://www.googleapis.com/auth/youtube.readonly"))
                    .requestEmail()
                    .build();
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        if (!apiClient.isConnected()) {
            // On the main thread, connect returns at once, so the returned client may still be
            // connecting. Off it, blockingConnect waits for the result, and that call is not
            // allowed on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                apiClient.connect();
            } else {
                apiClient.blockingConnect();
            }
        }
        return apiClient;
    }

    /**
     * The client object is kept, so the next getApiClient reconnects it instead of building a new
     * one.
     */
    public synchronized void disconnect() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }
}
