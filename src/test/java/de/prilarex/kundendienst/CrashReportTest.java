/*
 * Checks crash reporting from the uncaught exception to the mail intent. An exception on a plain
 * thread reaches ACRA, which is installed as the default uncaught exception handler; ACRA shows a
 * notification with two actions and then calls System.exit. During the crash the test swaps in a
 * security manager that records the exit and refuses it, so the JVM keeps running, and it restores
 * the previous one afterwards. Opening the activity behind the first action removes the
 * notification and starts a send intent to the mail app that installMailApp registers, with the
 * report file attached.
 */
package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.acra.ACRA;
import org.acra.receiver.NotificationActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 19: an uncaught crash is caught by ACRA (set up in MyApplication.attachBaseContext), which shows its
 * notification; its Send button hands the report to a mail app.
 */
public class CrashReportTest extends AppTestBase {

    private static final ComponentName MAIL_APP = new ComponentName("de.example.mail", "de.example.mail.Compose");

    /** A mail app on the device, as the host for the report. */
    private void installMailApp() throws Exception {
        // Registers one activity with filters for SENDTO with mailto and for SEND_MULTIPLE with
        // any type, so intents of both kinds resolve to it.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(MAIL_APP);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        packages.addIntentFilterForActivity(MAIL_APP, sendTo);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        packages.addIntentFilterForActivity(MAIL_APP, send);
    }

    @Test
    public void crashShowsNotificationAndSendHandsReportToMail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installMailApp();
        // Unless ACRA is set up and is the default handler, the worker's exception would never
        // reach it.
        assertTrue(ACRA.INSTANCE.isInitialised());
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());

        // ACRA ends the crashed process with System.exit(10); on the host that would end the test JVM, so
        // the exit is caught here and stands for the process ending.
        List<Integer> exits = new ArrayList<>();
        // The previous manager is kept so the finally block restores it even when join or the
        // crash handling throws.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // The empty permission checks allow everything else, so only the exit is intercepted.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) {
                exits.add(status);
                // Throwing here stops System.exit; the status is recorded first, so it can be
                // checked afterwards.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The worker's exception goes to the default handler; join waits up to 60 s for the
            // handling, including the exit attempt, to finish.
            Thread worker = new Thread(() -> { throw new IllegalStateException("Absturz im Test"); }, "worker");
            worker.start();
            worker.join(60000);
        } finally {
            System.setSecurityManager(previous);
        }
        // Exactly one exit attempt, with status 10.
        assertEquals(List.of(10), exits);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Nordwerk Arbeitseinsätze", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Die App wurde unerwartet beendet.\nMöchten Sie den Fehler an die Entwickler senden?",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Fehler", manager.getNotificationChannel(n.getChannelId()).getName().toString());
        assertEquals("Senden", n.actions[0].title.toString());
        assertEquals("Verwerfen", n.actions[1].title.toString());
        // There is no contentIntent, so only the two action buttons do anything.
        assertNull(n.contentIntent);

        // Send: Android starts the activity behind the button.
        Intent send = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // Building NotificationActivity with the saved intent runs what a tap on Send would start.
        assertEquals(NotificationActivity.class.getName(), send.getComponent().getClassName());
        Robolectric.buildActivity(NotificationActivity.class, send).setup();
        idle();
        // After Send, no notification is left.
        assertEquals(0, shadowOf(manager).size());

        Intent mail;
        // Permission-request intents are skipped, so the loop returns the first other started
        // activity, or null.
        do {
            mail = shadowOf(app).getNextStartedActivity();
        } while (mail != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(mail.getAction()));
        assertNotNull("mail app started", mail);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The intent is addressed to the registered mail app's package itself.
        assertEquals(MAIL_APP.getPackageName(), mail.getPackage());
        assertArrayEquals(new String[]{"crashreports@mailhost.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bugreport: MLKD", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body names the licence held when the app was started (attachBaseContext), before Settings.
        assertEquals("Lizenz: DEMO-LIZENZ\nErläuterungen des Anwenders:\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The report goes along as the file Crash.txt, with the crash's stack trace.
        List<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly one attachment; its file, Crash.txt in the cache directory, holds the crash's
        // exception and message.
        assertEquals(1, attachments.size());
        assertTrue(attachments.get(0).toString(), attachments.get(0).toString().endsWith("Crash.txt"));
        String report = new String(Files.readAllBytes(new File(app.getCacheDir(), "Crash.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("java.lang.IllegalStateException: Absturz im Test"));
    }
}
