/*
 * Edits a generic RTMP server entry in tblCommonBroadcast, identified by the id passed to
 * newInstance. The row is read into the URL, stream key, user name and password fields. The
 * continue button requires URL and key, trims all four, saves them through BroadcastRepository,
 * stores url/key under url_link and closes the host activity with result code 1. The ListItem read
 * in populateFields is the one updated, so its id decides which row is written or, if absent,
 * inserted.
 */
package com.altetia.mycasterpro.camera;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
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

/**
 * 새로운 서버 추가하는 화면
 */

public class NewServerFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "com.altetia.mycasterpro.d.h";
    /**
     * Argument key under which newInstance stores the row id; onCreateView reads it back.
     */
    public static String ARG_ID = "id";
    private ViewGroup rootView;
    private EditText streamKeyField;
    private EditText urlField;
    private EditText usernameField;
    private EditText passwordField;
    private Button continueButton;
    private ListItem broadcast;
    private String broadcastId;

    /**
     * Use this factory rather than the plain constructor: onCreateView calls getArguments() and
     * needs the bundle set here.
     */
    public static NewServerFragment newInstance(String id) {
        NewServerFragment fragment = new NewServerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.setting_add_newserver, null);
        bindViews(rootView);
        // The id must be a numeric string, since the repository converts it with Integer.valueOf
        // before querying.
        broadcastId = getArguments().getString(ARG_ID);
        populateFields();
        return rootView;
    }

    private void populateFields() {
        Log.d(TAG, "setData: ");
        BroadcastRepository repository = new BroadcastRepository(getActivity());
        broadcast = repository.getCommonBroadcast(broadcastId);

        if (broadcast.getUrlServer() != null) {
            Log.d(TAG, "setData: 1");
            urlField.setText(broadcast.getUrlServer());
        }

        // User name and password are filled only when a stream key is stored, so a row with
        // credentials but no key shows them blank.
        if (broadcast.getStreamKey() != null) {
            Log.d(TAG, "setData: 2");
            streamKeyField.setText(broadcast.getStreamKey());
            usernameField.setText(broadcast.getUsername());
            passwordField.setText(broadcast.getPassword());
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void bindViews(ViewGroup rootView) {
        urlField = rootView.findViewById(R.id.edt_url);
        streamKeyField = rootView.findViewById(R.id.edt_servername);
        usernameField = rootView.findViewById(R.id.edt_username);
        passwordField = rootView.findViewById(R.id.edt_password);
        continueButton = rootView.findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_continue) {
            String url = urlField.getEditableText().toString().trim();
            String streamKey = streamKeyField.getEditableText().toString().trim();
            // User name and password are optional and are saved even when empty.
            String username = usernameField.getEditableText().toString().trim();
            String password = passwordField.getEditableText().toString().trim();
            if (url.isEmpty() || streamKey.isEmpty()) {
                Toast.makeText(getActivity(), "" + getResources().getString(R.string.addnewserverdatarequired), Toast.LENGTH_LONG).show();
            } else {
                LogUtils.logDebug(TAG, "onClick: id: " + broadcast.getId() + ",last:" + url.substring(url.length() - 1));
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                broadcast.setUrlServer(url);
                broadcast.setStreamKey(streamKey);
                broadcast.setUsername(username);
                broadcast.setPassword(password);
                Log.d(TAG, "onClick: id: " + broadcast.getId());
                saveAndFinish(url + "/" + streamKey, broadcast);
            }
        }
    }

    private void saveAndFinish(String serverUrl, ListItem broadcast) {
        BroadcastRepository repository = new BroadcastRepository(getActivity());
        long result = repository.updateCommonBroadcast(broadcast);
        Log.d(TAG, "processData: " + result);
        // Nothing happens on a non-positive result. That occurs when the update matched no row and
        // the insert hit a constraint, such as the unique name.
        if (result > 0) {
            PreferenceHelper.putString2("url_link", serverUrl);
            Intent intent = new Intent();
            getActivity().setResult(1, intent);
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
        }
    }
}
