/*
 * Drives the customer screens for a logged-in user: the base-data button opens the customer list,
 * the filter field narrows it, and a row tap opens the customer screen. Its buttons are checked by
 * the dial and map intents they start and by the service row they store. Each test logs in first
 * because both the data shown and the rights depend on the user. The second test runs as a user
 * whose rights hide the create button, then removes a customer from the database while the list
 * still shows it.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** Job 6: the customer list with search, the customer screen with its dial and map intents, "create service". */
public class CustomersTest extends AppTestBase {

    private ListView list() {
        return activity.findViewById(R.id.ListView);
    }

    private String rowName(int position) {
        return rowText(list(), position, "name");
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listSearchDetailDialNavigateAndCreateService() {
        login("chef", "geheim");
        click(R.id.btn_base_data);
        assertTrue(shown() instanceof CustomersOverviewListFragment);
        // Both customers of the test data are listed before any search, with Bäckerei Schäfer as
        // row 0 and Müller & Söhne GmbH as row 1.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Bäckerei Schäfer", rowName(0));
        assertEquals("Müller & Söhne GmbH", rowName(1));

        // A search that matches nothing empties the list; a town narrows it to its customer.
        type(R.id.ListFilter, "Hamburg");
        waitFor("no match", () -> list().getAdapter().getCount() == 0);
        // The lower-case "münchen" still finds the town München, so the search ignores case, and
        // that includes the umlaut.
        type(R.id.ListFilter, "münchen");
        waitFor("one match", () -> list().getAdapter().getCount() == 1);
        assertEquals("Müller & Söhne GmbH", rowName(0));

        clickRow(R.id.ListView, 0);
        assertTrue(shown() instanceof CustomerFragment);
        assertEquals("10001", ((TextView) activity.findViewById(R.id.customerCnr)).getText().toString());
        // The address text is built as a salutation line, the name, the street and then postal
        // code with town, each on its own line.
        assertEquals("Firma\nMüller & Söhne GmbH\nHauptstraße 5\n80331 München",
                ((TextView) activity.findViewById(R.id.customerAddress)).getText().toString());
        assertEquals("Zufahrt über den Hof", ((TextView) activity.findViewById(R.id.customerNotes)).getText().toString());
        // tel2 is empty: its row and call button are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.customerTel2Call).getVisibility());

        click(R.id.customerTelCall);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // getSchemeSpecificPart returns the number with its space decoded, so the check does not
        // depend on how the Uri encodes that space.
        assertEquals("tel:089 123456", dial.getData().getScheme() + ":" + dial.getData().getSchemeSpecificPart());
        click(R.id.customerTel1Call);
        // The button for tel1 dials the second stored number, not the first.
        assertEquals("0171 1234567", nextStarted().getData().getSchemeSpecificPart());

        click(R.id.customerNavigation);
        Intent map = nextStarted();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map query holds only the street and town lines of the address, percent-encoded as
        // UTF-8 and joined by a newline, with 0,0 as the geo position.
        assertEquals("geo:0,0?q=Hauptstra%C3%9Fe%205%0A80331%20M%C3%BCnchen", map.getData().toString());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.customerFragmentButtonCreateService).getVisibility());
        click(R.id.customerFragmentButtonCreateService);
        assertTrue(shown() instanceof ServicesEditFragment);
        // The new service's uid reaches the edit screen through the fragment arguments, and the
        // query below finds the stored row by that uid.
        String uid = shown().getArguments().getString("uid");
        // The stored service takes its customer number, name and first telephone number from the
        // customer, names the logged-in user as creator, and starts with status 0.
        assertEquals(1, count("Select 1 from services where uid=? and client='1' and customerCnr='10001'"
                + " and customer='Müller & Söhne GmbH' and telephone='089 123456' and creator='Christa Chef' and status=0", uid));
    }

    @Test
    public void customerWithoutSecondNumbersAndUserWithoutRightToCreate() {
        login("monteur", "monteur");
        click(R.id.btn_base_data);
        type(R.id.ListFilter, "Schäfer");
        waitFor("one match", () -> list().getAdapter().getCount() == 1);
        clickRow(R.id.ListView, 0);
        assertTrue(shown() instanceof CustomerFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.customerTelCall).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.customerTel1Call).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.customerTel2Call).getVisibility());
        // Right R0209 = 1: the button is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.customerFragmentButtonCreateService).getVisibility());

        // A customer that went away while the list was shown: its screen closes again, back to the list.
        activity.onBackPressed();
        // idle lets the back navigation finish before the database is changed, so the tap below
        // lands on the list.
        idle();
        DbAdapter db = new DbAdapter(activity);
        db.open();
        // The customer is deleted through the raw database handle, which leaves the shown list
        // untouched and stale.
        db.mDb.execSQL("Delete from customers where name='Bäckerei Schäfer'");
        db.close();
        // Row 0 still shows the deleted customer because the list was not reloaded; the customer
        // screen it opens must close again at once.
        clickRow(R.id.ListView, 0);
        assertTrue(shown() instanceof CustomersOverviewListFragment);
    }
}
