/*
 * Builds a read-only service report from fragment arguments and local database rows, turns the
 * measured layout into a multi-page PDF, and then closes the service. newInstance packs customer,
 * service and signature data into arguments, and onCreate unpacks them into fields. onCreateView
 * fills the layout, including a positions list from services_positions and a company header from
 * company_info. After the first layout pass, onViewCreated calls createPDF, which saves the file,
 * records it as media, moves the service status from 3 to 4 and locks the service. The screen then
 * pops itself from the back stack. Every database call goes through the dbHelper that
 * displayListViewPositions creates, so that method must run first.
 */
package de.prilarex.kundendienst;

import android.app.Activity;
import android.app.Fragment;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.acra.ACRA;

public class ServicesEditPrintFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; createPDF and displayListViewPositions look up their
     * child views through it, so both need onCreateView to have run.
     */
    View view;
    private String mCustomer;
    private String mCustomerAddress;
    private String mEmployerName;
    private String mLocation;
    private String mNotes;
    private String mUid;
    private String mMatchCode;
    private String mCnr;
    private String mNaText;

    String cExternalNumber;
    TextView serviceEditExternalNumber;
    TextView serviceEditExternalNumberCaption;

    Bitmap signatureBitmap;
    Bitmap signatureBitmap2;
    TextView textViewSignature;
    TextView textViewSignature2;
    TextView textViewDateTime;
    TextView textViewSignatureNA;
    ImageView signatureImage;
    ImageView signatureImage2;
    Button signatureClearButton;
    Button signatureSaveButton;
    Button buttonSetSignature;
    Button signatureNotPresentButton;
    Button signatureRejectedButton;
    Tools tools = new Tools();
    Bitmap companyLogoBitmap;
    ImageView imageViewCompanyLogo;

    Integer signedStatus = 0;

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them; a key
     * changed in one place must change in the other.
     */
    private static final String ARG_CUSTOMER = "cCustomer";
    private static final String ARG_CUSTOMER_ADDRESS = "cCustomerAddress";
    private static final String ARG_EMPLOYER_NAME = "cEmployerName";
    private static final String ARG_LOCATION = "cLocation";
    private static final String ARG_NOTES = "cNotes";
    private static final String ARG_UID = "cUid";
    private static final String ARG_MATCHCODE = "cMatchCode";
    private static final String ARG_CNR = "cCnr";
    private static final String ARG_EXTERNAL_NUMBER = "cExternalNumber";
    private static final String ARG_SIGNATUREBITMAP1 = "signatureBitmap";
    private static final String ARG_SIGNATUREBITMAP2 = "signatureBitmap2";
    private static final String ARG_SIGNATURE_NA_TEXT = "cSignatureNA";

    private OnServicesEditPrintInteractionListener mListener;

    /**
     * Created only in displayListViewPositions; onCreateView, createPDF and setState call open and
     * close on it and assume it already exists.
     */
    private DbAdapter dbHelper;

    // Datenbankfelder
    private Cursor cursorPositions;

    // für Anzeigefelder
    private SimpleCursorAdapter dataAdapterPos;

    SignaturePad signaturePad;

    /**
     * mCnr, cExternalNumber and the signature NA text must not be null, because onCreateView calls
     * length() on each without a null check; the bitmaps may be null and then leave their image
     * views empty.
     */
    public static ServicesEditPrintFragment newInstance (String customer, String customerAddress, String employerName, String location,
                                                   String notes, String uid, String matchCode, String cnr,  String externalnumer, Bitmap signatureBitmap1, Bitmap signatureBitmap2,
                                                   String textViewSignatureNA) {
        ServicesEditPrintFragment fragment = new ServicesEditPrintFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CUSTOMER, customer);
        args.putString(ARG_CUSTOMER_ADDRESS, customerAddress);
        args.putString(ARG_EMPLOYER_NAME, employerName);
        args.putString(ARG_LOCATION, location);
        args.putString(ARG_NOTES, notes);
        args.putString(ARG_UID, uid);
        args.putString(ARG_MATCHCODE, matchCode);
        args.putString(ARG_CNR, cnr);
        args.putString(ARG_EXTERNAL_NUMBER, externalnumer);
        args.putParcelable(ARG_SIGNATUREBITMAP1, signatureBitmap1);
        args.putParcelable(ARG_SIGNATUREBITMAP2, signatureBitmap2);
        args.putString(ARG_SIGNATURE_NA_TEXT, textViewSignatureNA);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this no-argument constructor, so all data must travel
     * through the arguments bundle set in newInstance.
     */
    public ServicesEditPrintFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null, and onCreateView would fail at its first
        // length() call.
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
            mNaText = getArguments().getString(ARG_SIGNATURE_NA_TEXT);
            signatureBitmap = getArguments().getParcelable(ARG_SIGNATUREBITMAP1);
            signatureBitmap2 = getArguments().getParcelable(ARG_SIGNATUREBITMAP2);
        }

        // Storage-Permissions prüfen
        MainActivity.verifyStoragePermissions(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.toolbarState = 7;
        ((MainActivity)getActivity()).toolBarRefresh();
        MainActivity.currentFragment = "ServicesEditPrintFragment";
        view = inflater.inflate(R.layout.fragment_service_edit_print, container, false);
        // Must come before the company query below, because this call creates dbHelper.
        displayListViewPositions();
        textViewDateTime = view.findViewById(R.id.serviceEditPrintDateTime);
        // The timestamp is taken once, when the view is built; createPDF reuses this text in the
        // file name, so the name matches the time printed on the report.
        textViewDateTime.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date()));
        TextView custometTextView = view.findViewById(R.id.serviceEditPrintCustomer);
        custometTextView.setText(mCustomer + "\n" + mCustomerAddress);
        TextView locationTextView = view.findViewById(R.id.serviceEditPrintLocation);
        locationTextView.setText(mLocation);
        TextView cnrTextView = view.findViewById(R.id.serviceEditPrintServiceNr);
        // An empty service number leaves only the caption, so no dangling space follows the word.
        if (mCnr.length()>0) {
            cnrTextView.setText("Arbeitseinsatz " + mCnr);
        } else {
            cnrTextView.setText("Arbeitseinsatz");
        }
        TextView employerTextView = view.findViewById(R.id.serviceEditPrintEmployer);
        employerTextView.setText(mEmployerName);
        TextView textViewNotes = view.findViewById(R.id.serviceEditPrintNotes);
        textViewNotes.setText(mNotes);
        final TextView companyTextView = view.findViewById(R.id.serviceEditPrintCompany);

        serviceEditExternalNumber = view.findViewById(R.id.serviceEditPrintExternalNumber);
        serviceEditExternalNumber.setText(cExternalNumber);
        serviceEditExternalNumberCaption = view.findViewById(R.id.serviceEditPrintExternalNumberCaption);

        //Signaturen&Texte
        textViewSignature = view.findViewById(R.id.serviceEditSignatureTextView);
        textViewSignature2 = view.findViewById(R.id.serviceEditSignatureTextView2);
        textViewSignatureNA = view.findViewById(R.id.serviceEditSignatureNA);

        // With no external number, both the value and its caption are hidden, so no empty label is
        // printed.
        if (cExternalNumber.length() == 0) {
            serviceEditExternalNumber.setVisibility(View.GONE);
            serviceEditExternalNumberCaption.setVisibility(View.GONE);
        }

        // The not-present or rejected text appears only when it is non-empty and there is no
        // second signature image; in every other case the view is removed from the layout.
        if (mNaText.length() > 0  && signatureBitmap2 == null) {
            textViewSignatureNA.setText(mNaText);
        } else {
            textViewSignatureNA.setVisibility(View.GONE);
        }

        signatureImage = view.findViewById(R.id.imageViewSignature);
        signatureImage.setImageBitmap(signatureBitmap);
        signatureImage2 = view.findViewById(R.id.imageViewSignature2);
        signatureImage2.setImageBitmap(signatureBitmap2);

        signatureRejectedButton = view.findViewById(R.id.buttonSignatureRejected);
        signatureNotPresentButton = view.findViewById(R.id.buttonSignatureNotPresent);

        String sql;

        // Firmeninfos holen
        sql = "Select * from company_info where client='"+tools.getSettings("clientnr", getActivity())+"'";
        dbHelper.open();
        Cursor cursor = dbHelper.sqlquery(sql);

        if (cursor.getCount()>0) {
            // The header reads "name, street, postalcode town". The logo column holds Base64 text,
            // which is decoded into bytes and then into a bitmap; with no matching row,
            // companyLogoBitmap stays null.
            companyTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")) + ", " + cursor.getString(cursor.getColumnIndexOrThrow("street")) + ", " + cursor.getString(cursor.getColumnIndexOrThrow("postalcode")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("town")) + " ");
            byte[] byteLogo = Base64.decode(cursor.getString(cursor.getColumnIndexOrThrow("logo")), Base64.DEFAULT);
            companyLogoBitmap = BitmapFactory.decodeByteArray(byteLogo, 0, byteLogo.length);
        }
        cursor.close();
        dbHelper.close();

        // CompanyLogo
        imageViewCompanyLogo = view.findViewById(R.id.imageViewCompanyLogo);
        imageViewCompanyLogo.setImageBitmap(companyLogoBitmap);

        // After recreation, values written by onSaveInstanceState replace the ones just taken from
        // the arguments; the stored visibility is the raw View constant and is applied unchanged.
        if (savedInstanceState != null) {
            signatureBitmap = savedInstanceState.getParcelable("signatureBitmap");
            signatureBitmap2 = savedInstanceState.getParcelable("signatureBitmap2");
            signedStatus = savedInstanceState.getInt("signedStatus");
            textViewSignatureNA.setText(savedInstanceState.getString("textViewSignatureNAText"));
            textViewSignatureNA.setVisibility(savedInstanceState.getInt("textViewSignatureNAVisibility"));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // PDF erst erzeugen, wenn das Layout vermessen ist
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every layout pass; removing the listener first makes the
                // PDF and the service closing run exactly once.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // On success the edit fragment found by tag is set to state 4 and saved, media and
                // GPS sync start, and three back-stack entries are popped. On failure only two are
                // popped.
                if (createPDF()) {
                    // Service abschließen
                    ServicesEditFragment servicesEditFragment = (ServicesEditFragment)getFragmentManager().findFragmentByTag("ServicesEditFragment");
                    if (servicesEditFragment!=null) {
                        servicesEditFragment.setState(4);
                        servicesEditFragment.onSave();
                    }
                    ((MainActivity) getActivity()).syncServicesMedia(false);
                    ((MainActivity) getActivity()).syncGPS();

                    // Back-Stack 3x zurücksetzen
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                        Toast.makeText(MainActivity.context, "Einsatz wurde abgeschlossen", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainActivity.context, "PDF konnte nicht erzeugt werden", Toast.LENGTH_LONG).show();
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                    }
                }
            }
        });
    }

    /**
     * Keeps the signatures and the NA label text and visibility across recreation; onCreateView
     * reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("signatureBitmap", signatureBitmap);
        outState.putParcelable("signatureBitmap2", signatureBitmap2);
        outState.putString("textViewSignatureNAText", textViewSignatureNA.getText().toString());
        outState.putInt("textViewSignatureNAVisibility", textViewSignatureNA.getVisibility());
        outState.putInt("signedStatus", signedStatus);
    }

    /**
     * For rows marked 'NT', the query moves longtext into the name column and blanks the longtext
     * column. Other rows join name1 and name2 with a newline when name2 is non-empty, so name1
     * "Pump" and name2 "Type B" show as two lines. The cursor stays in a field for the adapter and
     * is closed in onDestroyView.
     */
    private void displayListViewPositions() {
        dbHelper = new DbAdapter(getActivity());
        dbHelper.open();

        String sql = "SELECT\n" +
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
                "                                || '\n" +
                "'                                 || name2\n" +
                "                            ELSE name1\n" +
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
                "    voucherUid = '"+mUid+"'";
        cursorPositions = dbHelper.sqlquery(sql);
        dbHelper.close();
        // Column names and view ids pair up by position, so both arrays must keep the same order;
        // SimpleCursorAdapter also needs the selected _id column.
        String[] fromFieldNames = new String[] {"mark", "name1", "longtext", "amount", "unit"};
        int[] toViewsIDs = new int[]{R.id.fragmentServicesListPositionsKZ, R.id.fragmentServicesListPositionsName1, R.id.fragmentServicesListPositionsLongtext,
                R.id.fragmentServicesListPositionsAmount, R.id.fragmentServicesListPositionsUnit};
        dataAdapterPos = new SimpleCursorAdapter(getActivity(), R.layout.fragment_services_list_positions_printversion, cursorPositions, fromFieldNames, toViewsIDs, 0);
        // ViewBinder aktivieren
        dataAdapterPos.setViewBinder(new CustomViewBinder());

        final ListViewForEmbeddingInScrollView listView = view.findViewById(R.id.editServicePrintListViewPositions);
        listView.setAdapter(dataAdapterPos);
    }

    /**
     * Only the long-text view gets custom binding; returning false for every other view lets
     * SimpleCursorAdapter set their text itself.
     */
    private class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            int viewId = view.getId();
            TextView textView;
            switch (viewId) {
                case R.id.fragmentServicesListPositionsLongtext:
                    textView = (TextView) view;
                    // The setting is read on every bind. Both branches set max lines and ellipsize
                    // explicitly, because list rows are reused and would otherwise keep the
                    // previous row's limit.
                    if (tools.getSettings("PrintSettings_LimitLongtext", getActivity()).equals("1")) {
                        textView.setMaxLines(3);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                    } else {
                        textView.setMaxLines(Integer.MAX_VALUE);
                        textView.setEllipsize(null);
                    }
                    textView.setText(cursor.getString(columnIndex));
                    return true;
            }
            return false;
        }
    }

    /**
     * Fails fast when the hosting activity does not implement the listener interface, rather than
     * failing later on a call.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnServicesEditPrintInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnServicesEditPrintInteractionListener");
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

    public interface OnServicesEditPrintInteractionListener {
        void onServiceEditPreviewInteraction();
    }

    /**
     * Returns true only if the PDF is written, registered as media, and the service is locked. The
     * status goes to 3 before rendering, so any failure leaves the service at 3.
     */
    public Boolean createPDF () {
        boolean successful = true;

        //Status auf "In Quittierung" setzen
        setState(3);

        PdfDocument doc = new PdfDocument();
        View content = view.findViewById(R.id.servicesEditPrintFragmentConstraintLayout);

        int height = content.getHeight();
        int width = content.getWidth();

        double pageHeight = 3272;
        double pageHeightWithFooter = 3272;

        // Each page holds a 3272-high slice, and each following page starts 10 lower than the
        // previous slice ends. A content height of 7000 gives ceil(7000/3272)=3, then
        // (7000+30)/3272≈2.15, which rounds up to 3 pages. A height of exactly 3272 gives
        // 3282/3272, which rounds up to 2 pages. A height of 0 gives no pages.
        int heightInt = (int) Math.ceil ((height + ((int) Math.ceil (height / pageHeightWithFooter) * 10)) / pageHeight);

        int clipTop = 0;
        int clipBottom = 3272;
        for (int i = 1; i <= heightInt; i++ ) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(2480, 3508, i).create();

            PdfDocument.Page page = doc.startPage(pageInfo);
            Canvas canvas = page.getCanvas();

            // After translating, the clip rectangle is in content coordinates, so the band from
            // clipTop to clipBottom lands 118 below the page top and 295 from the left. For page 2
            // the band 3262–6534 is drawn at page y 118–3390.
            canvas.translate(295, 118 - clipTop);
            canvas.clipRect(0, clipTop, 2480, clipBottom);
            content.draw(canvas);

            doc.finishPage(page);

            // Folgeseiten überlappen die vorherige Seite um 10 Pixel
            clipTop = 3262 * i;
            clipBottom += 3262;
        }


        // Random id for the media record inserted after a successful write.
        String uid = UUID.randomUUID().toString();

        //PDF speichern
        final String directory_path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            directory_path = getActivity().getFilesDir().toString();
        } else {
            directory_path = Environment.getExternalStorageDirectory() + "/Prilarex/Einsätze/Dokumente/";
        }

        String filename = "Arbeitseinsatz_"+mMatchCode+"_"+mCnr+"_"+textViewDateTime.getText()+".pdf";
        // Whitespace becomes underscores and the listed characters are removed, while dots stay.
        // Match code "ABC", number "12" and a time shown as "dd.MM.yyyy HH:mm" give
        // "Arbeitseinsatz_ABC_12_dd.MM.yyyy_HHmm.pdf".
        filename = filename.replaceAll("\\s", "_");
        filename = filename.replaceAll("[\\\\/:*?!§$%&()`#=°\\^\"²³\\{\\[\\]\\}\\<>|\\+\\-,]", "");

        // Files go under the public Documents folder; if mkdirs fails there, nothing is written
        // and the status stays at 3.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/Prilarex/Einsätze/Dokumente/";
        File file = new File(path);

        if (!file.exists()) {
            successful = file.mkdirs();
        }

        if (successful) {
            File filePDF = new File(path + filename);

            try {
                // The stream is closed by try-with-resources before the media record points at the
                // file, so the record only names a fully flushed file.
                try (FileOutputStream outputStream = new FileOutputStream(filePDF)) {
                    doc.writeTo(outputStream);
                }

                tools.insertMediaService(getActivity(), uid,  "Arbeitseinsatz_" + mMatchCode + "_" + mCnr,   mUid, filename, path + filename, "Einsatzbestätigung", 9);

                doc.close();

                //Status auf "Fertig" setzen
                 setState(4);

            } catch (Exception e) {
                successful = false;
                setState(3);
                e.printStackTrace();
                Toast.makeText(getActivity(), "Fehler beim Speichern: "+e, Toast.LENGTH_LONG).show();
                doc.close();
                ACRA.getErrorReporter().handleException(e);

            }
        } else {
            doc.close();
        }

        //Log beim Einsatz speichern und Einsatz sperren
        if (successful) {
            Tools.ServiceLocation2DB(MainActivity.context, mUid,"Einsatz wurde abgeschlossen");

            dbHelper.open();
            dbHelper.sqlquery("Update services  set lock_unlock='1' where uid='"+mUid+"'").close();
            dbHelper.close();
        }

        return successful;
    }

    /**
     * Writes the status and sets statuslastchange, completiondate and lastedit to the local "now"
     * for the service row with mUid. completiondate changes on every call, including a reset to 3.
     * dbHelper must already exist.
     */
    public void setState (Integer state){
        String sql;
        dbHelper.open();
            sql = "Update services set ";
            sql += " status='" + state.toString() + "',";
            sql += " statuslastchange=datetime('now','localtime'),";
            sql += " completiondate=datetime('now','localtime'),";
            sql += " lastedit=datetime('now','localtime')";
        sql += " where uid='"+mUid+"'";
        dbHelper.sqlquery(sql).close();
        dbHelper.close();
    }
}
