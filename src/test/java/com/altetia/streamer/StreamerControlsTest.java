/*
 * Checks the streamer's user-facing controls with the rig's Robolectric device. Each test builds
 * the singleton through StreamerRig.createStreamer with the rig's 240-line, 500000 bps settings
 * and then works one control. The result is read through getters, the packet queue, or private
 * fields read by reflection. Tests that need a camera request first call cameraReady, and the
 * singleton is released after every test.
 */
package com.altetia.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.view.View;

import com.altetia.streamer.device.ShadowCameraCharacteristicsKeys;
import com.altetia.streamer.device.ShadowSurfaceH264Encoder;
import com.altetia.streamer.queue.EncodedPacket;
import com.altetia.streamer.queue.PacketSink;
import com.altetia.streamer.video.CameraFeatures;
import com.altetia.streamer.video.CameraSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSurfaceH264Encoder.class, ShadowCameraCharacteristicsKeys.class})
public class StreamerControlsTest {
    private final StreamerRig rig = new StreamerRig();

    @After
    public void tearDown() {
        RtmpStreamer.getInstance().release();
    }

    /**
     * The bitrate seek bar: values inside [min, max] are taken (with peakPercent headroom for the
     * adaptive steps), values outside change nothing; the adaptive steps stay within the limits.
     */
    @Test
    public void bitrateStaysWithinItsLimits() {
        RtmpStreamer s = rig.createStreamer("rtmp://127.0.0.1/live/x", false);
        CameraSettings cs = s.getBitrateInfo();
        // 500000 is the rig's starting bitrate; its limits are 200000 and 1000000, with
        // peakPercent 20.
        assertEquals(500000, cs.currentBitrate);

        assertTrue(s.setBitrate(800000));
        // The peak follows the accepted value: 800000 plus 20% is 960000.
        assertEquals(960000, cs.peakBitrate);
        // 1200000 is above the 1000000 maximum and 100000 is below the 200000 minimum, so the
        // current value stays at 800000.
        assertFalse(s.setBitrate(1200000));
        assertFalse(s.setBitrate(100000));
        assertEquals(800000, cs.currentBitrate);

        s.enableMonitoring();
        assertTrue(s.increaseBitrate());
        assertEquals(900000, cs.currentBitrate);
        assertFalse(s.increaseBitrate()); // 1,000,000 is above the peak
        // Lowers the 900000 rate by 200000, to 700000.
        assertTrue(s.adjustBitrate(20));
        assertEquals(700000, cs.currentBitrate);
    }

    /**
     * A publisher that stops taking packets: the traffic observer sees the backlog grow and
     * brings the encoder down to the minimum once the backlog nears the queue offset.
     */
    @Test
    public void backlogLowersTheBitrate() {
        RtmpStreamer s = rig.createStreamer("rtmp://127.0.0.1/live/x", false);
        assertTrue(rig.awaitEvent("audio STARTED", 5000));
        s.enableMonitoring();
        TrafficObserver observer = new TrafficObserver();
        observer.start();
        try {
            // Pins the send position at the head, which is the oldest packet held (lastAudio walks
            // upward from it); nothing here moves it, so the backlog grows with each encoded
            // packet.
            s.getStreamQueue().setSendSequence(s.getStreamQueue().getHeadSequence());
            // 200000 is the rig's minimum bitrate.
            assertTrue(rig.await(() -> s.getBitrateInfo().currentBitrate == 200000, 10000));
        } finally {
            // Stopped in finally so the observer does not keep running into later tests.
            observer.stop();
        }
    }

