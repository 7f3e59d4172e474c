/*
 * Builds a Robolectric device and an RtmpStreamer for the tests, and records what the streamer
 * reports. The constructor grants permissions, adds camera "0" and registers H.264 and AAC
 * encoders; createStreamer then configures the singleton and starts video and audio capture.
 * Listener events are posted to a main-looper handler and arrive only while await idles that
 * looper, so tests poll with await or awaitEvent. cameraReady plays the camera's part once its
 * session is configured, and startStreamingAsync starts a stream from a background thread as the
 * live screen does.
 */
package com.altetia.streamer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import com.altetia.streamer.RtmpStreamer.ConnectionResult;
import com.altetia.streamer.RtmpStreamer.ConnectionState;
import com.altetia.streamer.RtmpStreamer.MediaState;
import com.altetia.streamer.RtmpStreamer.RecordState;
import com.altetia.streamer.audio.AudioSettings;
import com.altetia.streamer.video.CameraFeatures;
import com.altetia.streamer.video.CameraInfo;
import com.altetia.streamer.video.CameraSettings;
import com.altetia.streamer.video.VideoManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The device (a back camera added to Robolectric's CameraManager, CAMERA and RECORD_AUDIO
 * granted) and RtmpStreamer set up in the order RecordActivity.createStreamer uses; the events
 * the streamer reports are kept as strings such as "audio STARTED" or "CONNECTED SUCCESS".
 */
public class StreamerRig implements RtmpStreamer.StreamerListener {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so contains, get and toString in failure messages read a stable
     * snapshot while events are added.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Handed to the streamer by getHandler; whatever it posts runs only when await idles the main
     * looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    public CameraSettings cameraSettings;
    public File recordDir;
    /**
     * Read by createStreamer; set it to UVC beforehand to take video from a USB camera's surface.
     */
    public RtmpStreamer.VideoSource videoSource = RtmpStreamer.VideoSource.CAMERA;

