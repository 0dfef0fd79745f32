/*
 * Loads one memo row of the current client, lets the user edit it through autocomplete fields,
 * date and time pickers and voice input, and writes it back or turns it into a service. onCreate
 * reads the row into string fields. onCreateView fills the views from those fields and wires
 * listeners that keep the customer, employer and location numbers in step with dropdown choices.
 * onSave copies the views back into the fields before it updates the memo. ShowListReturn with
 * "voucher_token" saves first, then inserts a service and an employer link, marks the memo done
 * and leaves the screen. The focus listeners set clickedEditText, which tells onActivityResult
 * which field gets the recognized speech.
 */
package de.prilarex.kundendienst;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Fragment zum Bearbeiten einer Anmerkung (memo) und zum Anlegen eines Einsatzes daraus.
 */
public class MemosEditFragment extends Fragment {
    /**
     * Helper that reads settings such as "clientnr" and "currentUser" and answers the rights check
     * that decides whether the create-service button is shown.
     */
    Tools tools = new Tools();
    /**
     * Argument key under which the caller passes the rowid of the memo; onCreate reads it as a
     * long.
     */
    private static final String ARG_PARAM1 = "id";
    FloatingActionButton floatingMicrophone;

    /**
     * The memo row loaded in onCreate; its columns fill the c-prefixed string fields.
     */
    private Cursor cursor;
    /**
     * Rowid of the memo being edited, used to load it in onCreate and to delete it in onDelete; it
     * stays null when no arguments bundle is passed.
     */
    private Long nRowId;
    /**
     * setCurrentDateOnView and both Extract helpers write these as a side effect on every parse,
     * so they hold the last value parsed, not the picked date. After a successful parse month is
     * 1-based; after a failed parse it is copied straight from Calendar.MONTH.
     */
    private int year, month, day;
    /**
     * The Cnr fields hold the numbers of rows chosen in the dropdowns, and the item-click
     * listeners reset them. clientNr and cClientNr both come from the "clientnr" setting, read in
     * onCreate and onCreateView. cUid is the memo key used by the UPDATE statements.
     */
    private String cContactName, cCustomer, cCustomerCnr, cEmployerName, cEmployerCnr, cNotes, cLocationCnr, cLocation, cCustomerAddress, clientNr, cUid, cClientNr;
    /**
     * cDate holds yyyy-MM-dd. cTime1 and cTime2 start as the full "yyyy-MM-dd HH:mm" values stored
     * in the memo, and after updateTime they hold only "HH:mm". That short form is what onSave and
     * the service insert expect when they put cDate in front.
     */
    String cTelephone, cDateCreation, cDate, cTime1, cTime2, cJobCnr, cJob;

    EditText txtNotes;
    AutoCompleteTextView txtName, txtCustomer, txtEmployer, txtLocation, txtJob;

    /**
     * The focused field among those that take speech input, or null when none has focus; a speech
     * result that arrives while it is null is dropped.
     */
    EditText txtTelephone, clickedEditText;
    Cursor cursorEmployers;
    SignaturePad signaturePad;
    Button buttonNewVoucher;

    private DbAdapter dbHelper;

    OnMemosEditInteractionListener mListener;
    private String mParam2;
    private String mParam1;
    private Cursor cursorMedia;
    private SimpleCursorAdapter dataAdapter;
    TextView textViewEditCustomer, textViewEditLocation;


    Button txtDate, txtTime1, txtTime2;

    /**
     * onActivityResult matches this code to pick out results of the speech intent.
     */
    private static final int SPEECH_REQUEST_CODE = 0;

