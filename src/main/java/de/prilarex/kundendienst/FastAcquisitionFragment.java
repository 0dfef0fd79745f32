/*
 * Presents a quick-entry form for a memo and saves it to the local database. onCreateView reads
 * the client number from the settings and loads names from the contacts, customers, jobs,
 * Employers and Locations tables, filtered by that number, into autocomplete suggestions. It also
 * wires each text field's focus listener to show the floating microphone and to record the focused
 * field in clickedEditText. Tapping the microphone starts speech recognition, and onActivityResult
 * writes the recognized text into that field. SendAcquisition turns the form into one insert into
 * memos, asks MainActivity to sync memos, then calls Reset, which clears most fields and draws a
 * new uid for the next memo.
 */
package de.prilarex.kundendienst;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds the form's views and the state shared by the anonymous listeners created in onCreateView;
 * SendAcquisition, Reset and setTxtLocation need onCreateView to have run first, because they read
 * these fields.
 */
public class FastAcquisitionFragment extends Fragment {
    /**
     * Created in onCreate; each query section below opens it just around its own query and closes
     * it again.
     */
    private DbAdapter dbHelper;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    AutoCompleteTextView txtName,txtCustomer,txtJob,txtRenter,txtLocation,txtEmployer;
    /**
     * clickedEditText is the field that receives recognized speech: the focus listeners set it to
     * the field gaining focus and back to null on focus loss, and onActivityResult skips the
     * result while it is null.
     */
    EditText clickedEditText,txtJobNotes,txtTelephone;
    FloatingActionButton floatingMicrophone;
    Activity activity;
    /**
     * Captured once when the fragment is constructed and never updated, so the date and time
     * pickers open at that moment rather than at the value currently shown on the button.
     */
    Calendar cal = Calendar.getInstance();
    /**
     * Must match the request code checked in onActivityResult, or recognition results are ignored.
     */
    private static final int SPEECH_REQUEST_CODE = 0;
    Button txtDate,txtTime1,txtTime2;
    /**
     * These listeners are assigned later in onCreateView than the click handlers that pass them to
     * the dialogs; the handlers read the field only on a click, after assignment has happened.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    private TimePickerDialog.OnTimeSetListener mTime1SetListener;
    private TimePickerDialog.OnTimeSetListener mTime2SetListener;
    /**
     * Identifies the memo being entered; it is written into the insert, and Reset replaces it so
     * the next memo gets a different value.
     */
    String uid =  UUID.randomUUID().toString();

    Tools tools = new Tools();

    /**
     * cClientNr is read from the settings in onCreateView and filters every query in this class,
     * as well as being stored as the memo's client.
     */
    private String cCustomerAddress,cLocation,cLocationCnr,cCustomerCnr,cEmployerCnr,cClientNr;
    private String cCustomer;
    View view;


    /**
     * Packs both strings into the arguments bundle so they survive when the system recreates the
     * fragment; onCreate reads them back.
     */
    public static FastAcquisitionFragment newInstance(String param1, String param2) {
        FastAcquisitionFragment fragment = new FastAcquisitionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FastAcquisitionFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is captured here because the database adapter is built on it before any
        // view exists.
        super.onCreate(savedInstanceState);
        activity = getActivity();
        dbHelper = new DbAdapter(activity);

        // Arguments are null when the fragment is created with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        cClientNr = tools.getSettings("clientnr",MainActivity.context);

        // Publishes this screen's toolbar state and name into MainActivity's static fields, then
        // has the activity redraw its toolbar.
        MainActivity.toolbarState = 6;
        ((MainActivity)getActivity()).toolBarRefresh();
        MainActivity.currentFragment = "FastAcquisitionFragment";


        //Get References
        view = inflater.inflate(R.layout.fragment_fast_acquisition, container,false);

        txtName = view.findViewById(R.id.fastAcquisitionEditText_Name);


        // Loads contact names for the name field. moveToPosition(-1) places the cursor before the
        // first row, so the moveToNext loop visits every row; an empty result leaves the adapter
        // without suggestions.
        dbHelper.open();
        Cursor mCursorContacts = dbHelper.sqlquery("Select * from contacts where client='" + cClientNr + "'  order by name asc");


        ArrayList<String> listContacts  = new ArrayList<String>();
        mCursorContacts.moveToPosition(-1);
        while(mCursorContacts.moveToNext()){
            listContacts.add(mCursorContacts.getString(mCursorContacts.getColumnIndex("name")));
        }
        mCursorContacts.close();
        dbHelper.close();

        ArrayAdapter<String> adapterContacts = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, listContacts);
        txtName.setAdapter(adapterContacts);

