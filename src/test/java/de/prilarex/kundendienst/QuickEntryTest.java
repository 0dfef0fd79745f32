/*
 * Drives the memo quick-entry form through the app's own UI under Robolectric, then checks both
 * the local memos table and the stub cloud server's records. Each test logs in, reaches the form
 * through openQuickEntry and fills it with type, focus and the picker dialogs before saving,
 * deleting or dictating. save waits until the clock has passed the stored lastsync_memos before
 * pressing Save, then waits for the memo sync, so server-side assertions only run after the
 * upload. The offline test stops the server and later restarts it on the same port to show that
 * the memo goes out afterwards.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloudstub.CloudServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Job 8: quick entry from the memo list (suggestions, date and time pickers, Save sends the memo,
 * Delete discards it). Job 18: dictation into the focused field of the quick-entry form.
 */
public class QuickEntryTest extends AppTestBase {

    /**
     * The memo list is opened only when it is not already showing, so this works right after login
     * and also after a save or delete has returned to the list; the add action must then land on
     * the quick-entry fragment.
     */
    private void openQuickEntry() {
        if (!(shown() instanceof MemosOverviewListFragment)) {
            click(R.id.btn_memos);
        }
        menu(R.id.action_add);
        assertTrue(shown() instanceof FastAcquisitionFragment);
    }

    /**
     * Collects every entry the field's adapter offers, in adapter order, so a test can compare the
     * whole suggestion list at once; the cast assumes the adapter holds strings.
     */
    private List<String> suggestions(int viewId) {
        Adapter adapter = ((AutoCompleteTextView) activity.findViewById(viewId)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * requestFocus has to succeed or the focus-change handling (such as the customer lookup) never
     * fires; idle lets that handling run before the next check.
     */
    private void focus(int viewId) {
        assertTrue(activity.findViewById(viewId).requestFocus());
        idle();
    }

    /**
     * Presses OK on whichever dialog was shown last, which is the date or time picker that the
     * preceding click opened.
     */
    private void pressPositive() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Save (action_save) once the clock has passed the last memo sync, which the upload compares with. */
    private void save() {
        // Without this wait, a memo saved within the same second as the last memo sync could
        // compare as not newer and might not be uploaded.
        waitForClockPast(query("Select lastsync_memos from clientsdb where client='1'"));
        menu(R.id.action_save);
        assertTrue(shown() instanceof MemosOverviewListFragment);
        waitForMemoSync();
    }

    /**
     * Matches the server's memo by its notes text and returns null when there is none, which the
     * tests use to show that a memo was not sent.
     */
    private Map<String, String> serverMemo(String notes) {
        return server.records("memos").stream().filter(m -> notes.equals(m.get("notes"))).findFirst().orElse(null);
    }

    @Test
    public void quickEntriesWithSuggestionsAndPickersSavedAndSentOrDiscarded() {
        login("chef", "geheim");
        openQuickEntry();
        // Each suggestion list holds the base-data entries in alphabetical order.
        assertEquals(List.of("Bäckerei Schäfer", "Müller & Söhne GmbH"), suggestions(R.id.fastAcquisitionEditText_Customer));
        assertEquals(List.of("Anna Schäfer", "Jürgen Müller"), suggestions(R.id.fastAcquisitionEditText_Name));
        assertEquals(List.of("Heizungswartung", "Störungsbehebung"), suggestions(R.id.fastAcquisitionEditText_Job));
        assertEquals(List.of("Christa Chef", "Max Monteur"), suggestions(R.id.fastAcquisitionEditText_Employer));
        assertEquals(List.of("Filiale Schäfer Nord", "Werkstatt Müller"), suggestions(R.id.fastAcquisitionEditText_Renter));
        // An address suggestion joins renter name, street and city on one line and the phone
        // number on a second; index 1 is the Müller workshop.
        assertEquals("Werkstatt Müller Hauptstraße 5 München\n089 123456", suggestions(R.id.fastAcquisitionEditText_Adress).get(1));

        // Leaving the customer field fills telephone and address from the customer.
        focus(R.id.fastAcquisitionEditText_Customer);
        type(R.id.fastAcquisitionEditText_Customer, "Müller & Söhne GmbH");
        // Moving the focus away from the customer field is what triggers the lookup that fills
        // telephone and address for the customer typed just before.
        focus(R.id.fastAcquisitionEditText_Name);
        assertEquals("089 123456", text(R.id.fastAcquisitionEditText_Telephone));
        assertEquals("Hauptstraße 5\n80331 München\n089 123456", text(R.id.fastAcquisitionEditText_Adress));
        type(R.id.fastAcquisitionEditText_Name, "Jürgen Müller");
        type(R.id.fastAcquisitionEditText_Renter, "Werkstatt Müller");
        type(R.id.fastAcquisitionEditText_Job, "Heizungswartung");
        type(R.id.fastAcquisitionEditText_Notes, "Heizung tropft");
        type(R.id.fastAcquisitionEditText_Employer, "Max Monteur");

        // DatePickerDialog months count from zero, so updateDate(2025, 2, 5) picks 5 March and the
        // field shows "05.03.2025".
        click(R.id.fastAcquisitionEditText_Date);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2025, 2, 5);
        pressPositive();
        assertEquals("05.03.2025", text(R.id.fastAcquisitionEditText_Date));
        // Times are shown zero-padded as hours and minutes, so 9:05 appears as "09:05".
        click(R.id.fastAcquisitionEditText_Time1);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 5);
        pressPositive();
        click(R.id.fastAcquisitionEditText_Time2);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 30);
        pressPositive();
        assertEquals("09:05", text(R.id.fastAcquisitionEditText_Time1));
        assertEquals("10:30", text(R.id.fastAcquisitionEditText_Time2));
        save();

