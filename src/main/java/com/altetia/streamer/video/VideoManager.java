/*
 * Captures camera frames (or frames from another producer) into a SurfaceTexture, draws each one
 * with GL onto a preview surface and onto a hardware video encoder's input surface, and turns the
 * encoder's output buffers into timestamped EncodedPackets for a PacketSink, plus raw copies when
 * a StreamMuxer is attached. Callers set camera infos, preview size and output surface first;
 * start() then creates the camera thread, EGL context, encoder and renderer before opening the
 * camera. Camera callbacks run on a camera HandlerThread and, on API 23 and later, encoder
 * callbacks on their own HandlerThread. The shared shuttingDown flag decides whether a closed
 * camera is reopened or its thread torn down, and notifyState reports media state changes to the
 * listener while dropping repeats.
 */
package com.altetia.streamer.video;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.view.Surface;

import com.altetia.streamer.CameraUtils;
import com.altetia.streamer.DebugLogger;
import com.altetia.streamer.RtmpStreamer;
import com.altetia.streamer.RtmpStreamer.CaptureState;
import com.altetia.streamer.RtmpStreamer.FlipMode;
import com.altetia.streamer.RtmpStreamer.FloatPoint;
import com.altetia.streamer.RtmpStreamer.FocusArea;
import com.altetia.streamer.RtmpStreamer.MediaState;
import com.altetia.streamer.RtmpStreamer.Resolution;
import com.altetia.streamer.RtmpStreamer.StreamerListener;
import com.altetia.streamer.RtmpStreamer.VideoSource;
import com.altetia.streamer.encoder.VideoEncoder;
import com.altetia.streamer.muxer.StreamMuxer;
import com.altetia.streamer.queue.EncodedPacket;
import com.altetia.streamer.queue.PacketSink;
import com.altetia.streamer.queue.PacketSink.CodecConfig;
import com.altetia.streamer.video.gl.EglCore;
import com.altetia.streamer.video.gl.EglWindowSurface;
import com.altetia.streamer.video.gl.FrameFilterHelper;
import com.altetia.streamer.video.gl.GlFilter;
import com.altetia.streamer.video.gl.GlFrameFilter;
import com.altetia.streamer.video.gl.GlImageFilter;
import com.altetia.streamer.video.gl.GlRenderer;
import com.altetia.streamer.video.gl.GlShaderProgram;
import com.altetia.streamer.video.gl.GlTextureUtils;
import com.altetia.streamer.video.gl.GlVideoFilter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered as the SurfaceTexture's frame listener, so each camera image arrives through
 * onFrameAvailable and is drawn by drawFrame.
 */
