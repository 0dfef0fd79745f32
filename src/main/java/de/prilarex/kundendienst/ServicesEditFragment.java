/*
 * Edits one service-visit record, a row of the local services table picked by the uid argument,
 * together with its linked employees, positions and media. onCreate loads the row through getData
 * (or from a saved-state bundle), onCreateView builds the form and fills it with
 * populateEverything, and onSave writes the fields and the employee links back; setState must run
 * before onSave when the status changes. Pick-lists open GeneralListFragmentWithSearchbar, and the
 * chosen row comes back through ShowListReturn, ShowListReturnMC or the ListReturn and ListRowId
 * arguments. On first display the form is disabled while MainActivity runs a lock query and then a
 * sync, whose callbacks end in LockRecordActive making the form editable or read-only.
 * ToolbarRefresh turns status and lock fields into a menu state code that onPrepareOptionsMenu
 * maps to visible menu items.
 */
package de.prilarex.kundendienst;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

public class ServicesEditFragment extends Fragment {


    /**
     * View references are assigned in onCreateView and filled by populateEverything; the
     * ShowListReturn cases write into them directly.
     */
    TextView    textViewEditEmployer,textViewEditCustomer,textViewEditLocation,textViewServiceEditJob,textViewStatus;
    FloatingActionButton    floatingmicrophone;
    EditText editTextNotes;
    Button  txtDate,Finishbutton,buttonLockRecord,buttonRecordSync;
    /**
     * Start and end time buttons; their labels are what updateTime reads, so the label text is
     * part of the stored time1 and time2 values.
     */
    Button  txtTime1,txtTime2;

    TextView    serviceEditCnr,serviceEditProject,serviceEditExternalNumber,serviceEditExternalNumberCaption;
    /**
     * Menu item references cached by onCreateOptionsMenu; onPrepareOptionsMenu changes their
     * visibility on every menu refresh.
     */
    MenuItem mCloud,mNew,mSettings,mReset,mTakePicture,mDelete,mSave,mChangeClient,mForceUpdate,mForceSyncDataSet,mForceSyncBaseData,mLockLocked,mLockOpen,mUpdateDownload;
    View    view;

    /**
     * Last action mode reported by the media list's multi-select, kept so closeActionMode can
     * finish it from any other handler.
     */
    ActionMode  actionModeGlob;

    /**
     * Menu state code written by ToolbarRefresh and read by onPrepareOptionsMenu: in 120 to 151
     * the middle digit is the status plus two and a last digit of 1 means the lock flag is
     * released, while 160 means editing is not allowed.
     */
    private int toolbarStateFragment;


    //Actual Data
    private String   clientNr,cUid,cCnr,cJobCnr,cJobDescr,cLocationCnr,cLocation,cEmployerCnr,cEmployerName,cCustomerCnr,cCustomer,cCustomerAddress,cMatchCode,cPersonResponsible,cContactName;
    /**
     * Notes text held outside the EditText: it changes when the notes field loses focus or a job
     * supplies a default, and populateEverything copies it into the field; onSave and the preview
     * read the EditText itself.
     */
    String   cExternalNumber,cNotes;
    private String cProjectCnr;
    /**
     * cDate is the yyyy-MM-dd day used as prefix for both times; cDateCreation is the row's date
     * column, written back unchanged by onSave.
     */
    private String cDate, cDateCreation;
    /**
     * Stored as "yyyy-MM-dd HH:mm" text; updateTime rebuilds both from cDate and the button
     * labels.
     */
    private String cTime1, cTime2;
    /**
     * The service row from getData, kept open because populateEverything reads the status label
     * from it; getData closes the previous cursor before querying again.
     */
    private Cursor cursor;
    Cursor cursorEmployers;

    /**
     * Employer cnr values of this service; it feeds getEmployeeName, the services_employers rows
     * written by onSave, and the check that blocks starting work without an employee.
     */
    ArrayList<String>   alEmployees = new ArrayList<String>();

    /**
     * Created once with the fragment and never updated in this class, so every date and time
     * dialog opens on the moment the fragment was created.
     */
    Calendar cal = Calendar.getInstance();
    /**
     * Request codes let onActivityResult tell a camera result from a speech result.
     */
    private static final int CAMERA_REQUEST_CODE = 1001;


    Tools tools = new Tools();


    /**
     * Built in onCreateView after the click listeners; they are only read when a dialog is created
     * on click, so the later assignment is in time.
     */
    private TimePickerDialog.OnTimeSetListener mTime1SetListener;
    private TimePickerDialog.OnTimeSetListener mTime2SetListener;
    private DatePickerDialog.OnDateSetListener mDateSetListener;



    /**
     * Argument key under which the caller passes the service uid.
     */
    private static final String ARG_PARAM1 = "uid";

    //Toolbar
    private Toolbar toolbar;

    /**
     * Every query in this class opens the adapter, runs one or more statements and closes it
     * again.
     */
    private DbAdapter dbHelper;
    /**
     * Overwritten as a side effect by the date parsing helpers; nothing in this class reads them
     * back.
     */
    private int year,month,day;

    /**
     * True while the record lock is held; unlockRecord toggles it and mirrors it into lock_unlock
     * ('1' when released). It starts true, so the first getData on a record not in status 3
     * releases it.
     */
    private boolean lRecordLockLocked = true;
    /**
     * nStatus is the work status (0 to 3 in the flow, 4 is read-only); nRecordLockTypeNew is the
     * online lock result, 0 until the lock query answers, 1 when access is granted and 2 when
     * another holder has the record.
     */
    private int nStatus,nRecordLockTypeNew;
    /**
     * Only read here, in populateEverything, where true hides the sync button.
     */
    public boolean lRecordSynced = false;
    /**
     * False until LockRecordActive has run; while false the form starts disabled, the lock query
     * is started and getData may release the lock. It is kept in saved state so a recreated
     * fragment skips all three.
     */
    private boolean lRecordLockAlreadyRun = false;

    /**
     * Bundle from onCreate or onCreateView; getData restores fields from it whenever it is not
     * null.
     */
    Bundle  bSavedInstanceState;
    OnServicesEditInteractionListener mListener;


    /**
     * Request code for speech input, matched in onActivityResult.
     */
    private static final int SPEECH_REQUEST_CODE = 0;

    /**
     * lock_type column of the stored row; ToolbarRefresh, onSave and LockRecordActive combine it
     * with the online result.
     */
    private int nRecordLockType;

    /**
     * Time of the last status change as yyyy-MM-dd HH:mm:ss, set by setState and written by
     * onSave.
     */
    private String cStatusLastChange;
    private String cStatus;
    /**
     * Target file of the last camera request, set by createImageFile and read by onActivityResult.
     */
    private File mImageFile;
    String currentPhotoPath;




    /**
     * Stores saved state before getData, because getData chooses between bundle and database on
     * it. No view exists yet, so getData only fills fields; populateEverything shows them later in
     * onCreateView. setHasOptionsMenu makes this fragment receive the menu callbacks below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bSavedInstanceState = savedInstanceState;


        setHasOptionsMenu(true);

        if (getArguments() != null) {
            cUid = getArguments().getString(ARG_PARAM1);
        }

        // clientNr scopes almost every query in this class to one client.
        clientNr = tools.getSettings("clientnr",MainActivity.context);
        dbHelper = new DbAdapter(MainActivity.context);


        // Loading here has the fields ready before onCreateView; it can also write lock_unlock
        // through unlockRecord.
        getData();



    }

    /**
     * Only looks up items in the menu it is given; onPrepareOptionsMenu dereferences all of them,
     * so every one of these ids must exist in that menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);

        mCloud = menu.findItem(R.id.action_cloud_sync);
        mUpdateDownload = menu.findItem(R.id.action_get_update);
        mTakePicture = menu.findItem(R.id.action_main_take_picture);
        mSettings=menu.findItem(R.id.action_settings);
        mReset=menu.findItem(R.id.action_reset);
        mNew=menu.findItem(R.id.action_add);
        mDelete=menu.findItem(R.id.action_delete);
        mSave=menu.findItem(R.id.action_save);
        mChangeClient=menu.findItem(R.id.action_change_client);
        mForceUpdate=menu.findItem(R.id.action_force_update);
        mForceSyncBaseData=menu.findItem(R.id.action_force_sync_basedata);
        mForceSyncDataSet=menu.findItem(R.id.action_force_sync_dataset);
        mLockLocked=menu.findItem(R.id.action_lock_locked);
        mLockOpen=menu.findItem(R.id.action_lock_open);

    }

    /**
     * Both lock icons call unlockRecord, which flips the lock flag in either direction and
     * refreshes the menu. Returning false reports the item as not consumed, for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_lock_locked || itemId == R.id.action_lock_open) {
            unlockRecord();
        }
        return false;
    }

    /**
     * Clears the subtitle, then maps toolbarStateFragment to title, subtitle and visibility. Save
     * shows in the states 120 to 151; Delete only for status 0 and 1; the closed-lock icon in 140
     * and 150 and the open-lock icon in 141 and 151; dataset sync in 130, 131, 150, 151 and 160.
     * The "Schreibschutz aktivieren" subtitle appears exactly in the held-lock states 130, 140 and
     * 150. Any other code falls to default and hides every item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        //Mainmenu Title Subtitle

        toolbar.setSubtitle("");

        //Start State Management
        switch (toolbarStateFragment){
            // Status 0: only delete and save, no lock icon.
            case 120:
                toolbar.setTitle("Arbeitseinsatz");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(true);
                mSave.setVisible(true);
                mChangeClient.setVisible(false);
                mForceUpdate.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mForceSyncDataSet.setVisible(false);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);
                break;
            // Status 1 with the lock held; 131 below is the same without the subtitle.
            case 130:
                toolbar.setTitle("Arbeitseinsatz");
                toolbar.setSubtitle("Schreibschutz aktivieren");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(true);
                mSave.setVisible(true);
                mChangeClient.setVisible(false);
                mForceUpdate.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mForceSyncDataSet.setVisible(true);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);
                break;
            case 131:
                toolbar.setTitle("Arbeitseinsatz");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(true);
                mSave.setVisible(true);
                mChangeClient.setVisible(false);
                mForceUpdate.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mForceSyncDataSet.setVisible(true);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);
                break;
            // Status 2 with the lock held: delete disappears and the closed-lock icon lets the
            // user release the lock.
            case 140:
                toolbar.setTitle("Arbeitseinsatz");
                toolbar.setSubtitle("Schreibschutz aktivieren");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(false);
                mSave.setVisible(true);
                mChangeClient.setVisible(false);
                mForceUpdate.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mForceSyncDataSet.setVisible(false);
                mLockLocked.setVisible(true);
                mLockOpen.setVisible(false);
                break;
            // Status 2 after releasing: the open-lock icon replaces the closed one, and tapping it
            // takes the lock again through the same toggle.
            case 141:
                toolbar.setTitle("Arbeitseinsatz");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(false);
                mSave.setVisible(true);
                mChangeClient.setVisible(false);
                mForceUpdate.setVisible(false);
                mForceSyncDataSet.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(true);
                break;
            // Status 3 mirrors status 2 but also offers the dataset sync.
            case 150:
                toolbar.setTitle("Arbeitseinsatz");
                toolbar.setSubtitle("Schreibschutz aktivieren");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(false);
                mSave.setVisible(true);
                mChangeClient.setVisible(false);
                mForceUpdate.setVisible(false);
                mForceSyncDataSet.setVisible(true);
                mForceSyncBaseData.setVisible(false);
                mLockLocked.setVisible(true);
                mLockOpen.setVisible(false);
                break;
            case 151:
                toolbar.setTitle("Arbeitseinsatz");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(false);
                mSave.setVisible(true);
                mChangeClient.setVisible(false);
                mForceUpdate.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mForceSyncDataSet.setVisible(true);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(true);
                break;
            // Reached when the online result is 2, when neither online nor stored lock type grants
            // access, or for a status outside 0 to 3: nothing can be saved or deleted, only the
            // dataset synced.
            case 160:
                toolbar.setTitle("Arbeitseinsatz");
                toolbar.setSubtitle("Schreibgeschützt durch Andere");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(false);
                mSave.setVisible(false);
                mChangeClient.setVisible(false);
                mForceUpdate.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mForceSyncDataSet.setVisible(true);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);
                break;
            // Any other state code hides every item.
            default:
                //Mainmenu Title Subtitle
                toolbar.setTitle("Arbeitseinsatz");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(false);
                mSave.setVisible(false);
                mChangeClient.setVisible(false);
                mForceUpdate.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mForceSyncDataSet.setVisible(false);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);
        }

    }

    /**
     * Invalidating the menu makes the framework call onPrepareOptionsMenu again with the current
     * toolbarStateFragment. getActivity() is null once the fragment is detached, which throws
     * here; the catch only logs it, so a call while detached does not crash.
     */
    private void updateOptionsMenu(){
        try {
            getActivity().invalidateOptionsMenu();
        }
        catch (Exception e){
            String Message=e.getLocalizedMessage()+"\n"+e.getClass()+"\n"+e.getStackTrace()+"\n"+e.getSuppressed()+"\n" + e.getCause() +"\n";
            Log.e("updateOptionsMenu in ServiceEditFragment", Message);
         }
    }