        // The stored row combines the picked date with each time ("2025-03-05 09:05") and carries
        // numbers looked up from base data (customer 10001, employer 2, job 101, location L1). Its
        // location holds the renter name followed by the address lines, and the creator is the
        // logged-in user.
        assertEquals(1, count("Select 1 from memos where client='1' and status=0 and creator='Christa Chef'"
                + " and customerCnr='10001' and customer='Müller & Söhne GmbH' and contactName='Jürgen Müller'"
                + " and telephone='089 123456' and employerCnr='2' and employer='Max Monteur' and jobCnr='101'"
                + " and locationCnr='L1' and location=? and jobNotes='Heizung tropft'"
                + " and time1='2025-03-05 09:05' and time2='2025-03-05 10:30'",
                "Werkstatt Müller\nHauptstraße 5\n80331 München\n089 123456"));
        // The server's field names are lower case (customercnr, jobdescr), unlike the local
        // camel-case columns, and the job travels as its description rather than its number.
        Map<String, String> sent = serverMemo("Heizung tropft");
        assertNotNull("server holds the first quick entry", sent);
        assertEquals("10001", sent.get("customercnr"));
        assertEquals("2025-03-05 09:05", sent.get("time1"));
        assertEquals("Heizungswartung", sent.get("jobdescr"));
        // "&" and umlauts arrive as typed (Tools.encode2Xml and the request body agree)
        assertEquals("Müller & Söhne GmbH", sent.get("customer"));

        // A customer not in the base data: the memo keeps the name with no customer number.
        openQuickEntry();
        type(R.id.fastAcquisitionEditText_Customer, "Neukunde Meier");
        type(R.id.fastAcquisitionEditText_Notes, "Bitte Angebot");
        save();
        // An unknown customer leaves customerCnr empty; with no employer typed, employerCnr is
        // empty as well.
        assertEquals(1, count("Select 1 from memos where customer='Neukunde Meier' and customerCnr='' and employerCnr='' and jobNotes='Bitte Angebot'"));
        assertNotNull("server holds the second quick entry", serverMemo("Bitte Angebot"));
        assertEquals("", serverMemo("Bitte Angebot").get("customercnr"));
        // the server's open memo and the two quick entries
        assertEquals(3, ((ListView) activity.findViewById(R.id.memoListView)).getAdapter().getCount());