    /**
     * Tap to focus: the touch point on the 640x360 preview becomes a 100x100 box in driver
     * coordinates (sensor turned 90 degrees), kept inside the range at the edge, and the camera's
     * AF region on its 4000x3000 array.
     */
    @Test
    public void tapToFocusMapsOntoTheSensor() {
        RtmpStreamer s = rig.createStreamer("rtmp://127.0.0.1/live/x", false);
        // Makes VideoManager build the preview request that setFocusAreas acts on.
        rig.cameraReady();
        // (384, 180) on 640x360 is 60% across and halfway down, (200, 0) on a -1000..1000 scale;
        // turned 90 degrees it is (0, -200), and the 100x100 box around it is (-50, -250, 50,
        // -150).
        assertEquals(new Rect(-50, -250, 50, -150), s.calculateFocusArea(384, 180).get(0).area);
        // The bottom-right corner centres on (1000, -1000); the box is moved back inside the
        // range, not cut, so it keeps its 100x100 size.
        assertEquals(new Rect(900, -1000, 1000, -900), s.calculateFocusArea(640, 360).get(0).area);

        assertTrue(s.isFocusEnabled());
        assertTrue(s.setFocusAreas(s.calculateFocusArea(384, 180)));
        // On the 4000x3000 array, 100 units of the 2000-unit range become 200 pixels across and
        // 150 down.
        assertEquals(new Rect(1899, 1124, 2099, 1274), s.getVideoSettings().afRegions[0].getRect());
    }

    /**
     * Zoom: the camera's 4x digital zoom becomes 41 steps (the zoom bar shows); requests are
     * clamped to them and crop the centre of the sensor.
     */
    @Test
    public void zoomIsClampedAndCropsTheCentre() {
        RtmpStreamer s = rig.createStreamer("rtmp://127.0.0.1/live/x", false);
        CaptureRequest.Builder request = rig.cameraReady();
        CameraFeatures f = s.getVideoSettings();
        assertTrue(s.isZoomSupported());
        // 4x digital zoom gives indexes 0 to 40.
        assertEquals(40, f.maxZoomIndex);

        s.setZoomLevel(99);
        assertEquals(40, f.zoomIndex);
        // Index 40 is the full 4x: a quarter of 4000x3000, 1000x750, centred on (2000, 1500).
        assertEquals(new Rect(1500, 1125, 2500, 1875), request.get(CaptureRequest.SCALER_CROP_REGION));
        s.setZoomLevel(-2);
        assertEquals(0, f.zoomIndex);
    }

