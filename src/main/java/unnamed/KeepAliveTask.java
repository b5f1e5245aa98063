/*
 * Reschedules itself every 45 s while the activity stays resumed, and the first run after a pause
 * or destroy finds the check false, which ends the chain.
 */
package unnamed;

import com.evtavan.marennes.pilot.MainActivity;

/**
 * Posted 45 s after each resume: while the activity is resumed with its WebView, the page's
 * timers are resumed and the task is posted again 45 s later.
 */
public final class KeepAliveTask implements Runnable {

    public final int kind;

    public final MainActivity activity;

    public KeepAliveTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.resumed && this.activity.webView != null) {
            this.activity.webView.resumeTimers();
            this.activity.mainHandler.postDelayed(this, 45000);
        }
    }
}
