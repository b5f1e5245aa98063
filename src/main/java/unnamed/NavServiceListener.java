/*
 * Turns each fix into one JavaScript call that carries latitude, longitude, accuracy, speed,
 * bearing and time as plain numeric literals, and evaluates it through JsEvalTask's script path.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;

import com.evtavan.marennes.pilot.MainActivity;

/**
 * Set as NavLocationService.listener by MainActivity.onCreate: hands each fix to the page on the
 * UI thread.
 */
public final class NavServiceListener implements LocationListener {

    public final MainActivity activity;

    public NavServiceListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The script checks for the page object and its handler, so a page without them ignores
        // the fix instead of throwing.
        String jsCall = "if(window.BAIE_MARENNES_PILOT&&window.BAIE_MARENNES_PILOT.onNativeLocation)window.BAIE_MARENNES_PILOT.onNativeLocation(" + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy() + "," + location.getSpeed() + "," + location.getBearing() + "," + location.getTime() + ");";
        this.activity.runOnUiThread(new JsEvalTask(this.activity, jsCall, 1));
    }
}
