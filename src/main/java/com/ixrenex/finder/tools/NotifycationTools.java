/*
 * Builds and posts a notification with the app name as title and the given text, each under a new
 * id so that none replaces another.
 */
package com.ixrenex.finder.tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ixrenex.finder.MainActivity;
import com.ixrenex.finder.R;

/**
 * Posts the app's event notifications: tags connecting and disconnecting, Bluetooth on and off.
 */
public class NotifycationTools {
    /** Ids from 1, well clear of ManagerService's foreground id. */
    private static int sNextId = 1;

    /**
     * synchronized on the class, so concurrent calls never read the same sNextId.
     */
    public static synchronized void createNotifcation(String text, Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
        // PendingIntent that opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(sNextId++, builder.build());
    }
}
