/*
 * Loads the shared broadcast record for the Ustream service into a URL field and a stream key
 * field. On the continue button it checks both fields, strips one trailing slash from the URL and
 * writes them back. The server field carries the record from loadServer to onClick, so onClick
 * depends on onCreateView having run first. The record keeps the URL and key apart, while
 * preferences get them joined by a slash.
 */
package com.altetia.mycasterpro.camera;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.database.BroadcastRepository;
import com.altetia.mycasterpro.model.ListItem;
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.streamer.RtmpStreamer;

/**
 * Edits the one shared Ustream broadcast record: its server URL and stream key. Saving writes the
 * joined link to preferences and finishes the activity with result code 1.
 */
public class UstreamSettingsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "com.altetia.mycasterpro.d.j";
    private ViewGroup rootView;
    private EditText urlEdit;
    private EditText streamKeyEdit;
    private Button continueButton;
    /**
     * The record read in loadServer; onClick changes its URL and key in place and hands this same
     * object to the repository.
     */
    private ListItem server;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.setting_addustream, null);
        // Binding has to come first, since loadServer writes into the edit fields it looks up.
        bindViews(rootView);

        loadServer();

        return rootView;
    }

    private void loadServer() {

        BroadcastRepository menuRepo = new BroadcastRepository(getActivity());
        // The record is looked up by the service enum position turned into a decimal string; a
        // null URL or key leaves its field as inflated.
        server = menuRepo.getCommonBroadcast(String.valueOf(RtmpStreamer.StreamService.USTREAM.ordinal()));
        if (server.getUrlServer() != null) {
            urlEdit.setText(server.getUrlServer());
        }
        if (server.getStreamKey() != null) {
            streamKeyEdit.setText(server.getStreamKey());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void bindViews(ViewGroup rootView) {
        urlEdit = rootView.findViewById(R.id.edt_url);
        streamKeyEdit = rootView.findViewById(R.id.edt_servername);
        continueButton = rootView.findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_continue) {
            String url = urlEdit.getEditableText().toString().trim();
            String key = streamKeyEdit.getEditableText().toString().trim();
            // Values are trimmed first, so whitespace alone counts as empty; then a toast is shown
            // and nothing is saved.
            if (url.isEmpty() || key.isEmpty()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.addnewserverdatarequired), Toast.LENGTH_LONG).show();
            } else {
                String urlTemp = url;
                // The URL is non-empty here, so taking its last character stays in range.
                LogUtils.logDebug(TAG, "onClick: id: " + server.getId() + ",last:" + url.substring(url.length() - 1));
                if (url.endsWith("/")) {
                    urlTemp = url.substring(0, url.length() - 1);
                }
                server.setUrlServer(urlTemp);
                server.setStreamKey(key);
                saveAndFinish(urlTemp + "/" + key, server);
            }
        }
    }

    private void saveAndFinish(String urlTemp, ListItem server) {
        BroadcastRepository menuRepo = new BroadcastRepository(getActivity());
        // Preferences and the result are written only when the update touches at least one row;
        // otherwise the screen stays open with no message.
        long row = menuRepo.updateCommonBroadcast(server);
        if (row > 0) {
            PreferenceHelper.putString2("url_link", urlTemp);
            Intent mIntent = new Intent();
            getActivity().setResult(1, mIntent);
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
        }
    }
}