        // Same focus pattern as the other fields: gaining focus shows the keyboard and the
        // microphone and makes this field the speech target; losing it hides both and clears the
        // target.
        txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(!hasFocus) {
                    floatingMicrophone.hide();
                    clickedEditText=null;
                    imm.hideSoftInputFromWindow(txtName.getWindowToken(), 0);
                } else {
                    imm.showSoftInput(txtName,InputMethodManager.SHOW_IMPLICIT);
                    floatingMicrophone.show();
                    clickedEditText= txtName;
                }
            }
        });
        txtCustomer = view.findViewById(R.id.fastAcquisitionEditText_Customer);
        // Moves the cursor to the end of any text the layout already put in the field.
        txtCustomer.setSelection(txtCustomer.getText().length(),txtCustomer.getText().length());
        dbHelper.open();
        // Customer names feed the suggestions; setTxtLocation later matches the chosen or typed
        // name exactly against the same table.
        Cursor mCursor = dbHelper.sqlquery("Select * from customers where client='"+cClientNr+"'  order by name asc");
        dbHelper.close();

        ArrayList<String> listCustomers  = new ArrayList<String>();
        mCursor.moveToPosition(-1);
        while(mCursor.moveToNext()){
            listCustomers.add(mCursor.getString(mCursor.getColumnIndex("name")));
        }
        mCursor.close();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, listCustomers);
        txtCustomer.setAdapter(adapter);
        // Returning false consumes no key, so typing is handled normally.
        txtCustomer.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        txtCustomer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(!hasFocus) {
                    floatingMicrophone.hide();
                    clickedEditText = null;
                    imm.hideSoftInputFromWindow(txtCustomer.getWindowToken(), 0);
                } else {
                    imm.showSoftInput(txtCustomer,InputMethodManager.SHOW_IMPLICIT);
                    floatingMicrophone.show();
                    clickedEditText = txtCustomer;
                }

                //Only fill in the address when the text was not set by choosing a suggestion.
                if(! txtCustomer.isPerformingCompletion()) {
                    // This runs on both focus gain and focus loss. For example, typing a customer
                    // name and leaving the field fills telephone and address if that exact name
                    // exists for this client.
                    setTxtLocation();
                }
            }
        });


        txtTelephone = view.findViewById(R.id.fastAcquisitionEditText_Telephone);

        txtTelephone.setSelection(txtTelephone.getText().length(),txtTelephone.getText().length());
        txtTelephone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(!hasFocus) {
                    floatingMicrophone.hide();
                    clickedEditText = null;
                    imm.hideSoftInputFromWindow(txtTelephone.getWindowToken(), 0);
                } else {
                    floatingMicrophone.show();
                    clickedEditText = txtTelephone;
                    imm.showSoftInput(txtTelephone,InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });


        // Job names come from the jobs table; SendAcquisition looks the typed job up again by name
        // to store its number.
        txtJob = view.findViewById(R.id.fastAcquisitionEditText_Job);
        dbHelper.open();
        Cursor mCursorJob = dbHelper.sqlquery("Select * from jobs where client='"+cClientNr+"' order by name asc");
        dbHelper.close();

        ArrayList<String> listjobs  = new ArrayList<String>();
        mCursorJob.moveToPosition(-1);
        while(mCursorJob.moveToNext()){
            listjobs.add(mCursorJob.getString(mCursorJob.getColumnIndex("name")));
        }
        mCursorJob.close();

        ArrayAdapter<String> adapterJob = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, listjobs);
        txtJob.setAdapter(adapterJob);
        txtJob.setSelection(txtJob.getText().length(),txtJob.getText().length());
        txtJob.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(!hasFocus) {
                    floatingMicrophone.hide();
                    clickedEditText = null;
                    imm.hideSoftInputFromWindow(txtJob.getWindowToken(), 0);
                } else {
                    floatingMicrophone.show();
                    clickedEditText = txtJob;
                    imm.showSoftInput(txtJob,InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        txtJobNotes = view.findViewById(R.id.fastAcquisitionEditText_Notes);
        txtJobNotes.setSelection(txtJobNotes.getText().length(),txtJobNotes.getText().length());
        txtJobNotes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!hasFocus) {
                    floatingMicrophone.hide();
                    clickedEditText = null;
                    imm.hideSoftInputFromWindow(txtJobNotes.getWindowToken(), 0);
                } else {
                    floatingMicrophone.show();
                    clickedEditText = txtJobNotes;
                    imm.showSoftInput(txtJobNotes, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        txtDate = view.findViewById(R.id.fastAcquisitionEditText_Date);
        // Starts at today's date in dd.MM.yyyy, the same pattern that SendAcquisition parses.
        txtDate.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date()));
        txtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar months are zero-based, as DatePickerDialog expects, so no adjustment is
                // needed here.
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(
                        getActivity(),
                        android.R.style.Theme_Holo_Dialog_MinWidth,
                        mDateSetListener,
                        year,month,day);
                // Gives the Holo-themed dialog a transparent window background instead of the
                // default frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        });
        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Adds one to the zero-based month, so day 5, month 2 and year Y give "05.03.Y",
                // which matches the dd.MM.yyyy pattern parsed on sending.
                String date = String.format("%02d.%02d",dayOfMonth,month+1) + "." + year;
                txtDate.setText(date);
            }
        };

        txtTime1 = view.findViewById(R.id.fastAcquisitionEditText_Time1);
        // Starts at the current time in 24-hour HH:mm, matching the 24-hour picker below.
        txtTime1.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        txtTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dialog = new TimePickerDialog(
                        getActivity(),
                        mTime1SetListener,
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE),
                        true);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        });
        mTime1SetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Pads both parts to two digits, so 9 and 5 give "09:05"; SendAcquisition appends
                // this text to the converted date.
                String time = String.format("%02d:%02d",hourOfDay,minute);
                txtTime1.setText(time);
            }
        };

        txtTime2 = view.findViewById(R.id.fastAcquisitionEditText_Time2);
        txtTime2.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        txtTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dialog = new TimePickerDialog(
                        getActivity(),
                        mTime2SetListener,
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE),
                        true);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        });
        // Same as the first time field; the two values become time1 and time2 of the memo.
        mTime2SetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String time = String.format("%02d:%02d",hourOfDay,minute);
                txtTime2.setText(time);
            }
        };


        //txtEmployer
        txtEmployer = view.findViewById(R.id.fastAcquisitionEditText_Employer);
        // Employer names are matched again by name in SendAcquisition to store the employer
        // number.
        txtEmployer.setSelection(txtEmployer.getText().length(),txtEmployer.getText().length());
        dbHelper.open();
        Cursor mCursorEmployers = dbHelper.sqlquery("Select * from Employers where client='"+cClientNr+"'  order by name asc");
        dbHelper.close();

        ArrayList<String> listEmployers  = new ArrayList<String>();
        mCursorEmployers.moveToPosition(-1);
        while(mCursorEmployers.moveToNext()){
            listEmployers.add(mCursorEmployers.getString(mCursorEmployers.getColumnIndex("name")));
        }
        mCursorEmployers.close();

        ArrayAdapter<String> adapterEmployer = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, listEmployers);
        txtEmployer.setAdapter(adapterEmployer);
        // Unlike the other fields, this listener only toggles the microphone and speech target and
        // leaves the keyboard alone.
        txtEmployer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    floatingMicrophone.hide();
                    clickedEditText = null;
                } else {
                    floatingMicrophone.show();
                    clickedEditText = txtEmployer;
                }
            }
        });

        // txtAdress
        txtLocation = view.findViewById(R.id.fastAcquisitionEditText_Adress);
        txtLocation.setSelection(txtLocation.getText().length(),txtLocation.getText().length());
        dbHelper.open();
        Cursor mCursorLocations = dbHelper.sqlquery("Select * from Locations where client='" + cClientNr + "' order by name asc");
        dbHelper.close();

        ArrayList<String> listadress  = new ArrayList<String>();
        mCursorLocations.moveToPosition(-1);
        while(mCursorLocations.moveToNext()){
            // Each suggestion is "name street town" followed by the telephone on a second line;
            // picking one puts that whole text into the address field.
            String adress = mCursorLocations.getString(mCursorLocations.getColumnIndex("name"))+ " " +
            mCursorLocations.getString(mCursorLocations.getColumnIndex("street")) + " "
                    +mCursorLocations.getString(mCursorLocations.getColumnIndex("town")) + "\n"
                    + mCursorLocations.getString(mCursorLocations.getColumnIndex("tel"));

            listadress.add(adress);
        }
        mCursorLocations.close();

        ArrayAdapter<String> adapterAdress = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, listadress);
        txtLocation.setAdapter(adapterAdress);
        txtLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!hasFocus) {
                    floatingMicrophone.hide();
                    clickedEditText = null;
                    imm.hideSoftInputFromWindow(txtLocation.getWindowToken(), 0);
                } else {
                    floatingMicrophone.show();
                    clickedEditText = txtLocation;
                    imm.showSoftInput(txtLocation, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        //txtRenter
        txtRenter = view.findViewById(R.id.fastAcquisitionEditText_Renter);
        txtRenter.setSelection(txtRenter.getText().length(),txtRenter.getText().length());
        dbHelper.open();
        // Reads the same Locations table as the address field, but offers only the names;
        // SendAcquisition matches the renter name to a location number.
        Cursor mCursorRenter = dbHelper.sqlquery("Select * from Locations where client='"+cClientNr + "' order by name asc");
        dbHelper.close();

        ArrayList<String> listRenter  = new ArrayList<String>();
        mCursorRenter.moveToPosition(-1);
        while(mCursorRenter.moveToNext()){
            listRenter.add(mCursorRenter.getString(mCursorRenter.getColumnIndex("name")));
        }
        mCursorRenter.close();
        ArrayAdapter<String> adapterRenter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, listRenter);
        txtRenter.setAdapter(adapterRenter);
        txtRenter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(!hasFocus) {
                    floatingMicrophone.hide();
                    clickedEditText = null;
                } else {
                    floatingMicrophone.show();
                    clickedEditText = txtRenter;
                }
            }
        });

        //floatingMic
        floatingMicrophone = view.findViewById(R.id.FloatingMicButton);
        // Hidden until a text field gains focus. The focus listeners read this field when they
        // run, so they depend on it being assigned here.
        floatingMicrophone.hide();
        floatingMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests free-form recognition in the device language; the recognizer may end
                // input after 1000 ms of silence and listens for at least 1500 ms.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1500);
                // Starting the recognizer can fail, for example when no activity handles the
                // intent; the exception message is shown as a toast instead of ending the app.
                try{
                    startActivityForResult(intent,SPEECH_REQUEST_CODE);
               } catch(Exception e){
                   Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
               }

            }
        });
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sends the form in a fixed order: convert the date, insert one memos row, close the database,
     * trigger the memo sync, and reset the form for the next entry.
     */
    public void SendAcquisition() {
        Toast.makeText(getActivity(),"Senden",Toast.LENGTH_SHORT).show();

        DateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        // Stays "0000-00-00" when the button text cannot be parsed; otherwise "05.03.Y" becomes
        // "Y-03-05".
        String date="0000-00-00";
        try {
            Date d = df.parse(txtDate.getText().toString());
            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd");
            date = dfs.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The database stays open from here until the insert has run.
        dbHelper.open();

        String sql ="insert into memos " +
                "(client," +
                "uid," +
                "creator," +
                "customerCnr," +
                "customer," +
                "employerCnr," +
                "employer," +
                "jobCnr," +
                "job," +
                "telephone," +
                "contactName," +
                "locationCnr," +
                "location," +
                "jobNotes," +
                "date," +
                "time1," +
                "time2," +
                "lastedit) ";


                sql += " VALUES ( ";
                // sqlEscapeString wraps a value in single quotes and doubles any quote inside it,
                // so typed text stays a literal.
                sql += DatabaseUtils.sqlEscapeString(cClientNr) + ","; //Client
                sql += DatabaseUtils.sqlEscapeString(uid) + ",";
                // The creator is the current user's name and surname joined by a space; COALESCE
                // stores an empty string when no matching user row exists.
                sql += " COALESCE((Select name||' '||surname from users " +
                        " where client='"+cClientNr+"' and " +
                        "cnr='"+tools.getSettings("currentUser",MainActivity.context) +
                        "' limit 1 ),''),"; //Creator
                // The customer number is looked up by exact customer name; a name not in customers
                // gives an empty number, while the typed name is still stored next to it.
                sql += " COALESCE((Select cnr from customers " +
                        "where client='" +cClientNr+"' and "+
                        "name="+ DatabaseUtils.sqlEscapeString(txtCustomer.getText().toString()) +
                        " limit 1 ),''),"; //CustomerCnr
                sql += DatabaseUtils.sqlEscapeString(txtCustomer.getText().toString()) + ","; //Customer
                // Same lookup for the employer: the number if the exact name exists for this
                // client, otherwise an empty string.
                sql += "COALESCE((Select cnr from employers where client='"+cClientNr+
                        "' and name="+
                        DatabaseUtils.sqlEscapeString(txtEmployer.getText().toString())+" limit 1 ),''),"; //EmployerCnr
                sql += DatabaseUtils.sqlEscapeString(txtEmployer.getText().toString()) + ","; //Employer
                // Same lookup for the job number by exact job name.
                sql += "COALESCE((Select cnr from jobs where client='" +cClientNr +
                        "' and name="+DatabaseUtils.sqlEscapeString(txtJob.getText().toString())+" limit 1 ),''),"; //JobCnr
                sql += DatabaseUtils.sqlEscapeString(txtJob.getText().toString()) + ","; //Job
                sql += DatabaseUtils.sqlEscapeString(txtTelephone.getText().toString()) + ","; //Telefon
                sql += DatabaseUtils.sqlEscapeString(txtName.getText().toString()) + ","; //ContactName
                // The name!='' condition keeps an empty renter field from matching a location row
                // whose name is blank.
                sql += "COALESCE((Select cnr from locations where client='"+ cClientNr+
                        "' and name!='' and name="+DatabaseUtils.sqlEscapeString(txtRenter.getText().toString() )+
                        " limit 1 ),''),"; //LocationCnr
                // The location column joins the renter name and the address text with a line
                // break.
                sql += DatabaseUtils.sqlEscapeString(txtRenter.getText().toString() + "\n"+ txtLocation.getText().toString()) + ","; //Location
                sql += DatabaseUtils.sqlEscapeString(txtJobNotes.getText().toString()) + ","; //JobNotes
                // The date column receives SQLite's current local time, not the chosen date; the
                // chosen date goes into time1 and time2.
                sql += "datetime('now','localtime'),"; //Date current Systemdate
                // Stored as "yyyy-MM-dd HH:mm", for example "Y-03-05 09:05".
                sql += DatabaseUtils.sqlEscapeString(date + " " + txtTime1.getText().toString()) + ","; // Zeitpunkt von
                sql += DatabaseUtils.sqlEscapeString(date + " " + txtTime2.getText().toString()) +","; //Zeitpunkt bis
                sql += "datetime('now','localtime'))"; // Lastedit



        // The cursor returned for the insert is closed at once, and the database is closed
        // afterwards.
        dbHelper.sqlquery(sql).close();
        dbHelper.close();
        ((MainActivity)getActivity()).syncMemos(false);
        // Runs after the sync request so the next memo starts with a fresh uid.
        Reset();
    }

    /**
     * Clears the person, customer, job, note and address fields but keeps employer, date and both
     * times, which suits several memos entered in a row. Focusing the name field triggers its
     * listener, so the microphone shows and speech goes to that field.
     */
    public void Reset(){
        uid =  UUID.randomUUID().toString();
        txtName.setText("");
        txtCustomer.setText("");
        txtTelephone.setText("");
        txtJob.setText("");
        txtJobNotes.setText("");
        txtRenter.setText("");
        txtLocation.setText("");
        txtName.requestFocus();

    }
    /**
     * Fills telephone and address from the customer whose name exactly matches the field. The
     * telephone is replaced only when the stored one is not empty. The address becomes street,
     * then zipcode and town, then telephone on three lines, so S, Z, T and P give "S\nZ T\nP".
     */
    public void setTxtLocation(){
        dbHelper.open();
        // An empty customer field skips the lookup and leaves telephone and address as they are.
        if(txtCustomer.length()>0){
            Cursor mCursor = dbHelper.sqlquery("Select * from customers where client=" + DatabaseUtils.sqlEscapeString(cClientNr) + " and name = " + DatabaseUtils.sqlEscapeString(txtCustomer.getText().toString()));
            dbHelper.close();
            // No matching customer leaves both fields unchanged.
            if(mCursor.getCount()>0) {
                if (mCursor.getString(mCursor.getColumnIndex("tel")).length() > 0) {
                    txtTelephone.setText(mCursor.getString(mCursor.getColumnIndex("tel")));
                }
                txtLocation.setText(String.format("%s\n%s %s\n%s", mCursor.getString(mCursor.getColumnIndex("street")), mCursor.getString(mCursor.getColumnIndex("zipcode")), mCursor.getString(mCursor.getColumnIndex("town")), mCursor.getString(mCursor.getColumnIndex("tel"))));
            }
            mCursor.close();
        }
        dbHelper.close();
    }
    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data) {
        // Cancelled or failed recognition changes nothing.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Uses the first entry of the recognizer's results, its top guess, and replaces the
            // target field's whole text rather than appending to it.
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);
            if (clickedEditText != null){
                clickedEditText.setText(spokenText);
            }

        }
        // Passes every result on to the framework, including ones handled above.
        super.onActivityResult(requestCode,resultCode,data);

    }
}
