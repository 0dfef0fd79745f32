package de.prilarex.kundendienst;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 3 and 4: base data downloaded at the start, login with the right and a wrong password. */
public class LoginTest extends AppTestBase {

    @Test
    public void baseDataAtStartThenLogin() {
        runStartedBaseDataService();
        assertTrue(count("Select 1 from customers") >= 2);
        activity.mainRefresh();
        idle();
        login("chef", "falsch");
        assertTrue(shown() instanceof MainActivityLoginFragment);
        login("chef", "geheim");
        assertTrue(shown() instanceof MainActivityFragment);
    }
}
