package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** Job 16: menu action_get_update (offered by the server) and action_force_update. */
public class AppUpdateTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private Menu optionsMenu() {
        activity.invalidateOptionsMenu();
        idle();
        return ((Toolbar) activity.findViewById(R.id.tool_bar_main)).getMenu();
    }

    /** The next activity the app started, leaving out the permission prompts. */
    private Intent startedActivity() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** Runs the download the menu item started, then the 5 s until the installer is started. */
    private Intent downloadThenInstaller(int itemId) throws Exception {
        File apk = new File(app.getFilesDir(), "updates/vb_einsaetze.apk");
        apk.delete();
        ProgressBar bar = activity.findViewById(R.id.mainActivityProgressBar);
        // The bar is shown before the download starts and hidden when it ends (on the main looper).
        shadowOf(activity).clickMenuItem(itemId);
        assertEquals(View.VISIBLE, bar.getVisibility());
        waitFor("download", () -> bar.getVisibility() == View.GONE);
        assertEquals(100, bar.getProgress());
        byte[] expected = Files.readAllBytes(Path.of("stubs/apk/vb_einsaetze.apk"));
        assertArrayEquals(expected, Files.readAllBytes(apk.toPath()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(startedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent install = startedActivity();
        assertNotNull("installer started", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://de.prilarex.kundendienst.provider/updates/vb_einsaetze.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return install;
    }

    @Test
    public void updateDownloadedThenInstallerStarted() throws Exception {
        // No update known yet: only the forced update is offered.
        assertFalse(optionsMenu().findItem(R.id.action_get_update).isVisible());
        assertTrue(optionsMenu().findItem(R.id.action_force_update).isVisible());
        downloadThenInstaller(R.id.action_force_update);

        // The server offers 4.25.01.01 (newer than 4.24.09.08) with the base data.
        runStartedBaseDataService();
        assertTrue(optionsMenu().findItem(R.id.action_get_update).isVisible());
        // The offer stays when the login screen is built again.
        activity.mainRefresh();
        idle();
        assertTrue(optionsMenu().findItem(R.id.action_get_update).isVisible());
        downloadThenInstaller(R.id.action_get_update);
    }
}
