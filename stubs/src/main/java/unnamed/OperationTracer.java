package unnamed;

import android.util.Log;

/** Stand-in of the background-work library (AndroidX WorkManager): logs launched operations. */
public final class OperationTracer {

    public void trace(String label) {
        Log.i("WorkScheduler", label);
    }
}
