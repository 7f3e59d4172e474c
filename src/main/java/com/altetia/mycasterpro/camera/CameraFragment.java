/*
 * Drives the controls of the live camera screen. It inflates the layout, binds the buttons and the
 * exposure, bitrate and zoom seek bars, and forwards each user action to the RtmpStreamer
 * singleton, which holds the camera, encoder and stream state. onActivityCreated builds the stream
 * config and binds views, then each onResume reloads stored preferences into the widgets and
 * recomputes the UI rotation. The seek bar setup methods read ranges and current values from the
 * streamer when called, so they need calling again once those change. Opening the exposure or
 * bitrate panel hides the other panels, and Timer tasks hide all panels five seconds after the
 * last seek bar or zoom change. The record toggle starts or stops streaming on background tasks,
 * and orientation changes update uiRotation, which ToastView reads when it draws.
 */
package com.altetia.mycasterpro.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ZoomControls;

import com.altetia.mycaster.free.R;
import com.altetia.mycaster.free.activity.MainHomeSettingActivity;
import com.altetia.mycasterpro.dialog.ActionListener;
import com.altetia.mycasterpro.dialog.WeakProgressDialog;
import com.altetia.mycasterpro.util.AppUtils;
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.NetworkType;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.altetia.mycasterpro.util.UiUtils.ToastHolder;
import com.altetia.streamer.CameraUtils;
import com.altetia.streamer.RtmpStreamer;
import com.altetia.streamer.RtmpStreamer.StreamConfig;
import com.altetia.streamer.RtmpStreamer.StreamService;
import com.altetia.streamer.video.CameraFeatures;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One onClick handles every bound button, dispatching on the view id.
 */
public class CameraFragment extends android.app.Fragment implements View.OnClickListener {

  public static final String TAG = "com.altetia.mycasterpro.d.e";
  protected View exposureContainer;
  protected ImageButton exposureButton;
  protected ImageView cameraSettingButton;
  protected View bitrateContainer;
  /**
   * Preference bitrate loaded by loadSettings, in the kilobit units that setBitrateText formats.
   */
  protected int bitrate;
  protected SeekBar bitrateSeekBar;
  protected SeekBar zoomSeekBar;
  protected TextView bitrateText;
  protected View zoomContainer;
  protected SeekBar exposureSeekBar;
  protected ImageView privacyIcon;
  protected ImageView resolutionIcon;
  /**
   * Replaced on each scheduleHideControls call, so only the most recent five-second countdown can
   * hide the panels.
   */
  protected Timer hideControlsTimer;
  /**
   * Replaced on each scheduleZoomApply call, so a burst of zoom changes leads to a single focus
   * reset one second after the last one.
   */
  protected Timer zoomApplyTimer;
  /**
   * Built once in bindViews as a non-cancelable spinner and dismissed in onPause.
   */
  protected WeakProgressDialog liveDialog;
  protected ToggleButton flipCameraToggle;
  protected ToggleButton flashToggle;
  protected ToggleButton micToggle;
  protected ToggleButton recordToggle;
  protected Chronometer chronometer;
  protected ProgressBar progressBar;
  protected Activity activity;
  protected StreamConfig streamSettings;
  protected View rootView;
  /**
   * Degrees set by onConfigurationChanged: 0 in portrait, 270 or 90 in landscape; combined with
   * displayRotation in updateRotation.
   */
  protected int orientation = 0;
  /**
   * Counter-rotation in degrees for overlays, written by updateRotation and read by ToastView when
   * drawing.
   */
  protected int uiRotation = 0;
  /**
   * Holds the zoom toast so repeated pinches rewrite one toast instead of stacking new ones.
   */
  protected ToastHolder toastHolder = new ToastHolder();
  /**
   * At most two decimals with trailing zeros dropped, so 0.6667 prints as 0.67 and 1.0 as 1.
   */
  protected final DecimalFormat decimalFormat = new DecimalFormat("#.##");
  protected CountDownTimer countdownTimer;
  protected Toast toast;
  /**
   * A Surface.ROTATION_* constant from the default display; stays 0 until the first configuration
   * change.
   */
  protected int displayRotation;
  /**
   * Last toast shown by showToast; a holder's toast is only reused while it is still this one.
   */
  protected Toast lastToast = null;
  protected TextView seekbarLabel;

  /**
   * On a positive result opens the live-streaming signup page with ACTION_VIEW; a negative result
   * does nothing.
   */
  protected ActionListener youtubeSignupListener = new ActionListener() {
    @Override
    public void onAction(String dialogLabel, boolean result, Object payload) {
      if (result) {
        // Go to YouTube signup page
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.youtube.com/live_streaming_signup"));
        startActivity(intent);
      }
    }
  };

  public WeakProgressDialog getLiveDialog() {
    return liveDialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    rootView = inflater.inflate(R.layout.fragment_camera, container, false);
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // A fresh config on every call; only the service is filled in here.
    streamSettings = new StreamConfig();

    // The stored ID_SELECTION value is the StreamService ordinal; 6 is the default passed when
    // nothing is stored, and a value outside the enum (-1 after a reset) maps to OTHER.
    streamSettings.service = CameraUtils.serviceAt(PreferenceHelper.getInt2("ID_SELECTION", 6));
    LogUtils.logDebug(TAG, "connectionSetting:" + streamSettings.service + ",STATE:" + PreferenceHelper.getInt2("YT_START_STATE", 0));
    // rootView comes from onCreateView, which the framework calls before onActivityCreated.
    bindViews(rootView);
  }

