/*
 * Runs the BMS watch end to end against a local HTTP server. Each test goes through the bridge to
 * the scheduler's "bms-watch" work and joins its thread before checking the stored preferences,
 * the fetch count and the posted notifications.
 */
package com.evtavan.marennes.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.WorkChain;
import unnamed.WorkScheduler;

@RunWith(RobolectricTestRunner.class)
public class BmsWatchTest {

    /**
     * Counts server hits, so a test can tell whether a check fetched at all.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Volatile because the server thread reads it while the test thread changes it.
     */
    private volatile String bulletin = "BMS 1";
    private HttpServer server;
    private String url;
    private Application app;
    private MainActivity.PilotBridge bridge;
    private NotificationManager manager;

    @Before
    public void start() throws Exception {
        // Port 0 picks a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            byte[] body = bulletin.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        bridge = PilotTestSupport.bridge(PilotTestSupport.launch());
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    // Runs the queued bridge calls; returns the "bms-watch" work.
    private WorkChain queued() throws InterruptedException {
        WorkScheduler scheduler = WorkScheduler.getInstance(app);
        CountDownLatch ran = new CountDownLatch(1);
        // The serial executor runs tasks in order, so once this marker has run, every bridge call
        // queued before it has been handled.
        scheduler.taskExecutor.serialExecutor.execute(ran::countDown);
        ran.await(10, TimeUnit.SECONDS);
        return scheduler.uniqueWork.get("bms-watch");
    }

    // Enables the watch; waits for its check to end.
    private void check() throws InterruptedException {
        bridge.enableBmsWatch(url);
        // Joining the work's thread waits until the fetch and any notification are done.
        queued().thread.join(10000);
    }

    @Test
    public void enableBmsWatchStoresUrlAndNotifies() throws Exception {
        check();
        assertEquals(url, app.getSharedPreferences("bms_watch", Context.MODE_PRIVATE).getString("bms_url", null));
        assertEquals("Nouveau bulletin meteo marine (BMS) disponible",
                shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void notifiesOnlyChangedBulletin() throws Exception {
        // The first check has no stored bulletin yet, so "BMS 1" notifies.
        check();
        manager.cancelAll();
        bulletin = "BMS 2";
        // "BMS 2" differs from the stored "BMS 1", so exactly one notification follows.
        check();
        assertEquals(1, shadowOf(manager).size());
        manager.cancelAll();
        // The same "BMS 2" again is fetched, making three fetches, but it is not notified.
        check();
        assertEquals(3, fetches.get());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void waitingCheckIsKeptThenCancelled() throws Exception {
        var connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // With no active network, the queued check waits instead of running.
        connectivity.setDefaultNetworkActive(false);
        bridge.enableBmsWatch(url);
        WorkChain waiting = queued();
        // A second enable while the first check waits keeps that check rather than starting
        // another one.
        bridge.enableBmsWatch(url);
        Thread.sleep(500);
        bridge.disableBmsWatch();
        // After disabling, an empty URL queues nothing, as the null below shows.
        bridge.enableBmsWatch("");
        assertNull(queued());
        connectivity.setDefaultNetworkActive(true);
        // The waiting check was cancelled, so restoring the network lets its thread end without
        // fetching or notifying, and the stored URL stays the one given first.
        waiting.thread.join(10000);
        assertEquals(url, app.getSharedPreferences("bms_watch", Context.MODE_PRIVATE).getString("bms_url", null));
        assertEquals(0, fetches.get());
        assertEquals(0, shadowOf(manager).size());
    }
}
