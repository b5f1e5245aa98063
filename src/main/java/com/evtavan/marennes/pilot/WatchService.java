/*
 * Puts itself in the foreground as a connected-device service and then checks WatchLink. With a
 * watch it stays and asks to be restarted after a kill; without one it stops at once.
 */
package com.evtavan.marennes.pilot;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import unnamed.ServiceLauncher;
import unnamed.WatchLink;

/**
 * Keeps the app in the foreground while a watch is reachable, so the page goes on feeding it in
 * the background. With no watch the service stops itself.
 */
public class WatchService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must go to the foreground, even when it
        // then stops for want of a watch.
        ServiceLauncher.startForeground(this, 3, "Montre connectee : la page continue de l'alimenter", ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        WatchLink.refresh(this);
        if (!WatchLink.available) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Sticky, so the system restarts the service after killing it, and that restart checks for
        // a watch again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
