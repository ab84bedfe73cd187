/*
 * Runs APK export requests one at a time on an IntentService worker thread and shows their
 * progress in a notification. Each start increments pendingCount on the main thread and each
 * handled intent decrements it, so the count shows how many requests wait behind the current one.
 * Command 100 reads the selected entries, destination, zip flag and name from the intent extras
 * and hands them to StorageApkExporter, whose callbacks update the notification and scan each
 * exported file. Removing the app's task sets stopped and cancels all notifications; from then on
 * later callbacks skip their notifications and confirmExport returns false.
 */
package com.core.app.impl.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util.getapk.R;

import com.core.app.impl.apkinfo.AppEntry2;
import com.core.app.impl.util.MediaFiles;
import com.core.app.impl.util.UiUtils;
import com.core.app.impl.support.NotificationHelper;
import com.core.app.impl.support.StorageApkExporter;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ApkService extends IntentService {

    private static final String TAG = "ContentValues";

    private NotificationManager notificationManager;
    /**
     * Counts intents received by onStartCommand but not yet taken by onHandleIntent; atomic
     * because the two methods run on different threads.
     */
    private final AtomicInteger pendingCount = new AtomicInteger();
    /**
     * Set on the main thread and read on the worker thread.
     */
    private volatile boolean stopped;
    /**
     * The name passed to super is used for the worker thread.
     */
    public ApkService() {
        super("ApkService");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved() called with: rootIntent = [" + rootIntent + "]");
        cancelNotifications();
    }

    private void cancelNotifications() {
        // Stays true for the life of this service instance, so every export handled afterwards
        // exits early.
        stopped = true;
        if(notificationManager!=null) {
            notificationManager.cancelAll();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Decremented first so the count excludes the intent now being handled; with one export
        // running and two more queued, it reads 2.
        pendingCount.decrementAndGet();
        Log.d(TAG, "onHandleIntent() called with: " + "Queue size: " + pendingCount + "."+Thread.currentThread().getName());
        // A missing command extra reads as -1 and matches no case, so the intent is ignored.
        final int cmd = intent.getIntExtra("com.core.app.impl.intent.data.service_cmd", -1);

        switch (cmd) {
            // export command
            case 100: {
                final List<AppEntry2> appItems = intent.getParcelableArrayListExtra("com.core.app.impl.intent.data.app_items");
                final boolean zip = intent.getBooleanExtra("com.core.app.impl.intent.data.zip", false);
                final String name = intent.getStringExtra("com.core.app.impl.intent.data.name");
                final String destFolder = intent.getStringExtra("com.core.app.impl.intent.data.dest_folder");
                exportApps(appItems, destFolder, zip, name);
                break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pendingCount.incrementAndGet();
        Log.d(TAG, "onStartCommand() called. Queue size: " + pendingCount + "."+Thread.currentThread().getName());
        return super.onStartCommand(intent, flags, startId);
    }

    private void exportApps(final List<AppEntry2> selectedApps, final String destFolderPath, final boolean zip, String zipFileName) {
        final NotificationHelper helper = new NotificationHelper();
        // A null or empty selection, or a command still waiting when the task was removed, exits
        // before any notification is shown.
        if (stopped || !UiUtils.isNotEmpty(selectedApps)) {
            return;
        }
        // The first notification reports item 1 of the selection size before the exporter starts;
        // confirmExport then replaces it for each item.
        helper.showNotification(this, notificationManager, getString(R.string.app_name),
                zip ? getString(R.string.zipping_, 1, selectedApps.size())
                        : getString(R.string.saving_, 1, selectedApps.size()));

        final StorageApkExporter exporter = new StorageApkExporter();
        exporter.export(destFolderPath, selectedApps, null, zip, zipFileName, new StorageApkExporter.ExportListener() {
            @Override
            public void onFinished() {
                // A stopped service skips the success notification so the cancelled notifications
                // stay cleared.
                if(stopped) return;
                helper.showNotification(ApkService.this, notificationManager, getString(R.string.app_name),
                        zip ? getString(R.string.zipped_successfully)
                                : getString(R.string.saved_successfully), true);

            }

            @Override
            public void onProgress(long current, long total) {

            }

            @Override
            public void onFileExported(String filePath) {
                // Null paths are skipped; every other exported path goes to
                // MediaFiles.scanMediaFile with the application context.
                if (filePath != null) {
                    MediaFiles.scanMediaFile(getApplicationContext(), filePath);
                }
            }

            @Override
            public boolean confirmExport(int current, int total) {
                Log.d(TAG, "onStartSaving() called with: " +
                        "index = [" + current + "], total = [" + total + "]"+stopped);
                // Returns false once stopped, without touching the notification; otherwise it
                // refreshes the progress text and returns true.
                if(stopped) return false;
                int pending = pendingCount.get();
                // Appended only while other requests are queued: with 2 waiting, the pending-task
                // string formatted with 2 is added in parentheses after the progress text.
                String pendingTasks = (pending>0)?" ("+getString(R.string.pending_task_, pending)+")":"";
                helper.showNotification(ApkService.this, notificationManager, getString(R.string.app_name),
                        (zip ? getString(R.string.zipping_, current, total)
                                        : getString(R.string.saving_, current, total))+pendingTasks
                        );
                return true;
            }
        });
    }

}
