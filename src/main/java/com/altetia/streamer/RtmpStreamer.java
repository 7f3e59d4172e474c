/*
 * Holds the live-streaming state of the app in one lazily created instance and ties together
 * camera capture, audio capture, the encoders, the network publishing session and optional file
 * recording. Callers first store settings (bitrate info, audio config, stream config, camera
 * infos, preview options). Then initialize builds the shared packet queue and both encoders. The
 * capture methods hand that same queue to a VideoManager and an AudioCapture, and startStreaming
 * gives it to a Recorder that connects to streamConfig.url. Connection changes reach the listener
 * as posts on its handler. A null streamQueue serves as the released marker that most start and
 * stop methods check, and when monitoring is on the bitrate moves in steps within the
 * CameraSettings limits.
 */
package com.altetia.streamer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.altetia.streamer.audio.AudioCapture;
import com.altetia.streamer.audio.AudioSettings;
import com.altetia.streamer.encoder.AudioEncoder;
import com.altetia.streamer.queue.PacketSink;
import com.altetia.streamer.recorder.Recorder;
import com.altetia.streamer.video.CameraFeatures;
import com.altetia.streamer.video.CameraSettings;
import com.altetia.streamer.video.CameraInfo;
import com.altetia.streamer.video.filter.ExposureFilter;
import com.altetia.streamer.video.filter.FocusFilter;
import com.altetia.streamer.video.filter.FrameFilter;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.altetia.streamer.DebugLogger.debug;
import static com.altetia.streamer.DebugLogger.error;
import static com.altetia.streamer.DebugLogger.verbose;

/**
 * RtmpStreamer
 * use getInstance() to get streamer object
 */
public class RtmpStreamer {
    private static final String TAG = "RtmpStreamer";

    private boolean ready = true;
    /**
     * Read when video capture starts and when overlays are set; it gates the three listeners below
     * and every overlay setter, so changing it while capture runs does not attach or detach
     * anything already configured.
     */
    private boolean useAdvancedPipeline;
    /**
     * These three listeners are handed to the VideoManager only inside startVideoCapture and only
     * with the advanced pipeline, so setting one after capture has started takes effect at the
     * next start.
     */
    private FocusFilter focusListener;
    private ExposureFilter exposureListener;
    private FrameFilter frameListener;
    /**
     * A touch region in camera driver coordinates with its weight; calculateFocusArea produces one
     * with a 100-unit square and weight 1000.
     */
    public static class FocusArea {
        public Rect area = null;
        public int  weight = 0;

        public FocusArea(Rect rect, int w) {
            area    = rect;
            weight  = w;
        }
    }

    public static class Resolution {
        public int width = 0;
        public int height = 0;

        public Resolution(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public String toString() {
            // Wraps the size in double quotes, so 1280 by 720 prints as "1280x720" including the
            // quote characters.
            return String.format("\"%dx%d\"", width, height);
        }

        public double getAspectRatio() {
            // Floating-point division, so 1920x1080 gives about 1.778, and a zero height yields
            // Infinity or NaN instead of throwing.
            return ((double) width) / height;
        }

        public double getInverseAspectRatio() {
            // The reciprocal of getAspectRatio: 1920x1080 gives 0.5625.
            return ((double) height) / width;
        }
    }

    public static class FloatPoint {
        public float x = 0.0f;
        public float y = 0.0f;

        public FloatPoint(float fx, float fy) {
            x = fx;
            y = fy;
        }
    }

    public static class StreamConfig {
        public boolean authenticate = false;
        /**
         * Enum identity comparison; with no service set, both checks return false.
         */
        public boolean  isYoutube() { return service == StreamService.YOUTUBE; }
        public boolean  isFacebook() { return service == StreamService.FACEBOOK; }
        public StreamService service;
        public String   protocol = "RTMP";
        public String   userName;
        public String   password;
        /**
         * Passed to Recorder.connect by startStreaming, so it must be set before streaming starts.
         */
        public String   url;
        /** the ingest URL a Facebook live video hands out (the same as url) */
        public String   streamUrl;
    }

    /**
     * Bit flags that may be combined with OR: HORIZONTAL | VERTICAL is 3. The value is forwarded
     * unchanged to VideoManager.setOrientationMode.
     */
    public static class FlipMode {
        public static int NONE               = 0;
        public static int HORIZONTAL   = (1 << 0);
        public static int VERTICAL         = (1 << 1);
    }

    public enum CaptureState {
        STARTED, STOPPED, FAILED
    }

    public enum RecordState {
        INITIALIZED, STARTED, STOPPED, ENCODER_FAIL, FAILED
    }

    public enum MediaState {
        STARTED, STOPPED, ENCODER_FAIL, FAILED
    }

    /**
     * The reason half of a connection notification; stopStreaming reports SUCCESS together with
     * DISCONNECTED for a normal stop, and the other values come from the Recorder.
     */
    public enum ConnectionResult {
        SUCCESS,
        CONN_FAIL,
        AUTH_FAIL,
        AUTH_REQUIRED,
        SOC_ERROR,
        STREAMKEY_ERROR,
        URL_ERROR,
        PUB_TO_APP_FAILED,
        HANDSHAKE_ERROR,
        UNKNOWN_FAIL,
        ENCODER_NOT_READY,
        PACKET_LOSS
    }

