/*
 * A fixture that brings up RecordActivity the way Home leaves it. homeChose writes the destination
 * preferences. open clears the app singletons, builds a StreamerRig, runs the caller's extra
 * device setup, builds and resumes the activity, makes its window visible and fires the preview
 * surface's created callbacks. Tests then drive the main looper through idle and await, and must
 * call close to pause, stop and destroy the activity.
 */
package com.altetia.mycaster.free.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.camera.CameraFragment;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.youtube.GoogleAuthManager;
import com.altetia.streamer.RtmpStreamer;
import com.altetia.streamer.StreamerRig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/**
 * The phone and Home's hand-over for the live-screen tests: the device of StreamerRig, the
 * preferences Home leaves for the chosen service, RecordActivity launched with no extras, and the
 * window system's surface callbacks.
 */
final class LiveScreen {
    final ActivityController<RecordActivity> controller;
    /**
     * Taken from controller once at construction. close() drives the lifecycle through controller.
     */
    final RecordActivity activity;
    /** The phone: its camera's part (cameraReady) and the codecs. */
    final StreamerRig device;

    private LiveScreen(ActivityController<RecordActivity> controller, StreamerRig device) {
        this.controller = controller;
        this.activity = controller.get();
        this.device = device;
    }

    /** What Home leaves for a destination: the tile's ordinal and its URL. */
    static void homeChose(RtmpStreamer.StreamService service, String url) {
        // Home stores the tile as the service's ordinal, so the saved value depends on
        // StreamService's declaration order. WOWZA_SELECTED is reset to false for every service.
        PreferenceHelper.putInt2("ID_SELECTION", service.ordinal());
        PreferenceHelper.putString2("url_link", url);
        PreferenceHelper.putBoolean2("WOWZA_SELECTED", false);
    }

    /** The device (StreamerRig's back camera, codecs, permissions), then RecordActivity as Home starts it, with its preview surface. */
    static LiveScreen open() {
        return open(() -> { });
    }

    /** As open(), with more of the phone (e.g. a second camera) set up before the screen starts. */
    static LiveScreen open(Runnable device) {
        // a fresh app process: the app's singletons start empty, as on a new launch
        ReflectionHelpers.setStaticField(RtmpStreamer.class, "instance", null);
        ReflectionHelpers.setStaticField(GoogleAuthManager.class, "instance", null);
        // The rig is made before device.run, so the extra setup can read the back camera it
        // registers as camera 0.
        StreamerRig rig = new StreamerRig();
        device.run();
        // setup runs create, start and resume, so the activity and its views exist before the
        // visibility and surface steps.
        LiveScreen screen = new LiveScreen(Robolectric.buildActivity(RecordActivity.class).setup(), rig);
        // the window system shows the app's window, as a phone does (Robolectric's leaves it hidden)
        ReflectionHelpers.callInstanceMethod(screen.activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // The surface is created last, once the window is visible.
        screen.surfaceCreated();
        return screen;
    }

    /** The window system creating the current preview SurfaceView's surface. */
    void surfaceCreated() {
        SurfaceView view = activity.findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Every callback registered on the fake holder gets surfaceCreated, then the main looper
        // runs whatever they posted.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        idle(0);
    }

    /** The window of the dialog fragment shown under tag, once it is up. */
    android.app.Dialog dialog(String tag) throws InterruptedException {
        // Waits up to 10 s for both the fragment and its dialog, because a DialogFragment has no
        // dialog until the fragment itself has been created.
        await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog() != null, 10000);
        return ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    CameraFragment fragment() {
        return (CameraFragment) activity.getFragmentManager().findFragmentByTag(CameraFragment.TAG);
    }

    static void idle(long millis) {
        // idleFor advances the looper clock by millis and runs the tasks that fall due. The
        // following idle runs tasks those posted at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work run, then the UI thread, until done() or the time is up. */
    static boolean await(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        // Polls on wall-clock time, every 50 ms, and idles the main looper each round so results
        // posted from background threads are delivered. After the deadline it checks once more, so
        // a condition met right at the end still passes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle(0);
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    void close() {
        // Runs pause, stop and destroy in lifecycle order, then idles so teardown work posted to
        // the looper runs before the next test.
        controller.pause().stop().destroy();
        idle(0);
    }
}
