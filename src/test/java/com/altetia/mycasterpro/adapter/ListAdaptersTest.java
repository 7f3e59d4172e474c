/*
 * Binds ChatAdapter and VideoListAdapter rows under Robolectric with the application context, then
 * reads the views back. The chat test checks the text fields and the GradientDrawable background
 * colour taken from each message. It also checks that a passed-in row is rebound rather than
 * replaced. The video test checks the four text fields and the cover image when the file path
 * points nowhere.
 */
package com.altetia.mycasterpro.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.altetia.mycaster.free.AppApplication;
import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.model.RecordedVideo;
import com.altetia.mycasterpro.model.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

    /**
     * Taken once per test instance from AppApplication; both adapters inflate their rows with it.
     */
    private final Context context = AppApplication.getAppContext();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chatRowShowsTheMessageInItsOwnColour() {
        ChatMessage plain = new ChatMessage();
        plain.setAuthor("Ann");
        plain.setText("hello");
        ChatMessage superChat = new ChatMessage();
        superChat.setAuthor("Bob");
        superChat.setText("$5");
        superChat.setTime("10:15 AM");
        superChat.setColor("#DDf8b31d");
        ChatAdapter adapter = new ChatAdapter(context, Arrays.asList(plain, superChat));
        // The parent is only what inflation needs for layout params, and the rows are never added
        // to it.
        FrameLayout parent = new FrameLayout(context);

        View first = adapter.getView(0, null, parent);
        View second = adapter.getView(1, null, parent);

        assertEquals("Ann", text(first, R.id.tv_yt_username));
        assertEquals("hello", text(first, R.id.tv_yt_chattext));
        // A message with no time set must show an empty timestamp.
        assertEquals("", text(first, R.id.tv_yt_timestamp));
        assertEquals("10:15 AM", text(second, R.id.tv_yt_timestamp));
        // The background colour is read back from the row's GradientDrawable, so the adapter must
        // set it as a colour on that drawable.
        int firstColour = ((GradientDrawable) first.findViewById(R.id.chatMessageView).getBackground()).getColor().getDefaultColor();
        int secondColour = ((GradientDrawable) second.findViewById(R.id.chatMessageView).getBackground()).getColor().getDefaultColor();
        // A message with no colour of its own falls back to #DDFFFFFF.
        assertEquals(Color.parseColor("#DDFFFFFF"), firstColour);
        assertEquals(Color.parseColor("#DDf8b31d"), secondColour);
        // a recycled row is bound again, not inflated
        assertSame(first, adapter.getView(1, first, parent));
        assertEquals("Bob", text(first, R.id.tv_yt_username));
    }

    @Test
    public void videoRowShowsTheRecordingWithTheAppIconWhenNoThumbnail() {
        RecordedVideo video = new RecordedVideo();
        video.setDate("2026/12/15 10:00");
        video.setDuration("00:01:05");
        video.setResolution("1280x720");
        video.setSize("1.50 MB");
        video.setPath("/nonexistent/movie.mp4");
        View row = new VideoListAdapter(context, Arrays.asList(video)).getView(0, null, new FrameLayout(context));

        assertEquals("2026/12/15 10:00", text(row, R.id.tv_title));
        assertEquals("1280x720", text(row, R.id.tv_resolution));
        assertEquals("00:01:05", text(row, R.id.tv_duration));
        assertEquals("1.50 MB", text(row, R.id.tv_size));
        // The path does not exist, so no thumbnail can be made; a non-null drawable shows a
        // fallback image was set instead.
        assertNotNull(((ImageView) row.findViewById(R.id.img_cover)).getDrawable());
    }
}
