/*
 * Checks the YouTube rows of MainHomeSettingActivity once a device sign-in has been saved through
 * GoogleAuthManager. Each test signs in over HTTP with signedInTokens, sets ID_SELECTION to 0 and
 * opens the screen with MainHomeSettingActivityTest.open. The choose and text helpers from that
 * test pick dialog items and read labels. Category and latency choices are stored under keys
 * suffixed with the channel id, while the live stream category and stream status use plain keys.
 */
package com.altetia.mycaster.free.activity;

import static com.altetia.mycaster.free.activity.MainHomeSettingActivityTest.choose;
import static com.altetia.mycaster.free.activity.MainHomeSettingActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.youtube.GoogleAuthManager;
import com.altetia.mycasterpro.youtube.GoogleStandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class YouTubeSettingsTest extends GoogleStandInTest {


    @Test
    public void youTubeRowsAreKeptPerChannel() throws Exception {
        // Saving the token response up front means the screen opens already signed in, with no
        // login screen involved.
        GoogleAuthManager.getInstance().saveTokenResponse(YouTubeChannelDeviceActivityTest.signedInTokens(server), null);
        PreferenceHelper.putInt2("ID_SELECTION", 0);
        // A height of 1440 is above 1080p, which is what makes the ultra-low latency choice below
        // be refused.
        PreferenceHelper.putInt2("video_resolution_height", 1440);
        final MainHomeSettingActivity screen = MainHomeSettingActivityTest.open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.setting_server_youtube).getVisibility());
        // the categories and the channel come from YouTube
        await(() -> !PreferenceHelper.getString2("YT_CHANNEL_ID", "").isEmpty()
                && text(screen, R.id.tv_yt_category).equals(screen.getString(R.string.youtube_choose_category)));
        String channel = PreferenceHelper.getString2("YT_CHANNEL_ID", "");

        screen.findViewById(R.id.rl_yt_category).performClick();
        ListAdapter categories = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        // Music's position is searched for rather than fixed, because the order of the categories
        // comes from the server's list.
        int music = 0;
        while (!"Music".equals(categories.getItem(music))) music++;
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(music);
        // Music carries id 10 in the server's list, and it is stored under YT_CATEGORY_ID plus the
        // channel id.
        assertEquals(10, PreferenceHelper.getInt2("YT_CATEGORY_ID" + channel, 0));
        assertEquals("Music", text(screen, R.id.tv_yt_category));

        // ultra-low latency is refused above 1080p; the choice stays
        choose(screen, R.id.rl_yt_str_optimization, 2);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.select_latency_notification), shadowOf(notice).getMessage().toString());
        // Index 2 is not stored after the notice, so the latency index reads 1.
        assertEquals(1, PreferenceHelper.getInt2("YT_LATENCY_INDEX_SELECTION" + channel, 1));
        choose(screen, R.id.rl_yt_str_optimization, 0);
        assertEquals(0, PreferenceHelper.getInt2("YT_LATENCY_INDEX_SELECTION" + channel, 1));

        choose(screen, R.id.rl_yt_live_stream_category, 2);
        screen.findViewById(R.id.togb_yt_stream_status).performClick();
        // YT_CHANNEL_INDEX_SELECTION and YT_SETTING_STREAM_STATUS carry no channel suffix, unlike
        // the category and latency keys.
        assertEquals(2, PreferenceHelper.getInt2("YT_CHANNEL_INDEX_SELECTION", 0));
        assertTrue(PreferenceHelper.getBoolean2("YT_SETTING_STREAM_STATUS", false));

        screen.findViewById(R.id.rl_yt_channel).performClick();
        assertEquals(YouTubeChannelDeviceActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void channelCanNotChangeWhileABroadcastIsPrepared() throws Exception {
        GoogleAuthManager.getInstance().saveTokenResponse(YouTubeChannelDeviceActivityTest.signedInTokens(server), null);
        PreferenceHelper.putInt2("ID_SELECTION", 0);
        // With YT_START_STATE at 1, clicking the channel row must show
        // youtube_change_channel_warning and start no activity.
        PreferenceHelper.putInt2("YT_START_STATE", 1);
        MainHomeSettingActivity screen = MainHomeSettingActivityTest.open();

        screen.findViewById(R.id.rl_yt_channel).performClick();

        assertEquals(screen.getString(R.string.youtube_change_channel_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
