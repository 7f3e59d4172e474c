package com.altetia.mycasterpro.youtube;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altetia.mycaster.free.AppApplication;
import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.auth.GoogleSignInHelper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.After;
import org.junit.Before;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.GoogleApiServer;

/** Starts the Google stand-in server on 127.0.0.1 and points the app's setting at it. */
public abstract class GoogleStandInTest {
    protected GoogleApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new GoogleApiServer(string(R.string.server_client_id), string(R.string.client_secret), 1935);
        server.start();
        System.setProperty(GoogleHosts.SETTING, server.baseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty(GoogleHosts.SETTING);
        server.stop();
    }

    protected static String string(int id) {
        return AppApplication.getAppContext().getString(id);
    }

    /** The app's shared sign-in client, as the Home screen gets it. */
    protected static GoogleApiClient signInClient() {
        return GoogleSignInHelper.getInstance(AppApplication.getAppContext()).getApiClient();
    }

    /** The user picks the account on the sign-in screen; the app exchanges the code as Home does. */
    protected static GoogleSignInResult signInAndExchange() {
        GoogleApiClient client = signInClient();
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(Auth.GoogleSignInApi.getSignInIntent(client));
        GoogleAuthManager.getInstance().exchangeAuthCode(true, string(R.string.server_client_id), string(R.string.client_secret),
                result.getSignInAccount().getServerAuthCode(), string(R.string.redirect_uri));
        return result;
    }

    /** What nginx-rtmp's on_publish / on_publish_done hooks send for a stream key. */
    protected void rtmpHook(String hook, String key) throws Exception {
        post(server.baseUrl() + "standin/rtmp/" + hook, "call=publish&app=live&name=" + URLEncoder.encode(key, "UTF-8"));
    }

    /** POSTs a form; returns the answer's body, whatever its status. */
    protected static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        OutputStream os = c.getOutputStream();
        os.write(form.getBytes("UTF-8"));
        os.close();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Runs the UI thread until the condition holds (callbacks come there), for at most 10 s. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
