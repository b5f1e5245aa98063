package unnamed;

import android.content.Context;

import java.util.function.Function;

/**
 * Stand-in of the background-work library (AndroidX WorkManager): builds a one-shot request,
 * spec, whose constraints the caller sets.
 */
public class WorkRequestBuilder {

    public final OneShotWorkRequest spec;

    public WorkRequestBuilder(Function<Context, Worker> factory) {
        this.spec = new OneShotWorkRequest(factory);
    }

    public OneShotWorkRequest build() {
        return this.spec;
    }
}
