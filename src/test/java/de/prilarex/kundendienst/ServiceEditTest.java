/*
 * Opens services from the services list and checks the edit form against the stub server's lock
 * answers, the local services tables and the records uploaded later. openService waits for the
 * edit fragment's lRecordSynced flag, so the lock state and record sync have settled before any
 * assertion. Customer, location, job and employee choices all go through the shared selection list
 * and return to the edit fragment. Save writes the services row locally with syncstate 0;
 * reopening the services list sends it and sets syncstate 1.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

/** Job 10: a service opened from the list: record lock, sync, the form's pickers and lists, Save, Delete. */
public class ServiceEditTest extends AppTestBase {
    /**
     * uid of the service listed as 5001, shown in row 1 because the list puts 5002 first.
     */
    static final String S5001 = "7f1c2a10-0000-4000-8000-000000000001";
    static final String S5002 = "7f1c2a10-0000-4000-8000-000000000002";

    /**
     * The services list and the selection list share this view id, so this returns whichever of
     * them is currently shown.
     */
    private ListView list() {
        return activity.findViewById(R.id.ListView);
    }

    /**
     * Finds the edit fragment by its tag in the platform FragmentManager.
     */
    private ServicesEditFragment edit() {
        return (ServicesEditFragment) activity.getFragmentManager().findFragmentByTag("ServicesEditFragment");
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Login as chef, the services list, the service in that row, until its lock answer and sync are in. */
    private void openService(int row) {
        login("chef", "geheim");
        click(R.id.btn_services);
        shadowOf(list()).performItemClick(row);
        idle();
        // The flag also becomes true when the sync attempt fails, as
        // lockNotAnsweredKeepsFormReadOnly relies on.
        waitFor("service synced", () -> edit().lRecordSynced);
    }

    /** Taps a row of the selection list that ShowList opened (single choice). */
    private void choose(int row) {
        // Asserts that a selection list is showing before tapping, and that the tap returns to the
        // edit form.
        assertTrue(shown() instanceof GeneralListFragmentWithSearchbar);
        shadowOf(list()).performItemClick(row);
        idle();
        assertTrue(shown() instanceof ServicesEditFragment);
    }

    private Map<String, String> serverService(String uid) {
        // orElseThrow makes a missing uid fail the test with NoSuchElementException instead of
        // returning null.
        return server.records("services").stream().filter(s -> s.get("uid").equals(uid)).findFirst().orElseThrow();
    }

    @Test
    public void lockGrantedEditedSavedAndSent() throws Exception {
        // Row 1 is S5001, which no other device holds, so the lock is granted: the lock bar stays
        // hidden, the fields are enabled and lock_type 1 is stored.
        openService(1);
        assertEquals("Max Monteur", text(R.id.serviceEditPreviewEmployer));
        assertEquals(View.GONE, activity.findViewById(R.id.editServiceLockButton).getVisibility());
        assertTrue(activity.findViewById(R.id.serviceEditNotes).isEnabled());
        assertEquals("1", query("Select lock_type from services where uid=?", S5001));
        // Unlocked for editing on opening, and still so after the sync that follows the lock answer.
        assertEquals("1", query("Select lock_unlock from services where uid=?", S5001));
        // The server records the lock under the logged-in user's name.
        assertTrue(server.records("locks").stream().anyMatch(l -> l.get("recordUID").equals(S5001) && l.get("user").equals("Christa Chef")));
        idle();
        assertTrue(((Toolbar) activity.findViewById(R.id.tool_bar_main)).getMenu().findItem(R.id.action_save).isVisible());

        // updateDate uses zero-based months, so (2025, 2, 10) shows as "10.03.2025".
        click(R.id.serviceEditDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2025, 2, 10);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.serviceEditTime1);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.serviceEditTime2);
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(11, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("10.03.2025", text(R.id.serviceEditDate));
        assertEquals("09:15", text(R.id.serviceEditTime1));

        // The employee choice rebuilds the form, which is why the lock bar is checked again
        // afterwards.
        chooseBothEmployees();
        // The rebuilt form shows no empty lock bar.
        assertEquals(View.GONE, activity.findViewById(R.id.editServiceLockButton).getVisibility());

        click(R.id.serviceEditPreviewCustomer);
        assertEquals(2, list().getCount());
        choose(0);
        // Picking a customer shows name, street, postcode with city and phone on separate lines.
        assertEquals("Bäckerei Schäfer\nMarktplatz 1\n90403 Nürnberg\n0911 654321", text(R.id.serviceEditPreviewCustomer));
        click(R.id.serviceEditLocation);
        // Exactly one location is offered here, and it becomes the location L2 stored on save.
        assertEquals(1, list().getCount());
        choose(0);
        assertEquals("Jürgen Müller\nNordring 7\n90409 Nürnberg\n0911 654322", text(R.id.serviceEditLocation));
        click(R.id.serviceEditJob);
        assertEquals(2, list().getCount());
        // Row 1 of the job list is Störungsbehebung, which is stored as job number 201.
        choose(1);
        assertEquals("Störungsbehebung", text(R.id.serviceEditJob));
        type(R.id.serviceEditNotes, "Brenner gereinigt");

        menu(R.id.action_save);
        assertTrue(shown() instanceof ServicesOverviewListFragment);
        // All saved columns are joined with "|" into one string so a single comparison covers
        // them; time2 comes from the 11:30 pick and syncstate 0 marks the row as not yet sent.
        assertEquals("Bäckerei Schäfer|10002|L2|201|Brenner gereinigt|2025-03-10 09:15|2025-03-10 11:30|0",
                query("Select customer||'|'||customerCnr||'|'||locationCnr||'|'||jobcnr||'|'||notes||'|'||time1||'|'||time2||'|'||syncstate from services where uid=?", S5001));
        // One services_employers row is stored for each of the two ticked employees.
        assertEquals(2, count("Select 1 from services_employers where serviceuid=?", S5001));

        // The next services sync (the list opened again from the main screen) sends the edit.
        activity.onBackPressed();
        idle();
        click(R.id.btn_services);
        Map<String, String> sent = serverService(S5001);
        assertEquals("Brenner gereinigt", sent.get("notes"));
        assertEquals("Bäckerei Schäfer", sent.get("customer"));
        assertEquals("L2", sent.get("locationcnr"));
        assertEquals("Störungsbehebung", sent.get("jobdescr"));
        assertEquals("2025-03-10 09:15", sent.get("time1"));
        // The employees go up as their numbers joined by commas ("1,2").
        assertEquals("1,2", sent.get("employers"));
        assertEquals("1", query("Select syncstate from services where uid=?", S5001));
    }

