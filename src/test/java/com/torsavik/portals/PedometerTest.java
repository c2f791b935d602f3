/*
 * Tests the step tracker end to end under Robolectric. The page's bridge starts and stops the
 * pedometer, and the tests hand each resulting start intent to StepTrackerService themselves. Fake
 * step-sensor readings go to whatever listeners the service registered. The checks cover the delta
 * the page consumes, the session total, the total saved to md_steps_native on stop, and a service
 * started with no intent picking that total up again.
 */
package com.torsavik.portals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class PedometerTest extends AppCase {

    private final SensorManager sensors = app.getSystemService(SensorManager.class);
    private final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    private final Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
    private ServiceController<StepTrackerService> service;

    /**
     * Both sensors are added before launch so the service can find them. The service is then built
     * from the exact intent the bridge sent and given start id 1, because Robolectric only records
     * started services and does not run them.
     */
    private void startFromThePage(String sensitivity) {
        shadowOf(sensors).addSensor(counter);
        shadowOf(sensors).addSensor(detector);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.POST_NOTIFICATIONS);
        launch(null);
        bridge.startPedometer(sensitivity);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StepTrackerService.ACTION_START, started.getAction());
        assertEquals(sensitivity, started.getStringExtra(StepTrackerService.EXTRA_SENS));
        service = Robolectric.buildService(StepTrackerService.class, started).create().startCommand(0, 1);
    }

    private void stopFromThePage() {
        bridge.stopPedometer();
        idle();
        // Delivers the bridge's stop intent to the same service instance with start id 2, then
        // destroys it; after this the session total is expected in preferences.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).destroy();
    }

    private void sense(Sensor sensor, float value) {
        // Builds a one-value event for the given sensor and hands it to every listener registered
        // on the shadow sensor manager.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{value}).build());
    }

    @Test
    public void stepCounterReachesThePage() {
        startFromThePage("high");
        sense(counter, 1000);
        sense(counter, 1012);
        assertTrue(bridge.isPedometerRunning());
        // 1012 minus the first reading of 1000 gives 12. Consuming clears the pending delta, so
        // the next call returns 0 while the session total stays at 12.
        assertEquals(12, bridge.consumeStepDelta());
        assertEquals(0, bridge.consumeStepDelta());
        assertEquals(12, bridge.getSessionSteps());
        stopFromThePage();
        assertFalse(bridge.isPedometerRunning());
        assertEquals(12, app.getSharedPreferences("md_steps_native", 0).getInt("session_steps", -1));
    }

    @Test
    public void counterRulesAndRestart() {
        startFromThePage("normal");
        sense(counter, 1000);
        // A reading below the previous one must not take steps away, so the session stays at 0.
        sense(counter, 990);
        assertEquals(0, bridge.getSessionSteps());
        sense(counter, 1300);
        assertEquals(200, bridge.getSessionSteps());
        // A detector event leaves the session at 200 while the counter is reporting.
        sense(detector, 1);
        assertEquals(200, bridge.getSessionSteps());
        stopFromThePage();

        app.getSharedPreferences("md_steps_native", 0).edit().putInt("session_steps", 345).commit();
        // A service built without an intent, as after a restart, must restore the saved 345 and
        // report itself running.
        Robolectric.buildService(StepTrackerService.class).create().startCommand(0, 1);
        assertEquals(345, bridge.getSessionSteps());
        assertTrue(bridge.isPedometerRunning());
        stopFromThePage();
    }
}
