package unnamed;

import java.util.Set;

/**
 * Stand-in of the background-work library (AndroidX WorkManager): what a request needs before
 * its worker runs. Only the network is checked; the app sets no other condition.
 */
public final class WorkConstraints {

    public final NetworkRequirement networkType;

    public WorkConstraints(NetworkRequestSpec networkRequest, NetworkRequirement networkType,
            boolean requiresCharging, boolean requiresDeviceIdle, boolean requiresBatteryNotLow,
            boolean requiresStorageNotLow, long triggerContentUpdateDelay, long triggerContentMaxDelay,
            Set contentUriTriggers) {
        // Every argument but networkType is dropped, so those conditions never hold work back,
        // unlike in WorkManager.
        this.networkType = networkType;
    }
}