    public StreamerRig() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Camera "0" is the one createStreamer picks; tests add further cameras, such as "1",
        // themselves.
        addCamera("0", CameraMetadata.LENS_FACING_BACK);
        // the device's codec list: a surface-fed H.264 encoder and an AAC encoder
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, "video/avc");
        // The surface colour format lets the H.264 encoder take its frames from an input surface.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.device.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.device.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(true).build()).build());
        recordDir = new File(app.getExternalFilesDir(null), "DCIM/myCasterLiveStream");
    }

    /**
     * A camera with a 4000x3000 sensor turned 90 degrees, torch, AF/AE regions and 4x zoom.
     */
    public void addCamera(String id, int facing) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(cc);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        c.set(CameraCharacteristics.LENS_FACING, facing);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3});
        c.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1});
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, new int[]{3});
        // Exposure compensation runs from -12 to 12 in steps of 1/6, which is -2 to +2 EV.
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        // 4x maximum zoom, which the zoom test sees as 41 steps.
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        // The active array that focus regions and zoom crops are mapped onto.
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        c.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.5f);
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 240)).build());
        // Registered with the shadow CameraManager, so CameraUtils.getCameras lists it.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, cc);
    }

    /**
     * createStreamer: settings, camera registration, initialize, video (from the camera, or from
     * a USB camera drawing into the streamer's surface) then audio capture.
     */
    public RtmpStreamer createStreamer(String url, boolean recordToFile) {
        RtmpStreamer s = RtmpStreamer.getInstance();
        s.setVideoSource(videoSource);
        RtmpStreamer.StreamConfig config = new RtmpStreamer.StreamConfig();
        config.service = RtmpStreamer.StreamService.RTMP;
        config.url = url;
        // Authentication is on with an empty user and password; RtmpIngestTest later fills in
        // credentials on this same config object.
        config.authenticate = true;
        config.userName = "";
        config.password = "";
        s.setStreamConfig(config);
        s.setRecordDirectory(recordDir.getAbsolutePath());
        s.setRecordToFile(recordToFile);

        List<CameraInfo> cameras = CameraUtils.getCameras(app);
        CameraInfo camera = CameraUtils.findCameraInfo(cameras, "0", app);
        s.setStreamSettings(camera);
        s.setConnectionListener(this);
        CameraFeatures features = new CameraFeatures();
        features.focusMode = 1;
        features.minExposure = camera.minExposure;
        features.maxExposure = camera.maxExposure;
        s.setVideoSettings(features);

        cameraSettings = new CameraSettings();
        // 240 lines, with the width from widthForHeight; chooseVideoSize matches the camera's
        // output sizes against this below.
        cameraSettings.resolution = new RtmpStreamer.Resolution(CameraUtils.widthForHeight(240), 240);
        cameraSettings.fps = 15;
        cameraSettings.keyFrameInterval = 1;
        // Starts at 500000, inside 200000..1000000; peakBitrate 600000 is 500000 plus the 20%
        // peakPercent, and the bitrate test sees it recomputed as 960000 after a change to 800000.
        cameraSettings.bitrate = 500000;
        cameraSettings.maxBitrate = 1000000;
        cameraSettings.minBitrate = 200000;
        cameraSettings.peakPercent = 20;
        cameraSettings.peakBitrate = 600000;
        cameraSettings.profileLevel = new MediaCodecInfo.CodecProfileLevel();
        cameraSettings.profileLevel.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        s.setBitrateInfo(cameraSettings);

        AudioSettings audio = new AudioSettings();
        audio.soundEnabled = true;
        audio.audioSource = MediaRecorder.AudioSource.MIC;
        audio.bitrate = 64000;
        audio.channelCount = 1;
        s.setAudioConfig(audio);
        s.setPreviewSurface(new Surface(new SurfaceTexture(0)));
        // The 640x360 size that focus taps are measured against.
        s.setPreviewSize(new RtmpStreamer.Resolution(640, 360));
        s.setPreviewFlip(RtmpStreamer.FlipMode.NONE);
        s.setDisplayOrientation(0);
        // Size and encoder are filled in before the camera is added, so addCameraInfo gets a
        // complete CameraInfo.
        camera.streamSize = CameraUtils.chooseVideoSize(camera, cameraSettings.resolution, app);
        camera.encoder = CameraUtils.findEncoder(camera.format);
        s.addCameraInfo(camera);
        s.setCameraId(camera.cameraId);
        // Every other camera, such as the front one that flipCamera switches to, is registered
        // with the same size and its own encoder.
        for (CameraInfo other : cameras) {
            if (!other.cameraId.equals(camera.cameraId)) {
                // the same size is among the other camera's sizes (RecordActivity's first choice)
                other.streamSize = camera.streamSize;
                other.encoder = CameraUtils.findEncoder(other.format);
                s.addCameraInfo(other);
            }
        }
        s.setQueueSize(2);
        s.setAppContext(app);
        // Runs after all the setters above and before capture starts, following the order the doc
        // comment gives.
        s.initialize();
        s.setAdvancedPipeline(false);
        s.startVideoCapture(null, videoSource == RtmpStreamer.VideoSource.UVC ? "UVC" : camera.cameraId);
        s.startAudioCapture();
        return s;
    }

    /**
     * The camera's part once the capture session is configured: it reports the session ready,
     * and VideoManager starts the preview request. Returns that request's builder.
     */
    public CaptureRequest.Builder cameraReady() {
        // Reads VideoManager's private fields by name through reflection, so renaming any of them
        // breaks this method.
        VideoManager video = RtmpStreamer.getInstance().getVideoStream();
        await(() -> ReflectionHelpers.getField(video, "captureSession") != null, 5000);
        CameraCaptureSession session = ReflectionHelpers.getField(video, "captureSession");
        CameraCaptureSession.StateCallback callback = ReflectionHelpers.getField(video, "sessionStateCallback");
        Handler cameraHandler = ReflectionHelpers.getField(video, "cameraHandler");
        // The session exists once VideoManager has configured it; onReady is posted to the camera
        // handler, the thread VideoManager's camera callbacks use.
        cameraHandler.post(() -> callback.onReady(session));
        // requestBuilder is set once onReady has been handled; returning it lets tests read values
        // such as the crop region.
        await(() -> ReflectionHelpers.getField(video, "requestBuilder") != null, 5000);
        return ReflectionHelpers.getField(video, "requestBuilder");
    }

    /**
     * Runs the main looper (where the listener's events arrive) until cond holds.
     */
    public boolean await(BooleanSupplier cond, long timeoutMs) {
        // Wall-clock deadline; each round idles the main looper, checks cond and then sleeps 20
        // ms, so a 5000 ms wait is about 250 checks, and an interrupt counts as failure.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public boolean awaitEvent(String event, long timeoutMs) {
        return await(() -> events.contains(event), timeoutMs);
    }

    /**
     * startStreaming off the UI thread, as the live screen's AsyncTask does.
     */
    public void startStreamingAsync() {
        // A new thread for each call, so the test thread stays free to idle the main looper while
        // the connection attempt runs.
        new Thread(() -> RtmpStreamer.getInstance().startStreaming(false)).start();
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onAudioStateChanged(MediaState state) {
        events.add("audio " + state);
    }

    @Override
    public void onVideoStateChanged(MediaState state) {
        events.add("video " + state);
    }

    @Override
    public void onRecordStateChanged(RecordState state) {
        events.add("record " + state);
    }

    @Override
    public void onConnectionStateChanged(ConnectionState state, ConnectionResult result) {
        // State and result joined by a space, for example "DISCONNECTED AUTH_FAIL".
        events.add(state + " " + result);
    }
}
