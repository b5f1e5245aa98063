/*
 * Evaluates a guarded script that passes the result to the page's handler as a literal true or
 * false, and does nothing once the WebView is gone.
 */
package unnamed;

import com.evtavan.marennes.pilot.MainActivity;

/**
 * Tells the page the result of the notification permission request (code 44).
 */
public final class NotifPermissionTask implements Runnable {

    public final MainActivity activity;

    public final boolean granted;

    public NotifPermissionTask(MainActivity activity, boolean granted) {
        this.activity = activity;
        this.granted = granted;
    }

    @Override
    public void run() {
        if (this.activity.webView != null) {
            this.activity.webView.evaluateJavascript("window.BAIE_MARENNES_PILOT && BAIE_MARENNES_PILOT.onNotifPermission && BAIE_MARENNES_PILOT.onNotifPermission(" + this.granted + ");", null);
        }
    }
}
