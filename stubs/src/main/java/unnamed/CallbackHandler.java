package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in of the watch data layer (Google Play services' Wearable data API): posts callbacks to
 * the main thread.
 */
public final class CallbackHandler {

    public static final CallbackHandler DEFAULT = new CallbackHandler();

    public void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
