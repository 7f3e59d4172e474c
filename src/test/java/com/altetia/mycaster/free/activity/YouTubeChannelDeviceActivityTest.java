/*
 * Walks the YouTube device sign-in under Robolectric against the test's GoogleApiServer.
 * YouTubeChannelDeviceActivity fetches and shows a device code, and its channel row hands over to
 * YouTubeDeviceLoginActivity. The login screen polls the token endpoint until the code is approved
 * or refused on the verification page. answer plays the user's browser by posting to that page.
 * signedInTokens runs the whole device flow over HTTP with no activity, so other tests can start
 * signed in. Polling is moved on by idling the main looper in five-second steps, and await waits
 * for replies handled on other threads.
 */
package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.youtube.GoogleStandInTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;

import standin.GoogleApiServer;

@RunWith(RobolectricTestRunner.class)
public class YouTubeChannelDeviceActivityTest extends GoogleStandInTest {


    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the account's user does on the verification page, in a browser elsewhere. */
    private static void answer(String verificationUrl, String userCode, boolean allow) throws Exception {
        // Denial is signalled only by the added deny=1 field, and without it the post approves the
        // code. The user code is URL-encoded because it goes into a form body.
        post(verificationUrl, "user_code=" + URLEncoder.encode(userCode, "UTF-8") + (allow ? "" : "&deny=1"));
    }

    /** A device sign-in done outside the app: the stand-in's token answer for the app's client. */
    static String signedInTokens(GoogleApiServer server) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Asks for a device code with the app's own yt_client_id and the YouTube scope, approves
        // it at once, then exchanges device_code for tokens with the client secret and the device
        // grant type. The raw token response body is returned so callers can pass it to
        // saveTokenResponse.
        String client = "client_id=" + URLEncoder.encode(app.getString(R.string.yt_client_id), "UTF-8");
        JSONObject code = new JSONObject(post(server.baseUrl() + "o/oauth2/device/code", client + "&scope=" + URLEncoder.encode("https://www.googleapis.com/auth/youtube", "UTF-8")));
        answer(code.getString("verification_url"), code.getString("user_code"), true);
        return post(server.baseUrl() + "oauth2/v4/token", client + "&client_secret=" + URLEncoder.encode(app.getString(R.string.client_secret), "UTF-8")
                + "&code=" + code.getString("device_code") + "&grant_type=" + URLEncoder.encode("http://oauth.net/grant_type/device/1.0", "UTF-8"));
    }

    private static Activity openChannel() {
        return Robolectric.buildActivity(YouTubeChannelDeviceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), YouTubeChannelDeviceActivity.class)).setup().get();
    }

    /** Opens the channel screen as the settings' channel row does and follows it to the login screen. */
    private static Activity openLogin() throws Exception {
        final Activity channel = openChannel();
        final TextView code = channel.findViewById(R.id.tv_device_code);
        // The code arrives asynchronously, so the test waits for text before comparing it with the
        // user_code the activity stored in preferences.
        await(() -> code.getText().length() > 0);
        assertEquals(PreferenceHelper.getString2("user_code", ""), code.getText().toString());

        // One click must both finish the channel screen and start the login screen. Robolectric
        // does not launch the started intent, so the login activity is built from it by hand.
        channel.findViewById(R.id.rl_yt_channel_url).performClick();
        assertTrue(channel.isFinishing());
        Intent next = shadowOf(channel).getNextStartedActivity();
        assertEquals(YouTubeDeviceLoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(YouTubeDeviceLoginActivity.class, next).setup().get();
        // The login screen must show the same user code the channel screen showed.
        assertEquals(code.getText().toString(), text(login, R.id.tv_user_code));
        return login;
    }

    @Test
    public void channelChangesAfterTheCodeIsApprovedOnTheGooglePage() throws Exception {
        final Activity login = openLogin();
        // still waiting: the poll hears authorization_pending and asks again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());

        // The URL and code are read off the login screen itself, so a wrongly shown value makes
        // the approval fail.
        answer(text(login, R.id.tv_verification_url), text(login, R.id.tv_user_code), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The preferences below are all expected to be set by the time the screen finishes.
        await(login::isFinishing);

        assertTrue(PreferenceHelper.getBoolean2("device_login", false));
        assertTrue(PreferenceHelper.getString2("access_token", "").startsWith("ya29."));
        assertTrue(PreferenceHelper.getString2("YT_CHANNEL_ID", "").startsWith("UC"));
        assertEquals(GoogleApiServer.ACCOUNT_NAME, PreferenceHelper.getString2("YT_DISPLAY_NAME", ""));
    }

    @Test
    public void refusedCodeStopsPollingAndIsNotReused() throws Exception {
        final Activity login = openLogin();
        answer(text(login, R.id.tv_verification_url), text(login, R.id.tv_user_code), false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        final TextView status = login.findViewById(R.id.tv_login_status);
        // A refused code must end on the youtube_device_denied status, with the screen left open.
        await(() -> status.getText().toString().equals(login.getString(R.string.youtube_device_denied)));

        assertFalse(login.isFinishing());
        assertEquals("", PreferenceHelper.getString2("access_token", ""));
        // The default x differs from the expected empty string, so this proves device_code_expire
        // was actively written empty.
        assertEquals("", PreferenceHelper.getString2("device_code_expire", "x"));
    }

    @Test
    public void codeIsReusedWhileValidAndAFailedRequestSaysSo() throws Exception {
        final Activity first = openChannel();
        await(() -> text(first, R.id.tv_device_code).length() > 0);
        // With the server stopped, a new code request must fail, so the second screen can only
        // show the code kept in preferences.
        server.stop();

        Activity second = openChannel();
        assertEquals(text(first, R.id.tv_device_code), text(second, R.id.tv_device_code));

        // Clearing device_code_expire makes the kept code count as expired, so the third screen
        // asks the stopped server and must show the noconnection dialog.
        PreferenceHelper.putString2("device_code_expire", "");
        openChannel();
        // the progress dialog is an AlertDialog too: wait for the one after it
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals(second.getString(R.string.noconnection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Every progress dialog shown along the way must already be dismissed after the failure.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof android.app.ProgressDialog && shown.isShowing());
        }
    }
}
