package de.prilarex.kundendienst;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Path;

import cloudstub.CloudServer;

/** Job 15: the push poll (MyApplication's executor calls Sync.getPushMessages every 60 s). */
public class PushMessageTest extends AppTestBase {

    /** One run of the poll loop's body. */
    private void poll() throws Exception {
        new Sync().getPushMessages(RuntimeEnvironment.getApplication());
    }

    @Test
    public void serverMessageBecomesNotificationOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        // A wrong licence password: the server refuses, nothing is shown.
        enterLicence(LICENSE, "falsch");
        poll();
        assertEquals(0, notifications.size());
        assertEquals("", new Tools().getSettings("get_getpushmessage_lastsync", app));

        enterLicence(LICENSE, LICENSE_PASSWORD);
        poll();
        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Willkommen", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Für Sie liegen neue Einsätze in der Cloud bereit.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("cloud", n.getChannelId());
        assertEquals("Cloud-Nachrichten", manager.getNotificationChannel("cloud").getName().toString());
        assertTrue(new Tools().getSettings("get_getpushmessage_lastsync", app).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // The user dismisses it; the next poll brings nothing new, even from a server that
        // restarted and remembers no device: the poll sends the time of its last delivery.
        manager.cancelAll();
        poll();
        assertEquals(0, notifications.size());
        int port = server.port();
        server.stop();
        server = CloudServer.start(port, Path.of("stubs/cloud-data.xml"));
        poll();
        assertEquals(0, notifications.size());
    }
}
