/*
 * Runs the app from its launcher intent and prints what the splash and home screens show. It
 * relies on the splash handing over after 790 ms. The clock is moved by exactly that amount, and
 * the recorded intent is started as the home screen. waitFor then idles until the home list has
 * rows, and the test prints the filter and sort labels and each row.
 */
package com.soldanex.app.getapk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.util.getapk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device's home screen would and prints what its home screen shows. Not part
 * of the test run: `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when no launcher activity is declared, and
        // Screens.start would then throw.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Screens.start(launcher);
        System.out.println(Screens.text(splash, R.id.tv_version));
        ShadowLooper.idleMainLooper(790, TimeUnit.MILLISECONDS);

        final Activity home = Screens.start(shadowOf(splash).getNextStartedActivity());
        // Times out after ten seconds if the home list never shows a row.
        Screens.waitFor(() -> !Screens.rows(home).isEmpty());
        System.out.println(Screens.text(home, R.id.tv_filter) + " " + Screens.text(home, R.id.tv_filter_info)
                + ", " + Screens.text(home, R.id.tv_sort) + " " + Screens.text(home, R.id.tv_sort_info));
        for (String row : Screens.rows(home)) {
            System.out.println(row);
        }
    }
}
