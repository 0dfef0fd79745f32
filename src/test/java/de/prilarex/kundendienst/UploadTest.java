/*
 * Checks that photos and position rows recorded on the device reach the stub server and are then
 * marked synced. Photos are taken through takePhoto, which answers the camera intent by writing a
 * JPEG to the file the app named. They are sent either by the cloud icon, whose media and GPS
 * tasks cloudSync waits on, or by saving the service. syncstate is 0 until the server accepts a
 * row and 1 afterwards, and a wrong licence password leaves it at 0 so the next sync tries again.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Job 14: media files and gps_data rows sent to the server (cloud icon, saves) and marked synced. */
public class UploadTest extends AppTestBase {

    /** The camera writes a JPEG to the file the app gave and returns OK; gives the media uid. */
    private String takePhoto(int color) throws Exception {
        // Photo files are named by the second.
        waitForClockPast(query("Select datetime('now','localtime')"));
        // The add-photo click may start other activities first, so the loop skips them until the
        // image-capture intent appears.
        click(R.id.serviceEditAddPhoto);
        ShadowActivity.IntentForResult camera;
        do {
            camera = shadowOf(activity).getNextStartedActivityForResult();
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction()));
        // The output URI's path after "/prilarex_documents/" maps to a file under
        // Documents/Prilarex in external storage.
        Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(Environment.getExternalStorageDirectory(), "Documents/Prilarex/" + uri.getPath().substring("/prilarex_documents/".length()));
        // A 1200×900 image filled with a single colour is compressed as JPEG at quality 90; each
        // test uses a different colour.
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // OK comes with an empty intent, because the photo is already in the file the app
        // supplied.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();
        // The media row is found by the file path the camera wrote to.
        return query("Select uid from media_services where filepath=?", file.getPath());
    }

    /** The Back key until the main screen shows. */
    private void backToMainScreen() {
        // At most five presses, then it asserts that the main screen is showing.
        for (int i = 0; i < 5 && !(shown() instanceof MainActivityFragment); i++) {
            activity.onBackPressed();
            idle();
        }
        assertTrue(shown() instanceof MainActivityFragment);
    }

    private boolean cloudOffered() {
        idle();
        return ((Toolbar) activity.findViewById(R.id.tool_bar_main)).getMenu().findItem(R.id.action_cloud_sync).isVisible();
    }

    /** Settings lead back to the login screen; the user logs in again. */
    private void setLicencePassword(String password) {
        enterLicence(LICENSE, password);
        assertTrue(shown() instanceof MainActivityLoginFragment);
        login("chef", "geheim");
        assertTrue(shown() instanceof MainActivityFragment);
    }

    /** Presses the cloud icon and waits until its media and GPS tasks have finished. */
    private void cloudSync() {
        // The cloud icon must be offered before it is pressed.
        assertTrue(cloudOffered());
        menu(R.id.action_cloud_sync);
        // Both tasks must have reached FINISHED, not merely have started.
        waitFor("media and GPS sync", () -> activity.taskSyncServicesMedia.getStatus() == AsyncTask.Status.FINISHED
                && activity.taskSyncGPS.getStatus() == AsyncTask.Status.FINISHED);
    }

    private byte[] fileOf(String mediaUid) throws Exception {
        // Reads the file at the path stored in the media row, for a byte-for-byte comparison with
        // the server's copy.
        return Files.readAllBytes(Path.of(query("Select filepath from media_services where uid=?", mediaUid)));
    }

    private Map<String, String> serverRecord(String kind, String uid) {
        return server.records(kind).stream().filter(r -> uid.equals(r.get("uid"))).findFirst().orElse(null);
    }

    @Test
    public void cloudIconAndSavesSendMediaAndGps() throws Exception {
        // Granting fine location and setting a last known GPS fix make the logged position
        // 48.1372, 11.5756.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.1372);
        here.setLongitude(11.5756);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        login("chef", "geheim");

        // A photo left without saving waits on the device until the cloud icon is pressed.
        openService("5001");
        String first = takePhoto(Color.RED);
        backToMainScreen();
        // Leaving without saving sends nothing: syncstate stays 0 and the server has no media
        // record.
        assertEquals("0", query("Select syncstate from media_services where uid=?", first));
        assertNull(serverRecord("media", first));
        cloudSync();
        assertEquals("1", query("Select syncstate from media_services where uid=?", first));
        // The server holds exactly the bytes of the local file.
        assertArrayEquals(fileOf(first), server.mediaFile(first));
        assertEquals("Bild", serverRecord("media", first).get("type"));
        // The media name is built from the service's customer.
        assertEquals("Kameraaufnahme zu Müller & Söhne GmbH", serverRecord("media", first).get("name"));

        // Starting the service saves it, logs the position and sends it.
        openService("5001");
        click(R.id.editServiceFinishButton);
        // Starting the service logs a gps_data row named "Einsatz wurde begonnen", which is then
        // sent in the background, hence the wait.
        String gps = query("Select uid from gps_data where name1='Einsatz wurde begonnen'");
        waitFor("position sent", () -> "1".equals(query("Select syncstate from gps_data where uid=?", gps)));
        Map<String, String> position = serverRecord("gps", gps);
        // The position refers to the service's uid and carries the logged-in user's id.
        assertEquals("7f1c2a10-0000-4000-8000-000000000001", position.get("categoryuid"));
        assertEquals("48.1372", position.get("lat"));
        assertEquals("11.5756", position.get("long"));
        assertEquals("1", position.get("userid"));

        // Saving the service sends the photo taken since.
        String second = takePhoto(Color.GREEN);
        // Saving returns to the services list and sends the second photo.
        menu(R.id.action_save);
        assertTrue(shown() instanceof ServicesOverviewListFragment);
        waitFor("second photo sent", () -> "1".equals(query("Select syncstate from media_services where uid=?", second)));
        assertArrayEquals(fileOf(second), server.mediaFile(second));
        // Both photos are now marked synced.
        assertEquals(2, count("Select 1 from media_services where syncstate=1"));
    }

    @Test
    public void refusedUploadIsRepeatedOnTheNextSync() throws Exception {
        login("chef", "geheim");
        openService("5001");
        String photo = takePhoto(Color.BLUE);
        backToMainScreen();

        // A mistyped licence password: the server refuses, the photo stays marked as unsent.
        setLicencePassword("falsch");
        cloudSync();
        // The refused upload leaves syncstate at 0 and no file on the server, so the photo is
        // offered again on the next sync.
        assertEquals("0", query("Select syncstate from media_services where uid=?", photo));
        assertNull(server.mediaFile(photo));

        setLicencePassword(LICENSE_PASSWORD);
        // With the correct password, the same photo is sent and marked synced.
        cloudSync();
        assertEquals("1", query("Select syncstate from media_services where uid=?", photo));
        assertArrayEquals(fileOf(photo), server.mediaFile(photo));
    }
}
