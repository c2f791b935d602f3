/*
 * Hosts the portal web app in a WebView and answers what the page asks of the device. onCreate
 * wires the page to NativeBridge and PosNfcHelper, starts the mail and weather-alert
 * notifications, loads the portal and then shows the biometric lock if it is turned on. Permission
 * results come back through onRequestPermissionsResult, which routes each request code to the
 * bridge, to a waiting page capture request or to step tracking. File picks return through
 * onActivityResult to the callback the page's file input left. An "open" extra, at launch or on a
 * new intent, becomes an ?open= query on the portal URL.
 */
package com.torsavik.portals;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/** The app's one screen: the portal web app in a WebView, with NativeBridge as its bridge. */
public class MainActivity extends Activity {

    /** The name under which the page finds NativeBridge. */
    public static final String BRIDGE_NAME = "MDPortalsNative";

    /**
     * These request codes are matched in onRequestPermissionsResult and onActivityResult. That
     * method also handles the literal codes 71 and 76, so these must stay apart from them.
     */
    private static final int REQ_MEDIA = 72;
    private static final int REQ_STEPS = 73;
    private static final int REQ_FILE = 74;

    private WebView web;
    private NativeBridge bridge;
    private PosNfcHelper nfcHelper;
    /**
     * This is non-null while a prompt is up, so a second lockIfNeeded call does not stack another
     * prompt.
     */
    private BiometricPrompt lock;
    /**
     * It is set once authentication succeeds and never cleared in this class, so each activity
     * instance shows the lock at most once.
     */
    private boolean unlocked;
    /**
     * Holds the page's capture request while the OS permission dialog runs.
     */
    private PermissionRequest pendingMedia;
    /**
     * Answered with null when a newer chooser replaces it, or with the parsed pick in
     * onActivityResult, and then dropped.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Kept so that the sensitivity survives the permission dialog and still reaches
     * StepTrackerService from onRequestPermissionsResult.
     */
    private String pendingSensitivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.web);
        View busy = findViewById(R.id.busy);
        // JavaScript must be on, or the page could not call the bridge registered below.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        bridge = new NativeBridge(this, web);
        // Page scripts reach the bridge as window.MDPortalsNative, and tests look it up under the
        // same BRIDGE_NAME.
        web.addJavascriptInterface(bridge, BRIDGE_NAME);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                busy.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                busy.setVisibility(View.GONE);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Camera or microphone capture also needs the matching OS permission. If any
                // requested resource lacks it, the request waits in pendingMedia while the OS
                // dialog runs; otherwise it is answered at once.
                boolean camera = asks(request, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                boolean microphone = asks(request, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                if ((camera && !granted(Manifest.permission.CAMERA))
                        || (microphone && !granted(Manifest.permission.RECORD_AUDIO))) {
                    pendingMedia = request;
                    requestMediaPermission(camera, microphone);
                } else {
                    answerMedia(request);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A chooser still open for an earlier input is answered with null first, so that
                // callback is not left waiting when the new one replaces it.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                startActivityForResult(Intent.createChooser(params.createIntent(),
                        getString(R.string.file_chooser_title)), REQ_FILE);
                // Returning true tells WebView that the chooser is handled here and the callback
                // will be called.
                return true;
            }
        });
        nfcHelper = new PosNfcHelper(this, web);
        bridge.setNfcHelper(nfcHelper);
        bridge.startMailNotifications();
        bridge.startWeatherAlertNotifications();
        // A launch from a notification carries the "open" extra; without it, the plain portal URL
        // loads.
        openPortal(getIntent().getStringExtra("open"));
        lockIfNeeded();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current. A new intent without "open" leaves the shown page as
        // it is.
        setIntent(intent);
        String open = intent.getStringExtra("open");
        if (open != null) openPortal(open);
    }

    private void openPortal(String open) {
        // For example, open "mail" loads portalUrl + "?open=mail". Uri.encode escapes characters
        // such as spaces or & in the value.
        web.loadUrl(PortalsApp.portalUrl(this) + (open != null ? "?open=" + Uri.encode(open) : ""));
    }

    public PosNfcHelper getNfcHelper() {
        return nfcHelper;
    }

    /** Shows the biometric lock when the page turned it on and this screen is not unlocked yet. */
    public void lockIfNeeded() {
        // Returns early when the screen is already unlocked, when a prompt is already showing,
        // when the OS predates BiometricPrompt (API 28), or when the "biometric" flag in
        // md_portals_native is off.
        if (unlocked || lock != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || !getSharedPreferences("md_portals_native", MODE_PRIVATE).getBoolean("biometric", false)) {
            return;
        }
        // The page stays hidden behind the prompt until success makes it visible again.
        web.setVisibility(View.INVISIBLE);
        lock = new BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(getString(R.string.biometric_sub))
                .setNegativeButton(getString(android.R.string.cancel), getMainExecutor(),
                        (dialog, which) -> finish())
                .build();
        // Callbacks run on the main executor because they change view visibility.
        lock.authenticate(new CancellationSignal(), getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        unlocked = true;
                        // Clearing lock would let lockIfNeeded get past that check, but unlocked
                        // now stops it.
                        lock = null;
                        web.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        finish();
                    }
                });
    }

    /** Asks for CAMERA and/or RECORD_AUDIO, those of them not yet granted. */
    public void requestMediaPermission(boolean camera, boolean microphone) {
        // Only permissions not yet held are asked. For example, camera=true and microphone=false
        // with CAMERA already held asks nothing.
        List<String> wanted = new ArrayList<>();
        if (camera) wanted.add(Manifest.permission.CAMERA);
        if (microphone) wanted.add(Manifest.permission.RECORD_AUDIO);
        askFor(wanted, REQ_MEDIA);
    }

    /** Starts StepTrackerService, once the user has answered for the permissions it wants. */
    public void startStepTracking(String sensitivity) {
        List<String> wanted = new ArrayList<>();
        // ACTIVITY_RECOGNITION is a runtime permission only from Android 10 (Q), and
        // POST_NOTIFICATIONS only from 13 (TIRAMISU). On older versions the list stays empty and
        // the service starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wanted.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        pendingSensitivity = sensitivity;
        // When a dialog is shown, the start moves to onRequestPermissionsResult, which starts the
        // service whatever the user answered.
        if (!askFor(wanted, REQ_STEPS)) StepTrackerService.start(this, sensitivity);
    }

    /** Asks for those of the permissions not granted yet; false when there is nothing to ask. */
    private boolean askFor(List<String> permissions, int requestCode) {
        // Mutates the caller's list, so afterwards it holds only the permissions still missing.
        permissions.removeIf(this::granted);
        if (permissions.isEmpty()) return false;
        // The answer arrives later in onRequestPermissionsResult under requestCode.
        requestPermissions(permissions.toArray(new String[0]), requestCode);
        return true;
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean asks(PermissionRequest request, String resource) {
        // An exact string match against the resource ids the page requested.
        for (String r : request.getResources()) {
            if (resource.equals(r)) return true;
        }
        return false;
    }

    /** Grants the page the capture resources whose permission is held; denies when none is. */
    private void answerMedia(PermissionRequest request) {
        List<String> held = new ArrayList<>();
        for (String r : request.getResources()) {
            // Only video and audio capture can be granted here. For example, video plus audio with
            // only CAMERA held grants just video.
            if ((PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && granted(Manifest.permission.CAMERA))
                    || (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)
                    && granted(Manifest.permission.RECORD_AUDIO))) {
                held.add(r);
            }
        }
        // Exactly one of deny or grant runs, so the request is settled once.
        if (held.isEmpty()) request.deny();
        else request.grant(held.toArray(new String[0]));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 71 pushes a location to the page if fine or coarse location is held, else reports
        // the denial. It checks current grants rather than grantResults.
        if (requestCode == 71) {
            if (granted(Manifest.permission.ACCESS_FINE_LOCATION)
                    || granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                bridge.pushLocation();
            } else {
                bridge.pushLocationDenied();
            }
        } else if (requestCode == 76) {
            // Code 76 does the same with READ_CONTACTS for the contacts import.
            if (granted(Manifest.permission.READ_CONTACTS)) bridge.pushContacts();
            else bridge.pushContactsDenied();
        } else if (requestCode == REQ_MEDIA && pendingMedia != null) {
            // Re-checks held permissions rather than grantResults, so a partial grant still passes
            // on the held resources. Clearing pendingMedia keeps a later result from answering the
            // request twice.
            answerMedia(pendingMedia);
            pendingMedia = null;
        } else if (requestCode == REQ_STEPS) {
            // The service starts regardless of what was granted.
            StepTrackerService.start(this, pendingSensitivity);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FILE && fileCallback != null) {
            // parseResult gives null when the result is not RESULT_OK, which the page reads as no
            // file. The callback is dropped after its one answer.
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        }
    }
}
