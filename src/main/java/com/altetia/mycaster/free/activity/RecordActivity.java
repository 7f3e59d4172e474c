/*
 * Runs the live-streaming camera screen. It reads stored preferences into the RtmpStreamer
 * singleton, builds the streamer whenever a preview surface is available, and tears it down when
 * the surface goes away or the activity pauses. The surface callbacks, the USB camera listener and
 * the lifecycle methods share mHolder, mVideoSource and mUVCCamera; mSync guards the hand-off of
 * the USB camera between the USB worker thread and the UI thread. RtmpStreamer reports connection,
 * video, audio and record state back through the listener callbacks, which update the fragment,
 * retry failed connections and seed the statistics that a timer polls. Touch, pinch, double-tap
 * and long-press gestures on the preview drive focus and zoom.
 */
package com.altetia.mycaster.free.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.camera2.CameraMetadata;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.camera.CameraFragment;
import com.altetia.mycasterpro.camera.LiveBroadcastFragment;
import com.altetia.mycasterpro.camera.YouTubeLiveFragment;
import com.altetia.mycasterpro.receiver.NetworkChangeReceiver;
import com.altetia.mycasterpro.receiver.ReceiverManager;
import com.altetia.mycasterpro.util.AppUtils;
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.altetia.streamer.AdaptiveFrameLayout;
import com.altetia.streamer.CameraUtils;
import com.altetia.streamer.RtmpStreamer;
import com.altetia.streamer.StreamStats;
import com.altetia.streamer.audio.AudioSettings;
import com.altetia.streamer.video.CameraFeatures;
import com.altetia.streamer.video.CameraInfo;
import com.altetia.streamer.video.CameraSettings;
import com.altetia.streamer.camera.overlay.GifOverlay;
import com.altetia.streamer.camera.overlay.ImageOverlay;
import com.altetia.streamer.camera.overlay.TextOverlay;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IButtonCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static android.util.Log.getStackTraceString;
import static com.altetia.mycasterpro.util.LogUtils.logDebug;
import static com.altetia.mycasterpro.util.LogUtils.logError;
import static com.altetia.mycasterpro.util.LogUtils.logWarning;

/**
 * Implements StreamerListener so that every connection, media and record state change from
 * RtmpStreamer arrives here once createStreamer registers this activity. CameraDialogParent lets
 * CameraDialog reach the USB monitor through getUSBMonitor when a USB camera has to be picked.
 */
