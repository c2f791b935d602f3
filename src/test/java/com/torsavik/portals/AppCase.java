/*
 * Base for the Robolectric tests. launch builds and sets up MainActivity with the given intent,
 * then keeps the activity, its WebView and that view's shadow, and the NativeBridge registered
 * under BRIDGE_NAME. idle runs pending main-looper tasks such as posted callbacks.
 */
package com.torsavik.portals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as the launcher would and finds the bridge that it hands the page. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    /**
     * The origin that MediaTest's page requests report.
     */
    static final String PORTAL = "http://localhost:8077/";

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    ShadowWebView web;
    NativeBridge bridge;

    void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web);
        web = shadowOf(webView);
        // Read back from the WebView's shadow, so tests drive the same bridge object the page
        // would call.
        bridge = (NativeBridge) web.getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
