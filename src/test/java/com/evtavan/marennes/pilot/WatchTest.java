/*
 * Tests pushing JSON payloads to a watch and the behaviour of WatchService, reading
 * PutDataCall.watch as the record of data items sent, by path. A watch is counted as present once
 * installCompanion has installed a package of the companion app's name. Without it no payload is
 * pushed and the service stops itself. start builds and starts WatchService from the intent the
 * app started.
 */
package com.evtavan.marennes.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import unnamed.PutDataCall;
import unnamed.WatchDataItem;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    @Before
    public void clearWatch() {
        // PutDataCall.watch is static and outlives each test, so it is emptied first.
        PutDataCall.watch.clear();
    }

    private static void installCompanion() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.wearable.app";
        shadowOf(getApplication().getPackageManager()).installPackage(info);
    }

    private static ShadowService start(Intent intent) {
        return shadowOf(Robolectric.buildService(WatchService.class, intent).create()
                .startCommand(0, 1).get());
    }

    @Test
    public void pushSendsEachPayload() throws Exception {
        installCompanion();
        var bridge = PilotTestSupport.bridge(PilotTestSupport.launch());
        long before = System.currentTimeMillis();
        bridge.pushToWatch("{\"sog\":5.2}");
        // Two identical pushes must both be sent, so the test waits for two items under /pilot.
        bridge.pushToWatch("{\"sog\":5.2}");
        // The calls run on their own threads.
        List<WatchDataItem> items = PilotTestSupport.awaitMain(() -> {
            List<WatchDataItem> sent = PutDataCall.watch.get("/pilot");
            return sent != null && sent.size() == 2 ? sent : null;
        });
        for (WatchDataItem item : items) {
            assertEquals("{\"sog\":5.2}", item.entries.get("json"));
            // t is the send time in epoch ms and must fall between before and now.
            long sent = (Long) item.entries.get("t");
            assertTrue(sent >= before && sent <= System.currentTimeMillis());
        }
    }

    @Test
    public void noWatchNoPushAndPausedTimers() {
        var controller = PilotTestSupport.launchController();
        PilotTestSupport.bridge(controller.get()).pushToWatch("{\"sog\":5.2}");
        // Without the companion package nothing is sent.
        assertTrue(PutDataCall.watch.isEmpty());
        controller.pause();
        // Pausing the activity must set timersPaused.
        assertTrue(controller.get().timersPaused);
    }

    @Test
    public void serviceStaysOnlyWithWatch() {
        // The permission is granted before launch, since the launch is what starts WatchService
        // here.
        shadowOf(getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        PilotTestSupport.launch();
        Intent intent = shadowOf(getApplication()).getNextStartedService();
        assertEquals(WatchService.class.getName(), intent.getComponent().getClassName());
        // The first start, without the companion, stops itself. After installCompanion the same
        // intent keeps the service running with a foreground notification.
        assertTrue(start(intent).isStoppedBySelf());
        installCompanion();
        ShadowService service = start(intent);
        assertFalse(service.isStoppedBySelf());
        assertNotNull(service.getLastForegroundNotification());
    }
}
