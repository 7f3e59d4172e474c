/*
 * Loads the shared broadcast record for the Wowza service into fields for URL, stream key, user
 * name and password. On the continue button it writes them back to the record and to preferences,
 * then finishes with result code 1. Only the URL and stream key are required; the credentials are
 * trimmed and saved as typed, even when empty. Views are bound before loadServer fills them, and
 * onClick relies on the record read there.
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
 * Same flow as the Ustream screen for the Wowza record, which also keeps a user name and password.
 */
public class WowzaSettingsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "com.altetia.mycasterpro.d.k";
    private ViewGroup rootView;
    private EditText urlEdit;
    private EditText streamKeyEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button continueButton;
    /**
     * Filled by loadServer and changed in place by onClick before being passed to the repository.
     */
    private ListItem server;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.setting_addwowza, null);
        bindViews(rootView);

        loadServer();

        return rootView;
    }

    private void loadServer() {

        BroadcastRepository menuRepo = new BroadcastRepository(getActivity());
        // Looked up by the service enum position as a decimal string.
        server = menuRepo.getCommonBroadcast(String.valueOf(RtmpStreamer.StreamService.WOWZA.ordinal()));
        if (server.getUrlServer() != null) {
            urlEdit.setText(server.getUrlServer());
        }
        if (server.getStreamKey() != null) {
            // User name and password are restored only inside this check, so a record with no
            // stream key shows empty credential fields even if it holds credentials.
            streamKeyEdit.setText(server.getStreamKey());
            usernameEdit.setText(server.getUsername());
            passwordEdit.setText(server.getPassword());
        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void bindViews(ViewGroup rootView) {
        urlEdit = rootView.findViewById(R.id.edt_url);
        streamKeyEdit = rootView.findViewById(R.id.edt_servername);
        usernameEdit = rootView.findViewById(R.id.edt_username);
        passwordEdit = rootView.findViewById(R.id.edt_password);
        continueButton = rootView.findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_continue) {
            String url = urlEdit.getEditableText().toString().trim();
            String key = streamKeyEdit.getEditableText().toString().trim();
            // This holds the user name text.
            String desc = usernameEdit.getEditableText().toString().trim();
            String passwd = passwordEdit.getEditableText().toString().trim();
            if (url.isEmpty() || key.isEmpty()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.addnewserverdatarequired), Toast.LENGTH_LONG).show();
            } else {
                String urlTemp = url;
                LogUtils.logDebug(TAG, "onClick: id: " + server.getId() + ",last:" + url.substring(url.length() - 1));
                if (url.endsWith("/")) {
                    urlTemp = url.substring(0, url.length() - 1);
                }
                server.setUrlServer(urlTemp);
                server.setStreamKey(key);
                server.setUsername(desc);
                server.setPassword(passwd);
                saveAndFinish(urlTemp + "/" + key, server);
            }

        }
    }

    private void saveAndFinish(String urlTemp, ListItem server) {
        BroadcastRepository menuRepo = new BroadcastRepository(getActivity());
        long row = menuRepo.updateCommonBroadcast(server);
        // All three preferences and the result are written only when the update changes at least
        // one row; otherwise the screen stays open with no message.
        if (row > 0) {
            PreferenceHelper.putString2("url_link", urlTemp);
            // The credentials are read back from the record onClick just filled, so they match
            // what was typed after trimming.
            PreferenceHelper.putString2("user_name", server.getUsername());
            PreferenceHelper.putString2("user_password", server.getPassword());
            Intent mIntent = new Intent();
            getActivity().setResult(1, mIntent);
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
        }
    }
}
