/*
 * Tests NFC through the bridge. With hardware present and NFC on, listening puts the adapter in
 * reader mode. A discovered tag then reaches md_portals_on_nfc as uid, techs and mode, and
 * stopping leaves reader mode. Without hardware, every status field is off.
 */
package com.torsavik.portals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.shadows.ShadowNfcAdapter;

public class NfcTest extends AppCase {

    @Test
    public void tagReadInReaderModeReachesThePage() {
        // The hardware flag and feature are set before launch because PosNfcHelper takes its
        // adapter in onCreate.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        launch(null);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        adapter.setEnabled(true);
        bridge.startNfcListen("card");
        idle();
        assertTrue(adapter.isInReaderMode());
        assertTrue(bridge.nfcListening());
        // The id bytes include values above 0x7F, which checks the unsigned hex formatting.
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3},
                new int[]{1}, new Bundle[]{new Bundle()}, 0);
        adapter.dispatchTagDiscovered(tag);
        idle();
        assertEquals("window.md_portals_on_nfc && window.md_portals_on_nfc("
                + "{\"uid\":\"04A1B2C3\",\"techs\":[\"NfcA\"],\"mode\":\"card\"})", web.getLastEvaluatedJavascript());
        bridge.stopNfcListen();
        idle();
        assertFalse(bridge.nfcListening());
        assertFalse(adapter.isInReaderMode());
    }

    @Test
    public void withoutAnAdapterAllIsOff() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        launch(null);
        assertFalse(bridge.nfcAvailable());
        bridge.startNfcListen("card");
        idle();
        // startNfcListen changes nothing without an adapter, so listening stays false and mode
        // stays null.
        assertEquals("{\"available\":false,\"enabled\":false,\"listening\":false,\"mode\":null}",
                bridge.nfcStatus());
    }
}
