/*
 * Checks the splash screen's timed hand-over: it shows the version, starts the main screen 790 ms
 * after creation and finishes itself, and starts nothing if the user leaves first. Robolectric's
 * paused main looper lets the test move the clock by exact amounts, so the boundary between 789
 * and 790 ms can be checked.
 */
package com.soldanex.app.getapk;

import android.content.Intent;

import app.util.getapk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsVersionThenOpensHomeAfter790ms() {
        // Created only, so that the clock stands where onCreate posted the launch.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertEquals("Version 1.3.2", Screens.text(splash, R.id.tv_version));

        // At 789 ms the posted launch has not run yet: nothing has started and the splash is still
        // open.
        ShadowLooper.idleMainLooper(789, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // One more millisecond reaches 790 ms, so the launch runs, starts MainActivity and
        // finishes the splash.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingBeforeTheHandOverStartsNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back is pressed halfway through the delay, and the activity is then paused, stopped and
        // destroyed. The posted launch must be dropped, so a full second later nothing has
        // started.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        controller.get().onBackPressed();
        controller.pause().stop().destroy();

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
