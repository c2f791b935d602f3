/*
 * Checks the biometric lock. Turning it on through the bridge hides the page behind a prompt until
 * authentication succeeds, and a cancelled prompt finishes the activity until the bridge turns the
 * lock off.
 */
package com.torsavik.portals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class BiometricTest extends AppCase {

    @Test
    public void enableBiometricsLocksUntilAuthenticated() {
        launch(null);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        bridge.enableBiometrics();
        // Idling first lets any work posted to the main looper run before the prompt is read.
        idle();
        assertTrue(bridge.biometricEnabled());
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals(app.getString(R.string.biometric_title), prompt.getTitle());
        assertEquals(app.getString(R.string.biometric_sub), prompt.getSubtitle());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelledLockClosesTheAppUntilDisabled() {
        // The flag is set before launch, so the prompt comes from onCreate itself.
        app.getSharedPreferences("md_portals_native", 0).edit().putBoolean("biometric", true).commit();
        launch(null);
        ShadowBiometricPrompt.cancelCurrentSession();
        idle();
        assertTrue(activity.isFinishing());
        bridge.disableBiometrics();
        // Reset drops the first launch's prompt, so the null check below sees only the second
        // launch.
        ShadowBiometricPrompt.reset();
        launch(null);
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