        // Delete discards the entry.
        openQuickEntry();
        type(R.id.fastAcquisitionEditText_Notes, "Verworfen");
        // Delete goes back to the list without writing the memo, so the local count stays at three
        // and the server never receives it.
        menu(R.id.action_delete);
        assertTrue(shown() instanceof MemosOverviewListFragment);
        assertEquals(0, count("Select 1 from memos where jobNotes='Verworfen'"));
        assertEquals(3, count("Select 1 from memos"));
        assertNull(serverMemo("Verworfen"));
    }

    /** A quick entry saved while the cloud is unreachable stays on the device and goes out with the next sync. */
    @Test
    public void quickEntrySavedOfflineIsSentWithTheNextSync() throws Exception {
        login("chef", "geheim");
        openQuickEntry();
        // Captured before the server is stopped, so the test can prove that the failed upload
        // leaves the memo sync time untouched.
        String lastSync = query("Select lastsync_memos from clientsdb where client='1'");
        int port = server.port();
        // With the stub stopped, the memo sync that save triggers cannot reach the cloud and ends
        // in the failure toast checked below.
        server.stop();
        type(R.id.fastAcquisitionEditText_Customer, "Bäckerei Schäfer");
        type(R.id.fastAcquisitionEditText_Notes, "Offline erfasst");
        save();
        assertEquals("Memos: Aktualisierung nicht erfolgreich\n\nBitte überprüfen Sie ihre Internetverbindung",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("Select 1 from memos where jobNotes='Offline erfasst'"));
        // An unchanged sync time keeps the offline memo newer than lastsync_memos, which is what
        // lets the next memo sync pick it up.
        assertEquals(lastSync, query("Select lastsync_memos from clientsdb where client='1'"));

        // Restarted on the same port so that the stored cloud URL reaches it again.
        server = CloudServer.start(port, Path.of("stubs/cloud-data.xml"));
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof MainActivityFragment);
        // A services sync after the edit moves the services' sync time past the memo's lastedit;
        // the memo sync goes by its own time and still sends the memo.
        String edited = query("Select lastedit from memos where jobNotes='Offline erfasst'");
        // The wait makes the services sync time strictly later than the memo's lastedit, which the
        // following assertion depends on.
        waitForClockPast(edited);
        click(R.id.btn_services);
        // The services sync time is now past the memo's edit; a memo sync that compared against
        // this column would treat the memo as already sent.
        assertTrue(query("Select lastsync from clientsdb where client='1'").compareTo(edited) > 0);
        activity.onBackPressed();
        idle();
        // Opening the memo list runs the memo sync, which uploads the offline memo together with
        // customer number 10002 for Bäckerei Schäfer.
        click(R.id.btn_memos);
        assertNotNull("server holds the memo saved offline", serverMemo("Offline erfasst"));
        assertEquals("10002", serverMemo("Offline erfasst").get("customercnr"));
    }

    /** Job 18: the microphone asks for speech input; the recognised text replaces the focused field's text. */
    @Test
    public void dictationLandsInTheFocusedField() {
        login("chef", "geheim");
        openQuickEntry();
        // Text is typed before dictating so the test can show that a recognised result replaces
        // the field's text instead of being appended.
        type(R.id.fastAcquisitionEditText_Notes, "alt");
        focus(R.id.fastAcquisitionEditText_Notes);
        click(R.id.FloatingMicButton);
        // The mic button starts the speech recogniser for a result; the test takes the started
        // intent from the shadow instead of running a real recogniser.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));

        // Cancelled recognition changes nothing.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result carries no data, and the field keeps "alt".
        idle();
        assertEquals("alt", text(R.id.fastAcquisitionEditText_Notes));

        // Two candidates are returned, and only the first one ends up in the field.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, spoken("Heizung tropft im Keller", "Heizung tropft am Keller"));
        idle();
        assertEquals("Heizung tropft im Keller", text(R.id.fastAcquisitionEditText_Notes));

        // With the focus on the customer field, the next dictation lands there.
        focus(R.id.fastAcquisitionEditText_Customer);
        click(R.id.FloatingMicButton);
        asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, spoken("Bäckerei Schäfer"));
        idle();
        assertEquals("Bäckerei Schäfer", text(R.id.fastAcquisitionEditText_Customer));
        // Dictating into the customer field leaves the earlier notes text as it was.
        assertEquals("Heizung tropft im Keller", text(R.id.fastAcquisitionEditText_Notes));
    }

    /**
     * Builds the recogniser's result intent, with the candidate strings under EXTRA_RESULTS in the
     * given order.
     */
    private static Intent spoken(String... results) {
        ArrayList<String> list = new ArrayList<>(List.of(results));
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, list);
    }
}
