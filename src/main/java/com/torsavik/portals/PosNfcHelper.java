/*
 * Turns NFC reader mode on and off for the page and reports each tag to it as JSON. startListen
 * enables reader mode for NFC-A, B, F and V and records the page's mode label. Each discovered tag
 * goes through pushTag to window.md_portals_on_nfc on the UI thread, and stopListen turns reader
 * mode off. statusJson reports availability, enabled state, listening and mode.
 */
package com.torsavik.portals;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Point-of-sale NFC: reads tags in reader mode and hands each to the page. */
public class PosNfcHelper {

    private final Activity activity;
    private final WebView web;
    private final NfcAdapter adapter;
    private boolean listening;
    /**
     * The page's label, echoed in every tag report and in statusJson. stopListen does not clear
     * it.
     */
    private String mode;

    public PosNfcHelper(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        this.adapter = NfcAdapter.getDefaultAdapter(activity);
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isListening() {
        return listening;
    }

    public String statusJson() {
        return "{\"available\":" + isAvailable() + ",\"enabled\":" + isEnabled()
                + ",\"listening\":" + listening
                + ",\"mode\":" + modeJson() + "}";
    }

    public void startListen(String mode) {
        // Without an adapter, or with NFC off, nothing changes, and listening and mode keep their
        // values.
        if (!isEnabled()) return;
        this.mode = mode;
        adapter.enableReaderMode(activity, this::pushTag,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                        | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
        listening = true;
    }

    public void stopListen() {
        // disableReaderMode runs only after enableReaderMode did, which also keeps a null adapter
        // from being touched.
        if (listening) adapter.disableReaderMode(activity);
        listening = false;
    }

    private String modeJson() {
        return mode != null ? JSONObject.quote(mode) : "null";
    }

    private void pushTag(Tag tag) {
        StringBuilder uid = new StringBuilder();
        // For example, id bytes 04 A1 B2 C3 give uid "04A1B2C3". %02X prints a byte like 0xA1 as
        // two unsigned hex digits.
        for (byte b : tag.getId()) uid.append(String.format("%02X", b));
        JSONArray techs = new JSONArray();
        // Keeps the simple class name, so android.nfc.tech.NfcA becomes NfcA.
        for (String t : tag.getTechList()) techs.put(t.substring(t.lastIndexOf('.') + 1));
        final String json = "{\"uid\":\"" + uid + "\",\"techs\":" + techs + ",\"mode\":" + modeJson() + "}";
        // The reader callback runs off the UI thread and evaluateJavascript belongs on it, hence
        // post. The window check skips pages without the handler.
        web.post(() -> web.evaluateJavascript(
                "window.md_portals_on_nfc && window.md_portals_on_nfc(" + json + ")", null));
    }
}
