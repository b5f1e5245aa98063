package unnamed;

/** Stand-in of the watch data layer (Google Play services' Wearable data API): client options. */
public final class WatchApiOptions {

    public static final WatchApiOptions DEFAULT = new WatchApiOptions();
}
