package unnamed;

/**
 * Stand-in of the background-work library (AndroidX WorkManager): the system network request
 * a constraint may name; the app names none (null), so the network requirement alone decides.
 */
public final class NetworkRequestSpec {

    public NetworkRequestSpec(Object request) {
    }
}
