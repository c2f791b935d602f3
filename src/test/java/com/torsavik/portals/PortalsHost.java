/*
 * Reads commands from standard input in one loop inside a single Robolectric test. Each line
 * becomes a bridge call, a permission answer, a cookie or a job run. settle then waits for the
 * app's md- threads, runs the main looper and delivers started services, and report prints only
 * what is new since the last line. Service controllers and the set of printed objects persist
 * across lines, so a service keeps its instance until it stops itself. runJobs and awaitApp are
 * also called from SyncTest.
 */
package com.torsavik.portals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import portal.PortalStub;

/**
 * The start, not a test: boots PortalsApp and MainActivity under Robolectric against the stub
 * portal and plays the host's part. Each line of standard input names a NativeBridge method and
 * its arguments, called as the page would; `allow` / `deny` answer the last permission request;
 * `cookie NAME=VALUE` sets a portal cookie; `jobs` runs the scheduled jobs. After each line it
 * prints the result, the JavaScript sent to the page, the permissions asked and the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalsHost {

    public static void main(String[] args) {
        // Running the one run method through JUnitCore gives it the Robolectric runner's Android
        // environment. The exit status is 0 only if it passed, and failure traces go to standard
        // error.
        Result result = new JUnitCore().run(Request.method(PortalsHost.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by service class name, so later starts of a service reach the same
     * instance.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Compares by identity, so each script, permission request or notification object is printed
     * once, even when an equal one was seen before.
     */
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private MainActivity activity;
    private ShadowWebView web;
    /**
     * Start id for each service command, counting up across all services for the whole run.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        String portal = PortalsApp.portalUrl(app);
        try {
            // Binds the stub to the port of the app's portal URL. A BindException means the port
            // is taken; that is reported as a stub already running and the session goes on.
            new PortalStub(URI.create(portal).getPort());
        } catch (BindException alreadyRunning) {
            System.out.println("stub portal already running at " + portal);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        web = shadowOf((WebView) activity.findViewById(R.id.web));
        Object bridge = web.getJavascriptInterface(MainActivity.BRIDGE_NAME);
        System.out.println("portal loaded: " + web.getLastLoadedUrl());
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            System.out.println("> " + line.trim());
            try {
                if (words[0].equals("allow") || words[0].equals("deny")) {
                    answerPermission(activity, words[0].equals("allow"));
                } else if (words[0].equals("cookie")) {
                    CookieManager.getInstance().setCookie(portal, words[1]);
                } else if (words[0].equals("jobs")) {
                    runJobs(app);
                } else {
                    call(bridge, words);
                }
                settle();
                report();
            } catch (Exception e) {
                // Reflective calls wrap the method's exception, so its cause is printed. Errors
                // such as a cookie line with no argument end only that line.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    private void call(Object bridge, String[] words) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            // Matching uses the name, the JavascriptInterface annotation and the argument count.
            // Every argument is passed as a String, so a method with other parameter types fails
            // in invoke and run reports the error. With same-count overloads, the first one
            // getMethods returns wins.
            if (m.getName().equals(words[0]) && m.isAnnotationPresent(JavascriptInterface.class)
                    && m.getParameterCount() == words.length - 1) {
                Object result = m.invoke(bridge, (Object[]) Arrays.copyOfRange(words, 1, words.length));
                // Void methods print nothing; the others print their result, including null.
                if (m.getReturnType() != void.class) System.out.println(result);
                return;
            }
        }
        System.out.println("no NativeBridge method " + words[0] + " with " + (words.length - 1) + " arguments");
    }

    /** Answers the app's last permission request as the user would in the system's dialog. */
    static void answerPermission(Activity activity, boolean allow) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null) return;
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The application's permission state is changed as well, so later permission checks by the
        // app agree with the result it receives.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(names);
        else shadowOf(activity.getApplication()).denyPermissions(names);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Runs each pending job as JobScheduler would when its time comes. */
    static void runJobs(Application app) throws Exception {
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            Class<? extends JobService> type =
                    Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
            // A fresh service instance runs each job with null job parameters. Jobs stay pending,
            // so calling this again runs them again.
            Robolectric.buildService(type).create().get().onStartJob(null);
        }
    }

    /** Lets the app's background threads finish and runs what they posted to the main thread. */
    static void awaitApp() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads started after this snapshot are not waited for, and each join gives up after
            // ten seconds.
            if (t.getName().startsWith("md-")) t.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Then runs the services that the app started, as Android would. */
    private void settle() throws Exception {
        awaitApp();
        // Drains every recorded start, including any that a service command adds while this loop
        // runs.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                services.put(name, service);
            }
            service.withIntent(i).startCommand(0, ++startId);
            // A service that called stopSelf is destroyed and forgotten, so its next start creates
            // a new instance.
            if (shadowOf(service.get()).isStoppedBySelf()) services.remove(name).destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void report() {
        // Each script the app sends is a new string, so a repeated message still shows.
        String js = web.getLastEvaluatedJavascript();
        if (js != null && seen.add(js)) System.out.println("page <- " + js);
        // Only the last permission request is visible, so several requests made between two lines
        // show as one.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && seen.add(asked)) {
            System.out.println("permission asked (" + asked.requestCode + "): "
                    + String.join(", ", asked.requestedPermissions));
        }
        // Lists every notification currently posted; one posted again as a new object prints
        // again.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (seen.add(n)) {
                System.out.println("notification [" + n.getChannelId() + "] "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }
}
