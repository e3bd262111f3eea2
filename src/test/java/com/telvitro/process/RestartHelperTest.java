/*
 * Checks that RestartHelperActivity, created with a "next" intent and a "pid" extra, starts that
 * next activity, kills that process, finishes and exits with status 0. A temporary SecurityManager
 * turns the exit into a SecurityException, so the test process survives and can check the results
 * afterwards.
 */
package com.telvitro.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvitro.client.MuNativeActivity;
import com.telvitro.client.RestartHelperActivity;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/**
 * Outside com.telvitro.client on purpose: Robolectric instruments that package, and an
 * instrumented SecurityManager recurses into its own permission checks.
 */
@RunWith(RobolectricTestRunner.class)
public class RestartHelperTest {
    @Test
    public void restartHelperStartsNextKillsOldProcessAndExits() {
        Intent next = new Intent(RuntimeEnvironment.getApplication(), MuNativeActivity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestartHelperActivity.class)
                .putExtra("next", next).putExtra("pid", 4242);
        ActivityController<RestartHelperActivity> controller = Robolectric.buildActivity(RestartHelperActivity.class, intent);
        SecurityManager previous = System.getSecurityManager();
        // The empty checkPermission allows every other check, including putting back the previous
        // manager. Only checkExit refuses, and it puts the exit status into the message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        Throwable exit = null;
        try {
            controller.create();
        } catch (Throwable thrown) {
            exit = thrown;
        } finally {
            // This runs in finally, so the original manager comes back even when create throws.
            System.setSecurityManager(previous);
        }
        while (exit != null && !(exit instanceof SecurityException)) exit = exit.getCause();
        assertEquals("exit 0", exit.getMessage());
        assertEquals(next.getComponent(), shadowOf(controller.get()).getNextStartedActivity().getComponent());
        // 4242 matches the "pid" extra passed above.
        assertTrue(ShadowProcess.wasKilled(4242));
        assertTrue(controller.get().isFinishing());
    }

}