    public MemosEditFragment() {
        // Required empty public constructor
    }

/**
 * Taken once, when the fragment object is created. The date and time pickers open at this moment,
 * not at the values shown on their buttons.
 */
Calendar cal = Calendar.getInstance();
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    private TimePickerDialog.OnTimeSetListener mTime1SetListener,mTime2SetListener;
    View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getLong returns 0 when the key is missing from the bundle.
            nRowId = getArguments().getLong(ARG_PARAM1);
        }
        clientNr= tools.getSettings("clientnr", getActivity());

        dbHelper = new DbAdapter(getActivity());
        dbHelper.open();

        // Loads the memo by rowid and restricts it to the current client; the getString calls
        // below read this row.
        cursor = dbHelper.sqlquery("Select rowid as _id,* from memos where client=" + sqlQuote(clientNr) + " and rowid='"+nRowId.toString()+"'");

        // uid is the key that onSave and ShowListReturn use in their UPDATE statements.
        cUid = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
        dbHelper.close();

        cEmployerName = cursor.getString(cursor.getColumnIndexOrThrow("employer"));
        if (cEmployerName.length() == 0) cEmployerName = "";
        cEmployerCnr =cursor.getString(cursor.getColumnIndexOrThrow("employerCnr"));

        cCustomerCnr = cursor.getString(cursor.getColumnIndexOrThrow("customerCnr"));
        // An empty customer stays empty; the field then shows its prompt text as a hint.
        cCustomer = cursor.getString(cursor.getColumnIndexOrThrow("customer"));

        cContactName = cursor.getString(cursor.getColumnIndexOrThrow("contactName"));
        // Both "kein" and an empty value count as no contact and show the prompt text as a hint.
        if (cContactName.equals("kein")||cContactName.length() == 0)  cContactName = "";

        cLocationCnr = cursor.getString(cursor.getColumnIndexOrThrow("locationCnr"));
        cLocation = cursor.getString(cursor.getColumnIndexOrThrow("location"));

        cDateCreation = cursor.getString(cursor.getColumnIndexOrThrow("date"));
        // The memo has no separate column for the visit date, so the date part is taken from
        // time1. If time1 does not parse as "yyyy-MM-dd HH:mm", today's date is used.
        cDate = ExtractDateFromDatetime(cursor.getString(cursor.getColumnIndexOrThrow("time1")));
        cTime1 = cursor.getString(cursor.getColumnIndexOrThrow("time1"));
        cTime2 = cursor.getString(cursor.getColumnIndexOrThrow("time2"));

        cTelephone = cursor.getString(cursor.getColumnIndexOrThrow("telephone"));

        cJob = cursor.getString(cursor.getColumnIndexOrThrow("job"));
        cJobCnr= cursor.getString(cursor.getColumnIndexOrThrow("jobCnr"));

        cNotes = cursor.getString(cursor.getColumnIndexOrThrow("jobNotes"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cClientNr= tools.getSettings("clientnr", getActivity());

        // Sets the toolbar mode and the current-fragment name in the activity before the toolbar
        // is redrawn.
        MainActivity.toolbarState = 6;
        ((MainActivity) getActivity()).toolBarRefresh();
        //mainactivity setzen
        MainActivity.currentFragment = "MemosEditFragment";
        Bundle bundle = getArguments();
        if (bundle != null) {
            // When the arguments carry a list result, it is handled here, before the layout is
            // inflated.
            if (bundle.containsKey("ListReturn") && bundle.containsKey("ListRowId")) {
                ShowListReturn(bundle.getString("ListReturn"),bundle.getLong("ListRowId"));
            }
        }

        view = inflater.inflate(R.layout.fragment_memos_edit, container, false);

        txtName = view.findViewById(R.id.memosEditText_Name);
        txtName.setText(cContactName);
        dbHelper.open();
        // Every contact name of the client feeds the contact autocomplete. Picking one only sets
        // the text; no contact number is kept.
        Cursor cursorContacts = dbHelper.sqlquery("Select * from contacts where  client=" + sqlQuote(clientNr) + "  order by name asc");
        ArrayList<String> lineList = new ArrayList<String>();
        cursorContacts.moveToPosition(-1);
        while (cursorContacts.moveToNext()) {

            lineList.add(cursorContacts.getString(cursorContacts.getColumnIndex("name")));
        }
        cursorContacts.close();
        dbHelper.close();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, lineList);
        txtName.setAdapter(adapter);
        // Every text field below uses this pattern. Gaining focus shows the keyboard and the
        // microphone button and makes the field the speech target; losing focus undoes all three.
        txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (hasFocus == false) {
                    imm.hideSoftInputFromWindow(txtName.getWindowToken(), 0);
                    floatingMicrophone.hide();
                    clickedEditText = null;

                } else {
                    imm.showSoftInput(txtName, InputMethodManager.SHOW_IMPLICIT);
                    floatingMicrophone.show();
                    clickedEditText = txtName;
                }
            }

        });

        txtCustomer = view.findViewById(R.id.memosEditText_Customer);
        txtCustomer.setText(cCustomer);
        // Places the text cursor after the loaded text.
        txtCustomer.setSelection(txtCustomer.getText().length(), txtCustomer.getText().length());
        dbHelper.open();
        Cursor cursorCustomers = dbHelper.sqlquery("Select * from customers where client=" + sqlQuote(clientNr) + "  order by name asc");
        dbHelper.close();
        lineList = new ArrayList<String>();
        cursorCustomers.moveToPosition(-1);

        while (cursorCustomers.moveToNext()) {
            lineList.add(cursorCustomers.getString(cursorCustomers.getColumnIndex("name")));
        }
        cursorCustomers.close();
        final ArrayAdapter<String> adapterCustomer = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, lineList);
        txtCustomer.setAdapter(adapterCustomer);

        txtCustomer.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View vi, int i, KeyEvent keyEvent) {
                // Returning false leaves every key to the view's normal handling.
                return false;
            }
        });
        txtCustomer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus == false) {
                    imm.hideSoftInputFromWindow(txtCustomer.getWindowToken(), 0);
                    floatingMicrophone.hide();
                    clickedEditText = null;

                } else {
                    imm.showSoftInput(txtCustomer, InputMethodManager.SHOW_IMPLICIT);
                    floatingMicrophone.show();
                    clickedEditText = txtCustomer;
                }
            }
        });
        txtCustomer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View vieww, int position, long id)
            {
                // holt den ausgewählten Wert (Name der Kundschaft)
                String selectedvalue =(String)parent.getItemAtPosition(position);
                dbHelper.open();
                // Looks up the customer by its exact name, escaped as a quoted SQL literal. Typing
                // a name without picking it from the list leaves cCustomerCnr unchanged.
                Cursor cursor = dbHelper.sqlquery("Select * from customers where client=" + sqlQuote(clientNr) + " and  name="+DatabaseUtils.sqlEscapeString(selectedvalue));
                dbHelper.close();
                // Cleared first, so a picked name with no matching row leaves no old number
                // behind.
                cCustomerCnr="";
                if (cursor.getCount()>0)
                {
                    cCustomerCnr=cursor.getString(cursor.getColumnIndex("cnr"));
                }
                cursor.close();
            }

        });


        txtTelephone = view.findViewById(R.id.memosEditText_Telephone);
        txtTelephone.setText(cTelephone);
        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG);
        txtTelephone.setSelection(txtTelephone.getText().length(), txtTelephone.getText().length());
        txtTelephone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (hasFocus == false) {
                    imm.hideSoftInputFromWindow(txtTelephone.getWindowToken(), 0);
                    floatingMicrophone.hide();
                    clickedEditText = null;

                } else {
                    imm.showSoftInput(txtTelephone, InputMethodManager.SHOW_IMPLICIT);
                    floatingMicrophone.show();
                    clickedEditText = txtTelephone;
                }
            }

        });


        txtNotes = view.findViewById(R.id.memosEditText_Notes);
        txtNotes.setText(cNotes);
        txtNotes.setSelection(txtNotes.getText().length(), txtNotes.getText().length());
        txtNotes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (hasFocus == false) {
                    imm.hideSoftInputFromWindow(txtNotes.getWindowToken(), 0);
                    floatingMicrophone.hide();
                    clickedEditText = null;

                } else {
                    imm.showSoftInput(txtNotes, InputMethodManager.SHOW_IMPLICIT);
                    floatingMicrophone.show();
                    clickedEditText = txtNotes;
                }
            }

        });


        txtDate = view.findViewById(R.id.memosEditText_Date);
        // Shows cDate on the button as dd.MM.yyyy.
        setCurrentDateOnView(cDate, txtDate);//only the date yyyy-mm-dd
        txtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final int mYear, mMonth, mDay ;
                mYear = cal.get(Calendar.YEAR);
                mMonth = cal.get(Calendar.MONTH);
                mDay = cal.get(Calendar.DAY_OF_MONTH);

                // Opens a Holo-style picker with a transparent window background. mDateSetListener
                // is assigned below, before any click can reach this handler.
                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(),android.R.style.Theme_Holo_Dialog_MinWidth , mDateSetListener, mYear, mMonth, mDay);
                mDatePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mDatePicker.show();
            }
        });
        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are 0-based. Example: month 2 and day 5 put "05.03." plus the
                // year on the button, and year + "-03-05" in cDate.
                month = month + 1;
                txtDate.setText(String.format("%02d.%02d", day,  month) + "." + year);
                cDate = year + "-" + String.format("%02d-%02d",   month,day);
            }
        };
        txtTime1 = view.findViewById(R.id.memosEditText_Time1);
        // Shows only the HH:mm part of the stored datetime; a value that does not parse shows
        // "00:00".
        txtTime1.setText(ExtractTimeFromDatetime(cTime1)); // only time
        txtTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The picker is in 24-hour mode.
                TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), mTime1SetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                mTimePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mTimePicker.show();

            }
        });
        mTime1SetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Pads both parts to two digits, so hour 9 and minute 5 give "09:05". Only the
                // button text changes; updateTime later reads cTime1 from it.
                String time = String.format("%02d:%02d", hour, minute);

                txtTime1.setText(time);
            }
        };

        txtTime2 = view.findViewById(R.id.memosEditText_Time2);
        txtTime2.setText(ExtractTimeFromDatetime(cTime2)); // only time
        txtTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), mTime2SetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                mTimePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mTimePicker.show();

            }
        });
        mTime2SetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Same as the first time: cTime2 is picked up from this text in updateTime.
                String time = String.format("%02d:%02d", hour, minute);
                txtTime2.setText(time);
            }
        };


        txtEmployer = view.findViewById(R.id.memosEditText_Employer);
        txtEmployer.setText(cEmployerName);
        txtEmployer.setSelection(txtEmployer.getText().length(), txtEmployer.getText().length());

        dbHelper.open();
        // Every employer name of the client becomes a suggestion for the employer field.
        Cursor cursorEmployers = dbHelper.sqlquery("Select * from Employers where client=" + sqlQuote(clientNr) + "  order by name asc");
        dbHelper.close();
        lineList = new ArrayList<String>();
        cursorEmployers.moveToPosition(-1);

        while (cursorEmployers.moveToNext()) {
            lineList.add(cursorEmployers.getString(cursorEmployers.getColumnIndex("name")));
        }
        cursorEmployers.close();
        ArrayAdapter<String> adapterEmployer = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, lineList);
        txtEmployer.setAdapter(adapterEmployer);

        txtEmployer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus == false) {
                    imm.hideSoftInputFromWindow(txtEmployer.getWindowToken(), 0);
                    floatingMicrophone.hide();
                    clickedEditText = null;

                } else {
                    imm.showSoftInput(txtEmployer, InputMethodManager.SHOW_IMPLICIT);
                    floatingMicrophone.show();
                    clickedEditText = txtEmployer;
                }
            }
        });
        txtEmployer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View vieww, int position, long id)
            {
                // holt den ausgewählten Wert (Name des Mitarbeiters)
                String selectedvalue =(String)parent.getItemAtPosition(position);
                dbHelper.open();
                // Maps the picked employer name to its number in the same way the customer lookup
                // does. A name typed without picking keeps the earlier cEmployerCnr.
                Cursor cursor = dbHelper.sqlquery("Select * from Employers where client=" + sqlQuote(clientNr) + " and name="+DatabaseUtils.sqlEscapeString(selectedvalue));
                dbHelper.close();
                cEmployerCnr="";
                if (cursor.getCount()>0)
                {
                    cEmployerCnr=cursor.getString(cursor.getColumnIndex("cnr"));
                }
                cursor.close();

            }

        });




        txtLocation = view.findViewById(R.id.memosEditText_Adress);
        txtLocation.setSelection(txtLocation.getText().length(), txtLocation.getText().length());
        txtLocation.setText(cLocation);
        dbHelper.open();
        Cursor cursorLocations = dbHelper.sqlquery("Select * from Locations where client=" + sqlQuote(clientNr) + "  order by name asc");
        dbHelper.close();
        lineList = new ArrayList<String>();
        cursorLocations.moveToPosition(-1);

        while (cursorLocations.moveToNext()) {
            // Each suggestion joins name, street and town with spaces and adds the phone after a
            // newline. The click listener below matches this exact string in SQL, so the two
            // formats must change together.
            lineList.add(cursorLocations.getString(cursorLocations.getColumnIndex("name")) + " " + cursorLocations.getString(cursorLocations.getColumnIndex("street")) + " " + cursorLocations.getString(cursorLocations.getColumnIndex("town")) + "\n" + cursorLocations.getString(cursorLocations.getColumnIndex("tel")));
        }
        cursorLocations.close();
        ArrayAdapter<String> adapterLocation = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, lineList);
        txtLocation.setAdapter(adapterLocation);
        txtLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (hasFocus == false) {
                    imm.hideSoftInputFromWindow(txtLocation.getWindowToken(), 0);
                    floatingMicrophone.hide();
                    clickedEditText = null;

                } else {
                    imm.showSoftInput(txtLocation, InputMethodManager.SHOW_IMPLICIT);
                    floatingMicrophone.show();
                    clickedEditText = txtLocation;
                }
            }

        });
        txtLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View vieww, int position, long id)
            {
                // holt den ausgewählten Wert (Name, Straße, Ort und Telefon des Standorts)
                String selectedvalue =(String)parent.getItemAtPosition(position);
                dbHelper.open();
                // Rebuilds the suggestion string in SQL with the same separators to find the row.
                // If nothing matches, cLocationCnr stays empty.
                Cursor cursor = dbHelper.sqlquery("Select * from Locations where client=" + sqlQuote(clientNr) + " and  name||' '||street||' '||town||'\n'||tel="+DatabaseUtils.sqlEscapeString(selectedvalue));
                dbHelper.close();
                cLocationCnr="";
                if (cursor.getCount()>0)
                {
                    cLocationCnr=cursor.getString(cursor.getColumnIndex("cnr"));
                }
                cursor.close();


            }

        });


        txtJob = view.findViewById(R.id.memosEditText_Job);
        txtJob.setText(cJob);


        buttonNewVoucher =  view.findViewById(R.id.memosEditButton_CreateVoucher);
        buttonNewVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cEmployerCnr is either loaded with the memo or set by picking from the employer
                // dropdown. Typing a name alone does not fill it, so this check refuses to create
                // the service.
                if (cEmployerCnr.length()==0)
                {
                    Toast.makeText(getActivity(), "Um einen Einsatz anzulegen, muss ein Mitarbeiter ausgewählt werden", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Calls the return handler directly with the token instead of opening the list.
                ShowListReturn("voucher_token",0L);
            }
        });

        // The button stays visible only when CheckRights returns exactly 7 for the current user
        // and the right "R0209".
        int mayPermission=tools.CheckRights(tools.getSettings("currentUser", getContext()), "R0209");

        if (mayPermission!=7) {
            buttonNewVoucher.setVisibility(View.GONE);
        }
        floatingMicrophone = view.findViewById(R.id.FloatingMicButton);
        // Stays hidden until one of the text fields gains focus.
        floatingMicrophone.hide();
        floatingMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vieww) {


                // Asks for free-form recognition in the device language. Input ends after 1000 ms
                // of silence and lasts at least 1500 ms.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1500);


                // Failures to start recognition, such as no activity handling the intent, are
                // shown as a toast instead of crashing.
                try {
                    startActivityForResult(intent, SPEECH_REQUEST_CODE);
                }
                catch (Exception e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results of the speech request are applied; everything else passes on to
        // the superclass.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Takes the first entry of the result list. It replaces the whole text of the target
            // field rather than being added to it.
            String spokenText = results.get(0);
            Log.e("Aufgenommen", "spokenText = " + spokenText);

            if (clickedEditText!=null) {
                clickedEditText.setText(spokenText);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }








    /**
     * Only the "voucher_token" case fills the bundle; any other action opens the list with empty
     * arguments. The list shows the client's vouchers_token rows ordered by type and then name,
     * binds the name to the first item view and gets this fragment's tag as callingFragment.
     * Because the transaction is added to the back stack under "memosEditFragment", Back returns
     * here.
     */
    private void ShowList(String cListAction) {

        Fragment fragmentGeneralListFragment = new GeneralListFragmentWithSearchbar();

        Bundle bundle = new Bundle();
        switch (cListAction) {
            case "voucher_token":
               bundle.putString("returnArgument", cListAction);
                bundle.putString("callingFragment", this.getTag());
                bundle.putString("sqlQuery", "Select * from vouchers_token where client=" + sqlQuote(clientNr));
                bundle.putString("sqlQueryOrder", " order by type asc,name asc");
                bundle.putStringArray("boundColumns", new String[]{"name"});
                bundle.putIntArray("boundViews", new int[]{R.id.fragmentGeneralListItem1_1});
                break;

        }
        fragmentGeneralListFragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ft.replace(R.id.main_frame, fragmentGeneralListFragment, "generalListFragment");
        ft.addToBackStack("memosEditFragment");

        ft.commit();
    }
    /**
     * Handles a returned list choice. Only "voucher_token" does anything; any other value falls
     * through the switch without effect.
     */
    public void ShowListReturn( String cVoucherToken,long nRowId) {

                switch (cVoucherToken) {
                    case "voucher_token":
                        // onSave must run first. It writes the edited fields back to the memo and
                        // refreshes cTime1, cTime2, cNotes, cLocation, cCustomer, cContactName,
                        // cTelephone, cEmployerName and cJob from the views before they are copied
                        // into the new service.
                        onSave();
                        dbHelper.open();
                        // A random UUID becomes the new service's uid and is used again for the
                        // employer link row.
                        String cServiceUid = UUID.randomUUID().toString();

                        //Einsatz erstellen
                        String sql = "Insert into services (client,uid,creator,customerCnr,customer,employerCnr,employer,contactName,locationCnr,location,telephone,notes,matchcode,date,time1,time2,status,lastedit) VALUES ("
                                + DatabaseUtils.sqlEscapeString(clientNr) + ","
                                + DatabaseUtils.sqlEscapeString(cServiceUid) + ","
                                + "(Select name||' '||surname from users where cnr=" + sqlQuote(tools.getSettings("currentUser", getContext())) + " and client = " + sqlQuote(tools.getSettings("clientnr", getContext())) + " limit 1),"//creator
                                + DatabaseUtils.sqlEscapeString(cCustomerCnr) + ","
                                + DatabaseUtils.sqlEscapeString(cCustomer) + ","
                                + "COALESCE((Select cnr from employers where client=" + sqlQuote(cClientNr) + " and name="
                                + DatabaseUtils.sqlEscapeString(txtEmployer.getText().toString())

                                + " limit 1 ),''),"
                                + DatabaseUtils.sqlEscapeString(cEmployerName) + ","
                                + DatabaseUtils.sqlEscapeString(cContactName) + ","
                                + DatabaseUtils.sqlEscapeString(cLocationCnr) + ","
                                + DatabaseUtils.sqlEscapeString(cLocation) + ","

                                + DatabaseUtils.sqlEscapeString(cTelephone) + ","
                                + DatabaseUtils.sqlEscapeString(txtJob.getText() + "\n" + cNotes) + ","
                                + DatabaseUtils.sqlEscapeString(cCustomer + " " + txtJob.getText()) + ","//matchcode
                                + "datetime('now','localtime'),"//date
                                + DatabaseUtils.sqlEscapeString(cDate + " " + cTime1) + ","//time1
                                + DatabaseUtils.sqlEscapeString(cDate + " " + cTime2) + ","//time2

                                + "'1',"
                                + "datetime('now','localtime')"
                                + ")";
                        // The service copies the memo fields. employerCnr comes from a subquery on
                        // the employer text and is empty when no name matches. notes is the job
                        // text, a newline and the memo notes. matchcode is the customer, a space
                        // and the job. date and lastedit are the local time now. time1 and time2
                        // join cDate with the HH:mm times. status is '1', and creator is the
                        // current user's name and surname.
                        dbHelper.sqlquery(sql);

                        //Bearbeiter zuweisen
                        if (cEmployerCnr.length()>0) {
                            // On the button path the earlier check has made sure cEmployerCnr is
                            // not empty here.
                            sql = "Insert into services_employers (client,serviceuid,employercnr) VALUES ("
                                    + DatabaseUtils.sqlEscapeString(clientNr) + ","
                                    + DatabaseUtils.sqlEscapeString(cServiceUid) + ","
                                    + DatabaseUtils.sqlEscapeString(cEmployerCnr)
                                    + ")";
                            dbHelper.sqlquery(sql);
                        }

                            //Anmerkungen als erledigt markieren.
                            sql = "Update memos set  status='1' where uid=" + sqlQuote(cUid);
                            // Matches the memo by uid, the same key onSave uses.
                            dbHelper.sqlquery(sql);
                            dbHelper.close();

                        //SYNC INTERN
                        ((MainActivity) getActivity()).syncMemos(true);
                        // Leaves the editor once the service exists and the memos are synced.
                        getActivity().onBackPressed();

                        break;

                }
            }

    /**
     * Builds "street\nzipcode town" for the customer in cCustomerCnr, or an empty address when no
     * row matches, and shows it under the customer name.
     */
    private void refreshCustomerData() {
        dbHelper.open();
        Cursor cursor = dbHelper.sqlquery("Select * from customers where client=" + sqlQuote(clientNr) + " and cnr=" + sqlQuote(cCustomerCnr));
        dbHelper.close();
        cCustomerAddress = "";
        if (cursor.getCount() > 0) {
            cCustomerAddress = cursor.getString(cursor.getColumnIndexOrThrow("street"))
                    + "\n" + cursor.getString(cursor.getColumnIndexOrThrow("zipcode")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("town"));
        }
        textViewEditCustomer.setText(cCustomer+"\n"+cCustomerAddress);
    }

    /**
     * Replaces cLocation with the street, zip code, town and phone of the row in cLocationCnr, or
     * with the text "keine Standorte vorhanden" when there is none. The contact name is shown
     * above it.
     */
    private void refreshLocationData() {
        dbHelper.open();
        Cursor cursor = dbHelper.sqlquery("Select * from locations where client=" + sqlQuote(clientNr) + " and cnr=" + sqlQuote(cLocationCnr));
        dbHelper.close();
        cLocation = "keine Standorte vorhanden";
        if (cursor.getCount() > 0) {
            cLocation = cursor.getString(cursor.getColumnIndexOrThrow("street"))
                    + "\n" + cursor.getString(cursor.getColumnIndexOrThrow("zipcode")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("town"))
                    + "\n" + cursor.getString(cursor.getColumnIndexOrThrow("tel"));
        }
        textViewEditLocation.setText(cContactName+"\n"+cLocation);
    }
    /**
     * Copies every view into its field and writes the memo back. updateTime runs first so cTime1
     * and cTime2 are in "HH:mm" form. time1 is then stored as cDate, a space and for example
     * "09:30", which both Extract helpers parse again on the next load.
     */
    public void onSave() {
        updateTime();

        dbHelper.open();
        cJob=txtJob.getText().toString();


        cNotes = txtNotes.getText().toString();

        cLocation = txtLocation.getText().toString();

        cCustomer = txtCustomer.getText().toString();
        cContactName = txtName.getText().toString();
        cTelephone = txtTelephone.getText().toString();

        // The job number follows the typed job name only when a job with exactly that name exists;
        // otherwise cJobCnr keeps the value loaded in onCreate.
        Cursor cursor = dbHelper.sqlquery("Select * from jobs where client=" + sqlQuote(clientNr) + " and name=" + DatabaseUtils.sqlEscapeString(cJob));

        if (cursor.getCount() > 0) {
            cJobCnr = cursor.getString(cursor.getColumnIndexOrThrow("cnr"));
        }
        cEmployerName=txtEmployer.getText().toString();

     // The Cnr values come from fields set by dropdown clicks or by onCreate, while the names come
     // from the views. A name typed without picking is therefore saved next to the old number.
     String sql = "Update memos set  customerCnr=" + sqlQuote(cCustomerCnr)
                + ","
                + " customer=" + DatabaseUtils.sqlEscapeString(txtCustomer.getText().toString())
                +","
                + " employerCnr=" + DatabaseUtils.sqlEscapeString(cEmployerCnr)
                +","
                + " employer=" + DatabaseUtils.sqlEscapeString(cEmployerName)
                +","
                + " contactName=" + DatabaseUtils.sqlEscapeString(txtName.getText().toString())
                +","
                + " telephone=" + DatabaseUtils.sqlEscapeString(cTelephone)
                +","
                + " locationCnr=" + DatabaseUtils.sqlEscapeString(cLocationCnr)
                +","
                + " location=" + DatabaseUtils.sqlEscapeString(cLocation)
                +","
                + " jobCnr=" + DatabaseUtils.sqlEscapeString(cJobCnr)
                +","
                + " job=" + DatabaseUtils.sqlEscapeString(cJob)
                +","
                + " jobNotes=" + DatabaseUtils.sqlEscapeString(cNotes)
                +","
                + " time1=" + sqlQuote(cDate + " " + cTime1) +","
                + " time2=" + sqlQuote(cDate + " " + cTime2) +","
                + " lastedit=datetime('now','localtime') where uid=" + sqlQuote(cUid);



        dbHelper.sqlquery(sql);
        dbHelper.close();

    }

    public void onDelete() {
        dbHelper.open();

        // Deletes the loaded memo by its rowid. The returned cursor is closed right away because a
        // delete returns no rows.
        String sql = "delete from memos where rowid='" + nRowId + "'";
        dbHelper.sqlquery(sql).close();
        dbHelper.close();
    }

    /**
     * Parses yyyy-MM-dd and writes dd.MM.yyyy to the button. When parsing fails, today's date is
     * shown. The year, month and day fields are updated either way.
     */
    public void setCurrentDateOnView(String dateString, Button dateview) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        try {
            date = format.parse(dateString);
            year = date.getYear() + 1900;
            month = date.getMonth() + 1;
            day = date.getDate();
        } catch (ParseException e) {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            date = new Date(year - 1900, month, day);
        }
        dateview.setText(DateFormat.format("dd.MM.yyyy", date).toString());
    }

    /**
     * Returns the HH:mm part of a "yyyy-MM-dd HH:mm" value. Input without a time part fails to
     * parse and gives "00:00", because the fallback Date is today at midnight.
     */
    public String ExtractTimeFromDatetime(String dateString) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date;
        try {
            date = format.parse(dateString);
            year = date.getYear() + 1900;
            month = date.getMonth() + 1;
            day = date.getDate();
        } catch (ParseException e) {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            date = new Date(year - 1900, month, day);
        }
        return (DateFormat.format("HH:mm", date).toString());
    }


    /**
     * Returns the yyyy-MM-dd part of a "yyyy-MM-dd HH:mm" value, or today's date when parsing
     * fails.
     */
    public String ExtractDateFromDatetime(String dateString) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date;
        try {
            date = format.parse(dateString);
            year = date.getYear() + 1900;
            month = date.getMonth() + 1;
            day = date.getDate();
        } catch (ParseException e) {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            date = new Date(year - 1900, month, day);
        }
        return (DateFormat.format("yyyy-MM-dd", date).toString());
    }


    /**
     * Must run before the times are written. It replaces the loaded full datetimes with the HH:mm
     * text of the buttons.
     */
    public void updateTime() {
        cTime1 = txtTime1.getText().toString();
        cTime2 = txtTime2.getText().toString();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; any other host fails here with a
            // ClassCastException that names the activity.
            mListener = (OnMemosEditInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnMemosEditInteractionListener");
        }
    }


    /**
     * Acts only when a customer is typed and the location is empty. It fills the location with
     * "street\nzipcode town" from a customer whose name contains the typed text, matched with LIKE
     * and % on both sides.
     */
    public void setTxtLocation()
    {
        dbHelper.open();
        if (txtCustomer.length()>0 && txtLocation.length()==0) {
            Cursor cursor = dbHelper.sqlquery("Select * from customers where client=" + sqlQuote(clientNr) + " and name LIKE " + DatabaseUtils.sqlEscapeString("%" + txtCustomer.getText() + "%"));
            dbHelper.close();
            if (cursor.getCount() > 0) {
                txtLocation.setText(cursor.getString(cursor.getColumnIndex("street")) + "\n" + cursor.getString(cursor.getColumnIndex("zipcode")) + " " + cursor.getString(cursor.getColumnIndex("town")));
            }
            cursor.close();
        }
        dbHelper.close();
    }
    /**
     * sqlEscapeString wraps the value in single quotes and doubles any quotes inside it, so a'b
     * becomes 'a''b'. String.valueOf turns null into the text "null", so a null value becomes the
     * literal 'null' rather than SQL NULL.
     */
    private static String sqlQuote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Must be implemented by the activity hosting this fragment.
     */
    public interface OnMemosEditInteractionListener {
        /**
         * Callback the hosting activity must provide; onAttach enforces this through the cast.
         */
        void onMemoEditInteraction();

    }


}
