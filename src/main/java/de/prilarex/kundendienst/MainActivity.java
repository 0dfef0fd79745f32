/*
 * Hosts the app's screens in a single frame, R.id.main_frame, and swaps fragments into it through
 * the platform FragmentManager, with each new screen pushed onto the back stack. The current
 * screen is tracked in two static fields: currentFragment, a fragment name, and toolbarState, a
 * number. onPrepareOptionsMenu reads toolbarState to set the toolbar title and choose the visible
 * menu items, and the menu, save, delete and back handlers switch on currentFragment to find the
 * matching fragment by tag. Save and delete actions call into that fragment, pop the back stack
 * and then start cloud sync tasks. Fragments call back through the listener interfaces to open
 * edit screens or return list picks. Static helpers request runtime permissions, run record lock
 * and service sync work on background executors with results posted to the main thread, and map
 * numeric service states to German labels.
 */
package de.prilarex.kundendienst;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Listener methods with empty bodies do nothing. The others open a fragment in main_frame or pass
 * a value back to the fragment that asked for it.
 */
public class MainActivity extends AppCompatActivity implements
        ServicesOverviewListFragment.OnServicesListListener,
        ServicesEditFragment.OnServicesEditInteractionListener,
        MemosOverviewListFragment.OnMemosListListener,
        MemosEditFragment.OnMemosEditInteractionListener,
        GeneralListFragmentWithSearchbar.OnGeneralListInteractionListener,
        GeneralListFragmentWithSearchbar.OnGeneralListMultipleChoiceInteractionListener,
        ServicesEditPreviewFragment.OnServicesEditPreviewInteractionListener,
        ServicesEditPrintFragment.OnServicesEditPrintInteractionListener,
        ServicesEditPositionsFragment.OnServicesPositionsEditInteractionListener,
        ServicesEditMeasurementsFragment.OnServicesMeasurementsEditInteractionListener,
        CustomersOverviewListFragment.OnCustomersListListener,
        CustomerFragment.OnCustomerFragmentListener{

    /**
     * Set to this activity in onCreate and read by the sync tasks and settings lookups below; it
     * stays null until the first onCreate has run.
     */
    public static Context context;

    public static boolean isServiceUpdateRunning;
    /**
     * Compared as an exact string in mainRefresh, onOptionsItemSelected and onBackPressed, so a
     * value must match those case labels or no branch acts on it. Its initial value selects the
     * login screen.
     */
    public static String currentFragment = "MainActivityLoginFragment";
    /**
     * Selects the case in onPrepareOptionsMenu: 0 to 4 and 6 to 11 have their own layouts, and 5
     * or any other value hides every item and clears the title.
     */
    public static int toolbarState;

    Tools tools = new Tools();
    /**
     * Reassigned in onCreate, on first start only, and in mainRefresh. The menu handlers call
     * getFragmentManager() directly instead.
     */
    FragmentManager fragmentManager;
    /**
     * Created in onCreate and replaced by a new adapter on every onPrepareOptionsMenu; each user
     * here opens it before a query and closes it afterwards.
     */
    public DbAdapter dbHelper;
    /**
     * Each sync method overwrites its task field with a fresh instance, so these hold only the
     * most recently started task.
     */
    SyncServicesMediaWithCloud taskSyncServicesMedia;
    GetCloudDataAll holeDatenTask;
    SyncGPSWithCloud taskSyncGPS;
    SyncMemosWithCloud taskSyncMemos;

    /**
     * Filled in onCreateOptionsMenu and dereferenced unconditionally in onPrepareOptionsMenu,
     * which relies on the platform creating the menu before it prepares it.
     */
    MenuItem mCloud;
    MenuItem mSettings;
    MenuItem mUpdateDownload;
    MenuItem mReset;
    MenuItem mSave;
    MenuItem mDelete;
    MenuItem mNew;
    MenuItem mTakePicture;
    MenuItem mForceSyncDataSet;
    MenuItem mForceSyncBaseData;
    MenuItem mForceUpdate;
    MenuItem mChangeClient;
    MenuItem mLockOpen;
    MenuItem mLockLocked;

    /**
     * Hidden at start and handed to the app-update download tasks, which use it to show progress.
     */
    ProgressBar progressBar;

    /**
     * The performance_main_frame view, handed to the media and memo sync tasks.
     */
    View view;

    /**
     * onBackPressed resets it to 0, and onDestroy kills the whole process when it is 1 or more.
     */
    int backButtonCount = 0;
    /**
     * Saved in onSaveInstanceState, so it is true only on a fresh launch. The first screen and the
     * base data service therefore start once and not again after recreation.
     */
    boolean firstStart;

    private Toolbar toolbar;

    // Storage Permissions variables
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGEREAD = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static final String[] PERMISSIONS_STORAGEWRITE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };



    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Builds the UI and requests missing permissions on every creation. The first fragment and the
     * startup service are set up only on a fresh start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores the shown fragments itself, so the saved flag is false and the initial replace
        // below is skipped.
        if (savedInstanceState != null) {
            firstStart = savedInstanceState.getBoolean("firstStart");
        } else {
            firstStart = true;
        }

        setContentView(R.layout.activity_main);

        view = findViewById(R.id.performance_main_frame);

        // This prompt is issued on every onCreate, including after recreation, for the
        // permissions not yet granted. They go in one request, because a request made while
        // another is pending is dropped.
        ArrayList<String> missingPermissions = new ArrayList<String>();
        // Each of the four permissions is checked separately and only ungranted ones are
        // collected. With just CALL_PHONE missing, for example, the request array holds one entry.
        for (String permission : new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}) {
            if (ActivityCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED) missingPermissions.add(permission);
        }
        // Uses request code 0, the same code verifyStoragePermissions uses for its combined write
        // and read request.
        if (!missingPermissions.isEmpty()) ActivityCompat.requestPermissions(MainActivity.this, missingPermissions.toArray(new String[0]), 0);



        //setup toolbar
        toolbar=  findViewById(R.id.tool_bar_main);
        // getSupportActionBar returns the toolbar only after this call, and the next two lines
        // dereference it.
        setSupportActionBar(toolbar);

        // Override default toolbar title
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Assigned before the first-start block and before any menu action can run, since those
        // read MainActivity.context.
        context = this;

        progressBar = findViewById(R.id.mainActivityProgressBar);
        progressBar.setVisibility(View.GONE);
        progressBar.setScaleY(1f);

        dbHelper = new DbAdapter(this);


        if(firstStart) {
            // Cleared at once, so the value saved in onSaveInstanceState is false and a recreation
            // does not repeat this block.
            firstStart = false;

            //Update Daten starten wenn welche vorhanden sind
            Intent intentGetUpdates = new Intent(MainActivity.this, ServiceGetBaseData.class);
            startService(intentGetUpdates);

            // Writes "0" to the ServicesUpdateRunning setting on every fresh launch.
            tools.updateSettings("ServicesUpdateRunning", "0", MainActivity.this);

            fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // State 1 is the login screen's toolbar layout. It is set before toolBarRefresh so the
            // menu rebuilt there matches.
            MainActivity.toolbarState = 1;
            fragmentTransaction.replace(R.id.main_frame, new MainActivityLoginFragment());
            // The login screen goes onto the back stack, but onBackPressed on it calls finish()
            // rather than popping it.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            toolBarRefresh();
        }

        // Replaces the main thread's policy with one that permits everything, so StrictMode
        // applies no penalty to disk or network work on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("firstStart", firstStart);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Rebuilds the frame from currentFragment. For the login and main screen names it replaces the
     * fragment, sets toolbarState, pushes the change onto the back stack and refreshes the
     * toolbar; every other listed name returns before the commit, leaving frame and toolbar
     * unchanged.
     */
    public void mainRefresh(){
        fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (MainActivity.currentFragment){
            case "MainActivityLoginFragment":
            {
                // The toolbarState values 1 and 2 pick the matching layouts in
                // onPrepareOptionsMenu.
                MainActivity.toolbarState = 1;
                fragmentTransaction.replace(R.id.main_frame, new MainActivityLoginFragment());
                break;
            }
            case "MainActivityFragment":
            {
                MainActivity.toolbarState = 2;
                fragmentTransaction.replace(R.id.main_frame, new MainActivityFragment());
                break;
            }
            case "ServicesOverviewListFragment":
            {
                return;
            }
            case "ServicesEditFragment":
            {
                return;
            }
            case "ServicesEditPreviewFragment":
            {
                return;
            }
            case "FastAcquisitionFragment":
            {
                return;
            }
            case "MainActivitySettingsFragment":
            {
                return;
            }
            case "MemosOverviewListFragment":
            {
                fragmentTransaction.replace(R.id.main_frame, new MemosOverviewListFragment(),"memosOverviewListFragment");
                return;
            }
            case "CustomersOverviewListFragment":
            {
                fragmentTransaction.replace(R.id.main_frame, new CustomersOverviewListFragment(),"customersOverviewListFragment");
                return;
            }
            case "CustomerListFragment":
            {

                return;
            }
        }
        // Reached only by the login and main cases and by a name that no case lists.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        toolBarRefresh();
    }

    /**
     * Showing the bar and then invalidating the menu makes the platform call onPrepareOptionsMenu
     * again, which applies the current toolbarState.
     */
    public void toolBarRefresh(){
        getSupportActionBar().show();
        updateActionBar();
    }

    /**
     * Each invalidate call schedules the menu to be prepared again; neither rebuilds it at once.
     */
    public void updateActionBar(){
        supportInvalidateOptionsMenu();
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // findItem returns null for an id missing from menu_main, and onPrepareOptionsMenu would
        // then fail on setVisible.
        mCloud =  menu.findItem(R.id.action_cloud_sync);
        mUpdateDownload = menu.findItem(R.id.action_get_update);
        mTakePicture = menu.findItem(R.id.action_main_take_picture);
        mSettings = menu.findItem(R.id.action_settings);
        mReset = menu.findItem(R.id.action_reset);
        mNew = menu.findItem(R.id.action_add);
        mDelete = menu.findItem(R.id.action_delete);
        mSave = menu.findItem(R.id.action_save);
        mChangeClient = menu.findItem(R.id.action_change_client);
        mForceUpdate = menu.findItem(R.id.action_force_update);
        mForceSyncBaseData = menu.findItem(R.id.action_force_sync_basedata);
        mForceSyncDataSet = menu.findItem(R.id.action_force_sync_dataset);
        mLockLocked= menu.findItem(R.id.action_lock_locked);
        mLockOpen = menu.findItem(R.id.action_lock_open);



        // Returning true lets the menu be shown.
        return true;
    }

    /**
     * Applies a fixed visibility table for each toolbarState and then decides the update-download
     * item from the local database, every time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        toolbar.setSubtitle("");

        Log.d("toolbarstate", String.valueOf(MainActivity.toolbarState));

        // Cases 2 and 3 do not touch mUpdateDownload. The database check after the switch sets
        // that item in every state, so any value a case gives it is overwritten anyway.
        switch (MainActivity.toolbarState) {
            case 0:

                toolbar.setTitle("");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(false);
                mSave.setVisible(false);
                mChangeClient.setVisible(true);
                mForceUpdate.setVisible(true);
                mForceSyncDataSet.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);

                break;

            case 1: // Login Fragment

                toolbar.setTitle("Arbeitseinsätze");
                mCloud.setVisible(true);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(true);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(false);
                mSave.setVisible(false);
                mChangeClient.setVisible(true);
                mForceUpdate.setVisible(true);
                mForceSyncDataSet.setVisible(false);
                mForceSyncBaseData.setVisible(true);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);

                break;

            case 2: // Main Activity Fragment

                toolbar.setTitle("");
                mCloud.setVisible(true);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(false);
                mSave.setVisible(false);
                mChangeClient.setVisible(true);
                mForceUpdate.setVisible(true);
                mForceSyncDataSet.setVisible(false);
                mForceSyncBaseData.setVisible(true);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);

                break;

            case 3: // Schnellerfassung

                toolbar.setTitle("Schnellerfassung");
                mCloud.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(true);
                mNew.setVisible(false);
                mDelete.setVisible(true);
                mSave.setVisible(true);
                mChangeClient.setVisible(true);
                mForceUpdate.setVisible(true);
                mForceSyncDataSet.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);

                break;

            case 4:

                toolbar.setTitle("Arbeitseinsätze");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);

                // New is shown only when CheckRights returns exactly 7 for the current user and
                // the right "R0209"; any other result hides it.
                if(tools.CheckRights(tools.getSettings("currentUser",this),"R0209") == 7){
                    mNew.setVisible(true);
                }else{
                    mNew.setVisible(false);
                }

                mDelete.setVisible(false);
                mSave.setVisible(false);
                mChangeClient.setVisible(false);
                mForceUpdate.setVisible(false);
                mForceSyncDataSet.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);

                break;

            case 6:

                toolbar.setTitle("Memo");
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
                mForceSyncDataSet.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);

                break;

            case 7:

                toolbar.setTitle("Einsatz abschließen");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(false);
                mSave.setVisible(false);
                mChangeClient.setVisible(true);
                mForceUpdate.setVisible(true);
                mForceSyncDataSet.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);

                break;

            case 8:

                toolbar.setTitle("Memos");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(true);
                mDelete.setVisible(false);
                mSave.setVisible(false);
                mChangeClient.setVisible(false);
                mForceUpdate.setVisible(false);
                mForceSyncDataSet.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);

                break;

            case 9:

                toolbar.setTitle("Optionen");
                mCloud.setVisible(false);
                mUpdateDownload.setVisible(false);
                mTakePicture.setVisible(false);
                mSettings.setVisible(false);
                mReset.setVisible(false);
                mNew.setVisible(false);
                mDelete.setVisible(false);
                mSave.setVisible(false);
                mChangeClient.setVisible(true);
                mForceUpdate.setVisible(true);
                mForceSyncBaseData.setVisible(true);
                mForceSyncDataSet.setVisible(false);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);

                break;

            case 10:

                toolbar.setTitle("Positionen und Notizen");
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
            case 11:

                toolbar.setTitle("Einsatz abschließen");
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
                mLockOpen.setVisible(false);

                break;

            // Also covers state 5, which has no case of its own.
            default: // Unsichtbar

                toolbar.setTitle("");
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
                mForceSyncDataSet.setVisible(false);
                mForceSyncBaseData.setVisible(false);
                mLockLocked.setVisible(false);
                mLockOpen.setVisible(false);

                break;


        }

        // Check for App online Update
        dbHelper = new DbAdapter(this);
        dbHelper.open();

        // Only the newupdate value at the cursor's position is read, so with several rows in
        // overview the others are ignored.
        String sql = "Select newupdate from overview";
        Cursor newUpdate = dbHelper.sqlquery(sql);

        // An empty overview table hides the item. Otherwise a value of exactly 1 shows it and any
        // other value hides it.
        if(newUpdate.getCount() == 0){
            mUpdateDownload.setVisible(false);
        }else if (newUpdate.getInt(newUpdate.getColumnIndexOrThrow("newupdate")) == 1){
            mUpdateDownload.setVisible(true);
        }else{
            mUpdateDownload.setVisible(false);
        }

        dbHelper.close();
        newUpdate.close();

        return true;
    }

    /**
     * The id checks are separate if statements rather than a chain. Reset and cloud sync return
     * true at once; every other branch falls through to the superclass call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        // Settings
        if (id == R.id.action_settings) {
            // The same name is used as currentFragment, as the fragment tag and as the back stack
            // entry name.
            String tag = "MainActivitySettingsFragment";
            currentFragment = tag;
            MainActivitySettingsFragment settingsFragment = new MainActivitySettingsFragment();
            FragmentTransaction settingsTransaction = getFragmentManager().beginTransaction().replace(R.id.main_frame, settingsFragment, tag);
            settingsTransaction.addToBackStack(tag);
            settingsTransaction.commit();
        }

        // Help
        if (id == R.id.action_help) {

            // The settings value, the API version string and "help/" are joined with no separator,
            // so each part must carry its own slashes.
            String url = tools.getSettings("cloudURL", context) + context.getString(R.string.api_version) +"help/";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // startActivity throws ActivityNotFoundException when no installed app handles a VIEW
            // intent for the URL.
            startActivity(i);
        }

        if (id == R.id.action_reset) {

            switch (currentFragment) {
                case "FastAcquisitionFragment": {
                    // Looked up by container id, not by tag; the case label has already checked
                    // that this screen is current before the cast.
                    FastAcquisitionFragment fastAcquisitionFragment = (FastAcquisitionFragment) getFragmentManager().findFragmentById(R.id.main_frame);
                    if (fastAcquisitionFragment != null) {
                        fastAcquisitionFragment.Reset();
                    }
                    break;
                }
            }

            return true;

        }
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_cloud_sync) {



            // On the login screen, all cloud data is fetched with the stored license credentials
            // and with messages shown. On every other screen, the media and GPS syncs start
            // without waiting for them.
            switch (MainActivity.currentFragment){
                case "MainActivityLoginFragment":
                {
                    holeDatenTask = new GetCloudDataAll();
                    holeDatenTask.showMessages = true;
                    holeDatenTask.license = tools.getSettings("license", context);
                    holeDatenTask.licensePw = tools.getSettings("licensePw", context);
                    holeDatenTask.context = context;
                    holeDatenTask.execute("get");
                    break;
                }
                default:
                {
                    // false means the call returns at once instead of blocking on the task.
                    syncServicesMedia(false);
                    syncGPS();

                }
            }


            return true;
        }

        // Update App
        if(id == R.id.action_get_update){

            verifyStoragePermissions(MainActivity.this);

            // The APK location is the cloudURL setting followed by a fixed relative path.
            String url = tools.getSettings("cloudURL", context) +"apk/vb_einsaetze.apk";

            // Gets the application context rather than the activity, along with the progress bar
            // to update while it downloads.
            Sync.UpdateApp update = new Sync.UpdateApp();
            update.setContext(getApplicationContext());
            update.setProgressBar(progressBar);

            // Turns backslashes into forward slashes; a setting of "a\b/" gives a URL starting
            // "a/b/".
            url = url.replace("\\","/");
            update.execute(url);


        }

        // Erzwinge Stammdaten Sync.
        if(id == R.id.action_force_sync_basedata){

            // The seven last-sync settings are all reset before the service starts, so the service
            // reads the reset values.
            tools.updateSettings("get_contacts_lastsync", "0000-00-00 00:00:00", context);
            tools.updateSettings("get_customers_lastsync", "0000-00-00 00:00:00", context);
            tools.updateSettings("get_employees_lastsync", "0000-00-00 00:00:00", context);
            tools.updateSettings("get_hourlyrates_lastsync", "0000-00-00 00:00:00", context);
            tools.updateSettings("get_jobs_lastsync", "0000-00-00 00:00:00", context);
            tools.updateSettings("get_users_lastsync", "0000-00-00 00:00:00", context);
            tools.updateSettings("get_locations_lastsync", "0000-00-00 00:00:00", context);

            //Update Daten starten wenn welche vorhanden sind
            Intent intentGetUpdates = new Intent(MainActivity.this, ServiceGetBaseData.class);
            startService(intentGetUpdates);
        }

        // Erzwinge App Update.
        if(id == R.id.action_force_update){

            // Same steps as the update-download action above.
            verifyStoragePermissions(MainActivity.this);

            String url = tools.getSettings("cloudURL", context) +"apk/vb_einsaetze.apk";


            Sync.UpdateApp update = new Sync.UpdateApp();
            update.setContext(getApplicationContext());
            update.setProgressBar(progressBar);

            url = url.replace("\\","/");
            update.execute(url);


        }

        // Kunden wechseln
        if (id == R.id.action_change_client){
            // Setting the name first makes mainRefresh take its login case, which replaces the
            // frame and sets toolbarState to 1.
            currentFragment = "MainActivityLoginFragment";
            mainRefresh();
        }

        // Speichern
        if (id == R.id.action_save) {
            // Each case finds its fragment by the tag it was added with, calls the fragment's own
            // save and then pops back. currentFragment still names an edit screen here, so
            // onBackPressed pops rather than finishing.
            switch (currentFragment){
                case "ServicesEditFragment":
                {
                    ((ServicesEditFragment) getFragmentManager().findFragmentByTag("ServicesEditFragment")).onSave();
                    onBackPressed();
                    // The sync starts after the save, so it runs on the stored changes.
                    syncServicesMedia(false);
                    syncGPS();


                    break;

                }
                case "FastAcquisitionFragment":
                {
                    // Schnelleinsatz senden.
                    ((FastAcquisitionFragment) getFragmentManager().findFragmentByTag("FastAcquisitionFragment")).SendAcquisition();

                    // Sending comes first, then the pop, then a memo sync without waiting.
                    onBackPressed();
                    syncMemos(false);

                    break;

                }
                case "ServicesEditPreviewFragment":
                {
                    // The edit fragment is still found by its tag while the preview occupies the
                    // frame.
                    ServicesEditPreviewFragment previewFragment = (ServicesEditPreviewFragment) getFragmentManager().findFragmentByTag("ServicesEditPreviewFragment");
                    ServicesEditFragment editFragment = (ServicesEditFragment) getFragmentManager().findFragmentByTag("ServicesEditFragment");

                    // Only finish the service if the PDF was created
                    if (previewFragment.createPDF()) {
                        // State 4 is set before onSave so that the stored record carries it;
                        // refreshStatus shows 4 as "Fertiggestellt".
                        editFragment.setState(4);
                        editFragment.onSave();

                        // Two pops remove the preview and then the edit screen, returning to
                        // whatever was below the edit screen.
                        onBackPressed();
                        onBackPressed();

                        syncServicesMedia(false);
                        syncGPS();
                    }


                    break;
                }
                case "MemosEditFragment":
                {
                    ((MemosEditFragment) getFragmentManager().findFragmentByTag("MemosEditFragment")).onSave();

                    onBackPressed();

                    syncMemos(false);

                    break;
                }
                case "ServicesPositionsEditFragment":
                {
                    // With no fragment under this tag, nothing is saved or popped here.
                    ServicesEditPositionsFragment fragment = (ServicesEditPositionsFragment)getFragmentManager().findFragmentByTag("ServicesPositionsEditFragment");
                    if(fragment != null) {
                        fragment.onSave();

                        onBackPressed();
                    }

                    // falls through to the measurements save
                }
                // Entered from the positions case as well, and it saves and pops only when a
                // fragment with the measurements tag is found.
                case "ServicesMeasurementsEditFragment":
                {
                    ServicesEditMeasurementsFragment fragment = (ServicesEditMeasurementsFragment)getFragmentManager().findFragmentByTag("ServicesMeasurementsEditFragment");
                    if(fragment != null) {
                        fragment.onSave();

                        onBackPressed();

                    }

                    break;
                }

            }
        }

        // Erzwinge Einsatzdaten Sync.
        if(id == R.id.action_force_sync_dataset){

            ((ServicesEditFragment) getFragmentManager().findFragmentByTag("ServicesEditFragment")).onSave();

            // Pops the edit screen after saving, then starts the media and GPS syncs.
            onBackPressed();

            syncServicesMedia(false);
            syncGPS();
        }

        // Löschen
        if (id == R.id.action_delete) {
            // Each case calls the fragment's own delete and pops only when the tag lookup finds
            // it.
            switch (currentFragment){

                case "ServicesEditFragment":
                {
                    ServicesEditFragment servicesEditFragment = (ServicesEditFragment) getFragmentManager().findFragmentByTag("ServicesEditFragment");
                    if(servicesEditFragment != null) {
                        servicesEditFragment.onDelete();

                        onBackPressed();
                    }
                    break;
                }
                case "FastAcquisitionFragment":
                {

                    // Only pops the quick-entry screen; no delete method is called on it.
                    onBackPressed();

                    break;
                }
                case "MemosEditFragment":
                {
                    MemosEditFragment memosEditFragment = (MemosEditFragment) getFragmentManager().findFragmentByTag("MemosEditFragment");
                    if(memosEditFragment != null) {
                        memosEditFragment.onDelete();

                        onBackPressed();
                    }
                    break;
                }
                case "ServicesPositionsEditFragment":
                {
                    ServicesEditPositionsFragment fragment = (ServicesEditPositionsFragment)getFragmentManager().findFragmentByTag("ServicesPositionsEditFragment");
                    if(fragment != null) {
                        fragment.onDelete();

                        onBackPressed();

                    }
                    break;
                }
                case "ServicesMeasurementsEditFragment":
                {
                    ServicesEditMeasurementsFragment fragment = (ServicesEditMeasurementsFragment)getFragmentManager().findFragmentByTag("ServicesMeasurementsEditFragment");
                    if(fragment != null) {
                        fragment.onDelete();

                        onBackPressed();

                    }
                    break;
                }
            }

        }
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add) {

            // Only the services list and memos list names act; any other currentFragment leaves
            // the add action without effect.
            switch (currentFragment){
                case "ServicesOverviewListFragment":
                {
                    dbHelper.open();



                    // A random UUID becomes the new record's uid and is also the key handed to the
                    // edit screen below.
                    String uuID = UUID.randomUUID().toString();
                    // Every settings value is quoted with sqlEscapeString. creator is the name and
                    // surname of the first user matching the current user and client, and is NULL
                    // when none matches. date, time1, time2 and lastedit all get the same local
                    // time, and status 1 is shown by refreshStatus as "Offline".
                    String sql = "Insert into services (client,uid,creator,date,time1,time2,status,lastedit) " +
                            "VALUES (" + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr", context)) +
                            "," + DatabaseUtils.sqlEscapeString(uuID)  +
                            ",(Select name||' '||surname from users where cnr=" + DatabaseUtils.sqlEscapeString(String.valueOf(tools.getSettings("currentUser", context))) +
                            " and client = " + DatabaseUtils.sqlEscapeString(tools.getSettings("clientnr", context)) +
                            " limit 1)" +
                            "," + "datetime('now','localtime')" +
                            "," + "datetime('now','localtime')" +
                            "," + "datetime('now','localtime')" +
                            "," +  "'1'" +
                            "," + "datetime('now','localtime')" +
                            ")";


                    // The insert is run through sqlquery and its cursor closed at once; no result
                    // is read from it.
                    Cursor cur = dbHelper.sqlquery(sql);


                    cur.close();

                    dbHelper.close();

                    // Opens the just-inserted record as if it had been picked from the list.
                    onServicesListClicked(uuID);

                    break;

                }
                case "MemosOverviewListFragment":
                {
                    // On the memos list, "add" opens a quick-entry screen, and back returns to the
                    // entry named after the memos list.
                    FastAcquisitionFragment fastAcquisitionFragment = new FastAcquisitionFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    transaction.replace(R.id.main_frame, fastAcquisitionFragment, "FastAcquisitionFragment");
                    transaction.addToBackStack("MemosOverviewListFragment");
                    transaction.commit();

                    break;
                }
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Write and read are requested together with code 0, because a second request made while the
     * first is pending is dropped; read alone uses code 1. The helpers below use 2 to 7.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write and read permission
        int permissionWRITE = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionREAD = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        // With write missing, write and read are both requested, even when read is already
        // granted. With write granted but read missing, only read is requested. With both granted,
        // nothing is asked.
        if (permissionWRITE != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    0
            );
        } else if (permissionREAD != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Requests READ_CALL_LOG with code 2 only when it is not granted.
     */
    public static void verifyCallLogPermissions(Activity activity) {
        // Check if we have the permission
        int permissionCallLog = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG);

        if (permissionCallLog != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.READ_CALL_LOG},
                    2
            );
        }
    }

    /**
     * Requests CALL_PHONE with code 3 only when it is not granted.
     */
    public static void verifyCallPermissions(Activity activity) {
        // Check if we have the permission
        int permissionCall = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);

        if (permissionCall != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CALL_PHONE},
                    3
            );
        }
    }

    /**
     * Requests RECORD_AUDIO with code 4 only when it is not granted.
     */
    public static void verifyMicrophonePermissions(Activity activity) {
        // Check if we have the permission
        int permissionMicrophone = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

        if (permissionMicrophone != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    4
            );
        }
    }

    /**
     * Requests CAMERA with code 5 only when it is not granted.
     */
    public static void verifyCameraPermissions(Activity activity) {
        // Check if we have the permission
        int permissionCamera = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.CAMERA},
                    5
            );
        }
    }

    /**
     * Fine and coarse location are checked independently. When both are missing, two requests are
     * issued one after the other: fine with code 7, then coarse with code 6.
     */
    public static void verifyLocationPermissions(Activity activity) {
        // Check if we have the permissions
        int permissionFine = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCoarse = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (permissionFine != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    7
            );
        }

        if (permissionCoarse != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    6
            );
        }
    }

    /**
     * On the login screen back ends the activity; on any other screen it resets backButtonCount
     * and lets the default handling pop the back stack. Any exception from that is logged and
     * swallowed, so a failed pop does not crash the activity.
     */
    @Override
    public void onBackPressed() {

        try {
            switch (currentFragment) {
                case "MainActivityLoginFragment": {
                    finish();
                    break;
                }
                default: {

                    backButtonCount = 0;
                    super.onBackPressed();
                    break;

                }

            }
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }

    }

    @Override
    public void onDestroy(){
        // Kills the process only when backButtonCount is at least 1; otherwise normal destruction
        // continues.
        if(backButtonCount >= 1)
        {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
    }

    /**
     * The "uid" argument tells the edit screen which record to load. Its tag is the one the save,
     * delete and list-return handlers look up, and the back stack entry carries the list's name.
     */
    @Override
    public void onServicesListClicked(String uuID) {

        ServicesEditFragment eService = new ServicesEditFragment();
        Bundle args = new Bundle();
        args.putString("uid", uuID);
        eService.setArguments(args);
        // Begin Fragment transaction.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace the layout holder with the required Fragment object.
        transaction.replace(R.id.main_frame, eService, "ServicesEditFragment");

        // Commit the Fragment replace action.
        transaction.addToBackStack("ServicesOverviewListFragment");
        transaction.commit();

    }


    /**
     * Passes the customer number as "cnr" and adds the screen under the tag "CustomerFragment",
     * with the back stack entry named "CustomersListFragment".
     */
    @Override
    public void onCustomersListClicked(String cnr) {

        CustomerFragment customerFragment = new CustomerFragment();
        Bundle args = new Bundle();
        args.putString("cnr", cnr);
        customerFragment.setArguments(args);



        // Begin Fragment transaction.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace the layout holder with the required Fragment object.
        transaction.replace(R.id.main_frame, customerFragment, "CustomerFragment");

        // Commit the Fragment replace action.
        transaction.addToBackStack("CustomersListFragment");
        transaction.commit();



    }

    /**
     * Passes the memo's row id as a long under "id" and adds the screen under the tag that the
     * memo save and delete cases look up.
     */
    @Override
    public void onMemosListClicked(long id) {

        MemosEditFragment eMemo = new MemosEditFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        eMemo.setArguments(args);
        // Begin Fragment transaction.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace the layout holder with the required Fragment object.
        transaction.replace(R.id.main_frame, eMemo, "MemosEditFragment");

        // Commit the Fragment replace action.
        transaction.addToBackStack("MemosOverviewListFragment");
        transaction.commit();

    }

    @Override
    public void onMemoEditInteraction() {

    }

    @Override
    public void onServiceEditInteraction() {

    }

    /**
     * mTag names the screen that opened the list; other tags are ignored. popBackStack only
     * enqueues the pop, and the waiting edit fragment is then found by its tag and given the
     * chosen value and id.
     */
    @Override
    public void onGeneralListInteraction(String mTag, String returnValue, Long id) {

        switch (mTag) {
            case "ServicesEditFragment":
            {

                // Close GeneralListFragment by pressing back.
                getFragmentManager().popBackStack();
                ((ServicesEditFragment) getFragmentManager().findFragmentByTag("ServicesEditFragment")).ShowListReturn(returnValue, id);
                break;
            }
            case "MemosEditFragment":
            {

                // Close GeneralListFragment by pressing back.
                getFragmentManager().popBackStack();
                ((MemosEditFragment) getFragmentManager().findFragmentByTag("MemosEditFragment")).ShowListReturn(returnValue, id);
                break;

            }
        }

    }

    /**
     * Only the services edit screen takes multiple-choice results; it receives the value and the
     * list of selected entries.
     */
    @Override
    public void onGeneralListInteractionMultipleChoice(String mTag, String returnValue, ArrayList<String> selected) {

        switch (mTag) {
            case "ServicesEditFragment":
            {

                // Close GeneralListFragment by pressing back.
                getFragmentManager().popBackStack();
                ((ServicesEditFragment) getFragmentManager().findFragmentByTag("ServicesEditFragment")).ShowListReturnMC(returnValue, selected);
                break;
            }
        }


    }

    @Override
    public void onServiceEditPreviewInteraction() {


    }


    /**
     * With force true, get() blocks the calling thread until the media sync finishes; with false,
     * the task is started and the call returns at once.
     */
    public final void syncServicesMedia(boolean force){
        taskSyncServicesMedia = new SyncServicesMediaWithCloud();
        taskSyncServicesMedia.context = context;
        taskSyncServicesMedia.view = view;

        if (force){
            try{
                taskSyncServicesMedia.execute("").get();
            } catch(Exception e){
                Log.d("EXCEPTION", mSave.toString());
            }

        } else {
            taskSyncServicesMedia.execute("");
        }
    }

    /**
     * Always started without waiting; the task gets only the context.
     */
    public final void syncGPS(){
        taskSyncGPS = new SyncGPSWithCloud();
        taskSyncGPS.context = context;

        taskSyncGPS.execute("");
    }

    /**
     * Same blocking rule as syncServicesMedia: force true waits for the memo sync, force false
     * returns at once.
     */
    public final void syncMemos(boolean force){
        taskSyncMemos = new SyncMemosWithCloud();
        taskSyncMemos.context = context;
        taskSyncMemos.view = view;

        if (force){
            try{
                taskSyncMemos.execute("").get();
            } catch(Exception e){
                Log.e("EXCEPTION", e.getMessage());
            }

        } else {
            taskSyncMemos.execute("");
        }
    }

    /**
     * Only logs the request code, result code and data at error level after the default handling;
     * no request is acted on here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onActivityResult", "inside onActivityForResult in parent. requestCode = " + requestCode +
                "resultCode = " + resultCode + " data = " + data);
    }


    public static void LockRecordOnlineThread(final String cUid, final ServicesEditFragment lockFragment, final Context ThreadContext){

        // Each call creates its own single-thread executor, so two calls run in parallel rather
        // than queuing behind each other. Each is shut down once its one task is handed over.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so the posted callback runs on the UI thread where the
        // fragment may touch its views.
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {

            // Stays -1 when LockRecordOnline throws one of the two caught exceptions, so the
            // fragment is then told the lock was not granted.
            Integer lRequestAllowed = -1; // not allowed by default
            @Override
            public void run() {

                Sync sync = new Sync();
                try {
                    lRequestAllowed = sync.LockRecordOnline(ThreadContext, cUid);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The fragment is held strongly by this callback until it runs, and it gets the
                // result whether or not it is still shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        lockFragment.LockRecordOnlineThreadFinished(lRequestAllowed);

                    }
                });
            }
        });
        // shutdown lets the task already handed over run to its end and then stops the thread; no
        // further task can be submitted.
        executor.shutdown();
    }

    /**
     * Runs the service sync on its own single-thread executor and then, on the main thread, marks
     * the edit fragment as synced and notifies it.
     */
    public static void SyncServicesThread(final String cUid, final ServicesEditFragment editFragment, final Context ThreadContext){

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        // Held weakly, so the pending callback does not keep a closed fragment in memory; if it
        // has been collected, the result is dropped.
        final WeakReference<ServicesEditFragment> fragmentRef = new WeakReference<ServicesEditFragment>(editFragment);

        // The worker counts the latch down before it posts, so await on the main thread returns
        // without waiting.
        final CountDownLatch latch = new CountDownLatch(1);

        executor.execute(new Runnable() {


            @Override
            public void run() {

                Sync sync = new Sync();
                sync.SyncServices(ThreadContext);
                latch.countDown();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            latch.await();
                        }catch(InterruptedException e){
                            e.printStackTrace();
                        }

                        ServicesEditFragment editFragment = fragmentRef.get();

                        // Only a fragment that still exists and is attached gets the flag and the
                        // callback.
                        if(editFragment != null && editFragment.isAdded()) {

                            // The flag is set before the callback, so SyncServicesThreadFinished
                            // can already read it.
                            editFragment.lRecordSynced = true;
                            editFragment.SyncServicesThreadFinished();
                        }
                    }
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Maps the states 0 to 6 to German labels and any other value to an empty string. For example,
     * 4 gives "Fertiggestellt", the state written when a preview is saved, and 7 gives "".
     */
    public static String refreshStatus(int status){

        String statustext = "";

        switch(status) {

            case 0: //Not Defined

                statustext = "nicht definiert";
                break;

            case 1: //Offline

                statustext = "Offline";
                break;

            case 2: //Online available

                statustext = "Online verfügbar";
                break;

            case 3: //Service edit

                statustext = "In Bearbeitung";
                break;

            case 4: //Service Finished

                statustext = "Fertiggestellt";
                break;

            case 5: //Service Done

                statustext = "Erledigt";
                break;

            case 6: //Deactivated

                statustext = "Deaktiviert";
                break;

            default: //Status error

                statustext = "";
                break;

        }

        return statustext;

    }

}
