package unnamed;

import java.util.HashMap;

/**
 * Stand-in of the watch data layer (Google Play services' Wearable data API): a put request for
 * the app's data path, built into the item sent to the watch.
 */
public final class WatchPutRequest {

    public final WatchDataMap data = new WatchDataMap();

    public static WatchPutRequest create() {
        return new WatchPutRequest();
    }

    public WatchDataItem build() {
        // The path is always "/pilot" here, unlike the real put request, whose path is the one
        // given when it is created.
        return new WatchDataItem("/pilot", new HashMap<>(data.entries));
    }
}