    /**
     * Computes toolbarStateFragment. Access counts as granted when the online result is 1, or when
     * it is still 0 and the stored lock_type is 1; then the status picks the middle digit and the
     * lock flag the last one. Examples: online 0, stored 1, status 2, flag released gives 141;
     * online 2 gives 160 at any status; status 4 with access still gives 160.
     */
    private void ToolbarRefresh() {
        //Change Fragment Buttons
        if (nRecordLockTypeNew == 1 || (nRecordLockTypeNew == 0 && nRecordLockType ==1)){
            switch (nStatus) {
                case 0:
                    toolbarStateFragment = 120;
                    break;
                case 1:
                    if (lRecordLockLocked){
                        toolbarStateFragment = 130;
                    }
                    else {
                        toolbarStateFragment = 131;
                    }
                    break;
                case 2:
                    if (lRecordLockLocked){
                        toolbarStateFragment = 140;
                    }
                    else {
                        toolbarStateFragment = 141;
                    }
                    break;
                case 3:
                    if (lRecordLockLocked){
                        toolbarStateFragment = 150;
                    }
                    else {
                        toolbarStateFragment = 151;
                    }
                    break;
                default:
                    toolbarStateFragment = 160;
            }
        }
        else {
            toolbarStateFragment = 160;
        }


        //Force Refresh
        updateOptionsMenu();
    }

    /**
     * Toggles lRecordLockLocked and writes the new state to lock_unlock of this record: becoming
     * released writes '1', becoming held writes '0'. Callers that need a fixed outcome set the
     * flag first, as the finish button does. Ends with ToolbarRefresh so the lock icons follow the
     * flag.
     */
    private void unlockRecord(){
        String  cUnlockFlag;
        if (lRecordLockLocked) {
            lRecordLockLocked = false;
            cUnlockFlag = "1";
        } else {
            lRecordLockLocked = true;
            cUnlockFlag = "0";
        }
        dbHelper.open();

        // The statement is run for its side effect; the returned cursor is closed at once and
        // never read.
        Cursor cursor1 = dbHelper.sqlquery("Update services  set lock_unlock='" + cUnlockFlag + "' where uid=" + sqlValue(cUid));
        cursor1.close();
        dbHelper.close();

        ToolbarRefresh();

    }

