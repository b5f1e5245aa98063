/*
 * Runs as a location foreground service that asks for fixes every 1000 ms with no minimum
 * distance, from GPS and also from the network provider when one exists. It forwards each fix to
 * whatever listener is set at that moment, and fixes that arrive while listener is null are
 * dropped.
 */
package com.evtavan.marennes.pilot;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import unnamed.ServiceLauncher;

/**
 * Foreground service of the navigation mode: while it runs, each location fix goes to listener,
 * which MainActivity.onCreate sets and onDestroy clears.
 */
public class NavLocationService extends Service implements LocationListener {

    public static volatile LocationListener listener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ServiceLauncher.startForeground(this, 2, "Navigation en cours : position suivie", ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        LocationManager locationManager = (LocationManager) getSystemService("location");
        // A repeated start replaces the previous request for this listener.
        locationManager.requestLocationUpdates("gps", 1000L, 0f, this);
        if (locationManager.getAllProviders().contains("network")) {
            locationManager.requestLocationUpdates("network", 1000L, 0f, this);
        }
        // Not sticky, so the system does not restart the service on its own after the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Read once into a local because listener is volatile and may be cleared between the null
        // check and the call.
        LocationListener target = listener;
        if (target != null) {
            target.onLocationChanged(location);
        }
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService("location")).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
