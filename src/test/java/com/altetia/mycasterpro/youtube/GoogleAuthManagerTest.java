package com.altetia.mycasterpro.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.GoogleApiServer;

/** Signing in, exchanging the code, and keeping the token fresh, as the screens ask GoogleAuthManager. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAuthManagerTest extends GoogleStandInTest {
    private FragmentActivity activity;
    /** What each callback said, and whether it came on the UI thread. */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private final GoogleAuthManager.AuthCallback callback = new GoogleAuthManager.AuthCallback() {
        @Override
        public void onResult(boolean refreshed) {
            calls.add((refreshed ? "refreshed" : "valid") + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread"));
        }

        @Override
        public void onFailure() {
            calls.add("failed" + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread"));
        }
    };

    private void ensureValidToken(int padMinutes) throws Exception {
        final int before = calls.size();
        GoogleAuthManager.getInstance().ensureValidToken(padMinutes, activity, callback);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls.size() > before;
            }
        });
    }

    private static String token() {
        return PreferenceHelper.getString2("access_token", "");
    }

    @Test
    public void signsInExchangesTheCodeAndRefreshesNearExpiry() throws Exception {
        server.setTokenLifetime(300);
        GoogleSignInResult result = signInAndExchange();
        assertEquals(GoogleApiServer.ACCOUNT_EMAIL, result.getSignInAccount().getEmail());
        String first = token();
        assertTrue(first.startsWith("ya29."));

        // Five minutes left is less than the ten asked for: a silent sign-in brings a new code.
        server.setTokenLifetime(3600);
        ensureValidToken(10);
        assertEquals("refreshed", calls.get(0));
        assertNotEquals(first, token());
        assertNotNull(YouTubeClient.fetchChannel(null, null));

        ensureValidToken(10);
        assertEquals("valid", calls.get(1));
        assertFalse(GoogleAuthManager.getInstance().isTokenExpiringWithin(30));
    }

    @Test
    public void aFailedSilentSignInIsReportedEveryTime() throws Exception {
        signInAndExchange();
        Auth.GoogleSignInApi.signOut(signInClient());
        GoogleAuthManager.getInstance().markExpiredNow();

        ensureValidToken(5);
        ensureValidToken(5);
        assertEquals("[failed, failed]", calls.toString());
    }

    @Test
    public void afterADeviceLoginTheRefreshTokenIsUsed() throws Exception {
        // The device-login screen: a code for the device, approved on the page, then the token poll.
        String clientId = string(R.string.server_client_id);
        JSONObject device = new JSONObject(post(GoogleHosts.deviceCodeUrl(), "client_id=" + URLEncoder.encode(clientId, "UTF-8")
                + "&scope=" + URLEncoder.encode("https://www.googleapis.com/auth/youtube", "UTF-8")));
        String poll = "client_id=" + URLEncoder.encode(clientId, "UTF-8") + "&client_secret=" + string(R.string.client_secret)
                + "&code=" + device.getString("device_code") + "&grant_type=" + URLEncoder.encode("http://oauth.net/grant_type/device/1.0", "UTF-8");
        String tokenUrl = GoogleHosts.tokenUrl();
        assertEquals("authorization_pending", new JSONObject(post(tokenUrl, poll)).getString("error"));
        post(device.getString("verification_url"), "user_code=" + device.getString("user_code"));
        assertTrue(GoogleAuthManager.getInstance().saveTokenResponse(post(tokenUrl, poll), activity));
        String first = token();

        GoogleAuthManager.getInstance().markExpiredNow();
        ensureValidToken(5);
        assertEquals("refreshed", calls.get(0));
        assertNotEquals(first, token());

        // A refresh token the server refuses fails, and does so again on the next try.
        PreferenceHelper.putString2("refresh_token", "1//revoked");
        GoogleAuthManager.getInstance().markExpiredNow();
        ensureValidToken(5);
        ensureValidToken(5);
        assertEquals("[refreshed, failed, failed]", calls.toString());
        PreferenceHelper.putBoolean2("device_login", false);
    }

    @Test
    public void aRefusedCodeExchangeIsReportedAsAFailure() throws Exception {
        // Sign-in still hands out codes, but the token endpoint refuses the app's client secret.
        server.stop();
        server = new GoogleApiServer(string(R.string.server_client_id), "another secret", 1935);
        server.start();
        System.setProperty(GoogleHosts.SETTING, server.baseUrl());
        signInAndExchange();
        GoogleAuthManager.getInstance().markExpiredNow();

        ensureValidToken(5);
        assertEquals("[failed]", calls.toString());
        assertFalse(token().startsWith("ya29."));
    }
}
