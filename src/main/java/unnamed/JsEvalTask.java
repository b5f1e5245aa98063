/*
 * One Runnable type carries two jobs chosen by kind. Any non-zero kind treats value as script text
 * for the WebView. Kind 0 treats value as a Bluetooth address, opens an RFCOMM socket to it and
 * hands the socket and its stream to readNmeaStream.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.evtavan.marennes.pilot.MainActivity;

/**
 * Kinds 1 (NMEA status) and 2 (NMEA lines) evaluate the given script in the WebView on the UI
 * thread. Kind 0 is the Bluetooth NMEA reader, run on the reader thread with a MAC address.
 */
public final class JsEvalTask implements Runnable {

    public final MainActivity activity;

    public final String value;

    public final int kind;

    public JsEvalTask(MainActivity activity, String value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (this.kind != 0) {
            // The WebView is null once the activity is destroyed, and the script is then dropped.
            if (this.activity.webView != null) {
                this.activity.webView.evaluateJavascript(this.value, null);
            }
            return;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                this.activity.sendNmeaStatus("error", "Bluetooth indisponible sur cet appareil");
                return;
            }
            BluetoothDevice device = adapter.getRemoteDevice(this.value);
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(MainActivity.SPP_UUID);
            // connect blocks until the link is up or fails, which is why kind 0 runs off the UI
            // thread.
            socket.connect();
            String name = device.getName() != null ? device.getName() : this.value;
            this.activity.readNmeaStream(socket.getInputStream(), socket, "Bluetooth " + name);
        } catch (Exception e) {
            // Bad addresses, refused connections and other errors all end here as one error status
            // carrying the exception's message.
            this.activity.sendNmeaStatus("error", "Connexion Bluetooth impossible : " + e.getMessage());
        }
    }
}
