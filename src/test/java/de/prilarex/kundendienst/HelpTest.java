package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Job 17: menu action_help opens the help page of the cloud in the browser. */
public class HelpTest extends AppTestBase {

    @Test
    public void helpOpensBrowserAtCloudHelpPage() {
        menu(R.id.action_help);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:" + server.port() + "/webapi/v1/help/", browser.getDataString());
    }
}
