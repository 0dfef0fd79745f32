/*
 * Edits a single measurement entry (a name and an amount) attached to a service position, stored
 * in the local table services_positions_measurements. onCreate reads the fragment arguments and,
 * when a row with the given row id exists, loads its position uid, amount and name. onCreateView
 * puts these into two text fields and links a floating microphone button to whichever field has
 * focus, so a speech recognition result can fill that field. onSave inserts a new row when the row
 * id is 0 and otherwise updates the existing row. onDelete removes the row. Both reuse the
 * database helper created in onCreate, so they depend on onCreate having run.
 */
package de.prilarex.kundendienst;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ServicesEditMeasurementsFragment extends Fragment {

    /**
     * Argument keys; the id is read as a long row id, and 0 marks a measurement that does not
     * exist yet.
     */
    private static final String ARG_PARAM1 = "id";
    private static final String ARG_PARAM2 = "voucherUid";
    private static final String ARG_PARAM3 = "voucherType";
    private static final String ARG_PARAM4 = "positionUid";
    private String mParam1;
    private String mParam2;
    private String cVoucherType = "";
    private String cVoucherUid = "";
    private String cPosUid = "";
    /**
     * Decides the save path: 0 leads to an insert in onSave, any other value to an update of that
     * row.
     */
    private Long nRowId;
    private String cName1;
    private String cAmount;
    EditText editTextName1;
    EditText editTextAmount;

    Tools tools = new Tools();
    private DbAdapter dbHelper;
    View view;

    private String clientNr;

    private OnServicesMeasurementsEditInteractionListener mListener;

    private SimpleCursorAdapter dataAdapterMeasurements;
    Cursor cursorMeasurements;
    private SimpleCursorAdapter dataAdapter;
    private Cursor cursorMeasurement;

    FloatingActionButton floatingMicrophone;
    private static final int SPEECH_REQUEST_CODE = 0;
    ImageButton buttonMicrophone;
    /**
     * The text field that currently has focus, set by the focus listeners and cleared when focus
     * leaves, so a speech result arriving while no field is focused is dropped.
     */
    EditText clickedEditText;

    public ServicesEditMeasurementsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getLong returns 0 for a missing key, which makes the fragment behave as a new
            // entry.
            nRowId = getArguments().getLong(ARG_PARAM1);
            cVoucherUid = getArguments().getString(ARG_PARAM2);
            cVoucherType = getArguments().getString(ARG_PARAM3);
            cPosUid = getArguments().getString(ARG_PARAM4);
        }

        clientNr = tools.getSettings("clientnr",getActivity());

        dbHelper = new DbAdapter(getActivity());
        dbHelper.open();

        String sQuery1 = "Select rowid as _id,* from services_positions_measurements where  rowid='" + nRowId.toString() + "'";
        cursorMeasurement = dbHelper.sqlquery(sQuery1);

        // When the row exists, its stored position uid replaces the one passed in the arguments.
        if (cursorMeasurement.getCount()>0) {
            cPosUid = cursorMeasurement.getString(cursorMeasurement.getColumnIndexOrThrow("posUid"));
            cAmount = cursorMeasurement.getString(cursorMeasurement.getColumnIndexOrThrow("amount"));
            cName1 = cursorMeasurement.getString(cursorMeasurement.getColumnIndexOrThrow("name"));
        }
        // The cursor and the connection are closed here, and onSave and onDelete reopen the same
        // helper later.
        cursorMeasurement.close();
        dbHelper.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Static marker in MainActivity recording which fragment is shown.
        MainActivity.currentFragment = "ServicesMeasurementsEditFragment";
        // Inflate the layout for this fragment
        view =  inflater.inflate(R.layout.fragment_services_measurements_edit, container, false);

        editTextName1 = view.findViewById(R.id.editTextMeasurementName);
        editTextName1.setText(cName1);
        // Shows the microphone while this field has focus and records it as the speech target, and
        // hides it again when focus moves away.
        editTextName1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (!hasFocus) {
                    floatingMicrophone.hide();
                    clickedEditText = null;
                } else {
                    floatingMicrophone.show();
                    clickedEditText = editTextName1;
                }
            }
        });

        editTextAmount = view.findViewById(R.id.editTextMeasurementAmount);
        editTextAmount.setText(cAmount);
        // Same focus handling as the name field, targeting the amount field.
        editTextAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (!hasFocus) {
                    floatingMicrophone.hide();
                    clickedEditText = null;
                } else {
                    floatingMicrophone.show();
                    clickedEditText = editTextAmount;
                }
            }
        });

        floatingMicrophone = view.findViewById(R.id.editServicePositionFloatingMic);
        // Stays hidden until one of the two fields gains focus.
        floatingMicrophone.hide();
        floatingMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Requests free-form recognition in the device's default language. Input ends
                // after 1000 ms of silence, and at least 1500 ms are recorded.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1500);

                // Starting the activity fails when no recognizer is installed, and the exception
                // message is then shown as a toast.
                try {
                    startActivityForResult(intent, SPEECH_REQUEST_CODE);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });


        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        Log.e("test", "inside onActivityForResult in child fragment. requestCode = " + requestCode + " resultCode = " + resultCode );

        // Only a successful result for the speech request is handled; the first entry of the
        // result list is taken as the recognized text.
        if (requestCode==SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            List<String> results=data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);
            Log.e("Aufgenommen", "spokenText = " + spokenText);

            if (clickedEditText!=null) {
                clickedEditText.setText(spokenText);
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener interface; otherwise attaching fails
            // with a ClassCastException.
            mListener = (OnServicesMeasurementsEditInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " must implement OnServicesPositionsEditInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void onSave() {

        String sQueryE = "";
        dbHelper.open();

        // nRowId is unboxed for the comparison. An insert stores the voucher and position links, a
        // fresh random UUID, the client number from the settings and the local time as lastedit.
        // Text from the user goes through sqlEscapeString, which quotes it and doubles inner
        // single quotes.
        if (nRowId==0) {
            sQueryE = "insert into services_positions_measurements (";
            sQueryE+="name,amount,";
            sQueryE+="voucherUid,voucherType,posUid,";
            sQueryE+= "uid,client,lastedit) VALUES (";

            sQueryE+= DatabaseUtils.sqlEscapeString(editTextName1.getText().toString());

            sQueryE+= "," + DatabaseUtils.sqlEscapeString(editTextAmount.getText().toString());

            sQueryE+= "," + DatabaseUtils.sqlEscapeString(cVoucherUid);
            sQueryE+= "," + DatabaseUtils.sqlEscapeString(cVoucherType);
            sQueryE+= "," + DatabaseUtils.sqlEscapeString(cPosUid);

            // Each insert gets a new uid, so saving twice with row id 0 produces two rows.
            sQueryE+=",'" + UUID.randomUUID().toString() + "'";
            sQueryE+=",'" + clientNr + "'";
            sQueryE+=",datetime('now','localtime'))";
        } else {
            // An update changes only the name, the amount and lastedit; the voucher, position, uid
            // and client columns keep their stored values.
            sQueryE="Update services_positions_measurements set ";

            sQueryE+= " name=" + DatabaseUtils.sqlEscapeString(editTextName1.getText().toString()) + ",";
            sQueryE+= " amount=" + DatabaseUtils.sqlEscapeString(editTextAmount.getText().toString())+",";

            sQueryE+=" lastedit=datetime('now','localtime')";
            sQueryE+= " where rowid='" + nRowId + "'";
        }

        // The statement is run through sqlquery, and the returned cursor is closed straight away
        // because the statement yields no rows to read.
        Cursor cursor = dbHelper.sqlquery(sQueryE);
        cursor.close();

        dbHelper.close();

        }



    public void onDelete() {
        String sQueryE = "";
        dbHelper.open();

        // Deletes by row id, the same key used for loading and updating.
        sQueryE="Delete from services_positions_measurements where rowid='" + nRowId + "'";
        Cursor cursor = dbHelper.sqlquery(sQueryE);
        cursor.close();

        dbHelper.close();
    }

    /**
     * Callback contract for the hosting activity, enforced when the fragment is attached.
     */
    public interface OnServicesMeasurementsEditInteractionListener {

        void onServiceEditInteraction();
    }
}