    public enum ConnectionState {
        INITIALIZED,
        CONNECTED,
        DISCONNECTED
    }

    public enum StreamService implements Serializable {
        YOUTUBE, AFREECATV, FACEBOOK, PANDORA, USTREAM, WOWZA, RTMP, RTSP, OTHER;
    }

    public enum VideoSource implements Serializable {
        CAMERA, UVC, VOD, OTHER
    }

    public interface StateCallback {
    }

    /**
     * getHandler selects the thread on which notifyConnectionState delivers callbacks; the same
     * listener object is also passed to the VideoManager, AudioCapture and StreamMuxer
     * constructors.
     */
    public interface StreamerListener {
        Handler getHandler();

        void onAudioStateChanged(MediaState state);

        void onVideoStateChanged(MediaState state);

        void onRecordStateChanged(RecordState state);

        void onConnectionStateChanged(ConnectionState connectionState, ConnectionResult connectionResult);
    }

    private static RtmpStreamer instance;
    /**
     * The default queue limits are 200 and 200 - 60 = 140, and PacketSink receives them only in
     * initialize, so setQueueSize must come before initialize to change the queue itself.
     */
    private int                   maxQueueItem        = 200;
    /**
     * adjustBitrate reads this directly: with the default 140, more than 110 pending frames drops
     * the rate straight to the minimum.
     */
    private int                   queueOffset         = maxQueueItem - 60;
    /**
     * 1 makes isPrimaryMode true; every value except 2 makes isStandardMode true.
     */
    private int                   mode                = 1;
    private Context               appContext;
    private int                   displayOrientation  = 0;
    private com.altetia.streamer.queue.PacketSink        streamQueue;
    private com.altetia.streamer.muxer.StreamMuxer fileMuxer;
    private StreamerListener      connectionListener;
    private StreamConfig          streamConfig;
    private VideoSource                     videoSource       = VideoSource.CAMERA;
    private int                             captureMode       = 1;
    /**
     * Dereferenced without null checks by setBitrate, startStreaming, increaseBitrate,
     * adjustBitrate and changeQuality, so setBitrateInfo must run first. It is the caller's
     * object, so the bitrate writes made here show up there too.
     */
    private CameraSettings                  bitrateInfo;
    private CameraFeatures videoSettings = new CameraFeatures();
    private AudioSettings                   audioSettings;
    private StateCallback                   stateCallback     = null;
    /**
     * Gates both bitrate adaptation methods and decides whether startStreaming creates a
     * TrafficObserver.
     */
    private AtomicBoolean                   monitoring        = new AtomicBoolean(false);
    private TrafficObserver                 bitrateMonitor;
    private boolean                         bluetoothAudio;
    private boolean                         recordToFile      = false;
    /**
     * Both start as FAILED; isStarted and isCameraReady depend on the capture code calling the
     * setters.
     */
    private MediaState            audioState        = MediaState.FAILED;
    private MediaState            videoState        = MediaState.FAILED;
    private int[]                 supportedFormats  = null;
    /**
     * Besides configuring the preview, this size defines the pixel space that touch coordinates
     * are mapped from in calculateFocusArea.
     */
    private Resolution            previewSize       = new Resolution(1920, 1080);
    private String                sdkVersion        = "1.5.3";
    /**
     * Both matrices are reused and rebuilt on every calculateFocusArea call; the second is the
     * inverse of the first.
     */
    private Matrix cameraToPreviewMatrix = new Matrix();
    private Matrix previewToCameraMatrix = new Matrix();
    /**
     * Both are null at first, so the first notification is never filtered as a repeat.
     */
    private ConnectionState connectionState;
    private ConnectionResult connectionResult;
    private boolean audioEnabled = true;

    private String recordDirectory;
    private com.altetia.streamer.video.VideoManager         videoStream;
    private com.altetia.streamer.encoder.AudioEncoder   audioEncoder;
    private com.altetia.streamer.encoder.VideoEncoder   videoEncoder;
    /**
     * Captured when streaming starts and put back when it stops, so adaptive changes made during a
     * stream do not outlive it; it stays 0 until the first startStreaming.
     */
    private int savedBitrate;
    private int lastBitrate;
    private File recordFile;
    private String recordFileName;
    private int pendingFrames   = 0;
    private int droppedFrames   = 0;

    /**
     * Filled by addCameraInfo, handed to the VideoManager at capture start, refitted by
     * changeQuality and emptied by release.
     */
    private List<com.altetia.streamer.video.VideoManager.CameraInfo> cameraInfoList = new ArrayList<>();
    private int previewFlip = FlipMode.NONE;
    private Surface previewSurface;
    /**
     * Non-null from startStreaming until stopStreaming; setStreaming and getBytesSent use that to
     * tell whether a stream is running.
     */
    private Recorder recorder;
    private SurfaceHolder surfaceHolder;
    private String  cameraId;
    /**
     * hasExposureCompensation and isZoomSupported read it without a null check, so it must be set
     * before either is called.
     */
    private CameraInfo streamSettings;
    private AudioCapture audioCapture;

    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance.
     */
    public static synchronized RtmpStreamer getInstance() {
        if (instance == null) {
            instance = new RtmpStreamer();
        }
        return instance;
    }

    public boolean isMonitoring() {
        return monitoring.get();
    }

    public void enableMonitoring() {
        monitoring.set(true);
    }

    public void disableMonitoring() {
        monitoring.set(false);
    }

