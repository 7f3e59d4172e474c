/*
 * Shows a web page in an embedded view, with a button that opens the server destination form for
 * the PANDORA service. When the form answers 1, the service's ordinal is stored as ID_SELECTION,
 * this screen returns 1 to its caller and closes. Back walks the page history first and closes the
 * screen only when no history is left.
 */
package com.altetia.mycaster.free.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.altetia.streamer.RtmpStreamer;

/**
 * Pandora's page, opened by Home's Pandora tile (request 11). The button under it opens the
 * Pandora destination form; once that saves, Pandora becomes the selected service
 * (ID_SELECTION), which Home reads back when this screen closes.
 */
public class WebviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The request code for the destination form; onActivityResult reacts to this code only.
     */
    private static final int REQUEST_DESTINATION = 10;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyLanguage(this);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The page address comes from a string resource rather than from code.
        webView.loadUrl(UiUtils.getString3(R.string.pandora_url, this));

        findViewById(R.id.btn_set_destination).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this, SettingServerDestionationActivity.class);
        // The service is passed as its enum ordinal, the same number later stored as ID_SELECTION.
        // Reordering StreamService would change both.
        intent.putExtra(SettingServerDestionationActivity.serverCodeExtra, RtmpStreamer.StreamService.PANDORA.ordinal());
        startActivityForResult(intent, REQUEST_DESTINATION);
        // The form slides in from the right; every close here uses the mirror animations.
        overridePendingTransition(R.anim.transition_right_to_left, R.anim.transition_right_to_left_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The destination form returns 1 only after it saved.
        if (requestCode == REQUEST_DESTINATION && resultCode == 1) {
            // Any other result, such as leaving the form with back, keeps this page open. On
            // success the ordinal is stored, not the enum name.
            PreferenceHelper.putInt2("ID_SELECTION", RtmpStreamer.StreamService.PANDORA.ordinal());
            // The caller gets only result 1 with an empty Intent; the chosen service travels
            // through the preference.
            setResult(1, new Intent());
            finish();
            overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For example, after following two links, two back presses return to the first page
            // and a third closes the screen.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
                overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
