/*
 * A background job that polls one portal endpoint and posts a notification for each new item. A
 * subclass fixes the path, the JSON list key, the channel, icon, title and "open" tag, and formats
 * items through text. schedule registers a periodic JobScheduler job. onStartJob runs sync on its
 * own thread and reports the job finished afterwards. sync sends the WebView's cookies, reads
 * {listKey: [...]}, notifies each item whose id exceeds the id saved under "last_" + open in
 * md_portals_sync, then saves the highest id seen.
 */
package com.torsavik.portals;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The periodic portal sync that MailSyncWorker and WeatherAlertSyncWorker share: fetches a list
 * from the portal with the WebView's cookies and notifies each item newer than the last one notified.
 */
public abstract class PortalSyncWorker extends JobService {

    private final String path;
    private final String listKey;
    private final String channel;
    private final int smallIcon;
    private final int title;
    /**
     * This value is the "open" extra, the notification tag, the prefs key suffix and part of the
     * thread name, so each subclass needs its own.
     */
    private final String open;

    PortalSyncWorker(String path, String listKey, String channel, int smallIcon, int title, String open) {
        this.path = path;
        this.listKey = listKey;
        this.channel = channel;
        this.smallIcon = smallIcon;
        this.title = title;
        this.open = open;
    }

    /** Schedules the worker every 15 minutes on any network; a pending job is left as it is. */
    static void schedule(Context ctx, Class<? extends PortalSyncWorker> worker, int jobId) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // A job already pending under jobId is kept, so repeated calls do not reset its period.
        if (js == null || js.getPendingJob(jobId) != null) return;
        js.schedule(new JobInfo.Builder(jobId, new ComponentName(ctx, worker))
                .setPeriodic(15 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /** The notification text for one item of the list. */
    abstract String text(JSONObject item);

    @Override
    public boolean onStartJob(JobParameters params) {
        // The network call must not run on the main thread, where onStartJob is called. Returning
        // true keeps the job open until jobFinished.
        new Thread(() -> {
            sync();
            // false requests no retry, because the periodic schedule brings the next run anyway.
            jobFinished(params, false);
        }, "md-" + open + "-sync").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks JobScheduler to reschedule a job stopped before it finished.
        return true;
    }

    private void sync() {
        SharedPreferences prefs = getSharedPreferences("md_portals_sync", MODE_PRIVATE);
        String portal = PortalsApp.portalUrl(this);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(portal + path).openConnection();
            // Reuses whatever cookies the WebView holds for the portal, so the request carries the
            // page's session.
            String cookie = CookieManager.getInstance().getCookie(portal);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            // Any status other than 200 ends the run without saving, so the items are tried again
            // next time.
            if (conn.getResponseCode() != 200) return;
            JSONArray items;
            try (InputStream in = conn.getInputStream()) {
                items = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONArray(listKey);
            }
            // The default 0 before the first run means every item with a positive id is notified
            // then.
            long last = prefs.getLong("last_" + open, 0);
            long newest = last;
            NotificationManager nm = getSystemService(NotificationManager.class);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                long id = item.getLong("id");
                // For example, with saved last 41 and ids 40, 42 and 45, the loop notifies 42 and
                // 45 and saves 45. List order does not matter because newest takes the max.
                if (id <= last) continue;
                Intent intent = new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("open", open);
                PendingIntent pi = PendingIntent.getActivity(this, (int) id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The open tag plus the id gives each item its own notification; a repeated id
                // replaces the earlier one.
                nm.notify(open, (int) id, new NotificationCompat.Builder(this, channel)
                        .setSmallIcon(smallIcon)
                        .setContentTitle(getString(title))
                        .setContentText(text(item))
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build());
                newest = Math.max(newest, id);
            }
            // Written only after every item is handled. apply saves in the background.
            prefs.edit().putLong("last_" + open, newest).apply();
        } catch (Exception ignored) {
            // No network or a bad answer: nothing is posted and the saved id stays.
        }
    }
}
