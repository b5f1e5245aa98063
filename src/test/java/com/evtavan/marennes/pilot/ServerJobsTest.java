/*
 * Tests the bridge calls that fetch tide and wind data and download an update, against a local
 * HTTPS server from StandInServer. That server serves files named by host and path and records
 * each request. Before each test the same two lines are written at all three paths and the server
 * started, and afterwards it is stopped. The tests check the scripts the page receives, the tide
 * request sent, errors when the server is down, answers that arrive after the app closes, and the
 * update's download and then its installer intent or a toast.
 */
package com.evtavan.marennes.pilot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public HttpsServer server;

    @Before
    public void startServer() throws Exception {
        // The three servers answer the same two lines.
        for (String file : new String[]{"maree.shom.fr/spm/hlt", "www.infosvent.fr/vent/la-palmyre-/59", "seapilot.example/maj/pilot.apk"}) {
            // Files sit at host/path, matching how the server resolves the Host header plus the
            // request path.
            Path path = folder.getRoot().toPath().resolve(file);
            Files.createDirectories(path.getParent());
            Files.writeString(path, "ligne 1\nligne 2");
        }
        // start clears the recorded requests, so each test sees only its own.
        server = StandInServer.start(folder.getRoot().toPath());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void tidesReachThePageAsOneLine() throws Exception {
        PilotTestSupport.bridge(PilotTestSupport.launch()).refreshShom();
        // The tide payload has its lines joined with no separator: "ligne 1\nligne 2" arrives as
        // "ligne 1ligne 2".
        PilotTestSupport.await("applyShomPayload(\"ligne 1ligne 2\");");
        // utc is the default zone's current offset in whole hours; an offset of 7200000 ms gives
        // 2.
        int hours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        // A request is recorded as host, a space, then path?query, and date is today's ISO date.
        assertEquals("maree.shom.fr /spm/hlt?harborName=ROYAN&duration=7&utc=" + hours + "&date=" + LocalDate.now() + "&correlation=1", StandInServer.requests.get(0));
    }

    @Test
    public void windReachesThePageWithItsLines() throws Exception {
        PilotTestSupport.bridge(PilotTestSupport.launch()).refreshWind();
        // Wind keeps each line followed by an escaped \n, so a trailing one appears after the last
        // line too.
        PilotTestSupport.await("applyWindPayload(\"ligne 1\\nligne 2\\n\");");
    }

    @Test
    public void tidesAndWindAnsweredAfterTheAppClosesAreDropped() throws Exception {
        ActivityController<MainActivity> app = PilotTestSupport.launchController();
        // Threads alive before the fetches; each thread missing from this set is joined afterwards
        // for up to 10 s.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        PilotTestSupport.bridge(app.get()).refreshShom();
        PilotTestSupport.bridge(app.get()).refreshWind();
        app.pause().stop().destroy();
        for (Thread fetch : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(fetch)) {
                fetch.join(10000);
            }
        }
        // Both answers are posted once the WebView is gone.
        shadowOf(Looper.getMainLooper()).idle();
        // Both fetches reached the server even though their answers came after destroy.
        assertEquals(2, StandInServer.requests.size());
    }

    @Test
    public void withoutServerTidesAndWindReportErrors() throws Exception {
        // With the server stopped both fetches fail to connect: tides report the exception class
        // in applyShomError, and wind calls applyWindError with no arguments.
        server.stop(0);
        MainActivity.PilotBridge bridge = PilotTestSupport.bridge(PilotTestSupport.launch());
        bridge.refreshShom();
        bridge.refreshWind();
        PilotTestSupport.await("applyShomError(\"java.net.ConnectException");
        PilotTestSupport.await("applyWindError()");
    }

    @Test
    public void updateIsSavedThenInstallerOpens() throws Exception {
        MainActivity activity = PilotTestSupport.launch();
        PilotTestSupport.bridge(activity).installFromUrl("https://seapilot.example/maj/pilot.apk", "pilot.apk");
        // The looper is polled until the installer activity has been started.
        Intent installer = PilotTestSupport.awaitMain(shadowOf(activity)::getNextStartedActivity);
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", installer.getAction() + " " + installer.getType());
        // The installer opens the finished Downloads entry named pilot.apk, whose content is the
        // served file.
        assertEquals(installer.getData() + ": ligne 1\nligne 2", PilotTestSupport.download("pilot.apk"));
    }

    @Test
    public void updateRefusedOrMissingToasts() throws Exception {
        MainActivity.PilotBridge bridge = PilotTestSupport.bridge(PilotTestSupport.launch());
        bridge.installFromUrl("http://seapilot.example/maj/pilot.apk", "pilot.apk");
        // Only the first 19 characters, "Mise a jour refusee", are compared, since the toast may
        // go on; an http URL is refused here, and another host next.
        assertEquals("Mise a jour refusee", PilotTestSupport.awaitToast(1).substring(0, 19));
        bridge.installFromUrl("https://otherseapilot.example/maj/pilot.apk", "pilot.apk");
        assertEquals("Mise a jour refusee", PilotTestSupport.awaitToast(2).substring(0, 19));
        bridge.installFromUrl("https://seapilot.example/maj/absent.apk", "pilot.apk");
        // A missing file answers 404, and its status code appears in the toast.
        assertEquals("Echec du telechargement de la mise a jour (HTTP 404)", PilotTestSupport.awaitToast(3));
    }
}
