/*
 * Shows and saves the app settings: license, license password, cloud URL and a print option are
 * loaded from the settings into the views. Four switches mirror whether storage, call log, camera
 * and location permissions are granted, and switching one on asks MainActivity to request that
 * permission. Save writes the field values back to the settings, while Cancel writes nothing; both
 * close the keyboard, mark the login screen as current and call mainRefresh so the activity
 * rebuilds its main screen.
 */
package de.prilarex.kundendienst;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

public class MainActivitySettingsFragment extends Fragment {
    Tools tools = new Tools();
    private EditText editTextLicense;
    private EditText editTextLicensePasswort;
    private EditText editTextApiURL;
    private Switch switchExternalStorage;
    private Switch switchPhone;
    private Switch switchCamera;
    private Switch switchLocation;
    private Button buttonSave;
    private Button buttonCancel;
    private TextView textViewVersion;
    private TextView textViewClient;
    private Switch  switchPrintSettings_LimitLongtext;
    private final int overviewId=0;
    View view;
    private DbAdapter dbHelper;
    private SimpleCursorAdapter dataAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new DbAdapter(getActivity());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity.currentFragment = "MainActivitySettingsFragment";
        MainActivity.toolbarState = 9; // toolbar mit save und canceln
        ((MainActivity) getActivity()).toolBarRefresh();

        //get View
        view = inflater.inflate(R.layout.fragment_main_settings, container, false);
        editTextLicense         = (EditText)view.findViewById(R.id.editTextLicense);
        editTextLicensePasswort = (EditText)view.findViewById(R.id.editTextLicensePassword);
        buttonCancel            = view.findViewById(R.id.settingsButtonCancel);
        buttonSave              = view.findViewById(R.id.settingsButtonSave);
        //Load data
        dbHelper.open();

        editTextLicense.setText(tools.getSettings("license",getActivity()));
        editTextLicensePasswort.setText(tools.getSettings("licensePw",getActivity()));

        //load print settings
        switchPrintSettings_LimitLongtext = view.findViewById(R.id.switchPrintSettings_longtextLimitedTo3Lines);
        // Only the stored value "1" checks the switch; an empty or any other value leaves it off.
        switchPrintSettings_LimitLongtext.setChecked(   tools.getSettings("PrintSettings_LimitLongtext",getActivity()).equals("1"));

        //load switches (permissions)
        switchExternalStorage = view.findViewById(R.id.MainActivitySettingsSwitchExternalStorage);
        int permissionExternalStorage = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The switch shows the permission state at the time the view is built, not a stored
        // setting.
        switchExternalStorage.setChecked(permissionExternalStorage== PackageManager.PERMISSION_GRANTED);
        switchExternalStorage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only switching on triggers a request; switching off changes nothing about the
                // granted permission.
                if (isChecked){
                    MainActivity.verifyStoragePermissions(getActivity());
                }
            }
        });

        switchPhone = view.findViewById(R.id.MainActivitySettingsSwitchPhone);
        int permissionPhone = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG);
        switchPhone.setChecked(permissionPhone== PackageManager.PERMISSION_GRANTED);
        switchPhone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Same pattern as the storage switch, for reading the call log.
                    MainActivity.verifyCallLogPermissions(getActivity());
                }
            }
        });

        switchCamera = view.findViewById(R.id.MainActivitySettingsSwitchCamera);
        int permissionCamera = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        switchCamera.setChecked(permissionCamera== PackageManager.PERMISSION_GRANTED);
        switchCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Same pattern, for the camera.
                    MainActivity.verifyCameraPermissions(getActivity());
                }
            }
        });

        switchLocation = view.findViewById(R.id.MainActivitySettingsSwitchLocation);
        int permissionLocation = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        switchLocation.setChecked(permissionLocation== PackageManager.PERMISSION_GRANTED);
        switchLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Same pattern, for fine location.
                    MainActivity.verifyLocationPermissions(getActivity());
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                // Marking the login fragment as current before mainRefresh makes the activity
                // return to the login screen.
                MainActivity.currentFragment = "MainActivityLoginFragment";
                //refresh the main screen
                ((MainActivity) getActivity()).mainRefresh();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //update all settings

                tools.updateSettings("license", editTextLicense.getText().toString(),getActivity());
                // Field contents are stored as typed, including empty strings.
                tools.updateSettings("licensePw", editTextLicensePasswort.getText().toString(),getActivity());

                //cloudURL
                tools.updateSettings("cloudURL", editTextApiURL.getText().toString(),getActivity());

                //update printsettings
                tools.updateSettings("PrintSettings_LimitLongtext", editTextApiURL.getText().toString(),getActivity());
                // Stores "1" or "0", the same values that onCreateView compares with equals("1")
                // when it restores the switch.
                tools.updateSettings("PrintSettings_LimitLongtext", switchPrintSettings_LimitLongtext.isChecked()? "1" : "0",getActivity());
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                // Same return path as Cancel, after the settings above have been written.
                MainActivity.currentFragment = "MainActivityLoginFragment";
                //refresh the main screen
                ((MainActivity) getActivity()).mainRefresh();
            }
        });

        // Looked up after the save listener is registered; the listener only reads it on a click,
        // which happens after onCreateView has returned.
        editTextApiURL = view.findViewById(R.id.editTextApiURL);
        editTextApiURL.setText(tools.getSettings("cloudURL",getContext()));

        dbHelper.close();
        return view;
    }
}
