/*
 * A foreground service counts steps while the screen is off, taking them from the hardware step
 * counter, the step detector, or, when neither can be registered, an accelerometer peak detector.
 * The static start and stop helpers send intents, and onStartCommand either stops tracking or
 * enters the foreground, registers sensors and holds a partial wake lock. Steps build up in static
 * pendingDelta and sessionSteps under LOCK; consumeDelta drains the pending count and snapshotJson
 * reports both. The counts are written to SharedPreferences on every tenth step and on stop, so a
 * restart by the system (null or non-START intent) picks them up again. activeSource records which
 * sensor last supplied steps, and the other sources stand down once it is set.
 */
package com.torsavik.portals;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/** Always-on native step counter that keeps counting with the screen off. */
public class StepTrackerService extends Service implements SensorEventListener {
  public static final String ACTION_START = "com.torsavik.portals.START_STEPS";
  public static final String ACTION_STOP = "com.torsavik.portals.STOP_STEPS";
  public static final String EXTRA_SENS = "sensitivity";

  public static final int NOTIFY_ID = 71;
  private static final String PREFS = "md_steps_native";
  private static final Object LOCK = new Object();

  private static volatile boolean running = false;
  /**
   * pendingDelta holds steps not yet taken by consumeDelta, while sessionSteps holds the total
   * since the last user start; addSteps raises both together.
   */
  private static volatile int pendingDelta = 0;
  private static volatile int sessionSteps = 0;

  private static volatile int activeSource = 0; // 0 none, 1 counter, 2 detector, 3 accel
  /**
   * Set in onCreate, so consumeDelta only writes its cleared values once a service instance has
   * been created in this process.
   */
  private static Context appCtx;

  private SensorManager sensors;
  private Sensor stepCounter;
  private Sensor stepDetector;
  private Sensor accelerometer;
  private PowerManager.WakeLock wakeLock;
  private String sensitivity = "normal";

  private float lastMag = 0f;
  /**
   * Running mean and variance of acceleration magnitude, seeded near gravity at rest, both updated
   * with 0.94/0.06 weights in handleAccelStep.
   */
  private float meanMag = 9.8f;
  private float magVar = 0.5f;
  private long lastStepTs = 0;
  /**
   * -1 means no baseline yet: the step counter reports a running total, so the first event only
   * sets the baseline.
   */
  private static volatile float lastCounter = -1f;
  private boolean registered = false;
  /**
   * True once the counter or detector listener registered; accelerometer events are then ignored.
   */
  private boolean usingHardwareSteps = false;
  private long trackingStartedAt = 0;
  /**
   * accelLockPeaks counts consecutive peaks with a walking rhythm; accelWindowPeaks counts peaks
   * inside a 3.5 s window starting at accelWindowStart.
   */
  private int accelLockPeaks = 0;
  private long accelWindowStart = 0;
  private int accelWindowPeaks = 0;
  private static final int SRC_NONE = 0;
  private static final int SRC_COUNTER = 1;
  private static final int SRC_DETECTOR = 2;
  private static final int SRC_ACCEL = 3;

  public static boolean isRunning() {
    return running;
  }

  /**
   * Reads and clears the pending steps under the lock, and also clears the saved copy and saves the
   * session total and counter baseline with it, so a restart does not add them again.
   */
  public static int consumeDelta() {
    synchronized (LOCK) {
      int d = pendingDelta;
      pendingDelta = 0;
      if (appCtx != null) {
        appCtx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("pending_delta", 0)
            .putInt("session_steps", sessionSteps).putFloat("last_counter", lastCounter).apply();
      }
      return d;
    }
  }

  public static int getSessionSteps() {
    return sessionSteps;
  }

  /**
   * Built by concatenation; every field is a number, so nothing needs escaping.
   */
  public static String snapshotJson() {
    synchronized (LOCK) {
      return "{\"ok\":1,\"running\":" + (running ? 1 : 0)
          + ",\"pending\":" + pendingDelta
          + ",\"session\":" + sessionSteps
          + ",\"source\":" + activeSource + "}";
    }
  }