    public void setCaptureMode(int mode) {
        captureMode = mode;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * Returns 0 until video capture has created the VideoManager.
     */
    public int getCameraOrientation() {
        if (videoStream != null) {
            return videoStream.getSensorOrientation();
        }
        return 0;
    }

    /**
     * Private so that getInstance is the only way to get the object.
     */
    private RtmpStreamer() {
    }

    public void setConnectionListener(StreamerListener streamerListener) {
        connectionListener = streamerListener;
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    synchronized public StreamConfig getStreamConfig() {
        return streamConfig;
    }

    synchronized public void setStreamConfig(StreamConfig config) {
        streamConfig = config;
    }

    /**
     * Inputs below 1 are treated as 1, so the queue limits are never zero or negative.
     */
    public void setQueueSize(int maxSize) {
        if (maxSize < 1) {
            maxSize = 1;
        }

        // The offset grows by 70 per unit: maxSize 1 gives offset 70 and limit 140, 2 gives 140
        // and 280, 3 gives 210 and 315.
        queueOffset = 70 * maxSize;
        // Below 3 the limit is twice the offset; from 3 up it is 1.5 times the offset (105 versus
        // 70).
        if (maxSize < 3) {
            maxQueueItem = 2 * queueOffset;
        } else {
            maxQueueItem = 105 * maxSize;
        }

        verbose(TAG, "maxQueueItem=" + maxQueueItem + ",queueOffset=" + queueOffset);
    }

    synchronized public VideoSource getVideoSource() {
        return videoSource;
    }

    synchronized public void setVideoSource(VideoSource source) {
        videoSource = source;
    }

    synchronized public boolean isUvcSource() {
        return videoSource == VideoSource.UVC;
    }

    public CameraInfo getStreamSettings() {
        return streamSettings;
    }

    public void setStreamSettings(CameraInfo camInfo) {
        streamSettings = camInfo;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setAppContext(Context context) {
        appContext = context;
    }

    public void setAdvancedPipeline(boolean enable) {
        useAdvancedPipeline = enable;
    }

    public void setFrameListener(FrameFilter listener) {
        frameListener = listener;
    }

    public void setExposureListener(ExposureFilter listener) {
        exposureListener = listener;
    }

    public void setFocusListener(FocusFilter listener) {
        focusListener = listener;
    }

    public com.altetia.streamer.video.VideoManager getVideoStream() {
        return videoStream;
    }

    /**
     * Read only in startVideoCapture, so a surface set while capture runs is used at the next
     * start.
     */
    public void setPreviewSurface(Surface surface) {
        previewSurface = surface;
    }

    /**
     * Stored for the next capture and for focus mapping, and also pushed to a running VideoManager
     * so the change applies at once.
     */
    public void setPreviewSize(Resolution res) {
        previewSize = res;
        if (videoStream != null) {
            videoStream.setPreviewSize(previewSize);
        }
    }

    public Resolution getPreviewSize() {
        return previewSize;
    }

    /**
     * Like the preview size, the flip is stored for the next start and pushed to a running
     * VideoManager.
     */
    public void setPreviewFlip(int flip) {
        previewFlip = flip;
        if (videoStream != null) {
            videoStream.setOrientationMode(previewFlip);
        }
    }

    public void setDisplayOrientation(int displayRotation) {
        displayOrientation = displayRotation;
        if (videoStream != null) {
            videoStream.setDeviceOrientation(displayRotation);
        }
    }

    public void setRecordDirectory(String path) {
        // Guarantees a trailing separator, so "/sdcard/movies" becomes "/sdcard/movies/"; a null
        // path throws NullPointerException here.
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        recordDirectory = path;
    }

    public void setRecordToFile(boolean record) {
        recordToFile = record;
    }

    // local methods
    private boolean applyBitrate(int bitrate) {
        // currentBitrate is updated before the encoder is tried, so it changes even when there is
        // no encoder and false is returned.
        bitrateInfo.currentBitrate = bitrate;
        if (videoEncoder != null) {
            return videoEncoder.updateBitrate(bitrate);
        }


        return false;
    }

    /**
     * Values outside [minBitrate, maxBitrate] change nothing and return false. The headroom for
     * later increases is peakPercent of the new rate: 2,000,000 at 10 percent gives a
     * peakBitrate of 2,200,000.
     */
    public boolean setBitrate(int bitrate) {
        boolean returnVal = false;
        if (bitrate >= bitrateInfo.minBitrate && bitrate <= bitrateInfo.maxBitrate) {
            bitrateInfo.currentBitrate = bitrate;
            // The cast truncates, so a fractional headroom is rounded toward zero.
            bitrateInfo.peakBitrate = bitrateInfo.currentBitrate + (int) (bitrateInfo.currentBitrate * bitrateInfo.peakPercent / 100.0);
            returnVal = applyBitrate(bitrate);

            // A manual change restarts the running traffic observer, if one exists, through reset.
            if (isMonitoring() && bitrateMonitor != null) {
                bitrateMonitor.reset();
            }
        }

        return returnVal;
    }

    public void pauseRecorder() {
        if (recorder != null) {
            recorder.pause();
        }
    }

    /**
     * Runs connect, then prepare, then optional file recording, then bitrate monitoring. A failed
     * connect reports the publisher's result (CONN_FAIL, URL_ERROR, AUTH_FAIL, ...). A failed
     * prepare pauses the recorder and reports its result (ENCODER_NOT_READY, or SOC_ERROR when
     * the server dropped the connection). In either case no file is recorded and no monitor is
     * started.
     */
    public void startStreaming(boolean reconnect) {
        // A session left from an earlier start is released instead of just being replaced.
        if (recorder != null) {
            recorder.release();
        }
        // streamConfig must be non-null here because its url is read below.
        recorder = new Recorder(streamConfig, streamQueue);
        verbose(TAG, "startRecording: ");
        // remember the bitrate so stopStreaming can restore it
        savedBitrate = bitrateInfo.currentBitrate;
        // Without a configured stream resolution the session is told 1280x720.
        if (bitrateInfo.resolution != null) {
            recorder.setVideoSize(bitrateInfo.resolution.width, bitrateInfo.resolution.height);
        } else {
            recorder.setVideoSize(1280, 720);
        }

        // A failed connect goes to the else-free path: only the notification is sent, and the
        // method ends without preparing.
        if (!recorder.connect(streamConfig.url)) {
            notifyConnectionState(ConnectionState.DISCONNECTED, recorder.getResult());
        } else {
            if (!recorder.prepare()) {
                recorder.pause();
                // getInstance() returns this same object, so this is the same notification path as
                // the connect failure above.
                getInstance().notifyConnectionState(ConnectionState.DISCONNECTED, recorder.getResult());
                return;
            }

            if (recordToFile) {
                // The name is movie_ plus the local date and time in yyyyMMdd_HHmmss form plus
                // .mp4, so two starts within the same second produce the same name.
                recordFileName = "movie_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";
                recordFile = CameraUtils.getFileInDir(recordDirectory, recordFileName);
                File file = recordFile;
                // getFileInDir can yield null, and then the stream runs without a file copy.
                if (file != null) {
                    startFileRecording(file);
                }
            }

            // The monitor exists only if monitoring was enabled before this call; enabling it
            // later does not create one.
            if (monitoring.get()) {
                verbose(TAG, "startRecording: startMonitoring bitrate");
                bitrateMonitor = new TrafficObserver();
                bitrateMonitor.start();
            }

            verbose(TAG, String.format("Native method startStreaming finished"));
        }
    }

    /**
     * Uses the same naming as startStreaming and updates recordFile and recordFileName, but does
     * not start recording.
     */
    public File createRecordFile() {
        recordFileName = "movie_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";
        recordFile = CameraUtils.getFileInDir(recordDirectory, recordFileName);
        return recordFile;
    }

    // Streaming methods
    public void stopStreaming(boolean completed) {
        // The order is: close the network session, detach and close the file writer through
        // stopCapture, stop the monitor, restore the saved bitrate, then report. Camera and
        // microphone capture keep running.
        verbose(TAG, "stopStreamer: ");
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        stopCapture();
        if (bitrateMonitor != null) {
            bitrateMonitor.stop();
            bitrateMonitor = null;
        }

        applyBitrate(savedBitrate);
        // Because repeats are filtered, several stops in a row produce a single
        // DISCONNECTED/SUCCESS callback.
        notifyConnectionState(ConnectionState.DISCONNECTED, ConnectionResult.SUCCESS);
    }

    public void setMute(boolean mute) {
        // With no audio settings stored, muting does nothing.
        if (audioSettings != null) {
            audioSettings.mute = mute;
        }
    }

    /**
     * Steps up by 100 kbps only while the step stays within peakBitrate. For example, current
     * 2,000,000 with peak 2,200,000 allows exactly two steps. lastBitrate keeps the rate before
     * the step.
     */
    public boolean increaseBitrate() {
        if (isMonitoring() && (bitrateInfo.currentBitrate + 100 * 1000) <= bitrateInfo.peakBitrate) {
            int targetBitrate = bitrateInfo.currentBitrate + 100 * 1000;
            lastBitrate = bitrateInfo.currentBitrate;
            return applyBitrate(targetBitrate);
        }

        return false;
    }

    /**
     * With monitoring on, the rate drops straight to minBitrate when the backlog is over
     * queueOffset - 30, otherwise it steps down 200 kbps if that stays at or above the minimum,
     * otherwise it keeps the current rate. Example with min 500,000: current 1,000,000 and 50
     * pending gives 800,000; 120 pending against the default offset gives 500,000; current 600,000
     * stays 600,000 and is re-applied.
     */
    public boolean adjustBitrate(int pendingFrames) {
        if (isMonitoring()) {
            int targetBitrate = bitrateInfo.currentBitrate;
            if (pendingFrames > queueOffset - 30) {
                targetBitrate = bitrateInfo.minBitrate;
                lastBitrate = bitrateInfo.currentBitrate;
            } else if ((bitrateInfo.currentBitrate - 200 * 1000) >= bitrateInfo.minBitrate) {
                targetBitrate = bitrateInfo.currentBitrate - 200 * 1000;
                lastBitrate = bitrateInfo.currentBitrate;
            }

            return applyBitrate(targetBitrate);
        } else {
            // With monitoring off only the current rate is logged, and false is returned.
            verbose(TAG, "current bitrate: " + bitrateInfo.currentBitrate);
        }

        return false;
    }

    public boolean isStandardMode() {
        return mode != 2;
    }

    public boolean isPrimaryMode() {
        return mode == 1;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String version) {
        sdkVersion = version;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Ignored with no log unless bitrateInfo and its resolution are set first. Entries are keyed
     * by cameraId, and a duplicate id is logged and skipped so the first entry stays.
     */
    public void addCameraInfo(CameraInfo info) {
        if (bitrateInfo != null && bitrateInfo.resolution != null) {
            if (info != null && info.streamSize != null && info.cameraId != null) {
                com.altetia.streamer.video.VideoManager.CameraInfo cameraInfo = new com.altetia.streamer.video.VideoManager.CameraInfo();
                cameraInfo.cameraId = info.cameraId;
                cameraInfo.previewSize = info.streamSize;
                cameraInfo.fpsRange = info.fpsRange;
                cameraInfo.zoomSupported = info.zoomSupported;

                cameraInfo.maxZoom = info.maxZoomIndex;
                cameraInfo.zoomRatios = info.zoomRatios;
                cameraInfo.zoomRect = info.activeArraySize;
                // Each entry is fitted against the stream resolution before storing; changeQuality
                // repeats this fit for every stored entry when the resolution changes.
                com.altetia.streamer.video.CameraSizing.fit(cameraInfo, bitrateInfo.resolution);

                boolean found = false;
                for (com.altetia.streamer.video.VideoManager.CameraInfo ci : cameraInfoList) {
                    if (ci.cameraId.equals(cameraInfo.cameraId)) {
                        found = true;
                    }
                }

                if (!found) {
                    cameraInfoList.add(cameraInfo);
                } else {
                    error(TAG, "Camera already added: " + cameraInfo.cameraId);
                }

                // More than two cameras is only logged; the entry has already been added.
                if (cameraInfoList.size() > 2) {
                    error(TAG, "More than 2 cameras: " + Integer.toString(cameraInfoList.size()));
                }
            } else {
                debug(TAG, "Function parameter is null");
            }
        }
    }

    public CameraFeatures getVideoSettings() {
        return videoSettings;
    }

    public void setVideoSettings(CameraFeatures settings) {
        videoSettings = settings;
    }

    public void setBitrateInfo(CameraSettings settings) {
        bitrateInfo = settings;
        // A zero current rate is seeded from the configured bitrate; a nonzero one is kept, so a
        // caller can preset a starting rate.
        if (settings != null && settings.currentBitrate == 0) {
            settings.currentBitrate = settings.bitrate;
        }
    }

    public CameraSettings getBitrateInfo() {
        return bitrateInfo;
    }

    public void setAudioConfig(AudioSettings settings) {
        audioSettings = settings;
    }

    public AudioSettings getAudioConfig() {
        return audioSettings;
    }

    /**
     * Repeated identical state/result pairs are dropped. The pair is recorded even without a
     * listener; when there is no listener or it has no handler, nothing is delivered.
     */
    public void notifyConnectionState(final ConnectionState state, final ConnectionResult result) {
        // Only an identical state and result pair is dropped; the same state with a new result is
        // delivered.
        if (state == connectionState && result == connectionResult) {
            return;
        }

        connectionState = state;
        connectionResult = result;
        if (connectionListener == null) {
            return;
        }

        Handler handler = connectionListener.getHandler();
        if (handler == null) {
            return;
        }

        // Delivery happens on the listener's handler thread, later than the call itself.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the posted task because release can clear the listener
                // between posting and running.
                if (connectionListener != null) {
                    connectionListener.onConnectionStateChanged(state, result);
                }
            }
        });
    }

    public MediaState getAudioState() {
        return audioState;
    }

    public void setAudioState(MediaState state) {
        audioState = state;
    }

    public MediaState getVideoState() {
        return videoState;
    }

    public void setVideoState(MediaState state) {
        videoState = state;
    }

    /**
     * Requires both audio and video to be marked STARTED; one alone is not enough.
     */
    public boolean isStarted() {
        return (videoState == MediaState.STARTED && audioState == MediaState.STARTED);
    }

    public boolean usesBluetoothAudio() {
        return bluetoothAudio;
    }

    public void setBluetoothAudio(boolean value) {
        bluetoothAudio = value;
    }

    public PacketSink getStreamQueue() {
        return streamQueue;
    }

    /**
     * Settings must be stored first: the queue takes the current size limits, and the encoders are
     * built from bitrateInfo and audioSettings. After release this is the way back to a usable
     * state.
     */
    public void initialize() {
        if (cameraInfoList == null) {
            cameraInfoList = new ArrayList<>();
        }

        streamQueue = new com.altetia.streamer.queue.PacketSink(maxQueueItem, queueOffset);
        createVideoEncoder();
        createAudioEncoder();
    }

    public void createVideoEncoder() {
        // create can return null; startVideoCapture checks for that and fails.
        videoEncoder = com.altetia.streamer.encoder.VideoEncoder.create(bitrateInfo);
    }

    public Surface getVideoSurface() {
        return videoStream != null ? videoStream.getCameraSurface() : null;
    }

    /**
     * Returns false when capture is already running, when initialize has not run or release has,
     * or when no encoder can be created. Every stored preview option is applied to the new
     * VideoManager before it starts, so setters called earlier take effect here.
     */
    public boolean startVideoCapture(SurfaceHolder holder, String camId) {
        if (videoStream != null) {
            return false;
        }

        if (streamQueue == null) {
            return false;
        }

        if (videoEncoder == null) {
            createVideoEncoder();
            if (videoEncoder == null) {
                return false;
            }
        }

        // Kept so changeQuality can restart capture with the same holder and camera.
        cameraId = camId;
        surfaceHolder = holder;
        videoStream = new com.altetia.streamer.video.VideoManager(streamQueue, connectionListener, videoSource, useAdvancedPipeline);
        videoStream.setCameraFeatures(videoSettings);
        videoStream.setOutputSurface(previewSurface);
        videoStream.setPreviewSize(previewSize);
        videoStream.setOrientationMode(previewFlip);
        videoStream.setDeviceOrientation(displayOrientation);
        videoStream.setCameraId(camId);
        videoStream.setCameraInfos(cameraInfoList);
        if (useAdvancedPipeline) {
            if (frameListener != null) {
                videoStream.setVideoListener(frameListener);
            }
            if (exposureListener != null) {
                videoStream.setVideoListener(exposureListener);
            }
            if (focusListener != null) {
                videoStream.setVideoListener(focusListener);
            }
        }

        verbose(TAG, "# of Camera Info:" + cameraInfoList.size());
        // CAMERA opens the camera with the app context; UVC and VOD restart the manager with the
        // encoder. OTHER matches no case, yet the manager stays assigned and true is returned.
        switch (videoSource) {
            case CAMERA:
                Log.d(TAG, "startVideoCapture: CAMERA");
                videoStream.start(appContext, camId, videoEncoder);
                break;

            case UVC:
            case VOD:
                Log.d(TAG, "startVideoCapture: UVC");
                videoStream.restart(videoEncoder);
                break;
        }

        return true;
    }

    /**
     * Does nothing after release. CAMERA sources are stopped while UVC and VOD are released; the
     * encoder is released and cleared, so the next start builds one from the current bitrateInfo.
     */
    public void stopVideoCapture() {
        if (streamQueue != null) {
            verbose(TAG, "streamQueue not null");
            if (videoStream != null) {
                switch (videoSource) {
                    case CAMERA:
                        videoStream.stop();
                        break;
                    case UVC:
                    case VOD:
                        videoStream.release();
                        break;
                }

                videoStream = null;
            }

            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }
        }
    }

