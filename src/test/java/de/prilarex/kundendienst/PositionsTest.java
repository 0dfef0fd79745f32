/*
 * Edits the positions of service 5001 through the add button's kind list, the position form and
 * the measurement form. Stored rows are checked in services_positions and
 * services_positions_measurements through the service's record uid S5001, and at the end of the
 * first test through the records the fake server received. Each test starts with open5001, which
 * logs in, opens the service and waits until its record is synced, so positions are added only to
 * a synced service. The row numbers passed to addPosition follow the kind order checked in the
 * first test: Position, Stundenposition, Gerät, Fremdleistung, Notiz. Saving a position returns to
 * the service screen, and saving a measurement returns to the position form.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Job 11: positions of the kinds the add button offers, and their measurements, added, edited, deleted. */
public class PositionsTest extends AppTestBase {
    /**
     * This is the record uid of service 5001, matched as voucherUid in the local tables and as
     * serviceuid in the server's records.
     */
    static final String S5001 = "7f1c2a10-0000-4000-8000-000000000001";

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    private String text(int viewId) {
        return ((EditText) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * The item click goes through the shadow list, and idle then runs the fragment change it
     * starts before the next check.
     */
    private void tap(int listId, int row) {
        shadowOf(list(listId)).performItemClick(row);
        idle();
    }

    /** Login, the services list, service 5001 (lock granted for this device), until it is synced. */
    private void open5001(String login, String password) {
        login(login, password);
        click(R.id.btn_services);
        // Row 1 of the services list is service 5001.
        tap(R.id.ListView, 1);
        ServicesEditFragment edit = (ServicesEditFragment) shown();
        // The service is edited only after its lRecordSynced flag is set, so no positions are
        // added before the sync completes.
        waitFor("service synced", () -> edit.lRecordSynced);
    }

    /** serviceEditPositionsAddButton, then the kind in that row of the offered list. */
    private void addPosition(int kindRow) {
        click(R.id.serviceEditPositionsAddButton);
        assertTrue(shown() instanceof GeneralListFragmentWithSearchbar);
        // For example, kindRow 2 picks Gerät, which then offers its own list of devices to choose
        // from.
        tap(R.id.ListView, kindRow);
    }

    private void measurement(String name, String amount) {
        type(R.id.editTextMeasurementName, name);
        type(R.id.editTextMeasurementAmount, amount);
        menu(R.id.action_save);
        // Saving a measurement returns to the position form, whose amount field then holds the new
        // sum.
        assertTrue(shown() instanceof ServicesEditPositionsFragment);
    }

    private String position(String name1, String columns) {
        // The columns string is inserted into the SQL as given and may be a concatenation
        // expression, so position("Dichtung", "mark||'|'||amount||'|'||ep") yields "P|3|12.5"; the
        // result is null when no row matches.
        return query("Select " + columns + " from services_positions where voucherUid=? and name1=?", S5001, name1);
    }

    @Test
    public void positionWithMeasurementsAddedEditedDeletedAndSent() {
        open5001("chef", "geheim");
        // Service 5001 starts with two positions.
        assertEquals(2, list(R.id.editServiceListViewPositions).getCount());

        click(R.id.serviceEditPositionsAddButton);
        assertEquals(List.of("Position", "Stundenposition", "Gerät", "Fremdleistung", "Notiz"), rowTexts(R.id.ListView, "name"));
        tap(R.id.ListView, 0);
        assertTrue(shown() instanceof ServicesEditPositionsFragment);
        // For the chef user the price field of a plain position is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editTextEP).getVisibility());

        // Measurements of the new position: two added, one edited, one deleted; the amount is their sum.
        click(R.id.serviceEditPositionsAddButton);
        assertTrue(shown() instanceof ServicesEditMeasurementsFragment);
        measurement("Länge m", "1.5");
        click(R.id.serviceEditPositionsAddButton);
        measurement("Breite m", "2");
        assertEquals(List.of("Länge m", "Breite m"), rowTexts(R.id.gridMeasurement, "name"));
        // The amount is the sum of the measurements: 1.5 + 2 = 3.5.
        assertEquals("3.5", text(R.id.editTextAmount));
        tap(R.id.gridMeasurement, 1);
        assertEquals("Breite m", text(R.id.editTextMeasurementName));
        measurement("Breite m", "3");
        // After the edit of Breite m the sum becomes 1.5 + 3 = 4.5.
        assertEquals("4.5", text(R.id.editTextAmount));
        tap(R.id.gridMeasurement, 0);
        menu(R.id.action_delete);
        assertTrue(shown() instanceof ServicesEditPositionsFragment);
        assertEquals(List.of("Breite m"), rowTexts(R.id.gridMeasurement, "name"));
        // Deleting Länge m leaves only 3, which the field shows as 3.0 but which is stored as 3.
        assertEquals("3.0", text(R.id.editTextAmount));

        type(R.id.editTextName, "Dichtung");
        // The price is typed with a decimal comma and is stored as 12.5.
        type(R.id.editTextEP, "12,5");
        menu(R.id.action_save);
        assertTrue(shown() instanceof ServicesEditFragment);
        assertEquals(3, list(R.id.editServiceListViewPositions).getCount());
        // A plain position is stored with mark P, and its amount is the measurement sum.
        assertEquals("P|3|12.5", position("Dichtung", "mark||'|'||amount||'|'||ep"));
        String posUid = position("Dichtung", "posUid");
        // The remaining measurement is stored under the new position's posUid.
        assertEquals("Breite m|3", query("Select name||'|'||amount from services_positions_measurements where posUid=?", posUid));

        // The new position edited, the pump position deleted.
        tap(R.id.editServiceListViewPositions, 2);
        assertEquals("Dichtung", text(R.id.editTextName));
        type(R.id.editTextName, "Dichtung DN20");
        menu(R.id.action_save);
        // Renaming the position keeps its amount of 3.
        assertEquals("3", position("Dichtung DN20", "amount"));
        tap(R.id.editServiceListViewPositions, 1);
        assertEquals("Umwälzpumpe", text(R.id.editTextName));
        menu(R.id.action_delete);
        assertTrue(shown() instanceof ServicesEditFragment);
        assertEquals(2, list(R.id.editServiceListViewPositions).getCount());
        // Selecting the constant 1 serves as an existence test, and null means the pump position
        // is gone.
        assertNull(position("Umwälzpumpe", "1"));

        // Saving the service and the next services sync send the positions and measurements.
        menu(R.id.action_save);
        activity.onBackPressed();
        idle();
        click(R.id.btn_services);
        List<String> sent = new ArrayList<>();
        for (Map<String, String> p : server.records("positions")) {
            if (p.get("serviceuid").equals(S5001)) sent.add(p.get("name1"));
        }
        // The server receives the service's existing Monteurstunde and the renamed new position,
        // while the deleted pump position is absent.
        assertEquals(List.of("Monteurstunde", "Dichtung DN20"), sent);
        assertTrue(server.records("measurements").stream().anyMatch(m ->
                m.get("posuid").equals(posUid) && m.get("name").equals("Breite m") && m.get("amount").equals("3")));
    }

    @Test
    public void hourEquipmentExternalAndNotePositions() {
        open5001("chef", "geheim");

        addPosition(1);
        assertEquals(List.of("Meisterstunde", "Monteurstunde"), rowTexts(R.id.ListView, "name"));
        tap(R.id.ListView, 0);
        assertEquals("Meisterstunde", text(R.id.editTextName));
        // The chosen hour article fills name and minutes into the form.
        assertEquals("60.0", text(R.id.editTextMinutes));
        type(R.id.editTextAmount, "2");
        menu(R.id.action_save);
        // An hour position is stored with mark S, the chosen article's canr, ep, lek and unit, and
        // the typed amount 2.
        assertEquals("S|L02|2|85|45|Std", position("Meisterstunde", "mark||'|'||canr||'|'||amount||'|'||ep||'|'||lek||'|'||unit"));
        // A mistyped hour amount is refused with a toast and stored as 0.
        addPosition(1);
        tap(R.id.ListView, 1);
        type(R.id.editTextAmount, "zwei");
        menu(R.id.action_save);
        assertEquals("Ungültige Eingabe", ShadowToast.getTextOfLatestToast());
        // The service already has a Monteurstunde position, so ordering by rowid descending
        // returns the one just added.
        assertEquals("0", query("Select amount from services_positions where voucherUid=? and name1='Monteurstunde' order by rowid desc", S5001));

        addPosition(2);
        assertEquals(List.of("Ausdehnungsgefäß", "Umwälzpumpe"), rowTexts(R.id.ListView, "name"));
        tap(R.id.ListView, 0);
        // The chosen device's price is filled in, and for this user the purchase-price field is
        // visible too.
        assertEquals("81.7", text(R.id.editTextEP));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editTextGVK).getVisibility());
        type(R.id.editTextAmount, "3");
        type(R.id.editTextUnit, "Satz");
        type(R.id.editTextEP, "90,5");
        type(R.id.editTextMinutes, "30");
        menu(R.id.action_save);
        // A device position has mark G and keeps the typed amount, unit, price (comma turned into
        // 90.5) and minutes, while gvk and lvk come from the chosen device.
        assertEquals("G|3|90.5|59|22.7|Satz|30", position("Ausdehnungsgefäß", "mark||'|'||amount||'|'||ep||'|'||gvk||'|'||lvk||'|'||unit||'|'||lmin"));

        // A mistyped amount is refused with a toast and stored as 0.
        addPosition(3);
        type(R.id.editTextName, "Kranmiete");
        type(R.id.editTextName2, "Autokran 40 t");
        type(R.id.editTextLText, "inkl. Anfahrt");
        type(R.id.editTextAmount, "zwei");
        type(R.id.editTextEP, "150");
        menu(R.id.action_save);
        assertEquals("Ungültige Eingabe", ShadowToast.getTextOfLatestToast());
        // An external service has mark F, and the typed price 150 appears as fek, fvk and ep
        // alike; the refused amount is stored as 0.
        assertEquals("F|0|150|150|150|Autokran 40 t|inkl. Anfahrt", position("Kranmiete", "mark||'|'||amount||'|'||fek||'|'||fvk||'|'||ep||'|'||name2||'|'||longtext"));

        addPosition(4);
        String note = "Kunde wünscht Rückruf wegen Angebot für neue Heizungsanlage im Neubau";
        type(R.id.editTextName, note);
        menu(R.id.action_save);
        // A note longer than 50 characters keeps its first 50 in name1 and the whole text in
        // longtext.
        assertEquals(note.substring(0, 50) + "|" + note,
                query("Select name1||'|'||longtext from services_positions where voucherUid=? and mark='NT'", S5001));

        assertTrue(shown() instanceof ServicesEditFragment);
        // The service now has seven positions: the two it started with plus the five added here.
        assertEquals(7, list(R.id.editServiceListViewPositions).getCount());
    }

    @Test
    public void priceFieldsHiddenWithoutRightR0209() {
        open5001("monteur", "monteur");

        addPosition(0);
        // Without the price right the fields are INVISIBLE, so they still take their space in the
        // layout instead of being GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.editTextEP).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewEP).getVisibility());
        // The form of a plain position is left without saving before the device kind is tried.
        activity.onBackPressed();
        idle();

        addPosition(2);
        tap(R.id.ListView, 0);
        assertTrue(shown() instanceof ServicesEditPositionsFragment);
        // For a chosen device, the sale price, the purchase price and their label are all hidden
        // from this user.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.editTextEP).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.editTextGVK).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewVK).getVisibility());
    }
}
