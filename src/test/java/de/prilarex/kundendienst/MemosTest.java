/*
 * Walks memos from the list screen through the edit screen and back, checking the local memos and
 * services tables and the fake server's records after each step. Changes reach the server through
 * the memo sync, so every save whose upload is checked first calls waitForClockPastLastMemoSync
 * and is then followed by waitForMemoSync. openRow finds a row by its customer instead of by
 * position, so the checks do not depend on row order while filtering and conversion change the
 * list. The second test shows that a user without the right to create services gets no conversion
 * button.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Job 7: memos synced on opening the list, searched, opened, edited and saved (sent to the
 * server), turned into a service, deleted.
 */
public class MemosTest extends AppTestBase {

    private ListView list() {
        return activity.findViewById(R.id.memoListView);
    }

    private String rowCustomer(int position) {
        return rowText(list(), position, "customer");
    }

    private void openRow(String customer) {
        // rowWith returns a negative index when no row has that customer, and the assertion turns
        // that into a readable failure.
        int row = rowWith(R.id.memoListView, "customer", customer);
        assertTrue("no memo row for " + customer, row >= 0);
        clickRow(R.id.memoListView, row);
        assertTrue(shown() instanceof MemosEditFragment);
    }

    /** The app uploads memos whose lastedit is later than the last memo sync (second resolution). */
    private void waitForClockPastLastMemoSync() {
        // The last memo sync time of client '1' is read from clientsdb and passed to
        // waitForClockPast.
        waitForClockPast(query("Select lastsync_memos from clientsdb where client='1'"));
    }

    private Map<String, String> serverMemo(String uid) {
        // The result is null when the server holds no memo with that uid, so the .get calls made
        // on it fail with a NullPointerException instead of an assertion message.
        return server.records("memos").stream().filter(m -> uid.equals(m.get("uid"))).findFirst().orElse(null);
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void memosSyncedSearchedEditedSavedTurnedIntoServiceAndDeleted() {
        login("chef", "geheim");
        click(R.id.btn_memos);
        assertTrue(shown() instanceof MemosOverviewListFragment);
        // The server's open memo arrived with the opening of the list.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Bäckerei Schäfer", rowCustomer(0));
        // The synced server memo is stored with employer number 2 and its notes text.
        assertEquals(1, count("Select 1 from memos where uid='memo-0001' and employerCnr='2' and jobNotes like 'Kunde bittet um R%'"));

        // A second memo, made through quick entry.
        menu(R.id.action_add);
        type(R.id.fastAcquisitionEditText_Customer, "Müller & Söhne GmbH");
        type(R.id.fastAcquisitionEditText_Notes, "Heizung tropft");
        // Without this wait the save could fall in the same second as the sync done when the list
        // opened, and the new memo would not be uploaded.
        waitForClockPastLastMemoSync();
        menu(R.id.action_save);
        // The list is counted only after the sync, by which time both memos are listed.
        waitForMemoSync();
        assertEquals(2, list().getAdapter().getCount());
        String uid = query("Select uid from memos where jobNotes='Heizung tropft'");

        type(R.id.MemoFilter, "Kühlraum");
        // This search matches text in memo-0001's notes, while the next one matches a customer
        // name.
        waitFor("the memo with that note", () -> list().getAdapter().getCount() == 1 && rowCustomer(0).equals("Bäckerei Schäfer"));
        type(R.id.MemoFilter, "Müller");
        waitFor("the memo of that customer", () -> list().getAdapter().getCount() == 1 && rowCustomer(0).equals("Müller & Söhne GmbH"));

        openRow("Müller & Söhne GmbH");
        assertEquals("Heizung tropft", text(R.id.memosEditText_Notes));
        // No employer: the memo cannot become a service yet.
        click(R.id.memosEditButton_CreateVoucher);
        // The refused conversion leaves the edit screen open and creates no service row.
        assertEquals("Um einen Einsatz anzulegen, muss ein Mitarbeiter ausgewählt werden", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof MemosEditFragment);
        assertEquals(0, count("Select 1 from services"));

        type(R.id.memosEditText_Notes, "Heizung tropft stark");
        type(R.id.memosEditText_Job, "Heizungswartung");
        waitForClockPastLastMemoSync();
        menu(R.id.action_save);
        assertTrue(shown() instanceof MemosOverviewListFragment);
        // Without a contact the field's prompt is no data: the contact stays empty.
        assertEquals(1, count("Select 1 from memos where uid=? and jobNotes='Heizung tropft stark' and job='Heizungswartung' and jobCnr='101' and status=0 and contactName=''", uid));
        waitForMemoSync();
        // The server stores these fields under the lower-case names notes and jobcnr.
        assertEquals("Heizung tropft stark", serverMemo(uid).get("notes"));
        assertEquals("101", serverMemo(uid).get("jobcnr"));

        // The server's memo (employer Max Monteur) turned into a service.
        type(R.id.MemoFilter, "");
        waitFor("both memos", () -> list().getAdapter().getCount() == 2);
        openRow("Bäckerei Schäfer");
        type(R.id.memosEditText_Name, "Anna Schäfer-Berg");
        type(R.id.memosEditText_Telephone, "0711 555");
        waitForClockPastLastMemoSync();
        click(R.id.memosEditButton_CreateVoucher);
        assertTrue(shown() instanceof MemosOverviewListFragment);
        // The conversion saves the edited telephone number to the memo and sets its status to 1.
        assertEquals("0711 555", query("Select telephone from memos where uid='memo-0001' and status=1"));
        // The service takes customer, employer, location and times from the memo, contact and
        // telephone from the edited fields, and the logged-in user as creator, and its notes start
        // with the job name line before the memo's notes.
        String service = query("Select uid from services where customerCnr='10002' and customer='Bäckerei Schäfer'"
                + " and employerCnr='2' and employer='Max Monteur' and contactName='Anna Schäfer-Berg' and telephone='0711 555' and locationCnr='L2'"
                + " and time1='2025-02-05 08:00' and time2='2025-02-05 09:00' and status=1 and creator='Christa Chef'"
                + " and notes like 'Störungsbehebung\nKunde bittet%'");
        assertNotNull("service made from the memo", service);
        // The memo's employer is also linked to the service through a services_employers row.
        assertEquals(1, count("Select 1 from services_employers where serviceuid=? and employercnr='2'", service));
        assertEquals("1", serverMemo("memo-0001").get("status"));
        // The converted memo, now with status 1, no longer appears in the list, which leaves only
        // the open memo.
        assertEquals(1, list().getAdapter().getCount());

        // Delete the other memo.
        openRow("Müller & Söhne GmbH");
        menu(R.id.action_delete);
        assertTrue(shown() instanceof MemosOverviewListFragment);
        // Only the local deletion is checked: the memo row is gone and the list is empty.
        assertEquals(0, count("Select 1 from memos where uid=?", uid));
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void userWithoutRightToCreateServicesGetsNoServiceButton() {
        login("monteur", "monteur");
        click(R.id.btn_memos);
        // The monteur user opens the server memo, which is the only one listed for that user in
        // this test.
        openRow("Bäckerei Schäfer");
        // Right R0209 = 1: the memo cannot be turned into a service.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.memosEditButton_CreateVoucher).getVisibility());
    }
}