    public void startAudioCapture() {
        if (streamQueue == null) {
            debug(TAG, "the streamer is no longer available");
            return;
        }

        // Any running capture is stopped and released first, so calling this twice restarts audio
        // instead of running two captures.
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture.release();
            audioCapture = null;
        }

        if (audioEncoder == null) {
            createAudioEncoder();
            if (audioEncoder == null) {
                // Unlike video, a missing audio encoder is thrown as a RuntimeException rather
                // than returned as false.
                throw new RuntimeException("AudioEncoder is null");
            }
        }

        audioCapture = new com.altetia.streamer.audio.AudioCapture(appContext, streamQueue, connectionListener, audioEncoder);
        audioCapture.start();
    }

    public void stopAudioCapture() {
        if (streamQueue != null) {
            if (audioCapture != null) {
                audioCapture.stop();
                audioCapture.release();
                audioCapture = null;
            }
        }

        // The encoder is released even when the streamer has already been released, unlike in
        // stopVideoCapture.
        if (audioEncoder != null) {
            audioEncoder.release();
            audioEncoder = null;
        }
    }

    private void createAudioEncoder() {
        audioEncoder = AudioEncoder.create(audioSettings);
    }

    /**
     * Needs a live queue, a file, and at least one running capture. If the muxer fails to prepare,
     * nothing is attached; otherwise it is attached to whichever captures exist. An
     * IllegalStateException is logged and swallowed.
     */
    public void startFileRecording(File file) {
        try {
            if (streamQueue == null) {
                debug(TAG, "The streamer is no longer available");
                return;
            }

            if (file == null) {
                debug(TAG, "The parameter is null");
                return;
            }

            if (videoStream == null && audioCapture == null) {
                debug(TAG, "start audio or video capture first");
                return;
            }

            verbose(TAG, "start record video to local");
            fileMuxer = new com.altetia.streamer.muxer.StreamMuxer(streamQueue, connectionListener, file);
            if (!fileMuxer.prepare()) {
                fileMuxer = null;
                return;
            }

            if (videoStream != null) {
                videoStream.setStreamMuxer(fileMuxer);
            }
            if (audioCapture != null) {
                audioCapture.setMuxer(fileMuxer);
            }

        } catch (IllegalStateException e) {
            verbose(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Stops output without tearing down. videoStream and audioCapture stay assigned and keep
     * capturing; stopVideoCapture and stopAudioCapture do the teardown. The file
     * writer is closed and dropped here.
     */
    public void stopCapture() {
        // Used by stopStreaming and release; after release it finds no queue and does nothing.
        if (streamQueue != null) {
            if (videoStream != null) {
                videoStream.clearStreamMuxer();
            }

            if (audioCapture != null) {
                audioCapture.setMuxer(null);
            }

            if (fileMuxer != null) {
                fileMuxer.stopWriter();
                fileMuxer = null;
            }
        }
    }

    /**
     * The stop calls come before the queue is cleared because each of them does nothing once
     * streamQueue is null. Camera infos must be added again after this.
     */
    public void release() {
        if (streamQueue == null) {
            verbose(TAG, "RtmpStreamer is already released.");
            return;
        }

        stopCapture();
        stopVideoCapture();
        stopAudioCapture();
        streamQueue = null;
        connectionListener = null;
        cameraId = null;
        surfaceHolder = null;
        appContext = null;
        cameraInfoList = new ArrayList<>();
    }

    public Resolution getCurrentCameraSize() {
        // Returns null when no camera id is set or the id is not in the list.
        for (com.altetia.streamer.video.VideoManager.CameraInfo info : cameraInfoList) {
            if (info.cameraId.equals(cameraId)) {
                return info.previewSize;
            }
        }

        return null;
    }

    public boolean flipCamera() {
        Log.d(TAG, "flip: ");
        if (videoStream != null) {
            videoStream.switchCamera();
            // The id is read back after the switch, so a later changeQuality restarts on the new
            // camera.
            cameraId = videoStream.getCameraId();
            Log.d(TAG, "flip:mCameraId  " + cameraId);
            return true;
        }

        return false;
    }

    public boolean isFrontCamera() {
        return videoStream != null && videoStream.isFrontCamera();
    }

    public boolean isFlashAvailable() {
        // Reports true whenever the active camera is the back one; false before capture starts.
        return videoStream != null && videoStream.isBackCamera();
    }

    public void toggleTorch() {
        if (videoStream != null) {
            videoStream.toggleFlash();
        }
    }

    /**
     * Needs bitrateInfo set. The width is derived from the height, every camera entry is refitted
     * to the new size, and video is fully restarted with the stored holder and id, recreating the
     * encoder from the updated resolution.
     */
    public void changeQuality(int height) {
        int width = CameraUtils.widthForHeight(height);
        Resolution res = new Resolution(width, height);
        bitrateInfo.resolution = res;
        for (com.altetia.streamer.video.VideoManager.CameraInfo info : cameraInfoList) {
            com.altetia.streamer.video.CameraSizing.fit(info, res);
        }
        stopVideoCapture();
        startVideoCapture(surfaceHolder, cameraId);
    }

    /**
     * The features go to the running stream only; the stored videoSettings is not replaced, so a
     * later capture start uses whatever setVideoSettings last stored. A null argument is ignored
     * without a log.
     */
    public void applyVideoSettings(CameraFeatures cs) {
        if (streamQueue == null) {
            error(TAG, "The streamer is no longer available");
        } else if (videoStream == null) {
            error(TAG, "Video capture not started");
        } else if (cs != null) {
            videoStream.setCameraFeatures(cs);
            videoStream.resetFocus();
        }
    }

    public boolean isQueueReleased() {
        return (streamQueue == null);
    }

    public boolean isFocusEnabled() {
        return (videoSettings != null && videoSettings.focusMode == 1);
    }

    /**
     * Requires a CAMERA source, a running stream and focus mode 1; a null list resets focus
     * instead of setting areas.
     */
    public boolean setFocusAreas(List<FocusArea> areas) {
        if (videoSource != VideoSource.CAMERA) {
            return false;
        }

        return videoStream != null && isFocusEnabled() ? (areas == null ? videoStream.resetFocus() : videoStream.setFocusAreas(areas)) : false;
    }

    /**
     * Maps a touch in preview pixels into camera driver space (-1000..1000) through the inverted
     * matrix, then builds one 100-unit square around it that is shifted, not shrunk, to stay
     * inside the bounds.
     */
    public ArrayList<FocusArea> calculateFocusArea(float x, float y) {
        float[] points = {x, y};
        calculateMatrices();
        previewToCameraMatrix.mapPoints(points);
        float cx = points[0];
        float cy = points[1];
        verbose(TAG, "x, y: " + x + ", " + y);
        verbose(TAG, "switchFocusMode x, y: " + cx + ", " + cy);

        final int TOUCH_AREA_RADIUS = 50;
        Rect focusRect = new Rect();
        // The int cast truncates toward zero before the radius is added.
        focusRect.left = (int)cx - TOUCH_AREA_RADIUS;
        focusRect.right = (int)cx + TOUCH_AREA_RADIUS;
        focusRect.top = (int)cy - TOUCH_AREA_RADIUS;
        focusRect.bottom = (int)cy + TOUCH_AREA_RADIUS;

        int FOCUS_MAX_BOUND = 1000;
        int FOCUS_MIN_BOUND = -FOCUS_MAX_BOUND;
        // Example: cx -990 gives left -1040, which becomes -1000 with right -900; cx 980 gives
        // right 1030, which becomes 1000 with left 900.
        if (focusRect.left < FOCUS_MIN_BOUND) {
            focusRect.left = FOCUS_MIN_BOUND;
            focusRect.right = focusRect.left + TOUCH_AREA_RADIUS * 2;
        } else if (focusRect.right > FOCUS_MAX_BOUND) {
            focusRect.right = FOCUS_MAX_BOUND;
            focusRect.left = focusRect.right - TOUCH_AREA_RADIUS * 2;
        }

        if (focusRect.top < FOCUS_MIN_BOUND) {
            focusRect.top = FOCUS_MIN_BOUND;
            focusRect.bottom = focusRect.top + TOUCH_AREA_RADIUS * 2;
        } else if (focusRect.bottom > FOCUS_MAX_BOUND) {
            focusRect.bottom = FOCUS_MAX_BOUND;
            focusRect.top = focusRect.bottom - TOUCH_AREA_RADIUS * 2;
        }

        ArrayList<FocusArea> focusList = new ArrayList<>();
        // The weight is the bound value, 1000.
        focusList.add(new FocusArea(focusRect, FOCUS_MAX_BOUND));

        return focusList;
    }

    private void calculateMatrices() {
        calculateCameraToPreviewMatrix();
        // When the matrix cannot be inverted, Android leaves previewToCameraMatrix untouched, so
        // the last good inverse is used.
        if(!cameraToPreviewMatrix.invert(previewToCameraMatrix)){
            verbose(TAG, "calculatePreviewToCameraMatrix failed to invert matrix!?");
        }
    }

    /**
     * Builds the camera-to-preview transform in order: mirror Y for the front camera, rotate by
     * the sensor angle relative to the display, scale the 2000-unit driver range to the preview,
     * then move the origin to the centre.
     */
    private void calculateCameraToPreviewMatrix() {
        verbose(TAG, "calculateCameraToPreviewMatrix");
        cameraToPreviewMatrix.reset();

        boolean mirror = RtmpStreamer.getInstance().isFrontCamera();
        cameraToPreviewMatrix.setScale(1, mirror ? -1 : 1);

        int displayOrientation = RtmpStreamer.getInstance().getDisplayOrientation();

        int orientation = RtmpStreamer.getInstance().getCameraOrientation();
        // Adding 360 keeps the result in 0..359: sensor 90 with display 270 gives (90 - 270 + 360)
        // % 360 = 180.
        int relativeCameraOrientation = (orientation - displayOrientation + 360) % 360;
        verbose(TAG, "orientation of display relative to natural orientaton: " + displayOrientation);
        verbose(TAG, "orientation of display relative to camera orientaton: " + relativeCameraOrientation);

        cameraToPreviewMatrix.postRotate(relativeCameraOrientation);

        // Camera driver coordinates range from (-1000, 1000).
        // UI coordinatess range from (0, 0) to (width, height).
        verbose(TAG, "mSurfaceView.getWidth(): " + previewSize.width + ",Height:" + previewSize.height);
        // For 1920x1080 the scale is 0.96 by 0.54, so with no rotation driver point (1000, 1000)
        // becomes (960, 540) and then (1920, 1080) after the translate.
        cameraToPreviewMatrix.postScale(previewSize.width / 2000f, previewSize.height / 2000f);
        cameraToPreviewMatrix.postTranslate(previewSize.width / 2f, previewSize.height / 2f);
    }

    public void setExposureIndex(int index) {
        // videoSettings must be non-null; the change is stored for later starts and pushed to a
        // running stream.
        videoSettings.exposureIndex = index;
        if (videoStream != null) {
            videoStream.setCameraFeatures(videoSettings);
            videoStream.stopRepeating();
        }
    }

    /**
     * Clamped to the range 0..maxZoomIndex before being applied.
     */
    public void setZoomLevel(int value) {
        // Example with maxZoomIndex 10: 15 becomes 10 and -3 becomes 0.
        if (value < 0) {
            value = 0;
        } else if (value > videoSettings.maxZoomIndex) {
            value = videoSettings.maxZoomIndex;
        }

        videoSettings.zoomIndex = value;
        if (videoStream != null) {
            // The zoom index travels inside videoSettings, so only a running stream needs the
            // apply call.
            videoStream.applyAllSettings();
        }
    }

    public boolean hasExposureCompensation() {
        return (streamSettings.exposureLabels != null);
    }


    public void setAudioEnabled(boolean enabled)
    {
        audioEnabled = enabled;
    }

    public boolean isAudioEnabled()
    {
        return audioEnabled;
    }

    public boolean isZoomSupported() {
        return streamSettings.zoomSupported;
    }

    /**
     * The bytes sent to the server so far in this stream (the live screen turns them into kbit/s).
     */
    public long getBytesSent() {
        // Returns 0 when no stream is running, since stopStreaming clears the recorder.
        if (recorder != null) {
            return recorder.getBytesSent();
        }

        return 0;
    }

    public boolean isCameraReady() { return videoStream != null && videoState == MediaState.STARTED; }

    /**
     * Ends a running stream (the broadcast it fed has ended); true changes nothing.
     */
    public void setStreaming(boolean streaming) {
        if (!streaming && recorder != null) {
            // completed is passed as true; the stop runs only while a session exists.
            stopStreaming(true);
        }
    }

    /**
     * Overlays: drawn only by the advanced pipeline, like the frame listeners.
     */
    public void setOverlayFilter(com.altetia.streamer.camera.overlay.TextOverlay overlay) {
        // The overlay is not stored here, so it must be set again after each capture restart,
        // including one done by changeQuality.
        if (useAdvancedPipeline && videoStream != null) {
            videoStream.setFrameFilter(overlay);
        }
    }

    public void setImageFilter(com.altetia.streamer.camera.overlay.ImageOverlay overlay) {
        if (useAdvancedPipeline && videoStream != null) {
            videoStream.setImageFilter(overlay);
        }
    }

    public void setGifFilter(com.altetia.streamer.camera.overlay.GifOverlay overlay) {
        if (useAdvancedPipeline && videoStream != null) {
            // GIF overlays are registered through the same setVideoListener call as the frame,
            // exposure and focus listeners.
            videoStream.setVideoListener(overlay);
        }
    }
}
