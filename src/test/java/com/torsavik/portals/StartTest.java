/*
 * Checks what happens on launch and through the bridge. The three notification channels exist, the
 * portal URL loads, and the bridge reports native. The busy view follows page loading. An open
 * extra is appended to the portal URL as a query, both on launch and on a new intent. The bridge's
 * ringer answers track AudioManager.
 */
package com.torsavik.portals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import org.junit.Test;

public class StartTest extends AppCase {

    @Test
    public void opensThePortalWithTheBridgeAndTheChannels() {
        launch(null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.channel_mail),
                nm.getNotificationChannel(PortalsApp.CHANNEL_MAIL).getName());
        assertNotNull(nm.getNotificationChannel(PortalsApp.CHANNEL_STEPS));
        assertNotNull(nm.getNotificationChannel(PortalsApp.CHANNEL_WEATHER));
        assertEquals(PORTAL, web.getLastLoadedUrl());
        assertTrue(bridge.isNative());

        View busy = activity.findViewById(R.id.busy);
        // The client's callbacks are called directly, as the page engine would call them when a
        // load starts and finishes.
        web.getWebViewClient().onPageStarted(webView, PORTAL, null);
        assertEquals(View.VISIBLE, busy.getVisibility());
        web.getWebViewClient().onPageFinished(webView, PORTAL);
        assertEquals(View.GONE, busy.getVisibility());
    }

    @Test
    public void openExtraLoadsThatSection() {
        launch(new Intent().putExtra("open", "steps"));
        assertEquals(PORTAL + "?open=steps", web.getLastLoadedUrl());
        // A new intent to the running activity reloads with its own section, replacing the first
        // one.
        controller.newIntent(new Intent().putExtra("open", "mail"));
        assertEquals(PORTAL + "?open=mail", web.getLastLoadedUrl());
    }

    @Test
    public void ringerStateReachesThePage() {
        launch(null);
        AudioManager am = app.getSystemService(AudioManager.class);
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(bridge.isRingerMuted());
        assertEquals("silent", bridge.getRingerMode());
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        // A normal ringer with the notification volume at 0 still counts as muted; at volume 5 it
        // does not.
        assertTrue(bridge.isRingerMuted());
        assertEquals("normal", bridge.getRingerMode());
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        assertEquals(5, bridge.notificationVolume());
        assertEquals(false, bridge.isRingerMuted());
    }
}
