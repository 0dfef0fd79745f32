/*
 * Checks how base data fetched by the base-data service lands in the local tables, the settings
 * and the login spinners. It also covers how the cloud icon and the forced sync fetch customers
 * and locations again, and how a refused licence leaves every table empty. Each test drives the
 * activity from AppTestBase, then either runs the started service or waits for the activity's
 * holeDatenTask, and reads the results back through SQL queries and the settings store. The forced
 * sync resets the lastsync settings to a zero timestamp before its service runs, which is why only
 * it, and not a second plain sync, restores rows deleted on the device.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 3: base data from the server (start, cloud icon, forced sync); the built-in licence and a wrong password refused. */
public class BaseDataTest extends AppTestBase {

    private final Tools tools = new Tools();

    /**
     * The inner query must name its single result column v; the rows are joined with a pipe, so an
     * ordered result compares as one string, e.g. rows "1:kd_demo_1" and "1:kd_demo_2" give
     * "1:kd_demo_1|1:kd_demo_2".
     */
    private String list(String sql) {
        return query("Select group_concat(v, '|') from (" + sql + ")");
    }

    /**
     * Joins the given column of every row the spinner shows, so spinner contents compare the same
     * way as list results.
     */
    private String spinner(int viewId, String column) {
        return String.join("|", rowTexts(viewId, column));
    }

