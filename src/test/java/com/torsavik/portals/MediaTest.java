/*
 * Tests camera and microphone access and the file chooser. PageRequest is a PermissionRequest that
 * records what MainActivity grants or denies. A capture request waits for the OS dialog while its
 * permission is missing, is granted at once when the permission is held, and is denied on refusal.
 * The file test checks that a second chooser answers the first callback with null, that a pick
 * reaches the latest callback, and that a cancel gives null.
 */
package com.torsavik.portals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import webview.WebViewEngineStub;

public class MediaTest extends AppCase {

    /** The page's getUserMedia request, as the WebView hands it to the chrome client. */
    static class PageRequest extends PermissionRequest {
        /**
         * granted stays null and denied stays false until MainActivity answers, which lets tests
         * tell an unanswered request apart.
         */
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(PORTAL); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void requestCameraAsksForTheCamera() {
        launch(null);
        bridge.requestCamera();
        idle();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void pageCaptureRequestIsAnsweredAfterTheUser() {
        launch(null);
        WebChromeClient chrome = web.getWebChromeClient();
        PageRequest video = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // CAMERA is not held yet, so the request waits and nothing is granted.
        chrome.onPermissionRequest(video);
        assertNull(video.granted);
        PortalsHost.answerPermission(activity, true);
        // The granted answer passes the request's own resources to grant.
        assertArrayEquals(video.resources, video.granted);

        PageRequest again = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // CAMERA is held now, so this request is granted without a dialog.
        chrome.onPermissionRequest(again);
        assertArrayEquals(again.resources, again.granted);

        PageRequest audio = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(audio);
        // Only RECORD_AUDIO is asked, since the request wants audio alone.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        PortalsHost.answerPermission(activity, false);
        // With RECORD_AUDIO refused, no resource is held and answerMedia denies.
        assertTrue(audio.denied);
    }

    @Test
    public void fileInputOpensTheChooserAndHandsBackThePick() throws Exception {
        WebViewEngineStub.install();
        launch(null);
        Uri[][] picked = new Uri[2][];
        ValueCallback<Uri[]> first = uris -> picked[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
        WebChromeClient chrome = web.getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(webView, first, params));
        // Setting picked[0] to an empty array shows that the next call really writes null into it.
        picked[0] = new Uri[0];
        chrome.onShowFileChooser(webView, uris -> picked[1] = uris, params);
        // Opening a second chooser answered the first callback with null.
        assertNull(picked[0]);

        // The chooser wraps the page's intent and takes file_chooser_title as its title.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(app.getString(R.string.file_chooser_title),
                chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Uri file = Uri.parse("content://com.example.files/document/7");
        // RESULT_OK with data goes through parseResult into the latest callback.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[1]);

        chrome.onShowFileChooser(webView, first, params);
        // The reset comes after the call, so only the cancelled result below can write null.
        picked[0] = new Uri[0];
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }
}
