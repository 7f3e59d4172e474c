/*
 * Hosts YouTubeDeviceFragment in a toolbar screen whose title comes from a string resource. The
 * fragment is added once on a fresh start and restored by the fragment manager after recreation.
 * Back closes the screen with a slide-out animation.
 */
package com.altetia.mycaster.free.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.camera.YouTubeDeviceFragment;
import com.altetia.mycasterpro.util.UiUtils;

/**
 * Changes the YouTube channel: opened from the settings' channel row and from the YouTube live
 * screen's account row, it hosts YouTubeDeviceFragment, which shows a device code and goes on to
 * YouTubeDeviceLoginActivity.
 */
public class YouTubeChannelDeviceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyLanguage(this);
        // This layout must provide toolbar, toolbar_title and fragment_container, all looked up
        // below.
        setContentView(R.layout.activity_main2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.youtube_device_title);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, YouTubeDeviceFragment.newInstance(), "FRAGMENT").commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back so the close uses the custom slide instead of the default transition.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
