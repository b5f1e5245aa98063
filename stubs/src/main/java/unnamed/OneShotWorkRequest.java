package unnamed;

import android.content.Context;

import java.util.function.Function;

/** Stand-in of the background-work library (AndroidX WorkManager): run a worker once. */
public final class OneShotWorkRequest {

    public final Function<Context, Worker> factory;

    public WorkConstraints constraints;

    public OneShotWorkRequest(Function<Context, Worker> factory) {
        this.factory = factory;
    }
}
