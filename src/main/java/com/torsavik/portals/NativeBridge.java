/*
 * Exposes device features to script running in a WebView. The page calls the methods marked
 * @JavascriptInterface, and results either return directly or arrive later when the bridge
 * evaluates window.md_portals_on_location, md_portals_on_location_error or md_portals_on_contacts
 * in the page. Bridge calls arrive on a WebView background thread, so work that touches the
 * activity, permissions or location is posted to the main looper first, and every script callback
 * goes through web.post. Location and contact requests check permission and, when it is missing,
 * only ask the activity for it. The public methods without the annotation, such as pushLocation
 * and pushContacts, can be called only from Java. Ringer, biometric flag, sync, pedometer and NFC
 * calls are thin wrappers over the activity, SharedPreferences and other app classes.
 */
package com.torsavik.portals;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * md Portals JavaScript bridge exposed to the portal WebView.
 */
public class NativeBridge {

    /**
     * Host activity; used as the Context for system services, permission checks and preferences,
     * and as the target of posted UI work.
     */
    private final MainActivity activity;
    /**
     * Page that receives the asynchronous location and contact results; the delivery helpers
     * return quietly when it is null.
     */
    private final WebView web;

    /**
     * Main-thread handler shared by location requests, used only to schedule the 20-second timeout
     * check.
     */
    private final android.os.Handler locHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Listener of the location request in flight, or null when none is registered. Its identity
     * lets a stale timeout recognise that a newer request replaced it.
     */
    private LocationListener activeListener;

