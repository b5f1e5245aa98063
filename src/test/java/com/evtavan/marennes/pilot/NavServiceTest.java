/*
 * Checks under Robolectric that the page's navService bridge call starts NavLocationService as a
 * foreground service only when fine location permission is held. It also checks that each
 * simulated location fix reaches the page as an onNativeLocation script, and that turning
 * navigation off stops the service. The fix helper gives every Location the same accuracy, speed
 * and bearing, so the expected script text can be written out in full. The tests then wait on
 * PilotTestSupport's record of evaluated scripts.
 */
package com.evtavan.marennes.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NavServiceTest {

    /**
     * Accuracy 4, speed 2.5 and bearing 90 show up in the script as 4.0,2.5,90.0. The time in ms
     * is also set as elapsed realtime in ns, so 1000 ms gives 1000000000 ns, and the script's last
     * field is the time passed in.
     */
    static Location fix(double latitude, double longitude, long time) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(4f);
        location.setSpeed(2.5f);
        location.setBearing(90f);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L);
        return location;
    }

    @Test
    public void locationFixesReachThePageWhileTheServiceRuns() throws Exception {
        MainActivity activity = PilotTestSupport.launch();
        // Permission is granted before the bridge call; without it nothing starts, as the second
        // test checks.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        PilotTestSupport.bridge(activity).navService(true);
        // Running the main looper lets the work the bridge posted there finish before the started
        // service is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(NavLocationService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start intent, so the service is built from that intent and
        // startCommand drives its lifecycle until it posts its foreground notification.
        ServiceController<NavLocationService> service = Robolectric.buildService(NavLocationService.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        LocationManager locationManager = (LocationManager) activity.getSystemService("location");
        shadowOf(locationManager).simulateLocation(fix(45.75, -1.16, 1000L));
        PilotTestSupport.await("onNativeLocation(45.75,-1.16,4.0,2.5,90.0,1000)");
        // A second fix, two seconds later at a new position, checks that updates keep reaching the
        // page after the first one.
        shadowOf(locationManager).simulateLocation(fix(45.76, -1.17, 3000L));
        PilotTestSupport.await("onNativeLocation(45.76,-1.17,4.0,2.5,90.0,3000)");
        PilotTestSupport.bridge(activity).navService(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NavLocationService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The stop through the app is only recorded, so the service lifecycle is ended by hand.
        service.destroy();
    }

    @Test
    public void withoutLocationPermissionNothingStarts() {
        MainActivity activity = PilotTestSupport.launch();
        PilotTestSupport.bridge(activity).navService(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }
}
