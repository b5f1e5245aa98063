/*
 * Calls the bridge's one-shot jobs on a launched activity and checks their visible effects: the
 * saved download and its toasts, the share chooser, the played tones, the keep-screen-on window
 * flag and the device id.
 */
package com.evtavan.marennes.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import libcore.content.type.MimeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {

    @Test
    public void saveWritesToDownloadsOrToastsTheFailure() throws Exception {
        // The media store takes known types only, and Android's table lacks GPX: this device has it.
        MimeMap types = MimeMap.getDefault().buildUpon().addMimeMapping("application/gpx+xml", "gpx").build();
        // Swapping the supplier makes the extended table the default before the bridge saves
        // anything.
        MimeMap.setDefaultSupplier(() -> types);
        MainActivity.PilotBridge bridge = PilotTestSupport.bridge(PilotTestSupport.launch());
        // The name is cut to its last segment and "?" becomes "_", as the expected "trace_.gpx"
        // shows, and the content is passed as base64.
        bridge.saveFile("../notes/trace?.gpx", "application/gpx+xml", "PGdweC8+");
        assertEquals("Fichier enregistre : Telechargements/trace_.gpx", PilotTestSupport.awaitToast(1));
        assertTrue(PilotTestSupport.download("trace_.gpx").endsWith(": <gpx/>"));
        // This content is not valid base64, so the save fails and the second toast reports it.
        bridge.saveFile("trace.gpx", "application/gpx+xml", "texte brut");
        assertEquals("Echec de l'enregistrement du fichier", PilotTestSupport.awaitToast(2));
    }

    @Test
    public void shareOpensAChooser() {
        MainActivity activity = PilotTestSupport.launch();
        PilotTestSupport.bridge(activity).shareText("Maree", "PM 12:30");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent sits inside the chooser, which carries it as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Maree PM 12:30", share.getStringExtra(Intent.EXTRA_SUBJECT) + " " + share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void alarmTonePlaysTheLevelsTone() {
        MainActivity.PilotBridge bridge = PilotTestSupport.bridge(PilotTestSupport.launch());
        bridge.alarmTone("danger", 5000);
        bridge.alarmTone("inconnu", 500);
        // The 5000 ms request plays for 2 s, and the unknown level still plays a tone of another
        // type for its full 500 ms.
        assertEquals("[Tone{type=53, duration=PT2S}, Tone{type=24, duration=PT0.5S}]", ShadowToneGenerator.getPlayedTones().toString());
    }

    @Test
    public void keepScreenOnSetsAndClearsTheFlag() {
        MainActivity activity = PilotTestSupport.launch();
        PilotTestSupport.bridge(activity).setKeepScreenOn(true);
        // The bridge sets the flag on the activity's window, so the test reads it from there.
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        PilotTestSupport.bridge(activity).setKeepScreenOn(false);
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test
    public void deviceIdIsTheSecureAndroidId() {
        MainActivity activity = PilotTestSupport.launch();
        // The bridge returns this secure setting unchanged.
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "5f3a9c01");
        assertEquals("5f3a9c01", PilotTestSupport.bridge(activity).getStableDeviceId());
    }
}
