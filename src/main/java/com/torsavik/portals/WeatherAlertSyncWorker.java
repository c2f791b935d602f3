/*
 * Configures the shared portal sync for weather alerts, with the endpoint, the "alerts" list key,
 * the weather channel and icon, and each alert's headline as text.
 */
package com.torsavik.portals;

import android.content.Context;

import org.json.JSONObject;

/** Notifies the portal's weather alerts: GET api/weather/alerts. */
public class WeatherAlertSyncWorker extends PortalSyncWorker {

    /**
     * This id must differ from MailSyncWorker.JOB_ID, because schedule skips any id that already
     * has a pending job.
     */
    static final int JOB_ID = 7102;

    public WeatherAlertSyncWorker() {
        super("api/weather/alerts", "alerts", PortalsApp.CHANNEL_WEATHER,
                R.drawable.ic_weather_notify, R.string.weather_notify_title, "weather");
    }

    public static void schedule(Context ctx) {
        schedule(ctx, WeatherAlertSyncWorker.class, JOB_ID);
    }

    @Override
    String text(JSONObject alert) {
        return alert.optString("headline");
    }
}