  /**
   * The platform Fragment's onAttach(Context) also calls onAttach(Activity) when hosted by an
   * activity, so both overloads may run and set the same object. The cast throws
   * ClassCastException if the host context is not an Activity.
   */
  @RequiresApi(api = Build.VERSION_CODES.N)
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    activity = (Activity) context;
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
  }

  /**
   * Does nothing unless the camera is the video source and exposure compensation exists. A tap on
   * an open panel hides all panels, zoom included; otherwise the bitrate and zoom panels close
   * first and the exposure panel opens with its label set to the current index formatted as EV.
   */
  protected void toggleExposure() {
    LogUtils.logDebug(TAG, "clickedExposure");
    if (RtmpStreamer.getInstance().hasExposureCompensation() && RtmpStreamer.getInstance().getVideoSource() == RtmpStreamer.VideoSource.CAMERA) {
      if (exposureContainer == null) {
        // view not bound yet
        exposureContainer = rootView.findViewById(R.id.exposure_container);
      }
      if (exposureContainer.getVisibility() == View.VISIBLE) {
        hideControls(false);
      } else {
        hideBitrate();
        hideZoom();
        exposureContainer.setVisibility(View.VISIBLE);
        exposureSeekBar.setVisibility(View.VISIBLE);
        showLabel(formatExposure(RtmpStreamer.getInstance().getVideoSettings().exposureIndex));
      }
    }
  }

  /**
   * Gated on isAudioEnabled. Works like toggleExposure: a tap on the open panel hides all panels,
   * otherwise the exposure and zoom panels close and the bitrate panel opens.
   */
  protected void toggleBitrate() {
    LogUtils.logDebug(TAG, "clickedBitrate");
    if (RtmpStreamer.getInstance().isAudioEnabled()) {
      if (bitrateContainer == null) {
        // view not bound yet
        bitrateContainer = rootView.findViewById(R.id.bitrate_container);
      }
      if (bitrateContainer.getVisibility() == View.VISIBLE) {
        hideControls(false);
      } else {
        hideZoom();
        hideExposure();
        bitrateContainer.setVisibility(View.VISIBLE);
        bitrateSeekBar.setVisibility(View.VISIBLE);
        // currentBitrate is divided by 1000 for display, so 2500000 shows as "2500 Kbps".
        showLabel(String.format("%d Kbps", RtmpStreamer.getInstance().getBitrateInfo().currentBitrate / 1000));
      }
    }
  }

  /**
   * Only makes the zoom container visible, and only in standard mode with zoom supported; it
   * neither hides the other panels nor sets up the seek bar.
   */
  public void showZoom() {
    LogUtils.logDebug(TAG, "showZoom");
    if (RtmpStreamer.getInstance().getVideoSettings().zoomSupported && RtmpStreamer.getInstance().isStandardMode()) {
      rootView.findViewById(R.id.zoom_container).setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns the screen to its idle state: stops the chronometer, unchecks the record toggle,
   * reloads the bitrate label from preferences and re-enables the settings button.
   */
  public void refreshSettings() {
    stopChronometer();
    if (recordToggle != null) {
      recordToggle.setEnabled(true);
      recordToggle.setChecked(false);
    }
    int videoQuality = PreferenceHelper.getInt2("video_quality", 1);
    // The preference key is built from the stored height and quality (480 and 1 when unset), and
    // AppUtils supplies the default bitrate for that pair when nothing is stored under the key.
    setBitrateText(PreferenceHelper.getInt2(AppUtils.videoBitrateKey(PreferenceHelper.getInt2("video_resolution_height", 480), videoQuality), AppUtils.getDefaultBitrate(activity, PreferenceHelper.getInt2("video_resolution_height", 480), videoQuality)));
    cameraSettingButton.setEnabled(true);
    cameraSettingButton.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_camera_setting, activity));
  }

  /**
   * Uses recordToggle without a null check, so bindViews must have run.
   */
  public void resetRecordButton() {
    recordToggle.setTextOff("GO LIVE");
    recordToggle.setChecked(false);
  }

  /**
   * Looks up every widget under rootView and wires listeners. seekbarLabel is found before
   * hideControls runs because the hide methods set its visibility without a null check.
   */
  protected void bindViews(View rootView) {
    // Allow all operations on the current thread
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);

    flipCameraToggle = rootView.findViewById(R.id.flip_camera_button);
    flashToggle = rootView.findViewById(R.id.flash_button);

    micToggle = rootView.findViewById(R.id.mic_button);

    privacyIcon = rootView.findViewById(R.id.img_privacy);
    resolutionIcon = rootView.findViewById(R.id.img_resolution);
    bitrateText = rootView.findViewById(R.id.tv_br);
    exposureButton = rootView.findViewById(R.id.img_exposure);
    exposureButton.setBackgroundColor(Color.TRANSPARENT);

    cameraSettingButton = rootView.findViewById(R.id.img_camera_setting);
    recordToggle = rootView.findViewById(R.id.record_toggle_button);
    chronometer = rootView.findViewById(R.id.chronometer);

    /* Set view click listener */
    cameraSettingButton.setOnClickListener(this);
    flipCameraToggle.setOnClickListener(this);
    flashToggle.setOnClickListener(this);
    exposureButton.setOnClickListener(this);
    bitrateText.setOnClickListener(this);

    exposureContainer = rootView.findViewById(R.id.exposure_container);
    bitrateContainer = rootView.findViewById(R.id.bitrate_container);
    zoomContainer = rootView.findViewById(R.id.zoom_container);
    exposureSeekBar = this.rootView.findViewById(R.id.exposure_seekbar);

    // The zoom in and zoom out buttons step the exposure seek bar by three units each way;
    // changing its progress fires the seek bar's listener, which applies the new exposure.
    ZoomControls exposureZoom = this.rootView.findViewById(R.id.exposure_seekbar_zoom);
    exposureZoom.setOnZoomInClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        adjustExposure(3);
      }
    });
    exposureZoom.setOnZoomOutClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        adjustExposure(-3);
      }
    });

    bitrateSeekBar = this.rootView.findViewById(R.id.bitrate_seekbar);
    zoomSeekBar = this.rootView.findViewById(R.id.zoom_seekbar);

    seekbarLabel = this.rootView.findViewById(R.id.tv_seekbar);

    // Starts with every panel hidden; tintSeekbars then looks the three seek bars up again and
    // tints them.
    hideControls(false);
    tintSeekbars();

    micToggle.setOnClickListener(this);
    recordToggle.setOnClickListener(this);
    recordToggle.setChecked(false);

    // Built with activity, so onAttach must have run before bindViews.
    liveDialog = new WeakProgressDialog(activity);
    liveDialog.setMessage(getResources().getText(R.string.waiting_for_live_broadcast));
    liveDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    liveDialog.setIndeterminate(true);
    liveDialog.setCancelable(false);
    liveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        LogUtils.logDebug(TAG, "onCancel: _________________________________________");
      }
    });

    progressBar = rootView.findViewById(R.id.progressBar);
    // Label shown while the toggle is unchecked; the checked label is written by the chronometer
    // tick listener.
    recordToggle.setTextOff("GO LIVE");
    recordToggle.setChecked(false);
  }

  public void adjustExposure(int amount) {
    adjustSeekbar(R.id.exposure_seekbar, amount);
  }

  /**
   * Adds amount to the seek bar's progress and clamps the result to the range 0 to max. For
   * progress 10, max 12 and amount 3 the sum 13 clamps to 12; for progress 1 and amount -3 it
   * clamps to 0.
   */
  protected void adjustSeekbar(int id, int amount) {
    LogUtils.logDebug(TAG, "changeSeekbar: " + amount);
    SeekBar seekbar = rootView.findViewById(id);
    int value = seekbar.getProgress();
    int new_value = value + amount;
    if (new_value < 0) {
      new_value = 0;
    } else if (new_value > seekbar.getMax()) {
      new_value = seekbar.getMax();
    }
    LogUtils.logDebug(TAG, "value: " + value);
    LogUtils.logDebug(TAG, "new_value: " + new_value);
    LogUtils.logDebug(TAG, "max: " + seekbar.getMax());
    // Only a changed value is written, and setProgress fires the seek bar's listener, which
    // applies the value to the streamer.
    if (new_value != value) {
      seekbar.setProgress(new_value);
    }
  }

  /**
   * br is in kilobits: 1000 or more is shown in megabits with two decimals, so 2500 becomes
   * "2.50Mb", and smaller values stay whole, so 800 becomes "800Kb". The color is reset to white,
   * undoing any color set by showInfoStyled, but the text size is left as it is.
   */
  public synchronized void setBitrateText(int br) {
    if (br >= 1000) {
      float fb = br / 1000f;
      bitrateText.setText(String.format("%.2f", fb) + "Mb");
    } else {
      bitrateText.setText(String.format("%d", br) + "Kb");
    }
    bitrateText.setTextColor(Color.WHITE);
  }

  /**
   * Shows a status message in the bitrate label at 8 dip.
   */
  protected synchronized void showInfo(String lblRecord, int color) {
    showInfoStyled(lblRecord, color, 8);
  }

  /**
   * Shares the fragment's monitor with setBitrateText, so the label is never written by two of
   * these methods at the same time.
   */
  protected synchronized void showInfoStyled(String lblRecord, int color, float size) {
    bitrateText.setText(lblRecord);
    bitrateText.setTextColor(color);
    bitrateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
  }

  /**
   * The tick listener copies the elapsed time into the toggle's "on" text and checks it, so the
   * record button shows the running time; this is what turns the toggle checked while live.
   */
  public void startChronometer() {
    if (chronometer != null) {
      chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
        @Override
        public void onChronometerTick(Chronometer chronometer) {
          recordToggle.setTextOn(chronometer.getText());
          recordToggle.setChecked(true);
        }
      });
    }
    // Only recordToggle is null-checked; chronometer and cameraSettingButton are used directly, so
    // bindViews must have run.
    if (recordToggle != null) {
      recordToggle.setVisibility(View.VISIBLE);
      recordToggle.setEnabled(true);
      // Base is the current elapsed-realtime clock so the count starts at zero.
      chronometer.setBase(SystemClock.elapsedRealtime());
      // The settings button stays disabled while live; refreshSettings, resetControls and
      // stopStreaming enable it again.
      cameraSettingButton.setEnabled(false);
      chronometer.start();
    }
  }

  /**
   * Removing the listener stops late ticks from rewriting the record toggle after it has been
   * reset.
   */
  public void stopChronometer() {
    if (chronometer != null) {
      chronometer.stop();
      chronometer.setText("");
      chronometer.setOnChronometerTickListener(null);
    }
  }

  /**
   * Maps the camera's exposure range onto a zero-based seek bar: progress is index minus
   * minExposure. With min -12, max 12 and index 0, the bar gets max 24 and progress 12, and
   * progress 15 later sets index 3.
   */
  public void setupExposureSeekbar() {
    if (RtmpStreamer.getInstance().hasExposureCompensation()) {
      // The old listener is removed first so setMax and setProgress do not send values back to the
      // streamer while the range is rebuilt.
      exposureSeekBar.setOnSeekBarChangeListener(null);
      exposureSeekBar.setMax(RtmpStreamer.getInstance().getStreamSettings().maxExposure - RtmpStreamer.getInstance().getStreamSettings().minExposure);
      exposureSeekBar.setProgress(RtmpStreamer.getInstance().getVideoSettings().exposureIndex - RtmpStreamer.getInstance().getStreamSettings().minExposure);
      exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          LogUtils.logDebug(TAG, "exposure seekbar onProgressChanged: " + progress);
          // Passes the absolute exposure index, min + progress, to setExposureIndex.
          RtmpStreamer.getInstance().setExposureIndex(RtmpStreamer.getInstance().getStreamSettings().minExposure + progress);
          // Every change restarts the five-second countdown that hides the panels.
          scheduleHideControls();
          showLabel(formatExposure(RtmpStreamer.getInstance().getStreamSettings().minExposure + progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
    }

  }

  /**
   * One seek bar step is 1000 bits per second above minBitrate. With min 500000, max 4000000 and
   * current 2500000, the bar gets max 3500 and progress 2000; moving to 2100 requests 2600000,
   * which shows as "2.60Mb" and "2600 Kbps".
   */
  public void setupBitrateSeekbar() {
    if (RtmpStreamer.getInstance().isAudioEnabled()) {
      // Detached first for the same reason as in setupExposureSeekbar.
      bitrateSeekBar.setOnSeekBarChangeListener(null);
      bitrateSeekBar.setMax((RtmpStreamer.getInstance().getBitrateInfo().maxBitrate - RtmpStreamer.getInstance().getBitrateInfo().minBitrate) / 1000);
      bitrateSeekBar.setProgress((RtmpStreamer.getInstance().getBitrateInfo().currentBitrate - RtmpStreamer.getInstance().getBitrateInfo().minBitrate) / 1000);
      bitrateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
          LogUtils.logDebug(TAG, "bitrate seekbar onProgressChanged: " + progress);
          LogUtils.logDebug(TAG, "bitrate seekbar: " + (RtmpStreamer.getInstance().getBitrateInfo().minBitrate + (progress * 1000)));
          final int newBitrate = RtmpStreamer.getInstance().getBitrateInfo().minBitrate + (progress * 1000);
          // The value text, hide countdown and label change only when setBitrate returns true; a
          // refused value leaves them as they were.
          if (RtmpStreamer.getInstance().setBitrate(newBitrate)) {
            setBitrateText(newBitrate / 1000);
            scheduleHideControls();
            showLabel(String.format("%d Kbps", RtmpStreamer.getInstance().getBitrateInfo().minBitrate / 1000 + progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
    }
  }

  /**
   * Applies a pinch scale factor to zoom, snapping to the camera's ratio list, stored as percent
   * (100 is 1x). A target of 1x or below goes to index 0, one at or past the highest ratio to
   * maxZoomIndex, otherwise the list is scanned from the current index in the pinch direction.
   * With ratios 100, 120, 150, 200 at index 1 and factor 1.3, the target 1.56 picks 200 at index
   * 3; from index 3 with factor 0.8, the target 1.6 picks 150 at index 2.
   */
  public void onZoomScaled(float factor) {
    if (RtmpStreamer.getInstance().getVideoSettings().zoomSupported && RtmpStreamer.getInstance().isStandardMode()) {
      CameraFeatures videoSettings = RtmpStreamer.getInstance().getVideoSettings();
      int old_zoom_factor = videoSettings.zoomIndex;
      float zoom_ratio = videoSettings.zoomRatios.get(old_zoom_factor) / 100f * factor;
      int new_zoom_factor = 0;
      if (zoom_ratio <= 1.0f) {
        new_zoom_factor = 0;
      } else if (zoom_ratio >= videoSettings.zoomRatios.get(videoSettings.maxZoomIndex) / 100f) {
        new_zoom_factor = videoSettings.maxZoomIndex;
      } else if (factor > 1.0f) {
        // zoom in
        new_zoom_factor = old_zoom_factor;
        for (int i = new_zoom_factor; i < videoSettings.zoomRatios.size(); i++) {
          if (videoSettings.zoomRatios.get(i) / 100f >= zoom_ratio) {
            LogUtils.logDebug(TAG, "zoom int, found new zoom by comparing " + videoSettings.zoomRatios.get(i) / 100f + " >= " + zoom_ratio);
            new_zoom_factor = i;
            break;
          }
        }
      } else {
        // zoom out
        new_zoom_factor = old_zoom_factor;
        for (int i = new_zoom_factor; i >= 0; i--) {
          if (videoSettings.zoomRatios.get(i) / 100f <= zoom_ratio) {
            LogUtils.logDebug(TAG, "zoom out, found new zoom by comparing " + videoSettings.zoomRatios.get(i) / 100f + " <= " + zoom_ratio);
            new_zoom_factor = i;
            break;
          }
        }
      }

      LogUtils.logDebug(TAG, "ScaleListener.onScale zoom_ratio is now " + zoom_ratio);
      LogUtils.logDebug(TAG, "    old zoom_factor " + old_zoom_factor + " ratio " + videoSettings.zoomRatios.get(old_zoom_factor)
          / 100f);
      LogUtils.logDebug(TAG, "    chosen new zoom_factor " + new_zoom_factor + " ratio " + videoSettings.zoomRatios.get(new_zoom_factor)
          / 100f);

      RtmpStreamer.getInstance().setZoomLevel(new_zoom_factor);
      // The toast shows the unsnapped target, so 1.56 reads "1.6X" even though the camera is set
      // to 2.0x; offset -20 dp draws it a little above the center.
      showToast(toastHolder, String.format("%.1fX", zoom_ratio), -20);
      // Moving the zoom seek bar fires its listener, which calls setZoomLevel again with the same
      // index.
      syncZoomSeekbar();
      scheduleHideControls();
      scheduleZoomApply();
    }
  }

  /**
   * Cancelling the previous Timer discards its pending task; each new Timer runs on its own
   * background thread.
   */
  private void scheduleHideControls() {
    if (hideControlsTimer != null) {
      hideControlsTimer.cancel();
    }
    hideControlsTimer = new Timer();
    hideControlsTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        // Views can only be changed on the UI thread, so the hide is posted back to it.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            hideControls(false);
          }
        });
      }
    }, 5000);
  }

  /**
   * Clears the focus areas one second after the last zoom change; the task runs on the Timer's
   * thread rather than the UI thread.
   */
  private void scheduleZoomApply() {
    if (zoomApplyTimer != null) {
      zoomApplyTimer.cancel();
    }
    zoomApplyTimer = new Timer();
    zoomApplyTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        RtmpStreamer.getInstance().setFocusAreas((List) null);
      }
    }, 1000);
  }

  public void syncZoomSeekbar() {
    // SeekBar clamps progress to its max, so the index shows correctly only after setupZoomSeekbar
    // has set the range.
    zoomSeekBar.setProgress(RtmpStreamer.getInstance().getVideoSettings().zoomIndex);
  }

  /**
   * Gated on isZoomSupported. Progress here is the zoom index itself, with no offset.
   */
  public void setupZoomSeekbar() {
    // Progress maps one to one onto the zoom index, from 0 to maxZoomIndex, with the listener
    // detached while the range is set.
    if (RtmpStreamer.getInstance().isZoomSupported()) {
      zoomSeekBar.setOnSeekBarChangeListener(null);
      CameraFeatures videoSettings = RtmpStreamer.getInstance().getVideoSettings();
      zoomSeekBar.setMax(videoSettings.maxZoomIndex);
      zoomSeekBar.setProgress(videoSettings.zoomIndex);
      zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          LogUtils.logDebug(TAG, "zoom seekbar onProgressChanged: " + progress);
          RtmpStreamer.getInstance().setZoomLevel(progress);
          scheduleHideControls();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
    }

  }

  /**
   * With keepZoom set to true, the zoom panel is left as it is.
   */
  public void hideControls(boolean keepZoom) {
    hideExposure();
    hideBitrate();
    if (!keepZoom) {
      hideZoom();
    }
  }

  public void hideExposure() {
    // The container and seek bar are looked up when still null, but seekbarLabel is not, so this
    // needs bindViews to have found it.
    if (exposureContainer == null) {
      // view not bound yet
      exposureContainer = rootView.findViewById(R.id.exposure_container);
    }
    // The container leaves the layout while the seek bar is only made invisible; opening a panel
    // makes both visible again.
    exposureContainer.setVisibility(View.GONE);
    if (exposureSeekBar == null) {
      exposureSeekBar = rootView.findViewById(R.id.exposure_seekbar);
    }
    exposureSeekBar.setVisibility(View.INVISIBLE);
    seekbarLabel.setVisibility(View.INVISIBLE);
  }

  /**
   * Same pattern as hideExposure for the bitrate container and seek bar.
   */
  public void hideBitrate() {
    if (bitrateContainer == null) {
      // view not bound yet
      bitrateContainer = rootView.findViewById(R.id.bitrate_container);
    }
    bitrateContainer.setVisibility(View.GONE);
    if (bitrateSeekBar == null) {
      bitrateSeekBar = rootView.findViewById(R.id.bitrate_seekbar);
    }
    bitrateSeekBar.setVisibility(View.INVISIBLE);
    seekbarLabel.setVisibility(View.INVISIBLE);
  }

  /**
   * Only the container is hidden; the zoom seek bar's own visibility is left unchanged.
   */
  public void hideZoom() {
    if (zoomContainer == null) {
      // view not bound yet
      zoomContainer = rootView.findViewById(R.id.zoom_container);
    }
    zoomContainer.setVisibility(View.GONE);
    seekbarLabel.setVisibility(View.INVISIBLE);
  }

  /**
   * Reassigns the three seek bar fields from rootView and tints them near-white with a white
   * thumb; these tint setters need API level 21.
   */
  protected void tintSeekbars() {
    final ColorStateList seekbarForeground = ColorStateList.valueOf(Color.argb(0xFF, 0xF0, 0xF0, 0xF0));
    final ColorStateList seekbarBackground = ColorStateList.valueOf(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));

    exposureSeekBar = rootView.findViewById(R.id.exposure_seekbar);
    exposureSeekBar.setProgressTintList(seekbarForeground);
    exposureSeekBar.setThumbTintList(seekbarBackground);

    bitrateSeekBar = rootView.findViewById(R.id.bitrate_seekbar);
    bitrateSeekBar.setProgressTintList(seekbarForeground);
    bitrateSeekBar.setThumbTintList(seekbarBackground);

    zoomSeekBar = rootView.findViewById(R.id.zoom_seekbar);
    zoomSeekBar.setProgressTintList(seekbarForeground);
    zoomSeekBar.setThumbTintList(seekbarBackground);
  }

  /**
   * Shows text in a custom ToastView on the UI thread. The holder's toast is reused in place only
   * while it is also the last toast shown; otherwise the holder's old toast is cancelled and a new
   * one is created and stored in it. With a null holder a new toast is made every time.
   */
  protected void showToast(final ToastHolder toast_holder, final String text, final int offset_y_dp) {
    LogUtils.logDebug(TAG, "showToast: " + text);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast toast;
        if (toast_holder != null && toast_holder.toast != null && toast_holder.toast == lastToast) {
          LogUtils.logDebug(TAG, "reuse last toast: " + lastToast);
          toast = toast_holder.toast;
          {
            // Toasts that this method puts into a holder carry a ToastView, which the cast relies
            // on.
            ToastView view = (ToastView) toast.getView();
            view.setLines(text);
            view.invalidate();
            toast.setView(view);
          }
        } else {
          if (toast_holder != null && toast_holder.toast != null) {
            // cancel the old one
            LogUtils.logDebug(TAG, "cancel last toast: " + toast_holder.toast);
            toast_holder.toast.cancel();
          }

          toast = new Toast(activity);
          LogUtils.logDebug(TAG, "created new toast: " + toast);
          if (toast_holder != null) {
            toast_holder.toast = toast;
          }
          toast.setView(new ToastView(CameraFragment.this, text, activity, offset_y_dp));
        }
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
        // Recorded so the next call can tell whether the holder's toast is still current.
        lastToast = toast;
      }
    });
  }

  /**
   * Ignores an orientation of -1 and otherwise refreshes displayRotation; updateRotation runs only
   * when new_orientation differs from the stored orientation field.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    int new_orientation = newConfig.orientation;
    if (new_orientation == -1) {
      return;
    }

    // Read before the comparison so both the mapping below and updateRotation see the current
    // display rotation.
    displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

    LogUtils.logDebug(TAG, "current_rotation is now: " + displayRotation);
    LogUtils.logDebug(TAG, "current_orientation is now: " + new_orientation);
    if (new_orientation != orientation) {
      // Portrait maps to 0 degrees, landscape to 270 or 90 depending on the display rotation
      if (new_orientation == Configuration.ORIENTATION_PORTRAIT) {
        orientation = 0;
      } else if (displayRotation == Surface.ROTATION_90) {
        orientation = 270;
      } else {
        orientation = 90;
      }
      LogUtils.logDebug(TAG, "current_orientation is now: " + orientation);
      updateRotation();
    }
  }

  /**
   * Multiplies the index by exposureStep and formats it with at most two decimals, adding "+" only
   * for positive indices. With step 1/3, index 2 gives "+0.67 EV", index -3 gives "-1 EV" and
   * index 0 gives "0 EV".
   */
  public String formatExposure(int index) {
    float exposureEV = index * RtmpStreamer.getInstance().getStreamSettings().exposureStep;
    return (index > 0 ? "+" : "") + decimalFormat.format(exposureEV) + " EV";
  }

  /**
   * Combines orientation with the display rotation in degrees and takes the opposite angle as
   * uiRotation. With orientation 0 and ROTATION_90, the relative angle is 90 and uiRotation 270;
   * with orientation 270 and ROTATION_90 the sum wraps to 0, so uiRotation is 0.
   */
  public void updateRotation() {
    int degrees = 0;
    switch (displayRotation) {
      case 0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }
    // Compute the UI rotation
    int relative_orientation = (orientation + degrees) % 360;
    // The outer modulo maps a relative angle of 0 to 0 rather than 360.
    uiRotation = (360 - relative_orientation) % 360;

    LogUtils.logDebug(TAG, "current_ui_rotation is now: " + uiRotation + ",degree=" + degrees + ",relative_orientation=" + relative_orientation);

    // Seek bars are 180 dp long in portrait and 320 dp in landscape, 50 dp tall, converted with
    // rounding: at density 2.0 a landscape bar is 640 by 100 pixels.
    int width = 180;
    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      width = 320;
    }
    final float scale = activity.getResources().getDisplayMetrics().density;
    int pixels_width = (int) (width * scale + 0.5f);
    int pixels_height = (int) (50 * scale + 0.5f);

    // Only the exposure and bitrate containers are rotated; the zoom container keeps its rotation.
    rotateView(exposureContainer, uiRotation);
    rotateView(bitrateContainer, uiRotation);

    // The exposure bar's LayoutParams object is also given to the zoom bar, so the two share one
    // instance.
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exposureSeekBar.getLayoutParams();
    params.width = pixels_width;
    params.height = pixels_height;
    exposureSeekBar.setLayoutParams(params);
    zoomSeekBar.setLayoutParams(params);

    params = (RelativeLayout.LayoutParams) bitrateSeekBar.getLayoutParams();
    params.width = pixels_width;
    params.height = pixels_height;
    bitrateSeekBar.setLayoutParams(params);
  }

  /**
   * Animates over 100 ms by the shorter way round: from 350 to 0 the raw delta -350 becomes +10,
   * and from 10 to 350 the delta 340 becomes -20. The delta is taken from the view's current
   * rotation, which may be partway through an earlier animation.
   */
  protected void rotateView(View view, float new_ui_rotation) {
    float rotate_by = new_ui_rotation - view.getRotation();
    if (rotate_by > 181.0f) {
      rotate_by -= 360.0f;
    } else if (rotate_by < -181.0f) {
      rotate_by += 360.0f;
    }

    view.animate().rotationBy(rotate_by).setDuration(100).setInterpolator(new AccelerateDecelerateInterpolator()).start();
  }

  /**
   * Enables or disables the flip and flash toggles, skipping unbound ones; returns false only when
   * an exception was caught and logged.
   */
  public boolean setControlsDisabled(boolean disable) {
    try {
      if (flipCameraToggle != null) flipCameraToggle.setEnabled(!disable);

      if (flashToggle != null) flashToggle.setEnabled(!disable);

      return true;

    } catch (Exception ex) {
      LogUtils.logError(TAG, Log.getStackTraceString(ex));
      return false;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    LogUtils.logDebug(TAG, "onActivityResult: share callback");
    // Request code 21 re-runs onResume, which reloads preferences into the widgets and recomputes
    // the rotation.
    if (requestCode == 21) {
      LogUtils.logDebug(TAG, "onActivityResult: share callback2");
      onResume();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    LogUtils.logDebug(TAG, "onResume: ");
    // Rebuilds the config with the same service mapping as onActivityCreated when it is missing.
    if (streamSettings == null) {
      streamSettings = new StreamConfig();
      streamSettings.service = CameraUtils.serviceAt(PreferenceHelper.getInt2("ID_SELECTION", 6));
    }
    loadSettings();
    // updateRotation uses the containers and seek bars found in bindViews.
    updateRotation();
  }

  /**
   * Clears transient screen state: hides the progress bar, cancels the countdown toast and stops
   * the chronometer.
   */
  protected void cleanup() {
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }
    cancelToast();
    stopChronometer();
  }

  @Override
  public void onPause() {
    super.onPause();
    LogUtils.logDebug(TAG, "onPause");
    // Closes the waiting dialog and all panels; the stream itself is not stopped here.
    if (liveDialog != null) {
      liveDialog.dismiss();
    }
    stopChronometer();
    hideControls(false);
  }

  @Override
  public void onStop() {
    LogUtils.logDebug(TAG, "onStop");
    super.onStop();
  }

  /**
   * Reads the bitrate for the stored height and quality (480 and 1 when unset) and the mic state
   * (on when unset), unchecks flash, then refreshes the resolution icon, which writes the same
   * bitrate label again.
   */
  protected void loadSettings() {

    bitrate = PreferenceHelper.getInt2(AppUtils.videoBitrateKey(PreferenceHelper.getInt2("video_resolution_height", 480), PreferenceHelper.getInt2("video_quality", 1)), AppUtils.getDefaultBitrate(activity, PreferenceHelper.getInt2("video_resolution_height", 480), PreferenceHelper.getInt2("video_quality", 1)));

    LogUtils.logDebug(TAG, "setData: bitrate" + bitrate);
    setBitrateText(bitrate);
    micToggle.setChecked(PreferenceHelper.getBoolean2("SETTING_SOUND", true));
    flashToggle.setChecked(false);

    updateResolutionIcon();
  }

  /**
   * Picks the icon for the stored height, defaulting to 480; heights other than the six listed get
   * the generic HD icon. The privacy icon is always hidden here.
   */
  public void updateResolutionIcon() {
    int height = PreferenceHelper.getInt2("video_resolution_height", 480);

    LogUtils.logDebug(TAG, "Height:" + height);

    resolutionIcon.setImageDrawable(null);

    switch (height) {
      case 240:
        resolutionIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_yt_240, activity));
        break;
      case 480:
        resolutionIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_wvga, activity));
        break;
      case 720:
        resolutionIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_720p, activity));
        break;
      case 1080:
        resolutionIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_1080p, activity));
        break;
      case 1440:
        resolutionIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_1440p, activity));
        break;
      case 2160:
        resolutionIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_2160p, activity));
        break;
      default:
        resolutionIcon.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_reso_hd, activity));
    }

    privacyIcon.setVisibility(View.INVISIBLE);

    setBitrateText(PreferenceHelper.getInt2(AppUtils.videoBitrateKey(PreferenceHelper.getInt2("video_resolution_height", 480), PreferenceHelper.getInt2("video_quality", 1)), AppUtils.getDefaultBitrate(activity, PreferenceHelper.getInt2("video_resolution_height", 480), PreferenceHelper.getInt2("video_quality", 1))));
  }

  @SuppressLint("NewApi")
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_br:
        toggleBitrate();
        break;
      case R.id.img_exposure:
        toggleExposure();
        break;

      // Opens the settings screen with a right-to-left slide.
      case R.id.img_camera_setting: {
        Intent cameraSetting = new Intent(activity, MainHomeSettingActivity.class);
        startActivity(cameraSetting);
        activity.overridePendingTransition(R.anim.transition_right_to_left, R.anim.transition_right_to_left_out);
      }
      break;

      case R.id.flash_button:
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // On the front camera the toggle is forced back to unchecked and the torch is left
            // alone.
            if (RtmpStreamer.getInstance().isFrontCamera()) {
              flashToggle.setChecked(false);
            } else {
              RtmpStreamer.getInstance().toggleTorch();
            }
          }
        });
        break;

      case R.id.flip_camera_button:
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Unchecks flash before switching when a flash is available; the new camera id is
            // saved under CAMERA_ID only when flipCamera succeeds and an id is returned.
            if (RtmpStreamer.getInstance().isFlashAvailable()) {
              flashToggle.setChecked(false);
            }
            if (RtmpStreamer.getInstance().flipCamera()) {
              if (RtmpStreamer.getInstance().getCameraId() != null) {
                PreferenceHelper.putString2("CAMERA_ID", RtmpStreamer.getInstance().getCameraId());
              }
            }
          }
        });

        break;

      case R.id.mic_button:
        // The checked state (sound on) is stored under SETTING_SOUND and its inverse passed to
        // setMute. loadSettings restores the toggle from the stored value.
        PreferenceHelper.putBoolean2("SETTING_SOUND", micToggle.isChecked());
        RtmpStreamer.getInstance().setMute(!micToggle.isChecked());

        break;

      case R.id.record_toggle_button: {
        // isChecked already holds the state after the tap. Checked means going live, which needs a
        // known network, started Bluetooth audio when that is in use, and a started streamer; each
        // failure unchecks the toggle and shows a toast.
        if (recordToggle.isChecked()) {
          if (NetworkType.getNetworkType(activity) != NetworkType.unknownType) {
            // With usesBluetoothAudio set, audio must have reached STARTED before going live.
            if (RtmpStreamer.getInstance().usesBluetoothAudio() && RtmpStreamer.getInstance().getAudioState() != RtmpStreamer.MediaState.STARTED) {
              LogUtils.logDebug(TAG, "state" + RtmpStreamer.getInstance().getAudioState());
              String bluetoothWaiting = getString(R.string.bluetooth_waiting);
              toast = UiUtils.replaceToast(activity, toast, bluetoothWaiting, -1, Toast.LENGTH_LONG);
              recordToggle.setChecked(false);
              return;
            }

            if (RtmpStreamer.getInstance().isStarted()) {
              // Unchecked even on success; the chronometer's tick listener sets it checked once
              // startChronometer runs.
              recordToggle.setChecked(false);
              startStreaming();
            } else {
              String encoderNotReady = getString(R.string.state_status_encoder_not_ready);
              toast = UiUtils.replaceToast(activity, toast, encoderNotReady, -1, Toast.LENGTH_LONG);
              recordToggle.setChecked(false);
              return;
            }
          } else {
            recordToggle.setChecked(false);
            toast = UiUtils.replaceToast(activity, toast, getString(R.string.noconnection), -1, Toast.LENGTH_SHORT);
            return;
          }
        } else {
          // Unchecking asks for confirmation. OK is wired to the negative button and Cancel to the
          // positive one; only OK stops streaming, and Cancel leaves the toggle unchecked.
          AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
          alert.setMessage(UiUtils.getString3(R.string.stopstreamingmessage, activity));
          alert.setNegativeButton(UiUtils.getString3(R.string.ok, activity), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  stopStreaming();
                }
              });
            }
          });
          alert.setPositiveButton(UiUtils.getString3(R.string.cancel, activity), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          // The dialog is not shown while the activity is finishing.
          if (!activity.isFinishing()) {
            alert.show();
          }
        }
      }
      break;

    }
  }

  //==================================== Startstop Streaming ======================================//
  protected void startStreaming() {
    // Runs the streamer's start call on an AsyncTask thread so it stays off the UI thread.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        LogUtils.logDebug(TAG, "startStreamer in background");
        RtmpStreamer.getInstance().startStreaming(false);
        return null;
      }
    }.execute();
  }

  /**
   * Stops the streamer in the background and re-enables the settings button. For one service it
   * also stores the current url_link joined by "--" to AppUtils.futureDateString(1) under a
   * last-stop key; other services pass through the switch untouched.
   */
  public void stopStreaming() {
    stopStreamerAsync(false);
    switch (streamSettings.service) {

      case PANDORA:
        PreferenceHelper.putString2("PANDORA_LAST_STOP_DATE", PreferenceHelper.getString2("url_link", "") + "--" + AppUtils.futureDateString(1));
        break;
    }
    setCameraButtonEnabled(true);
  }

  /**
   * isShutdown is passed straight to RtmpStreamer.stopStreaming on an AsyncTask thread.
   */
  protected void stopStreamerAsync(final boolean isShutdown) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        LogUtils.logDebug(TAG, "stopping Streamer in background");
        RtmpStreamer.getInstance().stopStreaming(isShutdown);
        return null;
      }
    }.execute();
  }

  /**
   * Does nothing in this class.
   */
  public void onPreviewReady() {
  }

  public void onPreviewStopped() {
  }

  /**
   * After a failed connection: tells the user why the stream stopped.
   */
  public void onPreviewStopped(String error) {
    showMessageDialog(error);
  }

  /**
   * Closes the broadcast prepared on the service (YouTube, Facebook); nothing here.
   */
  public void closeBroadcast() {
  }

  public void onRecordingChanged(boolean recording) {
  }

  /**
   * Does nothing in this class; selectOption calls it with freshStart false and toggleEnabled
   * true.
   */
  public void onOptionSelected(int option, boolean freshStart, boolean toggleEnabled) {
  }

  public void selectOption(int option) {
    onOptionSelected(option, false, true);
  }

  public ToggleButton getRecordToggle() {
    return recordToggle;
  }

  /**
   * Same reset as the tail of refreshSettings, plus making the record toggle visible; it does not
   * stop the chronometer.
   */
  protected void resetControls() {
    recordToggle.setVisibility(View.VISIBLE);
    recordToggle.setEnabled(true);
    recordToggle.setChecked(false);
    cameraSettingButton.setEnabled(true);
    cameraSettingButton.setImageDrawable(UiUtils.getDrawable(R.drawable.ic_camera_setting, activity));
  }

  public void setCameraButtonEnabled(boolean isEnable) {
    cameraSettingButton.setEnabled(isEnable);
  }

  public Chronometer getChronometer() {
    return chronometer;
  }

  @Override
  public void onStart() {
    super.onStart();
    LogUtils.logDebug(TAG, "onStart: ");
  }

  /**
   * Locks on the timer while cancelling and logs an IllegalStateException instead of throwing it;
   * a null timer is ignored.
   */
  protected void cancelTimer(Timer timer) {
    if (timer != null) {
      synchronized (timer) {
        try {
          timer.cancel();
        } catch (IllegalStateException ise) {
          LogUtils.logError(TAG, Log.getStackTraceString(ise));
        }
      }
    }
  }

  /**
   * Shows the text as the dialog title with one OK button that only dismisses it.
   */
  public void showMessageDialog(String warning) {
    AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
    alert.setTitle(warning);
    alert.setNegativeButton(UiUtils.getString3(R.string.ok, activity), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    alert.show();
  }

  /**
   * The label is hidden again by each hide method.
   */
  protected void showLabel(String text) {
    seekbarLabel.setText(text);
    seekbarLabel.setVisibility(View.VISIBLE);
  }

  /**
   * Keeps a LENGTH_LONG toast on screen for toastTimeout ms by showing it again on every
   * one-second tick, then cancels it at the end. Any previous toast and countdown are cancelled
   * first. The message gets 70 percent of the preview width, so a 1280-pixel preview gives 896
   * pixels.
   */
  protected void showCountdownToast(Context c, String title, int color, int toastTimeout, float textSize) {
    if (toast != null) {
      toast.cancel();
    }

    if (countdownTimer != null) {
      countdownTimer.cancel();
    }

    toast = Toast.makeText(c, title, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.getView().setBackgroundColor(Color.TRANSPARENT);

    TextView text = toast.getView().findViewById(android.R.id.message);
    text.setWidth(RtmpStreamer.getInstance().getPreviewSize().width * 7 / 10);
    text.setTextColor(color);
    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

    countdownTimer = new CountDownTimer(toastTimeout, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        toast.show();
      }

      @Override
      public void onFinish() {
        toast.cancel();
      }
    };

    toast.show();
    countdownTimer.start();
  }

  /**
   * The countdown is cancelled first so no later tick shows the toast again after it is cancelled.
   */
  protected void cancelToast() {
    if (countdownTimer != null) {
      countdownTimer.cancel();
    }
    if (toast != null) {
      toast.cancel();
    }
  }
}
