/*
 * Exercises the media list on a service's edit screen: photos taken through the camera intent, a
 * server photo downloaded on first tap, files opened in a viewer, and rows removed in the list's
 * selection mode. Camera and viewer intents are read from the shadow activity's queues, so
 * forgetStarted empties those queues before each step whose intent is checked. fileOf maps the
 * provider's content Uri back to a file on external storage, which lets the test write the camera
 * picture itself and compare paths. Database rows are checked through the count and query helpers,
 * with no file contents involved except the downloaded one.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;


import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** Job 12: photos and media of a service (camera, list, download, viewer, deletion). */
public class MediaTest extends AppTestBase {

    /**
     * This is the authority that every Uri given to the camera or the viewer must carry; fileOf
     * fails the test on any other.
     */
    private static final String PROVIDER = "de.prilarex.kundendienst.provider";

    /** The file that the provider's content Uri names (paths in res/xml/provider_paths.xml). */
    private File fileOf(Uri uri) {
        assertEquals(PROVIDER, uri.getAuthority());
        assertEquals("prilarex_documents", uri.getPathSegments().get(0));
        // The path after the shared segment is appended to Documents/Prilarex on external storage,
        // so a Uri path of /prilarex_documents/a.jpg names the file Documents/Prilarex/a.jpg.
        return new File(Environment.getExternalStorageDirectory(), "Documents/Prilarex/" + uri.getPath().substring("/prilarex_documents/".length()));
    }

    private ListView mediaList() {
        return activity.findViewById(R.id.editServiceListViewMedia);
    }

    private String mediaName(int row) {
        return rowText(mediaList(), row, "name");
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Forgets the activities started so far (such as permission requests). */
    private void forgetStarted() {
        // The loop body is empty on purpose: the condition itself takes one intent per pass and
        // repeats until both the plain queue and the for-result queue report nothing.
        while (nextStarted() != null || shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
    }

    /** A finger held on the row until the long press fires, as AbsListView sees it. */
    private void longPress(ListView list, int row) {
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible position; with the list at its top, row 1 is child 1.
        View child = list.getChildAt(row - list.getFirstVisiblePosition());
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The clock is advanced 200 ms past the system long-press timeout, which lets the
        // long-press check queued by ACTION_DOWN run before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // ACTION_UP keeps the same down time, so the list treats it as the end of the same
        // gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void photoListedServerPhotoDownloadedAndOpenedMediaDeleted() throws Exception {
        // Storage permissions are granted up front so the photo and download steps run without a
        // permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login("chef", "geheim");
        ServicesEditFragment edit = openService("5001");
        // Service 5001 starts with a single media row, the server photo, which is not yet on the
        // device.
        assertEquals(1, mediaList().getCount());
        assertEquals("Anlagenfoto", mediaName(0));

        // The camera is left without a picture: nothing is listed.
        forgetStarted();
        click(R.id.serviceEditAddPhoto);
        ShadowActivity.IntentForResult cancelled = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cancelled.intent.getAction());
        // A cancelled result must leave both the list and media_services unchanged, even though a
        // file was already created for the camera.
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, mediaList().getCount());
        assertEquals(0, count("Select 1 from media_services"));

        // The camera writes a 8000x6000 picture to the app's file and returns OK.
        forgetStarted();
        click(R.id.serviceEditAddPhoto);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The queues are cleared again so that the later nextStarted calls return only the viewer
        // intents.
        forgetStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = fileOf(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The app creates the target file before starting the camera, and the test writes the
        // picture into that same file.
        assertTrue("the app creates the file for the camera", photo.isFile());
        Bitmap picture = Bitmap.createBitmap(8000, 6000, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            assertTrue(picture.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();

        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), size);
        // The stored photo is reduced with its 4:3 ratio kept: 8000 x 6000 becomes 1650 wide and
        // 1650 × 6000 / 8000 = 1237.5, rounded to 1238 high.
        assertEquals(1650, size.outWidth);
        assertEquals(1238, size.outHeight);
        assertEquals(2, mediaList().getCount());
        assertEquals("Kameraaufnahme zu Müller & Söhne GmbH", mediaName(1));
        // The new row is of type Bild with priority 1 and syncstate 0, which marks it as not yet
        // sent, and it stores the camera file's name.
        assertEquals("Bild|1|0|" + photo.getName(), query("Select type||'|'||priority||'|'||syncstate||'|'||filename from media_services where filepath=?", photo.getPath()));

        // The photo on the device opens in a viewer.
        forgetStarted();
        clickRow(R.id.editServiceListViewMedia, 1);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(photo, fileOf(view.getData()));
        assertEquals("image/jpeg", view.getType());
        // The read grant lets the viewer app open the provider's content Uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The server's photo is not on the device: the tap downloads it, the next tap opens it.
        forgetStarted();
        clickRow(R.id.editServiceListViewMedia, 0);
        // On the first tap the file is missing, so no viewer starts; the photo is only downloaded,
        // and a toast reports it.
        assertNull(nextStarted());
        assertEquals("Erfolgreich heruntergeladen.\nBereit zum Öffnen.", ShadowToast.getTextOfLatestToast());
        // After the download the server photo's row has syncstate 2 and a filepath, which is
        // located by the query and compared byte for byte with the server copy.
        File download = new File(query("Select filepath from media_services where uid='f-0001' and syncstate=2"));
        assertArrayEquals(server.mediaFile("f-0001"), Files.readAllBytes(download.toPath()));
        clickRow(R.id.editServiceListViewMedia, 0);
        view = nextStarted();
        assertEquals(download, fileOf(view.getData()));
        // The MIME type follows the downloaded file, which is a PNG, not the JPEG of the camera
        // photo.
        assertEquals("image/png", view.getType());

        // Long press starts the deletion mode; both rows are marked, only the unsent photo goes.
        ListView media = mediaList();
        // A long press on row 1 starts the action mode, and that sets edit.actionModeGlob.
        longPress(media, 1);
        assertNotNull("action mode", edit.actionModeGlob);
        // In selection mode an item click toggles the row's check instead of opening it, so row 0
        // joins row 1 and two rows are checked.
        media.performItemClick(media.getChildAt(0), 0, media.getItemIdAtPosition(0));
        assertEquals(2, media.getCheckedItemCount());
        assertTrue(edit.actionModeGlob.getMenu().performIdentifierAction(R.id.action_delete, 0));
        idle();
        assertEquals(1, mediaList().getCount());
        assertEquals("Anlagenfoto", mediaName(0));
        // After the delete only the server photo f-0001 is left in the table; the unsent camera
        // photo's row is gone.
        assertEquals("f-0001", query("Select group_concat(uid) from media_services"));
    }
}