    /**
     * The microphone toggle: muted, the stream carries silence; unmuted, the microphone again.
     * (Robolectric's AAC encoder passes samples through, so silence shows as zero bytes.)
     */
    @Test
    public void muteSendsSilence() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every microphone byte is 0x55, so an unmuted audio packet is never all zeros.
                Arrays.fill(data, offset, offset + size, (byte) 0x55);
                return size;
            }
        });
        RtmpStreamer s = rig.createStreamer("rtmp://127.0.0.1/live/x", false);
        assertTrue(rig.awaitEvent("audio STARTED", 5000));
        assertTrue(rig.await(() -> !isSilent(lastAudio(s)), 3000));
        s.setMute(true);
        assertTrue(rig.await(() -> isSilent(lastAudio(s)), 3000));
        s.setMute(false);
        assertTrue(rig.await(() -> !isSilent(lastAudio(s)), 3000));
    }

    // Walks from the head sequence upward until a sequence has no packet, and returns the last
    // audio packet seen, or null if there is none.
    private static EncodedPacket lastAudio(RtmpStreamer s) {
        PacketSink queue = s.getStreamQueue();
        EncodedPacket last = null;
        for (EncodedPacket p = queue.getPacket(queue.getHeadSequence()); p != null; p = queue.getPacket(p.getSequence() + 1)) {
            if (p.getType() == EncodedPacket.SampleType.AUDIO) {
                last = p;
            }
        }
        return last;
    }

    private static boolean isSilent(EncodedPacket p) {
        if (p == null) {
            // A missing packet never counts as silence, so the mute check cannot pass before any
            // audio is queued.
            return false;
        }
        for (byte b : p.getAudioData()) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flipping to the front camera: the capture reopens on it, the flash button is blocked and
     * the preview mapping is mirrored.
     */
    @Test
    public void flipToFrontCamera() {
        // Added before createStreamer, so its CameraInfo is registered along with the back
        // camera's.
        rig.addCamera("1", CameraMetadata.LENS_FACING_FRONT);
        RtmpStreamer s = rig.createStreamer("rtmp://127.0.0.1/live/x", false);
        rig.cameraReady();
        assertTrue("back camera", s.isFlashAvailable());
        assertFalse(s.isFrontCamera());

        assertTrue("flip", s.flipCamera());
        assertEquals("1", s.getCameraId());
        // The flip reopens the capture in the background, so the front-facing state has to be
        // awaited.
        assertTrue("front camera", rig.await(() -> s.isFrontCamera(), 10000));
        assertFalse(s.isFlashAvailable());
        // Mirrored: the tap that gave (-50, -250, 50, -150) on the back camera now centres on (0,
        // 200).
        assertEquals(new Rect(-50, 150, 50, 250), s.calculateFocusArea(384, 180).get(0).area);
    }

    /**
     * A USB camera source: no phone camera is opened; the streamer hands out the surface the USB
     * camera draws into, and the encoder runs from it.
     */
    @Test
    public void usbCameraSourceGetsAVideoSurface() {
        // Must be set before createStreamer, which then passes "UVC" as the camera id.
        rig.videoSource = RtmpStreamer.VideoSource.UVC;
        RtmpStreamer s = rig.createStreamer("rtmp://127.0.0.1/live/x", false);
        assertTrue(rig.events.toString(), rig.awaitEvent("video STARTED", 10000));
        assertTrue(s.isUvcSource());
        assertTrue(s.getVideoSurface() != null);
        // The video stream never opened a camera device.
        assertTrue(ReflectionHelpers.getField(s.getVideoStream(), "cameraDevice") == null);
    }

    /**
     * An encoder that fails mid-capture: video reports FAILED and tears itself down on the
     * encoder's own thread, and the live screen's stopVideoCapture then returns.
     */
    @Test(timeout = 30000)
    public void encoderFailureStopsVideoCleanly() {
        RtmpStreamer s = rig.createStreamer("rtmp://127.0.0.1/live/x", false);
        assertTrue(rig.awaitEvent("video STARTED", 10000));
        // The shadow encoder fails on its next frame.
        ShadowSurfaceH264Encoder.failNextFrame = true;
        assertTrue(rig.events.toString(), rig.awaitEvent("video FAILED", 5000));
        assertEquals(RtmpStreamer.MediaState.FAILED, s.getVideoState());
        // The 30 s test timeout turns a stopVideoCapture that never returns into a failure rather
        // than a hung run.
        s.stopVideoCapture();
        assertTrue(s.getVideoStream() == null);
    }

    /**
     * The preview container keeps the stream's aspect ratio inside the space it is given.
     */
    @Test
    public void previewContainerKeepsTheStreamAspect() {
        AdaptiveFrameLayout layout = new AdaptiveFrameLayout(rig.app);
        layout.setAspectRatio(new RtmpStreamer.Resolution(1280, 720).getAspectRatio());
        layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        assertEquals(1000, layout.getMeasuredWidth());
        // 1000 * 720 / 1280 = 562.5, measured as 563.
        assertEquals(563, layout.getMeasuredHeight());
    }

    /**
     * A 360p quality change while capturing: the encoder restarts at 640x360, the 16:9 size.
     */
    @Test
    public void qualityChangeTo360pRestartsTheEncoderAt640x360() {
        RtmpStreamer s = rig.createStreamer("rtmp://127.0.0.1/live/x", false);
        assertTrue(rig.awaitEvent("video STARTED", 10000));
        // Cleared so the wait below sees the restart's own video STARTED, not the first one.
        rig.events.clear();
        s.changeQuality(360);
        assertTrue(rig.events.toString(), rig.awaitEvent("video STARTED", 10000));
        // 360 lines at 16:9 gives a width of 640.
        RtmpStreamer.Resolution size = ReflectionHelpers.getField(s.getVideoStream(), "encoderSize");
        assertEquals(640, size.width);
        assertEquals(360, size.height);
    }

    /**
     * A late call to start the microphone (a Bluetooth headset connecting after the live screen
     * released the streamer) opens nothing.
     */
    @Test
    public void audioCaptureDoesNotStartAfterRelease() {
        RtmpStreamer s = rig.createStreamer("rtmp://127.0.0.1/live/x", false);
        assertTrue(rig.awaitEvent("audio STARTED", 5000));
        s.release();
        s.startAudioCapture();
        // The private audioCapture field stays null: after release, a start opens no recorder.
        assertTrue(ReflectionHelpers.getField(s, "audioCapture") == null);
    }
}
