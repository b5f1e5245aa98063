package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Stand-in of the watch data layer (Google Play services' Wearable data API): an item's values. */
public final class WatchDataMap {

    public final Map<String, Object> entries = new HashMap<>();
}
