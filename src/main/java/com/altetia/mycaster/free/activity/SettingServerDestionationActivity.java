/*
 * This screen shows the settings for one streaming destination, chosen by the ordinal that the
 * caller passes in the "server.code" extra. The destination's fragment is placed in
 * fragment_container, and its name is written to the toolbar title view. Both the back key and the
 * toolbar home item finish with RESULT_CANCELED and play the same slide-out animation. The
 * language is applied again in onResume, so a change made elsewhere takes effect when the user
 * returns.
 */
package com.altetia.mycaster.free.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.camera.AfreecaSettingsFragment;
import com.altetia.mycasterpro.camera.FacebookSettingsFragment;
import com.altetia.mycasterpro.camera.NewServerFragment;
import com.altetia.mycasterpro.camera.PandoraSettingsFragment;
import com.altetia.mycasterpro.camera.UstreamSettingsFragment;
import com.altetia.mycasterpro.camera.WowzaSettingsFragment;
import com.altetia.mycasterpro.util.UiUtils;
import com.altetia.streamer.RtmpStreamer;

public class SettingServerDestionationActivity extends AppCompatActivity
{
    /**
     * The extra holds the ordinal of a RtmpStreamer.StreamService constant, so sender and receiver
     * depend on the enum keeping its declaration order.
     */
    public static String serverCodeExtra = "server.code";

    private Toolbar toolbar;
    private RtmpStreamer.StreamService destination;
    private int pendingIndex = -1;
    private static String TAG = SettingServerDestionationActivity.class.getSimpleName();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UiUtils.applyLanguage(this);

        setContentView(R.layout.activity_main2);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // The up arrow is hidden, but onOptionsItemSelected still handles android.R.id.home if it
        // is triggered.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        readDestinationFromIntent();

        showDestinationFragment();
    }

    private void readDestinationFromIntent()
    {
        // Without the extra, the code is 0 and the first enum constant is used. A code outside the
        // enum's range throws ArrayIndexOutOfBoundsException in the next line.
        int code = getIntent().getIntExtra(serverCodeExtra,0);

        destination =  RtmpStreamer.StreamService.values()[code];
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // An empty Intent is returned as the result data, so the caller sees a cancel with no
            // extras.
            setResult(RESULT_CANCELED, new Intent());
            finish();
            // Called after finish, this replaces the default exit animation with the left-to-right
            // slide.
            overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                setResult(RESULT_CANCELED, new Intent());
                finish();
                overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        UiUtils.applyLanguage(this);
    }

    private void showDestinationFragment()
    {
        // The action bar title is fixed. The destination's name goes to the separate toolbar_title
        // view below.
        getSupportActionBar().setTitle("TEST");

        TextView textView = findViewById(R.id.toolbar_title);

        // Window.setStatusBarColor exists only from API 21.
        getWindow().setStatusBarColor(UiUtils.getColor(R.color.black,this));

        // Each destination adds its own fragment under the tag "FRAGMENT". A constant with no case
        // shows an empty container. A recreated screen keeps the fragment the system restored.
        boolean restored = getSupportFragmentManager().findFragmentByTag("FRAGMENT") != null;
        switch (destination)
        {
            case AFREECATV:
                textView.setText("AFREECA");
                AfreecaSettingsFragment afreecaFragment = new AfreecaSettingsFragment();
                // The fragment object is created even when one was restored, but it is added only
                // on a first start, which avoids stacking two fragments in the container.
                if (!restored) getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, afreecaFragment, "FRAGMENT").commit();
                break;
            case USTREAM:
                textView.setText("USTREAM");
                UstreamSettingsFragment ustreamFragment = new UstreamSettingsFragment();
                if (!restored) getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, ustreamFragment, "FRAGMENT").commit();
                break;
            case WOWZA:
                textView.setText("WOWZA");
                WowzaSettingsFragment wowzaFragment = new WowzaSettingsFragment();
                if (!restored) getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, wowzaFragment, "FRAGMENT").commit();
                break;
            case FACEBOOK:
                textView.setText("FACEBOOK");
                FacebookSettingsFragment facebookFragment = new FacebookSettingsFragment();
                if (!restored) getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, facebookFragment, "FRAGMENT").commit();
                break;
            case PANDORA:
                textView.setText("PANDORA");
                PandoraSettingsFragment pandoraFragment = new PandoraSettingsFragment();
                if (!restored) getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, pandoraFragment, "FRAGMENT").commit();
                break;
            case RTMP:
                textView.setText("RTMP");
                // RTMP and RTSP share NewServerFragment and differ only in the argument, which is
                // the constant's ordinal written as a decimal string.
                NewServerFragment rtmpFragment = NewServerFragment.newInstance(String.valueOf(RtmpStreamer.StreamService.RTMP.ordinal()));
                if (!restored) getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, rtmpFragment, "FRAGMENT").commit();
                break;
            case RTSP:
                textView.setText("RTSP");
                NewServerFragment rtspFragment = NewServerFragment.newInstance(String.valueOf(RtmpStreamer.StreamService.RTSP.ordinal()));
                if (!restored) getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,rtspFragment,"FRAGMENT").commit();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
