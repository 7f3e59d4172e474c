/*
 * Drives WebviewActivity end to end under Robolectric. The page must load the pandora_url string.
 * Its destination button must start SettingServerDestionationActivity for a result. What that form
 * returns decides what the page does. A cancelled result leaves the page open and ID_SELECTION
 * unwritten. A saved form's result code and intent are fed back into the page, which then stores
 * the joined URL, selects PANDORA and finishes. Form fields are filled through
 * SettingServerDestionationActivityTest.type, so the two tests share that helper.
 */
package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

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
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    /**
     * Closes and clears the static DatabaseHelper.instance after each test so the next test starts
     * without this one's open database; the null check covers a run that never opened it.
     */
    @After
    public void closeDatabase() {
        if (DatabaseHelper.instance != null) DatabaseHelper.instance.close();
        DatabaseHelper.instance = null;
    }

    @Test
    public void pandoraPageLeadsToItsDestinationAndSelectsPandora() {
        Intent fromHome = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class);
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, fromHome).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        // The shadow WebView records the last URL passed to loadUrl, so this proves the page
        // loaded pandora_url on setup.
        assertEquals(page.getString(R.string.pandora_url), shadowOf(webView).getLastLoadedUrl());

        page.findViewById(R.id.btn_set_destination).performClick();
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(SettingServerDestionationActivity.class.getName(), request.intent.getComponent().getClassName());

        // leaving the form without saving keeps the page and the old selection
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse(page.isFinishing());
        // -1 is also the default passed in, so this holds only if the cancel wrote nothing under
        // ID_SELECTION.
        assertEquals(-1, PreferenceHelper.getInt2("ID_SELECTION", -1));

        // The form is built from the very intent the page started, so it sees the same extras the
        // page put in.
        Activity form = Robolectric.buildActivity(SettingServerDestionationActivity.class, request.intent).setup().get();
        SettingServerDestionationActivityTest.type(form, R.id.edt_url, "rtmp://pandora.example/live");
        SettingServerDestionationActivityTest.type(form, R.id.edt_servername, "pk");
        form.findViewById(R.id.btn_continue).performClick();
        // The form runs as a separate activity here, so its result is handed back to the page by
        // hand, together with the request intent that started it.
        shadowOf(page).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        // The stored link is the URL field and the server name joined with a slash: the typed URL
        // plus pk gives the URL ending in /live/pk.
        assertEquals("rtmp://pandora.example/live/pk", PreferenceHelper.getString2("url_link", ""));
        assertEquals(StreamService.PANDORA.ordinal(), PreferenceHelper.getInt2("ID_SELECTION", -1));
        assertTrue(page.isFinishing());
        // The page sets result code 1 for its own caller before finishing.
        assertEquals(1, shadowOf(page).getResultCode());
    }
}
