package unnamed;

import android.content.Context;

/**
 * Stand-in of the watch data layer (Google Play services' Wearable data API): the data client,
 * with the dispatcher that runs its calls and the handler that receives their results.
 */
public final class WatchDataClient {

    public final CallDispatcher dispatcher = new CallDispatcher();

    public final CallbackHandler handler = CallbackHandler.DEFAULT;

    public WatchDataClient(Context context, WatchApiOptions options, int flags) {
    }
}