public class VideoManager implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "VideoManager";
    /**
     * Makes the first filtered frame use readFirstFrame instead of readFrame; nothing in this
     * class sets it back to true, so a restart keeps using readFrame.
     */
    private boolean firstFrame = true;

    /**
     * Exists only when the constructor's useFilter is true; the three filter setters call it
     * without a check, so they require that flag.
     */
    private FrameFilterHelper filterHelper;

    private PacketSink packetSink;
    private StreamMuxer streamMuxer;
    /**
     * Last encoder output format, kept so that a muxer attached after the format change can still
     * be given its video track in setStreamMuxer.
     */
    private MediaFormat outputFormat;
    private VideoEncoder videoEncoder;

    private VideoSource source;

    private Context context;
    private Handler cameraHandler;
    private CameraCaptureSession captureSession;
    private String cameraId;
    private List<CameraInfo> cameraInfos;
    private CameraCharacteristics cameraCharacteristics;

    private boolean filterEnabled;
    private GlRenderer glRenderer;
    private GlFilter frameFilter;
    /**
     * Latest result from the filter helper, rewritten on each drawn frame and set to null in
     * HORIZONTAL mode; callers read it through the synchronized getter.
     */
    private int[] frameMetadata = null;

    private EglCore eglCore;
    private EglWindowSurface windowSurface;
    private EglWindowSurface encoderWindowSurface;
    private HandlerThread cameraThread;
    private HandlerThread encoderThread;
    private Handler encoderHandler;

    /**
     * Written by setupRenderer on the calling thread and read on the camera thread when the
     * capture session is created, hence volatile.
     */
    private volatile Surface cameraSurface;
    private Surface outputSurface;
    private SurfaceTexture surfaceTexture;
    private int oesTextureId;
    private Resolution previewSize;
    private Resolution encoderSize;

    /**
     * Allocated lazily by createOesTexture on the first camera frame; distinct from oesTextureId,
     * which the renderer created and which every draw samples.
     */
    private int[] oesTexture = null;
    private int deviceOrientation;
    /**
     * Compared against FlipMode NONE, HORIZONTAL and VERTICAL in drawFrame; in the camera encoder
     * pass any other value throws.
     */
    private int orientationMode;

    private CameraDevice cameraDevice;
    private boolean flashSupported;

    /**
     * Shared preview request: startPreview replaces it, the focus and settings methods mutate and
     * resubmit it, and stop or release set it to null, so later resubmits do nothing.
     */
    private CaptureRequest.Builder requestBuilder;

    private boolean focusAreasApplied = false;
    private int[] afAvailableModes;
    private int[] awbAvailableModes;
    private int[] aeAntibandingModes;
    private Range<Integer> aeCompensationRange;
    /**
     * User camera settings; openCamera and switchCamera overwrite its zoom fields from the chosen
     * CameraInfo, and setCameraFeatures replaces the whole object.
     */
    private CameraFeatures settings = new CameraFeatures();

    private Rect scalerCropRect;

    private StreamerListener listener;
    private CaptureState cameraState;
    private MediaState state;

    /**
     * ptsBase is the running output timestamp in microseconds, lastPts the previous encoder
     * timestamp, and ptsOffset is added on top when a packet is stamped; see updatePts.
     */
    private long ptsBase;
    private long lastPts;
    private long ptsOffset;

    /**
     * Incremented once per non-config encoded packet and passed to EncodedPacket.obtain; stop and
     * release reset it to 0.
     */
    private long presentationCount = 0;

    private CameraInfo cameraInfo;

    /**
     * Four-byte start code: config buffers are split where it occurs, and packet payloads have it
     * stripped when they begin with it.
     */
    private static final byte[] NAL_START_CODE = {0, 0, 0, 1};

    protected MediaCodec.Callback codecCallback;
    /**
     * Set by stop and release, cleared by the constructor and switchCamera. While it is set,
     * frames are not drawn, and camera onClosed uses it to choose between tearing down and
     * reopening.
     */
    private AtomicBoolean shuttingDown = new AtomicBoolean();
    private boolean paused = false;

    /**
     * Holds CameraCharacteristics.LENS_FACING of the opened camera: 0 counts as front, 1 as back,
     * and any other value as neither, which drawFrame renders through the mirrored path.
     */
    private int lensFacing = 1;
    /**
     * Flash mode placed into the next preview request; startPreview forces it back to 0 when the
     * camera reports no flash unit.
     */
    private int flashMode = 0;

    /**
     * Reused for every frame to receive the SurfaceTexture transform, so drawFrame allocates no
     * matrix per frame.
     */
    private final float[] transformMatrix = new float[16];

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }
    public String getCameraId() { return cameraId; }
    public void setCameraInfos(List<CameraInfo> cameraInfos) {
        this.cameraInfos = cameraInfos;
    }
    public boolean isBackCamera() {
        return lensFacing == 1;
    }
    public boolean isFrontCamera() {
        return lensFacing == 0;
    }

    /**
     * Builds the encoder callback and, for camera sources only, the camera device and session
     * callbacks; for other sources those callbacks stay null, so such a manager must not open a
     * camera. On API 23 and later an encoder HandlerThread is started here, and configureEncoder
     * later delivers codec callbacks on it.
     */
    public VideoManager(PacketSink packetSink, StreamerListener listener, VideoSource source, boolean useFilter) {
        filterEnabled = useFilter;
        if(filterEnabled) {
            filterHelper = new FrameFilterHelper();
        }
        this.source = source;
        this.packetSink = packetSink;
        this.listener = listener;
        shuttingDown.set(false);

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            encoderThread = new HandlerThread("com.altetia.streamer.encoder");
            encoderThread.start();
            encoderHandler = new Handler(encoderThread.getLooper());
        }

        codecCallback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
            }

            // Handles each finished encoder buffer: config buffers become the sink's codec config,
            // all others become packets. The buffer is released back to the codec once it has been
            // handled.
            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                try {
                    // Config buffers carry parameter sets rather than picture data; they are split
                    // at start codes and passed to emitCodecConfig instead of being queued as
                    // packets.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

                        ByteBuffer config = codec.getOutputBuffer(index);
                        Pair<ByteBuffer, ByteBuffer> sps_pps = splitNalUnits(config, info.size);

                        if (sps_pps != null) {
                            emitCodecConfig(sps_pps.first, sps_pps.second);
                        }
                    } else {
                        ByteBuffer buffer = codec.getOutputBuffer(index);
                        // Limits the buffer to this packet's bytes, because the codec buffer can
                        // be larger than info.size.
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);

                        // When the packet begins with a start code, the helper leaves the position
                        // after it, so len drops by 4 and the copy below takes only the payload.
                        // Example: a 1200-byte packet beginning with 00 00 00 01 yields a
                        // 1196-byte frame.
                        int len = info.size;
                        if (CameraUtils.startsWithBytes(buffer, NAL_START_CODE)) {
                            len -= NAL_START_CODE.length;
                        }

                        EncodedPacket frame = EncodedPacket.obtain(presentationCount++, len);
                        // updatePts must run before the timestamp is read, because it advances
                        // ptsBase by this buffer's delta.
                        updatePts(info.presentationTimeUs);
                        frame.setTimestamp(ptsBase + ptsOffset);
                        frame.setFlags(info.flags);
                        buffer.get(frame.getData(), 0, len);

                        // Only when a muxer is attached is a second, full copy taken from
                        // info.offset, start code included, and attached as raw data.
                        if (streamMuxer != null) {
                            buffer.position(info.offset);
                            byte[] rawData = new byte[info.size];
                            buffer.get(rawData, 0, info.size);
                            frame.setRawData(rawData);
                        }

                        packetSink.addPacket(frame);
                    }

                    // Returns the buffer to the codec without rendering it; this line is reached
                    // only when nothing above threw.
                    codec.releaseOutputBuffer(index, false);

                } catch (Exception e) {

                    // Codec exceptions map to ENCODER_FAIL and any other exception to FAILED; a
                    // transient codec exception is only logged, and encoding goes on.
                    boolean isFatal = true;
                    MediaState failureState = MediaState.FAILED;

                    if (e instanceof MediaCodec.CodecException) {
                        MediaCodec.CodecException ce = (MediaCodec.CodecException) e;

                        failureState = MediaState.ENCODER_FAIL;

                        if (ce.isTransient()) {
                            isFatal = false;
                        }

                    }

                    DebugLogger.debug(TAG, Log.getStackTraceString(e));

                    // On API 23 and later this runs on the encoder thread, which is why
                    // stopEncoderThread, reached through release, quits that thread without
                    // joining it.
                    if (isFatal) {

                        notifyState(failureState);
                        release();
                    }
                }
            }

            // Only reports ENCODER_FAIL; unlike the failure path in onOutputBufferAvailable, it
            // does not call release.
            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {

                DebugLogger.debug(TAG, Log.getStackTraceString(e));

                notifyState(MediaState.ENCODER_FAIL);
            }

            // Parameter sets from csd-0 and csd-1 always overwrite the sink's config here. The
            // format is stored before it is forwarded, so setStreamMuxer can replay it to a muxer
            // attached later.
            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                handleOutputFormat(format);
                outputFormat = format;
                forwardFormat(outputFormat);
            }
        };

        if (source == VideoSource.CAMERA) {
            cameraStateCallback = new CameraDevice.StateCallback() {

                // Stores the opened device and creates a capture session. Any failure while
                // creating the session reports FAILED and releases everything.
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    DebugLogger.verbose(TAG, "onCameraOpened");
                    // When the streamer reports a UVC source, the opened device is neither stored
                    // nor used, so no session is created for it.
                    if(RtmpStreamer.getInstance().isUvcSource()){
                        return;
                    }
                    cameraDevice = camera;
                    setCameraState(CaptureState.STARTED);
                    try {
                        // The session has a single output, the SurfaceTexture-backed
                        // cameraSurface, so every camera image reaches onFrameAvailable.
                        List<Surface> surfaces = new ArrayList<Surface>();
                        surfaces.add(cameraSurface);
                        cameraDevice.createCaptureSession(surfaces, sessionStateCallback, cameraHandler);
                    } catch (Exception e) {
                        DebugLogger.debug(TAG, Log.getStackTraceString(e));
                        notifyState(MediaState.FAILED);
                        release();
                    }
                    DebugLogger.verbose(TAG, "cameraState=" + cameraState);
                }

                @Override
                public void onClosed(@NonNull CameraDevice camera) {
                    DebugLogger.verbose(TAG, "onCameraClosed the  mCameraId" + cameraId);
                    // shuttingDown tells the two apart: stop() and
                    // release() set it, and switchCamera() clears it. On shutdown the camera
                    // thread is stopped. On a switch, the camera is reopened with the id that
                    // switchCamera() chose.
                    if (shuttingDown.get()) {
                        setCameraState(CaptureState.STOPPED);
                        DebugLogger.verbose(TAG, "cameraState=" + cameraState);
                        // onClosed runs on the camera thread, and stopCameraThread joins that
                        // thread, so the stop is handed to an AsyncTask background thread to keep
                        // the thread from joining itself.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                stopCameraThread();
                            }
                        });
                    } else {
                        // switchCamera already stored the new id in cameraId; openCamera reloads
                        // the characteristics and posts a fresh open to the camera thread.
                        if (!openCamera(context, cameraId)) {
                            DebugLogger.debug(TAG, "failed to open camera");
                            notifyState(MediaState.FAILED);
                            release();
                        }
                    }
                    // Both branches end with the camera state STOPPED; after a reopen, onOpened
                    // sets STARTED again.
                    DebugLogger.verbose(TAG, "cameraState=" + cameraState);
                    setCameraState(CaptureState.STOPPED);
                    DebugLogger.verbose(TAG, "cameraState=" + cameraState);
                }

                // Marks the capture FAILED and releases everything. Because release set
                // shuttingDown, the close that release posts ends in onClosed stopping the camera
                // thread.
                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    DebugLogger.verbose(TAG, "onCameraDisconnected");
                    setCameraState(CaptureState.FAILED);
                    release();
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    DebugLogger.verbose(TAG, "onCamera Error:" + error);
                    setCameraState(CaptureState.FAILED);
                    release();
                }
            };

            sessionStateCallback = new CameraCaptureSession.StateCallback() {

                // Only records the session. The first repeating request is started from onReady,
                // which the framework calls once the configured session has no pending requests.
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    DebugLogger.verbose(TAG, "onConfigured");
                    captureSession = session;
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    DebugLogger.verbose(TAG, "onConfigureFailed");
                    notifyState(MediaState.FAILED);
                    release();
                }

                @Override
                public void onReady(CameraCaptureSession session) {
                    DebugLogger.verbose(TAG, "onCameraReady");
                    // onReady also fires after stopRepeating once in-flight requests drain, for
                    // example after toggleFlash or cancelFocus, so startPreview rebuilds the
                    // request from the current settings whenever the stored session goes idle.
                    if (captureSession != session) {
                        DebugLogger.verbose(TAG, "onCameraReady: new Session");
                    } else if (captureSession != null) {
                        DebugLogger.verbose(TAG, "onCameraReady: startPreview");
                        startPreview();
                    }
                }

                @Override
                public void onClosed(@NonNull CameraCaptureSession session) {
                    DebugLogger.verbose(TAG, "onClosed");
                }
            };
        }
    }

    public Surface getCameraSurface() { return cameraSurface; }

    /**
     * Each of the three filter setters stores the filter and hands it to filterHelper, which
     * exists only when the manager was built with useFilter true.
     */
    public void setVideoListener(GlVideoFilter filter) {
        frameFilter = filter;
        filterHelper.setFilter(frameFilter);
    }
    public void setFrameFilter(GlFrameFilter filter) {
        frameFilter = filter;
        filterHelper.setFilter(frameFilter);
    }
    public void setImageFilter(GlImageFilter filter) {
        frameFilter = filter;
        filterHelper.setFilter(frameFilter);
    }
    public GlFilter getFrameFilter() {
        return frameFilter;
    }
    /**
     * Returns the array written by the most recently drawn frame; it is null before the first
     * filtered frame and in HORIZONTAL mode.
     */
    public synchronized int[] getFrameMetadata() {
        return frameMetadata;
    }
    public int[] getOesTextureIds() {
        return oesTexture;
    }
    /**
     * Manual mode means focusMode is 1. In that mode the stored metering regions are applied;
     * otherwise they are cleared, and front cameras get scene-mode or AE defaults.
     */
    private boolean isManualMode(){
        return settings != null && settings.focusMode == 1;
    }

    /**
     * Per-camera data selected by cameraId in openCamera; drawFrame reads its scales and
     * startPreview reads its fps range.
     */
    public static class CameraInfo {
        public String cameraId;
        public Resolution previewSize;
        /**
         * x and y are the lower and upper fps bounds, truncated to int when startPreview sets
         * CONTROL_AE_TARGET_FPS_RANGE in standard mode.
         */
        public FloatPoint fpsRange;
        /**
         * The scale fields feed the GL draws according to FlipMode: scaleY and then scaleX for
         * NONE, the horizontal pair for HORIZONTAL and verticalScale for VERTICAL; 1.0 means that
         * axis is not scaled.
         */
        public float horizontalScaleY;
        public float horizontalScaleX;
        public float scaleX;
        public float scaleY;
        public float verticalScale;
        public boolean zoomSupported = false;
        public int maxZoom = 0;
        public int zoomLevel = 0;
        public List<Integer> zoomRatios = null; // zoom factors in percent
        /**
         * Reference rectangle for digital zoom; applyCropRegion centers the crop on half its width
         * and height.
         */
        public Rect zoomRect = null;
    }

    private CameraDevice.StateCallback cameraStateCallback;
    private CameraCaptureSession.StateCallback sessionStateCallback;

    /**
     * Does nothing without a builder, that is, before the first startPreview or after stop. In
     * manual mode CONTROL_MODE is set to AUTO first; the requested AF mode falls back to
     * continuous video when unsupported, and a focus distance is set only when AF OFF is both
     * requested and supported.
     */
    private void applyFocusMode(CaptureRequest.Builder requestBuilder) {

        if (requestBuilder == null) {
            return;
        }
        if(isManualMode()) {
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        }

        if(applyModeIfSupported(requestBuilder, CaptureRequest.CONTROL_AF_MODE, settings.focusMode, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, afAvailableModes, "focus_mode")) {
            if(settings.focusMode == CameraMetadata.CONTROL_AF_MODE_OFF) {
                requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, settings.focusDistance);
                DebugLogger.verbose(TAG, "hyperFocal:" + settings.focusDistance);
            }
        }
    }
    private void applyWhiteBalance(CaptureRequest.Builder requestBuilder) {
        applyModeIfSupported(requestBuilder, CaptureRequest.CONTROL_AWB_MODE, settings.whiteBalanceMode, CameraMetadata.CONTROL_AWB_MODE_AUTO, awbAvailableModes, "awb_mode");
    }
    /**
     * Clamps the stored index into the camera's range; for example, an index of 20 with range
     * [-12, 12] becomes 12. Skipped when the range is unknown, as it is before openCamera.
     */
    public void applyExposureCompensation(CaptureRequest.Builder requestBuilder) {
        if(aeCompensationRange != null) {
            int ev = settings.exposureIndex;
            if (ev < aeCompensationRange.getLower()) {
                ev = aeCompensationRange.getLower();
            }
            if (ev > aeCompensationRange.getUpper()) {
                ev = aeCompensationRange.getUpper();
            }
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev);
        }
    }
    /**
     * Reapplies focus, metering and crop to the shared builder and resubmits it; white balance and
     * exposure keep whatever the builder already holds.
     */
    public void applyAllSettings() {
        applyFocusMode(requestBuilder);
        applyMeteringAndFlash(requestBuilder);

        applyCropRegion(requestBuilder);

        applyRepeatingRequest(requestBuilder);
    }
    private void applyCropRegion(CaptureRequest.Builder requestBuilder) {
        // Applies digital zoom only when the current camera reports zoom support; the crop also
        // stays unchanged when zoomRect is null.
        if(settings.zoomSupported) {
            // An out-of-range index, for example 5 with three ratios, is reset to 0, the first
            // ratio.
            if(settings.zoomIndex < 0 || settings.zoomIndex >= settings.zoomRatios.size()) {
                settings.zoomIndex = 0; // autoreset to 0
            }
            if(settings.zoomRect == null) {
                return; // zoom support missing
            }
            // Example: zoomRect 4000x3000 and factor 200 give zoom 2.0, center (2000, 1500) and
            // half sizes 1000 and 750, so the crop is (1000, 750, 3000, 2250); a factor of 100
            // gives the full zoomRect size.
            int factor = settings.zoomRatios.get(settings.zoomIndex);
            float zoom = ((float)factor) / 100.0f;
            int x = settings.zoomRect.width()/2;
            int y = settings.zoomRect.height()/2;
            int regionWidth = (int)(((double)settings.zoomRect.width())/(2.0*(double)zoom));
            int regionHeight = (int)(((double)settings.zoomRect.height())/(2.0*(double)zoom));
            scalerCropRect = new Rect(x - regionWidth, y - regionHeight, x + regionWidth, y + regionHeight);
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, scalerCropRect);
        }
    }
    /**
     * Sets tag to requiredMode when supportedModes lists it, otherwise to fallbackMode when that
     * is listed, and otherwise leaves the builder unchanged; a null array changes nothing and
     * returns false. Example: requesting AF OFF on a camera listing only AUTO and CONTINUOUS_VIDEO
     * sets CONTINUOUS_VIDEO and returns false.
     */
    private boolean applyModeIfSupported(
            CaptureRequest.Builder requestBuilder,
            CaptureRequest.Key<Integer> tag,
            int requiredMode,
            int fallbackMode,
            int[] supportedModes, String warnMsg) {
        if(supportedModes == null) {
            return false;
        }
        boolean isSupported = false;
        boolean isRequiredSupported = false;

        int mode = requiredMode;
        for(int value : supportedModes) {
            if(value == requiredMode) {
                isSupported = true;
                isRequiredSupported = true;
                break;
            }
        }
        if(!isSupported) {
            mode = fallbackMode;
            for(int value : supportedModes) {
                if(value == fallbackMode) {
                    isSupported = true;
                    break;
                }
            }
        }
        if(isSupported) {
            requestBuilder.set(tag, mode);
        }
        // true only when the requested mode itself could be applied
        return isRequiredSupported;
    }

    /**
     * Runs from onReady on the camera thread. Builds a new preview request targeting
     * cameraSurface, applies exposure, focus, white balance, crop, metering, stabilization, fps
     * range and flash, and makes it the repeating request. Any exception reports FAILED and
     * releases everything.
     */
    private void startPreview() {

        Log.d(TAG, "startPreview: ");
        try {
            Log.d(TAG, "startPreview: new mBuilder ");
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            requestBuilder.addTarget(cameraSurface);

            applyExposureCompensation(requestBuilder);

            applyFocusMode(requestBuilder);
            applyWhiteBalance(requestBuilder);

            applyCropRegion(requestBuilder);

            applyMeteringAndFlash(requestBuilder);

            // Stabilization follows the streamer's bitrate settings and is only switched on, never
            // explicitly off, in this request.
            boolean isVideoStabilize = RtmpStreamer.getInstance().getBitrateInfo().stabilization;
            if (isVideoStabilize) {
                DebugLogger.verbose(TAG, "VideoStabilization on");
                requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
            }
            // The fps range is set only in standard mode and only when the current CameraInfo
            // carries one; fractional bounds are truncated toward zero.
            if(cameraInfo != null && cameraInfo.fpsRange != null && RtmpStreamer.getInstance().isStandardMode()) {
                Range<Integer> fps = new Range<Integer>((int)cameraInfo.fpsRange.x, (int)cameraInfo.fpsRange.y);
                DebugLogger.verbose(TAG, "Set FPS range:" + cameraInfo.fpsRange.x + "~" + cameraInfo.fpsRange.y);
                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
            }
            // The stored flash mode is used only when the camera has a flash unit; otherwise it is
            // reset, so a later toggle starts from off.
            if (flashSupported) {
                requestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
            }else{
                flashMode = 0;
            }
            captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);

            DebugLogger.verbose(TAG, "setRepeatingRequest:");

        } catch (Exception e) {
            DebugLogger.debug(TAG, Log.getStackTraceString(e));
            notifyState(MediaState.FAILED);
            release();
        }
    }

    /**
     * Requires a context and an encoder that has a codec, otherwise throws
     * IllegalArgumentException; the output surface, preview size and camera infos must already be
     * set. The order matters: the camera thread must exist before openCamera posts to it, eglCore
     * before either EGL surface, and setupRenderer's SurfaceTexture before openCamera sizes it.
     */
    public void start(Context context, String cameraId, VideoEncoder encoder) {

        videoEncoder = encoder;

        if (context == null) {
            throw new IllegalArgumentException();
        }

        if(videoEncoder == null || videoEncoder.getCodec() == null) {
            throw new IllegalArgumentException();
        }

        try {
            cameraThread = new HandlerThread("com.altetia.streamer.camera2");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());

            this.context = context;

            eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);

            configureEncoder();

            setupRenderer();

            // A false return means the camera's data could not be read; failures of the actual
            // open are reported later from the camera thread.
            if(!openCamera(VideoManager.this.context, cameraId)){
                DebugLogger.debug(TAG, "failed to open camera");
                throw new Exception();
            }

        } catch (Exception e) {
            DebugLogger.debug(TAG, Log.getStackTraceString(e));
            // Codec exceptions, for example from configure or start, report ENCODER_FAIL;
            // everything else reports FAILED.
            notifyState(e instanceof MediaCodec.CodecException ? MediaState.ENCODER_FAIL : MediaState.FAILED);
            release();
            // no camera was opened, so no onClosed will stop the camera thread
            stopCameraThread();
        }
    }
    /**
     * Rebuilds the EGL context, encoder and renderer around a new encoder without creating a
     * camera thread or opening a camera; afterwards the SurfaceTexture and cameraSurface are new
     * objects.
     */
    public void restart(VideoEncoder encoder) {
        videoEncoder = encoder;
        if(videoEncoder == null || videoEncoder.getCodec() == null) {
            throw new IllegalArgumentException();
        }

        try {
            eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);

            configureEncoder();

            setupRenderer();
        } catch (Exception e) {
            DebugLogger.debug(TAG, Log.getStackTraceString(e));
            notifyState(e instanceof MediaCodec.CodecException ? MediaState.ENCODER_FAIL : MediaState.FAILED);
            release();
        }
    }

    /**
     * Must run after eglCore exists. The callback is registered before configure, and the input
     * surface is created after configure and before start, the order MediaCodec requires for
     * callback mode with surface input.
     */
    public void configureEncoder() {
        videoEncoder.getFormat().setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Main profile, on API 23 and later in standard mode, gets a level chosen by bitrate:
        // above 8000000 gives level 5, above 4000000 gives level 4, and anything else, 4000000
        // exactly included, gives level 3.
        if (android.os.Build.VERSION.SDK_INT >= 23 && RtmpStreamer.getInstance().isStandardMode() && RtmpStreamer.getInstance().getBitrateInfo().profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain) {
            videoEncoder.getFormat().setInteger(MediaFormat.KEY_PROFILE,MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
            if(RtmpStreamer.getInstance().getBitrateInfo().bitrate > 8000000){
                videoEncoder.getFormat().setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel5);
            }else if(RtmpStreamer.getInstance().getBitrateInfo().bitrate > 4000000){
                videoEncoder.getFormat().setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel4);
            }else{
                videoEncoder.getFormat().setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel3);
            }
        }

        // Below API 23 no encoder thread exists, so the callback is registered without a handler.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            videoEncoder.getCodec().setCallback(codecCallback, encoderHandler);
        } else {
            videoEncoder.getCodec().setCallback(codecCallback);
        }

        videoEncoder.configure();

        // prepare encoder surface

        encoderWindowSurface = new EglWindowSurface(eglCore, videoEncoder.getCodec().createInputSurface(), true);

        // encoderSize comes from the configured format; it sets the encoder-pass viewport and the
        // size of the bitmap in createOesTexture.
        encoderSize = new Resolution(videoEncoder.getFormat().getInteger(MediaFormat.KEY_WIDTH),videoEncoder.getFormat().getInteger(MediaFormat.KEY_HEIGHT));

        videoEncoder.start();
    }

    /**
     * Makes the preview window surface current so the renderer's texture is created in eglCore's
     * context; that texture backs the SurfaceTexture the camera writes into, and this manager
     * becomes its frame listener.
     */
    public void setupRenderer() {
        windowSurface = new EglWindowSurface(eglCore, outputSurface, false);
        windowSurface.makeCurrent();

        glRenderer = new GlRenderer(new GlShaderProgram(GlShaderProgram.ProgramType.TEXTURE_EXT, false));
        oesTextureId = glRenderer.createTexture();
        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        cameraSurface = new Surface(surfaceTexture);
    }

    /**
     * Full teardown; unlike stop, it releases the GL surfaces and EGL context before posting the
     * camera close. Setting shuttingDown first stops further drawing and makes the later onClosed
     * stop the camera thread. Without a camera device, handler or thread, STOPPED is reported
     * right away. It is reached from many failure paths, and each step checks for already-released
     * objects.
     */
    public void release() {

        try {

            DebugLogger.verbose(TAG, "Camera released");
            presentationCount = 0;
            shuttingDown.set(true);
            requestBuilder = null;

            clearEncoderOutput();

            abortCaptureSession();

            releaseEncoder();

            releaseSurfaces();

            if(cameraDevice != null && cameraHandler != null && cameraThread != null) {
                cameraHandler.post(closeCameraTask);
            } else {
                notifyState(MediaState.STOPPED);
            }
        } catch (Exception e) {
            DebugLogger.debug(TAG, Log.getStackTraceString(e));
            notifyState(MediaState.STOPPED);
        }

        // Timestamp state is reset even when teardown threw, so the next session's first packet
        // rebases ptsBase.
        lastPts = 0;
        ptsOffset = 0;
        ptsBase = 0;
        presentationCount = 0;
    }


    /**
     * Same teardown as release, except that the camera close is posted before the GL surfaces are
     * released.
     */
    public void stop() {

        try {
            DebugLogger.verbose(TAG, "closing Camera2");
            presentationCount = 0;
            shuttingDown.set(true);
            requestBuilder = null;

            clearEncoderOutput();

            abortCaptureSession();

            releaseEncoder();

            if(cameraDevice != null && cameraHandler != null && cameraThread != null) {
                cameraHandler.post(closeCameraTask);
            } else {
                notifyState(MediaState.STOPPED);
            }

            releaseSurfaces();

        } catch (Exception e) {
            DebugLogger.debug(TAG, Log.getStackTraceString(e));
            notifyState(MediaState.STOPPED);
        }

        lastPts = 0;
        ptsOffset = 0;
        ptsBase = 0;
        presentationCount = 0;
    }

    /**
     * Clears the sink's codec config, the stored format and the muxer, so the next encoder session
     * must deliver fresh parameter sets; emitCodecConfig only fills an empty config.
     */
    private void clearEncoderOutput() {

        if (packetSink != null) {
            packetSink.setCodecConfig(null);
        }

        outputFormat = null;
        streamMuxer = null;
    }

    protected void releaseEncoder() {

        if (videoEncoder != null) {

            videoEncoder.release();

            videoEncoder = null;
        }

        stopEncoderThread();
    }

    /**
     * quitSafely lets callbacks already queued on the encoder looper finish before it exits; join
     * then waits for the thread to end. The fields are cleared in every path, including the early
     * return.
     */
    @TargetApi(23)
    protected void stopEncoderThread() {

        if(encoderThread == null) {
            return;
        }
        // A fatal codec error releases from the encoder thread itself, which cannot join itself.
        if (Thread.currentThread() == encoderThread) {
            encoderThread.quitSafely();
            encoderThread = null;
            encoderHandler = null;
            return;
        }

        encoderThread.quitSafely();

        try {
            encoderThread.join();
        } catch (InterruptedException e) {

            // Restores the interrupt flag; the finally block still clears both fields.
            Thread.currentThread().interrupt();
        } finally {

            encoderThread = null;
            encoderHandler = null;
        }
    }

    /**
     * Discards pending captures and closes the session. Errors are only logged, and the field is
     * cleared either way, so repeated calls do nothing.
     */
    private void abortCaptureSession() {

        DebugLogger.verbose(TAG, "abortCaptureSession");
        if (captureSession != null) {
            try {
                captureSession.abortCaptures();
                captureSession.close();
            } catch (Exception e) {
                DebugLogger.debug(TAG, Log.getStackTraceString(e));
            }
            captureSession = null;
        }
    }

    /**
     * Releases the preview window surface, the camera Surface and SurfaceTexture and the encoder
     * window surface, then the renderer and last the EGL core that the surfaces and renderer were
     * created against.
     */
    private void releaseSurfaces() {

        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }

        if (cameraSurface != null) {
            cameraSurface.release();
            cameraSurface = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (encoderWindowSurface != null) {
            encoderWindowSurface.release();
            encoderWindowSurface = null;
        }

        if (glRenderer != null) {
            glRenderer.release(true);
            glRenderer = null;
        }

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * Stops the repeating preview request. Because onReady restarts preview for the stored
     * session, the request is rebuilt through startPreview once the session goes idle.
     */
    public void stopRepeating() {
        if (cameraDevice != null && cameraHandler != null && captureSession != null) {
            try {
                captureSession.stopRepeating();
            } catch (CameraAccessException e) {
                DebugLogger.debug(TAG, Log.getStackTraceString(e));
            }
        } else {
            DebugLogger.debug(TAG, "Video capture not started");
            DebugLogger.debug(TAG, "mCamera2 is null: " + Boolean.toString(cameraDevice == null) + ", " +
                    "mCameraHandler is null: " + Boolean.toString(cameraHandler == null));
        }
    }

    /**
     * Skips a null builder without logging; otherwise it needs an open device, handler and
     * session, and logs when any of them is missing.
     */
    private void applyRepeatingRequest(CaptureRequest.Builder requestBuilder) {

        if (cameraDevice != null && cameraHandler != null && captureSession != null) {
            try {
                if(requestBuilder != null) {
                    captureSession.setRepeatingRequest(requestBuilder.build(), null, cameraHandler);
                }
            } catch (CameraAccessException e) {
                DebugLogger.debug(TAG, Log.getStackTraceString(e));
            }
        } else {
            DebugLogger.debug(TAG, "Video capture could not start");
        }
    }

    /**
     * Must not run on the camera thread itself, because join would then wait on its own thread;
     * onClosed hands it to an AsyncTask for that reason.
     */
    private void stopCameraThread() {

        if (cameraThread != null) {
            DebugLogger.verbose(TAG, "stop CameraThread");
            try {
                cameraThread.quitSafely();
                cameraThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                DebugLogger.verbose(TAG, Log.getStackTraceString(e));
            } finally {
                DebugLogger.verbose(TAG, "CameraThread finised");
                cameraThread = null;
                cameraHandler = null;
            }
        }
    }

    /**
     * Draws each new image unless shutdown has begun; any exception from drawing reports FAILED
     * and releases everything.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        try {
            if (!shuttingDown.get()) {
                drawFrame();
            }
        }  catch (RuntimeException e) {
            DebugLogger.debug(TAG, Log.getStackTraceString(e));
            notifyState(MediaState.FAILED);
            release();
        } catch (Exception e) {
            DebugLogger.debug(TAG, Log.getStackTraceString(e));
            notifyState(MediaState.FAILED);
            release();
        }
    }

    /**
     * Each frame is drawn twice from the same external texture: once to the preview surface at
     * previewSize, then to the encoder surface at encoderSize. Both surfaces share eglCore's
     * context, so the texture latched in the first pass is valid in the second.
     */
    private void drawFrame() {
        int textureId = -1;

        // release() sets eglCore to null, so a frame callback that was already queued returns
        // here.
        if (eglCore == null) {
            DebugLogger.verbose(TAG, "Skipping drawFrame after shutdown");
            return;
        }

        if(source == VideoSource.CAMERA) {
            windowSurface.makeCurrent();

            // The extra texture is created on the first frame, while the preview surface is
            // current.
            if (oesTexture == null) {
                createOesTexture();
            }

            // Filter metadata is read before updateTexImage. The first read uses readFirstFrame
            // once per manager, and HORIZONTAL mode clears the metadata instead of reading it.
            if (frameFilter != null) {
                if (orientationMode == FlipMode.HORIZONTAL) {
                    frameMetadata = null;
                } else {
                    if (firstFrame) {
                        if (frameFilter != null) {
                            frameMetadata = filterHelper.readFirstFrame();
                        }
                        firstFrame = false;
                    } else {
                        frameMetadata = filterHelper.readFrame();
                    }
                }
            }

            // Latches the newest camera image into oesTextureId and fetches its transform; both
            // passes below draw this same image.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);

            {
                // full frame blit
                GLES20.glViewport(0, 0, previewSize.width, previewSize.height);

                // The preview pass rotates by the raw device orientation, and applies
                // verticalScale only in VERTICAL mode.
                if (orientationMode == FlipMode.VERTICAL) {
                    glRenderer.drawScaledX(oesTextureId, transformMatrix, deviceOrientation, cameraInfo.verticalScale);
                } else  {
                    glRenderer.drawScaledX(oesTextureId, transformMatrix, deviceOrientation, 1.0f);
                }
            }
            windowSurface.swapBuffers();

            encoderWindowSurface.makeCurrent();
            {

                // The helper is read a second time for the encoder pass, which overwrites the
                // preview pass result.
                if (frameFilter != null) {

                    if (orientationMode == FlipMode.HORIZONTAL) {
                        frameMetadata = null;
                    } else {
                        frameMetadata = filterHelper.readFrame();
                    }
                }

                // full frame blit
                GLES20.glViewport(0, 0, encoderSize.width, encoderSize.height);
                // Back cameras use the plain draws; front and other lenses use the mirrored
                // variants with the same rotations and scales.
                if (isBackCamera()) {
                    if (orientationMode == FlipMode.NONE) {
                        // In NONE mode, a device orientation below 180 gives 90 and anything else
                        // 270; for example, 0 or 90 gives 90, and 180 or 270 gives 270. scaleY
                        // wins over scaleX when both differ from 1.0.
                        int rotation = deviceOrientation < 180 ? 90 : 270;
                        if (cameraInfo.scaleY != 1.0f) {
                            glRenderer.drawScaledY(oesTextureId, transformMatrix, rotation, cameraInfo.scaleY);
                        } else if (cameraInfo.scaleX != 1.0f) {
                            glRenderer.drawScaledX(oesTextureId, transformMatrix, rotation, cameraInfo.scaleX);
                        } else {
                            glRenderer.drawScaledY(oesTextureId, transformMatrix, rotation, 1.0f);
                        }
                    } else if (orientationMode == FlipMode.HORIZONTAL) {
                        // In HORIZONTAL mode, 180 or more gives 180 and anything else 0;
                        // horizontalScaleX is used when it differs from 1.0, otherwise
                        // horizontalScaleY.
                        int rotation = deviceOrientation >= 180 ? 180 : 0;
                        if (cameraInfo.horizontalScaleX != 1.0f) {
                            glRenderer.drawScaledX(oesTextureId, transformMatrix, rotation, cameraInfo.horizontalScaleX);
                        } else {
                            glRenderer.drawScaledY(oesTextureId, transformMatrix, rotation, cameraInfo.horizontalScaleY);
                        }
                    } else if (orientationMode == FlipMode.VERTICAL) {
                        // In VERTICAL mode, below 180 gives 0 and anything else 180, scaled by
                        // verticalScale.
                        int rotation = deviceOrientation < 180 ? 0 : 180;
                        glRenderer.drawScaledX(oesTextureId, transformMatrix, rotation, cameraInfo.verticalScale);
                    } else {
                        // Any orientationMode outside the three FlipMode values throws, which
                        // onFrameAvailable turns into FAILED and a release.
                        throw new IllegalStateException("Unknown video orientation");
                    }
                } else { // front or external camera
                    if (orientationMode == FlipMode.NONE) {
                        int rotation = deviceOrientation < 180 ? 90 : 270;
                        if (cameraInfo.scaleY != 1.0f) {
                            glRenderer.drawScaledYMirrored(oesTextureId, transformMatrix, rotation, cameraInfo.scaleY);
                        } else if (cameraInfo.scaleX != 1.0f) {
                            glRenderer.drawScaledXMirrored(oesTextureId, transformMatrix, rotation, cameraInfo.scaleX);
                        } else {
                            glRenderer.drawScaledYMirrored(oesTextureId, transformMatrix, rotation, 1.0f);
                        }
                    } else if (orientationMode == FlipMode.HORIZONTAL) {
                        int rotation = deviceOrientation >= 180 ? 180 : 0;
                        if (cameraInfo.horizontalScaleX != 1.0f) {
                            glRenderer.drawScaledXMirrored(oesTextureId, transformMatrix, rotation, cameraInfo.horizontalScaleX);
                        } else {
                            glRenderer.drawScaledYMirrored(oesTextureId, transformMatrix, rotation, cameraInfo.horizontalScaleY);
                        }
                    } else if (orientationMode == FlipMode.VERTICAL) {
                        int rotation = deviceOrientation < 180 ? 0 : 180;
                        glRenderer.drawScaledXMirrored(oesTextureId, transformMatrix, rotation, cameraInfo.verticalScale);
                    } else {
                        throw new IllegalStateException("Unknown video orientation");
                    }
                }
            }
            // On the device matched by isGoogleAngler, the encoder frame is stamped with
            // System.nanoTime instead of the SurfaceTexture timestamp; both are in nanoseconds.
            if (needsTimestampFix) {
                encoderWindowSurface.setPresentationTime(System.nanoTime());
            } else {
                encoderWindowSurface.setPresentationTime(surfaceTexture.getTimestamp());
            }
            encoderWindowSurface.swapBuffers();
        } else {
            // Other sources go through the same two passes without lens mirroring; the encoder
            // pass always uses rotation 0 and System.nanoTime timestamps.
            windowSurface.makeCurrent();

            if (frameFilter != null) {

                if (firstFrame) {
                    if (frameFilter != null) {
                        frameMetadata = filterHelper.readFirstFrame();
                    }
                    firstFrame = false;
                } else {
                    frameMetadata = filterHelper.readFrame();
                }
            }

            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);

            {
                // full frame blit
                GLES20.glViewport(0, 0, previewSize.width, previewSize.height);

                // NONE mode rotates the preview by 0 below 180 degrees and by 180 otherwise; any
                // other mode uses 270 below 180 and 90 from 180 up.
                if (orientationMode == FlipMode.NONE) {
                    int rotation = deviceOrientation < 180 ? 0 : 180;
                    glRenderer.drawScaledX(oesTextureId, transformMatrix, rotation, 1.0f);
                } else {
                    int rotation = deviceOrientation >= 180 ? 90 : 270;
                    glRenderer.drawScaledY(oesTextureId, transformMatrix, rotation, 1.0f);
                }

            }
            windowSurface.swapBuffers();

            encoderWindowSurface.makeCurrent();
            {
                if (frameFilter != null) {
                    frameMetadata = filterHelper.readFrame();
                }

                // full frame blit
                GLES20.glViewport(0, 0, encoderSize.width, encoderSize.height);

                glRenderer.drawScaledX(oesTextureId, transformMatrix, 0, 1.0f);

            }
            encoderWindowSurface.setPresentationTime(System.nanoTime());
            encoderWindowSurface.swapBuffers();

        }

    }

    /**
     * Evaluated once per instance during field initialization, before the constructor body runs.
     */
    private final boolean needsTimestampFix = isGoogleAngler();

    /**
     * Looks up the CameraInfo for id, copies its zoom data into settings, sizes the SurfaceTexture
     * buffers and caches the capability arrays the apply methods use. Returns false if any of this
     * throws, for example when no CameraInfo matches, cameraInfos is null or setupRenderer has not
     * run. cameraId is overwritten first, so it holds the requested id even after a failure.
     */
    private boolean openCamera(final Context context, String id) {
        try {
            cameraId = id;
            DebugLogger.verbose(TAG, "open camera#" + cameraId);

            cameraInfo = null;
            for (CameraInfo info : cameraInfos) {
                if (info.cameraId.equals(cameraId)) {
                    cameraInfo = info;
                    break;
                }
            }
            if(cameraInfo == null) {
                throw new RuntimeException("Camera info not found");
            }
            settings.zoomSupported = cameraInfo.zoomSupported;
            settings.maxZoomIndex = cameraInfo.maxZoom;
            settings.zoomRatios = cameraInfo.zoomRatios;
            settings.zoomRect = cameraInfo.zoomRect;
            // The camera writes buffers of this size; the GL passes then scale them into the
            // previewSize and encoderSize viewports.
            surfaceTexture.setDefaultBufferSize(cameraInfo.previewSize.width, cameraInfo.previewSize.height);

            final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
            int hal = getHardwareLevel(cameraCharacteristics);
            RtmpStreamer.getInstance().setMode(hal);

            // These lines unbox Integer and Boolean values, so a missing entry throws and
            // openCamera returns false.
            lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            flashSupported = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            afAvailableModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            awbAvailableModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
            aeAntibandingModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
            aeCompensationRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            DebugLogger.verbose(TAG, "Camera aeRange:" + aeCompensationRange.toString());

            // Characteristics are read on the caller's thread, but the device is opened on the
            // camera thread. A true result only means the open was posted, and later failures
            // arrive through notifyState. Without the CAMERA permission the task reports FAILED.
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The device field is null only before the first open or after
                        // closeCameraTask has run; a second open while a device is held is treated
                        // as a failure.
                        if(cameraDevice == null) {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                notifyState(MediaState.FAILED);
                                // nothing is opened, so no onClosed will stop this thread
                                cameraThread.quitSafely();
                                return;
                            }
                            manager.openCamera(cameraId, cameraStateCallback, cameraHandler);
                        } else {
                            DebugLogger.debug(TAG, "Camera already opened");
                            notifyState(MediaState.FAILED);
                            release();
                        }
                    } catch (CameraAccessException e) {
                        DebugLogger.debug(TAG, Log.getStackTraceString(e));
                        notifyState(MediaState.FAILED);
                        release();
                    } catch (SecurityException e) {
                        DebugLogger.debug(TAG, Log.getStackTraceString(e));
                        notifyState(MediaState.FAILED);
                        release();
                    }
                }
            });
            return true;

        } catch (Exception e) {
            DebugLogger.debug(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Picks the first CameraInfo whose id differs from the current one, resets zoom to index 0 and
     * closes the device on the camera thread; onClosed then reopens with the new id. With only one
     * camera the loop changes nothing, and the same camera is reopened.
     */
    public void switchCamera() {
        if (cameraDevice != null && cameraHandler != null) {

            // Cleared first, so the onClosed caused by this close reopens the camera instead of
            // tearing down.
            shuttingDown.set(false);

            for(CameraInfo info : cameraInfos) {
                if(info.cameraId.equals(cameraId)) {
                    continue;
                }
                cameraId = info.cameraId;
                settings.zoomSupported = info.zoomSupported;
                settings.maxZoomIndex = info.maxZoom;
                settings.zoomRatios = info.zoomRatios;
                settings.zoomRect = info.zoomRect;
                settings.zoomIndex = 0; // reset zoom to default
                break;
            }

            // The session is aborted on the caller's thread before the close is queued.
            abortCaptureSession();

            cameraHandler.post(closeCameraTask);

        } else {
            DebugLogger.debug(TAG, "Video capture not started");
            DebugLogger.debug(TAG, "mCamera2 is null: " + Boolean.toString(cameraDevice == null) + ", " +
                    "mCameraHandler is null: " + Boolean.toString(cameraHandler == null));
        }
    }

    /**
     * Runs on the camera thread, so the close and the null write are ordered with the state
     * callbacks; the device then reports onClosed on that thread.
     */
    private Runnable closeCameraTask = new Runnable() {
        @Override
        public void run() {
            if (cameraDevice != null)
                cameraDevice.close();
            cameraDevice = null;
        }
    };

    /**
     * For a non-front camera that has a flash, flips flashMode between OFF and TORCH and stops the
     * repeating request; onReady then calls startPreview, whose new request carries the new flash
     * mode.
     */
    public void toggleFlash() {
        if (cameraDevice != null && cameraHandler != null && captureSession != null & !isFrontCamera()) {
            if (flashSupported) {
                if(flashMode == CameraMetadata.FLASH_MODE_OFF)
                    flashMode = CameraMetadata.FLASH_MODE_TORCH;
                else
                    flashMode = CameraMetadata.FLASH_MODE_OFF;
                try {
                    captureSession.stopRepeating();
                } catch (CameraAccessException e) {
                    DebugLogger.debug(TAG, Log.getStackTraceString(e));
                }
            }
        } else {
            DebugLogger.debug(TAG, "Video capture not started");
            DebugLogger.debug(TAG, "Camera2 is null: " + Boolean.toString(cameraDevice == null) + ", " +
                    "mCameraHandler is null: " + Boolean.toString(cameraHandler == null));
        }
    }

    public void setPreviewSize(Resolution size) { previewSize = size; }

    public void setDeviceOrientation(int orientation) {
        deviceOrientation = orientation;
    }

    public void setOrientationMode(int mode) {
        orientationMode = mode;
    }

    /**
     * Returns 0 until openCamera has read the characteristics.
     */
    public int getSensorOrientation() {
        if(cameraCharacteristics != null) {
            return cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        }
        return 0;
    }

    /**
     * Must be set before setupRenderer, which wraps this surface as the preview EGL surface.
     */
    public void setOutputSurface(Surface videoSurface) {
        outputSurface = videoSurface;
    }

    /**
     * A null argument is ignored, and the previous settings stay in place.
     */
    public void setCameraFeatures(CameraFeatures features) {
        if (features != null) {
            settings = features;
        }
    }

    private void setCameraState(CaptureState state) {
        cameraState = state;
    }

    /**
     * Copies size bytes from the buffer's current position and finds the first two 4-byte start
     * codes; the bytes before the second one form the first buffer and the rest form the second.
     * Returns null when fewer than two are found. Example: 24 bytes with start codes at 0 and 14
     * give a 14-byte and a 10-byte buffer, each still beginning with its start code.
     */
    private Pair<ByteBuffer, ByteBuffer> splitNalUnits(ByteBuffer packet, int size) {

        byte[] packetBytes = new byte[size];

        packet.get(packetBytes, 0, size);

        int sps_start = -1;
        int pps_start = -1;

        for (int i = 0; i < size - 4; i++) {
            if (packetBytes[i] == 0 && packetBytes[i + 1] == 0 &&
                    packetBytes[i + 2] == 0 && packetBytes[i + 3] == 1) {

                if (sps_start == -1) {
                    sps_start = i;
                } else {
                    pps_start = i;
                    break;
                }
            }
        }

        if (sps_start == -1 || pps_start == -1) {
            return null;
        }

        byte[] csd0 = new byte[pps_start];
        System.arraycopy(packetBytes, sps_start, csd0, 0, pps_start);
        byte[] csd1 = new byte[size - pps_start];
        System.arraycopy(packetBytes, pps_start, csd1, 0, size - pps_start);

        if (csd0 == null || csd1 == null) {
            return null;
        }

        return new Pair<>(ByteBuffer.wrap(csd0), ByteBuffer.wrap(csd1));
    }

    /**
     * Stores the parameter sets only when the sink has none yet, so a config already set from the
     * output format is kept. Leading start codes are skipped before copying, and STARTED is
     * reported.
     */
    private void emitCodecConfig(ByteBuffer sps, ByteBuffer pps) {

        DebugLogger.verbose(TAG, "onOutputFormatChanged BUFFER_FLAG_CODEC_CONFIG");

        if (packetSink.getCodecConfig() != null) {
            return;
        }

        CodecConfig config = new CodecConfig();

        // moves the buffer past a leading start code, if present
        CameraUtils.startsWithBytes(sps, NAL_START_CODE);

        // Example: a 14-byte SPS buffer that begins with a start code is left at position 4, so
        // spsLength is 10.
        config.spsLength = sps.limit() - sps.position();
        config.sps = new byte[config.spsLength];
        sps.get(config.sps, 0, config.spsLength);

        DebugLogger.verbose(TAG, "sps_len=" + config.spsLength);

        CameraUtils.startsWithBytes(pps, NAL_START_CODE);

        config.ppsLength = pps.limit() - pps.position();
        config.pps = new byte[config.ppsLength];
        pps.get(config.pps, 0, config.ppsLength);

        DebugLogger.verbose(TAG, "pps_len=" + config.ppsLength);

        packetSink.setCodecConfig(config);

        notifyState(MediaState.STARTED);
    }

    /**
     * Reads csd-0 and csd-1 through duplicates, so the format's own buffers keep their positions;
     * unlike emitCodecConfig, it replaces any existing config.
     */
    private void handleOutputFormat(MediaFormat format) {

        DebugLogger.verbose(TAG, "onOutputFormatChanged");
        CodecConfig config = new CodecConfig();

        ByteBuffer spsBuffer = format.getByteBuffer("csd-0").duplicate();

        // moves the buffer past a leading start code, if present
        CameraUtils.startsWithBytes(spsBuffer, NAL_START_CODE);

        config.spsLength = spsBuffer.limit() - spsBuffer.position();
        config.sps = new byte[config.spsLength];
        spsBuffer.get(config.sps, 0, config.spsLength);

        DebugLogger.verbose(TAG, "sps_len=" + config.spsLength);

        ByteBuffer ppsBuffer = format.getByteBuffer("csd-1").duplicate();

        CameraUtils.startsWithBytes(ppsBuffer, NAL_START_CODE);

        config.ppsLength = ppsBuffer.limit() - ppsBuffer.position();
        config.pps = new byte[config.ppsLength];
        ppsBuffer.get(config.pps, 0, config.ppsLength);

        DebugLogger.verbose(TAG, "pps_len=" + config.ppsLength);

        packetSink.setCodecConfig(config);

        notifyState(MediaState.STARTED);
    }

    private void setListener(StreamerListener listener) {
        this.listener = listener;
    }

    /**
     * Repeated states are dropped, and the state is recorded even without a listener. Delivery is
     * posted to the listener's handler; after a STOPPED delivery the listener is cleared, so later
     * changes are only recorded and no longer reach setVideoState.
     */
    private void notifyState(final MediaState state) {

        if (state == this.state) {
            return;
        }

        this.state = state;

        if (listener == null) {
            return;
        }
        RtmpStreamer.getInstance().setVideoState(state);
        Handler handler = listener.getHandler();

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoStateChanged(state);

                    if (state == MediaState.STOPPED) {
                        setListener(null);
                    }
                }
            }
        });
    }

    /**
     * The first call, or a jump of more than 250000 µs in either direction, rebases ptsBase on
     * System.nanoTime in microseconds with no delta added; otherwise ptsBase advances by the
     * encoder's delta. Example: encoder times 1000000, 1033333 and 1066666 give base B, B+33333
     * and B+66666, while a jump to 2000000 rebases to the current clock. ptsBase starts at 0, so
     * the first call always rebases.
     */
    private void updatePts(long pts) {

        long deltaPts = pts - lastPts;

        if (ptsBase == 0 || Math.abs(deltaPts) > 250000) { // 250ms
            ptsBase = System.nanoTime() / 1000;
            deltaPts = 0;
        }

        ptsBase += deltaPts;
        lastPts = pts;
    }

    /**
     * Reads the field once into a local, so a concurrent clear cannot set it to null between the
     * check and the call.
     */
    private void forwardFormat(MediaFormat format) {
        StreamMuxer muxer = streamMuxer;

        if (muxer != null) {
            muxer.addVideoTrack(format);
        }
    }

    /**
     * Keeps only the first muxer until clearStreamMuxer or teardown. If the encoder format is
     * already known, the video track is added right away; otherwise onOutputFormatChanged adds it.
     */
    public void setStreamMuxer(StreamMuxer muxer) {

        if (streamMuxer != null) {
            return;
        }

        streamMuxer = muxer;

        if(outputFormat != null) {
            muxer.addVideoTrack(outputFormat);
        }
    }

    public void clearStreamMuxer() {
        streamMuxer = null;
    }

    /**
     * Returns the camera's supported hardware level, except that one manufacturer and model pair
     * gets LEGACY without the characteristics being read; the switch only logs.
     */
    private static int getHardwareLevel(CameraCharacteristics ch) {
        String manufacturerInfo = android.os.Build.MANUFACTURER;
        String modelInfo = android.os.Build.MODEL;
        DebugLogger.verbose(TAG, manufacturerInfo + " " + modelInfo);

        if (manufacturerInfo.equalsIgnoreCase("motorola") &&
                modelInfo.equalsIgnoreCase("clark_retus")) {
            return CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        }

        int hardwareLevel = ch.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

        switch (hardwareLevel) {

            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                DebugLogger.verbose(TAG, "Camera  has FULL Camera2 support");
                break;
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                DebugLogger.verbose(TAG, "Camera  has LEGACY Camera2 support");
                break;
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                DebugLogger.verbose(TAG, "Camera  has LIMITED Camera2 support");
                break;
            default:
                DebugLogger.verbose(TAG, "Camera  has LEVEL_3 or greater Camera2 support");
                break;
        }

        return hardwareLevel;
    }

    /**
     * True only when Build.BRAND and Build.BOARD both match the strings shown, ignoring case; it
     * sets needsTimestampFix.
     */
    private static boolean isGoogleAngler() {
        return Build.BRAND.equalsIgnoreCase("google") &&
                Build.BOARD.equalsIgnoreCase("angler");
    }

    /**
     * Generates one texture on unit 2 and binds it as an external texture with nearest filtering
     * and edge clamping. It then uploads an encoderSize bitmap, filled with the given color value,
     * to the GL_TEXTURE_2D target and recycles the bitmap.
     */
    private void createOesTexture() {
        int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
        oesTexture = new int[1];
        GlTextureUtils.deleteTextures(1, oesTexture, 0);

        GLES20.glGenTextures(1, oesTexture, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, oesTexture[0]);

        GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        Bitmap bmp = GlTextureUtils.createBitmap(encoderSize.width, encoderSize.height, 0xff000000);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bmp, 0);
        bmp.recycle();
    }

    /**
     * A null array clears the AF regions. A non-null array is applied together with an AF trigger
     * START only when the camera supports at least one AF region; otherwise the builder is left as
     * it is.
     */
    private void applyAfRegions(CaptureRequest.Builder requestBuilder, MeteringRectangle[] afRegions) {
        if(afRegions == null) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
            return;
        }
        int afSupported = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        if (afSupported > 0) {
            DebugLogger.verbose(TAG, "CameraCharacteristics.CONTROL_MAX_REGIONS_AF");
            requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        }
    }

    /**
     * A null array clears the AE regions; a non-null array is applied only when the camera
     * supports at least one AE region, and no trigger is set.
     */
    private void applyAeRegions(CaptureRequest.Builder requestBuilder, MeteringRectangle[] aeRegions) {
        if(aeRegions == null) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions);
            return;
        }
        int aeSupported = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (aeSupported > 0) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions);
        }
    }

    /**
     * Converts a focus area given in the -1000 to 1000 coordinate space into a weighted metering
     * rectangle on the given sensor rectangle.
     */
    private MeteringRectangle toMeteringRectangle(Rect sensorRect, FocusArea focusArea) {
        Rect rect = mapRect(sensorRect, focusArea.area);
        return new MeteringRectangle(rect, focusArea.weight);
    }

    /**
     * Maps each coordinate from -1000..1000 onto 0..1 and then across the sensor rectangle.
     * Example: area (-50, -50, 50, 50) on a 4000x3000 rectangle at the origin gives 0.475 and
     * 0.525, so left is 0.475 x 3999, which is 1899, right 2099, top 1424 and bottom 1574.
     */
    private Rect mapRect(Rect sensorRect, Rect area) {

        double dleft = (area.left + 1000) / 2000.0;
        double dtop = (area.top + 1000) / 2000.0;
        double dright = (area.right + 1000) / 2000.0;
        double dbottom = (area.bottom + 1000) / 2000.0;

        int left = (int) (sensorRect.left + dleft * (sensorRect.width() - 1));
        int right = (int) (sensorRect.left + dright * (sensorRect.width() - 1));
        int top = (int) (sensorRect.top + dtop * (sensorRect.height() - 1));
        int bottom = (int) (sensorRect.top + dbottom * (sensorRect.height() - 1));

        // Clamping keeps the result inside sensorRect even when the area extends past the
        // -1000..1000 range.
        left = Math.max(left, sensorRect.left);
        right = Math.max(right, sensorRect.left);
        top = Math.max(top, sensorRect.top);
        bottom = Math.max(bottom, sensorRect.top);
        left = Math.min(left, sensorRect.right);
        right = Math.min(right, sensorRect.right);
        top = Math.min(top, sensorRect.bottom);
        bottom = Math.min(bottom, sensorRect.bottom);

        return new Rect(left, top, right, bottom);
    }

    /**
     * Stops the repeating request, writes AF trigger CANCEL and AF mode OFF into the shared
     * builder and submits it as a single capture. Those values stay in the builder, so callers
     * reapply the focus mode afterwards. Returns false without a session, builder or handler, or
     * when the camera rejects a call.
     */
    public boolean cancelFocus() {

        if (captureSession != null && requestBuilder != null && cameraHandler != null) {
            try {
                captureSession.stopRepeating();
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
                captureSession.capture(requestBuilder.build(), null, cameraHandler);
                return true;
            } catch (CameraAccessException e) {
                DebugLogger.debug(TAG, Log.getStackTraceString(e));
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * In manual mode applies the stored AF and AE regions. Otherwise it clears both, and for a
     * front camera selects face-priority scene mode in standard mode or AE ON outside it.
     */
    private void applyMeteringAndFlash(CaptureRequest.Builder requestBuilder) {
        if (isManualMode()) {
            applyAfRegions(requestBuilder, settings.afRegions);
            applyAeRegions(requestBuilder, settings.aeRegions);
        } else {
            applyAfRegions(requestBuilder, null);
            applyAeRegions(requestBuilder, null);
            if (isFrontCamera()) {
                if (RtmpStreamer.getInstance().isStandardMode()) {
                    requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
                    requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_FACE_PRIORITY);
                } else {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,   CaptureRequest.CONTROL_AE_MODE_ON);
                }
            }
        }
    }

    /**
     * With no stored regions, focuses on a centered box of 50 in each direction with weight 1000;
     * on a 4000x3000 rectangle at the origin this maps to (1899, 1424, 2099, 1574). Otherwise it
     * cancels focus, reapplies focus mode and metering with the stored regions and returns true.
     */
    public boolean resetFocus() {
        if(settings.afRegions == null && settings.aeRegions == null) {
            List<FocusArea> focusAreas = new ArrayList<>();
            Rect rect = new Rect(-50, -50, 50, 50);
            int weight = 1000;
            focusAreas.add(new FocusArea(rect, weight));
            return setFocusAreas(focusAreas);
        } else {
            cancelFocus();
            applyFocusMode(requestBuilder);
            applyMeteringAndFlash(requestBuilder);
            applyRepeatingRequest(requestBuilder);
            return true;
        }
    }
    /**
     * Always cancels focus and reapplies the focus mode first. In manual mode, each supported
     * region type gets one rectangle per focus area, and the request is resubmitted only when at
     * least one type is supported. Outside manual mode the request is resubmitted, and the
     * previous focusAreasApplied value is returned unchanged.
     */
    public boolean setFocusAreas(List<FocusArea> focusAreas) {
        // Without a crop region in the request, getSensorRect reads the characteristics, so this
        // call needs an opened camera.
        Rect imageArea = getSensorRect();
        DebugLogger.verbose(TAG, "sensor_rect: " + imageArea.left + " , " + imageArea.top + " x " + imageArea.right + " , " + imageArea.bottom);

        cancelFocus();
        applyFocusMode(requestBuilder);
        if(isManualMode()) {
            boolean afSupported = false;
            boolean aeSupported = false;
            int afSupportedRegionsCount = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            if (afSupportedRegionsCount > 0) {
                afSupported = true;
                settings.afRegions = new MeteringRectangle[focusAreas.size()];
                int i = 0;
                for (FocusArea focusArea : focusAreas) {
                    settings.afRegions[i] = toMeteringRectangle(imageArea, focusArea);
                    ++i;
                }
                applyAfRegions(requestBuilder, settings.afRegions);
            } else {
                settings.afRegions = null; // reset
            }
            int aeSupportedRegionsCount = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            if (aeSupportedRegionsCount > 0) {
                aeSupported = true;
                settings.aeRegions = new MeteringRectangle[focusAreas.size()];
                int i = 0;
                for (FocusArea focusArea : focusAreas) {
                    settings.aeRegions[i] = toMeteringRectangle(imageArea, focusArea);
                    ++i;
                }
                applyAeRegions(requestBuilder, settings.aeRegions);
            } else {
                settings.aeRegions = null; // reset
            }
            if (!afSupported && !aeSupported) {
                focusAreasApplied = false;
            } else {
                focusAreasApplied = true;
                applyRepeatingRequest(requestBuilder);
            }
        } else {
            applyRepeatingRequest(requestBuilder);
        }

        return focusAreasApplied;
    }

    /**
     * Prefers the crop region already in the request, so focus areas follow the zoomed view.
     * Otherwise it uses the active array shifted to start at (0, 0); for example, (8, 8, 4008,
     * 3008) becomes (0, 0, 4000, 3000).
     */
    private Rect getSensorRect() {
        Rect rect = null;
        if (requestBuilder != null) {
            rect = requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        }
        if (rect == null) {
            rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            rect.right -= rect.left;
            rect.left = 0;
            rect.bottom -= rect.top;
            rect.top = 0;
        }
        return rect;
    }
}
