package unnamed;

import android.content.Context;

/**
 * Stand-in of the background-work library (AndroidX WorkManager): a worker, made with the
 * application context; doWork runs on a background thread; stopped is set on cancel.
 */
public abstract class Worker {

    public final Context context;

    public volatile boolean stopped;

    public Worker(Context context) {
        this.context = context;
    }

    /**
     * Returns nothing here; WorkManager's doWork returns a Result.
     */
    public abstract void doWork();
}
