/*
 * Checks the Settings screen: fields are loaded from the values stored through Tools.getSettings,
 * Save writes them, Cancel discards them, and both buttons lead back to the login screen. A second
 * test checks that each permission switch shows whether its permission is granted, and that
 * turning a switch on requests its permission with a fixed request code, as recorded by
 * Robolectric's activity shadow.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 2: the Settings screen (menu action_settings). */
public class SettingsTest extends AppTestBase {

    private final Tools tools = new Tools();

    private String text(int viewId) {
        return ((EditText) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Also turns the long-text switch on, so a save changes PrintSettings_LimitLongtext from "0"
     * to "1".
     */
    private void fill(String license, String password, String url) {
        type(R.id.editTextLicense, license);
        type(R.id.editTextLicensePassword, password);
        type(R.id.editTextApiURL, url);
        ((Switch) activity.findViewById(R.id.switchPrintSettings_longtextLimitedTo3Lines)).setChecked(true);
    }

    @Test
    public void savedOnSaveNotOnCancel() {
        // The configured URL is read first so the assertions do not depend on the test server's
        // address.
        String url = tools.getSettings("cloudURL", activity);

        menu(R.id.action_settings);
        assertTrue(shown() instanceof MainActivitySettingsFragment);
        assertEquals(LICENSE, text(R.id.editTextLicense));
        assertEquals(LICENSE_PASSWORD, text(R.id.editTextLicensePassword));
        assertEquals(url, text(R.id.editTextApiURL));
        fill("NEU-LIZENZ", "neu-pw", "http://127.0.0.1:1/neu/");
        click(R.id.settingsButtonCancel);

        assertTrue(shown() instanceof MainActivityLoginFragment);
        assertEquals(LICENSE, tools.getSettings("license", activity));
        assertEquals(LICENSE_PASSWORD, tools.getSettings("licensePw", activity));
        assertEquals(url, tools.getSettings("cloudURL", activity));
        // The switch is stored as the string "0" or "1".
        assertEquals("0", tools.getSettings("PrintSettings_LimitLongtext", activity));

        menu(R.id.action_settings);
        assertEquals(LICENSE, text(R.id.editTextLicense));
        // The screen reloads stored values after Cancel, so the switch is off again.
        assertFalse(((Switch) activity.findViewById(R.id.switchPrintSettings_longtextLimitedTo3Lines)).isChecked());
        fill("NEU-LIZENZ", "neu-pw", "http://127.0.0.1:1/neu/");
        click(R.id.settingsButtonSave);

        assertTrue(shown() instanceof MainActivityLoginFragment);
        assertEquals("NEU-LIZENZ", tools.getSettings("license", activity));
        assertEquals("neu-pw", tools.getSettings("licensePw", activity));
        assertEquals("http://127.0.0.1:1/neu/", tools.getSettings("cloudURL", activity));
        assertEquals("1", tools.getSettings("PrintSettings_LimitLongtext", activity));

        // Coming back shows the stored values.
        menu(R.id.action_settings);
        assertEquals("NEU-LIZENZ", text(R.id.editTextLicense));
        assertEquals("neu-pw", text(R.id.editTextLicensePassword));
        assertEquals("http://127.0.0.1:1/neu/", text(R.id.editTextApiURL));
        assertTrue(((Switch) activity.findViewById(R.id.switchPrintSettings_longtextLimitedTo3Lines)).isChecked());
    }

    @Test
    public void permissionSwitchesAskForTheirPermissions() {
        // Camera is granted before the screen opens so that its switch starts out on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu(R.id.action_settings);
        Switch storage = activity.findViewById(R.id.MainActivitySettingsSwitchExternalStorage);
        Switch phone = activity.findViewById(R.id.MainActivitySettingsSwitchPhone);
        Switch camera = activity.findViewById(R.id.MainActivitySettingsSwitchCamera);
        Switch location = activity.findViewById(R.id.MainActivitySettingsSwitchLocation);
        // A switch shows whether its permission is granted.
        assertTrue(camera.isChecked());
        assertFalse(storage.isChecked());
        assertFalse(phone.isChecked());
        assertFalse(location.isChecked());

        phone.performClick();
        // The phone switch requests READ_CALL_LOG with request code 2.
        assertRequested(Manifest.permission.READ_CALL_LOG, 2);
        storage.performClick();
        // Write and read go in one request, since a request made while another is pending is dropped.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The combined storage request uses request code 0.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        location.performClick();
        assertRequested(Manifest.permission.ACCESS_COARSE_LOCATION, 6);

        // Switching off asks for nothing; the granted camera asks for nothing either.
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        // Turning phone off, then camera off and on again while granted, must leave the last
        // recorded request unchanged.
        phone.performClick();
        camera.performClick();
        camera.performClick();
        // assertSame compares object identity, so it proves that no new request object was
        // recorded.
        assertSame(before, shadowOf(activity).getLastRequestedPermission());

        // After camera is denied, turning its switch off and on again requests CAMERA with request
        // code 5.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        camera.performClick();
        camera.performClick();
        assertRequested(Manifest.permission.CAMERA, 5);
    }

    /**
     * Only the latest request is checked, and it must ask for exactly one permission.
     */
    private void assertRequested(String permission, int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        assertEquals(requestCode, request.requestCode);
    }
}
