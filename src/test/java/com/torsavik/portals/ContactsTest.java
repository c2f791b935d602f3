/*
 * Tests the contacts import. The bridge asks for READ_CONTACTS under request code 76, and once
 * that is answered the page gets a JSON result: the address book folded to one row per contact, or
 * a denial flag. AddressBook is a contacts provider registered under the contacts authority that
 * returns fixed rows. contactsSent reads the JSON argument of the last script the WebView
 * evaluated.
 */
package com.torsavik.portals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactsTest extends AppCase {

    /** The device's address book: Ann Lee with two phone numbers, and Bo with one. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns the same four rows for any query, in the column order the projection asks.
            // RowBuilder.add skips columns the projection lacks.
            MatrixCursor c = new MatrixCursor(projection);
            // These are Data rows grouped by CONTACT_ID: a name row with given and family names in
            // DATA2 and DATA3, and phone rows with the number in DATA1.
            row(c, 1, StructuredName.CONTENT_ITEM_TYPE, "Ann Lee", null, "Ann", "Lee");
            row(c, 1, Phone.CONTENT_ITEM_TYPE, "Ann Lee", "555-0100", null, null);
            row(c, 1, Phone.CONTENT_ITEM_TYPE, "Ann Lee", "555-0199", null, null);
            row(c, 2, Phone.CONTENT_ITEM_TYPE, "Bo", "555-0200", null, null);
            return c;
        }

        private static void row(MatrixCursor c, long id, String mime, String name,
                                String data1, String data2, String data3) {
            MatrixCursor.RowBuilder r = c.newRow();
            r.add(Data.CONTACT_ID, id).add(Data.MIMETYPE, mime).add(Data.DISPLAY_NAME, name)
                    .add(Data.DATA1, data1).add(Data.DATA2, data2).add(Data.DATA3, data3);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private JSONObject contactsSent() throws Exception {
        PortalsHost.awaitApp();
        String js = web.getLastEvaluatedJavascript();
        // Cuts the argument out of a call ending in contacts(...). Adding 9 skips "contacts("
        // itself, and dropping the last character removes the closing parenthesis.
        return new JSONObject(js.substring(js.lastIndexOf("contacts(") + 9, js.length() - 1));
    }

    @Test
    public void grantedImportSendsTheAddressBook() throws Exception {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        launch(null);
        assertTrue(bridge.canImportContacts());
        bridge.importContacts();
        idle();
        // 76 is the code MainActivity routes to the contacts push.
        assertEquals(76, shadowOf(activity).getLastRequestedPermission().requestCode);
        PortalsHost.answerPermission(activity, true);
        JSONObject sent = contactsSent();
        assertTrue(sent.getBoolean("success"));
        JSONArray rows = sent.getJSONArray("contacts");
        // Two entries, not four rows: Ann's name and two phone rows fold into one, and Bo's phone
        // into another.
        assertEquals(2, rows.length());
        assertEquals("Ann", rows.getJSONObject(0).getString("first_name"));
        assertEquals("555-0100", rows.getJSONObject(0).getString("phone"));
        // The first number becomes phone; the second goes into notes with the "Also phone: "
        // prefix.
        assertEquals("Also phone: 555-0199", rows.getJSONObject(0).getString("notes"));
    }

    @Test
    public void refusedImportSaysDenied() throws Exception {
        launch(null);
        bridge.importContacts();
        idle();
        PortalsHost.answerPermission(activity, false);
        JSONObject sent = contactsSent();
        // A refusal yields success false and denied true instead of a contacts list.
        assertFalse(sent.getBoolean("success"));
        assertTrue(sent.getBoolean("denied"));
    }
}
