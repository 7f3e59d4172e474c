/*
 * Edits the saved RTMP endpoint for the StreamService.AFREECATV slot. When the view is built, it
 * loads the tblCommonBroadcast row whose id is that constant's ordinal and fills the URL and key
 * fields. The continue button checks both fields, writes them back through BroadcastRepository,
 * stores the joined URL/key under the url_link preference and closes the host activity with result
 * code 1. The loaded ListItem is kept in a field, so onClick updates the same row id that
 * populateFields read.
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
import com.altetia.streamer.RtmpStreamer;

/**
 * 새로운 서버 추가하는 화면
 */

public class AfreecaSettingsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "com.altetia.mycasterpro.d.f";
    private ViewGroup rootView;
    private EditText streamKeyField;
    private EditText urlField;
    private Button continueButton;
    /**
     * Row read in populateFields before the view is returned, then changed and saved by onClick.
     */
    private ListItem broadcast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.setting_addafreeca, null);
        bindViews(rootView);
        populateFields();
        return rootView;
    }

    private void populateFields() {
        Log.d(TAG, "setData: ");
        BroadcastRepository repository = new BroadcastRepository(getActivity());
        // The row id is the enum ordinal as text. If no row exists, the repository returns an item
        // with only the id set, so both null checks below skip and the fields stay empty.
        broadcast = repository.getCommonBroadcast(String.valueOf(RtmpStreamer.StreamService.AFREECATV.ordinal()));

        if (broadcast.getUrlServer() != null) {
            Log.d(TAG, "setData: 1");
            urlField.setText(broadcast.getUrlServer());
        }
        // The stream key is shown in the edt_servername field, and onClick saves that field back
        // as the stream key.
        if (broadcast.getStreamKey() != null) {
            Log.d(TAG, "setData: 2");
            streamKeyField.setText(broadcast.getStreamKey());
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void bindViews(ViewGroup rootView) {
        urlField = rootView.findViewById(R.id.edt_url);
        streamKeyField = rootView.findViewById(R.id.edt_servername);
        continueButton = rootView.findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_continue) {
            String url = urlField.getEditableText().toString().trim();
            String streamKey = streamKeyField.getEditableText().toString().trim();
            if (url.isEmpty() || streamKey.isEmpty()) {
                Toast.makeText(getActivity(), "" + getResources().getString(R.string.addnewserverdatarequired), Toast.LENGTH_LONG).show();
            } else {
                // Both strings are non-empty here, so taking the last character cannot go out of
                // range.
                LogUtils.logDebug(TAG, "onClick: id: " + broadcast.getId() + ",last:" + url.substring(url.length() - 1));
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                broadcast.setUrlServer(url);
                broadcast.setStreamKey(streamKey);
                saveAndFinish(url + "/" + streamKey, broadcast);
            }
        }
    }

    private void saveAndFinish(String serverUrl, ListItem broadcast) {
        BroadcastRepository repository = new BroadcastRepository(getActivity());
        long result = repository.updateCommonBroadcast(broadcast);
        Log.d(TAG, "processData: " + result);
        // The repository returns 1 after an update, the insert's row id when no row matched, or -1
        // on a constraint failure. Only a positive result stores the link and closes; otherwise
        // the screen stays open with no message.
        if (result > 0) {
            PreferenceHelper.putString2("url_link", serverUrl);
            Intent intent = new Intent();
            getActivity().setResult(1, intent);
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
        }
    }
}