    /**
     * Builds the form each time the view is created; the toolbar belongs to the activity, not to
     * this layout. Every handler set up here closes an open media action mode first, directly or
     * through ShowList. On the first display the form stays disabled until the lock check ends.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        bSavedInstanceState = savedInstanceState;
        //Toolbar
        toolbar = getActivity().findViewById(R.id.tool_bar_main);


        // Marks this fragment as the current one in a static MainActivity field.
        MainActivity.currentFragment ="ServicesEditFragment";

        // A pick-list returning here passes its choice as the ListReturn mode and ListRowId row
        // id. It is applied before inflating, and the fields it changes are shown by
        // populateEverything further down.
        Bundle  bundle = this.getArguments();
        if (bundle!=null) {
            if (bundle.containsKey("ListReturn")){
                if (bundle.containsKey("ListRowId")) {
                    ShowListReturn(bundle.getString("ListReturn"),bundle.getLong("ListRowId"));

                }
            }
        }



        view = inflater.inflate(R.layout.fragment_services_edit, container, false);


        TextView    serviceEditPreviewEmployerCaption,serviceEditCustomerCaption,serviceEditLocationCaption;
        ImageView   serviceEditCustomerNavigation,serviceEditCustomerPhone,serviceEditLocationNavigation,serviceEditLocationPhone,serviceEditAddPhoto,serviceEditPositionsAddButton;



        // Caption and value both open the employer list, which ShowList opens in multi-choice
        // mode.
        serviceEditPreviewEmployerCaption=view.findViewById(R.id.serviceEditPreviewEmployerCaption);
        serviceEditPreviewEmployerCaption.setOnClickListener(v -> ShowList("employer"));
        textViewEditEmployer=view.findViewById(R.id.serviceEditPreviewEmployer);
        textViewEditEmployer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { ShowList("employer");}
        });


        // Caption and value both open the customer list; choosing a customer also preselects a
        // location in ShowListReturn.
        serviceEditCustomerCaption=view.findViewById(R.id.serviceEditCustomerCaption);
        serviceEditCustomerCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { ShowList("customer");}
        });
        textViewEditCustomer=view.findViewById(R.id.serviceEditPreviewCustomer);
        textViewEditCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { ShowList("customer");}
        });

        //Navigate to the Location Address of Customer, either with Google Maps, or with external Maps App
        serviceEditCustomerNavigation=view.findViewById(R.id.serviceEditCustomerNavigation);
        // Opens the customer address in a map app: the geo URI with position 0,0 and a q parameter
        // lets the app search for the encoded address text from refreshCustomerData. If building
        // that intent throws, an http map search with the same text is used instead.
        serviceEditCustomerNavigation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //if actionmode is open close it
                closeActionMode();

                Intent intentNavigation;

                try {
                    //define intent uri
                    intentNavigation = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + Uri.encode(cCustomerAddress)));
                }
                catch (Exception ex){
                    //define intent Uri and run it
                    intentNavigation = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.co.in/maps?q=" + Uri.encode(cCustomerAddress)));
                }
                startActivity(intentNavigation);
            }
        });

        //Call Customer
        serviceEditCustomerPhone=view.findViewById(R.id.serviceEditCustomerPhone);
        // Dials the customer with the first non-empty of tel, tel1 and tel2; an empty tel and a
        // filled tel1 gives tel1. ACTION_DIAL only opens the dialer with the number and places no
        // call. With all three empty the dialer opens with an empty number; with no customer row
        // nothing happens.
        serviceEditCustomerPhone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //if actionmode is open close it
                closeActionMode();

                //Open Customer Phone Number
                dbHelper.open();
                Cursor cursor1 = dbHelper.sqlquery("Select tel,tel1,tel2 from customers where client=" + sqlValue(clientNr) + " and cnr=" + sqlValue(cCustomerCnr));
                dbHelper.close();

                if (cursor1.getCount()>0) {
                    String cPhone="";
                    if (cursor1.getString(cursor1.getColumnIndexOrThrow("tel")).length()>0){
                        cPhone=cursor1.getString(cursor1.getColumnIndexOrThrow("tel"));
                    }
                    else if (cursor1.getString(cursor1.getColumnIndexOrThrow("tel1")).length()>0){
                        cPhone=cursor1.getString(cursor1.getColumnIndexOrThrow("tel1"));
                    }
                    else if (cursor1.getString(cursor1.getColumnIndexOrThrow("tel2")).length()>0){
                        cPhone=cursor1.getString(cursor1.getColumnIndexOrThrow("tel2"));
                    }

                    //Call Phone Number
                    Intent intent =  new Intent(Intent.ACTION_DIAL,
                            Uri.fromParts("tel",cPhone, null));
                    startActivity(intent);
                }
                cursor1.close();

            }
        });

        // Caption and value both open the location list, which is limited to locations linked to
        // the current customer.
        serviceEditLocationCaption=view.findViewById(R.id.serviceEditLocationCaption);
        serviceEditLocationCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { ShowList("location");}
        });
        textViewEditLocation=view.findViewById(R.id.serviceEditLocation);
        textViewEditLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { ShowList("location");}
        });

        serviceEditLocationNavigation=view.findViewById(R.id.serviceEditLocationNavigation);
        // Same map lookup as for the customer, but for cLocation, which refreshLocationData fills
        // with street, zip and town, and phone lines.
        serviceEditLocationNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //if actionmode is open close it
                closeActionMode();
                // Map point based on address
                Intent intentNavigation;

                try {
                    //define intent uri
                    intentNavigation = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + Uri.encode(cLocation)));
                }
                catch (Exception ex){
                    //define intent Uri and run it
                    intentNavigation = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.co.in/maps?q=" + Uri.encode(cLocation)));
                }
                startActivity(intentNavigation);
            }
        });


        serviceEditAddPhoto=view.findViewById(R.id.serviceEditAddPhoto);
        // Starts the camera; the result is handled in onActivityResult under CAMERA_REQUEST_CODE.
        serviceEditAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //if actionmode is open close it
                closeActionMode();
                dispatchTakePictureIntent(getContext());
            }
        });

        serviceEditLocationPhone=view.findViewById(R.id.serviceEditLocationPhone);
        // Dials the location, preferring tel over mobile; with both empty the dialer opens with an
        // empty number.
        serviceEditLocationPhone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                //if actionmode is open close it
                closeActionMode();

                //Open Location Phone Number
                dbHelper.open();
                Cursor cursor1 = dbHelper.sqlquery("Select tel,mobile from locations where client=" + sqlValue(clientNr) + " and cnr=" + sqlValue(cLocationCnr));
                dbHelper.close();

                if (cursor1.getCount()>0) {
                    String cPhone="";
                    if (cursor1.getString(cursor1.getColumnIndexOrThrow("tel")).length()>0){
                        cPhone=cursor1.getString(cursor1.getColumnIndexOrThrow("tel"));
                    }
                    else if (cursor1.getString(cursor1.getColumnIndexOrThrow("mobile")).length()>0){
                        cPhone=cursor1.getString(cursor1.getColumnIndexOrThrow("mobile"));
                    }

                    //Call Phone Number
                    Intent intent =  new Intent(Intent.ACTION_DIAL,
                            Uri.fromParts("tel",cPhone, null));
                    startActivity(intent);
                }
                cursor1.close();

            }
        });
        //Date Pickup Button
        txtDate=view.findViewById(R.id.serviceEditDate);
        //on call txt date pupup date picker dialog box

        txtDate.setOnClickListener(new View.OnClickListener() {

            // The dialog opens on the date held in cal, not on the record's date, because cal is
            // never updated after construction.
            public void onClick(View v) {

                //if actionmode is open close it
                closeActionMode();

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog mDatePicker;

                mDatePicker=new DatePickerDialog(getActivity(), android.R.style.Theme_Holo_Dialog_MinWidth,mDateSetListener,year,month,day);
                mDatePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mDatePicker.show();
            }
        });

        //Listener on our date dialog box
        mDateSetListener=new DatePickerDialog.OnDateSetListener() {

            // DatePicker months are zero-based, hence month+1. Example: day 5 and month index 2
            // give the label 05.03 followed by the year, and cDate ending in -03-05. updateTime
            // then moves both times onto the new day while keeping their clock times.
            public void onDateSet(DatePicker datepicker, int year, int month,
                                  int day) {

                //if actionmode is open close it
                closeActionMode();

                //text view for our button to show date
                String cSelectedDateDE;
                cSelectedDateDE=String.format("%02d.%02d",day,month+1)+"."+year;
                cDate=year+"-"+String.format("%02d-%02d",month+1,day);

                updateTime();

                //set selected date into text view
                txtDate.setText(cSelectedDateDE);
            }};

        //Time Pickerup Button
        txtTime1=view.findViewById(R.id.serviceEditTime1);
        // Opens a 24-hour time dialog starting at cal's hour and minute, not at the stored start
        // time.
        txtTime1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                //if actionmode is open close it
                closeActionMode();

                TimePickerDialog mTimePicker;

                //create time picker object to call time picker dialog box
                mTimePicker = new TimePickerDialog(getActivity(), mTime1SetListener, cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE), true);
                mTimePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mTimePicker.show();


            }
        });

        //Listener on our time dialog box
        mTime1SetListener= new TimePickerDialog.OnTimeSetListener() {
            // The label is set before updateTime because updateTime reads the time from the button
            // text; hour 7 and minute 5 give 07:05, and cTime1 becomes cDate, a space and 07:05.
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                //if actionmode is open close it
                closeActionMode();

                String cSelectedTime = String.format("%02d:%02d",hourOfDay,minute);

                //set selected time into button text
                txtTime1.setText(cSelectedTime);
                updateTime();

            }


        };

        //Time Pickerup Button
        txtTime2=view.findViewById(R.id.serviceEditTime2);
        // Same dialog for the end time, delivering to mTime2SetListener.
        txtTime2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                //if actionmode is open close it
                closeActionMode();

                TimePickerDialog mTimePicker;

                mTimePicker = new TimePickerDialog(getActivity(),
                         mTime2SetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                mTimePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mTimePicker.show();


            }
        });

        //Listener on our time dialog box
        mTime2SetListener= new TimePickerDialog.OnTimeSetListener() {
            // Same order as for the start time: label first, then updateTime rebuilds both stored
            // times.
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                //if actionmode is open close it
                closeActionMode();

                String cSelectedTime = String.format("%02d:%02d",hourOfDay,minute);

                //set selected time into button text
                txtTime2.setText(cSelectedTime);
                updateTime();

            }


        };

        //Jobs
        textViewServiceEditJob = view.findViewById(R.id.serviceEditJob);
        // Opens the job list; a chosen job may also fill empty notes with its default text.
        textViewServiceEditJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowList("jobs");
            }
        });

        //Notes
        editTextNotes = view.findViewById(R.id.serviceEditNotes);
        // The microphone button shows only while the notes have focus. Leaving the field copies
        // its text into cNotes.
        editTextNotes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                //if actionmode is open close it
                closeActionMode();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                //means has focus
                if (hasFocus)
                {
                    floatingmicrophone.show();
                }
                //means lost focus
                else
                {
                    floatingmicrophone.hide();
                    cNotes=editTextNotes.getText().toString();
                }
            }
        });

        serviceEditPositionsAddButton =view.findViewById(R.id.serviceEditPositionsAddButton);
        // Opens a chooser of position kinds; the choice continues in ShowListReturn under
        // "positions".
        serviceEditPositionsAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ShowList("positions");
            }
        });


        //FloatingButton
        floatingmicrophone = view.findViewById(R.id.editServiceFloatingMic);
        // Hidden until the notes field gets focus.
        floatingmicrophone.hide();
        floatingmicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //if actionmode is open close it
                closeActionMode();
                    // Free-form speech in the device language; the silence and minimum-length
                    // extras are in milliseconds. The recognized text comes back in
                    // onActivityResult under SPEECH_REQUEST_CODE.
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
                    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
                    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1500);


                    try {
                        startActivityForResult(intent, SPEECH_REQUEST_CODE);
                    }catch (Exception e){
                        // If no activity can take the intent, the exception text is shown as a
                        // toast and logged.
                        Toast.makeText(getActivity(), e.getMessage(),Toast.LENGTH_SHORT).show();
                        Log.d("Intent",e.getMessage());
                    }
            }
        });


        textViewStatus = view.findViewById(R.id.textViewStatus);


        Finishbutton =view.findViewById(R.id.editServiceFinishButton);
        // Advances the work flow one step per tap: status 0 or 1 becomes 2 (saved, then media and
        // GPS sync); status 2 becomes 3 only when at least one employee is chosen; status 3 opens
        // the preview without saving. After any branch the menu state and status label are
        // recomputed from nStatus.
        Finishbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //if actionmode is open close it
                closeActionMode();

                // setState must come before onSave so the new status and its timestamp go into the
                // same update.
                if (nStatus==0 || nStatus==1) {
                    setState(2);
                    onSave();

                    //Sync Data and Media
                    ((MainActivity)getActivity()).syncServicesMedia(false);
                    ((MainActivity)getActivity()).syncGPS();
                    Finishbutton.setText("Einsatz beginnen");
                } else if (nStatus==2) {
                    //Check if employer is selected
                    if (!alEmployees.isEmpty()) {
                        // Records a location entry for this uid through Tools.ServiceLocation2DB
                        // before the status changes.
                        Tools.ServiceLocation2DB(MainActivity.context,cUid,"Einsatz wurde begonnen");
                        // Forcing the flag to false makes unlockRecord take its other branch: the
                        // flag becomes true and lock_unlock='0' is written. onSave then adds no
                        // lock_unlock='1', since that needs the flag released.
                        lRecordLockLocked=false;
                        unlockRecord();
                        setState(3);
                        onSave();
                        //Sync Data and Media
                        ((MainActivity)getActivity()).syncServicesMedia(false);
                        ((MainActivity)getActivity()).syncGPS();
                        Finishbutton.setText("Erfassung beenden");
                    }
                    else {
                        Toast.makeText(MainActivity.context,"Bitte wählen Sie Mitarbeiter aus, bevor sie den Einsatz beginnen.",Toast.LENGTH_SHORT).show();
                    }
                } else if (nStatus==3) {
                    //Continue to Display Preview
                    Fragment    jFragment = new ServicesEditPreviewFragment();

                    // The preview gets the notes from the EditText, so text typed since the last
                    // focus change is included.
                    Bundle  args = new Bundle();
                    args.putString("cCustomer",cCustomer);
                    args.putString("cCustomerAddress",cCustomerAddress);
                    args.putString("cEmployerName",cEmployerName);
                    args.putString("cLocation",cLocation);
                    args.putString("cNotes",editTextNotes.getText().toString());
                    args.putString("cUid",cUid);
                    args.putString("cMatchCode",cMatchCode);
                    args.putString("cCnr",cCnr);
                    args.putString("cProjectCnr",cProjectCnr);
                    args.putString("cExternalNumber",cExternalNumber);
                    jFragment.setArguments(args);

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.main_frame, jFragment,"ServicesEditPreviewFragment");
                    // Added to the back stack so Back returns to this editor, which then runs
                    // onCreateView again.
                    transaction.addToBackStack("ServicesEditFragment");
                    transaction.commit();
                }


                // Runs after every branch, including the one that only opened the preview.
                ToolbarRefresh();
                cStatus = MainActivity.refreshStatus(nStatus);

                textViewStatus.setText(cStatus);

            }

        });
        serviceEditExternalNumber=view.findViewById(R.id.serviceEditExternalNumber);
        serviceEditExternalNumberCaption=view.findViewById(R.id.serviceEditExternalNumberCaption);
        serviceEditCnr=view.findViewById(R.id.serviceEditCnr);
        serviceEditProject=view.findViewById(R.id.serviceEditProject);
        buttonLockRecord=view.findViewById(R.id.editServiceLockButton);
        buttonRecordSync=view.findViewById(R.id.editServiceSyncButton);

        // First display only: the whole form is disabled, the lock button shows a loading text and
        // the finish button is hidden until LockRecordActive decides.
        if (!lRecordLockAlreadyRun){
            buttonLockRecord.setVisibility(View.VISIBLE);
            buttonLockRecord.setText("Berechtigungen werden abgerufen");
            setViewAndChildrenEnabled(view,false);
            ListViewForEmbeddingInScrollView    lvMedia = view.findViewById(R.id.editServiceListViewMedia);
            lvMedia.setEnabled(false);
            Finishbutton.setVisibility(View.GONE);
        }

        // Fills all views from the fields getData loaded; while the check runs it also sets the
        // lock button's loading text.
        populateEverything();


        if (!lRecordLockAlreadyRun){
            // Starts the online lock query only after every view field is assigned, because its
            // callbacks use buttonLockRecord, buttonRecordSync, Finishbutton and view; the answer
            // arrives in LockRecordOnlineThreadFinished.
            MainActivity.LockRecordOnlineThread(cUid,this,MainActivity.context);
        }




        return view;
    }

    /**
     * Saves the record fields and lock bookkeeping under the keys getData reads back, so
     * recreation restores unsaved edits instead of the database row. Notes come from the EditText
     * because cNotes only updates on focus loss. Saving lRecordLockAlreadyRun keeps a recreated
     * fragment from disabling the form and querying the lock again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("clientNr", clientNr );
        outState.putString("cUid", cUid);
        outState.putString("cCnr", cCnr);
        outState.putString("cJobCnr", cJobCnr);
        outState.putString("cJobDescr", cJobDescr);
        outState.putString("cLocationCnr", cLocationCnr);
        outState.putString("cLocation", cLocation);
        outState.putString("cEmployerCnr", cEmployerCnr);
        outState.putString("cEmployerName", cEmployerName);
        outState.putString("cCustomerCnr", cCustomerCnr);
        outState.putString("cCustomer", cCustomer);
        outState.putString("cContactName", cContactName);
        outState.putString("cPersonResponsible", cPersonResponsible);
        outState.putString("cNotes", editTextNotes.getText().toString());
        outState.putString("cDate", cDate);
        outState.putString("cDateCreation",cDateCreation);
        outState.putString("cMatchCode", cMatchCode);
        outState.putString("cTime1", cTime1);
        outState.putString("cTime2", cTime2);
        outState.putInt("nStatus", nStatus);
        outState.putString("cLocation", cLocation);
        outState.putString("cLocation", cLocation);
        outState.putString("cStatusLastChange", cStatusLastChange);
        outState.putStringArrayList("alEmployees", alEmployees);
        outState.putString("cExternalNumber",cExternalNumber);
        outState.putBoolean("lRecordLockAlreadyRun",lRecordLockAlreadyRun);
        outState.putBoolean("lRecordLockLocked",lRecordLockLocked);
        outState.putInt("nRecordLockType",nRecordLockType);
        outState.putInt("nRecordLockTypeNew",nRecordLockTypeNew);
        outState.putString("cProjectCnr",cProjectCnr);

        super.onSaveInstanceState(outState);
    }



    /**
     * Turns employer cnr values into a comma-separated name list with one query per cnr within the
     * client. Example: two cnr values named X and Y give "X, Y". An empty list, or one whose cnr
     * values match no employer, gives "Kein Mitarbeiter gewählt".
     */
    private String getEmployeeName(ArrayList<String> alEmployees){
        String  cReturn="";

        for (int i=0;i<alEmployees.size();i++){
            dbHelper.open();
            Cursor cursor2 = dbHelper.sqlquery("Select name from employers " +
                    " where client=" + sqlValue(clientNr) + " and cnr="+sqlValue(alEmployees.get(i)));
            dbHelper.close();
            cursor2.moveToFirst();
            while (cursor2.getCount() > 0 && !cursor2.isAfterLast()) {
                if (i>0){
                    cReturn=cReturn+", ";
                }
                cReturn=cReturn+ cursor2.getString(cursor2.getColumnIndexOrThrow("name"));
                cursor2.moveToNext();
            }
            cursor2.close();
        }
        if (cReturn.length()==0){
            cReturn="Kein Mitarbeiter gewählt";
        }

        return cReturn;
    }