public class RecordActivity extends BaseActivity implements RtmpStreamer.StreamerListener,
        CameraDialog.CameraDialogParent {
    public static final String TAG = "RecordActivity";
    /**
     * Its concrete class follows the stream service chosen in addFragment. It can stay null if
     * restoring finds no fragment under the tag or the cast fails, which is why most callbacks
     * check it first.
     */
    private CameraFragment mRecordFragment;
    private AdaptiveFrameLayout mPreviewFrameLayout;
    private FrameLayout mSurfaceLayout;
    /**
     * Built once in onCreate from preferences and handed to RtmpStreamer. Its service decides the
     * fragment type, the start-up notices, Back-key handling and the retry rules on connection
     * failure.
     */
    private RtmpStreamer.StreamConfig connectionSetting;
    private SurfaceView mSurfaceView;
    /**
     * Non-null from the end of surfaceCreated until surfaceDestroyed. onResume uses it to rebuild
     * the streamer after a pause, and surfaceCreated uses it to ignore a second create while a
     * surface is already held.
     */
    private SurfaceHolder mHolder;
    private AlertDialog mAlertDialog;
    /**
     * Combined with the resolution height to form the per-quality bitrate preference key.
     * createStreamer reloads it after the free edition resets invalid settings, so later USB size
     * changes use the corrected index.
     */
    private int mQualityIndex;
    private Handler mHandler;
    /**
     * Shared by the string toasts, the USB button callback and the large packet-loss toast. Each
     * new toast cancels the previous one, so only the latest message stays on screen.
     */
    private Toast mToast;
    /**
     * Kept apart from mToast so that socket and publish errors neither cancel ordinary status
     * toasts nor get cancelled by them.
     */
    private Toast connectionErrorToast;
    /**
     * Holds the focus mode and the focus and exposure ranges. createStreamer fills it from the
     * selected camera, and the double-tap and long-press gestures change the mode and push it back
     * with applyVideoSettings.
     */
    private CameraFeatures cameraFeatures = new CameraFeatures();
    /**
     * Set to true in onCreate. It gates creating, registering and destroying the USB monitor, as
     * well as stopping a USB camera preview on release.
     */
    private boolean supportUVCCamera;
    private ProgressBar mLoading;
    /**
     * Counts CONN_FAIL results. It is reset to 0 only when the count reaches 5, so a later run of
     * failures starts counting again from 1.
     */
    private int mRtmpConnectionRetry = 0;
    /**
     * Non-null only from a CONNECTED result without packet loss until the next DISCONNECTED.
     * updateStatistics does nothing while it is null.
     */
    private StreamStats mStreamStatistics;
    private Chronometer mChronometer;
    /**
     * Created in each onResume and cancelled and cleared in onPause, so at most one statistics
     * schedule runs while the screen is visible.
     */
    private Timer mUpdateStatisticsTimer;
    /**
     * Recomputed by isUseBluetooth in onResume. createStreamer then starts Bluetooth SCO instead
     * of audio capture, and onPause stops SCO and unregisters the SCO receiver only when it is
     * true.
     */
    private boolean useBluetooth = false;
    /**
     * Registered in onResume and unregistered in onPause through ReceiverManager, so network
     * changes are watched only while the screen is in the foreground.
     */
    private final NetworkChangeReceiver mNetworkChangeReceiver = new NetworkChangeReceiver();
    /**
     * Last video state reported by the streamer. It starts as FAILED, so focus gestures stay inert
     * until a STARTED callback arrives.
     */
    RtmpStreamer.MediaState videoState = RtmpStreamer.MediaState.FAILED;
    /**
     * Last audio state reported by onAudioStateChanged.
     */
    RtmpStreamer.MediaState audioState = RtmpStreamer.MediaState.FAILED;
    /**
     * Updated first thing in onConnectionStateChanged. onPause reads it to decide whether a
     * running stream must be stopped, and onVideoStateChanged reads it to decide whether a capture
     * failure must also stop streaming.
     */
    RtmpStreamer.ConnectionState connectionState = RtmpStreamer.ConnectionState.DISCONNECTED;

    /**
     * Both detectors are created in onCreate before the touch listener is attached, because
     * PreviewTouchListener calls them without null checks.
     */
    private GestureDetectorCompat mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector = null;

    /**
     * Lock for the USB camera hand-off between the worker thread that opens it and the UI-side
     * code that stops or destroys it. It also guards the toast swap in the USB button callback and
     * the teardown in onDestroy.
     */
    private final Object mSync = new Object();
    /**
     * Assigned under mSync on the queueEvent worker thread in onConnect, and cleared by
     * releaseUVCCamera.
     */
    private UVCCamera mUVCCamera;
    /**
     * Created in onCreate, registered in onResume, unregistered in onStop, and destroyed and
     * cleared in onDestroy.
     */
    private USBMonitor mUSBMonitor;

    /**
     * Starts as CAMERA. onAttach and onConnect switch it to UVC once a USB camera has its preview
     * size, and onDettach switches it back. createStreamer, releaseStreamer, updatePreviewRatio
     * and the focus gestures branch on it.
     */
    private RtmpStreamer.VideoSource mVideoSource = RtmpStreamer.VideoSource.CAMERA;

    /**
     * Detects and passes touch events to camera screen
     */
    private class PreviewTouchListener implements View.OnTouchListener {
        /**
         * Order matters: the gesture detector sees the event first, then the pinch detector, and
         * only a single-finger gesture can reach the tap-to-focus path. A finger lift that moved
         * little from its down point counts as a tap at the lift position; longer moves count as
         * swipes and are ignored.
         */
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Only a double tap makes this true, since onDoubleTap returns true and the other
            // gesture callbacks either return the default false or return nothing. A double tap
            // therefore never also sets a focus area.
            if (mGestureDetector.onTouchEvent(e)) {
                LogUtils.logDebug(RecordActivity.TAG, "touch event handled by GestureDetector");
                return true;
            }
            //Scale gesture detector on a surfaceview
            mScaleGestureDetector.onTouchEvent(e);

            // Any touch that gets this far hides the fragment's controls, including swipes and
            // pinches.
            if (mRecordFragment != null) {
                mRecordFragment.hideControls(true);
            }

            // With two or more pointers a pinch is under way; returning here stops the lift of one
            // finger from being read as a focus tap.
            if (e.getPointerCount() != 1) {
                multitouch = true;
                return true;
            }

            if (e.getAction() == MotionEvent.ACTION_UP) {
                float x = e.getX();
                float y = e.getY();
                float dx = x - touch_orig_x;
                float dy = y - touch_orig_y;
                float dist_sq = dx * dx + dy * dy;
                // The tolerance is 31 dp turned into pixels with +0.5 for rounding. At density 2.0
                // it is 62.5 px, so its square is 3906.25.
                float tol = 31.f * getResources().getDisplayMetrics().density + 0.5f; // convert dps to pixels
                logDebug(TAG, "touched from " + touch_orig_x + " , " + touch_orig_y + " to " + x + " , " + y);
                logDebug(TAG, "dist: " + Math.sqrt(dist_sq));
                logDebug(TAG, "tol: " + tol);
                // Squared distances are compared, so no square root is needed. A move of 40 px
                // across and 50 px down gives 1600 + 2500 = 4100, which is above 3906.25, so it is
                // a swipe and focus is left alone.
                if (dist_sq > tol * tol) {
                    logDebug(TAG, "touch was a swipe");
                    return true;
                }
                // calculateFocusArea maps the lift point to streamer focus areas. A false result
                // from setFocusAreas means the current mode did not take the areas, and the user
                // is told that manual focus is not supported.
                if (RtmpStreamer.getInstance().isFocusEnabled()) {
                    ArrayList<RtmpStreamer.FocusArea> focuses = RtmpStreamer.getInstance().calculateFocusArea(e.getX(), e.getY());
                    if (RtmpStreamer.getInstance().setFocusAreas(focuses)) {
                        logDebug(TAG, "set Focus (and metering?) area");
                        // Remembers the last accepted focus point in view pixels.
                        focus_screen_x = (int) e.getX();
                        focus_screen_y = (int) e.getY();
                    } else {
                        logDebug(TAG, "didn't set switchFocusMode area in this mode, may have set metering");
                        showToast(RecordActivity.this.getString(R.string.message_focus_mode_manual_no_support));
                    }
                }
            } else if (e.getAction() == MotionEvent.ACTION_DOWN && e.getPointerCount() == 1) {
                //Only register new touch event if it was single event
                multitouch = false;
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // The origin is recorded only on a single-finger down, so the next lift
                    // measures its distance from here.
                    touch_orig_x = e.getX();
                    touch_orig_y = e.getY();
                    logDebug(TAG, "touch down at " + touch_orig_x + " , " + touch_orig_y);
                }
            }
            return true; // always return true, to show we're handling the touch
        }
    }

    /**
     * Touch origin of the latest single-finger press. It is read when that finger lifts to tell a
     * tap from a swipe.
     */
    private float touch_orig_x = 0.0f;
    private float touch_orig_y = 0.0f;
    private boolean multitouch;
    /**
     * Screen position of the last focus tap that the streamer accepted.
     */
    private int focus_screen_x = 0;
    private int focus_screen_y = 0;


    /**
     * Ties the streamer's life to the preview surface: it is built when a surface appears, resized
     * when the surface changes and released when the surface is destroyed. Replacing the
     * SurfaceView after a USB camera attaches goes through these same three calls.
     */
    private SurfaceHolder.Callback mPreviewHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            logDebug(TAG, "SurfaceHolder created");
            // A second create while a holder is still held is ignored, so the streamer is never
            // configured twice over one surface.
            if (mHolder != null) {
                logError(TAG, "SurfaceHolder already exists");
                return;
            }
            // The video source is set before createStreamer, so capture starts from the source
            // chosen at this moment. mHolder is assigned only after setup returns.
            synchronized (mSync) {
                RtmpStreamer.getInstance().setVideoSource(mVideoSource);
                createStreamer(holder);
                logDebug(TAG, "createStreamer done");

                mHolder = holder;
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            logError(TAG, "SurfaceHolder changed");
            // A size is forwarded only while the streamer's queue is live, that is after
            // createStreamer and before releaseStreamer, so a late resize cannot reach a released
            // streamer.
            if (!RtmpStreamer.getInstance().isQueueReleased()) {
                RtmpStreamer.getInstance().setPreviewSize(new RtmpStreamer.Resolution(width, height));
            }
            mHolder = holder;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            logDebug(TAG, "SurfaceHolder destroyed");
            // The holder is cleared before release, so a following onResume will not try to
            // rebuild the streamer on a dead surface.
            mHolder = null;
            releaseStreamer();
        }

    };

    /**
     * Registered in onResume only when Bluetooth audio is selected. In that case createStreamer
     * starts SCO instead of audio capture, and capture starts here once SCO reports CONNECTED.
     */
    protected BroadcastReceiver bluetoothScoStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 stands in for a missing extra and matches no SCO state, so the broadcast is then
            // only logged.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            logDebug(TAG, "Audio SCO state: " + state);

            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                String sMessage = getString(R.string.bluetooth_connected);
                showToast(sMessage);
                RtmpStreamer.getInstance().startAudioCapture();
            }
        }
    };
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }
                }
            });
            if (mUVCCamera != null) {
                Log.d(TAG, "onAttach: mUVCCamera != null");

                // Starts with MJPEG at 1280x720; this size is used as is if no size can be parsed
                // before an exception.
                int frameFormat = UVCCamera.FRAME_FORMAT_MJPEG;
                RtmpStreamer.Resolution supportedSize = new RtmpStreamer.Resolution(1280, 720);
                try {
                    try {
                        logDebug(TAG, "UVC: setPreviewSize0");
                        String uvcSizes = mUVCCamera.getSupportedSize();
                        logDebug(TAG, "list UVC:" + uvcSizes);
                        // On Facebook, a stream wider than 1280 gets 1280x720 as the target for
                        // parsing the camera's size list. Otherwise the stream's own resolution is
                        // the target. A 1920x1080 stream on Facebook is therefore matched against
                        // 1280x720.
                        if (connectionSetting.isFacebook() && supportedSize.width < RtmpStreamer.getInstance().getBitrateInfo().resolution.width) {
                            supportedSize = CameraUtils.parseResolution(uvcSizes, supportedSize);
                        } else {
                            supportedSize = CameraUtils.parseResolution(uvcSizes, RtmpStreamer.getInstance().getBitrateInfo().resolution);
                        }
                        logDebug(TAG, "returned supportedSize, w=" + supportedSize.width + ",h=" + supportedSize.height);
                        mUVCCamera.setPreviewSize(supportedSize.width, supportedSize.height, UVCCamera.FRAME_FORMAT_MJPEG);
                    } catch (final IllegalArgumentException e) {
                        // frameFormat 0 marks that the first setPreviewSize rejected the size. The
                        // finally block then skips its own setPreviewSize call. An
                        // IllegalArgumentException thrown from inside finally reaches the outer
                        // catch, which destroys the camera.
                        frameFormat = UVCCamera.FRAME_FORMAT_YUYV;
                        logError(TAG, getStackTraceString(e));
                    } finally {
                        Log.d(TAG, "onAttach:  mVideoSource = VIDEO_SOURCE.UVC");
                        logDebug(TAG, "onConnect UVC: setPreviewSize");
                        if (frameFormat != UVCCamera.FRAME_FORMAT_YUYV)
                            mUVCCamera.setPreviewSize(supportedSize.width, supportedSize.height, frameFormat);
                        // From here the streamer takes frames from the USB camera rather than a
                        // built-in one.
                        mVideoSource = RtmpStreamer.VideoSource.UVC;
                        RtmpStreamer.getInstance().setVideoSource(mVideoSource);
                        // When the USB size differs in width, the stream adopts it. The bitrate
                        // comes from the stored value for the new height and quality, or from the
                        // default, and both the height and the bitrate are written back so the
                        // next createStreamer reads matching preferences. Example: a 1920x1080
                        // stream and a 1280x720 camera lead to the key for height 720.
                        if (RtmpStreamer.getInstance().getBitrateInfo().resolution.width != supportedSize.width) {
                            RtmpStreamer.getInstance().getBitrateInfo().resolution = supportedSize;
                            RtmpStreamer.getInstance().getBitrateInfo().bitrate = PreferenceHelper.getInt(AppUtils.videoBitrateKey(supportedSize.height, mQualityIndex), AppUtils.getDefaultBitrate(getApplicationContext(), supportedSize.height, mQualityIndex));
                            PreferenceHelper.putInt("video_resolution_height", supportedSize.height);
                            PreferenceHelper.putInt(AppUtils.videoBitrateKey(supportedSize.height, mQualityIndex), RtmpStreamer.getInstance().getBitrateInfo().bitrate);
                        }
                        // Swaps in a fresh SurfaceView with the same id. Removing the old view
                        // destroys its surface, which releases the streamer through
                        // surfaceDestroyed; the new view's surfaceCreated then rebuilds it with
                        // the UVC source. The loading spinner covers the gap.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoading.getVisibility() != View.VISIBLE) {
                                    mLoading.setVisibility(View.VISIBLE);
                                }
                                Log.d(TAG, "run: mSurfaceLayout.removeView(mSurfaceView);");
                                mSurfaceLayout.removeView(mSurfaceView);
                                final SurfaceView newSurfaceView = new SurfaceView(getApplicationContext());
                                newSurfaceView.setId(R.id.surface_view);

                                mSurfaceLayout.addView(newSurfaceView);
                                // The old view was removed just before, so this lookup finds the
                                // new view that carries the same id.
                                mSurfaceView = findViewById(R.id.surface_view);
                                mSurfaceView.setOnTouchListener(new PreviewTouchListener());
                                mSurfaceView.getHolder().addCallback(mPreviewHolderCallback);

                                if (mRecordFragment != null) {
                                    Log.d(TAG, "run: mVideoSource == VIDEO_SOURCE.UVC");
                                    // The fragment's controls are disabled while the USB camera is
                                    // the source, and the resolution icon is refreshed to show the
                                    // adopted size.
                                    mRecordFragment.setControlsDisabled(mVideoSource == RtmpStreamer.VideoSource.UVC);
                                    mRecordFragment.updateResolutionIcon();
                                }


                            }
                        });
                    }
                } catch (IllegalArgumentException e2) {
                    // Reached when the setPreviewSize inside finally also rejects the size; the
                    // camera is destroyed and no preview is started.
                    mUVCCamera.destroy();
                    return;
                }
                logDebug(TAG, "onAttach: startPreview");
                // The USB camera draws straight into the streamer's video input surface.
                mUVCCamera.setPreviewDisplay(RtmpStreamer.getInstance().getVideoSurface());
                mUVCCamera.startPreview();
            } else {
                Log.d(TAG, "onAttach: mUVCCamera == null");
                logDebug(TAG, "get USB DeviceName:" + device.getDeviceName() + ",ddd:" + device.toString());
                try {
                    // Only the first filter from the device filter XML is used. The picker appears
                    // only if at least one attached device matches it; any failure is logged and
                    // no dialog is shown.
                    final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(getApplicationContext(), R.xml.device_filter);
                    if (!mUSBMonitor.getDeviceList(filter.get(0)).isEmpty()
                            && mUSBMonitor.getDeviceList(filter.get(0)).get(0) instanceof UsbDevice) {
                        CameraDialog.showDialog(RecordActivity.this);
                    }
                } catch (Exception e) {
                    logError(TAG, getStackTraceString(e));
                }

            }
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            logDebug(TAG, "Sequence: onConnect: start");

            queueEvent(new Runnable() {
                @Override
                public void run() {

                    UVCCamera camera = new UVCCamera();
                    try {
                        camera.open(ctrlBlock);
                    } catch (Exception e) {
                        logError(TAG, getStackTraceString(e));
                        return;
                    }
                    // Published under mSync so that releaseStreamer and releaseUVCCamera see the
                    // new camera or none at all.
                    synchronized (mSync) {
                        mUVCCamera = camera;
                    }
                    // A press of a hardware button on the camera shows a toast with the button and
                    // state numbers; it replaces the previous toast under mSync.
                    mUVCCamera.setButtonCallback(new IButtonCallback() {
                        @Override
                        public void onButton(final int button, final int state) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final Toast toast = Toast.makeText(RecordActivity.this, "onButton(button=" + button + "; state=" + state + ")", Toast.LENGTH_SHORT);
                                    synchronized (mSync) {

                                        if (mToast != null) {
                                            mToast.cancel();

                                        }
                                        mToast = toast;
                                        toast.show();
                                    }
                                }
                            });
                        }
                    });
                    int frameFormat = UVCCamera.FRAME_FORMAT_MJPEG;
                    RtmpStreamer.Resolution supportedSize = new RtmpStreamer.Resolution(1280, 720);
                    try {
                        try {
                            logDebug(TAG, "UVC: setPreviewSize0");
                            String uvcSizes = mUVCCamera.getSupportedSize();
                            logDebug(TAG, "list UVC:" + uvcSizes);
                            // Same size choice as in onAttach: on Facebook, a stream wider than
                            // 1280 is matched against 1280x720.
                            if (connectionSetting.isFacebook() && supportedSize.width < RtmpStreamer.getInstance().getBitrateInfo().resolution.width) {
                                supportedSize = CameraUtils.parseResolution(uvcSizes, supportedSize);
                            } else {
                                supportedSize = CameraUtils.parseResolution(uvcSizes, RtmpStreamer.getInstance().getBitrateInfo().resolution);
                            }
                            logDebug(TAG, "returned supportedSize, w=" + supportedSize.width + ",h=" + supportedSize.height);
                            mUVCCamera.setPreviewSize(supportedSize.width, supportedSize.height, UVCCamera.FRAME_FORMAT_MJPEG);
                        } catch (final IllegalArgumentException e) {
                            // After a rejected size, frameFormat 0 is passed to the retry in
                            // finally. If that call also throws IllegalArgumentException, the
                            // outer catch logs it and destroys the camera.
                            frameFormat = UVCCamera.FRAME_FORMAT_YUYV;
                            logError(TAG, getStackTraceString(e));
                        } finally {
                            logDebug(TAG, "onConnect UVC: setPreviewSize");
                            // Runs on both paths, so after a successful first attempt the same
                            // MJPEG size is set a second time.
                            mUVCCamera.setPreviewSize(supportedSize.width, supportedSize.height, frameFormat);
                            logDebug(TAG, "onConnect UVC: setPreviewSize OK");
                            mVideoSource = RtmpStreamer.VideoSource.UVC;
                            RtmpStreamer.getInstance().setVideoSource(mVideoSource);
                            // As in onAttach, a width change makes the stream adopt the camera
                            // size and stores the matching height and bitrate preferences.
                            if (RtmpStreamer.getInstance().getBitrateInfo().resolution.width != supportedSize.width) {
                                RtmpStreamer.getInstance().getBitrateInfo().resolution = supportedSize;
                                RtmpStreamer.getInstance().getBitrateInfo().bitrate = PreferenceHelper.getInt(AppUtils.videoBitrateKey(supportedSize.height, mQualityIndex), AppUtils.getDefaultBitrate(getApplicationContext(), supportedSize.height, mQualityIndex));
                                PreferenceHelper.putInt("video_resolution_height", supportedSize.height);
                                PreferenceHelper.putInt(AppUtils.videoBitrateKey(supportedSize.height, mQualityIndex), RtmpStreamer.getInstance().getBitrateInfo().bitrate);
                            }
                            // The same surface swap as in onAttach: the old surface is destroyed
                            // and the new one triggers a rebuild with the UVC source.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mLoading.getVisibility() != View.VISIBLE) {
                                        mLoading.setVisibility(View.VISIBLE);
                                    }
                                    mSurfaceLayout.removeView(mSurfaceView);
                                    final SurfaceView newSurfaceView = new SurfaceView(getApplicationContext());
                                    newSurfaceView.setId(R.id.surface_view);

                                    mSurfaceLayout.addView(newSurfaceView);
                                    mSurfaceView = findViewById(R.id.surface_view);

                                    mSurfaceView.setOnTouchListener(new PreviewTouchListener());
                                    mSurfaceView.getHolder().addCallback(mPreviewHolderCallback);

                                    if (mRecordFragment != null) {
                                        mRecordFragment.setControlsDisabled(mVideoSource == RtmpStreamer.VideoSource.UVC);
                                        mRecordFragment.updateResolutionIcon();
                                    }


                                }
                            });
                        }
                    } catch (IllegalArgumentException e2) {
                        // A size the camera rejects in both attempts ends here; the camera is
                        // destroyed.
                        logError(TAG, getStackTraceString(e2));
                        mUVCCamera.destroy();
                    }
                }
            }, 0);
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            // Only the camera handle is released here. The video source stays UVC until onDettach
            // switches it back.
            logDebug(TAG, "UVC: on Disconnect");
            releaseUVCCamera();

        }

        @Override
        public void onDettach(final UsbDevice device) {
            // The streamer is released first, while the source is still UVC, so releaseStreamer
            // stops the USB preview. Only then does the source go back to CAMERA, the USB camera
            // get destroyed and the streamer get rebuilt on the UI thread over the existing
            // holder.
            logDebug(TAG, "UVC: on Detach");
            releaseStreamer();
            mVideoSource = RtmpStreamer.VideoSource.CAMERA;
            RtmpStreamer.getInstance().setVideoSource(mVideoSource);
            releaseUVCCamera();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoading.setVisibility(View.VISIBLE);
                    // The current holder is reused because the SurfaceView itself is not replaced
                    // on detach.
                    createStreamer(mHolder);
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mRecordFragment != null) {
                        // Built-in camera controls are enabled again once the USB camera is gone.
                        mRecordFragment.setControlsDisabled(false);
                    }
                }
            });
        }

        @Override
        public void onCancel(final UsbDevice device) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform refuses window features after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.record_activity);
        Log.d(TAG, "onCreate: aa");
        // The configuration is handed to the streamer before the fragment is added, since
        // addFragment and the notices below depend on its service.
        connectionSetting = new RtmpStreamer.StreamConfig();
        // The stored ID_SELECTION is the StreamService ordinal, with 6 as the default. A value
        // outside the enum (-1 after a reset) maps to OTHER.
        connectionSetting.service = CameraUtils.serviceAt(PreferenceHelper.getInt("ID_SELECTION", 6));
        Log.d(TAG, "onCreate: destination " + PreferenceHelper.getInt("ID_SELECTION", 6));
        logDebug(TAG, "destination:" + connectionSetting.service);
        connectionSetting.url = PreferenceHelper.getString("url_link", "rtmp://streaming.example/live/test80818283838");
        logDebug(TAG, "destination:" + connectionSetting.url);
        // The authenticate flag defaults to true; user name and password default to empty strings.
        connectionSetting.authenticate = PreferenceHelper.getBoolean("WOWZA_SELECTED", true);
        connectionSetting.userName = PreferenceHelper.getString("user_name", "");
        connectionSetting.password = PreferenceHelper.getString("user_password", "");
        RtmpStreamer.getInstance().setStreamConfig(connectionSetting);
        // Quality index 1 is the default when nothing is stored.
        mQualityIndex = PreferenceHelper.getInt("video_quality", 1);
        // Always true here, so the USB monitor is created on every launch.
        supportUVCCamera = true;
        if (supportUVCCamera) {
            Log.d(TAG, "onCreate: supportUVCCamera ");
            mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
        }
        // A main-looper handler, returned by getHandler.
        mHandler = new Handler(Looper.getMainLooper());
        mPreviewFrameLayout = findViewById(R.id.preview_adaptiveFrameLayout);
        mSurfaceLayout = findViewById(R.id.surface_layout);
        mSurfaceView = findViewById(R.id.surface_view);
        mLoading = findViewById(R.id.loading);
        mLoading.getIndeterminateDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        // Both detectors exist before the touch listener is attached on the next lines, because
        // PreviewTouchListener uses them without checks.
        mGestureDetector = new GestureDetectorCompat(this, new FocusGestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(this, new ZoomScaleListener());
        mSurfaceView.setOnTouchListener(new PreviewTouchListener());
        mSurfaceView.getHolder().addCallback(mPreviewHolderCallback);
        // The Facebook notice appears when FB_MESSAGE_NOTICE is true and is kept in mAlertDialog
        // so that onAttach can close it. If the flag is false, it is set back to true, so a
        // skipped notice returns on the next launch.
        if (connectionSetting.isFacebook()) {
            if (PreferenceHelper.getBoolean("FB_MESSAGE_NOTICE", true)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordActivity.this, R.style.AppCompatAlertDialogStyle);
                builder.setMessage(UiUtils.getString(R.string.facebook_UVC_camera_notice, RecordActivity.this));
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                // Not shown when the activity is already finishing, so the dialog is never
                // attached to a closing window.
                if (!isFinishing()) {
                    mAlertDialog = builder.show();
                }

            } else {
                PreferenceHelper.putBoolean("FB_MESSAGE_NOTICE", true);
            }

        }
        // The YouTube notice is shown on every creation, with no stored flag and no saved
        // reference.
        if (connectionSetting.isYoutube()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(RecordActivity.this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(UiUtils.getString(R.string.youtube_notice, RecordActivity.this));

            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();

        }

        // The fragment is added after the service is known, because the service picks its class.
        addFragment(savedInstanceState);
        // ReceiverManager gets this context before onResume registers the network and battery
        // receivers through it.
        ReceiverManager.getInstance().setContext(this);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.logDebug(TAG, "onRestart: ");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.logDebug(TAG, "onStart: ");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.logDebug(TAG, "onKeyDown: ");
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Stop ends the stream through the fragment, Pause returns the fragment to its
                // preview-ready state, and Cancel just closes the dialog.
                if (RtmpStreamer.getInstance().isConnected()) {
                    final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                    alertBuilder.setMessage(UiUtils.getString(R.string.youtube_stopstreamingmessage, this));

                    alertBuilder.setPositiveButton(UiUtils.getString(R.string.stop, this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mRecordFragment.stopStreaming();
                                }
                            });
                        }
                    });
                    alertBuilder.setNegativeButton(UiUtils.getString(R.string.pause, this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mRecordFragment.onPreviewReady();
                        }
                    });
                    alertBuilder.setNeutralButton(UiUtils.getString(R.string.cancel, this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.show();
                } else {
                    switch (connectionSetting.service) {
                        case YOUTUBE:
                            // YT_START_STATE values 1, 3 and 4 lead to a dialog: Stop closes the
                            // broadcast unless the default channel is selected, then resets the
                            // state to 0 and selects option 0; Quit does the same reset without
                            // closing and then finishes. Any other value goes to the plain quit
                            // dialog.
                            int ytStartState = PreferenceHelper.getInt("YT_START_STATE", 0);
                            switch (ytStartState) {
                                case 1:
                                case 3:
                                case 4:
                                    final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                                    alertBuilder.setMessage(UiUtils.getString(R.string.youtube_change_state_from_go, this));

                                    alertBuilder.setNegativeButton(UiUtils.getString(R.string.stopstreaming, this), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!PreferenceHelper.getBoolean("YT_DEFAULT_CHANNEL_SELECTED", false)) {
                                                mRecordFragment.closeBroadcast();
                                            }
                                            PreferenceHelper.putInt("YT_START_STATE", 0);
                                            mRecordFragment.selectOption(0);
                                            dialog.dismiss();
                                        }
                                    });
                                    alertBuilder.setPositiveButton(UiUtils.getString(R.string.quit, this), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PreferenceHelper.putInt("YT_START_STATE", 0);
                                            mRecordFragment.selectOption(0);
                                            dialog.dismiss();
                                            RecordActivity.this.overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
                                            RecordActivity.this.finish();
                                        }
                                    });

                                    alertBuilder.setNeutralButton(UiUtils.getString(R.string.cancel, this), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertBuilder.show();
                                    break;
                                default:
                                    quit();

                                    break;
                            }
                            break;
                        case FACEBOOK:
                            // Only FB_START_STATE 1 offers closing the broadcast. OK closes it,
                            // stores state 0 and resets the record button; any other value goes to
                            // the quit dialog.
                            int fbStartState = PreferenceHelper.getInt("FB_START_STATE", 0);
                            switch (fbStartState) {
                                case 1:
                                    final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                                    alertBuilder.setMessage(UiUtils.getString(R.string.facebook_change_state_from_go_to_ready, this));

                                    alertBuilder.setPositiveButton(UiUtils.getString(R.string.ok, this), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            mRecordFragment.closeBroadcast();
                                            PreferenceHelper.putInt("FB_START_STATE", 0);
                                            mRecordFragment.resetRecordButton();
                                            dialog.dismiss();
                                        }
                                    });
                                    alertBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, this), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertBuilder.show();
                                    break;
                                default:
                                    quit();
                                    break;
                            }
                            break;
                        default:
                            quit();
                            break;
                    }

                }
                // Handled here: passing Back on would finish the activity under its dialog.
                return true;
        }
        // Keys other than Back keep the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks for confirmation; OK sets the slide-out transition and finishes the activity, Cancel
     * only closes the dialog.
     */
    private void quit() {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        alertBuilder.setMessage(UiUtils.getString(R.string.quit_mycaster, this));

        alertBuilder.setPositiveButton(UiUtils.getString(R.string.ok, this), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RecordActivity.this.overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
                RecordActivity.this.finish();
            }
        });
        alertBuilder.setNegativeButton(UiUtils.getString(R.string.cancel, this), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.show();
    }

    /**
     * Audio source setting 2 means Bluetooth; values 0 and 1 do not. The result is cached in
     * useBluetooth and passed to the streamer. In createStreamer the same value 2 selects
     * VOICE_COMMUNICATION as the recorder source.
     */
    private boolean isUseBluetooth() {
        int audioSource = PreferenceHelper.getInt("SETTING_AUDIO_AUDIOSOURCE", 0);

        useBluetooth = false;

        if (audioSource == 2) {
            useBluetooth = true;
        }
        RtmpStreamer.getInstance().setBluetoothAudio(useBluetooth);
        return useBluetooth;
    }

    /**
     * Applies every stored setting to RtmpStreamer: recording, camera, focus, resolution, bitrate,
     * profile, audio, preview and orientation. It then calls initialize and starts video capture
     * from mVideoSource, plus audio or Bluetooth SCO. It is called from surfaceCreated, from
     * onResume when a holder survived, and from onDettach. With no camera found it shows a toast
     * and stops before any camera is configured.
     */
    private void createStreamer(SurfaceHolder holder) {
        Log.d(TAG, "createStreamer: ");
        RtmpStreamer.getInstance().setSdkVersion("1.5.5.8");
        // In the free edition, a true result from resetInvalidSettings means preferences were
        // rewritten. The quality index is then reloaded and the icon refreshed before the values
        // are read below, and a long red toast tells the user.
        if (AppUtils.isFreeEdition()) {
            if (AppUtils.resetInvalidSettings()) {
                showToast(getString(R.string.message_pro_features_disabled), Color.rgb(153, 51, 51), Toast.LENGTH_LONG);
                mQualityIndex = PreferenceHelper.getInt("video_quality", 1); // Reload the quality index after settings reset
                if (mRecordFragment != null) {
                    mRecordFragment.updateResolutionIcon();
                }
            }
        }
        // Recordings go to a folder under DCIM in external storage; SETTING_RECORD turns file
        // recording on or off.
        String recordDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM" + File.separator + "myCasterLiveStream" + File.separator;
        RtmpStreamer.getInstance().setRecordDirectory(recordDirectory);
        RtmpStreamer.getInstance().setRecordToFile(PreferenceHelper.getBoolean("SETTING_RECORD", false));

        // Determine which camera to use.
        List<CameraInfo> cameras = CameraUtils.getCameras(this); //获取摄像头列表
        if (cameras == null || cameras.size() == 0) {
            showToast(String.format("No camera found"));
            return;
        }
        // The camera comes from the stored CAMERA_ID, with "0" as the default.
        CameraInfo currentCameraInfo = CameraUtils.findCameraInfo(cameras, PreferenceHelper.getString("CAMERA_ID", "0"), this); //获取选择的摄像头
        logDebug(TAG, "currentCameraInfo.cameraId=" + currentCameraInfo.cameraId);

        RtmpStreamer.getInstance().setStreamSettings(currentCameraInfo);
        // Registers this activity as the listener, so every state callback below this point
        // arrives here.
        RtmpStreamer.getInstance().setConnectionListener(this);

        //Set focus mode
        switch (PreferenceHelper.getInt("FOCUS_MODE", 0)) {
            case 1:
                cameraFeatures.focusMode = CameraMetadata.CONTROL_AF_MODE_OFF;
                cameraFeatures.focusValue = 0f;
                cameraFeatures.focusDistance = currentCameraInfo.infinityFocusDistance;
                break;
            case 2:
                cameraFeatures.focusMode = CameraMetadata.CONTROL_AF_MODE_AUTO;
                break;
            case 0:
            default:
                cameraFeatures.focusMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                break;
        }
        // Focus and exposure limits come from the selected camera, so later adjustments use this
        // device's ranges.
        cameraFeatures.minFocus = currentCameraInfo.minFocus;
        cameraFeatures.maxFocus = currentCameraInfo.maxFocus;
        cameraFeatures.maxExposure = currentCameraInfo.maxExposure;
        cameraFeatures.minExposure = currentCameraInfo.minExposure;
        RtmpStreamer.getInstance().setVideoSettings(cameraFeatures);

        //Set user-selected video settings
        CameraSettings cameraSettings = new CameraSettings();
        // The height defaults to 480 and CameraUtils derives the width from it.
        int selectedHeight = PreferenceHelper.getInt("video_resolution_height", 480); //获取选择的分辨率
        final RtmpStreamer.Resolution userRes = new RtmpStreamer.Resolution(CameraUtils.widthForHeight(selectedHeight), selectedHeight);

        int qualityIndex = PreferenceHelper.getInt("video_quality", 1);
        // These limits and the stored bitrate are multiplied by 1000 when they go into
        // cameraSettings.
        int defaultBitrate = AppUtils.getDefaultBitrate(this, selectedHeight, qualityIndex);
        int maxBitrate = AppUtils.getMaxBitrate(this, selectedHeight, qualityIndex);
        int minBitrate = AppUtils.getMinBitrate(this, selectedHeight, qualityIndex);

        // optimalRes becomes the selected camera's capture size, while cameraSettings.resolution
        // keeps the user's size as the stream resolution.
        final RtmpStreamer.Resolution optimalRes = CameraUtils.chooseVideoSize(currentCameraInfo, userRes, this); //选择视频大小
        logDebug(TAG, "Stream size: " + Integer.toString(optimalRes.width) + "x" + Integer.toString(optimalRes.height));
        // Configure RTMP Connection
        RtmpStreamer.getInstance().setAudioEnabled(!AppUtils.isFreeEdition());
        cameraSettings.resolution = userRes;
        cameraSettings.fps = PreferenceHelper.getInt("SETTING_VIDEO_FPS", 30);
        cameraSettings.keyFrameInterval = PreferenceHelper.getInt("SETTING_VIDEO_KFI", 2);
        // The stored bitrate is keyed by height and quality index, for example the key for height
        // 720 with quality 1, and the default bitrate is used when that key is missing.
        cameraSettings.bitrate = PreferenceHelper.getInt(AppUtils.videoBitrateKey(selectedHeight, qualityIndex), defaultBitrate) * 1000;
        // ADAPTIVE_BITRATE_ENABLED switches the streamer's monitoring on or off.
        if (PreferenceHelper.getBoolean("ADAPTIVE_BITRATE_ENABLED", false)) {
            RtmpStreamer.getInstance().enableMonitoring();
        } else {
            RtmpStreamer.getInstance().disableMonitoring();
        }
        cameraSettings.maxBitrate = maxBitrate * 1000;
        // The peak allows 10% above the bitrate on YouTube and 20% elsewhere, capped at the
        // maximum. Example: 2500 becomes 2,500,000, a 20% peak is 3,000,000, and a maximum of 2800
        // caps it at 2,800,000.
        cameraSettings.peakPercent = connectionSetting.isYoutube() ? 10 : 20;
        cameraSettings.peakBitrate = cameraSettings.bitrate + (int) (cameraSettings.peakPercent / 100.0 * cameraSettings.bitrate);
        logDebug(TAG, "video maxBitrate=" + cameraSettings.maxBitrate);
        if (cameraSettings.peakBitrate > cameraSettings.maxBitrate) {
            cameraSettings.peakBitrate = cameraSettings.maxBitrate;
        }
        cameraSettings.minBitrate = minBitrate * 1000;
        // The stored profile is also passed as the capture mode; any value above 0 selects AVC
        // Main, and 0 or less selects Baseline.
        int encodingProfile = PreferenceHelper.getInt("VIDEO_ENCODING_PROFILE", 0);
        RtmpStreamer.getInstance().setCaptureMode(encodingProfile);
        cameraSettings.profileLevel = new MediaCodecInfo.CodecProfileLevel();

        if (encodingProfile > 0) {
            cameraSettings.profileLevel.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
        } else {
            cameraSettings.profileLevel.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        }
        // Stabilization is requested only in primary mode and only when the setting is on.
        if (RtmpStreamer.getInstance().isPrimaryMode() && PreferenceHelper.getBoolean("SETTING_VIDEO_STABILIZATION_ENABLED", false)) {
            cameraSettings.stabilization = true;
        } else {
            cameraSettings.stabilization = false;
        }

        // Later code reads these settings back through getBitrateInfo, for example the overlays
        // and updatePreviewRatio for a USB source.
        RtmpStreamer.getInstance().setBitrateInfo(cameraSettings);

        AudioSettings audioSettings = new AudioSettings();
        audioSettings.soundEnabled = PreferenceHelper.getBoolean("SETTING_SOUND", true);
        final int audioSource = PreferenceHelper.getInt("SETTING_AUDIO_AUDIOSOURCE", 0);

        // Setting 0 maps to CAMCORDER, 1 to MIC and 2 to VOICE_COMMUNICATION; other values keep
        // the AudioSettings default.
        if (audioSource == 0)
            audioSettings.audioSource = MediaRecorder.AudioSource.CAMCORDER;
        else if (audioSource == 1)
            audioSettings.audioSource = MediaRecorder.AudioSource.MIC;
        else if (audioSource == 2)
            audioSettings.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        logDebug(TAG, "audio bitrate position=" + PreferenceHelper.getInt("SETTING_AUDIO_BITRATE", 0));
        // Bitrate index 0, 1 or 2 gives 64, 128 or 192 kbit/s; any other index falls back to
        // 64000.
        switch (PreferenceHelper.getInt("SETTING_AUDIO_BITRATE", 0)) {
            case 0:
                audioSettings.bitrate = 64000;
                break;
            case 1:
                audioSettings.bitrate = 128000;
                break;
            case 2:
                audioSettings.bitrate = 192000;
                break;
            default:
                audioSettings.bitrate = 64000;
        }
        audioSettings.channelCount = PreferenceHelper.getInt("SETTING_AUDIO_CHANNEL_COUNT", 1);
        // Counts outside 0 to 2 become 1, for example 3 becomes 1, while 0 is kept.
        if (audioSettings.channelCount < 0 || audioSettings.channelCount > 2) {
            audioSettings.channelCount = 1;
        }

        RtmpStreamer.getInstance().setAudioConfig(audioSettings);
        RtmpStreamer.getInstance().setPreviewSurface(holder.getSurface());
        // The preview size is taken from the SurfaceView's current width and height.
        RtmpStreamer.getInstance().setPreviewSize(new RtmpStreamer.Resolution(mSurfaceView.getWidth(), mSurfaceView.getHeight()));
        logDebug(TAG, "Surface size:" + mSurfaceView.getWidth() + "x" + mSurfaceView.getHeight());
        final int orientation = getResources().getConfiguration().orientation;
        // Portrait mirrors the preview horizontally and passes false to onRecordingChanged;
        // landscape uses no flip and passes true. onConfigurationChanged repeats the same rule.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RtmpStreamer.getInstance().setPreviewFlip(RtmpStreamer.FlipMode.HORIZONTAL);
            if (mRecordFragment != null) {
                mRecordFragment.onRecordingChanged(false);
            }
        } else {
            RtmpStreamer.getInstance().setPreviewFlip(RtmpStreamer.FlipMode.NONE);
            if (mRecordFragment != null) {
                mRecordFragment.onRecordingChanged(true);
            }
        }
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();

        logDebug(TAG, "rotation=" + rotation);
        RtmpStreamer.getInstance().setDisplayOrientation(CameraUtils.orientationToDegrees(rotation));

        // The selected camera gets optimalRes and an encoder found from its format, and is then
        // registered and made current.
        currentCameraInfo.streamSize = optimalRes;
        currentCameraInfo.encoder = CameraUtils.findEncoder(currentCameraInfo.format);
        RtmpStreamer.getInstance().addCameraInfo(currentCameraInfo);
        RtmpStreamer.getInstance().setCameraId(currentCameraInfo.cameraId);
        logDebug(TAG, "Camera #" + currentCameraInfo.cameraId + " size: " + Integer.toString(optimalRes.width) + "x" + Integer.toString(optimalRes.height));

        // Configure the other cameras with a size close to the selected one.
        if (cameras.size() > 1) {
            for (CameraInfo info : cameras) {
                logDebug(TAG, "cameraid=" + info.cameraId);
                if (info.cameraId.equals(currentCameraInfo.cameraId)) {
                    continue;
                }
                RtmpStreamer.Resolution closestResolution = null;
                boolean foundSize = false;
                String secondCamid = info.cameraId;

                for (int j = 0; j < info.supportedSizes.length; j++) {
                    if (info.supportedSizes[j].width == optimalRes.width && info.supportedSizes[j].height == optimalRes.height) {
                        closestResolution = new RtmpStreamer.Resolution(info.supportedSizes[j].width, info.supportedSizes[j].height);
                        foundSize = true;
                        break;
                    }
                }

                if (foundSize == false) {
                    for (int j = 0; j < info.supportedSizes.length; j++) {
                        if (info.supportedSizes[j].width < optimalRes.width && Math.abs((double) optimalRes.width / (double) optimalRes.height / ((double) info.supportedSizes[j].width / (double) info.supportedSizes[j].height) - 1.0f) < 0.01) {
                            closestResolution = new RtmpStreamer.Resolution(info.supportedSizes[j].width, info.supportedSizes[j].height);
                            foundSize = true;
                            break;
                        }
                    }
                }

                if (foundSize == false) {
                    for (int j = 0; j < info.supportedSizes.length; j++) {
                        if (info.supportedSizes[j].height <= optimalRes.height && info.supportedSizes[j].width <= optimalRes.width) {
                            closestResolution = new RtmpStreamer.Resolution(info.supportedSizes[j].width, info.supportedSizes[j].height);
                            foundSize = true;
                            break;
                        }
                    }
                }

                if (foundSize == false) {
                    closestResolution = new RtmpStreamer.Resolution(info.supportedSizes[0].width, info.supportedSizes[0].height);
                }

                if (closestResolution != null) {
                    info.streamSize = closestResolution;
                    info.encoder = CameraUtils.findEncoder(info.format);
                    RtmpStreamer.getInstance().addCameraInfo(info);
                    logDebug(TAG, "Camera #" + secondCamid + " size: " + Integer.toString(closestResolution.width) + "x" + Integer.toString(closestResolution.height));
                }
            }
        }
        // The fragment sets up its bitrate, exposure and zoom seekbars only after the streamer
        // holds the settings and camera data above.
        if (mRecordFragment != null) {
            mRecordFragment.setupBitrateSeekbar();
            mRecordFragment.setupExposureSeekbar();
            mRecordFragment.setupZoomSeekbar();
        }

        //Set encoder queue size
        RtmpStreamer.getInstance().setQueueSize(PreferenceHelper.getInt("SETTING_QUEUE_LENGTH", 2));
        RtmpStreamer.getInstance().setAppContext(this);
        // initialize runs after every setter above and before capture starts below.
        RtmpStreamer.getInstance().initialize();
        RtmpStreamer.getInstance().setAdvancedPipeline(false);
        // This ratio is set without regard to orientation; updatePreviewRatio at the end corrects
        // it.
        mPreviewFrameLayout.setAspectRatio(cameraSettings.resolution.getAspectRatio());

        // A built-in camera is started by its id. A USB source uses the id "UVC", and an
        // already-open USB camera is pointed at the streamer's video surface and its preview
        // started.
        switch (mVideoSource) {
            case CAMERA:
                Log.d(TAG, "createStreamer:mVideoSource CAMERA");
                RtmpStreamer.getInstance().startVideoCapture(mHolder, currentCameraInfo.cameraId);
                break;
            case UVC:
                Log.d(TAG, "createStreamer:mVideoSource UVC");
                RtmpStreamer.getInstance().startVideoCapture(mHolder, "UVC");
                if (mUVCCamera != null) {
                    mUVCCamera.setPreviewDisplay(RtmpStreamer.getInstance().getVideoSurface());
                    mUVCCamera.startPreview();
                }
                break;
        }
        // With Bluetooth, only SCO is started here. Audio capture begins in
        // bluetoothScoStateReceiver once SCO reports CONNECTED, and failures to start SCO are
        // ignored.
        if (useBluetooth) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            try {
                audioManager.startBluetoothSco();
                logDebug(TAG, "starting Bluetooth");
            } catch (Exception e) {

            }

        } else {
            RtmpStreamer.getInstance().startAudioCapture();
        }

        // Fits the preview frame to the current orientation and source.
        updatePreviewRatio(orientation);
    }

    /**
     * The watermark is the text overlay.
     */
    public void setWatermark() {
        setTextOverlay();
    }

    /**
     * The overlay is sized to the stream resolution from getBitrateInfo and draws white text at
     * size 40; an IOException is logged and no overlay is set.
     */
    private void setTextOverlay() {
        try {
            TextOverlay overlay = new TextOverlay(RtmpStreamer.getInstance().getBitrateInfo().resolution);
            overlay.setText("myCaster Live", 40, Color.WHITE);
            RtmpStreamer.getInstance().setOverlayFilter(overlay);
        } catch (IOException e) {
            logError(TAG, getStackTraceString(e));
        }
    }
    /**
     * The logo is decoded as ARGB_8888 so that its alpha channel survives; an IOException is
     * logged.
     */
    private void setImageOverlay() {
        try {
            ImageOverlay overlay = new ImageOverlay(RtmpStreamer.getInstance().getBitrateInfo().resolution);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            overlay.setBitmap(BitmapFactory.decodeResource(getResources(),
                    R.mipmap.mycaster, options));
            RtmpStreamer.getInstance().setImageFilter(overlay);
        } catch (IOException e) {
            logError(TAG, getStackTraceString(e));
        }
    }

    /**
     * Loads the GIF from a raw resource into an overlay sized to the stream resolution; an
     * IOException is logged.
     */
    private void setGifOverlay() {
        try {
            GifOverlay gif = new GifOverlay(RtmpStreamer.getInstance().getBitrateInfo().resolution);
            gif.load(getResources().openRawResource(R.raw.banana300));
            RtmpStreamer.getInstance().setGifFilter(gif);
        } catch (IOException e) {
            logError(TAG, getStackTraceString(e));
        }
    }


    /**
     * Returns early when the queue is already released, so the calls from surfaceDestroyed,
     * onPause and onDettach can follow each other. For a USB source the camera preview is stopped
     * under mSync first, because it draws into a surface that the streamer owns.
     */
    private void releaseStreamer() {
        if (RtmpStreamer.getInstance().isQueueReleased()) {
            return;
        }
        if (supportUVCCamera) {
            if (mVideoSource == RtmpStreamer.VideoSource.UVC) {
                synchronized (mSync) {
                    synchronized (mSync) {
                        if (mUVCCamera != null) {
                            mUVCCamera.stopPreview();
                        }
                    }
                }
            }
        }
        RtmpStreamer.getInstance().release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UiUtils.applyLanguage(this);
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RtmpStreamer.getInstance().setPreviewFlip(RtmpStreamer.FlipMode.HORIZONTAL);
            if (mRecordFragment != null) {
                mRecordFragment.onRecordingChanged(false);
            }
        } else {
            RtmpStreamer.getInstance().setPreviewFlip(RtmpStreamer.FlipMode.NONE);
            if (mRecordFragment != null) {
                mRecordFragment.onRecordingChanged(true);
            }
        }
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();

        logDebug(TAG, "rotation=" + rotation);
        RtmpStreamer.getInstance().setDisplayOrientation(CameraUtils.orientationToDegrees(rotation));
        updatePreviewRatio(orientation);
    }

    /**
     * For a USB source the stream resolution is used, because the current camera size refers to a
     * built-in camera. A null size leaves the frame as it is. Landscape uses the ratio and
     * portrait uses the inverse ratio.
     */
    public void updatePreviewRatio(final int orientation) {
        //resize the preview to the camera aspect ratio
        RtmpStreamer.Resolution size;
        if (mVideoSource == RtmpStreamer.VideoSource.UVC) {
            size = RtmpStreamer.getInstance().getBitrateInfo().resolution;
        } else {
            size = RtmpStreamer.getInstance().getCurrentCameraSize();
        }
        if (size == null) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPreviewFrameLayout.setAspectRatio(size.getAspectRatio());
        } else {
            mPreviewFrameLayout.setAspectRatio(size.getInverseAspectRatio());
        }
    }

    /**
     * Same rule with a size supplied by the caller, as onResolutionChanged does.
     */
    public void updatePreviewRatio(final int orientation, RtmpStreamer.Resolution size) {
        //resize the preview to the camera aspect ratio
        if (size == null) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPreviewFrameLayout.setAspectRatio(size.getAspectRatio());
        } else {
            mPreviewFrameLayout.setAspectRatio(size.getInverseAspectRatio());
        }


    }

    /**
     * Shows a centered toast with a resource string, white text and a transparent background. It
     * does not touch mToast, so it cancels no other message.
     */
    private void showToast(final int stringId, final int sDuration) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getBaseContext(), UiUtils.getString(stringId, getBaseContext()), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.getView().setBackgroundColor(Color.TRANSPARENT);
                TextView v = toast.getView().findViewById(android.R.id.message);
                v.setTextColor(Color.WHITE);
                toast.show();
            }
        });
    }

    /**
     * Runs on the UI thread, so streamer callbacks on other threads can call it. It cancels the
     * previous mToast, so quick messages replace each other.
     */
    private void showToast(final String sMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(getBaseContext(), sMessage, Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.getView().setBackgroundColor(Color.TRANSPARENT);
                TextView v = mToast.getView().findViewById(android.R.id.message);
                v.setTextColor(Color.WHITE);
                mToast.show();
            }
        });
    }

    /**
     * Uses its own field and default gravity, so error messages replace only the previous error.
     */
    private void showConnectionErrorToast(final String sMessage) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (connectionErrorToast != null) {
                    connectionErrorToast.cancel();
                }
                connectionErrorToast = Toast.makeText(getBaseContext(), sMessage, Toast.LENGTH_SHORT);
                connectionErrorToast.getView().setBackgroundColor(Color.TRANSPARENT);
                TextView v = connectionErrorToast.getView().findViewById(android.R.id.message);
                v.setTextColor(Color.WHITE);
                connectionErrorToast.show();
            }
        });
    }

    /**
     * Same as the plain version but with a chosen text color and duration, which the red warnings
     * use.
     */
    private void showToast(final String sMessage, final int color, final int duration) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(getBaseContext(), sMessage, duration);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.getView().setBackgroundColor(Color.TRANSPARENT);
                TextView v = mToast.getView().findViewById(android.R.id.message);
                v.setTextColor(color);
                mToast.show();
            }
        });
    }

    /**
     * On a restore, the fragment already exists under CameraFragment.TAG and is cast to the class
     * that matches the service; a fresh start creates that class and adds it to fragment_frame.
     * Facebook and OTHER use LiveBroadcastFragment, YouTube uses YouTubeLiveFragment, and any
     * other service uses CameraFragment. A failed cast is logged and the field is left as it was.
     */
    private void addFragment(Bundle savedInstanceState) {
        try {
            if (savedInstanceState != null) {
                switch (connectionSetting.service) {
                    case FACEBOOK:
                        mRecordFragment = (LiveBroadcastFragment) getFragmentManager().findFragmentByTag(CameraFragment.TAG);
                        break;
                    case YOUTUBE:
                        mRecordFragment = (YouTubeLiveFragment) getFragmentManager().findFragmentByTag(CameraFragment.TAG);
                        break;
                    // The OTHER service uses LiveBroadcastFragment, the same as Facebook.
                    case OTHER:
                        mRecordFragment = (LiveBroadcastFragment) getFragmentManager().findFragmentByTag(CameraFragment.TAG);
                        break;
                    default:
                        mRecordFragment = (CameraFragment) getFragmentManager().findFragmentByTag(CameraFragment.TAG);
                        break;
                }
            } else {
                switch (connectionSetting.service) {
                    case FACEBOOK:
                        mRecordFragment = new LiveBroadcastFragment();
                        break;
                    case YOUTUBE:
                        mRecordFragment = new YouTubeLiveFragment();
                        break;
                    case OTHER:
                        mRecordFragment = new LiveBroadcastFragment();
                        break;
                    default:
                        mRecordFragment = new CameraFragment();
                        break;
                }
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment_frame, mRecordFragment, CameraFragment.TAG);
                fragmentTransaction.commit();
            }
        } catch (ClassCastException e) {
            logError(TAG, getStackTraceString(e));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        logDebug(TAG, "onResume: ");

        mLoading.setVisibility(View.VISIBLE);
        RecordActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // isUseBluetooth also refreshes useBluetooth, which onPause later uses to decide whether
        // to unregister this receiver.
        if (isUseBluetooth()) {
            registerReceiver(bluetoothScoStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        }
        if (PreferenceHelper.getBoolean("BATTERY", false)) {
            startBatteryMonitor();
        }
        // A lost network stops a running stream while this screen is up.
        ReceiverManager.getInstance().register(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        if (supportUVCCamera) {
            logDebug(TAG, "onResume: register USB monitor");
            mUSBMonitor.register();
        }
        logDebug(TAG, "onResume: isUVCActive=" + mVideoSource.toString());

        if (mHolder != null) {
            logWarning(TAG, "Resuming after pause");
            createStreamer(mHolder);
        }

        // A Facebook height above 720 is stored back as 720. createStreamer above already read the
        // old value, so the capped height applies from the next build.
        if (connectionSetting.isFacebook() && PreferenceHelper.getInt("video_resolution_height", 480) > 720) {
            PreferenceHelper.putInt("video_resolution_height", 720);
            showToast(getString(R.string.facebook_warning_max_resolution));
        }
        UiUtils.applyLanguage(this);

        // Made here, so an onPause that comes before the task still finds and cancels it.
        final Timer timer = mUpdateStatisticsTimer = new Timer();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    // First run after 3 seconds, then every 2 seconds on the timer's own thread.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            updateStatistics();
                        }
                    }, 3000, 2000);
                } catch (IllegalStateException cancelled) {
                    // onPause came first
                }


                return null;
            }
        };
        task.execute();
    }

    @Override
    protected void onStop() {
        if (supportUVCCamera) {
            synchronized (mSync) {
                if (mUSBMonitor != null) {
                    mUSBMonitor.unregister();
                }
            }
        }
        super.onStop();
        LogUtils.logDebug(TAG, "onStop: ");

    }

    @Override
    protected void onPause() {
        super.onPause();
        logDebug(TAG, "onPause");
        if (connectionState == RtmpStreamer.ConnectionState.CONNECTED) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    logDebug(TAG, "stopping Streamer in background");
                    RtmpStreamer.getInstance().stopStreaming(true);
                    return null;
                }
            };
            task.execute();
        }

        releaseStreamer();

        if (useBluetooth) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                try {
                    audioManager.stopBluetoothSco();
                } catch (Exception e) {

                }
            }

            // Paired with the registration in onResume, which used the same useBluetooth value.
            unregisterReceiver(bluetoothScoStateReceiver);
        }
        if (PreferenceHelper.getBoolean("BATTERY", false)) {
            stopBatteryMonitor();
        }
        ReceiverManager.getInstance().unregister(mNetworkChangeReceiver);

        // Cancelling and clearing the timer ends the statistics polling; the next onResume creates
        // a new one.
        if (mUpdateStatisticsTimer != null) {
            mUpdateStatisticsTimer.cancel();
            mUpdateStatisticsTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        mSurfaceView = null;
        mPreviewFrameLayout = null;
        logDebug(TAG, "onDestroy");
        mGestureDetector = null;
        if (supportUVCCamera) {
            synchronized (mSync) {

                releaseUVCCamera();
                if (mToast != null) {
                    mToast.cancel();
                    mToast = null;
                }
                if (mUSBMonitor != null) {
                    mUSBMonitor.destroy();
                    mUSBMonitor = null;
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Refreshes the fragment's settings on the UI thread, since DISCONNECTED callbacks may come
     * from another thread.
     */
    private void resetUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRecordFragment != null) {
                    mRecordFragment.refreshSettings();
                }

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void turnOnDisturb() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (PreferenceHelper.getBoolean("DISTURB", false)) {
                boolean permissionGranted = isNotificationPolicyPermissionGranted();
                if (permissionGranted == true) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                }


            }
        }
    }

    @NonNull
    @TargetApi(Build.VERSION_CODES.M)
    private Boolean isNotificationPolicyPermissionGranted() {
        LogUtils.logDebug(TAG, "isNotificationPolicyPermissionGranted: ");
        if (ContextCompat.checkSelfPermission(RecordActivity.this, "android.permission.ACCESS_NOTIFICATION_POLICY") == PackageManager.PERMISSION_GRANTED)

            return true;
        else {

            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void turnOffDisturb() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (PreferenceHelper.getBoolean("DISTURB", false)) {
                boolean permissionGranted = isNotificationPolicyPermissionGranted();
                if (permissionGranted == true) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                }

            }
        }
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onConnectionStateChanged(RtmpStreamer.ConnectionState sState, RtmpStreamer.ConnectionResult sResult) {
        connectionState = sState;
        switch (sState) {
            case INITIALIZED:
                if (!connectionSetting.isYoutube()) {
                    showToast(String.format(getString(R.string.conectingtortmpserver), PreferenceHelper.getString("url_link", "rtmp://streaming.example/live/test80818283838")));
                }
                break;
            case CONNECTED:
                logDebug(TAG, String.format("Streaming"));
                if (sResult == RtmpStreamer.ConnectionResult.PACKET_LOSS) {
                    String sMessage = String.format(getString(R.string.connection_videopacketloss));
                    // The returned toast is kept in mToast, so the next showToast cancels it.
                    mToast = UiUtils.showLargeToast(this, mToast, sMessage, Color.rgb(153, 51, 51), Toast.LENGTH_LONG, 1);
                } else {
                    turnOnDisturb();
                    //Initialize stats
                    mStreamStatistics = new StreamStats();
                    long currentSystemTime = System.currentTimeMillis();
                    mStreamStatistics.startTime = currentSystemTime;
                    mStreamStatistics.lastUpdateTime = currentSystemTime;
                    mStreamStatistics.lastBytes = RtmpStreamer.getInstance().getBytesSent();
                    if (mRecordFragment != null) {
                        if (mToast != null) {
                            mToast.cancel();
                        }
                        mChronometer = mRecordFragment.getChronometer();
                        switch (connectionSetting.service) {
                            case YOUTUBE:
                                break;
                            case FACEBOOK:
                                break;
                            default:
                                RecordActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mRecordFragment != null) {

                                            mRecordFragment.getLiveDialog().dismiss();
                                            mRecordFragment.startChronometer();

                                        }
                                    }
                                });
                                logDebug(TAG, "run:NEW_STATE_STREAMING2 ");
                                break;
                        }

                    }
                }

                break;
            case DISCONNECTED:
                // Statistics are cleared first, so the timer stops reporting and any bitrate
                // update already posted sees a different object and skips.
                mStreamStatistics = null;
                turnOffDisturb();
                switch (sResult) {
                    case SUCCESS:
                        resetUI();
                        break;
                    // The toggle is unchecked, the live dialog closed and the fragment returned to
                    // its preview-ready state.
                    case ENCODER_NOT_READY:
                        showToast(UiUtils.getString(R.string.state_status_encoder_not_ready, this), Color.rgb(153, 51, 51), Toast.LENGTH_LONG);
                        resetUI();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mRecordFragment != null) {
                                    mRecordFragment.getRecordToggle().setChecked(false);
                                    mRecordFragment.getLiveDialog().dismiss();
                                    mRecordFragment.onPreviewReady();
                                }
                            }
                        });
                        break;
                    // Authentication failure closes the live dialog; AUTH_REQUIRED below only
                    // shows a toast.
                    case AUTH_FAIL:
                        this.showToast(UiUtils.getString(R.string.state_authentication_failed, this), Color.rgb(153, 51, 51), Toast.LENGTH_LONG);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mRecordFragment != null) {
                                    mRecordFragment.getLiveDialog().dismiss();
                                }
                            }
                        });
                        break;
                    case AUTH_REQUIRED:
                        this.showToast(UiUtils.getString(R.string.state_authentication_required, this), Color.rgb(153, 51, 51), Toast.LENGTH_LONG);
                        break;
                    // The first four failures retry streaming in the background, and the toast
                    // shows the count 1 to 4; YouTube and Facebook retry only while their start
                    // state is not 0. The fifth failure resets the counter to 0 and ends the
                    // stream with a connection error.
                    case CONN_FAIL:
                        mRtmpConnectionRetry++;
                        logDebug(TAG, "rtmpConnectionRetry: " + mRtmpConnectionRetry);
                        if (mRtmpConnectionRetry < 5) {
                            switch (connectionSetting.service) {
                                case YOUTUBE:
                                    if (PreferenceHelper.getInt("YT_START_STATE", 0) != 0) {
                                        showToast(String.format(getString(R.string.warning_rtmp_connection_retry), mRtmpConnectionRetry));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mRecordFragment != null) {
                                                    mRecordFragment.getLiveDialog().dismiss();
                                                }
                                            }
                                        });
                                        new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... voids) {
                                                logDebug(TAG, "startStreamer in background");
                                                RtmpStreamer.getInstance().startStreaming(true);
                                                return null;
                                            }
                                        }.execute();
                                    }
                                    break;
                                case FACEBOOK:
                                    if (PreferenceHelper.getInt("FB_START_STATE", 0) != 0) {
                                        showToast(String.format(getString(R.string.warning_rtmp_connection_retry), mRtmpConnectionRetry));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mRecordFragment != null) {
                                                    mRecordFragment.getLiveDialog().dismiss();
                                                }
                                            }
                                        });
                                        new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... voids) {
                                                logDebug(TAG, "startStreamer in background");
                                                RtmpStreamer.getInstance().startStreaming(true);
                                                return null;
                                            }
                                        }.execute();
                                    }
                                    break;
                                default:
                                    showToast(String.format(getString(R.string.warning_rtmp_connection_retry), mRtmpConnectionRetry));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mRecordFragment != null) {
                                                mRecordFragment.getLiveDialog().dismiss();
                                            }
                                        }
                                    });
                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            logDebug(TAG, "startStreamer in background");
                                            RtmpStreamer.getInstance().startStreaming(true);
                                            return null;
                                        }
                                    }.execute();
                                    break;
                            }

                        } else {
                            mRtmpConnectionRetry = 0;
                            final String sError = getString(R.string.connection_error);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mRecordFragment != null) {
                                        mRecordFragment.getRecordToggle().setChecked(false);
                                        mRecordFragment.getLiveDialog().dismiss();
                                        mRecordFragment.onPreviewReady();
                                        mRecordFragment.onPreviewStopped(sError);
                                        // Runs on the UI thread and only when a fragment exists.
                                        RtmpStreamer.getInstance().stopStreaming(false);
                                    }
                                }
                            });
                        }
                        break;
                    case SOC_ERROR:
                        logDebug(TAG, "rtmp socket error");


                        // Socket errors use the separate error toast and show the configured URL.
                        this.showConnectionErrorToast(String.format(UiUtils.getString(R.string.state_socket_connection_error, this), PreferenceHelper.getString("url_link", "rtmp://streaming.example/live/test80818283838")));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mRecordFragment != null) {
                                    mRecordFragment.getLiveDialog().dismiss();

                                }
                            }
                        });
                        break;
                    case HANDSHAKE_ERROR:
                    case URL_ERROR:
                    case STREAMKEY_ERROR:
                    case PUB_TO_APP_FAILED:
                        logDebug(TAG, "rtmp publish to app failed");

                        String sMessage = String.format(UiUtils.getString(R.string.state_streamkey_publish_error, this), PreferenceHelper.getString("url_link", "rtmp://streaming.example/live/test80818283838"));
                        // When ID_SELECTION is 3 and AppUtils reports the stored URL as expired, a
                        // dialog replaces the toast. OK stores -1 as the selection and finishes
                        // the activity.
                        if (PreferenceHelper.getInt("ID_SELECTION", 0) == 3 && AppUtils.isPandoraStopExpired(PreferenceHelper.getString("url_link", ""))) {
                            this.runOnUiThread(new Runnable() {
                                public void run() {
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(RecordActivity.this, R.style.AppCompatAlertDialogStyle);
                                    builder.setMessage(UiUtils.getString(R.string.pandora_warning_session_expired, RecordActivity.this));

                                    builder.setNegativeButton(UiUtils.getString(R.string.cancel, RecordActivity.this), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setPositiveButton(UiUtils.getString(R.string.ok, RecordActivity.this), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            PreferenceHelper.putInt("ID_SELECTION", -1);
                                            RecordActivity.this.overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
                                            RecordActivity.this.finish();
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                }
                            });
                        } else {
                            showConnectionErrorToast(sMessage);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mRecordFragment != null) {
                                    mRecordFragment.getLiveDialog().dismiss();
                                }
                            }
                        });
                        break;
                }
                break;
        }
    }

    /**
     * Only the main pipeline's size changes the preview frame.
     */
    public void onResolutionChanged(boolean isMainPipeline, RtmpStreamer.Resolution size) {
        //change camera size
        if (isMainPipeline) {
            updatePreviewRatio(getResources().getConfiguration().orientation, size);
        }
    }

    @Override
    public void onVideoStateChanged(RtmpStreamer.MediaState sState) {
        logDebug(TAG, "onVideoStateChanged" + sState);
        mLoading.setVisibility(View.GONE);
        videoState = sState;
        switch (sState) {
            case STARTED:
                RtmpStreamer.getInstance().setFocusAreas(null);
                break;
            case STOPPED:
                break;
            default:
                RtmpStreamer.getInstance().stopCapture();
                RtmpStreamer.getInstance().stopVideoCapture();
                if (connectionState == RtmpStreamer.ConnectionState.CONNECTED) {
                    mRecordFragment.stopStreaming();
                }
                if (sState == RtmpStreamer.MediaState.ENCODER_FAIL) {
                    UiUtils.showMessageDialog("Video encoder is error. Please try again later.", UiUtils.getString(R.string.ok, RecordActivity.this), RecordActivity.this);
                } else if (sState == RtmpStreamer.MediaState.FAILED) {
                    UiUtils.showMessageDialog("There is an error opening the camera. Please try again later.", UiUtils.getString(R.string.ok, RecordActivity.this), RecordActivity.this);
                }
                logDebug(TAG, "Video Encoder error" + sState.toString());
        }
    }

    @Override
    public void onAudioStateChanged(RtmpStreamer.MediaState sState) {
        audioState = sState;
        switch (sState) {
            case STARTED:
            case STOPPED:
                break;
            default:
                RtmpStreamer.getInstance().stopAudioCapture();
                UiUtils.showMessageDialog("Audio encoder is error. Please try again later.", UiUtils.getString(R.string.ok, RecordActivity.this), RecordActivity.this);
                logDebug(TAG, "Audio Encoder error");
                break;
        }
    }

    @Override
    public void onRecordStateChanged(RtmpStreamer.RecordState state) {
        logDebug(TAG, "Record State changed");
        switch (state) {
            case STOPPED:
                showToast(getString(R.string.finish_saving_to_local));
                break;
            case FAILED:
                showToast(getString(R.string.saving_to_local_failed));
                break;
        }
    }

    /**
     * Reads the global zen_mode value on API 23 and above; a missing setting, or an older API,
     * gives 0.
     */
    int checkNotificationStatus() {

        int zenMode = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                zenMode = android.provider.Settings.Global.getInt(getContentResolver(), "zen_mode");
                LogUtils.logDebug(TAG, "checkNotificationStatus: " + zenMode);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return zenMode;
        } else {


            return zenMode;
        }

    }
    /**
     * Zoom works only while video has started from a built-in camera. Returning true lets the
     * detector measure each new scale factor from the previous event, so fingers spreading from
     * 200 px to 220 px give 1.1.
     */
    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (RtmpStreamer.getInstance().getVideoState() == RtmpStreamer.MediaState.STARTED && RtmpStreamer.getInstance().getVideoSource() == RtmpStreamer.VideoSource.CAMERA){
                if (mRecordFragment != null) {
                    mRecordFragment.showZoom();
                }
                logDebug(TAG, "scale " + detector.getScaleFactor());
                mRecordFragment.onZoomScaled(detector.getScaleFactor());
            }
            return true;
        }
    }

    /**
     * Handles focus gestures: double tap sets continuous focus,
     * long press cycles through the focus modes.
     */

    private class FocusGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (videoState == RtmpStreamer.MediaState.STARTED && mVideoSource == RtmpStreamer.VideoSource.CAMERA) {
                cameraFeatures.focusMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                RtmpStreamer.getInstance().applyVideoSettings(cameraFeatures);
                logDebug(TAG, "onDoubleTap");
                showToast(getString(R.string.message_focus_mode_continuous));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (videoState == RtmpStreamer.MediaState.STARTED && mVideoSource == RtmpStreamer.VideoSource.CAMERA) {
                String toast = "";

                switch (cameraFeatures.focusMode) {
                    case CameraMetadata.CONTROL_AF_MODE_OFF:
                        cameraFeatures.focusMode = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
                        toast = getString(R.string.message_focus_mode_continuous);
                        break;
                    case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                        cameraFeatures.focusMode = CameraMetadata.CONTROL_AF_MODE_AUTO;
                        toast = getString(R.string.message_focus_mode_manual);
                        break;
                    default:
                        cameraFeatures.focusMode = CameraMetadata.CONTROL_AF_MODE_OFF;
                        cameraFeatures.focusValue = 0f;
                        toast = getString(R.string.message_focus_mode_infinity);
                        break;
                }
                RtmpStreamer.getInstance().applyVideoSettings(cameraFeatures);
                showToast(toast);
            }
        }

    }


    /**
     * Registers mBatteryReceiver through ReceiverManager for ACTION_BATTERY_CHANGED; as a sticky
     * broadcast it delivers the current status on registration.
     */
    private void startBatteryMonitor() {
        logDebug(TAG, "startBatteryMonitor");
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        ReceiverManager.getInstance().register(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Unregistering a receiver that is not registered only logs the error.
     */
    private void stopBatteryMonitor() {
        logDebug(TAG, "stopBatteryMonitor");
        try {
            ReceiverManager.getInstance().unregister(mBatteryReceiver);
        } catch (IllegalStateException e) {
            logError(TAG, getStackTraceString(e));
        } catch (Exception e) {
            logError(TAG, getStackTraceString(e));
        }
    }

    /**
     * Reads the sticky battery status by registering a null receiver and sets isPowerConnection
     * when the plug type is above 0.
     */
    private BroadcastReceiver mPowerConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            }
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

            logDebug(TAG, "BroadcastReceiver: usbCharge=" + usbCharge + ",acCharge=" + acCharge + "chargePlug=" + chargePlug);
            if (chargePlug > 0) {
                logDebug(TAG, "BroadcastReceiver: register ACTION_BATTERY_CHANGED");
                isPowerConnection = true;
            } else {
                isPowerConnection = false;
            }

        }
    };
    /**
     * Written by the battery receivers; mBatteryReceiver sets it before each level check.
     */
    private boolean isPowerConnection = false;
    /**
     * The level as a fraction of the scale, for example 15 of 100 gives 0.15. A full battery with
     * a charger plugged in asks the user to unplug, and 0.2 or less without a charger asks for
     * one.
     */
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            if (chargePlug > 0) {
                logDebug(TAG, "BroadcastReceiver: Charger plugged");
                isPowerConnection = true;
            } else {
                isPowerConnection = false;
            }

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // A missing scale defaults to 1, which keeps the division finite.
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
            float percentage = (float) level / (float) scale;
            logDebug(TAG, "BroadcastReceiver: percentage=" + percentage);
            if (percentage >= 1 && isPowerConnection) {
                showToast("Battery is full, please unplug the charger", Color.rgb(153, 51, 51), Toast.LENGTH_LONG);
            } else if (percentage <= 0.2 && !isPowerConnection) {
                showToast("Battery is LOW (" + level + "%), please connect to a charger", Color.rgb(153, 51, 51), Toast.LENGTH_LONG);
            }
        }
    };

    /**
     * Runs on the timer thread every two seconds. Bits sent divided by elapsed milliseconds gives
     * kbit/s: 500,000 bytes in 2000 ms is 4,000,000 bits / 2000 = 2000. A zero interval gives 0,
     * and only a positive rate is posted to the fragment.
     */
    private void updateStatistics() {
        if (RtmpStreamer.getInstance().isQueueReleased()) {
            return;
        }
        // Statistics exist only between a clean CONNECTED and the next DISCONNECTED, so the timer
        // does nothing while idle or after release. The field is read once: DISCONNECTED clears it
        // on the UI thread while this runs on the timer's.
        final StreamStats stats = mStreamStatistics;
        if (stats == null) {
            return;
        }

        long currentSystemTime = System.currentTimeMillis();
        long currentBytes = RtmpStreamer.getInstance().getBytesSent();


        long timeSinceLastUpdate = (currentSystemTime - stats.lastUpdateTime);
        if (timeSinceLastUpdate > 0) {
            // Integer division rounds down.
            stats.bitrate = (currentBytes - stats.lastBytes) * 8 / (timeSinceLastUpdate);
        } else {
            stats.bitrate = 0;
        }

        stats.lastUpdateTime = currentSystemTime;
        stats.lastBytes = currentBytes;
        // Whole seconds since the statistics were created at connect time.
        stats.elapsedSeconds = (currentSystemTime - stats.startTime) / 1000;
        stats.status = -1;

        if (stats.bitrate > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // a DISCONNECTED that ran meanwhile has dropped these statistics
                    if (mStreamStatistics == stats) {
                        mRecordFragment.setBitrateText((int) stats.bitrate);
                    }
                }
            });
        }
    }

    @Override
    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    @Override
    public void onDialogResult(boolean canceled) {
        if (canceled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            }, 0L);
        }
    }

    /**
     * Synchronized on the activity and also on mSync. Destroy errors are logged, and the field is
     * cleared in finally, so a second call does nothing; onDisconnect, onDettach and onDestroy
     * rely on that.
     */
    private synchronized void releaseUVCCamera() {
        synchronized (mSync) {
            if (mUVCCamera != null) {
                try {
                    mUVCCamera.destroy();
                } catch (final Exception e) {
                    logError(TAG, getStackTraceString(e));
                } finally {
                    mUVCCamera = null;
                }
            }


        }
    }


    private void turnOnStrictMode() {
    }

}
