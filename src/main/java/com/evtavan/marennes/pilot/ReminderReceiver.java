/*
 * Posts each reminder as a high-importance notification whose title, body and id come from the
 * alarm intent's extras, while prepare only creates the channel on API 26 and up.
 */
package com.evtavan.marennes.pilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarms set by PilotBridge.scheduleReminder and posts the reminder's notification.
 */
public class ReminderReceiver extends BroadcastReceiver {

    public static final String CHANNEL_ID = "reminders";

    // The channel is created before each alarm is set, so it exists when the alarm fires.
    public static void prepare(Context context) {
        // Below API 26 there are no notification channels, so nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Rappels", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Tapping the notification opens the app.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Every reminder uses request code 0 and the same intent, so they all share one
        // PendingIntent. It is immutable because nothing fills it in later.
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        // Reminders with the same id replace one another, and an intent without "id" posts under
        // 0.
        notificationManager.notify(intent.getIntExtra("id", 0), notification);
    }
}
