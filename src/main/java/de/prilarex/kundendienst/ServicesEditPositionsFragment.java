/*
 * Edits one service position of a voucher. onCreate loads an existing services_positions row by
 * its rowid, or, for a new position, fills defaults from the mark and, for marks S and G, from a
 * single matching hourly_rates or equipment template. onCreateView inflates one of four layouts
 * chosen by the mark and copies the loaded values into its fields. For equipment and the default
 * layout it also lists the position's measurements and sums their amounts into the amount field. A
 * floating microphone follows the focused field, and its speech result reaches that field through
 * clickedEditText in onActivityResult. onSave and onDelete are called from outside this class:
 * onSave inserts when nRowId is 0 and updates otherwise, and onDelete removes the measurements
 * before the position row.
 */
package de.prilarex.kundendienst;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The hosting activity must implement OnServicesPositionsEditInteractionListener, or onAttach
 * throws. Instances are created with the empty constructor and then given an arguments bundle,
 * which onCreate reads.
 */
public class ServicesEditPositionsFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "id";
    /**
     * These keys must match the bundle built by whoever opens this fragment. newMeasurement uses
     * the same voucherUid and voucherType names when it opens the measurement editor, but passes
     * the position under positionUid.
     */
    private static final String ARG_PARAM2 = "voucherUid";
    private static final String ARG_PARAM3 = "voucherType";
    private static final String ARG_PARAM4 = "positionMark";
    private static final String ARG_PARAM5 = "numberTemplate";

    /**
     * Passed to startActivityForResult by every microphone button. onActivityResult acts only on
     * results with this code and RESULT_OK.
     */
    private static final int SPEECH_REQUEST_CODE = 0;   // For voice entry

    private String mParam1;
    private String mParam2;

    /**
     * Row id of the position being edited, or 0 for a new one. onCreate loads the row by it,
     * onSave inserts for 0 and updates otherwise, and onDelete deletes by it.
     */
    private Long nRowId;
    /**
     * Client number read from settings. The position load and both template lookups filter by it,
     * and every insert in onSave stores it in the client column.
     */
    private String clientNr;

    /**
     * cPosUid starts as a fresh random UUID and is replaced by the stored posUid when onCreate
     * finds the row. Measurements are linked to the position through this value, so measurements
     * added before a new position is saved carry the same posUid that the insert later writes.
     */
    private String cVoucherUid,cPosUid=UUID.randomUUID().toString();
    /**
     * Taken from the arguments for a new entry. onCreate overwrites cMark with the stored mark of
     * an existing row. cMark then selects the defaults in onCreate, the layout in onCreateView,
     * the refresh in onResume and the SQL branch in onSave.
     */
    private String cVoucherType;
    private String cMark;
    /**
     * Number of an hourly_rates or equipment row to use as a template for a new position. When it
     * is null, no template lookup runs.
     */
    private String cNumberTemplate;

    /**
     * These start as empty text or 0, so a new position without a template still shows defined
     * values once onCreateView copies them into the fields.
     */
    private String cName1="",cName2="",cUnit="";
    private String cAnr="",cLongtext="";
    /**
     * For equipment, gek, gvk, lek and lvk are not edited on screen. onSave writes them back from
     * these fields on insert.
     */
    private Double dAmount=0.,dEP=0.,dLEK=0.,dLVK=0.,dLmin=0.,dGEK=0.,dGVK=0.,dFEK=0.,dFVK=0.;

    private OnServicesPositionsEditInteractionListener mListener;

    private DbAdapter dbHelper;
    /**
     * cursorPosition is used only inside onCreate and closed at its end.
     */
    private Cursor cursorPosition,cursorPositionMeasurements;
    /**
     * Set by displayListViewMeasurements and backing the measurements list. It stays null for
     * marks whose layout has no list (S and NT), so updateAmountFromMeasurements may only run
     * after the list was built.
     */
    Cursor cursorMeasurements;

    private SimpleCursorAdapter dataAdapter, dataAdapterMeasurements;

    /**
     * Only the fields of the chosen layout get assigned; the rest stay null, so any code that
     * reads a field must match the mark that built the view. clickedEditText is the target for the
     * next speech result.
     */
    EditText editTextName1,editTextName2,editTextUnit,editTextAmount,editTextEP,editTextGVK,editTextLText,clickedEditText;
    EditText editTextLmin;

    /**
     * Root of the inflated layout. updateAmountFromMeasurements and displayListViewMeasurements
     * look up their child views in it.
     */
    View view;

    ImageButton buttonMicrophone;
    ImageView imageViewAddPosition;

    /**
     * Each layout has its own button. Most focus listeners show it when their field gains focus
     * and hide it when the field loses focus.
     */
    FloatingActionButton floatingMicrophone;

    /**
     * Reads settings and checks user rights for this fragment.
     */
    Tools tools=new Tools();

    public ServicesEditPositionsFragment() {
        // Required empty public constructor
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getLong returns 0 when the key is absent, which leads to the new-entry path
            // below.
            nRowId = getArguments().getLong(ARG_PARAM1);
            cVoucherUid=getArguments().getString(ARG_PARAM2);
            cVoucherType=getArguments().getString(ARG_PARAM3);
            cMark=getArguments().getString(ARG_PARAM4);
            cNumberTemplate=getArguments().getString(ARG_PARAM5);
        }

        // The client number must be read before the first query, because the position load uses
        // it.
        clientNr = tools.getSettings("clientnr", getActivity());
        dbHelper = new DbAdapter(getActivity());
        dbHelper.open();
        // Loads the position by rowid and client. If no row matches, as for id 0, the new-entry
        // defaults below apply instead.
        cursorPosition = dbHelper.sqlquery("Select rowid as _id,* from services_positions where client='"+clientNr+"' and rowid='" + nRowId.toString() + "'");
        if(cursorPosition.getCount()>0){     //When reopening, for example, the fragment after a measurement changes or from Edit mode, reload data from table.
            // Every value comes from the stored row, including cMark and cPosUid. The stored mark
            // therefore decides the layout even if the mark argument differed.
            cPosUid=cursorPosition.getString(cursorPosition.getColumnIndexOrThrow("posUid"));
            dAmount=cursorPosition.getDouble(cursorPosition.getColumnIndexOrThrow("amount"));
            cName1=cursorPosition.getString(cursorPosition.getColumnIndexOrThrow("name1"));
            cName2=cursorPosition.getString(cursorPosition.getColumnIndexOrThrow("name2"));
            cUnit=cursorPosition.getString(cursorPosition.getColumnIndexOrThrow("unit"));
            dEP=cursorPosition.getDouble(cursorPosition.getColumnIndexOrThrow("ep"));
            dLEK=cursorPosition.getDouble(cursorPosition.getColumnIndexOrThrow("lek"));
            dLVK=cursorPosition.getDouble(cursorPosition.getColumnIndexOrThrow("lvk"));
            dLmin=cursorPosition.getDouble(cursorPosition.getColumnIndexOrThrow("lmin"));
            dGEK=cursorPosition.getDouble(cursorPosition.getColumnIndexOrThrow("gek"));
            dGVK=cursorPosition.getDouble(cursorPosition.getColumnIndexOrThrow("gvk"));
            dFEK=cursorPosition.getDouble(cursorPosition.getColumnIndexOrThrow("fek"));
            dFVK=cursorPosition.getDouble(cursorPosition.getColumnIndexOrThrow("fvk"));
            cMark=cursorPosition.getString(cursorPosition.getColumnIndexOrThrow("mark"));
            cLongtext=cursorPosition.getString(cursorPosition.getColumnIndexOrThrow("longtext"));
            cAnr=cursorPosition.getString(cursorPosition.getColumnIndexOrThrow("canr"));
        }
        else {  //Check parameters for new entry
            // Switching on a null String throws NullPointerException, so a new entry needs the
            // positionMark argument.
            switch (cMark) {
                case "S": //Hourly rate
                    // These defaults give one unit of "Std" with 60 in dLmin. A template found
                    // below replaces the unit and the minutes.
                    cUnit="Std";
                    dAmount=1.;
                    dLmin=60.;
                    if(cNumberTemplate!=null) {
                        dbHelper.open();
                        // The template number is escaped and quoted. Only an exact single match is
                        // used, so zero or several matches keep the defaults.
                        Cursor rates = dbHelper.sqlquery("Select * from hourly_rates where number=" + DatabaseUtils.sqlEscapeString(cNumberTemplate) + " and client='" + clientNr + "'");
                        if (rates.getCount() == 1) {
                            // The template's name and name1 columns fill the two name fields, and
                            // ek and vk go to dLEK and dLVK. dEP is not taken from the rate, so an
                            // hourly position starts with price 0 until onSave computes it.
                            cName1 = rates.getString(rates.getColumnIndexOrThrow("name"));
                            cName2 = rates.getString(rates.getColumnIndexOrThrow("name1"));
                            cUnit = rates.getString(rates.getColumnIndexOrThrow("unit"));
                            dLEK = rates.getDouble(rates.getColumnIndexOrThrow("ek"));
                            dLVK = rates.getDouble(rates.getColumnIndexOrThrow("vk"));
                            dLmin = rates.getDouble(rates.getColumnIndexOrThrow("lmin"));
                            cAnr = rates.getString(rates.getColumnIndexOrThrow("number"));
                        }
                        // dbHelper is closed again after the lookup. displayListViewMeasurements
                        // and onSave open it themselves before use.
                        dbHelper.close();
                        rates.close();
                    }
                    break;
                case "G": //Equipment
                    // Equipment defaults match the hourly ones except for the unit "Stk".
                    cUnit="Stk";
                    dAmount=1.;
                    dLmin=60.;
                    if(cNumberTemplate!=null) {
                        dbHelper.open();
                        // Same single-match rule as the rate lookup. The equipment row
                        // additionally supplies gek and gvk, and its vk column becomes the price
                        // dEP.
                        Cursor device = dbHelper.sqlquery("Select * from equipment where number=" + DatabaseUtils.sqlEscapeString(cNumberTemplate) + " and client='" + clientNr + "'");
                        if (device.getCount() == 1) {
                            cName1 = device.getString(device.getColumnIndexOrThrow("name"));
                            cName2 = device.getString(device.getColumnIndexOrThrow("name1"));
                            cUnit = device.getString(device.getColumnIndexOrThrow("unit"));
                            dLEK = device.getDouble(device.getColumnIndexOrThrow("lek"));
                            dLVK = device.getDouble(device.getColumnIndexOrThrow("lvk"));
                            dGEK = device.getDouble(device.getColumnIndexOrThrow("gek"));
                            dGVK = device.getDouble(device.getColumnIndexOrThrow("gvk"));
                            dLmin = device.getDouble(device.getColumnIndexOrThrow("lmin"));
                            dEP = device.getDouble(device.getColumnIndexOrThrow("vk"));
                            cAnr = device.getString(device.getColumnIndexOrThrow("number"));
                        }
                        dbHelper.close();
                        device.close();
                    }
                    break;
                // A note takes no defaults, so unit, amount and prices keep their field defaults
                // of empty text and 0.
                case "NT": //Note
                    break;
                // Every other mark, including F and P, starts as one piece of "Stk" with no
                // template lookup.
                default: //Pauschalposition
                    cUnit="Stk";
                    dAmount=1.;
                    break;
            }

        }
        // The row's values now live in the fields, so the cursor is closed on both paths.
        cursorPosition.close();

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MainActivity.toolbarState = 10; //Choose the correct menu in the toolbar
        ((MainActivity) getActivity()).toolBarRefresh(); //Request correct menu in toolbar
        // Records this fragment's name in a static field of MainActivity, next to the toolbar
        // state set above.
        MainActivity.currentFragment = "ServicesPositionsEditFragment";
        //editTextUnit not needed for every type of view
        //Init views
        switch (cMark) {
            case "S": //Hourly rate
                // The hourly layout holds names, long text, unit, amount and minutes. It has no
                // price fields and no measurements list.
                view = inflater.inflate(R.layout.fragment_services_positions_hour_recording_edit, container, false);
                editTextName1 = view.findViewById(R.id.editTextName);
                editTextName2 = view.findViewById(R.id.editTextName2);
                editTextLText = view.findViewById(R.id.editTextLText);
                editTextName1.setText(cName1);
                editTextName2.setText(cName2);
                editTextLText.setText(cLongtext);
                // Each focus listener here follows one pattern. On focus it shows the microphone
                // and makes its field the speech target; on focus loss it hides the microphone and
                // clears the target.
                editTextName1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!hasFocus) {
                            floatingMicrophone.hide();
                            clickedEditText=null;
                        }
                        else {
                            floatingMicrophone.show();
                            clickedEditText=editTextName1;
                        }
                    }
                });
                // In this layout the unit field gets no focus listener, so focusing it never makes
                // it a speech target.
                editTextUnit = view.findViewById(R.id.editTextUnit);
                // An empty unit, for example from a template with no unit, falls back to "Std" on
                // screen, and onSave saves whatever the field then holds.
                if(cUnit.length()==0) editTextUnit.setText("Std");
                else editTextUnit.setText(cUnit);
                editTextAmount = view.findViewById(R.id.editTextAmount);
                // String.valueOf on a Double gives text such as "1.0", which onSave reads back
                // unchanged.
                editTextAmount.setText(String.valueOf(dAmount));
                editTextAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!hasFocus) {
                            floatingMicrophone.hide();
                            clickedEditText=null;
                        }
                        else {
                            floatingMicrophone.show();
                            clickedEditText=editTextAmount;
                        }
                    }
                });
                editTextLmin=view.findViewById(R.id.editTextMinutes);
                editTextLmin.setText(String.valueOf(dLmin));
                editTextLmin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!hasFocus) {
                            floatingMicrophone.hide();
                            clickedEditText=null;
                        }
                        else {
                            floatingMicrophone.show();
                            clickedEditText=editTextLmin;
                        }
                    }
                });
                // The button is looked up after the listeners were registered. They read the field
                // only when focus changes, by which point it is set. It starts hidden until a
                // field gains focus.
                floatingMicrophone=view.findViewById(R.id.editServicePositionFloatingMic);
                floatingMicrophone.hide();
                floatingMicrophone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Free-form recognition in the device's default language. Input ends after
                        // 1000 ms of silence and must last at least 1500 ms.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1500);
                        // If no activity can handle the speech request, the exception message
                        // appears as a toast instead of ending the app.
                        try {
                            startActivityForResult(intent, SPEECH_REQUEST_CODE);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case "G": //Equipment
                // The equipment layout adds minutes, the price fields and a measurements list with
                // an add button.
                view = inflater.inflate(R.layout.fragment_services_positions_devices_edit, container, false);
                editTextName1 = view.findViewById(R.id.editTextName);
                editTextName1.setText(cName1);
                editTextName1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!hasFocus) {
                            floatingMicrophone.hide();
                            clickedEditText=null;
                        }
                        else {
                            floatingMicrophone.show();
                            clickedEditText=editTextName1;
                        }
                    }
                });
                editTextAmount = view.findViewById(R.id.editTextAmount);
                editTextAmount.setText(String.valueOf(dAmount));
                editTextAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!hasFocus) {
                            floatingMicrophone.hide();
                            clickedEditText=null;
                        }
                        else {
                            floatingMicrophone.show();
                            clickedEditText=editTextAmount;
                        }
                    }
                });
                editTextUnit = view.findViewById(R.id.editTextUnit);
                if(cUnit.length()==0) editTextUnit.setText("Stk");
                else editTextUnit.setText(cUnit);
                editTextUnit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!hasFocus) {
                            floatingMicrophone.hide();
                            clickedEditText=null;
                        }
                        else {
                            floatingMicrophone.show();
                            clickedEditText=editTextUnit;
                        }
                    }
                });
                editTextLmin=view.findViewById(R.id.editTextMinutes);
                editTextLmin.setText(String.valueOf(dLmin));
                // This listener only sets and clears the speech target. It does not show or hide
                // the microphone, so the button keeps the state left by the previously focused
                // field.
                editTextLmin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!hasFocus) {
                            clickedEditText = null;
                        } else {
                            clickedEditText = editTextLmin;
                        }
                    }
                });
                // editTextGVK gets no listener and only displays dGVK. onSave takes gvk from the
                // field dGVK, not from this view.
                editTextGVK=view.findViewById(R.id.editTextGVK);
                editTextGVK.setText(String.valueOf(dGVK));

                editTextEP=view.findViewById(R.id.editTextEP);
                // On save, the price in this field is parsed with checkString2Double.
                editTextEP.setText(String.valueOf(dEP));
                editTextEP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!hasFocus) {
                            floatingMicrophone.hide();
                            clickedEditText=null;
                        }
                        else {
                            floatingMicrophone.show();
                            clickedEditText=editTextEP;
                        }
                    }
                });

                //Only permitted users are allowed to see purchase and sales prices
                if(tools.CheckRights(tools.getSettings("currentUser",getContext()), "R0209")!=7){
                    // Any rights result other than 7 hides the price fields and their labels.
                    // INVISIBLE keeps their space in the layout. The fields still hold their
                    // loaded values, so onSave writes those values back.
                    editTextEP.setVisibility(View.INVISIBLE);
                    editTextGVK.setVisibility(View.INVISIBLE);
                    TextView tv=view.findViewById(R.id.textViewEP);
                    tv.setVisibility(View.INVISIBLE);
                    tv=view.findViewById(R.id.textViewVK);
                    tv.setVisibility(View.INVISIBLE);
                }

                floatingMicrophone=view.findViewById(R.id.editServicePositionFloatingMic);
                floatingMicrophone.hide();
                floatingMicrophone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1500);
                        try {
                            startActivityForResult(intent, SPEECH_REQUEST_CODE);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Opens the measurement editor for a new measurement of this position.
                imageViewAddPosition=view.findViewById(R.id.serviceEditPositionsAddButton);

                imageViewAddPosition.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newMeasurement();
                    }
                });

                // Must run before updateAmountFromMeasurements, which reads the cursorMeasurements
                // set here.
                displayListViewMeasurements();

                updateAmountFromMeasurements(); //Update stored amount. -> In Edit mode, update edittext to measurements sum.
                break;
            case "NT": //Note
                // Notes use a single text field. editTextName1 shows and edits cLongtext, and
                // onSave derives both name1 and longtext from it.
                view = inflater.inflate(R.layout.fragment_services_positions_notes_edit, container, false);
                editTextName1 = view.findViewById(R.id.editTextName);
                editTextName1.setText(cLongtext);
                editTextName1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!hasFocus) {
                            floatingMicrophone.hide();
                            clickedEditText=null;
                        }
                        else {
                            floatingMicrophone.show();
                            clickedEditText=editTextName1;
                        }
                    }
                });

                floatingMicrophone=view.findViewById(R.id.editServicePositionFloatingMic);
                floatingMicrophone.hide();
                floatingMicrophone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1500);
                        try {
                            startActivityForResult(intent, SPEECH_REQUEST_CODE);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                break;
            default:                        //Pauschalposition
                // Used for F, P and any other mark. Its fields (name2, long text, unit, EP,
                // amount) are the ones onSave's flat-rate and default branches read.
                view = inflater.inflate(R.layout.fragment_services_positions_edit, container, false);
                editTextName1 = view.findViewById(R.id.editTextName);
                editTextName2 = view.findViewById(R.id.editTextName2);
                editTextLText = view.findViewById(R.id.editTextLText);
                editTextName1.setText(cName1);
                editTextName2.setText(cName2);
                editTextLText.setText(cLongtext);
                editTextName1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!hasFocus) {
                            floatingMicrophone.hide();
                            clickedEditText=null;
                        }
                        else {
                            floatingMicrophone.show();
                            clickedEditText=editTextName1;
                        }
                    }
                });
                editTextAmount = view.findViewById(R.id.editTextAmount);
                editTextAmount.setText(String.valueOf(dAmount));
                editTextAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!hasFocus) {
                            floatingMicrophone.hide();
                            clickedEditText=null;
                            // On focus loss the amount is reparsed and shown normalized: "2,5"
                            // becomes 2.5 and is shown as "2.5". Unreadable text shows a toast and
                            // becomes 0.0.
                            dAmount=checkString2Double(editTextAmount.getText().toString());
                            editTextAmount.setText(String.valueOf(dAmount));
                        }
                        else {
                            floatingMicrophone.show();
                            clickedEditText=editTextAmount;
                        }
                    }
                });
                editTextUnit = view.findViewById(R.id.editTextUnit);
                if(cUnit.length()==0) editTextUnit.setText("Stk");
                else editTextUnit.setText(cUnit);
                editTextUnit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!hasFocus) {
                            floatingMicrophone.hide();
                            clickedEditText=null;
                        }
                        else {
                            floatingMicrophone.show();
                            clickedEditText=editTextUnit;
                        }
                    }
                });
                editTextEP=view.findViewById(R.id.editTextEP);
                editTextEP.setText(String.valueOf(dEP));
                editTextEP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!hasFocus) {
                            clickedEditText=null;
                            // The price is reparsed on focus loss, the same way as the amount.
                            // This listener leaves the microphone alone, so speech can target EP
                            // only if the button was already visible.
                            dEP=checkString2Double(editTextEP.getText().toString());
                            editTextEP.setText(String.valueOf(dEP));
                        }
                        else {
                            clickedEditText=editTextEP;
                        }
                    }
                });
                //Only permitted users are allowed to see purchase and sales prices
                if(tools.CheckRights(tools.getSettings("currentUser",getContext()), "R0209")!=7){
                    // Only EP and its label are hidden here. Amount and the measurements list stay
                    // visible.
                    editTextEP.setVisibility(View.INVISIBLE);
                    TextView tv=view.findViewById(R.id.textViewEP);
                    tv.setVisibility(View.INVISIBLE);
                }
                floatingMicrophone=view.findViewById(R.id.editServicePositionFloatingMic);
                floatingMicrophone.hide();
                floatingMicrophone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1500);
                        try {
                            startActivityForResult(intent, SPEECH_REQUEST_CODE);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                imageViewAddPosition=view.findViewById(R.id.serviceEditPositionsAddButton);

                imageViewAddPosition.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newMeasurement();
                    }
                });

                // Same order as in the equipment layout: build the list, then show the summed
                // amount.
                displayListViewMeasurements();

                updateAmountFromMeasurements();                              //Update stored amount. -> In Edit mode, update edittext to measurements sum.
                break;
        }


        // For S and NT no list was built, so cursorMeasurements stays null for those marks.
        return view;
    }

    /**
     * Runs of commas become one dot, then runs of dots collapse to one, so "3,,5" and "3..5" both
     * parse as 3.5. Text with a thousands separator such as "1.234,5" becomes "1.234.5", fails to
     * parse and yields 0.0. Surrounding whitespace is ignored by Double.parseDouble.
     */
    private Double checkString2Double(String string) {  //Verify user input amount
        Double amount = 0.;
        String tempString;

        try {
            tempString = string.replaceAll("\\,+", ".");
            tempString = tempString.replaceAll("\\.+", ".");
            // Any exception lands in the catch, including a NumberFormatException for empty text
            // and a NullPointerException for a null argument.
            amount = Double.parseDouble(tempString);
        } catch (Exception e) {
            // The caller gets 0.0 and carries on, so a save goes ahead with zero after the toast.
            Toast.makeText(getContext(), "Ungültige Eingabe", Toast.LENGTH_SHORT).show();
            amount=0.;
        }
        return amount;
    }

    /**
     * Sums the amount column of every measurement into dAmount; for example, measurements of 2.5
     * and 1.5 give 4.0, shown as "4.0". With no measurements, dAmount keeps its loaded or parsed
     * value and is only redisplayed.
     */
    private void updateAmountFromMeasurements(){    //Update position's amount to measurements amount
        // cursorMeasurements must be non-null here, which holds only after
        // displayListViewMeasurements ran for this view.
        if(cursorMeasurements.getCount()>0) {
            cursorMeasurements.moveToFirst();
            double sumAmount=0.;

            while (!cursorMeasurements.isAfterLast()){
                sumAmount+=cursorMeasurements.getDouble(cursorMeasurements.getColumnIndexOrThrow("amount"));
                cursorMeasurements.moveToNext();
            }
            // Returns the cursor to its first row after the loop has walked past the end.
            cursorMeasurements.moveToFirst();
            dAmount= sumAmount;
        }

        // Sets the stored field and also a fresh lookup of R.id.editTextAmount in view to the same
        // text.
        editTextAmount.setText(String.valueOf(dAmount));
        EditText editText = view.findViewById(R.id.editTextAmount);
        editText.setText(String.valueOf(dAmount));
    }

    /**
     * Passes id 0 together with the voucher uid, voucher type and cPosUid, so the new measurement
     * is tied to this position even before the position row exists. replace takes this fragment
     * out of main_frame, and the back-stack entry lets back return here, where onCreateView and
     * onResume rebuild the list and the sum.
     */
    private void newMeasurement() {
        Fragment frItem = new ServicesEditMeasurementsFragment();

        Bundle args=new Bundle();
        args.putLong("id", 0L);
        args.putString("voucherUid",cVoucherUid);
        args.putString("voucherType",cVoucherType);
        args.putString("positionUid",cPosUid);
        frItem.setArguments(args);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.main_frame, frItem,"ServicesMeasurementsEditFragment");
        transaction.addToBackStack("ServicesMeasurementsFragment");
        transaction.commit();
    }

    /**
     * For S and NT no list was built, so the null check skips the close.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's cursor is queried again when the view is built again.
        if (cursorMeasurements != null) cursorMeasurements.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the amount on return from the measurement editor, for P, F and G only. These
        // marks use the equipment or default layout, which built cursorMeasurements in
        // onCreateView. Any other mark in the default layout gets the sum once from onCreateView
        // but no refresh here.
        if(cMark.equals("P")||cMark.equals("F")||cMark.equals("G"))updateAmountFromMeasurements();
    }

    /**
     * Replaces dbHelper with a new instance, queries this position's measurements, and binds name,
     * amount and lastedit to the three views of each list row. Flags 0 means the adapter registers
     * no content observer, so the list changes only when this method runs again from onCreateView.
     */
    private void displayListViewMeasurements() {

        dbHelper.close();
        dbHelper=new DbAdapter(getActivity());
        dbHelper.open();
        // Matches by voucherUid and cPosUid only; this query does not filter by client.
        cursorMeasurements=dbHelper.sqlquery("Select * from services_positions_measurements where voucherUid='"+cVoucherUid+"' and posUid='"+cPosUid+"'");
        dbHelper.close();
        // The desired columns to be bound
        String[] columns = new String[] {"name","amount","lastedit"};

        // the XML defined views which the data will be bound to
        int[] to = new int[] {
                R.id.fragmentServicesListMeasurementsName,
                R.id.fragmentServicesListMeasurementsAmount,
                R.id.fragmentServicesListMeasurementsLastEdit,
        };

        // create the adapter using the cursor pointing to the desired data as well as the layout information
        dataAdapterMeasurements = new SimpleCursorAdapter(getActivity(), R.layout.fragment_services_list_measurements,
                cursorMeasurements, columns, to, 0);

        ListViewForEmbeddingInScrollView listView = view.findViewById(R.id.gridMeasurement);
        // Assign adapter to ListView
        listView.setAdapter(dataAdapterMeasurements);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int i, long l) {
                // Only the tapped row's id l is passed, without the voucher and position uids that
                // newMeasurement sends. The back-stack entry is named
                // ServicesMeasurementsEditFragment here and ServicesMeasurementsFragment in
                // newMeasurement.
                Fragment frItem = new ServicesEditMeasurementsFragment();

                Bundle args=new Bundle();
                args.putLong("id", l);
                frItem.setArguments(args);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.main_frame, frItem,"ServicesMeasurementsEditFragment");
                transaction.addToBackStack("ServicesMeasurementsEditFragment");
                transaction.commit();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {    //Processing voice entry if results are available
        Log.e("test","inside onActivityForResult in child fragment. requestCode = "+requestCode+" resultCode = "+resultCode);
        // Only a successful result for SPEECH_REQUEST_CODE is handled. Other codes and cancelled
        // recognitions just pass to super.
        if(requestCode==SPEECH_REQUEST_CODE&&resultCode==Activity.RESULT_OK){
            List<String> results=data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Takes the first recognition result and replaces the whole text of the target field.
            // If no field is the target, the text is only logged.
            String spokenText=results.get(0);

            Log.e("Aufgenommen","spokenText = "+spokenText);

            if(clickedEditText!=null)clickedEditText.setText(spokenText);
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnServicesPositionsEditInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnServicesPositionsEditInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to the activity.
        mListener = null;
    }

    /**
     * Opens dbHelper, builds one insert or update statement for the mark, runs it through sqlquery
     * and closes dbHelper. It reads the EditTexts of the layout chosen in onCreateView, so it must
     * run while that view exists: F uses the default layout's fields, G the equipment fields, S
     * the hourly fields and NT only editTextName1. Text values are quoted by
     * DatabaseUtils.sqlEscapeString.
     */
    public void onSave() {
        String theSQL;
        int entryMode = 0;

        dbHelper.open();

        // nRowId is unboxed and compared with 0. Any other id takes the update path.
        if (nRowId == 0) { //New entry
            // F, G, S and NT map to modes 0 to 3. Every other mark, P among them, maps to -1 and
            // takes the default branch.
            switch (cMark) {
                case "F": //Flat-rate
                    entryMode = 0;
                    break;
                case "G": //Equipment
                    entryMode = 1;
                    break;
                case "S": //Hourly rate
                    entryMode = 2;
                    break;
                case "NT": //Note
                    entryMode = 3;
                    break;
                default: //Pauschalposition
                    entryMode = -1;
                    break;
            }

            switch (entryMode){
                case 0: //Flat-rate
                    // The amount is checked through checkString2Double. The price columns fek,
                    // fvk and ep take the EP text as typed, with ',' turned into '.', and get no
                    // such check.
                    dAmount=checkString2Double(editTextAmount.getText().toString());

                    theSQL = "insert into services_positions (";
                    theSQL += "name1,";
                    theSQL += "name2,";
                    theSQL += "longtext,";
                    theSQL += "mark,";
                    theSQL += "amount,";
                    theSQL += "fek,";
                    theSQL += "fvk,";
                    theSQL += "ep,";
                    theSQL += "unit,";
                    theSQL += "voucherUid,";
                    theSQL += "voucherType,";
                    theSQL += "posUid,";
                    theSQL += "postype,";
                    theSQL += "client";
                    theSQL += ") VALUES (";

                    theSQL += DatabaseUtils.sqlEscapeString(editTextName1.getText().toString()); //name1
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextName2.getText().toString()); //name2
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextLText.getText().toString()); //longtext
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cMark); //mark
                    // dAmount was parsed just above, so the amount column gets text such as "1.0",
                    // or "0.0" after invalid input.
                    theSQL += "," + DatabaseUtils.sqlEscapeString(String.valueOf(dAmount)); //amount
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextEP.getText().toString().replace(",", ".")); //fek
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextEP.getText().toString().replace(",", ".")); //fvk
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextEP.getText().toString().replace(",", ".")); //ep
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextUnit.getText().toString());//unit;
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cVoucherUid);
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cVoucherType);
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cPosUid);
                    // Every insert branch writes postype "Normal" and the clientNr client.
                    theSQL += ",'Normal'";
                    theSQL += ",'" + clientNr + "'";
                    theSQL += ")";

                    break;

                case 1: //Equipment
                    // name1, amount, unit, minutes and price come from the form. The other prices
                    // are the values loaded in onCreate from the row or the equipment template.
                    dAmount=checkString2Double(editTextAmount.getText().toString());
                    // Minutes and price are parsed here, because the equipment minutes listener
                    // does no parsing of its own.
                    dLmin=checkString2Double(editTextLmin.getText().toString());
                    // When the rights check hid EP, the field still shows the loaded dEP, so that
                    // price is saved unchanged.
                    dEP=checkString2Double(editTextEP.getText().toString());

                    theSQL = "insert into services_positions (";
                    theSQL += "name1,";
                    theSQL += "mark,";
                    theSQL += "amount,";
                    theSQL += "gek,";
                    theSQL += "gvk,";
                    theSQL += "lek,";
                    theSQL += "lvk,";
                    theSQL += "lmin,";
                    theSQL += "ep,";
                    theSQL += "unit,";
                    theSQL += "voucherUid,";
                    theSQL += "voucherType,";
                    theSQL += "posUid,";
                    theSQL += "postype,";
                    theSQL += "client";
                    theSQL += ") VALUES (";

                    theSQL += DatabaseUtils.sqlEscapeString(editTextName1.getText().toString()); //name1
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cMark); //mark
                    theSQL += "," + DatabaseUtils.sqlEscapeString(String.valueOf(dAmount)); //amount
                    // These four come from the values loaded in onCreate, or 0.0 when neither the
                    // row nor a template supplied them.
                    theSQL += "," + DatabaseUtils.sqlEscapeString(dGEK.toString()); //gek
                    theSQL += "," + DatabaseUtils.sqlEscapeString(dGVK.toString()); //gvk
                    theSQL += "," + DatabaseUtils.sqlEscapeString(dLEK.toString()); //lek
                    theSQL += "," + DatabaseUtils.sqlEscapeString(dLVK.toString()); //lvk
                    theSQL += "," + DatabaseUtils.sqlEscapeString(dLmin.toString()); //lmin
                    theSQL += "," + DatabaseUtils.sqlEscapeString(dEP.toString()); //ep
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextUnit.getText().toString());//unit;
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cVoucherUid);
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cVoucherType);
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cPosUid);
                    theSQL += ",'Normal'";
                    theSQL += ",'" + clientNr + "'";
                    theSQL += ")";

                    break;

                case 2: //Hour recording. canr needed
                    // The assignment inside the product parses dAmount first. For example, input
                    // "1,5" with dLVK 40.0 gives dAmount 1.5 and dEP 60.0.
                    dEP=dLVK*(dAmount=checkString2Double(editTextAmount.getText().toString()));

                    theSQL = "insert into services_positions (";
                    theSQL += "name1,";
                    theSQL += "name2,";
                    theSQL += "longtext,";
                    theSQL += "mark,";
                    theSQL += "canr,";
                    theSQL += "amount,";
                    theSQL += "lmin,";
                    theSQL += "lek,";
                    theSQL += "lvk,";
                    theSQL += "ep,";
                    theSQL += "unit,";
                    theSQL += "voucherUid,";
                    theSQL += "voucherType,";
                    theSQL += "posUid,";
                    theSQL += "postype,";
                    theSQL += "client";
                    theSQL += ") VALUES (";

                    theSQL += DatabaseUtils.sqlEscapeString(editTextName1.getText().toString()); //name1
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextName2.getText().toString()); //name2
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextLText.getText().toString()); //longtext
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cMark); //mark
                    // canr is the number from the loaded row or the rate template, or empty text
                    // for a new entry without a template.
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cAnr); //canr
                    // The amount column gets the parsed dAmount, 0.0 for invalid input.
                    theSQL += "," + DatabaseUtils.sqlEscapeString(String.valueOf(dAmount)); //amount
                    // lmin takes the minutes text with commas replaced, without parsing.
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextLmin.getText().toString().replace(",", ".")); //lmin
                    theSQL += "," + DatabaseUtils.sqlEscapeString(String.valueOf(dLEK)); //lek
                    theSQL += "," + DatabaseUtils.sqlEscapeString(String.valueOf(dLVK)); //lvk
                    // The ep column is written with dLVK, the same value as lvk.
                    theSQL += "," + DatabaseUtils.sqlEscapeString(String.valueOf(dLVK)); //ep
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextUnit.getText().toString());//unit;
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cVoucherUid);
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cVoucherType);
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cPosUid);
                    theSQL += ",'Normal'";
                    theSQL += ",'" + clientNr + "'";
                    theSQL += ")";

                    break;

                case 3: //Note
                    theSQL = "insert into services_positions (";
                    theSQL += "name1,";
                    theSQL += "longtext,";
                    theSQL += "mark,";
                    theSQL += "voucherUid,";
                    theSQL += "voucherType,";
                    theSQL += "posUid,";
                    theSQL += "postype,";
                    theSQL += "client";
                    theSQL += ") VALUES (";

                    // name1 keeps at most the first 50 characters of the note, while longtext gets
                    // the whole text. A 120-character note stores 50 characters in name1 and all
                    // 120 in longtext.
                    theSQL += DatabaseUtils.sqlEscapeString(editTextName1.getText().toString().length()<=50?editTextName1.getText().toString():editTextName1.getText().toString().substring(0,50)); //name1
                    theSQL+="," + DatabaseUtils.sqlEscapeString(editTextName1.getText().toString()); //longtext
                    theSQL+="," + DatabaseUtils.sqlEscapeString(cMark); //mark
                    theSQL+= "," + DatabaseUtils.sqlEscapeString(cVoucherUid);
                    theSQL+= "," + DatabaseUtils.sqlEscapeString(cVoucherType);
                    theSQL+= "," + DatabaseUtils.sqlEscapeString(cPosUid);
                    theSQL+= ",'Normal'";
                    theSQL+= ",'" + clientNr + "'";
                    theSQL+=")";

                    break;

                default: //Pauschalposition
                    // Price and amount are parsed, so invalid input stores 0.0 after the toast.
                    dEP=checkString2Double(editTextEP.getText().toString());
                    dAmount=checkString2Double(editTextAmount.getText().toString());

                    theSQL = "insert into services_positions (";
                    theSQL += "name1,";
                    theSQL += "name2, ";
                    theSQL += "longtext,";
                    theSQL += "mark,";
                    theSQL += "amount,";
                    theSQL += "ep,";
                    theSQL += "mek,";
                    theSQL += "mvk,";
                    theSQL += "unit,";
                    theSQL += "voucherUid,";
                    theSQL += "voucherType,";
                    theSQL += "posUid,";
                    theSQL += "postype,";
                    theSQL += "client";
                    theSQL += ") VALUES (";

                    theSQL += DatabaseUtils.sqlEscapeString(editTextName1.getText().toString()); //name1
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextName2.getText().toString()); //name2
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextLText.getText().toString()); //longtext
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cMark); //mark
                    theSQL += "," + DatabaseUtils.sqlEscapeString(String.valueOf(dAmount)); //amount
                    // ep, mek and mvk all receive the same parsed price dEP.
                    theSQL += "," + DatabaseUtils.sqlEscapeString(dEP.toString()); //ep
                    theSQL += "," + DatabaseUtils.sqlEscapeString(dEP.toString()); //mek
                    theSQL += "," + DatabaseUtils.sqlEscapeString(dEP.toString()); //mvk
                    theSQL += "," + DatabaseUtils.sqlEscapeString(editTextUnit.getText().toString());//unit;
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cVoucherUid);
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cVoucherType);
                    theSQL += "," + DatabaseUtils.sqlEscapeString(cPosUid);
                    theSQL += ",'Normal'";
                    theSQL += ",'" + clientNr + "'";
                    theSQL += ")";

                    break;
            }


        }
        else {
            // Same mark-to-mode mapping as for an insert.
            switch (cMark) {
                case "F": //Flat-rate
                    entryMode = 0;
                    break;
                case "G": //Equipment
                    entryMode = 1;
                    break;
                case "S": //Hourly rate
                    entryMode = 2;
                    break;
                case "NT": //Note
                    entryMode = 3;
                    break;
                default: //Pauschalposition
                    entryMode = -1;
                    break;
            }

            switch (entryMode) {
                case 0: //Flat-rate
                    // Only fvk and ep change from the EP text; fek keeps its inserted value.
                    // amount is the typed text with commas replaced, without parsing.
                    theSQL = "Update services_positions set ";

                    theSQL += " name1=" + DatabaseUtils.sqlEscapeString(editTextName1.getText().toString()) + ",";
                    theSQL += " name2=" + DatabaseUtils.sqlEscapeString(editTextName2.getText().toString()) + ",";
                    theSQL += " longtext=" + DatabaseUtils.sqlEscapeString(editTextLText.getText().toString()) + ",";
                    theSQL += " unit=" + DatabaseUtils.sqlEscapeString(editTextUnit.getText().toString()) + ",";
                    theSQL += " fvk=" + DatabaseUtils.sqlEscapeString(editTextEP.getText().toString().replace(",", ".")) + ",";
                    theSQL += " ep=" + DatabaseUtils.sqlEscapeString(editTextEP.getText().toString().replace(",", ".")) + ",";
                    theSQL += " amount=" + DatabaseUtils.sqlEscapeString(editTextAmount.getText().toString().replace(",", "."));
                    // Every update branch selects the row by rowid alone.
                    theSQL += " where rowid='" + nRowId + "'";

                    break;

                case 1: //Equipment
                    // name1, amount, unit, minutes and price change for equipment; the other
                    // stored prices stay as they are. Minutes and price are parsed as on insert.
                    dLmin=checkString2Double(editTextLmin.getText().toString());
                    // Unlike minutes and price, the amount below is the raw text with commas
                    // replaced, so "1,5" is stored as "1.5" but unreadable text is stored as
                    // typed.
                    dEP=checkString2Double(editTextEP.getText().toString());
                    theSQL = "Update services_positions set ";

                    theSQL += " name1=" + DatabaseUtils.sqlEscapeString(editTextName1.getText().toString()) + ",";
                    theSQL += " unit=" + DatabaseUtils.sqlEscapeString(editTextUnit.getText().toString()) + ",";
                    theSQL += " lmin=" + DatabaseUtils.sqlEscapeString(dLmin.toString()) + ",";
                    theSQL += " ep=" + DatabaseUtils.sqlEscapeString(dEP.toString()) + ",";
                    theSQL += " amount=" + DatabaseUtils.sqlEscapeString(editTextAmount.getText().toString().replace(",", "."));
                    theSQL += " where rowid='" + nRowId + "'";

                    break;

                case 2: //Hour recording
                    theSQL = "Update services_positions set ";

                    theSQL += " name1=" + DatabaseUtils.sqlEscapeString(editTextName1.getText().toString()) + ",";
                    theSQL += " name2=" + DatabaseUtils.sqlEscapeString(editTextName2.getText().toString()) + ",";
                    theSQL += " longtext=" + DatabaseUtils.sqlEscapeString(editTextLText.getText().toString()) + ",";
                    theSQL += " lmin=" + DatabaseUtils.sqlEscapeString(editTextLmin.getText().toString().replace(",", ".")) + ",";
                    theSQL += " unit=" + DatabaseUtils.sqlEscapeString(editTextUnit.getText().toString()) + ",";
                    // ep is set from dLVK on every save, and amount and lmin are the typed texts
                    // with commas replaced. canr, lek and lvk are left as stored.
                    theSQL += " ep=" + DatabaseUtils.sqlEscapeString(dLVK.toString()) + ",";
                    theSQL += " amount=" + DatabaseUtils.sqlEscapeString(editTextAmount.getText().toString().replace(",", "."));
                    theSQL += " where rowid='" + nRowId + "'";

                    break;

                case 3: //Note
                    theSQL = "Update services_positions set ";

                    // The same 50-character cut of name1 as on insert; longtext gets the full
                    // text.
                    theSQL += " name1=" + DatabaseUtils.sqlEscapeString(editTextName1.getText().toString().length()<=50?editTextName1.getText().toString():editTextName1.getText().toString().substring(0,50)) + ",";
                    theSQL += " longtext=" + DatabaseUtils.sqlEscapeString(editTextName1.getText().toString());
                    theSQL += " where rowid='" + nRowId + "'";

                    break;

                default: //Pauschalposition
                    dEP=checkString2Double(editTextEP.getText().toString());
                    dAmount=checkString2Double(editTextAmount.getText().toString());
                    theSQL = "Update services_positions set ";

                    theSQL += " name1=" + DatabaseUtils.sqlEscapeString(editTextName1.getText().toString()) + ",";
                    theSQL += " name2=" + DatabaseUtils.sqlEscapeString(editTextName2.getText().toString()) + ",";
                    theSQL += " longtext=" + DatabaseUtils.sqlEscapeString(editTextLText.getText().toString()) + ",";
                    theSQL += " unit=" + DatabaseUtils.sqlEscapeString(editTextUnit.getText().toString()) + ",";
                    // mvk and ep take the parsed price, and mek stays as inserted. amount is
                    // parsed here too, unlike the F, G and S updates.
                    theSQL += " mvk=" + DatabaseUtils.sqlEscapeString(dEP.toString()) + ",";
                    theSQL += " ep=" + DatabaseUtils.sqlEscapeString(dEP.toString()) + ",";
                    theSQL += " amount=" + DatabaseUtils.sqlEscapeString(String.valueOf(dAmount));
                    theSQL += " where rowid='" + nRowId + "'";

                    break;
            }
        }
        // Inserts and updates both run through sqlquery. theSQL is set on every path, because each
        // inner switch has a default branch.
        dbHelper.sqlquery(theSQL);
        dbHelper.close();
    }

    /**
     * Deletes the position's measurements first, matched by voucher type, voucher uid and cPosUid,
     * and then the position row by nRowId. Measurements added under the posUid of a position that
     * was never saved are removed as well. dbHelper is opened and closed here.
     */
    public void onDelete() {
        String theSQL = "Delete from services_positions_measurements where voucherType='"+cVoucherType+"' and voucherUid='" + cVoucherUid + "' and posUid='" + cPosUid + "'";

        dbHelper.open();

        dbHelper.sqlquery(theSQL);

        theSQL = "Delete from services_positions where rowid='" + nRowId + "'";

        dbHelper.sqlquery(theSQL);

        dbHelper.close();
    }

    /**
     * Implemented by the hosting activity; onAttach enforces this when the fragment attaches.
     */
    public interface OnServicesPositionsEditInteractionListener {
        void onServiceEditInteraction();
    }
}
