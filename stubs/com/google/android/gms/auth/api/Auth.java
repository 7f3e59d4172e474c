/* Stand-in for Google Play services' Google sign-in (com.google.android.gms.auth.api.Auth and the
 * types next to it), which needs the Play services app that no machine here has. Only the members
 * the app calls. The device has one Google account: the one the OAuth stand-in server
 * (standin.GoogleApiServer) keeps. Signing in asks that server, at the address the app's setting
 * "mycaster.google.base" names, for a server auth code for the options' server client id, as Play
 * services asks Google; the app then exchanges that code at the server's token endpoint.
 * The interactive sign-in shows no account picker: the host's result intent (any non-null one; a
 * null one is a cancel) signs the account in. Silent sign-in succeeds once signed in and hands out
 * a fresh code each time; sign-out ends it; a disconnected client can't sign in. */
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi GoogleSignInApi = new DeviceSignIn();

    private Auth() {
    }

    private static final class DeviceSignIn implements GoogleSignInApi {
        private static final String EXTRA_CLIENT_ID = "com.google.android.gms.auth.SERVER_CLIENT_ID";
        private static final String EXTRA_SCOPES = "com.google.android.gms.auth.SCOPES";
        private static final String EXTRA_EMAIL = "com.google.android.gms.auth.EMAIL";
        /** Whether the device's account is signed in to this app; Play services keeps it across restarts. */
        private static volatile boolean signedIn;

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = client.getOptions(GOOGLE_SIGN_IN_API);
            Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
            intent.putExtra(EXTRA_CLIENT_ID, options.getServerClientId());
            intent.putExtra(EXTRA_SCOPES, scopes(options));
            intent.putExtra(EXTRA_EMAIL, wantsEmail(options));
            return intent;
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) return new GoogleSignInResult(null, new Status(12501, "SIGN_IN_CANCELLED"));
            final String clientId = data.getStringExtra(EXTRA_CLIENT_ID);
            final String scopes = data.getStringExtra(EXTRA_SCOPES);
            final boolean email = data.getBooleanExtra(EXTRA_EMAIL, true);
            final GoogleSignInResult[] out = new GoogleSignInResult[1];
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    out[0] = signIn(clientId, scopes, email);
                }
            });
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (out[0] != null && out[0].isSuccess()) signedIn = true;
            return out[0];
        }

        @Override
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            final GoogleSignInOptions options = client.getOptions(GOOGLE_SIGN_IN_API);
            final OptionalPendingResult<GoogleSignInResult> pending = new OptionalPendingResult<>();
            // signedIn lives only in this process's memory, so after a restart this gives
            // SIGN_IN_REQUIRED until an interactive sign-in, whereas Play services remembers the
            // signed-in account across restarts.
            if (!signedIn) {
                pending.setResult(new GoogleSignInResult(null, new Status(4, "SIGN_IN_REQUIRED")));
            } else if (Looper.myLooper() == Looper.getMainLooper()) {
                // On the UI thread the code is fetched in the background and comes later.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pending.setResult(signIn(options.getServerClientId(), scopes(options), wantsEmail(options)));
                    }
                }).start();
            } else {
                pending.setResult(signIn(options.getServerClientId(), scopes(options), wantsEmail(options)));
            }
            return pending;
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            signedIn = false;
            PendingResult<Status> pending = new PendingResult<>();
            pending.setResult(Status.RESULT_SUCCESS);
            return pending;
        }

        private static String scopes(GoogleSignInOptions options) {
            StringBuilder sb = new StringBuilder("openid profile");
            for (Scope s : options.getScopes()) sb.append(' ').append(s.getScopeUri());
            return sb.toString();
        }

        private static boolean wantsEmail(GoogleSignInOptions options) {
            return options.isEmailRequested();
        }

        /** Asks the account's server for a server auth code; a failure is a network error. */
        private static GoogleSignInResult signIn(String clientId, String scopes, boolean email) {
            String base = System.getProperty("mycaster.google.base", "");
            if (base.isEmpty() || clientId == null) return new GoogleSignInResult(null, new Status(7, "NETWORK_ERROR"));
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + "standin/signin").openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String body = "client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&scope=" + URLEncoder.encode(scopes, "UTF-8");
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
                int code = c.getResponseCode();
                InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                in.close();
                if (code != 200) return new GoogleSignInResult(null, new Status(8, "INTERNAL_ERROR"));
                JSONObject json = new JSONObject(buf.toString("UTF-8"));
                String picture = json.optString("picture", "");
                GoogleSignInAccount account = new GoogleSignInAccount(json.getString("id"), json.optString("id_token", null),
                        json.getString("code"), json.optString("name", null), email ? json.optString("email", null) : null,
                        picture.isEmpty() ? null : Uri.parse(picture));
                return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
            } catch (Exception e) {
                return new GoogleSignInResult(null, new Status(7, "NETWORK_ERROR"));
            }
        }
    }
}
