/*
 * Drives a service through the finish button from status 1 to 4. The first press sets status 2. A
 * press without an employee is refused. With an employee, a press sets status 3 and logs a GPS
 * position, and a further press opens the signature preview, whose Save writes and sends the PDF.
 * PdfEngine shadows PdfDocument: startPage gives the app a canvas over a white bitmap kept in a
 * static list, and writeTo packs those bitmaps into a small PDF. watchPrintScreen must run before
 * Save, because it clears that list and catches the print fragment that inkOnPage reads.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.gcacace.signaturepad.views.SignaturePad;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 13: finish button through status 2 and 3, signatures in the preview, Save writes the PDF
 * (which job 14 then sends).
 * Signatures are drawn for real (native graphics); Robolectric has no PDF engine, so PdfEngine
 * below stands in for the device's: each page is a white bitmap that the app draws on, written
 * as a PDF with the page as JPEG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CompletionTest.PdfEngine.class)
public class CompletionTest extends AppTestBase {

    /**
     * The static pages list outlives each document and each test; only watchPrintScreen clears it,
     * so the page index read by inkOnPage depends on that call.
     */
    @Implements(PdfDocument.class)
    public static class PdfEngine {
        static final List<Bitmap> pages = new ArrayList<>();

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // The bitmap has exactly the PageInfo's width and height, so the app's page
            // coordinates are pixel coordinates, which the offsets in inkOnPage rely on.
            Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            // A white background lets inkOnPage count any pixel whose red channel falls below 160
            // as ink.
            page.eraseColor(Color.WHITE);
            pages.add(page);
            // Page's constructor is not accessible from here, so it is called by reflection with a
            // canvas over the recorded bitmap; everything the app draws on the page lands in that
            // bitmap.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, new Canvas(page)), ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        /**
         * Nothing to do: the drawing already sits in the bitmap.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            // The file is built in memory first, so each object's byte offset is known for the
            // cross-reference table written at the end.
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            List<Integer> offsets = new ArrayList<>();
            pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
            StringBuilder kids = new StringBuilder();
            // Object numbers are fixed: 1 is the catalog, 2 the page tree, then three per page
            // starting at 3; with two pages the kids read "3 0 R 6 0 R ".
            for (int i = 0; i < pages.size(); i++) {
                kids.append(3 + 3 * i).append(" 0 R ");
            }
            object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
            object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
            for (int i = 0; i < pages.size(); i++) {
                Bitmap page = pages.get(i);
                // first is page i's object number; first+1 is its content stream and first+2 its
                // image, matching the order of the three object calls below.
                int w = page.getWidth(), h = page.getHeight(), first = 3 + 3 * i;
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // The page is stored as JPEG at quality 80, which the image object declares with
                // DCTDecode.
                page.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                // The content stream scales the unit-square image to w by h from the origin and
                // paints image /P, so the picture fills the page.
                byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /P Do Q").getBytes(StandardCharsets.US_ASCII);
                object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /P "
                        + (first + 2) + " 0 R >> >> /Contents " + (first + 1) + " 0 R >>", null);
                object(pdf, offsets, "<< /Length " + draw.length + " >>", draw);
                object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>", jpeg.toByteArray());
            }
            // startxref must point at the byte where the xref table begins, which is the current
            // size of the buffer.
            int xref = pdf.size();
            // Entry 0 is the free head, so the table and /Size count objects plus one; e.g. one
            // page gives 5 objects and /Size 6, and each entry is a ten-digit offset with
            // generation 00000.
            StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) {
                tail.append(String.format("%010d 00000 n \n", offset));
            }
            tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            pdf.write(tail.toString().getBytes(StandardCharsets.US_ASCII));
            pdf.writeTo(out);
        }

        /**
         * The object number is its position in offsets, so objects must be written in exactly the
         * order the numbering above assumes.
         */
        private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException {
            offsets.add(pdf.size());
            pdf.write((offsets.size() + " 0 obj\n" + dictionary + "\n").getBytes(StandardCharsets.US_ASCII));
            if (stream != null) {
                pdf.write("stream\n".getBytes(StandardCharsets.US_ASCII));
                pdf.write(stream);
                pdf.write("\nendstream\n".getBytes(StandardCharsets.US_ASCII));
            }
            pdf.write("endobj\n".getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * Nothing to release: the pages stay in the static list.
         */
        @Implementation
        protected void close() {
        }
    }

    /** The print screen that Save opens (it removes itself once the PDF is written). */
    private ServicesEditPrintFragment print;

    /**
     * Grants the location permission and sets a current GPS fix; the test later expects these
     * coordinates in the gps_data row written when the service is started.
     */
    private void allowPositionAt(double lat, double lon) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * Must run before Save: it empties the page list and catches the print fragment at view
     * creation, because that fragment removes itself once the PDF is written.
     */
    private void watchPrintScreen() {
        PdfEngine.pages.clear();
        activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f instanceof ServicesEditPrintFragment) {
                    print = (ServicesEditPrintFragment) f;
                }
            }
        }, false);
    }

    /** Opens the signature pad, draws a stroke with the finger and confirms it. */
    private void sign() {
        click(R.id.buttonSetSignature);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        SignaturePad pad = popup.getContentView().findViewById(R.id.signaturePad);
        // Five points make one stroke: DOWN on the first, MOVE in between, UP on the last, each
        // event 20 ms after the one before.
        float[][] stroke = {{20, 20}, {60, 80}, {120, 40}, {180, 90}, {240, 30}};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < stroke.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i, action, stroke[i][0], stroke[i][1], 0);
            pad.dispatchTouchEvent(event);
            event.recycle();
        }
        assertFalse(pad.isEmpty());
        // performClick returns true only if a click listener ran, so this also asserts that the
        // confirm button is wired.
        assertTrue(popup.getContentView().findViewById(R.id.buttonSignatureValid).performClick());
        idle();
        assertFalse(popup.isShowing());
    }

    /**
     * The idle lets the invalidated options menu be rebuilt before action_save's visibility is
     * read.
     */
    private boolean saveOffered() {
        idle();
        return ((Toolbar) activity.findViewById(R.id.tool_bar_main)).getMenu().findItem(R.id.action_save).isVisible();
    }

    /** Whether the PDF's first page shows ink (text or strokes) where the print screen has that view. */
    private boolean inkOnPage(int viewId) {
        View v = print.view.findViewById(viewId);
        Bitmap page = PdfEngine.pages.get(0);
        // createPDF draws the content at 295/118 on the page; these views are its direct children.
        for (int x = 295 + v.getLeft(); x < 295 + v.getRight(); x++) {
            for (int y = 118 + v.getTop(); y < 118 + v.getBottom(); y++) {
                if (Color.red(page.getPixel(x, y)) < 160) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void finishButtonThroughStatusSignaturesAndPdf() throws Exception {
        allowPositionAt(49.4521, 11.0767);
        login("chef", "geheim");
        click(R.id.btn_services);
        menu(R.id.action_add);
        ServicesEditFragment edit = (ServicesEditFragment) shown();
        String uid = edit.getArguments().getString("uid");
        // Finish presses are only made once the new record is locked and synced.
        waitFor("lock and sync", () -> edit.lRecordSynced);
        assertEquals("1", query("Select status from services where uid=?", uid));

        click(R.id.editServiceFinishButton);
        assertEquals("2", query("Select status from services where uid=?", uid));

        // Starting without an employee is refused.
        click(R.id.editServiceFinishButton);
        assertEquals("Bitte wählen Sie Mitarbeiter aus, bevor sie den Einsatz beginnen.", ShadowToast.getTextOfLatestToast());
        assertEquals("2", query("Select status from services where uid=?", uid));
        assertEquals(0, count("Select 1 from gps_data"));

        click(R.id.serviceEditPreviewEmployer);
        clickRow(R.id.ListView, rowWith(R.id.ListView, "name", "Max Monteur"));
        assertSame(edit, shown());
        assertEquals("Max Monteur", ((TextView) activity.findViewById(R.id.serviceEditPreviewEmployer)).getText().toString());

        // With an employee chosen, the press sets status 3, links employer cnr 2 and logs the
        // start with the position from allowPositionAt.
        click(R.id.editServiceFinishButton);
        assertEquals("3", query("Select status from services where uid=?", uid));
        assertEquals("2", query("Select group_concat(employercnr) from services_employers where serviceuid=?", uid));
        assertEquals("Einsatz wurde begonnen|49.4521|11.0767",
                query("Select name1||'|'||lat||'|'||long from gps_data where categoryuid=?", uid));

        // A further press opens the preview, where Save appears only after both signatures.
        click(R.id.editServiceFinishButton);
        assertTrue(shown() instanceof ServicesEditPreviewFragment);
        ServicesEditPreviewFragment preview = (ServicesEditPreviewFragment) shown();
        assertFalse(saveOffered());
        sign();
        assertNotNull(preview.signatureBitmap);
        assertFalse(saveOffered());
        sign();
        assertNotNull(preview.signatureBitmap2);
        assertTrue(saveOffered());

        watchPrintScreen();
        menu(R.id.action_save);
        assertEquals("Einsatz wurde abgeschlossen", ShadowToast.getTextOfLatestToast());
        // Save returns to the overview list, sets status 4 and links the PDF as a media entry of
        // type Einsatzbestätigung with priority 9.
        assertTrue(shown() instanceof ServicesOverviewListFragment);
        assertEquals("4", query("Select status from services where uid=?", uid));
        assertEquals("Einsatzbestätigung|9", query("Select m.type||'|'||m.priority from media_services m"
                + " join media_services_link l on l.fileuid=m.uid where l.serviceuid=?", uid));
        File pdf = new File(query("Select filepath from media_services where type='Einsatzbestätigung'"));
        assertTrue(pdf.getName().endsWith(".pdf"));
        // The file begins with the header written by PdfEngine.writeTo, so it went through the
        // shadow.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, StandardCharsets.US_ASCII));
        assertEquals(1, PdfEngine.pages.size());
        assertTrue("first signature on the PDF", inkOnPage(R.id.imageViewSignature));
        assertTrue("second signature on the PDF", inkOnPage(R.id.imageViewSignature2));
        assertEquals("Einsatz wurde begonnen,Einsatz wurde abgeschlossen",
                query("Select group_concat(name1) from (Select name1 from gps_data where categoryuid=? order by _id)", uid));

        // The completion is a save: the PDF and the closing position go to the server.
        String pdfUid = query("Select uid from media_services where type='Einsatzbestätigung'");
        // Sending is asynchronous: the wait ends once the PDF's media row and both GPS rows have
        // syncstate 1, after which the server must hold the same bytes.
        waitFor("PDF and positions sent", () -> "1".equals(query("Select syncstate from media_services where uid=?", pdfUid))
                && count("Select 1 from gps_data where syncstate=1") == 2);
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), server.mediaFile(pdfUid));
    }

    @Test
    public void notPresentAndRejectedStandForTheSecondSignature() throws Exception {
        login("chef", "geheim");
        openService("5001");
        click(R.id.editServiceFinishButton);
        // Two presses take this service to the preview, as the cast below requires.
        click(R.id.editServiceFinishButton);
        ServicesEditPreviewFragment preview = (ServicesEditPreviewFragment) shown();
        TextView reason = activity.findViewById(R.id.serviceEditSignatureNA);

        sign();
        // After the first signature, "not present" takes the second one's place: the reason is
        // shown and Save is offered.
        click(R.id.buttonSignatureNotPresent);
        assertEquals("Keine unterschriftberechtigte\nPerson anwesend", reason.getText().toString());
        assertEquals(View.VISIBLE, reason.getVisibility());
        assertTrue(saveOffered());

        // Signing again starts over: the first signature and the reason are dropped.
        click(R.id.buttonSetSignature);
        // Starting a new signature clears the first bitmap and hides the reason, so Save is
        // withdrawn.
        assertNull(preview.signatureBitmap);
        assertEquals(View.GONE, reason.getVisibility());
        assertFalse(saveOffered());

        sign();
        click(R.id.buttonSignatureRejected);
        assertEquals("Unterschrift\nverweigert", reason.getText().toString());
        watchPrintScreen();
        menu(R.id.action_save);

        assertEquals("4", query("Select status from services where cnr='5001'"));
        File pdf = new File(query("Select filepath from media_services where type='Einsatzbestätigung'"));
        // The file name carries the job, the customer and the service number 5001.
        assertTrue(pdf.getName(), pdf.getName().startsWith("Arbeitseinsatz_Heizungswartung_Müller_5001_"));
        assertTrue(pdf.isFile());
        assertTrue(inkOnPage(R.id.imageViewSignature));
        // The second signature's area stays blank, while the reason text is printed on the page.
        assertFalse(inkOnPage(R.id.imageViewSignature2));
        assertTrue("reason on the PDF", inkOnPage(R.id.serviceEditSignatureNA));
    }
}