    /**
     * Opens the private preferences file on each call; only the "biometric" flag is kept there.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("md_portals_native", Context.MODE_PRIVATE);
    }

    public NativeBridge(MainActivity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    // ── App info ───────────────────────────────────────────────────

    @JavascriptInterface
    public boolean isNative() {
        // Constant true, so the page can tell it is running inside the native shell, where this
        // bridge object exists.
        return true;
    }

    @JavascriptInterface
    public boolean isRingerMuted() {
        // Returns true when the user would not hear a notification. Example: ringer mode normal
        // with a notification volume of 0 still returns true.
        return ringerIsMuted();
    }

    @JavascriptInterface
    public String getRingerMode() {
        return ringerModeName();
    }

    @JavascriptInterface
    public int notificationVolume() {
        return streamVolume(AudioManager.STREAM_NOTIFICATION);
    }

    /**
     * Checks three conditions in order: silent or vibrate ringer mode, a notification stream
     * volume of 0, and a Do Not Disturb filter of alarms-only or none. Any failure, including a
     * missing service, falls through to false, so the phone counts as audible.
     */
    private boolean ringerIsMuted() {
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int mode = am.getRingerMode();
                if (mode == AudioManager.RINGER_MODE_SILENT
                        || mode == AudioManager.RINGER_MODE_VIBRATE) return true;
                // streamVolume returns 1 on failure, so a failed lookup never marks the phone as
                // muted here.
                if (streamVolume(AudioManager.STREAM_NOTIFICATION) <= 0) return true;
            }
            NotificationManager nm = (NotificationManager)
                    activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                int filter = nm.getCurrentInterruptionFilter();
                if (filter == NotificationManager.INTERRUPTION_FILTER_ALARMS
                        || filter == NotificationManager.INTERRUPTION_FILTER_NONE) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Maps the three AudioManager ringer constants to "silent", "vibrate" or "normal". Any other
     * value, a null service or an exception yields "unknown".
     */
    private String ringerModeName() {
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return "unknown";
            int mode = am.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_SILENT) return "silent";
            if (mode == AudioManager.RINGER_MODE_VIBRATE) return "vibrate";
            if (mode == AudioManager.RINGER_MODE_NORMAL) return "normal";
        } catch (Exception ignored) {}
        return "unknown";
    }

    /**
     * Falls back to 1 rather than 0 when the AudioManager is missing or throws, so callers treat
     * an unknown volume as audible.
     */
    private int streamVolume(int stream) {
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return 1;
            return am.getStreamVolume(stream);
        } catch (Exception e) {
            return 1;
        }
    }

    // ── Biometric ──────────────────────────────────────────────────

    @JavascriptInterface
    public boolean biometricEnabled() {
        // Defaults to false when the flag was never written.
        return prefs().getBoolean("biometric", false);
    }

    @JavascriptInterface
    public void enableBiometrics() {
        // apply() updates the in-memory preferences at once and writes to disk later, so code run
        // by the post below already reads true.
        prefs().edit().putBoolean("biometric", true).apply();
        // lockIfNeeded runs on the main thread because bridge calls arrive on a background thread.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(activity::lockIfNeeded);
    }

    @JavascriptInterface
    public void disableBiometrics() {
        // Clears the flag only; nothing is posted to the activity, unlike enableBiometrics.
        prefs().edit().putBoolean("biometric", false).apply();
    }

    // ── App ready → native sync ────────────────────────────────────

    @JavascriptInterface
    public void onWebReady() {
        // Schedules both background workers each time the page reports ready; no guard here
        // prevents a repeat call.
        enableMailSync();
        enableWeatherAlertSync();
    }

    /**
     * Java-side entry point without the annotation, so the page cannot call it; it shares the
     * scheduling path used by onWebReady.
     */
    public void startMailNotifications() {
        enableMailSync();
    }

    public void startWeatherAlertNotifications() {
        enableWeatherAlertSync();
    }

    // ── Media permissions ──────────────────────────────────────────

    @JavascriptInterface
    public void requestCamera() {
        // Posted to the main thread before asking the activity. The flags select camera only here
        // and microphone only in requestMicrophone.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                activity.requestMediaPermission(true, false));
    }

    @JavascriptInterface
    public void requestMicrophone() {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                activity.requestMediaPermission(false, true));
    }

    // ── Native background sync ─────────────────────────────────────

    @JavascriptInterface
    public void enableMailSync() {
        MailSyncWorker.schedule(activity);
    }

    @JavascriptInterface
    public void enableWeatherAlertSync() {
        WeatherAlertSyncWorker.schedule(activity);
    }

    // ── GPS from OS (asks permission) ──────────────────────────────

    @JavascriptInterface
    public void requestLocation() {
        // Permission checks and requests run on the main thread. pushLocation is then called on
        // that thread, which keeps activeListener and locHandler on one thread.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            boolean fine = ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            boolean coarse = ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            // Asks for both fine and coarse location when neither is granted. The answer comes to
            // the activity's permission callback with request code 71, so this path sends nothing
            // to the page.
            if (!fine && !coarse) {
                activity.requestPermissions(new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                }, 71);
                return;
            }
            pushLocation();
        });
    }

    /**
     * Lets Java code report a refused location permission with the same "denied" callback used
     * elsewhere.
     */
    public void pushLocationDenied() {
        pushLocationError("denied");
    }

    @SuppressWarnings("MissingPermission")
    public void pushLocation() {
        if (ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Rechecked here because this method is public and can be reached without going
            // through requestLocation.
            pushLocationError("denied");
            return;
        }
        try {
            LocationManager lm = (LocationManager)
                    activity.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                pushLocationError("off");
                return;
            }

            boolean gpsOn = false;
            boolean netOn = false;
            // Each provider check is wrapped on its own, so one throwing provider does not hide
            // the other; a failed check counts as off.
            try { gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
            try { netOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}

            Location best = bestLastKnown(lm);
            if (best != null) {
                deliverLocation(best);
            }

            // Live fix while app is open
            if (gpsOn || netOn) {
                requestFreshLocation(lm, gpsOn, netOn);
            } else if (best == null) {
                // Reported as off only when there is no cached fix either; with a cache, the page
                // already has a location.
                pushLocationError("off");
            }
        } catch (SecurityException e) {
            // Lets a permission revoked between the check and the LocationManager calls reach the
            // page as "denied".
            pushLocationError("denied");
        }
    }

    /**
     * Picks the newest last-known fix from GPS, network and passive by comparing getTime().
     * Example: GPS at time 1000 and network at 2000 returns the network fix. With equal times the
     * earlier provider in the list wins because the comparison is strict. Returns null if none has
     * a fix.
     */
    private Location bestLastKnown(LocationManager lm) {
        Location best = null;
        String[] providers = {
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER
        };
        for (String p : providers) {
            try {
                Location loc = lm.getLastKnownLocation(p);
                if (loc == null) continue;
                if (best == null || loc.getTime() > best.getTime()) best = loc;
            } catch (Exception ignored) {}
        }
        return best;
    }

    @SuppressWarnings("MissingPermission")
    private void requestFreshLocation(LocationManager lm, boolean gpsOn, boolean netOn) {
        // Drops a listener left by an earlier call, so at most one live request is registered at a
        // time.
        stopFreshLocation(lm);
        // One-element array so the anonymous listener and the timeout lambda can share and change
        // the flag.
        final boolean[] delivered = {false};
        activeListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location == null || delivered[0]) return;
                delivered[0] = true;
                stopFreshLocation(lm);
                deliverLocation(location);
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        try {
            if (gpsOn) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                        activeListener, android.os.Looper.getMainLooper());
            }
            if (netOn) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                        activeListener, android.os.Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            pushLocationError("denied");
            return;
        } catch (Exception e) {
            // If GPS registered and network then failed, the GPS listener stays registered and no
            // timeout is scheduled. No error is sent if a fix was already delivered.
            if (!delivered[0]) pushLocationError("off");
            return;
        }
        // Captures this request's listener so the timeout below can tell whether a newer request
        // replaced it.
        final LocationListener listener = activeListener;
        // After 20 seconds without a fix, stops listening and sends "timeout" only if no provider
        // has a cached fix. With a cache it stays silent, because pushLocation sent that cached
        // fix already or the page can ask again.
        locHandler.postDelayed(() -> {
            if (delivered[0] || activeListener != listener) return; // a newer request took over
            stopFreshLocation(lm);
            Location later = bestLastKnown(lm);
            if (later != null) return; // a cached fix exists; no error
            pushLocationError("timeout");
        }, 20000);
    }

    /**
     * Unregisters and clears the listener in flight. It is safe to call when none is active, and
     * failures during removal are ignored so the field is always reset.
     */
    private void stopFreshLocation(LocationManager lm) {
        if (activeListener == null) return;
        try {
            if (lm != null) lm.removeUpdates(activeListener);
        } catch (Exception ignored) {}
        activeListener = null;
    }

    /**
     * Builds the payload by string concatenation of the two doubles. Example: latitude 12.5 and
     * longitude -3.25 give {"lat":12.5,"lng":-3.25,"source":"device"}. The script calls the page
     * function only if it is defined.
     */
    private void deliverLocation(Location loc) {
        if (loc == null || web == null) return;
        final String json = "{\"lat\":" + loc.getLatitude() + ",\"lng\":" + loc.getLongitude()
                + ",\"source\":\"device\"}";
        web.post(() -> web.evaluateJavascript(
                "window.md_portals_on_location && window.md_portals_on_location(" + json + ")", null));
    }

    private void pushLocationError(String code) {
        if (web == null) return;
        // Strips double quotes so the code cannot end the script string literal. Example: a"b
        // becomes ab. Null or empty becomes "off".
        final String safe = code != null && !code.isEmpty() ? code.replace("\"", "") : "off";
        web.post(() -> web.evaluateJavascript(
                "window.md_portals_on_location_error && window.md_portals_on_location_error(\""
                + safe + "\")", null));
    }

    // ── Device contacts import ──────────────────────────────────────
    // Runs after READ_CONTACTS is granted.

    @JavascriptInterface
    public boolean canImportContacts() {
        // Constant true; it does not check whether the contacts permission is held.
        return true;
    }

    @JavascriptInterface
    public void importContacts() {
        // Permission is checked on the main thread. Without it the activity asks for READ_CONTACTS
        // with request code 76, and nothing is sent to the page until Java code calls pushContacts
        // or pushContactsDenied.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            boolean granted = ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                activity.requestPermissions(new String[]{
                        android.Manifest.permission.READ_CONTACTS
                }, 76);
                return;
            }
            pushContacts();
        });
    }

    public void pushContactsDenied() {
        // Same payload as the denied branch in readDeviceContactsJson, so the page handles both
        // cases alike.
        deliverContactsJs("{\"success\":false,\"denied\":true,"
                + "\"error\":\"Allow Contacts to import from this phone\"}");
    }

    public void pushContacts() {
        // The contacts query runs on its own named thread to keep it off the main thread; the
        // result returns to the page through web.post.
        new Thread(() -> deliverContactsJs(readDeviceContactsJson()), "md-contacts-import").start();
    }

    private void deliverContactsJs(String json) {
        // The JSON is placed into the script as an object literal, not a string, so it must be
        // valid JSON text.
        if (web == null || json == null) return;
        web.post(() -> web.evaluateJavascript(
                "window.md_portals_on_contacts && window.md_portals_on_contacts(" + json + ")", null));
    }

    /** Builds { success, contacts: [ ... ] } from the device address book. */
    private String readDeviceContactsJson() {
        // success is set true first and switched to false on denial or any exception. Because
        // contacts is put before reading, the output always has a contacts array, even on failure.
        JSONObject out = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            out.put("success", true);
            out.put("contacts", arr);

            // Rechecked because pushContacts is public and can run without going through
            // importContacts.
            if (ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                out.put("success", false);
                out.put("denied", true);
                out.put("error", "Allow Contacts to import from this phone");
                return out.toString();
            }

            ContentResolver cr = activity.getContentResolver();
            // One row per contact — merge all phone + email rows (people often have several).
            java.util.Map<Long, JSONObject> byId = new java.util.LinkedHashMap<>();
            // Per-contact ordered lists keep the first phone and email seen, which become the main
            // values; later distinct ones go into notes.
            java.util.Map<Long, java.util.List<String>> emailsByContact = new java.util.LinkedHashMap<>();
            java.util.Map<Long, java.util.List<String>> phonesByContact = new java.util.LinkedHashMap<>();

            // The typed column names read below, such as Phone.NUMBER and
            // StructuredName.GIVEN_NAME, are aliases of the generic DATA columns. Listing DATA1 to
            // DATA3 plus the postal columns makes all of them resolvable by getColumnIndex.
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.DATA1,
                    ContactsContract.Data.DATA2,
                    ContactsContract.Data.DATA3,
                    ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                    ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                    ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                    ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                    ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY
            };
            // Limits rows to the five data kinds the loop handles: name, phone, email,
            // organization and postal address.
            String sel = ContactsContract.Data.MIMETYPE + " IN (?,?,?,?,?)";
            String[] selArgs = {
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
            };

            Cursor cur = cr.query(
                    ContactsContract.Data.CONTENT_URI,
                    projection,
                    sel,
                    selArgs,
                    ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            // A null cursor is reported as success with an empty list, not as an error.
            if (cur == null) {
                out.put("contacts", arr);
                return out.toString();
            }
            try {
                // Indexes are looked up once; a missing column gives -1, and col() turns that into
                // an empty string.
                int iId = cur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                int iMime = cur.getColumnIndex(ContactsContract.Data.MIMETYPE);
                int iDisplay = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                int iPhone = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int iEmail = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                int iCompany = cur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
                int iFirst = cur.getColumnIndex(
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int iLast = cur.getColumnIndex(
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                int iStreet = cur.getColumnIndex(
                        ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                int iCity = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                int iRegion = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
                int iZip = cur.getColumnIndex(
                        ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                int iCountry = cur.getColumnIndex(
                        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);

                while (cur.moveToNext()) {
                    long id = iId >= 0 ? cur.getLong(iId) : 0;
                    // Rows without a positive contact id are skipped, so they never create an
                    // entry.
                    if (id <= 0) continue;

                    // The first row seen for a contact creates its JSON object, keyed by contact
                    // id in first-seen order. Because the query sorts by display name, the output
                    // keeps that order.
                    JSONObject row = byId.get(id);
                    if (row == null) {
                        row = new JSONObject();
                        // The name is set from the display name of the first row, whatever its
                        // kind; putStr keeps first values, so the StructuredName branch only fills
                        // name when it was still empty.
                        putStr(row, "name", col(cur, iDisplay));
                        byId.put(id, row);
                        emailsByContact.put(id, new java.util.ArrayList<String>());
                        phonesByContact.put(id, new java.util.ArrayList<String>());
                    }

                    String mime = col(cur, iMime);
                    if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                        putStr(row, "first_name", col(cur, iFirst));
                        putStr(row, "last_name", col(cur, iLast));
                        putStr(row, "name", col(cur, iDisplay));
                    } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                        // Phones and emails are collected in lists instead of written to the row,
                        // so several numbers per contact can be merged after the loop.
                        addUnique(phonesByContact.get(id), col(cur, iPhone));
                    } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
                        addUnique(emailsByContact.get(id), col(cur, iEmail));
                    } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                        // Company and address fields also keep only the first non-empty value, so
                        // a contact with two organizations or addresses shows the first row
                        // returned.
                        putStr(row, "company", col(cur, iCompany));
                    } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                        putStr(row, "address", col(cur, iStreet));
                        putStr(row, "city", col(cur, iCity));
                        putStr(row, "state", col(cur, iRegion));
                        putStr(row, "postal_code", col(cur, iZip));
                        putStr(row, "country", col(cur, iCountry));
                    }
                }
            } finally {
                // Closed in finally so an exception inside the loop still releases the cursor; the
                // outer catch then reports failure.
                cur.close();
            }

            int count = 0;
            for (java.util.Map.Entry<Long, JSONObject> e : byId.entrySet()) {
                // At most 1500 contacts are emitted; the count only rises for rows actually added,
                // so skipped rows do not use up the limit.
                if (count >= 1500) break;
                JSONObject row = e.getValue();
                java.util.List<String> emails = emailsByContact.get(e.getKey());
                java.util.List<String> phones = phonesByContact.get(e.getKey());
                if (emails != null && !emails.isEmpty()) putStr(row, "email", emails.get(0));
                if (phones != null && !phones.isEmpty()) putStr(row, "phone", phones.get(0));

                // Extra emails and phones beyond the first go into notes; with none, the result is
                // empty and putStr leaves notes unset.
                String extra = extraNotes(emails, phones);
                putStr(row, "notes", extra);

                // A contact with only address or notes is dropped; it needs a name, email, phone
                // or company to be imported.
                if (row.has("first_name") || row.has("last_name") || row.has("name")
                        || row.has("email") || row.has("phone") || row.has("company")) {
                    // Each kept contact is tagged with a fixed source and contact_type before
                    // being added.
                    putStr(row, "source", "device_import");
                    putStr(row, "contact_type", "customer");
                    arr.put(row);
                    count++;
                }
            }
            out.put("contacts", arr);
        } catch (Exception e) {
            // On any failure success becomes false with a generic message. Rows already added to
            // the array stay in the output.
            try {
                out.put("success", false);
                out.put("error", "Could not read contacts from this phone");
            } catch (Exception ignored) {}
        }
        return out.toString();
    }

    /**
     * Returns the trimmed string value, or an empty string for a missing column, a SQL null or a
     * read error, so callers never handle null.
     */
    private static String col(Cursor cur, int idx) {
        if (idx < 0 || cur.isNull(idx)) return "";
        try {
            String v = cur.getString(idx);
            return v != null ? v.trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes a value only if the key is absent and the trimmed value is non-empty, so the first
     * non-empty value for each key wins. Example: a row named "Ann" keeps that name when a later
     * row offers "Ann B".
     */
    private static void putStr(JSONObject o, String key, String val) {
        if (o == null || key == null || val == null) return;
        String t = val.trim();
        if (t.isEmpty()) return;
        try {
            if (!o.has(key)) o.put(key, t);
        } catch (Exception ignored) {}
    }

    /**
     * Trims and skips empty values. Duplicates are found by exact text, so "555 0101" and
     * "5550101" are both kept.
     */
    private static void addUnique(java.util.List<String> list, String val) {
        if (list == null) return;
        String t = val != null ? val.trim() : "";
        if ("".equals(t)) return;
        if (!list.contains(t)) list.add(t);
    }

    /**
     * Lists every item after the first in each list. Example: emails [a, b, c] and phones [p, q]
     * give "Also email: b, c", a newline, then "Also phone: q". Lists of one or fewer items add
     * nothing.
     */
    private static String extraNotes(java.util.List<String> emails, java.util.List<String> phones) {
        StringBuilder sb = new StringBuilder();
        if (emails != null && emails.size() > 1) {
            sb.append("Also email: ");
            for (int i = 1; i < emails.size(); i++) {
                if (i > 1) sb.append(", ");
                sb.append(emails.get(i));
            }
        }
        if (phones != null && phones.size() > 1) {
            if (sb.length() > 0) sb.append('\n');
            sb.append("Also phone: ");
            for (int i = 1; i < phones.size(); i++) {
                if (i > 1) sb.append(", ");
                sb.append(phones.get(i));
            }
        }
        return sb.toString();
    }

    // ── Pedometer ──────────────────────────────────────────────────

    @JavascriptInterface
    public boolean hasPedometerService() {
        // Constant true; the actual service state comes from isPedometerRunning.
        return true;
    }

    @JavascriptInterface
    public boolean isPedometerRunning() {
        return StepTrackerService.isRunning();
    }

    @JavascriptInterface
    public void startPedometer(String sensitivity) {
        // Null or empty sensitivity falls back to "normal"; any other text is passed on unchanged.
        final String sens = sensitivity != null && !sensitivity.isEmpty() ? sensitivity : "normal";
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                activity.startStepTracking(sens));
    }

    @JavascriptInterface
    public void stopPedometer() {
        // Stopping is posted to the main thread, like starting.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                StepTrackerService.stop(activity));
    }

    @JavascriptInterface
    public int consumeStepDelta() {
        return StepTrackerService.consumeDelta();
    }

    @JavascriptInterface
    public int getSessionSteps() {
        return StepTrackerService.getSessionSteps();
    }

    @JavascriptInterface
    public int getStepCount() {
        // Returns the same value as getSessionSteps.
        return StepTrackerService.getSessionSteps();
    }

    @JavascriptInterface
    public String getPedometerSnapshot() {
        return StepTrackerService.snapshotJson();
    }

    // ── NFC ────────────────────────────────────────────────────────

    private PosNfcHelper nfcHelper;

    /**
     * An injected helper takes precedence; without one, each NFC call falls back to the activity's
     * helper.
     */
    public void setNfcHelper(PosNfcHelper h) {
        this.nfcHelper = h;
    }

    @JavascriptInterface
    public boolean nfcAvailable() {
        // Missing helper means not available, so this, nfcEnabled and nfcListening all return
        // false instead of failing.
        PosNfcHelper h = nfcHelper != null ? nfcHelper : activity.getNfcHelper();
        return h != null && h.isAvailable();
    }

    @JavascriptInterface
    public boolean nfcEnabled() {
        PosNfcHelper h = nfcHelper != null ? nfcHelper : activity.getNfcHelper();
        return h != null && h.isEnabled();
    }

    @JavascriptInterface
    public boolean nfcListening() {
        PosNfcHelper h = nfcHelper != null ? nfcHelper : activity.getNfcHelper();
        return h != null && h.isListening();
    }

    @JavascriptInterface
    public String nfcStatus() {
        PosNfcHelper h = nfcHelper != null ? nfcHelper : activity.getNfcHelper();
        // Fixed all-false JSON keeps the page's expected fields when no helper exists.
        if (h == null) return "{\"available\":false,\"enabled\":false,\"listening\":false}";
        return h.statusJson();
    }

    @JavascriptInterface
    public void startNfcListen(String mode) {
        // The helper is resolved inside the posted task, so a helper set after this call but
        // before the task runs is still used; with none the request is dropped silently.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            PosNfcHelper h = nfcHelper != null ? nfcHelper : activity.getNfcHelper();
            if (h == null) return;
            h.startListen(mode);
        });
    }

    @JavascriptInterface
    public void stopNfcListen() {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            PosNfcHelper h = nfcHelper != null ? nfcHelper : activity.getNfcHelper();
            if (h != null) h.stopListen();
        });
    }

}
