/*
 * Exercises the NMEA sentence inputs behind the bridge: a TCP connection to a local gateway and a
 * paired Bluetooth device over an RFCOMM socket. It also covers the refusal of a public address
 * and of port 0, and the Bluetooth permission request. Each test drives the bridge as the page
 * would, then waits for the _status and _ingestRaw scripts the app evaluates. feed writes the
 * fixed RMC and GGA sentences with a timed pause, and their exact text is expected back inside a
 * batch.
 */
package com.evtavan.marennes.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class NmeaTest {

    /**
     * The sentence, checksum included, must come back unchanged, because the batch is matched
     * against this exact string.
     */
    static final String RMC = "$GPRMC,123519,A,4545.00,N,00110.00,W,5.2,084.4,160326,,*1A";

    static final String GGA = "$GPGGA,123520,4545.01,N,00110.01,W,1,08,0.9,2.0,M,46.9,M,,*47";

    // Two sentences, then a third after more than a second: the three arrive in one batch.
    static void feed(OutputStream out) throws Exception {
        // The sentences are ASCII with CRLF line ends, and the first two go out in a single write.
        out.write((RMC + "\r\n" + GGA + "\r\n").getBytes("ASCII"));
        out.flush();
        Thread.sleep(1200);
        out.write((RMC + "\r\n").getBytes("ASCII"));
        out.flush();
    }

    @Test
    public void tcpGatewaySentencesReachThePageInBatches() throws Exception {
        MainActivity activity = PilotTestSupport.launch();
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the one
        // connection; binding to loopback keeps the socket on the local host.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PilotTestSupport.bridge(activity).nmeaConnectTcp("127.0.0.1", server.getLocalPort());
            // The connecting status carries host:port, so the expected text is built from the port
            // the system chose.
            PilotTestSupport.await("_status(\"connecting\",\"127.0.0.1:" + server.getLocalPort() + "\")");
            try (Socket gateway = server.accept()) {
                feed(gateway.getOutputStream());
                // Only the start of the on status is matched; the text after the host is left
                // unchecked.
                PilotTestSupport.await("_status(\"on\",\"TCP 127.0.0.1:");
                String batch = PilotTestSupport.await("_ingestRaw(");
                // The batch holds the three sentences in arrival order as an array of quoted
                // strings. Passing batch as the message shows the actual script if the check
                // fails.
                assertTrue(batch, batch.contains("_ingestRaw([\"" + RMC + "\",\"" + GGA + "\",\"" + RMC + "\"]);"));
                PilotTestSupport.bridge(activity).nmeaStop();
                // Stopping must report the off status with an empty detail.
                PilotTestSupport.await("_status(\"off\",\"\")");
            }
        }
    }

    @Test
    public void tcpReaderAndSocketEndWhenTheAppCloses() throws Exception {
        ActivityController<MainActivity> app = PilotTestSupport.launchController();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PilotTestSupport.bridge(app.get()).nmeaConnectTcp("127.0.0.1", server.getLocalPort());
            try (Socket gateway = server.accept()) {
                PilotTestSupport.await("_status(\"on\",\"TCP 127.0.0.1:");
                // Closing the app through pause, stop and destroy must close the socket, so the
                // gateway side reads end of stream (-1) within the 10 s timeout instead of
                // blocking.
                app.pause().stop().destroy();
                gateway.setSoTimeout(10000);
                assertEquals(-1, gateway.getInputStream().read());
            }
        }
    }

    @Test
    public void tcpRefusesPublicAddressesAndInvalidPorts() throws Exception {
        MainActivity.PilotBridge bridge = PilotTestSupport.bridge(PilotTestSupport.launch());
        // An address outside loopback must be refused with an error status; only the start of the
        // message is compared.
        bridge.nmeaConnectTcp("203.0.113.5", 10110);
        PilotTestSupport.await("_status(\"error\",\"Adresse refus");
        // Port 0 must be refused as an invalid NMEA port.
        bridge.nmeaConnectTcp("127.0.0.1", 0);
        PilotTestSupport.await("_status(\"error\",\"Port NMEA invalide\")");
    }

    @Test
    public void bluetoothPermissionIsRequestedWithCode43() throws Exception {
        MainActivity activity = PilotTestSupport.launch();
        MainActivity.PilotBridge bridge = PilotTestSupport.bridge(activity);
        // No Bluetooth permission has been granted yet in this test.
        assertFalse(bridge.nmeaHasBtPermission());
        bridge.nmeaConnectBt("00:11:22:33:44:55");
        shadowOf(Looper.getMainLooper()).idle();
        // The app's request must carry code 43. Refusing every permission in it makes the page
        // receive the Bluetooth error status.
        assertEquals(43, PilotTestSupport.answerPermissions(activity, false).requestCode);
        PilotTestSupport.await("_status(\"error\",\"Permission Bluetooth refusee\")");
        bridge.nmeaConnectBt("00:11:22:33:44:55");
        shadowOf(Looper.getMainLooper()).idle();
        // On the second attempt all permissions are granted, and the connection then reports on
        // with the MAC it was given.
        PilotTestSupport.answerPermissions(activity, true);
        PilotTestSupport.await("_status(\"on\",\"Bluetooth 00:11:22:33:44:55\")");
        bridge.nmeaStop();
    }

    @Test
    public void bluetoothSentencesFromAPairedDeviceReachThePage() throws Exception {
        MainActivity activity = PilotTestSupport.launch();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Gateway NMEA");
        // One bonded device is set, so nmeaListPaired must return a one-element JSON array of its
        // name and mac.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
        MainActivity.PilotBridge bridge = PilotTestSupport.bridge(activity);
        assertEquals("[{\"name\":\"Gateway NMEA\",\"mac\":\"00:11:22:33:44:55\"}]", bridge.nmeaListPaired());
        assertTrue(bridge.nmeaHasBtPermission());
        bridge.nmeaConnectBt("00:11:22:33:44:55");
        PilotTestSupport.await("_status(\"on\",\"Bluetooth ");
        // The test writes to the input feeder of the shadow socket for this device and SPP_UUID,
        // which is the stream the app's reader takes sentences from.
        feed(shadowOf(device.createRfcommSocketToServiceRecord(MainActivity.SPP_UUID)).getInputStreamFeeder());
        String batch = PilotTestSupport.await("_ingestRaw(");
        // Only GGA has to appear; the exact layout of the batch is not checked here.
        assertTrue(batch, batch.contains(GGA));
        bridge.nmeaStop();
        PilotTestSupport.await("_status(\"off\",\"\")");
    }
}