    /**
     * Rebuilds the media list with a new adapter on each call, from the links of this service.
     * SimpleCursorAdapter needs a column named _id, which Select * on media_services_link has to
     * supply. A long press starts a multi-select action mode that can delete links; a tap opens or
     * downloads the file.
     */
    private void displayListViewMedia(){

        dbHelper.open();
        Cursor cursor1 = dbHelper.sqlquery("Select * from media_services_link where serviceuid="+sqlValue(cUid));
        dbHelper.close();

        String[] fromFieldNames = new String[] {"name"};
        int[] toViewIDs = new int[] {R.id.fragmentGeneralListItem1_1};

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.fragment_general_list_item1,
                cursor1,fromFieldNames,toViewIDs, 0);

        //Overview
        final ListViewForEmbeddingInScrollView   listView = view.findViewById(R.id.editServiceListViewMedia);
        listView.setAdapter(adapter);
        listView.setLongClickable(true);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Each callback stores the mode in actionModeGlob so closeActionMode can finish it from
        // elsewhere.
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                //Save action Mode
                actionModeGlob = mode;
                // Capture total checked items
                final int checkedCount = listView.getCheckedItemCount();
                // Set the CAB title according to total checked items
                actionModeGlob.setTitle("Medien löschen");
                // The subtitle counts the checked rows, e.g. three checked rows give "3
                // Ausgewählt".
                actionModeGlob.setSubtitle(String.valueOf(checkedCount) + " Ausgewählt");
                actionModeGlob.setType(ActionMode.TYPE_FLOATING);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                //Save action Mode
                actionModeGlob = mode;
                // Inflate the menu for the CAB
                MenuInflater inflater = actionModeGlob.getMenuInflater();
                inflater.inflate(R.menu.multi_deletion, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Walks all list positions and handles each checked one; rows whose media entry
                // has a syncstate other than 0 stay in the list without a message. The list is
                // rebuilt once after the loop.
                if (item.getItemId() == R.id.action_delete) {



                        ArrayList<Long> selectedRowId = new ArrayList<>();
                        SparseBooleanArray checked = listView.getCheckedItemPositions();
                        for (int i = 0; i < listView.getCount(); i++) {
                            if (checked.get(i)) {
                                listView.setSelection(i);
                                // The adapter item id is the cursor's _id value, matched against
                                // rowid in the queries below.
                                Long rowId = listView.getItemIdAtPosition(i);

                                dbHelper.open();

                                // The link is looked up by rowid within the current client, so a
                                // row of another client is skipped.
                                Cursor cursor = dbHelper.sqlquery("Select * from media_services_link where client="+sqlValue(tools.getSettings("clientnr",MainActivity.context))+" and  rowid='"+rowId+"'");

                                if (cursor.getCount()>0){

                                    //Only media with syncstate 0 may be deleted
                                    Cursor cursorSynced = dbHelper.sqlquery("Select * from media_services where syncstate=0 and client="+sqlValue(tools.getSettings("clientnr",MainActivity.context))+" and uid="+sqlValue(cursor.getString(cursor.getColumnIndexOrThrow("fileuid"))));

                                    if (cursorSynced.getCount()>0){
                                        //delete the original insered Media reference
                                        Cursor cursorDelete = dbHelper.sqlquery("delete from media_services_link where client="+sqlValue(tools.getSettings("clientnr",MainActivity.context))+" and  rowid='"+rowId+"'");
                                        cursorDelete.close();

                                        //deletefile reference
                                        Cursor cursor1 = dbHelper.sqlquery("delete from media_services where uid="+sqlValue(cursor.getString(cursor.getColumnIndexOrThrow("fileuid")))+"  and client="+sqlValue(tools.getSettings("clientnr",getContext())));
                                        cursor1.close();
                                    }
                                    cursorSynced.close();

                                }
                                cursor.close();

                                dbHelper.close();

                            }

                        }
                        displayListViewMedia();
                }
                return true;
            }


            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionModeGlob = mode;
                actionModeGlob.finish();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the action menu was not changed here.
                return false;
            }
        });
        // A tap passes the row's _id on to openFile.
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, final View view,
                                    int position, final long id) {
                openFile(id);

            }
        });
        //Overview End


    }

    /**
     * Opens a linked media file: the link rowid is joined to media_services for the stored path.
     * If that path exists on the device the file opens through Tools.openFile; a missing file, a
     * missing link row or a null path (no media row, so new File throws) each lead to
     * downloadFile.
     */
    private void openFile(long id){
        dbHelper.open();

        //First we check if the file is saved (uid)
        Cursor cursor = dbHelper.sqlquery("Select t2.filepath as filepath from media_services_link as t1 left join media_services as t2 on t2.uid=t1.fileuid where t1.rowid='"+id+"'");
        dbHelper.close();

        //if a cursor is found, file uid is available.
        if (cursor.getCount() > 0) {
            try {
                //File could be opened from external storage
                File mFileToOpen = new File(cursor.getString(cursor.getColumnIndexOrThrow("filepath")));
                if (mFileToOpen.exists()){
                    Tools.openFile(view.getContext(),mFileToOpen);
                }
                else {
                    //get a download cursor from the linked uid
                    downloadFile(id);
                }
            }
            catch (Exception e){
                Toast.makeText(view.getContext(), "Die Datei konnte nicht gefunden werden", Toast.LENGTH_SHORT).show();
                //get a download cursor from the linked uid
                downloadFile(id);
            }
        }
        else {
            //get a download cursor from the linked uid
            downloadFile(id);
        }
        cursor.close();
    }

    /**
     * Requests one media file from the server by its fileuid, using a getServiceMedia XML message
     * with license, password, client, device id and the current time as synctime. XMLSend sends it
     * and parses the reply. It does not open the file itself; a second tap goes through openFile
     * again.
     */
    private void downloadFile(long id){
        Toast.makeText(view.getContext(), "Datei wird heruntergeladen", Toast.LENGTH_SHORT).show();

        dbHelper.open();
        Cursor cursor = dbHelper.sqlquery("Select * from media_services_link where rowid='"+id+"'");
        dbHelper.close();

        // Reads the fileuid of the tapped link row; that value is the only file-specific field of
        // the request.
        String cFileUid=cursor.getString(cursor.getColumnIndexOrThrow("fileuid"));
        cursor.close();

        String cAccount = tools.getSettings("license", getActivity());
        String cAccountPW = tools.getSettings("licensePw", getActivity());
        String cClientNr = tools.getSettings("clientnr", getActivity());

        //create XML request
        SimpleDateFormat formatterDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // This local cDate shadows the field, so the record's date is not touched here.
        String cDate = formatterDate.format(new Date(System.currentTimeMillis()));
        String cString = "<getServiceMedia>";
        cString = cString + "\t<license>" + cAccount + "</license>";
        cString = cString + "\t<password>" + cAccountPW + "</password>";
        cString = cString + "\t<client>" + cClientNr + "</client>";
        cString = cString + "\t<deviceid>" + tools.getSettings("deviceId", getActivity()) + "</deviceid>";
        cString = cString + "\t<fileuid>" + cFileUid + "</fileuid>";
        cString = cString + "\t<synctime>" + cDate + "</synctime>";
        cString = cString + "</getServiceMedia>";

            //Send XML with Services Media Tag and Server as Response XML String
            XMLSend xmlSend = new XMLSend();
            String cMessage;

            try {
                // Any of the four caught failure types produces the same failure text followed by
                // the exception message; the result text is logged and shown as a toast.
                String xmlResult = xmlSend.SendXMLToServer(cString,getActivity());
                xmlSend.parseXMLToMessage(xmlResult);

                cMessage= "Erfolgreich heruntergeladen.\nBereit zum Öffnen.";
            } catch (MalformedURLException e) {
                e.printStackTrace();
                cMessage= "Download nicht erfolgreich" + "\n" + "\n"+"XML Fehler"+"\n"+e.getMessage();

            } catch (ProtocolException e) {
                e.printStackTrace();
                cMessage = "Download nicht erfolgreich" + "\n" + "\n"+"XML Fehler"+"\n"+e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                cMessage= "Download nicht erfolgreich" + "\n" + "\n"+"XML Fehler"+"\n"+e.getMessage();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                cMessage = "Download nicht erfolgreich" + "\n" + "\n"+"XML Fehler"+"\n"+e.getMessage();
            }
        Log.e("Meldung",cMessage);
        Toast.makeText(view.getContext(), cMessage, Toast.LENGTH_SHORT).show();


    }


    /**
     * Shows this service's positions; the CASE puts name2 on a second line only when it is
     * non-empty, so name1 A and name2 B give "A", a line break, "B", while an empty name2 gives
     * just "A".
     */
    private void displayListViewPositions(){
        dbHelper.open();
        Cursor cursor1 = dbHelper.sqlquery("Select _id,mark, (CASE WHEN LENGTH(name2)>0 then name1||'\n'||name2 ELSE  name1 END) as name1,amount,unit from services_positions where voucherUid="+sqlValue(cUid));
        dbHelper.close();

        String[] fromFieldNames = new String[] {"mark","name1","amount","unit"};
        int[] toViewIDs = new int[] {R.id.fragmentServicesListPositionsKZ,R.id.fragmentServicesListPositionsName1,R.id.fragmentServicesListPositionsAmount,R.id.fragmentServicesListPositionsUnit};

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.fragment_services_list_positions,
                cursor1,fromFieldNames,toViewIDs, 0);

        ListViewForEmbeddingInScrollView    listView = view.findViewById(R.id.editServiceListViewPositions);
        listView.setAdapter(adapter);
        // A tap opens ServicesEditPositionsFragment for that position's _id under this service uid
        // and voucher type "Einsätze".
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, final View view,
                                    int position, final long id) {

                //if actionmode is open close it
                closeActionMode();

                Fragment    jFragment = new ServicesEditPositionsFragment();

                Bundle  args = new Bundle();
                args.putLong("id",id);
                args.putString("voucherUid",cUid);
                args.putString("voucherType","Einsätze");
                jFragment.setArguments(args);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.main_frame, jFragment,"ServicesPositionsEditFragment");
                transaction.addToBackStack("ServicesEditFragment");
                transaction.commit();


            }
        });
    }

    /**
     * Opens the search list for one mode. Each mode passes returnArgument (echoed back as the mode
     * for ShowListReturn), callingFragment (this fragment's tag), the base query and its order,
     * and which columns fill which views. An unknown mode skips the switch and opens the list with
     * an empty bundle. The list replaces this fragment on the back stack.
     */
    private void ShowList(String cMode) {

        //if actionmode is open close it
        closeActionMode();

        // ToolbarRefresh recomputes toolbarStateFragment from status and lock fields before
        // invalidating the menu.
        toolbarStateFragment=9999;
        ToolbarRefresh();

        //open the list fragment
        Fragment    jFragment = new GeneralListFragmentWithSearchbar();
        Bundle bundle = new Bundle();
        switch (cMode){
            case "hourly_rates":
                bundle.putString("returnArgument",cMode);
                bundle.putString("callingFragment",getTag());
                bundle.putString("sqlQuery", "Select * from hourly_rates" +
                        " where client=" + sqlValue(clientNr));
                bundle.putString("sqlQueryOrder", " order by matchcode asc");
                bundle.putStringArray("boundColumns", new String[]{"name"});
                bundle.putIntArray("boundViews", new int[]{R.id.fragmentGeneralListItem1_1});
                break;
            case "employer":
                bundle.putString("returnArgument",cMode);
                bundle.putString("callingFragment",getTag());
                bundle.putString("sqlQuery", "Select * from employers" +
                        " where client=" + sqlValue(clientNr));
                bundle.putString("sqlQueryOrder", " order by name asc");
                bundle.putStringArray("boundColumns", new String[]{"name"});
                // Only the employer list allows several choices.
                bundle.putBoolean("multiChoice", true);
                bundle.putIntArray("boundViews", new int[]{R.id.fragmentGeneralListItem1_1});
                break;
            case "equipment":
                bundle.putString("returnArgument",cMode);
                bundle.putString("callingFragment",getTag());
                bundle.putString("sqlQuery", "Select * from equipment" +
                        " where client=" + sqlValue(clientNr));
                bundle.putString("sqlQueryOrder", " order by matchcode asc");
                bundle.putStringArray("boundColumns", new String[]{"name"});
                bundle.putIntArray("boundViews", new int[]{R.id.fragmentGeneralListItem1_1});
                break;
            case "positions":
                bundle.putString("returnArgument",cMode);
                bundle.putString("callingFragment",getTag());

                // Builds a chooser from a UNION of literal rows instead of a table: ids 1
                // Position, 2 hourly position only if the client has hourly rates, 3 device only
                // if it has equipment, 4 external service and 5 note always. Example: no hourly
                // rates but some equipment gives ids 1, 3, 4 and 5. ShowListReturn maps the chosen
                // id to a position mark.
                dbHelper.open();
                Cursor cursor1 = dbHelper.sqlquery("Select * from hourly_rates" +
                        " where client=" + sqlValue(clientNr));
                String cStringSQL="";
                if (cursor1.getCount()==0){
                    cStringSQL="Select 1 as _id,'Position' as name\n";
                }
                else {
                    cStringSQL="Select 1 as _id,'Position' as name\n";
                    cStringSQL=cStringSQL+"union\n Select 2 as _id,'Stundenposition' as name\n";
                }

                //Equipment
                Cursor cursor2 = dbHelper.sqlquery("Select * from equipment" +
                    " where client=" + sqlValue(clientNr));
                if (cursor2.getCount()!=0){
                    cStringSQL=cStringSQL+"union\n Select 3 as _id,'Gerät' as name\n";
                }
                //External service
                cStringSQL=cStringSQL+"union\nSelect 4 as _id,'Fremdleistung' as name\n";

                //Notes
                cStringSQL=cStringSQL+"union\nSelect 5 as _id,'Notiz' as name";
                dbHelper.close();
                cursor1.close();
                cursor2.close();

                bundle.putString("sqlQuery", cStringSQL);
                // Ordering by _id keeps the chooser in the fixed 1 to 5 order regardless of how
                // the UNION returns rows.
                bundle.putString("sqlQueryOrder", " order by _id asc");
                bundle.putStringArray("boundColumns", new String[]{"name"});
                bundle.putIntArray("boundViews", new int[]{R.id.fragmentGeneralListItem1_1});
                break;
            case "customer":
                bundle.putString("returnArgument",cMode);
                bundle.putString("callingFragment",getTag());
                bundle.putString("sqlQuery", "Select * from customers" +
                        " where client=" + sqlValue(clientNr));
                bundle.putString("sqlQueryOrder", " order by name asc");
                bundle.putStringArray("boundColumns", new String[]{"name"});
                bundle.putIntArray("boundViews", new int[]{R.id.fragmentGeneralListItem1_1});
                break;
            case "location":
                bundle.putString("callingFragment",getTag());
                bundle.putString("returnArgument","location");
                // Lists only customer-type locations linked to the current customer; the extra
                // where part is passed separately from the base query. group by cnr collapses a
                // location linked more than once, and the address column is street, a line break,
                // zip and town.
                bundle.putString("sqlQuery", "Select locations._id, locations.name" +
                        ",street || '\n' || zipcode || ' ' || town as address" +
                        " from locations" +
                        " left join locations_link on locations_link.locationid=locations.cnr" +
                        " where locations.client=" + sqlValue(clientNr) + " ");
                bundle.putString("sqlQueryWhere", " and locationtype='Kunden' and locations_link.id=" + sqlValue(cCustomerCnr) + " ");
                bundle.putString("sqlQueryOrder", " group by cnr order by name asc");
                // Also asks the list to show its switch control, which only this mode requests.
                bundle.putBoolean("showSwitch", true);
                bundle.putStringArray("boundColumns", new String[]{"name", "address"});
                bundle.putIntArray("boundViews", new int[]{R.id.TextView1, R.id.TextView2});
                break;
            case "jobs":
                bundle.putString("returnArgument",cMode);
                bundle.putString("callingFragment",getTag());
                bundle.putString("sqlQuery", "Select * from jobs" +
                        " where client=" + sqlValue(clientNr));
                bundle.putString("sqlQueryOrder", " order by name asc");
                bundle.putStringArray("boundColumns", new String[]{"name"});
                bundle.putIntArray("boundViews", new int[]{R.id.fragmentGeneralListItem1_1});
                break;
        }

        jFragment.setArguments(bundle);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.main_frame, jFragment,"generalListFragment");
        transaction.addToBackStack("servicesEditFragment");
        transaction.commit();

    }

    /**
     * Applies a choice from the pick list; id is the rowid of the chosen row, except for
     * positions, where it is the literal id 1 to 5 from ShowList. hourly_rates, equipment and
     * positions continue to a new position editor; the other modes update fields and views.
     */
    public void ShowListReturn (String cMode,long id) {

        switch (cMode){
            case "hourly_rates":
                Cursor  cursor2;
                dbHelper.open();
                // The chosen hourly rate's number becomes numberTemplate of a new position with
                // mark S, passed with id 0.
                cursor2 = dbHelper.sqlquery("Select number from " +
                        cMode +
                        " where client=" + sqlValue(clientNr) + " and  rowid='" + id + "'");

                dbHelper.close();
                String cNumber=cursor2.getString(cursor2.getColumnIndexOrThrow("number"));
                cursor2.close();

                Bundle  args = new Bundle();
                args.putLong("id",0);
                args.putString("voucherUid",cUid);
                args.putString("voucherType","Einsätze");
                args.putString("positionMark","S");
                args.putString("numberTemplate",cNumber);

                Fragment    jFragment = new ServicesEditPositionsFragment();
                jFragment.setArguments(args);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.main_frame, jFragment,"ServicesPositionsEditFragment");
                transaction.addToBackStack("ServicesEditFragment");
                transaction.commit();
                break;

            case "equipment":
                dbHelper.open();
                // Same as for hourly rates, with mark G and the chosen equipment's number.
                cursor2 = dbHelper.sqlquery("Select number from " +
                        cMode +
                        " where client=" + sqlValue(clientNr) + " and  rowid='" + id + "'");

                dbHelper.close();
                 cNumber=cursor2.getString(cursor2.getColumnIndexOrThrow("number"));
                cursor2.close();

                 args = new Bundle();
                args.putLong("id",0);
                args.putString("voucherUid",cUid);
                args.putString("voucherType","Einsätze");
                args.putString("positionMark","G");
                args.putString("numberTemplate",cNumber);

                jFragment = new ServicesEditPositionsFragment();
                jFragment.setArguments(args);

                fm = getFragmentManager();
                transaction = fm.beginTransaction();
                transaction.replace(R.id.main_frame, jFragment,"ServicesPositionsEditFragment");
                transaction.addToBackStack("ServicesEditFragment");
                transaction.commit();
                break;
            // Customer: after taking name and cnr, cMatchCode is cleared so refreshCustomerData
            // fills it from the customer name. Then the customer's linked locations are counted:
            // none clears the location number, exactly one is selected automatically, several
            // leave a placeholder to make the user choose.
            case "customer":
                //Create und connect data
                dbHelper.open();
                cursor2 = dbHelper.sqlquery("Select * from customers" +
                        " where client=" + sqlValue(clientNr) + " and  rowid='" + id + "'");

                dbHelper.close();
                cCustomer = cursor2.getString(cursor2.getColumnIndexOrThrow("name"));
                cCustomerCnr = cursor2.getString(cursor2.getColumnIndexOrThrow("cnr"));
                cMatchCode="";
                refreshCustomerData();

                //Preselect the location automatically if there is only one
                dbHelper.open();
                 cursor2 = dbHelper.sqlquery("Select locations.* from locations " +
                        " left join locations_link on locations_link.locationid=locations.cnr" +
                        " where locations.client=" + sqlValue(clientNr) +
                        " and locationtype='Kunden' and locations_link.id=" + sqlValue(cCustomerCnr) + " group by locations.cnr");
                dbHelper.close();

                int nCount;
                nCount=cursor2.getCount();
                switch (nCount) {
                    case 0:
                        // refreshLocationData only changes cLocation when a row with that cnr
                        // exists.
                        cLocationCnr="";
                        refreshLocationData();
                        break;
                    case 1:
                        cLocationCnr=cursor2.getString(cursor2.getColumnIndexOrThrow("cnr"));
                        refreshLocationData();
                        break;
                    default:
                        cLocationCnr="";
                        cLocation="Standort wählen";
                        // The placeholder is written into cLocation itself and shown below the
                        // contact name.
                        textViewEditLocation.setText(cContactName + "\n" + cLocation);  //We are fullfilling a needed field
                        break;
                }
                break;
            case "location":
                dbHelper.open();
                cursor2 = dbHelper.sqlquery("Select * from locations" +
                        " where client=" + sqlValue(clientNr) + " and  rowid='" + id + "'");

                dbHelper.close();
                // cLocation first gets the name; refreshLocationData replaces it with the address
                // lines when the cnr row is found.
                cLocation = cursor2.getString(cursor2.getColumnIndexOrThrow("name"));
                cLocationCnr = cursor2.getString(cursor2.getColumnIndexOrThrow("cnr"));
                refreshLocationData();
                break;
            case "positions":
                String cMark;
                // Maps chooser ids to marks: 1 P, 4 F, 5 NT, any other id P. Ids 2 and 3 open a
                // second list and return, so that list's choice arrives here again as hourly_rates
                // or equipment. Math.toIntExact throws only for ids beyond int range.
                switch (Math.toIntExact(id)){
                    case 1:
                        cMark="P";
                        break;
                    case 2:
                        ShowList("hourly_rates");
                        return;
                    case 3:
                        ShowList("equipment");
                        return;
                    case 4:
                        cMark="F";
                        break;
                    case 5:
                        cMark="NT";
                        break;
                    default:
                        cMark="P";
                }

                args = new Bundle();
                args.putLong("id",0);
                args.putString("voucherUid",cUid);
                args.putString("voucherType","Einsätze");
                args.putString("positionMark",cMark);

                jFragment = new ServicesEditPositionsFragment();
                jFragment.setArguments(args);

                fm = getFragmentManager();
                transaction = fm.beginTransaction();
                transaction.replace(R.id.main_frame, jFragment,"ServicesPositionsEditFragment");
                transaction.addToBackStack("ServicesEditFragment");
                transaction.commit();
                break;
            case "employer":
                //Create und connect data
            alEmployees.clear();
            dbHelper.open();
            cursor2 = dbHelper.sqlquery("Select * from employers" +
                    " where client=" + sqlValue(clientNr) + " and  rowid='" + id + "'");

            dbHelper.close();
            alEmployees.add(cursor2.getString(cursor2.getColumnIndexOrThrow("cnr")));

            cEmployerName=getEmployeeName(alEmployees);
            textViewEditEmployer.setText(cEmployerName);
            break;
            case "jobs":
                //Create und connect data
                dbHelper.open();
                // Job: cnr and name are stored and shown; the job's mc column becomes cNotes only
                // when the notes field is empty. The EditText is not changed here;
                // populateEverything copies cNotes into it.
                cursor2 = dbHelper.sqlquery("Select * from " +
                        cMode +
                        " where client=" + sqlValue(clientNr) + " and  rowid='" + id + "'");

                dbHelper.close();
                cJobCnr = cursor2.getString(cursor2.getColumnIndexOrThrow("cnr"));
                cJobDescr = cursor2.getString(cursor2.getColumnIndexOrThrow("name"));
                textViewServiceEditJob.setText(cJobDescr);
                if (editTextNotes.getText().toString().length()==0){
                    cNotes = cursor2.getString(cursor2.getColumnIndexOrThrow("mc"));
                }
                break;





        }

    }

    /**
     * Multi-choice result: for employer the given list becomes alEmployees and the shown names are
     * rebuilt from it; other modes are ignored.
     */
    public void ShowListReturnMC(String cMode, ArrayList<String> cValues) {


        switch (cMode){
            case "employer":
                //Create und connect data
                alEmployees.clear();
                alEmployees=cValues;

                cEmployerName=getEmployeeName(cValues);
                textViewEditEmployer.setText(cEmployerName);
        }
    }


    /**
     * Builds the three-line customer address (street, zip and town, phone) for the customer cnr
     * and shows it under the name. cMatchCode is filled from the customer name only when it is
     * empty, so a stored match code stays. Without a customer row the address is empty and the
     * view shows just the name.
     */
    private void refreshCustomerData(){

        //Get Customer Data from Cnr
        dbHelper.open();
        Cursor cursor5 = dbHelper.sqlquery("Select * from customers where client="+sqlValue(clientNr)+" and cnr="+sqlValue(cCustomerCnr));
        dbHelper.close();

        cCustomerAddress = "";
        if (cursor5.getCount()>0) {
            cCustomerAddress = cursor5.getString(cursor5.getColumnIndexOrThrow("street")) + "\n" +
                    cursor5.getString(cursor5.getColumnIndexOrThrow("zipcode")) + " " + cursor5.getString(cursor5.getColumnIndexOrThrow("town")) + "\n" +
                    cursor5.getString(cursor5.getColumnIndexOrThrow("tel"));
            if (cMatchCode.length()==0){
                cMatchCode=cursor5.getString(cursor5.getColumnIndexOrThrow("name"));
            }
        }
        textViewEditCustomer.setText(cCustomer + "\n" + cCustomerAddress);


        cursor5.close();

    }

    /**
     * Builds the location text the same way from the location cnr and shows it under the contact
     * name; when no row matches, cLocation and the view keep their previous values.
     */
    private void refreshLocationData(){
        //Get Location Data from Cnr
        dbHelper.open();
        Cursor cursor5 = dbHelper.sqlquery("Select * from locations where client="+sqlValue(clientNr)+" and cnr="+sqlValue(cLocationCnr));
        dbHelper.close();

        if (cursor5.getCount()>0) {
            cLocation = cursor5.getString(cursor5.getColumnIndexOrThrow("street")) + "\n" +
                    cursor5.getString(cursor5.getColumnIndexOrThrow("zipcode")) + " " + cursor5.getString(cursor5.getColumnIndexOrThrow("town"))+ "\n" +
                    cursor5.getString(cursor5.getColumnIndexOrThrow("tel"));
            textViewEditLocation.setText(cContactName + "\n" + cLocation);
        }
        cursor5.close();

    }

    /**
     * Quotes any value for SQL: sqlEscapeString wraps it in single quotes and doubles inner
     * quotes, so a'b becomes 'a''b'. String.valueOf turns null into the text null, so a null field
     * is compared or stored as the quoted word 'null', not as SQL NULL.
     */
    private static String sqlValue(String value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Finishes the last action mode the media list reported, if any was stored, so the selection
     * bar does not stay open over another action.
     */
    private void closeActionMode(){
        if (actionModeGlob != null){
            actionModeGlob.finish();
        }

    }

    /**
     * Writes every edited field to the service row, resets syncstate to '0' and stamps lastedit
     * with local time, then rewrites the employee links. Location permissions are checked through
     * MainActivity before anything is written.
     */
    public void onSave()
    {
        MainActivity.verifyLocationPermissions(getActivity());
        closeActionMode();


        dbHelper.open();
        String cStringSQL;


        cStringSQL="Update services set ";
        cStringSQL=cStringSQL+ " matchCode="+DatabaseUtils.sqlEscapeString(cMatchCode)+",";
        cStringSQL=cStringSQL+ " customerCnr="+sqlValue(cCustomerCnr)+",";
        cStringSQL=cStringSQL+ " customer="+DatabaseUtils.sqlEscapeString(cCustomer)+",";
        cStringSQL=cStringSQL+ " employer="+DatabaseUtils.sqlEscapeString(cEmployerName)+",";
        cStringSQL=cStringSQL+ " contactName="+DatabaseUtils.sqlEscapeString(cContactName)+",";
        cStringSQL=cStringSQL+ " locationCnr="+DatabaseUtils.sqlEscapeString(cLocationCnr)+",";
        cStringSQL=cStringSQL+ " location="+DatabaseUtils.sqlEscapeString(cLocation)+",";
        cStringSQL=cStringSQL+ " personResponsible="+DatabaseUtils.sqlEscapeString(cPersonResponsible)+",";
        cStringSQL=cStringSQL+ " jobcnr="+DatabaseUtils.sqlEscapeString(cJobCnr)+",";
        cStringSQL=cStringSQL+ " jobdescr="+DatabaseUtils.sqlEscapeString(cJobDescr)+",";
        cStringSQL=cStringSQL+ " notes="+DatabaseUtils.sqlEscapeString(editTextNotes.getText().toString())+",";
        // The date column gets cDateCreation back unchanged; a date picked in the form reaches the
        // row only as the date part of time1 and time2.
        cStringSQL=cStringSQL+ " date="+sqlValue(cDateCreation)+",";
        cStringSQL=cStringSQL+ " time1="+sqlValue(cTime1)+",";
        cStringSQL=cStringSQL+ " time2="+sqlValue(cTime2)+",";
        // The status goes in as quoted text of the number, e.g. '3'.
        cStringSQL=cStringSQL+ " status='"+nStatus+"',";
        cStringSQL=cStringSQL+ " statuslastchange="+sqlValue(cStatusLastChange)+",";
        cStringSQL=cStringSQL+ " syncstate='0',";

        // lock_unlock='1' is added only for a record whose stored lock_type is 1, when the online
        // result is 0 or 1, and only while the flag is released; otherwise the column keeps its
        // value.
        if (nRecordLockType == 1 && (nRecordLockTypeNew == 1 || nRecordLockTypeNew == 0)) {
            if (!lRecordLockLocked) {
                cStringSQL = cStringSQL + " lock_unlock='1',";
            }
        }
        cStringSQL=cStringSQL+ " lastedit=datetime('now','localtime')";

        cStringSQL=cStringSQL+" where uid="+sqlValue(cUid);

        Cursor cursor1=dbHelper.sqlquery(cStringSQL);
        cursor1.close();


        //Employer
        cStringSQL = "Delete from services_employers where " +
                " client="+sqlValue(clientNr)+" and" +
                " serviceuid="+sqlValue(cUid);

        // All employee links of this service are deleted, then one row per entry of alEmployees is
        // inserted, so a cnr listed twice gets two rows.
        Cursor cursorSave=dbHelper.sqlquery(cStringSQL);
        cursorSave.close();

        for (int i=0;i<alEmployees.size();i++){
            cStringSQL = "insert into services_employers" +
                    " (client,serviceuid,employercnr)" +
                    " VALUES " +
                    "" +
                    "(" +
                    sqlValue(clientNr) + "," +
                    sqlValue(cUid) + "," +
                    sqlValue(alEmployees.get(i)) +
                    ")";

            cursorSave=dbHelper.sqlquery(cStringSQL);
            cursorSave.close();
        }


        dbHelper.close();


    }

    // display current date
    public void setCurrentDateOnView(String cDate,Button txtDate) {


        // Shows a yyyy-MM-dd value as dd.MM.yyyy on the given button; text that does not parse
        // shows today. SimpleDateFormat.parse only needs a leading match, so a value followed by a
        // time still parses. As a side effect the year, month and day fields are overwritten.
        Date date;
        //check if string is correctly formatted
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date=sdf.parse(cDate);
            year=date.getYear()+1900;
            month=date.getMonth()+1;
            day=date.getDate();
        }
        catch (ParseException e){
            //setDates
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            date = new Date(year-1900,month,day);
        }
        txtDate.setText(android.text.format.DateFormat.format("dd.MM.yyyy",date).toString());


    }

    /**
     * Returns the HH:mm part of a "yyyy-MM-dd HH:mm" value; trailing seconds are ignored by the
     * prefix parse. Text that fails to parse, such as a bare date, yields 00:00, because the
     * fallback is today at midnight. Also overwrites year, month and day.
     */
    public String ExtractTimeFromDatetime(String cDatetime){
        String cReturn;
        Date date;
        //check if string is correctly formatted
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            date=sdf.parse(cDatetime);
            year=date.getYear()+1900;
            month=date.getMonth()+1;
            day=date.getDate();
        }
        catch (ParseException e){
            //setDates
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            date = new Date(year-1900,month,day);
        }
        cReturn= android.text.format.DateFormat.format("HH:mm",date).toString();

        return cReturn;
    }

    /**
     * Returns the yyyy-MM-dd part of a "yyyy-MM-dd HH:mm" value, or today's date for unparseable
     * text; getData uses it to derive cDate from time1.
     */
    public String ExtractDateFromDatetime(String cDatetime){
        String cReturn;
        Date date;
        //check if string is correctly formatted
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            date=sdf.parse(cDatetime);
            year=date.getYear()+1900;
            month=date.getMonth()+1;
            day=date.getDate();
        }
        catch (ParseException e){
            //setDates
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            date = new Date(year-1900,month,day);
        }
        cReturn= android.text.format.DateFormat.format("yyyy-MM-dd",date).toString();

        return cReturn;
    }

    /**
     * Rebuilds both stored times from cDate and the current button labels, in the "yyyy-MM-dd
     * HH:mm" shape that ExtractTimeFromDatetime reads. Both are rebuilt on every date or time
     * pick, so changing the date moves start and end to the new day.
     */
    public void updateTime(){


        cTime1 = cDate + " " + txtTime1.getText();
        cTime2 = cDate + " " + txtTime2.getText();
    }

    /**
     * Requires the hosting activity to implement OnServicesEditInteractionListener; otherwise
     * attaching fails with a ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnServicesEditInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " must implement OnServicesEditInteractionListener");
        }
    }

    /**
     * Callback contract the host activity must implement; onAttach keeps the reference in
     * mListener.
     */
    public interface OnServicesEditInteractionListener {

        void onServiceEditInteraction();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK change nothing here.
        if(resultCode == Activity.RESULT_OK )
        {
            switch (requestCode) {
                case SPEECH_REQUEST_CODE://Click on Sound input
                    //Get Spoken Text
                    ArrayList<String> match_text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String text_match =  match_text.get(0);

                    Log.e("Aufgenommen","spokenText = "+text_match);

                    if (editTextNotes.length()>0) {
                        editTextNotes.append("\n"+text_match);
                    }
                    else {
                        editTextNotes.setText(text_match);
                    }

                    break;
                // Reads the photo the camera wrote into mImageFile, which createImageFile set
                // before the camera started. inSampleSize 4 decodes at a quarter of each side, one
                // sixteenth of the pixels, and tools.scaleDown with 1650 follows.
                case CAMERA_REQUEST_CODE:
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;


                    Bitmap  bImage = BitmapFactory.decodeFile(mImageFile.toString(), options);

                    Bitmap bImage1=tools.scaleDown(bImage,1650,true);

                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(mImageFile.toString());
                        // The scaled image overwrites the original file as JPEG at quality 85.
                        bImage1.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Registers the file as a media entry of this service with a new UUID and a
                    // caption naming the customer, then reloads the media list.
                    tools.insertMediaService(view.getContext(),UUID.randomUUID().toString()
                            ,"Kameraaufnahme zu "+cCustomer,cUid,mImageFile.getName(),mImageFile.getAbsolutePath(),"Bild",1);

                    displayListViewMedia();

                    break;
            }
        }
        // Every result is passed on to super, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Recursively sets enabled on a view and all its descendants; disabling the root disables
     * every child, so callers re-enable single views, such as the media list or the lock button,
     * afterwards.
     */
    static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                setViewAndChildrenEnabled(viewGroup.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Creates an empty JPEG file named yyyyMMdd_HHmmss.jpg under a fixed subfolder of the public
     * Documents directory, or, if that folder cannot be made, under the app's own pictures folder.
     * The file is stored in mImageFile and currentPhotoPath for onActivityResult. Returns null
     * when neither folder can be created.
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        String mImagepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)+ "/Prilarex/Einsätze/" + "Bilder" + "/";
        File path = new File(mImagepath);
        boolean success = true;
        if (!path.exists()) {
            success = path.mkdirs();
        }

        //fall back to the app's picture folder
        if (!success) {
            path = MainActivity.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            success = true;
            if (!path.exists()) {
                success = path.mkdirs();
            }
        }
        File imageFile = null;

        if (success) {
            imageFile = new File(path,timeStamp + ".jpg");
            // The file is created now so the camera has an existing target for its output.
            imageFile.createNewFile();
            mImageFile = imageFile;
            currentPhotoPath = imageFile.getAbsolutePath();
        }

        return imageFile;
    }

    /**
     * Starts the camera with the target file passed as a FileProvider content URI in EXTRA_OUTPUT.
     */
    private void dispatchTakePictureIntent(Context context) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // This local variable shadows the field; the field is still set inside createImageFile,
        // and that is what onActivityResult reads.
        File mImageFile = null;
        try {
            // Create the File where the photo should go
            mImageFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
            Toast.makeText(context, "Foto konnte nicht angelegt werden", Toast.LENGTH_SHORT).show();
        }
        // Continue only if the File was successfully created
        if (mImageFile != null) {
            // The authority must match the FileProvider declared in the manifest. If the file
            // could not be created, no camera is started; an IOException is reported as a toast.
            Uri mImageURI = FileProvider.getUriForFile(context, "de.prilarex.kundendienst.provider", mImageFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageURI);
            startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
        }
    }


    /**
     * Sets the status and stamps cStatusLastChange with the current local time as yyyy-MM-dd
     * HH:mm:ss; both reach the database only through a later onSave.
     */
    public void setState(Integer status){
        //set Status
        nStatus=status;

        //get actual Status Change time
        SimpleDateFormat formatterDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        cStatusLastChange = formatterDate.format(new Date(System.currentTimeMillis()));


    }

    /**
     * Removes, for this uid and client, the GPS points of category Einsätze, the service row, its
     * media links, employee links, positions and position measurements.
     */
    public void onDelete()
    {
        dbHelper.open();
        String cStringSQL;

        cStringSQL="delete from gps_data where category='Einsätze' and uid="+sqlValue(cUid)+" and client="+sqlValue(clientNr);

        Cursor cursor1=dbHelper.sqlquery(cStringSQL);
        cursor1.close();

        cStringSQL="delete from services where uid="+sqlValue(cUid)+" and client="+sqlValue(clientNr);
        cursor1=dbHelper.sqlquery(cStringSQL);
        cursor1.close();

        cStringSQL="delete from media_services_link where serviceuid="+sqlValue(cUid)+" and client="+sqlValue(clientNr);
        cursor1=dbHelper.sqlquery(cStringSQL);
        cursor1.close();

        cStringSQL="delete from services_employers where serviceuid="+sqlValue(cUid)+" and client="+sqlValue(clientNr);
        cursor1=dbHelper.sqlquery(cStringSQL);
        cursor1.close();


        cStringSQL="delete from services_positions where voucherUid="+sqlValue(cUid)+" and client="+sqlValue(clientNr);
        cursor1=dbHelper.sqlquery(cStringSQL);
        cursor1.close();

        cStringSQL="delete from services_positions_measurements where voucherUid="+sqlValue(cUid)+" and client="+sqlValue(clientNr);
        cursor1=dbHelper.sqlquery(cStringSQL);
        cursor1.close();

        dbHelper.close();
    }

    /**
     * Called with the result of the online lock query: stores it, swaps the lock button for the
     * sync button and starts the service sync, which ends in SyncServicesThreadFinished. The form
     * stays disabled until then.
     */
    public void LockRecordOnlineThreadFinished(Integer returnLockType){
        nRecordLockTypeNew=returnLockType;
        buttonLockRecord.setVisibility(View.GONE);
        buttonRecordSync.setVisibility(View.VISIBLE);
        MainActivity.SyncServicesThread(cUid,this,MainActivity.context);
    }

    /**
     * Decides whether the form is editable after the lock check and sync. Status 4 is read-only
     * except the media list. Otherwise access is denied when the online result is not 1 and either
     * the stored lock_type is not 1 or the online result is 2. Examples: stored 1, online 0 is
     * editable; stored 0, online 1 is editable; online 2 is locked with holder and time; stored 0,
     * online 0 is locked with a message.
     */
    public void LockRecordActive(){
        if (nStatus==4){
            Finishbutton.setVisibility(View.GONE);
            setViewAndChildrenEnabled(view,false);
            ListViewForEmbeddingInScrollView    lvMedia = view.findViewById(R.id.editServiceListViewMedia);
            lvMedia.setEnabled(true);
            lRecordLockAlreadyRun=true;
        }
        else {
            Finishbutton.setVisibility(View.VISIBLE);
            //Record is locked by others or the lock query failed
            if ((nRecordLockType != 1 || nRecordLockTypeNew == 2) && nRecordLockTypeNew != 1) {
                String cText = "Berechtigungen werden abgerufen";
                switch (nRecordLockTypeNew){
                    case 0:
                        cText = "Berechtigungen konnten nicht abgerufen werden" ;
                        // On the first pass lRecordLockAlreadyRun is still false, so online 0
                        // keeps the loading text instead of the failure text; the flag becomes
                        // true at the end of this method.
                        if (!lRecordLockAlreadyRun) {
                            cText = "Berechtigungen werden abgerufen" ;
                        }
                        break;
                    case 2:
                        // A separate DbAdapter reads lock_user and lock_time of the record; any
                        // row count other than one leaves the button text empty.
                        DbAdapter dbHelper = new DbAdapter(MainActivity.context);
                        dbHelper.open();
                        Cursor cursor3 = dbHelper.sqlquery("Select * from services where uid="+sqlValue(cUid));
                        dbHelper.close();
                        if (cursor3.getCount()==1) {
                            cText = "In Bearbeitung\n" + cursor3.getString(cursor3.getColumnIndexOrThrow("lock_user")) + "\nseit " + cursor3.getString(cursor3.getColumnIndexOrThrow("lock_time"));
                        }
                        else {
                            cText = "";
                        }
                        break;
                    default:
                        if (lRecordLockAlreadyRun) {
                            cText = "Fehler bei der Abfrage der Berechtigungen" ;
                        }
                        break;

                }
                // The whole form is disabled, then the media list is enabled again so files can
                // still be viewed, and the red lock button shows the reason.
                setViewAndChildrenEnabled(view, false);
                ListViewForEmbeddingInScrollView lvMedia = view.findViewById(R.id.editServiceListViewMedia);
                lvMedia.setEnabled(true);
                buttonLockRecord.setVisibility(View.VISIBLE);
                buttonLockRecord.setText(cText);
                buttonLockRecord.setEnabled(true);
                buttonLockRecord.setBackgroundColor(getResources().getColor(R.color.ColorDarkRed));
            } else {
                setViewAndChildrenEnabled(view, true);
                buttonLockRecord.setVisibility(View.GONE);
            }
            lRecordLockAlreadyRun = true;
            ToolbarRefresh();
        }
    }

    /**
     * Loads the record into fields: from the saved-state bundle when one exists, else from the
     * services row by client and uid. The employee links are read next, a lock still held on a
     * fresh record is released, and display placeholders replace an empty customer name or a
     * contact of "kein".
     */
    public void getData(){
        if (cursor != null) cursor.close();
        dbHelper.open();
        cursor = dbHelper.sqlquery("Select rowid as _id,* from services where client="+sqlValue(clientNr)+" and uid="+sqlValue(cUid));
        dbHelper.close();

        if (bSavedInstanceState!=null){
            //get data from state

            cUid = bSavedInstanceState.getString("cUid");
            cCnr = bSavedInstanceState.getString("cCnr");
            cProjectCnr = bSavedInstanceState.getString("cProjectCnr");
            cJobCnr = bSavedInstanceState.getString("cJobCnr");
            cJobDescr = bSavedInstanceState.getString("cJobDescr");
            cLocationCnr = bSavedInstanceState.getString("cLocationCnr");
            cLocation = bSavedInstanceState.getString("cLocation");
            cEmployerCnr = bSavedInstanceState.getString("cEmployerCnr");
            cEmployerName = bSavedInstanceState.getString("cEmployerName");
            cCustomerCnr = bSavedInstanceState.getString("cCustomerCnr");
            cCustomer = bSavedInstanceState.getString("cCustomer");
            cContactName = bSavedInstanceState.getString("cContactName");
            cPersonResponsible = bSavedInstanceState.getString("cPersonResponsible");
            cNotes = bSavedInstanceState.getString("cNotes");
            cDate = bSavedInstanceState.getString("cDate");
            cDateCreation = bSavedInstanceState.getString("cDateCreation");
            cMatchCode = bSavedInstanceState.getString("cMatchCode");
            cTime1 = bSavedInstanceState.getString("cTime1");
            cTime2 = bSavedInstanceState.getString("cTime2");
            nStatus = bSavedInstanceState.getInt("nStatus");
            nRecordLockType = bSavedInstanceState.getInt("nRecordLockedType");
            cStatusLastChange = bSavedInstanceState.getString("cStatusLastChange");
            alEmployees = bSavedInstanceState.getStringArrayList("alEmployees");
            cExternalNumber = bSavedInstanceState.getString("cExternalNumber");
            lRecordLockLocked = bSavedInstanceState.getBoolean("lRecordLockLocked");
            lRecordLockAlreadyRun = bSavedInstanceState.getBoolean("lRecordLockAlreadyRun");
            nRecordLockType = bSavedInstanceState.getInt("nRecordLockType");
            nRecordLockTypeNew = bSavedInstanceState.getInt("nRecordLockTypeNew");

        }
        else {
            //get data from cursor

            cUid = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
            cCnr = cursor.getString(cursor.getColumnIndexOrThrow("cnr"));
            cProjectCnr = cursor.getString(cursor.getColumnIndexOrThrow("projectCnr"));
            cJobCnr = cursor.getString(cursor.getColumnIndexOrThrow("jobcnr"));
            cJobDescr = cursor.getString(cursor.getColumnIndexOrThrow("jobdescr"));
            cLocationCnr = cursor.getString(cursor.getColumnIndexOrThrow("locationCnr"));
            cLocation = cursor.getString(cursor.getColumnIndexOrThrow("location"));
            // The cnr list is not taken from the row; employees come only from the link table
            // below.
            cEmployerCnr = "";
            cCustomerCnr = cursor.getString(cursor.getColumnIndexOrThrow("customerCnr"));
            cCustomer = cursor.getString(cursor.getColumnIndexOrThrow("customer"));
            cContactName = cursor.getString(cursor.getColumnIndexOrThrow("contactName"));
            cPersonResponsible = cursor.getString(cursor.getColumnIndexOrThrow("personResponsible"));
            cNotes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
            // On a fresh load cDate comes from the date part of time1, not from the date column,
            // which goes to cDateCreation unchanged.
            cDate = ExtractDateFromDatetime(cursor.getString(cursor.getColumnIndexOrThrow("time1")));
            cDateCreation = cursor.getString(cursor.getColumnIndexOrThrow("date"));
            cMatchCode = cursor.getString(cursor.getColumnIndexOrThrow("matchCode"));
            cTime1 = cursor.getString(cursor.getColumnIndexOrThrow("time1"));
            cTime2 = cursor.getString(cursor.getColumnIndexOrThrow("time2"));
            nStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            cStatusLastChange = cursor.getString(cursor.getColumnIndexOrThrow("statuslastchange"));
            cExternalNumber = cursor.getString(cursor.getColumnIndexOrThrow("externalnumber"));
            nRecordLockType = cursor.getInt(cursor.getColumnIndexOrThrow("lock_type"));
        }
        // Employees come from the link table joined to employers; links without a matching
        // employer of this client are dropped. A restored state keeps its unsaved employee choice.
        if (bSavedInstanceState == null) alEmployees.clear();
        dbHelper.open();
        cursorEmployers = dbHelper.sqlquery("Select t1.rowid as _id,t1.*,t2.name from services_employers as t1 left outer join employers as t2 on cnr=employercnr " +
                " where t1.client=" + sqlValue(clientNr) + " and t2.client=" + sqlValue(clientNr) + " and serviceuid=" + sqlValue(cUid));
        dbHelper.close();
        cursorEmployers.moveToFirst();
        cEmployerName = "";



        while (cursorEmployers.getCount() > 0 && !cursorEmployers.isAfterLast()) {
            cEmployerName = cEmployerName + cursorEmployers.getString(cursorEmployers.getColumnIndexOrThrow("name")) + ", ";
            // Only a fresh load takes the cnr list from the database.
            if (bSavedInstanceState == null) alEmployees.add(cursorEmployers.getString(cursorEmployers.getColumnIndexOrThrow("employercnr")));
            cursorEmployers.moveToNext();
        }
        cursorEmployers.close();

        // On a fresh load lRecordLockLocked starts true, so this flips it to false and writes
        // lock_unlock='1'. A second load before LockRecordActive leaves it unlocked. Status 3
        // records are left as stored.
        if (nStatus != 3 && !lRecordLockAlreadyRun && lRecordLockLocked){
            unlockRecord();
        }

        cStatus = MainActivity.refreshStatus(nStatus);

        // The shown names are rebuilt from alEmployees, so a restored, unsaved choice is shown
        // rather than the stored links.
        cEmployerName = getEmployeeName(alEmployees);
        // An empty customer name is replaced by placeholder text in cCustomer itself.
        if (cCustomer.length() == 0) {
            cCustomer = "Keinen Kunden gewählt";
        }
        if (cContactName.equals("kein") || cContactName.length() == 0) {
            cContactName = "";
        }

    }
    /**
     * Last step of the startup chain: hides the sync indicator, reloads the record, refills every
     * view and then applies LockRecordActive. When the fragment was restored, bSavedInstanceState
     * is still set, so getData again takes field values from that bundle and only the row cursor
     * comes from the database.
     */
    public void SyncServicesThreadFinished(){
        buttonRecordSync.setVisibility(View.GONE);
        getData();

        populateEverything();

        LockRecordActive();

    }

    /**
     * Pushes the fields into the views and reloads both lists. The status label comes from the
     * cursor's stored status, while the finish button follows nStatus: 0 and 1 offer sync, 2
     * offers to start or, with no employee, is disabled asking for one, 3 offers to finish
     * capture, and 4 or higher hides the button.
     */
    public void populateEverything() {
        //ListViews
        displayListViewMedia();
        displayListViewPositions();

        //Textviews
        textViewEditEmployer.setText(cEmployerName);
        // refreshCustomerData recomputes the address and already sets the customer text; the next
        // line sets the same text again.
        refreshCustomerData();
        textViewEditCustomer.setText(cCustomer + "\n" + cCustomerAddress);
        // The location text is set from the stored fields first; refreshLocationData then replaces
        // it only if the location cnr still exists.
        textViewEditLocation.setText(cContactName + "\n" + cLocation);
        refreshLocationData();
        setCurrentDateOnView(cDate, txtDate);
        txtTime1.setText(ExtractTimeFromDatetime(cTime1));
        txtTime2.setText(ExtractTimeFromDatetime(cTime2));
        textViewServiceEditJob.setText(cJobDescr);
        editTextNotes.setText(cNotes);

        textViewStatus.setText(MainActivity.refreshStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status"))));
        Finishbutton.setEnabled(true);
        switch (nStatus) {
            case 0:
                Finishbutton.setText("Einsatz synchronisieren");
                break;
            case 1:
                Finishbutton.setText("Einsatz synchronisieren");
                break;
            case 2:
                if (alEmployees.isEmpty()){
                    Finishbutton.setEnabled(false);
                    Finishbutton.setText("Bitte Mitarbeiter wählen");
                }
                else {
                    Finishbutton.setText("Einsatz beginnen");
                }
                break;
            case 3:
                Finishbutton.setText("Erfassung beenden");
                break;
            default:
                if (nStatus>=4) {
                    Finishbutton.setVisibility(View.GONE);
                }
                break;
        }

        // An empty external number, cnr or project hides its view; a non-empty one is shown with
        // its prefix.
        if (cExternalNumber.length() == 0){
            serviceEditExternalNumber.setVisibility(View.GONE);
            serviceEditExternalNumberCaption.setVisibility(View.GONE);
        }
        else {
            serviceEditExternalNumber.setText(cExternalNumber);
        }
        if (cCnr.length()==0) {
            serviceEditCnr.setVisibility(View.GONE);
        }
        else {
            serviceEditCnr.setText("Einsatz "+cCnr);
        }
        if (cProjectCnr.length()==0) {
            serviceEditProject.setVisibility(View.GONE);
        }
        else {
            serviceEditProject.setText("Projekt "+cProjectCnr);
        }
        // While the lock check has not run, the lock button shows this loading text.
        if (!lRecordLockAlreadyRun) {
            buttonLockRecord.setText("Zugriffsberechtigung wird abgerufen");
        }
        if (lRecordSynced) {
            buttonRecordSync.setVisibility(View.GONE);
        }

    }

}