  public static void start(Context ctx) {
    start(ctx, "normal");
  }

  public static void start(Context ctx, String sensitivity) {
    Intent i = new Intent(ctx, StepTrackerService.class);
    i.setAction(ACTION_START);
    i.putExtra(EXTRA_SENS, sensitivity == null ? "normal" : sensitivity);
    // startForegroundService requires a prompt startForeground, which onStartCommand does through
    // goForeground before touching sensors.
    ctx.startForegroundService(i);
  }

  public static void stop(Context ctx) {
    Intent i = new Intent(ctx, StepTrackerService.class);
    i.setAction(ACTION_STOP);
    try {
      // Sending STOP lets onStartCommand save state first; if startService throws, stopService
      // still reaches onDestroy, which runs stopTracking.
      ctx.startService(i);
    } catch (Exception e) {
      ctx.stopService(new Intent(ctx, StepTrackerService.class));
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    appCtx = getApplicationContext();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent comes from a sticky restart: action is null, so userStart is false and state
    // is reloaded from preferences.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_STOP.equals(action)) {
      stopTracking();
      stopSelf();
      return START_NOT_STICKY;
    }
    if (intent != null && intent.hasExtra(EXTRA_SENS)) {
      String s = intent.getStringExtra(EXTRA_SENS);
      // A missing or empty extra keeps the previous sensitivity, "normal" by default.
      if (s != null && !s.isEmpty()) sensitivity = s;
    }
    boolean userStart = intent != null && ACTION_START.equals(action);
    goForeground();
    startTracking(userStart);
    return START_STICKY;
  }

