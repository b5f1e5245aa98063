/*
 * Grants the page's location prompt directly when either location permission is held. Otherwise it
 * parks the origin and callback on the activity and asks for both permissions, leaving the
 * activity to answer later.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import com.evtavan.marennes.pilot.MainActivity;

/**
 * Answers the page's geolocation prompt: at once when a location permission is granted, else
 * after the permission request with code 42 (MainActivity.onRequestPermissionsResult).
 */
public final class MainWebChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (this.activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || this.activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            // retain is false, so the WebView does not remember the grant and the next prompt
            // comes here again.
            callback.invoke(origin, true, false);
            return;
        }
        // A second prompt before the result overwrites these, so only the latest callback gets an
        // answer.
        this.activity.pendingGeoOrigin = origin;
        this.activity.pendingGeoCallback = callback;
        this.activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 42);
    }
}
