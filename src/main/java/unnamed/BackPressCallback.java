/*
 * Closes the activity unless the page's back handler returned the boolean true.
 */
package unnamed;

import android.webkit.ValueCallback;

import com.evtavan.marennes.pilot.MainActivity;

/**
 * Receives the page's answer to window.__handleBack(): unless the page answers true, the
 * activity closes.
 */
public final class BackPressCallback implements ValueCallback<String> {

    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String value) {
        // The value is the script result as JSON, so only a boolean true matches, and a string
        // "true", null or undefined all close the activity.
        if (!"true".equals(value)) {
            this.activity.finish();
        }
    }
}
