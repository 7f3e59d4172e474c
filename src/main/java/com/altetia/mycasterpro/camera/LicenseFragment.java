/*
 * Lets the user unlock the licensed mode by entering a user name and license code. When the view
 * is built, it shows the device's Settings.Secure ANDROID_ID and refills both fields from the
 * license_code and license_username preferences. On continue, verifyLicense decrypts the code with
 * LicenseDecoder using a key made of a fixed prefix plus the user name. Only a result of 0
 * switches the preference flags, saves the entered values and closes the activity; every other
 * result shows an invalid-license toast.
 */
package com.altetia.mycasterpro.camera;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.youtube.LicenseDecoder;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;

import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LicenseFragment extends Fragment implements View.OnClickListener {
    private ViewGroup rootView;

    private TextView deviceIdView;
    private EditText licenseField;
    private EditText usernameField;
    private Button continueButton;
    private int retryCount = 0;

    /**
     * Compared with the last slash-separated segment of the decrypted code to select the dated
     * branch in verifyLicense; used only as an opaque string.
     */
    private final String expiringLicenseHash = "17158343aba9ee115fd94c477688671f";
    /**
     * A match here makes verifyLicense return 1.
     */
    private final String permanentLicenseHash = "e78b6e51fc8300ccc55fe0a3096428d6";
    private final String trialLicenseHash = "d14a1b1394376ac309fda20488e45fd3";

    public static LicenseFragment newInstance() {
        return new LicenseFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.setting_license, null);
        bindViews(rootView);
        loadSavedLicense();
        return rootView;
    }

    private void bindViews(ViewGroup rootView) {
        deviceIdView = (TextView) rootView.findViewById(R.id.tvDeviceID);
        licenseField = (EditText) rootView.findViewById(R.id.edtLicense);
        usernameField = (EditText) rootView.findViewById(R.id.edtUsername);
        continueButton = (Button) rootView.findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("AboutUsFragment", "onResume");
    }

    private void loadSavedLicense() {
        // Shown for display only; verifyLicense does not use it.
        deviceIdView.setText(getDeviceId());
        licenseField.setText(PreferenceHelper.getString2("license_code", ""));
        usernameField.setText(PreferenceHelper.getString2("license_username", ""));

        onLicenseChecked(20);
    }

    private String getDeviceId() {
        return Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_continue) {
            // Neither value is trimmed, so surrounding spaces change the decryption key or the
            // code and make the check fail.
            String username = usernameField.getEditableText().toString();
            String license = licenseField.getEditableText().toString();
            if (username.isEmpty() || license.isEmpty()) {
                Toast.makeText(getActivity(), "" + getString(R.string.datarequired), Toast.LENGTH_LONG).show();
            } else {
                int licenseState = verifyLicense(license, "examplecorp-partner/" + username);
                // Only result 0 is accepted here; 1, 2 and -1 all fall through to the
                // invalid-license toast.
                if (licenseState == 0) {
                    // These flags, plus the saved user name and code, are what loadSavedLicense
                    // reads back on the next visit.
                    PreferenceHelper.putBoolean2("mycaster_free", false);
                    PreferenceHelper.putBoolean2("license_mode", true);
                    PreferenceHelper.putString2("license_username", username);
                    PreferenceHelper.putString2("license_code", license);
                    Toast.makeText(getActivity(), "" + getString(R.string.congratfullhd), Toast.LENGTH_LONG).show();
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
                } else {
                    UiUtils.showColoredToast(getActivity(), getString(R.string.invalidlicense), Color.BLACK, 0);
                }
            }
        }
    }

    /**
     * Decrypts the license code for the specified user and checks its marker.
     *
     * @param licensecheck the license code entered by the user
     * @param user         the key built from the user name
     * @return 0 if valid until a future expiry date, 1 if permanent, 2 if expired or unrecognized, -1 on error
     */
    private int verifyLicense(String licensecheck, String user) {

        String start = null;
        try {
            // A GeneralSecurityException thrown by the decoder is caught below and ends in -1.
            start = LicenseDecoder.decrypt(user, licensecheck);
            // The decrypted text is read as slash-separated fields, with the marker last and, for
            // dated licenses, a yyyy-MM-dd date just before it. For example, "A/2030-01-31/M"
            // gives expDate "2030-01-31" when M is the dated marker.
            String[] starts = start.split("/");

            if (starts[starts.length - 1].equals(expiringLicenseHash)) {
                Calendar calendarNow = Calendar.getInstance();
                Calendar licenseExpired = Calendar.getInstance();
                calendarNow.setTime(new Date());

                String expDate = starts[starts.length - 2];

                // The date parses to local midnight in the default time zone, so a license dated
                // 2030-01-31 stops passing once the clock reaches 2030-01-31 00:00. An unparseable
                // date throws ParseException and returns -1.
                licenseExpired.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(expDate));
                if (licenseExpired.after(calendarNow)) {
                    // The expiry string is saved only on success, before onClick stores the rest
                    // of the license.
                    PreferenceHelper.putString2("license_time_expire", starts[starts.length - 2]);
                    return 0;
                } else {
                    return 2;
                }
            }
            if (starts[starts.length - 1].equals(permanentLicenseHash)) {
                return 1;
            }
            return 2;

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception; both branches return -1.
        if (start != null && start.equals(licensecheck)) return -1;
        else {
            return -1;
        }
    }

    void onLicenseChecked(int result) {

    }


}