    /** Employees: multi-select list, both ticked, "Übernehmen" (action_save) in its action mode. */
    private void chooseBothEmployees() throws Exception {
        click(R.id.serviceEditPreviewEmployer);
        assertTrue(shown() instanceof GeneralListFragmentWithSearchbar);
        assertEquals(2, list().getCount());
        list().setItemChecked(0, true);
        list().setItemChecked(1, true);
        // Reads AbsListView's private field that holds the multi-choice action mode, so the test
        // can perform that mode's menu action directly.
        Field modeField = AbsListView.class.getDeclaredField("mChoiceActionMode");
        modeField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(list());
        // performIdentifierAction returns true only when the menu item was found and handled.
        assertTrue(mode.getMenu().performIdentifierAction(R.id.action_save, 0));
        idle();
        assertTrue(shown() instanceof ServicesEditFragment);
        // The chosen names are shown joined by ", ".
        assertEquals("Christa Chef, Max Monteur", text(R.id.serviceEditPreviewEmployer));
    }

    @Test
    public void employeesChosenAreKeptWhenTheDeviceTurnsBeforeSaving() throws Exception {
        openService(1);
        chooseBothEmployees();
        // recreate builds a new activity as on rotation, so the activity field must be re-read
        // from the controller before any view lookup.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("Christa Chef, Max Monteur", text(R.id.serviceEditPreviewEmployer));
    }

    @Test
    public void serviceHeldByAnotherDeviceIsReadOnly() {
        // Row 0 is S5002, which the server reports as held by another device.
        openService(0);

        Button lock = activity.findViewById(R.id.editServiceLockButton);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // The lock button text shows state, holder and start time on three lines.
        assertEquals("In Bearbeitung\nChrista Chef\nseit 2025-01-21 07:30:00", lock.getText().toString());
        assertFalse(activity.findViewById(R.id.serviceEditNotes).isEnabled());
        // Locally the refused lock is stored as lock_type 2 together with the holding device's id.
        assertEquals("2|tablet-werkstatt", query("Select lock_type||'|'||lock_deviceId from services where uid=?", S5002));
        idle();
        Toolbar toolbar = activity.findViewById(R.id.tool_bar_main);
        assertEquals("Schreibgeschützt durch Andere", toolbar.getSubtitle().toString());
        assertFalse(toolbar.getMenu().findItem(R.id.action_save).isVisible());
        assertTrue(server.records("locks").stream().anyMatch(l -> l.get("recordUID").equals(S5002) && l.get("deviceid").equals("tablet-werkstatt")));
    }

    @Test
    public void lockNotAnsweredKeepsFormReadOnly() {
        login("chef", "geheim");
        click(R.id.btn_services);
        // The server is stopped after the list has loaded, so opening the service gets no lock
        // answer at all.
        server.stop();
        shadowOf(list()).performItemClick(1);
        idle();
        waitFor("sync attempt over", () -> edit().lRecordSynced);

        // With no answer, the form stays read-only just as for a refused lock, and Save stays
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editServiceLockButton).getVisibility());
        assertFalse(activity.findViewById(R.id.serviceEditNotes).isEnabled());
        idle();
        assertFalse(((Toolbar) activity.findViewById(R.id.tool_bar_main)).getMenu().findItem(R.id.action_save).isVisible());
    }

    @Test
    public void newServiceDeletedLocally() {
        login("chef", "geheim");
        click(R.id.btn_services);
        menu(R.id.action_add);
        // A new service's uid is handed to the fragment in its arguments.
        String uid = edit().getArguments().getString("uid");
        waitFor("new service synced", () -> edit().lRecordSynced);
        assertTrue(((Toolbar) activity.findViewById(R.id.tool_bar_main)).getMenu().findItem(R.id.action_delete).isVisible());

        menu(R.id.action_delete);
        assertTrue(shown() instanceof ServicesOverviewListFragment);
        assertEquals(0, count("Select 1 from services where uid=?", uid));
        // Only the two downloaded services remain, and the server never received the new one.
        assertEquals(2, count("Select 1 from services"));
        assertTrue(server.records("services").stream().noneMatch(s -> s.get("uid").equals(uid)));
    }
}
