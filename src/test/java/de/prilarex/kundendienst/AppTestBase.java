package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;

/**
 * Runs the app from its start (MyApplication and MainActivity from the manifest) against the
 * stand-in cloud server on a free port of 127.0.0.1, with the licence of stubs/cloud-data.xml and
 * cloudURL entered on the Settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.AndroidBack.class)
public abstract class AppTestBase {
    /**
     * Robolectric's ShadowActivity turns Activity.onBackPressed into a bare finish(); Android first
     * pops the fragment back stack. This runs Android's own Activity.onBackPressed, so Back (and the
     * app's own onBackPressed calls after Save and Delete) behave as on a device.
     */
    @Implements(Activity.class)
    public static class AndroidBack extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected void onBackPressed() {
            reflector(ActivityBack.class, real).onBackPressed();
        }

        @ForType(Activity.class)
        interface ActivityBack {
            @Direct
            void onBackPressed();
        }
    }

    /** The account of stubs/cloud-data.xml. */
    protected static final String LICENSE = "KD-1001", LICENSE_PASSWORD = "ostwind7";

    protected CloudServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startAppAndServer() throws Exception {
        // One external storage whose Documents folder is the public one, as on a phone (Robolectric
        // keeps the two in unrelated temporary folders); FileProvider keeps the roots of the first
        // test of the JVM, and this device has new ones.
        Path storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        System.setProperty("cloudstub.quiet", "true");
        server = CloudServer.start(0, Path.of("stubs/cloud-data.xml"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        menu(R.id.action_settings);
        type(R.id.editTextLicense, LICENSE);
        type(R.id.editTextLicensePassword, LICENSE_PASSWORD);
        type(R.id.editTextApiURL, "http://127.0.0.1:" + server.port() + "/webapi/");
        click(R.id.settingsButtonSave);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until nothing is due. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds (background tasks post their results there). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    protected void click(int viewId) {
        View view = activity.findViewById(viewId);
        assertNotNull("view " + activity.getResources().getResourceEntryName(viewId), view);
        assertTrue(view.performClick());
        idle();
    }

    protected void type(int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
        idle();
    }

    /** Enters licence and licence password on the Settings screen and saves them. */
    protected void enterLicence(String license, String password) {
        menu(R.id.action_settings);
        type(R.id.editTextLicense, license);
        type(R.id.editTextLicensePassword, password);
        click(R.id.settingsButtonSave);
    }

    protected Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** The first column of the first row of sql, or null. */
    protected String query(String sql, String... args) {
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        try (Cursor c = db.mDb.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    protected int count(String sql, String... args) {
        return Integer.parseInt(query("Select count(*) from (" + sql + ")", args));
    }

    /** Runs the ServiceGetBaseData that the start asked for, as Android would, until it is done. */
    protected void runStartedBaseDataService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(ServiceGetBaseData.class.getName())) {
                Robolectric.buildService(ServiceGetBaseData.class, intent).create().startCommand(0, 1);
                waitFor("base data", () -> !MainActivity.isServiceUpdateRunning);
                return;
            }
        }
        fail("ServiceGetBaseData was not started");
    }

    /** Waits for the memo sync that saving a memo or a quick entry starts in the background. */
    protected void waitForMemoSync() {
        waitFor("the memo sync", () -> activity.taskSyncMemos.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /** Base data from the server, then login as the user with that login name and password. */
    protected void login(String loginName, String password) {
        if (count("Select 1 from users") == 0) {
            runStartedBaseDataService();
            activity.mainRefresh();
            idle();
        }
        String fullName = query("Select name || ' ' || surname from users where login=? and client=?", loginName, new Tools().getSettings("clientnr", activity));
        int row = rowWith(R.id.login_name, "fullname", fullName);
        if (row >= 0) {
            ((Spinner) activity.findViewById(R.id.login_name)).setSelection(row);
            idle();
        }
        type(R.id.login_password, password);
        click(R.id.btn_Login);
    }

    /** Taps row position of the ListView with that id, as a user's tap reaches its item-click listener. */
    protected void clickRow(int listViewId, int position) {
        android.widget.ListView list = activity.findViewById(listViewId);
        assertNotNull("list " + activity.getResources().getResourceEntryName(listViewId), list);
        View row = list.getAdapter().getView(position, null, list);
        assertTrue(list.performItemClick(row, position, list.getAdapter().getItemId(position)));
        idle();
    }

    /**
     * Waits until the device clock (as SQLite's datetime('now','localtime') gives it) is past the
     * given yyyy-MM-dd HH:mm:ss time, since the app compares such second-resolution stamps.
     */
    protected void waitForClockPast(String timestamp) {
        waitFor("the clock to pass " + timestamp, () -> query("Select datetime('now','localtime')").compareTo(timestamp) > 0);
    }

    /** From the main screen: services list, then the row of that service number, lock and sync answered. */
    protected ServicesEditFragment openService(String cnr) {
        click(R.id.btn_services);
        ListView list = activity.findViewById(R.id.ListView);
        for (int i = 0; i < list.getCount(); i++) {
            if (rowText(list, i, "title").startsWith(cnr + " ")) {
                clickRow(R.id.ListView, i);
                ServicesEditFragment edit = (ServicesEditFragment) shown();
                waitFor("lock and sync of " + cnr, () -> edit.lRecordSynced);
                return edit;
            }
        }
        throw new AssertionError("no service " + cnr);
    }

    /** The column of the cursor row at that position of a list or spinner. */
    protected String rowText(AdapterView<?> view, int position, String column) {
        Cursor row = (Cursor) view.getItemAtPosition(position);
        return row.getString(row.getColumnIndexOrThrow(column));
    }

    /** The column of every row of the list or spinner with that id, in the order shown. */
    protected List<String> rowTexts(int viewId, String column) {
        AdapterView<?> view = activity.findViewById(viewId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            texts.add(rowText(view, i, column));
        }
        return texts;
    }

    /**
     * The position of the first row of the list or spinner with that id whose column holds value,
     * or -1. The adapter's cursor stays on the row looked at last, which is the one a spinner then
     * selects.
     */
    protected int rowWith(int viewId, String column, String value) {
        AdapterView<?> view = activity.findViewById(viewId);
        for (int i = 0; i < view.getCount(); i++) {
            if (rowText(view, i, column).equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
