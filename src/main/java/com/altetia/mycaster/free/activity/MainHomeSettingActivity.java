/*
 * Shows one of three fragments in a single container, switched by three tab views under the
 * toolbar. The order of the tabs array matches showScreen's indexes. onClick turns the tapped view
 * into its index, and showScreen swaps the fragment, copies that tab's text into the toolbar title
 * and marks only that tab selected. The first screen is built only on a fresh start; after
 * recreation the fragment manager restores what was shown. The language is applied before the
 * layout is inflated and again on every resume.
 */
package com.altetia.mycaster.free.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.camera.LicenseFragment;
import com.altetia.mycasterpro.camera.SettingsFragment;
import com.altetia.mycasterpro.camera.VideoListFragment;
import com.altetia.mycasterpro.util.UiUtils;

/**
 * The settings screen opened by the gear of every live screen. It hosts the stream settings, the
 * list of local recordings and the licence form, one at a time, chosen by the tabs under the
 * toolbar. Back closes it.
 */
public class MainHomeSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Handed to SettingsFragment.newInstance, which keeps it.
     */
    public interface SettingsCallback {
    }

    /**
     * All three fragments share one tag, so each replace swaps out whichever fragment is shown.
     */
    private static final String FRAGMENT_TAG = "SETTING_FRAGMENT";

    /**
     * One instance lives as long as the activity and is given to every new SettingsFragment.
     */
    private final SettingsCallback settingsCallback = new SettingsCallback() {
    };

    private TextView titleView;
    /**
     * Positions 0, 1 and 2 are exactly the indexes showScreen takes, so reordering this array
     * changes which fragment each tab opens.
     */
    private TextView[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyLanguage(this);
        setContentView(R.layout.activity_main_home_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleView = findViewById(R.id.toolbar_title);

        tabs = new TextView[]{findViewById(R.id.tab_settings),
                findViewById(R.id.tab_videos), findViewById(R.id.tab_license)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        // Skipped on recreation, so the restored fragment is not replaced by a fresh settings
        // screen.
        if (savedInstanceState == null) {
            showScreen(0);
        }
    }

    @Override
    public void onClick(View view) {
        // Matches the tapped view by identity. A view that is not in the array does nothing.
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == view) {
                showScreen(i);
            }
        }
    }

    /**
     * 0 settings, 1 recordings, 2 licence. The chosen screen replaces the one shown.
     */
    private void showScreen(int index) {
        Fragment fragment;
        // Any index other than 1 or 2 builds the settings fragment. However, tabs[index] below
        // still needs the index to be 0 to 2.
        switch (index) {
            case 1:
                fragment = VideoListFragment.getInstance();
                break;
            case 2:
                fragment = LicenseFragment.newInstance();
                break;
            default:
                fragment = SettingsFragment.newInstance(settingsCallback);
                break;
        }
        // commit only schedules the transaction, so the new fragment appears after this method
        // returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
        // For example, tapping the recordings tab puts its label in the toolbar and leaves only
        // tabs[1] selected.
        titleView.setText(tabs[index].getText());
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the slide-out animation and consumes the key, so the default
        // handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on every resume, so the activity picks up the language setting as it stands at
        // that moment.
        UiUtils.applyLanguage(this);
    }
}
