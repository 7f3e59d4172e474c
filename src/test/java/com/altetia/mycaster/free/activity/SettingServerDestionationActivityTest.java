/*
 * Checks the server destination form opened for one streaming service: what Continue stores in
 * url_link and in the database, how a reopened form shows it again, and how a blank key, Back and
 * a recreated screen are handled. open builds the activity with the service's ordinal as the
 * serverCodeExtra, type fills fields, and closeDatabase drops the DatabaseHelper singleton after
 * each test.
 */
package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.database.DatabaseHelper;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.streamer.RtmpStreamer.StreamService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingServerDestionationActivityTest {

    @After
    public void closeDatabase() {
        // The field is also nulled, so a closed instance is never left in place for the next test.
        if (DatabaseHelper.instance != null) DatabaseHelper.instance.close();
        DatabaseHelper.instance = null;
    }

    /** Opened the way Home's server tiles open it. */
    static Activity open(StreamService service) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingServerDestionationActivity.class);
        intent.putExtra(SettingServerDestionationActivity.serverCodeExtra, service.ordinal());
        // setup() takes the activity through create, start and resume, so the form has loaded any
        // saved row by the time open returns.
        return Robolectric.buildActivity(SettingServerDestionationActivity.class, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        // A null value leaves the field as the form filled it, so null cells in the table below
        // mean the field was never typed.
        if (text != null) ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String field(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachServiceSavesItsDestinationAndShowsItAgain() {
        Object[][] cases = {
                // service, URL typed, stream key, user, password, url_link stored
                {StreamService.AFREECATV, "rtmp://afreeca.example/app/", "k1", null, null, "rtmp://afreeca.example/app/k1"},
                {StreamService.FACEBOOK, "rtmps://fb.example:443/rtmp/FB-1", null, null, null, "rtmps://fb.example:443/rtmp/FB-1"},
                {StreamService.PANDORA, "rtmp://pandora.example/live", "k3", null, null, "rtmp://pandora.example/live/k3"},
                {StreamService.USTREAM, "rtmp://ustream.example/live/", "k4", null, null, "rtmp://ustream.example/live/k4"},
                {StreamService.WOWZA, "rtmp://wowza.example/app", "k5", "ann", "pw5", "rtmp://wowza.example/app/k5"},
                {StreamService.RTMP, "rtmp://127.0.0.1/live/", "k6", "bob", "pw6", "rtmp://127.0.0.1/live/k6"},
                {StreamService.RTSP, "rtsp://127.0.0.1:8554/cam", "k7", "", "", "rtsp://127.0.0.1:8554/cam/k7"},
        };
        for (Object[] c : cases) {
            StreamService service = (StreamService) c[0];
            String key = (String) c[2], user = (String) c[3], password = (String) c[4], link = (String) c[5];
            Activity form = open(service);
            type(form, R.id.edt_url, (String) c[1]);
            type(form, R.id.edt_servername, key);
            type(form, R.id.edt_username, user);
            type(form, R.id.edt_password, password);
            form.findViewById(R.id.btn_continue).performClick();

            assertTrue(service.name(), form.isFinishing());
            // A saved destination finishes the form with result code 1.
            assertEquals(1, shadowOf(form).getResultCode());
            assertEquals(link, PreferenceHelper.getString2("url_link", ""));

            // a new screen reads the row back from the database
            Activity again = open(service);
            assertEquals(service.name(), key == null ? link : link.substring(0, link.length() - key.length() - 1), field(again, R.id.edt_url));
            if (key != null) assertEquals(key, field(again, R.id.edt_servername));
            // Rows with a null user skip the credential checks, while the last row's empty strings
            // must come back empty.
            if (user != null) {
                assertEquals(user, field(again, R.id.edt_username));
                assertEquals(password, field(again, R.id.edt_password));
            }
        }
        // only Wowza hands its credentials to the streamer
        assertEquals("ann", PreferenceHelper.getString2("user_name", ""));
        assertEquals("pw5", PreferenceHelper.getString2("user_password", ""));
    }

    @Test
    public void missingStreamKeyKeepsTheFormOpenAndBackCancels() {
        PreferenceHelper.putString2("url_link", "rtmp://old.example/live/old");
        Activity form = open(StreamService.USTREAM);
        type(form, R.id.edt_url, "rtmp://ustream.example/live");
        // A key of spaces only counts as missing.
        type(form, R.id.edt_servername, "   ");
        form.findViewById(R.id.btn_continue).performClick();

        assertEquals(form.getString(R.string.addnewserverdatarequired), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // A refused save leaves the earlier url_link untouched.
        assertEquals("rtmp://old.example/live/old", PreferenceHelper.getString2("url_link", ""));

        // Back finishes the form with RESULT_CANCELED instead of a save.
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
    }

    @Test
    public void turnedScreenKeepsOneFormWithWhatWasTyped() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingServerDestionationActivity.class);
        intent.putExtra(SettingServerDestionationActivity.serverCodeExtra, StreamService.RTMP.ordinal());
        ActivityController<SettingServerDestionationActivity> controller = Robolectric.buildActivity(SettingServerDestionationActivity.class, intent).setup();
        type(controller.get(), R.id.edt_url, "rtmp://127.0.0.1/turned/");

        // After recreation there must still be one fragment, not a second form added on top of the
        // first, and the typed URL must survive.
        SettingServerDestionationActivity turned = controller.recreate().get();
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
        assertEquals("rtmp://127.0.0.1/turned/", field(turned, R.id.edt_url));
        // The toolbar title comes from the service code in the intent, here RTMP.
        assertEquals("RTMP", ((TextView) turned.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void pandoraServerPastedWithATrailingSlashGivesOneSlashBeforeTheKey() {
        Activity form = open(StreamService.PANDORA);
        type(form, R.id.edt_url, "rtmp://pandora.example/live/");
        type(form, R.id.edt_servername, "k3");
        form.findViewById(R.id.btn_continue).performClick();

        assertTrue(form.isFinishing());
        assertEquals("rtmp://pandora.example/live/k3", PreferenceHelper.getString2("url_link", ""));
        // Reopened, the URL field shows the server without the trailing slash that was pasted.
        assertEquals("rtmp://pandora.example/live", field(open(StreamService.PANDORA), R.id.edt_url));
    }
}
