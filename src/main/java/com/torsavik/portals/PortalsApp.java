/*
 * Creates the app's three notification channels when the process starts and exposes the portal
 * address from manifest meta-data. Mail and weather channels use high importance with vibration
 * and badges; the steps channel uses low importance and no sound.
 */
package com.torsavik.portals;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class PortalsApp extends Application {

    public static final String CHANNEL_MAIL = "mail_new";
    public static final String CHANNEL_STEPS = "steps";
    public static final String CHANNEL_WEATHER = "weather_alerts";

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Without a NotificationManager no channel is created.
        if (nm == null) return;
        // Deletes any channel with id mail, which differs from CHANNEL_MAIL; failures are ignored.
        try { nm.deleteNotificationChannel("mail"); } catch (Exception ignored) {}
        NotificationChannel mail = new NotificationChannel(
                CHANNEL_MAIL,
                getString(R.string.channel_mail),
                NotificationManager.IMPORTANCE_HIGH
        );
        mail.setDescription(getString(R.string.channel_mail_desc));
        mail.enableVibration(true);
        mail.setShowBadge(true);
        // Creating a channel whose id already exists does not reset importance or sound the user
        // changed, so these settings take effect only on first creation.
        nm.createNotificationChannel(mail);
        NotificationChannel steps = new NotificationChannel(
                CHANNEL_STEPS,
                getString(R.string.channel_steps),
                NotificationManager.IMPORTANCE_LOW
        );
        steps.setDescription(getString(R.string.channel_steps_desc));
        // A null sound keeps step notifications silent.
        steps.setSound(null, null);
        nm.createNotificationChannel(steps);
        NotificationChannel weather = new NotificationChannel(
                CHANNEL_WEATHER,
                getString(R.string.channel_weather),
                NotificationManager.IMPORTANCE_HIGH
        );
        weather.setDescription(getString(R.string.channel_weather_desc));
        weather.enableVibration(true);
        weather.setShowBadge(true);
        nm.createNotificationChannel(weather);
    }

    /** The portal's address: the manifest setting portal_url. */
    public static String portalUrl(Context ctx) {
        // Reads portal_url from the application's manifest meta-data; NameNotFoundException is
        // rethrown unchecked as IllegalStateException.
        try {
            return ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("portal_url");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
