/*
 * Edits the URL and stream key stored for the StreamService.PANDORA slot of tblCommonBroadcast,
 * reusing the setting_addafreeca layout. populateFields loads the row into the two fields when the
 * view is built. The continue button checks that both are filled, strips one trailing slash, saves
 * them through BroadcastRepository, stores the joined URL/key under url_link and finishes the host
 * activity with result code 1.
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
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.streamer.RtmpStreamer;

public class PandoraSettingsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "com.altetia.mycasterpro.d.i";
    private ViewGroup rootView;
    private EditText streamKeyField;
    private EditText urlField;
    private Button continueButton;
    /**
     * Row read in populateFields and written back in onClick, which keeps the same id.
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
        BroadcastRepository repository = new BroadcastRepository(getActivity());
        // The id is the PANDORA ordinal as text. With no stored row, the item carries just that id
        // and the fields stay empty.
        broadcast = repository.getCommonBroadcast(String.valueOf(RtmpStreamer.StreamService.PANDORA.ordinal()));
        if (broadcast.getUrlServer() != null) {
            urlField.setText(broadcast.getUrlServer());
        }
        if (broadcast.getStreamKey() != null) {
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
            // Both values are trimmed first, so input of only spaces counts as missing and shows
            // the toast.
            if (url.isEmpty() || streamKey.isEmpty()) {
                Toast.makeText(getActivity(), "" + getResources().getString(R.string.addnewserverdatarequired), Toast.LENGTH_LONG).show();
            } else {
                // As on the Afreeca screen, a trailing slash is removed before the URL is joined
                // with the key.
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
        // Only a positive repository result, meaning an update or a successful insert, stores the
        // link and closes. A result of -1 leaves the screen open with no message.
        if (result > 0) {
            PreferenceHelper.putString2("url_link", serverUrl);
            Intent intent = new Intent();
            getActivity().setResult(1, intent);
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
        }
    }
}
