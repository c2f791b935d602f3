/*
 * Runs the sync jobs against a stub portal started on port 8077 before each test and stopped after
 * it, which frees the port for the next test. Messages and alerts are posted to the stub over
 * HTTP. The jobs are then run and their worker threads awaited through PortalsHost, and the
 * notifications on the mail and weather channels are inspected.
 */
package com.torsavik.portals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import portal.PortalStub;

public class SyncTest extends AppCase {

    private PortalStub portal;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalStub(8077);
        launch(null);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @Test
    public void onWebReadySchedulesBothJobsOnce() {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        // Clearing first makes the check depend only on what onWebReady schedules.
        js.cancelAll();
        bridge.onWebReady();
        JobInfo mail = js.getPendingJob(MailSyncWorker.JOB_ID);
        assertNotNull(mail);
        assertNotNull(js.getPendingJob(WeatherAlertSyncWorker.JOB_ID));
        bridge.onWebReady();
        // assertSame shows the second call left the first mail job in place instead of scheduling
        // a new one.
        assertSame(mail, js.getPendingJob(MailSyncWorker.JOB_ID));
    }

    @Test
    public void mailJobNotifiesEachNewMessageOnce() throws Exception {
        post("api/mail", "{\"from\":\"Ann\",\"subject\":\"Invoice\"}");
        post("api/mail", "{\"from\":\"Bo\",\"subject\":\"Lunch\"}");
        PortalsHost.runJobs(app);
        PortalsHost.awaitApp();
        // With no cookie the stub answers the list request with 401, and no mail is notified.
        assertEquals(0, posted(PortalsApp.CHANNEL_MAIL).size());

        // Any Cookie header passes the stub's check, so the next run receives both messages.
        CookieManager.getInstance().setCookie(PORTAL, "session=1");
        PortalsHost.runJobs(app);
        PortalsHost.awaitApp();
        List<Notification> mail = posted(PortalsApp.CHANNEL_MAIL);
        assertEquals(2, mail.size());
        assertEquals(app.getString(R.string.mail_notify_title),
                mail.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is the sender, a colon, then the subject.
        assertEquals("Ann: Invoice", mail.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        PortalsHost.runJobs(app);
        PortalsHost.awaitApp();
        // A third run over the same two messages leaves the posted list unchanged.
        assertEquals(mail, posted(PortalsApp.CHANNEL_MAIL));
    }

    @Test
    public void weatherJobNotifiesTheAlert() throws Exception {
        post("api/weather/alerts", "{\"event\":\"Storm\",\"headline\":\"Gale warning until 18:00\"}");
        CookieManager.getInstance().setCookie(PORTAL, "session=1");
        PortalsHost.runJobs(app);
        PortalsHost.awaitApp();
        List<Notification> alerts = posted(PortalsApp.CHANNEL_WEATHER);
        assertEquals(1, alerts.size());
        assertEquals("Gale warning until 18:00",
                alerts.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Weather alerts are expected to carry their own small icon.
        assertEquals(R.drawable.ic_weather_notify, alerts.get(0).getSmallIcon().getResId());
    }

    private List<Notification> posted(String channel) {
        // Keeps only the notifications still posted on the given channel, in the order the shadow
        // lists them.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> channel.equals(n.getChannelId())).collect(Collectors.toList());
    }

    private static void post(String path, String json) throws Exception {
        // Paths have no leading slash and are appended to PORTAL as they are.
        HttpURLConnection c = (HttpURLConnection) new URL(PORTAL + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The stub answers 201 when it stores an object; any other status fails the test here.
        assertEquals(201, c.getResponseCode());
    }
}
