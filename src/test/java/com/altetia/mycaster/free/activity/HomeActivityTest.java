package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.database.DatabaseHelper;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.youtube.GoogleStandInTest;
import com.facebook.AccessToken;
import com.facebook.LocalGraph;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.GoogleApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends GoogleStandInTest {

    /**
     * Tile ids in index order. selectedTile returns an index into this array, and the tests
     * compare that index with the stored ID_SELECTION value (6 is img_rtmp2 in both). Reordering
     * the array changes what every assertion means.
     */
    private static final int[] TILES = {R.id.img_youtube, R.id.img_afreeca, R.id.img_fb, R.id.img_pandora,
            R.id.img_ustream, R.id.img_wowza, R.id.img_rtmp2, R.id.img_rtmp1};

    @Before
    public void startFacebook() {
        System.setProperty("mycaster.facebook.graph", server.baseUrl());
        LocalGraph.reset();
    }

    @After
    public void stopFacebook() {
        // Logs out, clears the property, and closes and nulls the DatabaseHelper singleton, so the
        // next test's Home starts with no Facebook token and no open database.
        LoginManager.getInstance().logOut();
        System.clearProperty("mycaster.facebook.graph");
        if (DatabaseHelper.instance != null) DatabaseHelper.instance.close();
        DatabaseHelper.instance = null;
    }

    /** Home as the launcher opens it. */
    private static HomeActivity home() {
        // Both permissions are granted up front, so the gate starts Home instead of asking for
        // them.
        Activity gate = PermissionActivityTest.launch(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the host keeps a plain and a for-result record of each start: take both
        shadowOf(gate).getNextStartedActivityForResult();
        // Home is built from the exact intent the gate started, not from a fresh one.
        Intent intent = shadowOf(gate).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Runs the work Home posted during setup before the tests inspect its tiles.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Returns the index in TILES of the one selected tile, or -1 when none is selected. A second
     * selected tile fails the test at once, which checks Home's one-selection rule.
     */
    private static int selectedTile(Activity home) {
        int selected = -1;
        for (int i = 0; i < TILES.length; i++) {
            if (home.findViewById(TILES[i]).isSelected()) {
                assertEquals("one tile at a time", -1, selected);
                selected = i;
            }
        }
        return selected;
    }

    private static String latestMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets a dialog posted to the looper appear before the newest AlertDialog's
        // message is read.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The account dialog that a long press opens, answered "yes". */
    private static String signOutThroughTheAccountDialog(Activity home, int tile) {
        home.findViewById(tile).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The account name is read before yes is pressed, while the dialog still shows the
        // signed-in account.
        String name = ((TextView) dialog.findViewById(R.id.tv_acc_name)).getText().toString();
        dialog.findViewById(R.id.btn_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return name;
    }

    @Test
    public void serverTileSavedDestinationIsSelectedAndStartOpensTheLiveScreen() {
        HomeActivity home = home();
        // A fresh install has no saved destination, so no tile is selected.
        assertEquals(-1, selectedTile(home));

        home.findViewById(R.id.img_rtmp2).performClick();
        // A server tile does not select itself. It opens the destination form for a result with
        // request code 10, and only the returned result selects it.
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(10, settings.requestCode);
        Activity form = Robolectric.buildActivity(SettingServerDestionationActivity.class, settings.intent).setup().get();
        SettingServerDestionationActivityTest.type(form, R.id.edt_url, "rtmp://127.0.0.1:1935/live");
        SettingServerDestionationActivityTest.type(form, R.id.edt_servername, "home");
        form.findViewById(R.id.btn_continue).performClick();
        // The form's result code is handed back to Home by hand, because the two activities are
        // built separately.
        shadowOf(home).receiveResult(settings.intent, shadowOf(form).getResultCode(), null);

        assertEquals(6, selectedTile(home));
        assertEquals(6, PreferenceHelper.getInt2("ID_SELECTION", -1));
        // The saved url_link is the form's URL and its server name joined with a slash.
        assertEquals("rtmp://127.0.0.1:1935/live/home", PreferenceHelper.getString2("url_link", ""));

        home.findViewById(R.id.rl_start).performClick();
        assertEquals(RecordActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Start launches RecordActivity and finishes Home.
        assertTrue(home.isFinishing());
    }

    @Test
    public void startWarnsWithNoTileAndWithNoNetwork() {
        HomeActivity home = home();
        home.findViewById(R.id.rl_start).performClick();
        // With nothing selected, start only warns.
        assertEquals(home.getString(R.string.warning_require_to_select_broadcast_channel), latestMessage());

        home.findViewById(R.id.img_rtmp1).performClick();
        // img_rtmp1 only shows a warning and never becomes selected.
        assertEquals(home.getString(R.string.rtsp_warning), latestMessage());
        assertEquals(-1, selectedTile(home));

        // A second Home is built with 6 already saved, so its only missing condition is a network.
        // With no active network, start warns, starts nothing and leaves Home open.
        PreferenceHelper.putInt2("ID_SELECTION", 6);
        home = home();
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.findViewById(R.id.rl_start).performClick();
        assertEquals(home.getString(R.string.noconnection), latestMessage());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void youTubeSignInSelectsTheTileAndSignOutClearsIt() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.img_youtube).performClick();
        // no account is signed in yet: the interactive sign-in opens
        await(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        // The sign-in is answered with RESULT_OK, and the request's own intent is passed back as
        // the result data.
        assertEquals(9001, signIn.requestCode);
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);

        assertEquals(0, selectedTile(home));
        assertEquals(GoogleApiServer.ACCOUNT_NAME, PreferenceHelper.getString2("YT_DISPLAY_NAME", ""));
        // The channel id arrives from background work after sign-in, so it is awaited rather than
        // asserted, and only its UC prefix is checked.
        await(() -> PreferenceHelper.getString2("YT_CHANNEL_ID", "").startsWith("UC"));

        assertEquals(GoogleApiServer.ACCOUNT_NAME, signOutThroughTheAccountDialog(home, R.id.img_youtube));
        // Sign-out clears the selection asynchronously. Reading ID_SELECTION with a default of 0
        // makes a missing key fail, since only a stored -1 passes.
        await(() -> selectedTile(home) == -1);
        assertEquals(-1, PreferenceHelper.getInt2("ID_SELECTION", 0));
    }

    @Test
    public void savedYouTubeChoiceWithNoSignedInAccountIsCleared() throws Exception {
        // Index 0 is the YouTube tile. With no Google account signed in, Home drops the saved
        // choice once its background check finishes.
        PreferenceHelper.putInt2("ID_SELECTION", 0);
        HomeActivity home = home();
        await(() -> selectedTile(home) == -1);
        assertEquals(-1, PreferenceHelper.getInt2("ID_SELECTION", 0));
    }

    @Test
    public void facebookSignInWithAPageChosenAndSignOut() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.img_fb).performClick();
        // Sign-in against LocalGraph ends in a list that offers the user first and the page
        // second.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(LocalGraph.USER_NAME, choice.getListView().getAdapter().getItem(0));
        assertEquals(LocalGraph.PAGE_NAME, choice.getListView().getAdapter().getItem(1));
        shadowOf(choice).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, selectedTile(home));
        assertEquals(LocalGraph.PAGE_NAME, PreferenceHelper.getString2("FB_DISPLAY_NAME", ""));
        // After the page is picked, the current access token belongs to the page, not the user.
        assertEquals(LocalGraph.PAGE_ID, AccessToken.getCurrentAccessToken().getUserId());

        assertEquals(LocalGraph.PAGE_NAME, signOutThroughTheAccountDialog(home, R.id.img_fb));
        // Signing out through the dialog leaves no Facebook token and no selected tile.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(-1, selectedTile(home));
    }
}
