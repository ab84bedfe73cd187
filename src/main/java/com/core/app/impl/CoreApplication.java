/*
 * Application base that keeps a live list of this process's activities through lifecycle callbacks
 * registered in onCreate. AppSettings is loaded there too, before any activity exists. applyTheme
 * depends on both: it stores the new theme id, then recreates every tracked activity, and each one
 * reads the stored id again as it is rebuilt.
 */
package com.core.app.impl;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.core.app.impl.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Base application. It loads AppSettings before any screen runs, hands out the registry of
 * concrete classes and applies a newly chosen theme to every open screen.
 */
public abstract class CoreApplication extends Application {

    /**
     * Activities created and not yet destroyed, so that applyTheme can recreate each of them.
     */
    private final List<Activity> activities = new ArrayList<>();

    protected abstract AppComponentProvider createRegistry();

    /**
     * Calls createRegistry on every call, so whether callers share one registry object depends on
     * the subclass.
     */
    public AppComponentProvider getRegistry() {
        return createRegistry();
    }

    /**
     * Saves the theme, then recreates the open screens: BaseActivity sets the saved theme in
     * onCreate, so each comes back with the new one.
     */
    public void applyTheme(int themeId) {
        AppSettings.getInstance().setTheme(themeId, this);
        // Iterates over a copy, because recreating removes and adds entries.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.recreate();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AppSettings.getInstance() is null until this has run, and every screen uses it.
        AppSettings.init(this);

        // The callbacks run for every activity of this process. An activity is added when it is
        // created and removed when it is destroyed, so finished screens are never recreated by
        // applyTheme.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }
}
