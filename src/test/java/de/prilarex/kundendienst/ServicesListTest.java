/*
 * Checks the services overview that the services button downloads from the stub server: two
 * services listed with the later date first, filtering by text, opening one and adding a new one.
 * A second test shows that the add action is hidden for a user without right R0209 while the list
 * itself still loads.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

/** Job 9: the services list (btn_services): download, list, search, open, new service. */
public class ServicesListTest extends AppTestBase {

    private ListView list() {
        return activity.findViewById(R.id.ListView);
    }

    /**
     * A row title is the service number and its date separated by two spaces.
     */
    private String title(int row) {
        return rowText(list(), row, "title");
    }

    /**
     * idle comes first so the toolbar menu has been updated before its visibility is read.
     */
    private boolean newItemVisible() {
        idle();
        return ((Toolbar) activity.findViewById(R.id.tool_bar_main)).getMenu().findItem(R.id.action_add).isVisible();
    }

    @Test
    public void servicesDownloadedListedSearchedOpenedAndAdded() {
        login("chef", "geheim");
        click(R.id.btn_services);

        assertTrue(shown() instanceof ServicesOverviewListFragment);
        assertEquals(2, list().getCount());
        assertEquals("5002  04.02.2025", title(0));
        assertEquals("5001  03.02.2025", title(1));
        assertTrue(newItemVisible());

        // The filter applies asynchronously, hence waitFor; "Müller" matches only service 5001.
        type(R.id.ListFilter, "Müller");
        waitFor("filtered list", () -> list().getCount() == 1);
        assertEquals("5001  03.02.2025", title(0));
        type(R.id.ListFilter, "Kein Treffer");
        waitFor("empty list", () -> list().getCount() == 0);
        // An empty filter brings both services back.
        type(R.id.ListFilter, "");
        waitFor("full list", () -> list().getCount() == 2);

        shadowOf(list()).performItemClick(1);
        idle();
        assertTrue(shown() instanceof ServicesEditFragment);
        assertEquals("7f1c2a10-0000-4000-8000-000000000001", shown().getArguments().getString("uid"));
        waitFor("service synced", () -> ((ServicesEditFragment) shown()).lRecordSynced);
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof ServicesOverviewListFragment);

        menu(R.id.action_add);
        assertTrue(shown() instanceof ServicesEditFragment);
        String newUid = shown().getArguments().getString("uid");
        // The new service exists locally at once, with status 1 and the logged-in user as creator.
        assertEquals("Christa Chef", query("Select creator from services where uid=? and status=1 and client='1'", newUid));
        waitFor("new service synced", () -> ((ServicesEditFragment) shown()).lRecordSynced);
        activity.onBackPressed();
        idle();

        assertTrue(shown() instanceof ServicesOverviewListFragment);
        // Back in the list, the new service appears as a third row.
        assertEquals(3, list().getCount());
    }

    @Test
    public void newItemHiddenWithoutRightR0209() {
        // The monteur user sees the same two services but not the add action.
        login("monteur", "monteur");
        click(R.id.btn_services);

        assertTrue(shown() instanceof ServicesOverviewListFragment);
        assertEquals(2, list().getCount());
        assertFalse(newItemVisible());
    }
}
