package de.prilarex.kundendienst;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: base data downloaded at the start, login with the right and a wrong password, the kept password. */
public class LoginTest extends AppTestBase {

    @Test
    public void baseDataAtStartThenLogin() {
        runStartedBaseDataService();
        assertTrue(count("Select 1 from customers") >= 2);
        activity.mainRefresh();
        idle();
        login("chef", "falsch");
        assertTrue(shown() instanceof MainActivityLoginFragment);
        assertEquals("Login fehlgeschlagen", ShadowToast.getTextOfLatestToast());
        assertEquals("", new Tools().getSettings("currentUser", activity));

        // Christa Chef stays chosen while the user list is opened and scrolled to its end.
        Spinner users = activity.findViewById(R.id.login_name);
        assertEquals(0, users.getSelectedItemPosition());
        users.getAdapter().getDropDownView(users.getCount() - 1, null, users);
        type(R.id.login_password, "geheim");
        click(R.id.btn_Login);
        assertTrue(shown() instanceof MainActivityFragment);
        assertEquals("1", new Tools().getSettings("currentUser", activity));
        assertEquals("1", new Tools().getSettings("currentEmployee", activity));
        // The company logo from the server (a 16 x 16 PNG) is shown.
        ImageView logo = activity.findViewById(R.id.imageViewCompanyLogo);
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        assertEquals(16, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    /** Leaves the app and starts it again from the launcher. */
    private void relaunch() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        assertTrue(shown() instanceof MainActivityLoginFragment);
    }

    @Test
    public void savePasswordBoxIsKept() {
        runStartedBaseDataService();
        activity.mainRefresh();
        idle();
        ((CheckBox) activity.findViewById(R.id.login_password_save)).setChecked(true);
        login("monteur", "monteur");
        assertTrue(shown() instanceof MainActivityFragment);

        // Coming back: the last user is selected and the password filled in.
        relaunch();
        assertEquals("monteur", ((EditText) activity.findViewById(R.id.login_password)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.login_password_save)).isChecked());
        Cursor selected = (Cursor) ((Spinner) activity.findViewById(R.id.login_name)).getSelectedItem();
        assertEquals("Max Monteur", selected.getString(selected.getColumnIndexOrThrow("fullname")));
        click(R.id.btn_Login);
        assertTrue(shown() instanceof MainActivityFragment);

        // Without the box the password is not kept.
        relaunch();
        ((CheckBox) activity.findViewById(R.id.login_password_save)).setChecked(false);
        login("chef", "geheim");
        assertTrue(shown() instanceof MainActivityFragment);
        relaunch();
        assertEquals("", ((EditText) activity.findViewById(R.id.login_password)).getText().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.login_password_save)).isChecked());
        selected = (Cursor) ((Spinner) activity.findViewById(R.id.login_name)).getSelectedItem();
        assertEquals("Christa Chef", selected.getString(selected.getColumnIndexOrThrow("fullname")));
    }
}
