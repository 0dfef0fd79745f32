/*
 * Shows a read-only preview of a service order and collects signatures before it is printed. The
 * preview holds the customer, location, employer, notes, an optional external number, a company
 * header read from company_info, and the position list read from services_positions. signedStatus
 * drives the signing flow, and setButtonState turns each value into button texts, visibility and
 * MainActivity.toolbarState. A full-screen popup with a SignaturePad captures each signature,
 * while the "rejected" and "not present" buttons advance the counter without a bitmap.
 * showConfirmationLayout then hands everything to ServicesEditPrintFragment, and
 * onSaveInstanceState keeps the signing state across recreation.
 */
package de.prilarex.kundendienst;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServicesEditPreviewFragment extends Fragment {
    /**
     * Argument keys used by newInstance and onCreate; showConfirmationLayout writes the same
     * literal strings, so renaming one here also means changing them there.
     */
    private static final String ARG_CUSTOMER = "cCustomer";
    private static final String ARG_CUSTOMER_ADDRESS = "cCustomerAddress";
    private static final String ARG_EMPLOYER_NAME = "cEmployerName";
    private static final String ARG_LOCATION = "cLocation";
    private static final String ARG_NOTES = "cNotes";
    private static final String ARG_CNR = "cCnr";
    private static final String ARG_UID = "cUid";
    private static final String ARG_MATCHCODE = "cMatchCode";
    private static final String ARG_EXTERNAL_NUMBER = "cExternalNumber";

    /**
     * Helper used here only to read and write named settings, the client number and the text-limit
     * switch.
     */
    Tools tools = new Tools();

    View view;
    Switch limitTextSize;

    /**
     * Backs the position list adapter, so it has to stay open while the list is shown;
     * onDestroyView closes it.
     */
    private Cursor cursorPositions;          // Cursor einfügen
    private SimpleCursorAdapter dataAdapterPos;        // Cursor Adapter einfügen

    TextView textViewDateTime;
    TextView serviceEditExternalNumber;
    TextView serviceEditExternalNumberCaption;


    private DbAdapter dbHelper;

    private String mCustomer;
    private String mCustomerAddress;
    private String mEmployerName;
    private String mLocation;
    private String mNotes;
    private String mUid;
    private String mMatchCode;
    private String mCnr;
    /**
     * An empty value hides both the external number and its caption in onCreateView.
     */
    String cExternalNumber;

    ImageView imageViewCompanyLogo;
    Bitmap companyLogoBitmap;

    TextView textViewSignature;
    TextView textViewSignature2;
    TextView textViewSignatureNA;
    ImageView signatureImage;
    ImageView signatureImage2;
    Button buttonSetSignature;
    Button signatureClearButton;
    Button signatureSaveButton;
    Button signatureRejectedButton;
    Button signatureNotPresentButton;
    Bitmap signatureBitmap;
    Bitmap signatureBitmap2;
    /**
     * Signing progress: 0 means nothing captured, 1 means the first signature is stored, and 2
     * means the second slot is filled by a signature or by the rejected/not-present choice.
     */
    Integer signedStatus = 0;

    private OnServicesEditPreviewInteractionListener mListener;
    SignaturePad signaturePad;

    public ServicesEditPreviewFragment() {
    }

    /**
     * Packs all nine values into the arguments bundle so that onCreate can read them again after
     * the fragment is recreated by the system.
     */
    public static ServicesEditPreviewFragment newInstance(String customer, String customerAddress, String employerName,
                                                          String location, String notes, String uid, String matchCode, String cnr, String externalNumber) {
        ServicesEditPreviewFragment fragment = new ServicesEditPreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CUSTOMER, customer);
        args.putString(ARG_CUSTOMER_ADDRESS, customerAddress);
        args.putString(ARG_EMPLOYER_NAME, employerName);
        args.putString(ARG_LOCATION, location);
        args.putString(ARG_NOTES, notes);
        args.putString(ARG_UID, uid);
        args.putString(ARG_MATCHCODE, matchCode);
        args.putString(ARG_CNR, cnr);
        args.putString(ARG_EXTERNAL_NUMBER, externalNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every order field stays null.
        if (getArguments() != null) {
            mCustomer = getArguments().getString(ARG_CUSTOMER);
            mCustomerAddress = getArguments().getString(ARG_CUSTOMER_ADDRESS);
            mEmployerName = getArguments().getString(ARG_EMPLOYER_NAME);
            mLocation = getArguments().getString(ARG_LOCATION);
            mNotes = getArguments().getString(ARG_NOTES);
            mUid = getArguments().getString(ARG_UID);
            mMatchCode = getArguments().getString(ARG_MATCHCODE);
            mCnr = getArguments().getString(ARG_CNR);
            cExternalNumber = getArguments().getString(ARG_EXTERNAL_NUMBER);
        }
        // Check for Permission "Read/Write" on external storage
        // Prüfen auf Berechtigung "Lesen/Schreiben" auf externem Speicher
        MainActivity.verifyStoragePermissions(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sets the shared toolbar state and refreshes the toolbar before the layout exists;
        // setButtonState at the end of this method may change the state again.
        MainActivity.toolbarState = 7;
        ((MainActivity) getActivity()).toolBarRefresh();
        MainActivity.currentFragment = "ServicesEditPreviewFragment";
        view = inflater.inflate(R.layout.fragment_services_edit_preview, container, false);
        // Must run right after inflating: it needs view to find the list, and it creates dbHelper,
        // which the company query below opens again.
        displayListViewPositions();
        textViewDateTime = view.findViewById(R.id.serviceEditPreviewDateTime);
        textViewDateTime.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date()));
        ((TextView) view.findViewById(R.id.serviceEditPreviewCustomer)).setText(mCustomer + "\n" + mCustomerAddress);
        ((TextView) view.findViewById(R.id.serviceEditPreviewLocation)).setText(mLocation);
        ((TextView) view.findViewById(R.id.serviceEditPreviewServiceNr)).setText("Arbeitseinsatz");
        ((TextView) view.findViewById(R.id.serviceEditPreviewEmployer)).setText(mEmployerName);
        ((TextView) view.findViewById(R.id.serviceEditPreviewNotes)).setText(mNotes);
        TextView companyEdit = view.findViewById(R.id.serviceEditPreviewCompany);
        serviceEditExternalNumber = view.findViewById(R.id.serviceEditPreviewExternalNumber);
        serviceEditExternalNumber.setText(cExternalNumber);
        serviceEditExternalNumberCaption = view.findViewById(R.id.serviceEditPreviewExternalNumberCaption);
        // The external number row is shown only when a non-empty number was passed in.
        if (cExternalNumber.length() == 0) {
            serviceEditExternalNumber.setVisibility(View.GONE);
            serviceEditExternalNumberCaption.setVisibility(View.GONE);
        }
        textViewSignature = view.findViewById(R.id.serviceEditSignatureTextView);
        // Signature captions and the "not available" note start hidden; setButtonState reveals
        // them according to signedStatus.
        textViewSignature.setVisibility(View.GONE);
        textViewSignature2 = view.findViewById(R.id.serviceEditSignatureTextView2);
        textViewSignature2.setVisibility(View.GONE);
        textViewSignatureNA = view.findViewById(R.id.serviceEditSignatureNA);
        textViewSignatureNA.setVisibility(View.GONE);

        signatureImage = view.findViewById(R.id.imageViewSignature);
        signatureImage.setImageBitmap(signatureBitmap);
        signatureImage2 = view.findViewById(R.id.imageViewSignature2);
        signatureImage2.setImageBitmap(signatureBitmap2);
        signatureRejectedButton = view.findViewById(R.id.buttonSignatureRejected);
        signatureNotPresentButton = view.findViewById(R.id.buttonSignatureNotPresent);

        //Datenbankzugriff
        dbHelper.open();
        // Looks up the company header for the client number stored in settings; only the current
        // row of the result is read.
        Cursor cursorCompanyInfo = dbHelper.sqlquery("Select * from company_info where client='" + tools.getSettings("clientnr", getActivity()) + "'");
        if (cursorCompanyInfo.getCount() > 0) {
            companyEdit.setText(cursorCompanyInfo.getString(cursorCompanyInfo.getColumnIndexOrThrow("name")) + ", "
                    + cursorCompanyInfo.getString(cursorCompanyInfo.getColumnIndexOrThrow("street")) + ", "
                    + cursorCompanyInfo.getString(cursorCompanyInfo.getColumnIndexOrThrow("postalcode")) + " "
                    + cursorCompanyInfo.getString(cursorCompanyInfo.getColumnIndexOrThrow("town")) + " ");
            // The logo column holds Base64 text, which is decoded to bytes and then to a bitmap;
            // BitmapFactory returns null for bytes it cannot decode, which leaves the image empty.
            byte[] endodeByte = Base64.decode(cursorCompanyInfo.getString(cursorCompanyInfo.getColumnIndexOrThrow("logo")), Base64.DEFAULT);
            companyLogoBitmap = BitmapFactory.decodeByteArray(endodeByte, 0, endodeByte.length);
        }
        cursorCompanyInfo.close();
        dbHelper.close();
        imageViewCompanyLogo = view.findViewById(R.id.imageViewCompanyLogo);
        // If no company row exists, companyLogoBitmap is never set and the logo view stays blank.
        imageViewCompanyLogo.setImageBitmap(companyLogoBitmap);

        buttonSetSignature = view.findViewById(R.id.buttonSetSignature);
        buttonSetSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the second slot is filled, the main button acts as "sign again": resetting
                // to 0 makes setButtonState drop both bitmaps. Below 2 it opens the signature
                // popup, using view only as the anchor for the window token.
                if (signedStatus >= 2) {
                    signedStatus = 0;
                    setButtonState();
                } else {
                    onButtonShowPopupWindowClick(view);
                }
            }
        });

        signatureRejectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts as the second signature without a bitmap. These buttons are visible only
                // at status 1, so a first signature (status 1) followed by this tap gives status
                // 2, with signatureBitmap2 still null and the note explaining why.
                signedStatus++;
                textViewSignatureNA.setVisibility(View.VISIBLE);
                textViewSignatureNA.setText("Unterschrift\nverweigert");
                setButtonState();
            }
        });
        signatureNotPresentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signedStatus++;
                textViewSignatureNA.setVisibility(View.VISIBLE);
                textViewSignatureNA.setText("Keine unterschriftberechtigte\nPerson anwesend");
                setButtonState();
            }
        });

        // Restores signing state after the listeners are set up. The note's visibility comes back
        // as the saved View constant, and setButtonState below then redraws the images for the
        // restored status.
        if (savedInstanceState != null) {
            signatureBitmap = savedInstanceState.getParcelable("signatureBitmap");
            signatureBitmap2 = savedInstanceState.getParcelable("signatureBitmap2");
            signedStatus = savedInstanceState.getInt("signedStatus");
            textViewSignatureNA.setText(savedInstanceState.getString("textViewSignatureNAText"));
            textViewSignatureNA.setVisibility(savedInstanceState.getInt("textViewSignatureNAVisibility"));
        }
        // Brings buttons, captions and toolbar in line with signedStatus; at 0 this also clears
        // both bitmaps.
        setButtonState();
        return view;
    }

    /**
     * Passes the order data and the signatures to ServicesEditPrintFragment. The keys must match
     * what that fragment reads. The back stack entry lets Back return to this preview.
     */
    public void showConfirmationLayout() {
        ServicesEditPrintFragment fragment = new ServicesEditPrintFragment();
        Bundle bundle = new Bundle();
        bundle.putString("cCustomer", mCustomer);
        bundle.putString("cCustomerAddress", mCustomerAddress);
        bundle.putString("cEmployerName", mEmployerName);
        bundle.putString("cLocation", mLocation);
        bundle.putString("cNotes", mNotes);
        bundle.putString("cUid", mUid);
        bundle.putString("cMatchCode", mMatchCode);
        bundle.putString("cCnr", mCnr);
        bundle.putString("cExternalNumber", cExternalNumber);
        bundle.putParcelable("signatureBitmap", signatureBitmap);
        bundle.putParcelable("signatureBitmap2", signatureBitmap2);
        // The note text is passed whether or not the note is currently visible.
        bundle.putString("cSignatureNA", textViewSignatureNA.getText().toString());
        fragment.setArguments(bundle);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Swaps this preview out of the main container.
        transaction.replace(R.id.main_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys written here must match the ones read back in onCreateView.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("signatureBitmap", signatureBitmap);
        savedInstanceState.putParcelable("signatureBitmap2", signatureBitmap2);
        savedInstanceState.putString("textViewSignatureNAText", textViewSignatureNA.getText().toString());
        savedInstanceState.putInt("textViewSignatureNAVisibility", textViewSignatureNA.getVisibility());
        savedInstanceState.putInt("signedStatus", signedStatus);
    }

    /**
     * Loads the order's positions and binds them to the embedded list, then wires the switch that
     * limits long texts to three lines.
     */
    private void displayListViewPositions() {
        dbHelper = new DbAdapter(getActivity());
        dbHelper.open();
        // For rows marked 'NT' the displayed name1 is the long text alone and longtext comes back
        // empty. Other rows join name1, a newline and name2 (only when name2 has length) followed
        // directly by longtext: name1 'A', name2 'B' and longtext 'C' give "A\nBC". A NULL name2
        // has NULL length and takes the ELSE branch.
        cursorPositions = dbHelper.sqlquery("SELECT\n" +
                "    _id\n" +
                "  , mark\n" +
                "  , CASE\n" +
                "        WHEN mark = 'NT'\n" +
                "            THEN longtext\n" +
                "            ELSE\n" +
                "                (\n" +
                "                    CASE\n" +
                "                        WHEN LENGTH(name2) > 0\n" +
                "                            THEN name1\n" +
                "                                || '\n'" +
                "                                || name2\n" +
                "                                || longtext\n" +
                "                            ELSE name1\n" +
                "                               || longtext\n" +
                "                    END\n" +
                "                )\n" +
                "    END AS name1\n" +
                "  , CASE\n" +
                "        WHEN mark = 'NT'\n" +
                "            THEN ''\n" +
                "            ELSE longtext\n" +
                "    END as longtext\n" +
                "  , amount\n" +
                "  , unit\n" +
                "FROM\n" +
                "    services_positions\n" +
                "WHERE\n" +
                "    voucherUid = '"+mUid+"'");
        dbHelper.close();

        // Columns and view ids pair up by position: mark goes to the KZ view, name1 to the name
        // view, then amount and unit. The selected longtext column is not shown.
        String[] from = new String[]{
                "mark",
                "name1",
                "amount",
                "unit"
        };

        int[] to = new int[]{
                R.id.fragmentServicesListPositionsKZ,
                R.id.fragmentServicesListPositionsName1,
                R.id.fragmentServicesListPositionsAmount,
                R.id.fragmentServicesListPositionsUnit,
        };
        // The _id column selected in the query is required by the cursor adapter; flag 0 turns off
        // automatic requerying.
        dataAdapterPos = new SimpleCursorAdapter(getActivity(), R.layout.fragment_services_list_positions, cursorPositions, from, to, 0);
        // ViewBinder einrichten, damit der Positionstext je nach Schalter
        // auf drei Zeilen gekürzt werden kann.
        dataAdapterPos.setViewBinder(new CustomViewBinder());
        ListViewForEmbeddingInScrollView listView = view.findViewById(R.id.editServicePreviewListViewPositions);
        listView.setAdapter(dataAdapterPos);
        final Switch swLimitTexts = view.findViewById(R.id.switchLimitTexts);
        // The switch starts checked only when the stored setting is exactly "1".
        swLimitTexts.setChecked(tools.getSettings("PrintSettings_LimitLongtext", getActivity()).equals("1"));
        // Stores the new switch state as "1" or "0" and rebinds the rows, so CustomViewBinder
        // applies the new line limit; both branches do the same refresh.
        swLimitTexts.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (swLimitTexts.isChecked()) {
                tools.updateSettings("PrintSettings_LimitLongtext", "1", getActivity());
            } else {
                tools.updateSettings("PrintSettings_LimitLongtext", "0", getActivity());

            }
            if (isChecked) {
                dataAdapterPos.notifyDataSetChanged();
            } else {
                dataAdapterPos.notifyDataSetChanged();
            }
        });

    }
    /**
     * Handles only the position name view, returning false so the adapter binds the other columns
     * in its default way.
     */
    private class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view.getId() == R.id.fragmentServicesListPositionsName1) {
                TextView name1 = (TextView) view;
                // Reads the switch from the fragment's view on every bind, so binding must happen
                // while that view exists.
                Switch swLimitTexts1 = getView().findViewById(R.id.switchLimitTexts);
                if (swLimitTexts1.isChecked()){
                    // Checked: at most three lines, ending in an ellipsis. Unchecked: the line
                    // limit and ellipsis are removed.
                    name1.setMaxLines(3);
                    name1.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    name1.setMaxLines(Integer.MAX_VALUE);
                    name1.setEllipsize(null);
                }
                name1.setText(cursor.getString(columnIndex));
                return true;
            }
            return false;
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement the listener; attaching to any other activity
            // fails at once with a clear message.
            mListener = (OnServicesEditPreviewInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnServicesEditPreviewInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's cursor is queried again when the view is built again.
        if (cursorPositions != null) cursorPositions.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Only opens the print preview and always returns false.
     */
    public Boolean createPDF() {
        showConfirmationLayout();
        return false;
    }

    /**
     * Marks the order with this uid as having the given status and stamps statuslastchange,
     * completiondate and lastedit with SQLite's current local time; the cursor returned by the
     * update is closed at once.
     */
    public void setState(Integer status) {
        dbHelper.open(); //Datenbank geöffnet
        String SQL = "Update services";
        SQL += " set ";
        SQL += " status='"+status.toString()+"',";
        SQL += " statuslastchange=datetime('now','localtime'),";
        SQL += " completiondate=datetime('now','localtime'),";
        SQL += " lastedit=datetime('now','localtime')";
        SQL += " where";
        SQL += " uid='" + mUid + "'";
        dbHelper.sqlquery(SQL).close();
        dbHelper.close(); //Datenbank geschlossen
    }

    /**
     * Maps signedStatus to the UI. A value outside 0 to 2 matches no case, so only the toolbar is
     * refreshed; case 1 leaves the note's visibility unchanged.
     */
    public void setButtonState() {
        switch (signedStatus) {
            case 0:
                // Resetting to 0 drops both captured signatures for good, not just their display.
                signatureBitmap = null;
                signatureImage.setImageBitmap(null);
                signatureBitmap2 = null;
                signatureImage2.setImageBitmap(null);
                buttonSetSignature.setText(R.string.signatureButton1);
                textViewSignature.setVisibility(View.GONE);
                textViewSignature2.setVisibility(View.GONE);
                textViewSignatureNA.setVisibility(View.GONE);
                signatureRejectedButton.setVisibility(View.GONE);
                signatureNotPresentButton.setVisibility(View.GONE);
                MainActivity.toolbarState = 7;
                break;
            case 1:
                buttonSetSignature.setText(R.string.signatureButton2);
                textViewSignature.setVisibility(View.VISIBLE);
                textViewSignature2.setVisibility(View.GONE);
                signatureImage.setImageBitmap(signatureBitmap);
                signatureRejectedButton.setVisibility(View.VISIBLE);
                signatureNotPresentButton.setVisibility(View.VISIBLE);
                MainActivity.toolbarState = 7;
                break;
            case 2:
                buttonSetSignature.setText(R.string.signatureButtonSignAgain);
                textViewSignature.setVisibility(View.VISIBLE);
                textViewSignature2.setVisibility(View.VISIBLE);
                signatureImage.setImageBitmap(signatureBitmap);
                signatureImage2.setImageBitmap(signatureBitmap2);
                signatureRejectedButton.setVisibility(View.GONE);
                signatureNotPresentButton.setVisibility(View.GONE);
                // The toolbar switches to its other state only when the second slot is filled;
                // every other status keeps state 7.
                MainActivity.toolbarState = 11;
                break;
        }
        ((MainActivity) getActivity()).toolBarRefresh();
    }

    // call this method when required to show popup
    public void onButtonShowPopupWindowClick(View anchorView) {

        // inflate the layout of the popup window
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the popup window hosts this view.
        View popupView = inflater.inflate(R.layout.fragment_signaturepad, null);

        // create the popup window
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        boolean focusable = true; // lets taps outside the popup also dismiss it
        // A full-screen popup that takes focus, so it receives touches meant for the signature
        // pad.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);

        signatureSaveButton = popupView.findViewById(R.id.buttonSignatureValid);
        signatureClearButton = popupView.findViewById(R.id.buttonSignatureDelete);
        // Repeats the visibility rule from setButtonState: the alternative buttons show only while
        // the second slot is open.
        if (signedStatus == 1) {
            signatureRejectedButton.setVisibility(View.VISIBLE);
            signatureNotPresentButton.setVisibility(View.VISIBLE);
        } else {
            signatureRejectedButton.setVisibility(View.GONE);
            signatureNotPresentButton.setVisibility(View.GONE);
        }
        signatureSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving at 0 stores the first bitmap and at 1 stores the second. Above 1 the
                // popup is dismissed here, and the else branch below then also resets to 0. The
                // save button stays disabled after each save until a new stroke triggers onSigned.
                if (signedStatus > 1) {
                    popupWindow.dismiss();
                }
                if (signedStatus == 0) {
                    signatureSaveButton.setEnabled(false);
                    signedStatus++;
                    // Copies the current strokes onto a transparent bitmap before the popup
                    // closes.
                    signatureBitmap = signaturePad.getTransparentSignatureBitmap(true);
                    popupWindow.dismiss();
                } else {
                    if (signedStatus == 1) {
                        signatureSaveButton.setEnabled(false);
                        signedStatus++;
                        signatureBitmap2 = signaturePad.getTransparentSignatureBitmap(true);
                        popupWindow.dismiss();
                    } else {
                        signatureSaveButton.setEnabled(true);
                        signedStatus = 0;
                        popupWindow.dismiss();
                    }
                }
                setButtonState();
            }
        });
        signatureClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires onClear, which disables save and clear until the next stroke.
                signaturePad.clear();
                signaturePad.setEnabled(true);
            }
        });
        // signaturePad is a field set each time the popup opens; the save and clear listeners
        // above read it only when clicked, after this assignment.
        signaturePad = popupView.findViewById(R.id.signaturePad);
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                //Event triggered when the pad is touched
                //Ereignis, das ausgelöst wird, wenn auf das Pad gedrückt wird
            }

            @Override
            public void onSigned() {
                //Event triggered when the pad is signed
                //Ereignis, das ausgelöst wird, wenn die Unterschrift durchgeführt wurde
                signatureSaveButton.setEnabled(true);
                signatureClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                //Event triggered when the pad is cleared
                //Ereignis, das ausgelöst wird, wenn die Unterschrift gelöscht wurde
                signatureSaveButton.setEnabled(false);
                signatureClearButton.setEnabled(false);
            }
        });

        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

    }

    /**
     * Callback contract the hosting activity must implement, checked in onAttach.
     */
    public interface OnServicesEditPreviewInteractionListener {
        void onServiceEditPreviewInteraction();
    }

}
