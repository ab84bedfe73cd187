/*
 * Builds a notification with the launcher icon as its large icon, a small logo and the primary
 * color, and posts it through the given NotificationManager. Each public method builds first and
 * then posts. The builder and the channel share one channel id. On Android 8.0 and later the
 * channel is created before each post, since the platform does not show notifications whose
 * channel does not exist.
 */
package com.core.app.impl.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import app.util.getapk.R;

public class NotificationHelper {

    /**
     * When withSound is false, setOnlyAlertOnce makes a repost under the same id update silently;
     * with true, every repost alerts again.
     */
    private Notification buildNotification(Context context, String title, String message, boolean withSound) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "69797979");
        builder.setSmallIcon(R.drawable.logo_trans)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setOnlyAlertOnce(!withSound).setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        return builder.build();
    }

    private void postNotification(Context context, NotificationManager notificationManager, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("69797979", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Every notification uses the fixed id 1000, so a new one replaces the one this helper
        // showed before.
        notificationManager.notify(1000, notification);

    }

    /**
     * Same as passing withSound false.
     */
    public void showNotification(Context context, NotificationManager notificationManager, String title, String message) {
        Notification notification = buildNotification(context, title, message, false);
        postNotification(context, notificationManager, notification);
    }

    public void showNotification(Context context, NotificationManager notificationManager, String title, String message, boolean withSound) {
        Notification notification = buildNotification(context, title, message, withSound);
        postNotification(context, notificationManager, notification);
    }

}
