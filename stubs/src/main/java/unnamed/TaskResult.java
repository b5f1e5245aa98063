package unnamed;

/** Stand-in of the watch data layer (Google Play services' Wearable data API): a call's outcome. */
public final class TaskResult {

    public volatile Object value;
}