  private void goForeground() {
    Notification n = buildNotification();
    // On Android 14 and later the health service type is tried first; if that throws, the untyped
    // call below is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      try {
        startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
        return;
      } catch (Exception ignored) {
      }
    }
    startForeground(NOTIFY_ID, n);
  }

  private Notification buildNotification() {
    Intent open = new Intent(this, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    open.putExtra("open", "steps");
    PendingIntent pi =
        PendingIntent.getActivity(
            this,
            NOTIFY_ID,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    int s;
    synchronized (LOCK) {
      s = sessionSteps;
    }
    String body = s <= 0 ? "Screen can be off. Walking…" : s + " steps this walk";
    return new NotificationCompat.Builder(this, PortalsApp.CHANNEL_STEPS)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getString(R.string.steps_notify_title))
        .setContentText(body)
        .setOngoing(true)
        .setSilent(true)
        .setContentIntent(pi)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
  }

  private boolean hasActivityRecognition() {
    // Before Android 10 activity recognition is not a runtime permission, so it counts as granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
    return ContextCompat.checkSelfPermission(this, "android.permission.ACTIVITY_RECOGNITION")
        == PackageManager.PERMISSION_GRANTED;
  }

  private void startTracking(boolean userStart) {
    // Only a user start with nothing running resets the walk; a repeated START while running keeps
    // the current counts and detector state.
    if (userStart && !running) {
      synchronized (LOCK) {
        sessionSteps = 0;
        pendingDelta = 0;
      }
      lastCounter = -1f;
      lastStepTs = 0;
      lastMag = 0f;
      meanMag = 9.8f;
      magVar = 0.5f;
      activeSource = SRC_NONE;
      accelLockPeaks = 0;
      accelWindowStart = 0;
      accelWindowPeaks = 0;
    }
    running = true;
    // Reset on every start, so accelerometer peaks are ignored for the first 1.2 s.
    trackingStartedAt = System.currentTimeMillis();
    SharedPreferences p = prefs();
    // Restarts reload saved values, falling back to what is in memory when a key is absent.
    if (!userStart) {
      synchronized (LOCK) {
        sessionSteps = p.getInt("session_steps", sessionSteps);
        pendingDelta = p.getInt("pending_delta", pendingDelta);
      }
      lastCounter = p.getFloat("last_counter", lastCounter);
      activeSource = p.getInt("active_source", activeSource);
    }
    sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
    if (sensors != null) {
      stepCounter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
      stepDetector = sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
      accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }
    registerSensors();
    acquireWake();
  }

  private void registerSensors() {
    // The registered flag stops a second start command from adding duplicate listeners.
    if (sensors == null || registered) return;
    boolean ok = false;
    boolean activityOk = hasActivityRecognition();
    usingHardwareSteps = false;
    try {
      if (activityOk && stepCounter != null) {
        ok = sensors.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL) || ok;
        usingHardwareSteps = ok;
      }
      if (activityOk && stepDetector != null) {
        boolean det = sensors.registerListener(this, stepDetector, SensorManager.SENSOR_DELAY_NORMAL);
        ok = det || ok;
        usingHardwareSteps = usingHardwareSteps || det;
      }
      // Missing ACTIVITY_RECOGNITION on Android 10+ blocks step sensors; accel still counts walking.
      if (!usingHardwareSteps && accelerometer != null) {
        // The faster game rate gives enough samples per stride for peak detection.
        ok = sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME) || ok;
      }
    } catch (Exception ignored) {
    }
    // If nothing registered, registered stays false, so a later start command retries.
    registered = ok;
  }

  private void stopTracking() {
    // Cleared first so sensor callbacks still in flight return early.
    running = false;
    if (sensors != null && registered) {
      try {
        sensors.unregisterListener(this);
      } catch (Exception ignored) {
      }
    }
    registered = false;
    releaseWake();
    synchronized (LOCK) {
      prefs().edit()
          .putInt("session_steps", sessionSteps)
          .putInt("pending_delta", pendingDelta)
          .putFloat("last_counter", lastCounter)
          .putInt("active_source", activeSource)
          .apply();
    }
    try {
      // Passing true also removes the ongoing notification.
      stopForeground(true);
    } catch (Exception ignored) {
    }
  }

  private void acquireWake() {
    try {
      if (wakeLock != null && wakeLock.isHeld()) return;
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (pm == null) return;
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torsavik:steps");
      // Not reference-counted, so one release frees it however many times it was acquired; with no
      // timeout it is held until releaseWake.
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
    } catch (Exception ignored) {
    }
  }

  private void releaseWake() {
    try {
      if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    } catch (Exception ignored) {
    }
    wakeLock = null;
  }

  private SharedPreferences prefs() {
    return getSharedPreferences(PREFS, MODE_PRIVATE);
  }

  private void addSteps(int n) {
    if (n <= 0) return;
    int shown;
    synchronized (LOCK) {
      pendingDelta += n;
      sessionSteps += n;
      shown = sessionSteps;
      // Saves only on multiples of 10, so recent steps may exist only in memory until the next
      // save, stop or consumeDelta.
      if (shown % 10 == 0) {
        prefs().edit()
            .putInt("pending_delta", pendingDelta)
            .putInt("session_steps", sessionSteps)
            .putFloat("last_counter", lastCounter)
            .putInt("active_source", activeSource)
            .apply();
      }
    }
    // The notification refreshes on multiples of 5; a counter jump can skip them, e.g. 8 plus 5
    // gives 13 with no refresh.
    if (shown % 5 == 0) {
      try {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(NOTIFY_ID, buildNotification());
      } catch (Exception ignored) {
      }
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (!running || event == null || event.sensor == null) return;
    int type = event.sensor.getType();
    if (type == Sensor.TYPE_STEP_COUNTER) {
      float v = event.values[0];
      if (lastCounter < 0) {
        lastCounter = v;
        activeSource = SRC_COUNTER;
        return;
      }
      // Example: baseline 1000 and event 1012 gives d = 12.
      int d = Math.round(v - lastCounter);
      // A smaller reading means the counter restarted; rebase without counting.
      if (d < 0) {
        lastCounter = v;
        return;
      }
      if (d > 0) {
        lastCounter = v;
        activeSource = SRC_COUNTER;
        // At most 200 steps are credited from a single event.
        if (d > 200) d = 200;
        addSteps(d);
      }
      return;
    }
    if (type == Sensor.TYPE_STEP_DETECTOR) {
      // Once the counter has supplied steps, detector events are dropped so the two hardware
      // sources do not both count the same step.
      if (activeSource == SRC_COUNTER) return;
      activeSource = SRC_DETECTOR;
      addSteps(1);
      return;
    }
    if (type == Sensor.TYPE_ACCELEROMETER) {
      // Prefer hardware steps when present; accel is the fallback.
      if (usingHardwareSteps || activeSource == SRC_COUNTER || activeSource == SRC_DETECTOR) return;
      handleAccelStep(event.values[0], event.values[1], event.values[2]);
    }
  }

  /** Detect walking impacts — screen-off friendly. */
  private void handleAccelStep(float x, float y, float z) {
    float mag = (float) Math.sqrt(x * x + y * y + z * z);
    float prevMean = meanMag;
    // diff uses the mean before this update, so the variance measures deviation from the earlier
    // average.
    meanMag = meanMag * 0.94f + mag * 0.06f;
    float diff = mag - prevMean;
    magVar = magVar * 0.94f + (diff * diff) * 0.06f;
    long now = System.currentTimeMillis();
    if (trackingStartedAt > 0 && now - trackingStartedAt < 1200) {
      lastMag = mag;
      return;
    }
    // Low variance means the phone is still; the rhythm count restarts so stray bumps must rebuild
    // it.
    if (magVar < 0.35f) {
      lastMag = mag;
      accelLockPeaks = 0;
      accelWindowPeaks = 0;
      return;
    }
    // Walking = repeated rhythmic peaks; earphone tap = single spike
    float thresh = 1.55f;
    int minMs = 360;
    int maxMs = 900;
    int lockNeed = 4;
    if ("low".equals(sensitivity)) {
      thresh = 2.05f;
      minMs = 420;
      maxMs = 850;
      lockNeed = 5;
    } else if ("high".equals(sensitivity)) {
      thresh = 1.25f;
      minMs = 300;
      maxMs = 1000;
      lockNeed = 3;
    }
    boolean rising = mag > lastMag;
    // A peak is recognised one sample late, when the signal falls. Example, normal sensitivity
    // with mean 9.8: lastMag 11.6 exceeds 11.35 and mag 11.0 is lower, so it is a peak.
    boolean peak = !rising && lastMag > meanMag + thresh;
    // At normal sensitivity the ceiling is mean plus 4.96, about 14.76 with mean 9.8.
    boolean plausible = lastMag < meanMag + thresh * 3.2f; // reject one-finger taps (huge spikes)
    long gap = now - lastStepTs;
    lastMag = mag;
    if (!peak || !plausible) return;
    // A gap under minMs is a bounce and leaves lastStepTs alone; a gap over three times maxMs
    // (2700 ms at normal) means walking stopped, so this peak starts a new rhythm.
    if (lastStepTs > 0 && (gap < minMs || gap > maxMs * 3L)) {
      if (gap < minMs) return;
      accelLockPeaks = 0;
      accelWindowPeaks = 0;
      accelWindowStart = now;
      lastStepTs = now;
      return;
    }
    lastStepTs = now;
    // The window restarts after 3.5 s, so accelWindowPeaks reflects recent cadence only.
    if (accelWindowStart == 0 || now - accelWindowStart > 3500) {
      accelWindowStart = now;
      accelWindowPeaks = 0;
    }
    accelWindowPeaks++;
    accelLockPeaks++;
    // At normal sensitivity the first three peaks of a rhythm are never credited; later peaks
    // count if the window has at least three peaks, and from the sixth peak on they always count
    // until the rhythm resets.
    if (accelLockPeaks < lockNeed) return;
    if (accelWindowPeaks < 3 && accelLockPeaks < lockNeed + 2) return;
    activeSource = SRC_ACCEL;
    addSteps(1);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onDestroy() {
    // Stopping here also saves the counts when the system destroys the service without a STOP
    // intent.
    stopTracking();
    super.onDestroy();
  }
}