    /**
     * Blocks until holeDatenTask is FINISHED, so the toasts and rows checked afterwards belong to
     * the completed sync.
     */
    private void cloudIcon() {
        menu(R.id.action_cloud_sync);
        waitFor("cloud data", () -> activity.holeDatenTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void baseDataAtStartLandsInTablesAndSpinners() {
        // Left over on the device: an employee the server now sends as inactive, a link the server no longer has.
        query("Insert into employers (client,cnr,title,name) VALUES (?,?,?,?)", "1", "3", "Herr", "Ehemaliger Mitarbeiter");
        query("Insert into locations_link (client,locationid,id,locationtype) VALUES (?,?,?,?)", "1", "L1", "99999", "Kunden");
        // Runs the service the activity queued at launch; afterwards employee cnr 3 of client 1
        // and the link to id 99999 are gone, as the employers and locations_link checks below
        // show.
        runStartedBaseDataService();

        assertEquals("1:1:Christa Chef|1:2:Max Monteur|2:1:Otto Obermeier", list("Select client||':'||cnr||':'||name v from employers order by client, cnr"));
        assertEquals("1:kd_demo_1|2:kd_demo_2", list("Select client||':'||clouddb v from clientsdb order by client"));
        assertEquals("1", tools.getSettings("clientnr", activity));
        assertEquals("1:chef:geheim:R0209=7|1:monteur:monteur:R0209=1|2:chef:geheim:R0209=7",
                list("Select client||':'||login||':'||password||':'||permissions v from users order by client, cnr"));
        assertEquals("1:c-1-1:Jürgen Müller|1:c-1-2:Anna Schäfer|2:c-2-1:Eva Weiß", list("Select client||':'||uid||':'||name v from contacts order by uid"));
        assertEquals("1:10001:Müller & Söhne GmbH|1:10002:Bäckerei Schäfer|2:20001:Weiß Haustechnik",
                list("Select client||':'||cnr||':'||name v from customers order by cnr"));
        assertEquals("1:101:Heizungswartung|1:201:Störungsbehebung|2:101:Lüftungswartung", list("Select client||':'||cnr||':'||name v from jobs order by client, cnr"));
        assertEquals("1:L01:Monteurstunde:68|1:L02:Meisterstunde:85|2:L01:Monteurstunde:64",
                list("Select client||':'||number||':'||name||':'||vk v from hourly_rates order by client, number"));
        assertEquals("1:G01:Umwälzpumpe|1:G02:Ausdehnungsgefäß|2:G01:Luftfilter F7", list("Select client||':'||number||':'||name v from equipment order by client, number"));
        assertEquals("1:L1:Werkstatt Müller|1:L2:Filiale Schäfer Nord|2:L1:Weiß Lager", list("Select client||':'||cnr||':'||name v from locations order by client, cnr"));
        assertEquals("1:L1:10001|1:L2:10001|1:L2:10002|2:L1:20001", list("Select client||':'||locationid||':'||id v from locations_link order by client, locationid, id"));
        assertEquals("1:Demo Haustechnik GmbH:DE123456789|2:Demo Service Süd GmbH:DE987654321", list("Select client||':'||name||':'||uidnr v from company_info order by client"));
        assertTrue(query("Select logo from company_info where client='1'").startsWith("iVBORw0KGgo"));
        // The server's update offer is kept in two places: the setting newUpdateVersion and the
        // flag newupdate in overview.
        assertEquals("4.25.01.01", tools.getSettings("newUpdateVersion", activity));
        assertEquals("1", query("Select newupdate from overview"));

        // Rebuilding the login screen refills both spinners; login_name holds only client 1's
        // employees, because clientnr is 1 and Otto Obermeier belongs to client 2.
        activity.mainRefresh();
        idle();
        assertEquals("Christa Chef|Max Monteur", spinner(R.id.login_name, "fullname"));
        assertEquals("1|2", spinner(R.id.spinner_client, "client"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner_client).getVisibility());
    }

    @Test
    public void cloudIconAndForcedSync() {
        cloudIcon();
        assertEquals("Aktualisierung abgeschlossen", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("3 Kunden wurden aktualisiert"));
        assertEquals(3, count("Select 1 from customers"));
        assertEquals(3, count("Select 1 from locations"));
        // After a sync, lastsync holds a timestamp in the form yyyy-MM-dd HH:mm:ss.
        String lastsync = tools.getSettings("get_customers_lastsync", activity);
        assertTrue(lastsync, lastsync.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Lost on the device; a second normal sync only asks for changes since lastsync.
        query("Delete from customers");
        query("Delete from locations");
        // A plain sync asks only for changes since lastsync, so the locally deleted rows do not
        // come back.
        cloudIcon();
        assertEquals(0, count("Select 1 from customers"));
        assertEquals(0, count("Select 1 from locations"));

        // The forced sync asks for everything again, through ServiceGetBaseData.
        menu(R.id.action_force_sync_basedata);
        // The forced sync resets both lastsync settings to the zero timestamp before anything is
        // fetched, so the next request covers all rows.
        assertEquals("0000-00-00 00:00:00", tools.getSettings("get_customers_lastsync", activity));
        assertEquals("0000-00-00 00:00:00", tools.getSettings("get_locations_lastsync", activity));
        // Drops the intent queued at launch, so that the peek below sees the intent the forced
        // sync queued.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // the one from the start
        Intent forced = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(ServiceGetBaseData.class.getName(), forced.getComponent().getClassName());
        runStartedBaseDataService();
        assertEquals(3, count("Select 1 from customers"));
        assertEquals(3, count("Select 1 from locations"));
        // After the forced fetch, lastsync holds a real timestamp again.
        assertNotEquals("0000-00-00 00:00:00", tools.getSettings("get_customers_lastsync", activity));
    }

    @Test
    public void builtInLicenceAndWrongPasswordGetRefusal() {
        // The licence the app brings at its start (DEMO-LIZENZ without password, see AppStartTest)
        // is no account of the server: the base data the start asked for is refused.
        enterLicence("DEMO-LIZENZ", "");
        // The service queued at launch runs with the licence the app brings, and the server
        // refuses it, so neither employers nor users are written.
        runStartedBaseDataService();
        assertEquals(0, count("Select 1 from employers"));
        assertEquals(0, count("Select 1 from users"));

        // The account's licence with a wrong password.
        enterLicence(LICENSE, "falsch");

        // With the wrong password the sync shows the server's error as a toast, writes nothing and
        // leaves lastsync unset.
        cloudIcon();
        assertTrue(ShadowToast.showedToast("Fehler in XML: \nLizenz oder Lizenzpasswort ungültig"));
        assertEquals(0, count("Select 1 from users"));
        assertEquals(0, count("Select 1 from customers"));
        assertEquals(0, count("Select 1 from clientsdb"));
        assertEquals("", tools.getSettings("get_customers_lastsync", activity));

        // Without users the login screen asks for the data first.
        activity.mainRefresh();
        idle();
        // With no users stored, Login only shows a toast and the login fragment stays.
        click(R.id.btn_Login);
        assertEquals("Bitte aktualisieren Sie zuerst die Nutzerdaten", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof MainActivityLoginFragment);
    }
}
