/*
 * Switches between two clients through action_change_client. After a login with client 1, the menu
 * returns to the login fragment. Selecting client 2 in spinner_client sets the clientnr setting
 * and reloads login_name with that client's users, and the next login acts as client 2's user,
 * even towards the server's lock records. The way back shows that passwords belong to each user:
 * monteur is refused with chef's password.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

/** Job 5: menu action_change_client goes back to the login screen, where another client is chosen. */
public class ChangeClientTest extends AppTestBase {

    private final Tools tools = new Tools();

    private String users() {
        return String.join("|", rowTexts(R.id.login_name, "fullname"));
    }

    /**
     * The idle lets the spinner's selection listener run; the clientnr setting and the user list
     * change only then.
     */
    private void chooseClient(String client) {
        int row = rowWith(R.id.spinner_client, "client", client);
        assertTrue("client " + client + " not listed", row >= 0);
        ((Spinner) activity.findViewById(R.id.spinner_client)).setSelection(row);
        idle();
    }

    @Test
    public void changeToClientTwoAndBack() {
        login("chef", "geheim");
        assertTrue(shown() instanceof MainActivityFragment);
        assertEquals("1", tools.getSettings("clientnr", activity));

        menu(R.id.action_change_client);
        assertTrue(shown() instanceof MainActivityLoginFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner_client).getVisibility());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_client)).getCount());
        assertEquals("Christa Chef|Max Monteur", users());

        chooseClient("2");
        assertEquals("2", tools.getSettings("clientnr", activity));
        assertEquals("Otto Obermeier", users());
        login("chef", "geheim");
        assertTrue(shown() instanceof MainActivityFragment);
        // currentUser is 1 because Otto Obermeier has cnr 1 within client 2; overview keeps the
        // last user per client.
        assertEquals("1", tools.getSettings("currentUser", activity));
        assertEquals("2", query("Select client from overview where lastuser='1' and client='2'"));
        // A service of client 2 opened: its lock is asked for in the name of client 2's user.
        openService("7001");
        assertTrue(server.records("locks").stream().anyMatch(l -> l.get("user").equals("Otto Obermeier")));
        activity.onBackPressed();
        activity.onBackPressed();
        idle();

        // Back to client 1: its users again, each with its own password.
        menu(R.id.action_change_client);
        chooseClient("1");
        assertEquals("1", tools.getSettings("clientnr", activity));
        assertEquals("Christa Chef|Max Monteur", users());
        // Refused, because monteur's password is monteur and not chef's.
        login("monteur", "geheim");
        assertTrue(shown() instanceof MainActivityLoginFragment);
        login("monteur", "monteur");
        assertTrue(shown() instanceof MainActivityFragment);
    }
}
