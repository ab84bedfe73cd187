/*
 * Helpers shared by the app's Robolectric tests. start turns an explicit Intent into a fully
 * set-up activity. waitFor alternates idling the main looper with short sleeps, so results posted
 * from background threads get to run. rows and texts flatten the laid-out children of a
 * RecyclerView into strings for assertions. apkItemUpdates registers a local receiver whose list
 * fills as broadcasts arrive, so it must be called before the action under test.
 */
package com.soldanex.app.getapk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: start the screen an Intent names as the app would, wait for the app's background
 * loads, and read what a screen shows.
 */
final class Screens {

    private Screens() {
    }

    /** Creates, starts, resumes and shows the activity that the intent names. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // Only explicit intents work: getComponent is null for an implicit one, and this line then
        // throws. The cast is unchecked, so a wrong T fails only where the caller assigns the
        // result.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible in that order.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Collects the app's local "apk item updated" broadcasts (rename, delete, move) from now on. */
    static List<Intent> apkItemUpdates(Context context) {
        // The caller gets the very list the receiver appends to, so broadcasts that arrive later
        // show up in it.
        final List<Intent> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("intent.action.myapk.apk_item_updated"));
        return updates;
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds (10 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is fixed before the first idle, so the ten seconds include that first
        // looper run.
        long end = System.currentTimeMillis() + 10000;
        // Idling before the first check means that even () -> true flushes the main looper once;
        // the tests use this as a plain "let posted work run".
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep gives background threads time to post their results, and the idle that
            // follows runs those callbacks on the paused main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The visible texts of each row of the list, joined by " | ". */
    static List<String> rows(Activity activity) {
        return rows(activity.getWindow().getDecorView());
    }

    /** The same for the list inside a view, such as a dialog's. */
    static List<String> rows(View root) {
        // Always looks for R.id.recycler_view; a root without one gives null, and getChildCount
        // then throws.
        RecyclerView list = root.findViewById(app.util.getapk.R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view are missing from the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            rows.add(row.toString());
        }
        return rows;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are joined, with " | " between them; a row whose texts are "A" and
        // "B" gives "A | B". An empty TextView is not a ViewGroup, so it adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
