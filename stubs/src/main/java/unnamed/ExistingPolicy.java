package unnamed;

/**
 * Stand-in of the background-work library (AndroidX WorkManager): what queuing unique work does
 * when unfinished work of that name exists; KEEP leaves it in place.
 */
public enum ExistingPolicy {
    KEEP
}
