package unnamed;

/** Stand-in of the background-work library (AndroidX WorkManager): the network a request needs. */
public enum NetworkRequirement {
    CONNECTED
}
