/*
 * Exercises the live screen's camera controls through LiveScreen, with the shadows for the H.264
 * encoder and the camera characteristic keys. Each test sets Home's choice, opens RecordActivity
 * on a phone set up in its runnable, and waits for RtmpStreamer to start. It then checks what the
 * controls change on the shared RtmpStreamer instance and in preferences. close tears the screen
 * down after each test, and does nothing when open never returned.
 */
package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.streamer.RtmpStreamer;
import com.altetia.streamer.device.ShadowSurfaceH264Encoder;
import com.altetia.streamer.video.VideoManager;

import com.altetia.streamer.device.ShadowCameraCharacteristicsKeys;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceH264Encoder.class, ShadowCameraCharacteristicsKeys.class})
public class RecordActivityControlsTest {
    // Set once LiveScreen.open returns. It stays null if opening threw, which close() checks.
    private LiveScreen screen;

    @After
    public void close() {
        if (screen != null) screen.close();
    }

    // Each click is followed by idle, so what the control posted has run before the checks.
    private void click(int id) {
        screen.activity.findViewById(id).performClick();
        LiveScreen.idle(0);
    }

    private String text(int id) {
        return ((TextView) screen.activity.findViewById(id)).getText().toString();
    }

    // Builds an event with one pointer per entry of points, ids 0 upward in order. Meta state,
    // buttons, device, edge flags, source and flags are 0, and precision is 1. Every event of one
    // gesture must share the same down time.
    private static MotionEvent touch(long down, int action, float[][] points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void cameraControlsOnTheLiveScreen() throws Exception {
        // Paid edition, because the bitrate bar further down is Pro-only.
        PreferenceHelper.putBoolean2("mycaster_free", false);
        LiveScreen.homeChose(RtmpStreamer.StreamService.RTMP, "rtmp://127.0.0.1:1935/live/ctl");
        screen = LiveScreen.open(() -> {
            CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
            try {
                CameraCharacteristics back = cameras.getCameraCharacteristics("0");
                CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
                // The front camera copies every key of camera 0 and changes only LENS_FACING, so
                // the flip has a second camera to switch to.
                for (CameraCharacteristics.Key key : back.getKeys()) shadowOf(front).set(key, back.get(key));
                shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
                shadowOf(cameras).addCamera("1", front);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The streamer starts in the background. cameraReady then plays the camera's part once it
        // has started.
        assertTrue(LiveScreen.await(() -> RtmpStreamer.getInstance().isStarted(), 15000));
        screen.device.cameraReady();

        // mic off: stored and the audio muted
        click(R.id.mic_button);
        assertFalse(PreferenceHelper.getBoolean2("SETTING_SOUND", true));
        assertTrue(RtmpStreamer.getInstance().getAudioConfig().mute);

        // flash: the back camera's torch
        click(R.id.flash_button);
        // flashMode is private to the video stream, so it is read by reflection.
        assertEquals(CameraMetadata.FLASH_MODE_TORCH, (int) ReflectionHelpers.getField(RtmpStreamer.getInstance().getVideoStream(), "flashMode"));

        // exposure panel: one zoom-in step is 3 x 1/6 EV
        click(R.id.img_exposure);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.exposure_container).getVisibility());
        ZoomControls steps = screen.activity.findViewById(R.id.exposure_seekbar_zoom);
        steps.getChildAt(1).performClick();
        assertEquals("+0.5 EV", text(R.id.tv_seekbar));
        // exposureIndex counts sixths of an EV, so 3 gives 3/6 = 0.5, shown as +0.5 EV.
        assertEquals(3, RtmpStreamer.getInstance().getVideoSettings().exposureIndex);

        // bitrate bar (Pro): the encoder takes the new rate, the readout shows it
        click(R.id.tv_br);
        SeekBar bitrate = screen.activity.findViewById(R.id.bitrate_seekbar);
        bitrate.setProgress(500);
        // Progress counts kbps above minBitrate. For example, a 1000000 minimum with progress 500
        // gives 1500000, which reads 1500 Kbps and 1.50Mb.
        int expected = RtmpStreamer.getInstance().getBitrateInfo().minBitrate + 500 * 1000;
        assertEquals(expected, RtmpStreamer.getInstance().getBitrateInfo().currentBitrate);
        assertEquals(String.format("%d Kbps", expected / 1000), text(R.id.tv_seekbar));
        assertEquals(String.format("%.2fMb", expected / 1000000f), text(R.id.tv_br)); // kbps shown as Mb

        // pinch on the preview zooms in
        View preview = screen.activity.findViewById(R.id.surface_view);
        long down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, new float[][]{{300, 300}}));
        // The second finger's pointer index 1 is shifted into the action by
        // ACTION_POINTER_INDEX_SHIFT.
        preview.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{300, 300}, {400, 400}}));
        // Each move spreads the fingers 40 px further apart on each axis. Over five steps the gap
        // on each axis grows from 100 to 500 px, which is a pinch outward.
        for (int i = 1; i <= 5; i++) {
            preview.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, new float[][]{{300 - 40 * i, 300 - 40 * i}, {400 + 40 * i, 400 + 40 * i}}));
        }
        LiveScreen.idle(0);
        assertTrue(RtmpStreamer.getInstance().getVideoSettings().zoomIndex > 0);
        // Both fingers are lifted so the next gesture starts with none down.
        preview.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{100, 100}, {600, 600}}));
        preview.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, new float[][]{{100, 100}}));

        // long press cycles the focus mode: continuous -> manual
        down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, new float[][]{{200, 200}}));
        // Holding for 1 s of looper time fires the long press.
        LiveScreen.idle(1000);
        preview.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, new float[][]{{200, 200}}));
        assertEquals(screen.activity.getString(R.string.message_focus_mode_manual), ShadowToast.getTextOfLatestToast());
        // The manual mode is stored as focusMode 1.
        assertEquals(1, RtmpStreamer.getInstance().getVideoSettings().focusMode);

        // tap to focus there
        down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, new float[][]{{320, 180}}));
        // A quick tap in manual mode sets exactly one autofocus region, and the toast stays the
        // manual-mode one.
        preview.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, new float[][]{{320, 180}}));
        LiveScreen.idle(0);
        assertEquals(screen.activity.getString(R.string.message_focus_mode_manual), ShadowToast.getTextOfLatestToast());
        assertTrue(RtmpStreamer.getInstance().getVideoSettings().afRegions.length == 1);

        // flip: the other camera is stored for next time
        click(R.id.flip_camera_button);
        // The flip completes in the background, so the stored CAMERA_ID is awaited. After it, the
        // streamer's camera is no longer 0.
        assertTrue(LiveScreen.await(() -> "1".equals(PreferenceHelper.getString2("CAMERA_ID", "0")), 5000));
        assertNotEquals("0", RtmpStreamer.getInstance().getCameraId());
    }

    @Test
    public void eachOtherCameraGetsASizeOfItsOwn() throws Exception {
        LiveScreen.homeChose(RtmpStreamer.StreamService.RTMP, "rtmp://127.0.0.1:1935/live/three");
        // a phone with three cameras: a second like the back one, a third without the stream's 1280x720
        screen = LiveScreen.open(() -> {
            CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
            try {
                CameraCharacteristics back = cameras.getCameraCharacteristics("0");
                // Camera 1 reuses camera 0's characteristics as they are. Camera 2 copies them but
                // replaces the stream configuration map with one offering only 640x480 and
                // 960x540.
                shadowOf(cameras).addCamera("1", back);
                CameraCharacteristics third = ShadowCameraCharacteristics.newCameraCharacteristics();
                for (CameraCharacteristics.Key key : back.getKeys()) shadowOf(third).set(key, back.get(key));
                shadowOf(third).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(new Size(640, 480)).addOutputSize(new Size(960, 540)).build());
                shadowOf(cameras).addCamera("2", third);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(LiveScreen.await(() -> RtmpStreamer.getInstance().isStarted(), 15000));
        // cameraInfoList is the streamer's private list, read by reflection. The assertions expect
        // one entry per camera, in id order.
        List<VideoManager.CameraInfo> registered = ReflectionHelpers.getField(RtmpStreamer.getInstance(), "cameraInfoList");
        assertEquals(3, registered.size());
        assertEquals("1280x720", registered.get(0).previewSize.width + "x" + registered.get(0).previewSize.height);
        assertEquals("1280x720", registered.get(1).previewSize.width + "x" + registered.get(1).previewSize.height);
        // The two cameras that offer 1280x720 get it. Camera 2 lacks it and gets 960x540 rather
        // than 640x480.
        assertEquals("960x540", registered.get(2).previewSize.width + "x" + registered.get(2).previewSize.height);
    }
}
