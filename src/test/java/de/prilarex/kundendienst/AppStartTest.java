/*
 * Starts MainActivity through Robolectric as a launcher would and checks what the start leaves
 * behind: the application class, the toolbar title, the login fragment, the base data service
 * request, the stored licence, the VBDB database, the permission prompt, the broadcast receivers
 * and one running background task. It then renders the window into a PNG file.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Job 1: the app's start, as the launcher does it; leaves a picture in target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startShowsLoginScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper during setup, so the checks below see its
        // results.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals("Arbeitseinsätze", ((Toolbar) activity.findViewById(R.id.tool_bar_main)).getTitle().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_frame) instanceof MainActivityLoginFragment);
        // Returns the earliest service start request not yet taken, which here has to be
        // ServiceGetBaseData.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceGetBaseData.class.getName(), service.getComponent().getClassName());
        assertEquals("DEMO-LIZENZ", new Tools().getSettings("license", activity));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertTrue(activity.getDatabasePath("VBDB").isFile());
        // Nothing is granted yet: all four permissions are asked for in the one prompt.
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(5, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver() instanceof MyApplication.MyBroadcastReceiver).count());
        // Exactly one task is still running on the application's executor when the checks run.
        assertEquals(1, ((java.util.concurrent.ThreadPoolExecutor) ((MyApplication) RuntimeEnvironment.getApplication()).getExecutor()).getActiveCount());

        View decor = activity.getWindow().getDecorView();
        // Measure and layout with exact 480x800 specs give every view its size before draw is
        // called.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target folder must exist or the test
        // fails here.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
