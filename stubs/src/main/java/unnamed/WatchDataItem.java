package unnamed;

import java.util.Map;

/** Stand-in of the watch data layer (Google Play services' Wearable data API): a data item. */
public final class WatchDataItem {

    public final String path;

    public final Map<String, Object> entries;

    // How long the item may wait before it is synced, in ms; 0 sends it now.
    public long syncDeadline;

    public WatchDataItem(String path, Map<String, Object> entries) {
        this.path = path;
        this.entries = entries;
    }
}
