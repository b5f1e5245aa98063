/*
 * Both start methods use startForegroundService, which obliges the started service to call
 * startForeground soon after. Each service does this through startForeground here, with its own
 * notification id (2 for navigation, 3 for the watch) on a shared low-importance channel.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's services as foreground services (API 26 and up), and puts a started service
 * in the foreground with its ongoing notification.
 */
public final class ServiceLauncher {

    private ServiceLauncher() {
    }

    public static void startLocationService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void startWatchService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    // Channel "services" holds the ongoing notifications; type is the foreground service type.
    public static void startForeground(Service service, int id, String text, int type) {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService("notification");
        // Creating a channel that already exists leaves it as it is, so calling this on every
        // start does not change the channel.
        notificationManager.createNotificationChannel(new NotificationChannel("services", "Services", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(service, "services")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Pilot")
                .setContentText(text)
                .setOngoing(true)
                .build();
        // The type must be one the service declares for itself, or the system refuses to start it
        // in the foreground.
        service.startForeground(id, notification, type);
    }
}
