/*
 * Tests location delivery. After a granted request under code 71, a simulated GPS fix reaches the
 * page through md_portals_on_location. A refused permission or disabled providers reach it through
 * md_portals_on_location_error, as "denied" or "off".
 */
package com.torsavik.portals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationTest extends AppCase {

    @Test
    public void grantedFixReachesThePage() {
        launch(null);
        // GPS is switched on here; the second test shows that with every provider off the page
        // gets "off" instead.
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bridge.requestLocation();
        idle();
        // 71 is the code MainActivity answers with the location permission checks.
        assertEquals(71, shadowOf(activity).getLastRequestedPermission().requestCode);
        PortalsHost.answerPermission(activity, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.91);
        fix.setLongitude(10.75);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        // Only the prefix is compared, so the fields after lng are not checked.
        assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains(
                "md_portals_on_location({\"lat\":59.91,\"lng\":10.75,"));
    }

    @Test
    public void refusedOrOffLocationGivesTheError() {
        launch(null);
        bridge.requestLocation();
        idle();
        PortalsHost.answerPermission(activity, false);
        idle();
        assertEquals("window.md_portals_on_location_error && window.md_portals_on_location_error(\"denied\")",
                web.getLastEvaluatedJavascript());

        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With coarse location granted outright and both providers off, the second request ends in
        // "off" rather than "denied".
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge.requestLocation();
        idle();
        assertTrue(web.getLastEvaluatedJavascript().endsWith("md_portals_on_location_error(\"off\")"));
    }
}
