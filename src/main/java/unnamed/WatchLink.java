/*
 * Looks up the companion package by name, and the lookup throws when the package is absent, which
 * sets available to false.
 */
package unnamed;

import android.content.Context;

/**
 * Whether a watch can be reached: true when the watch's companion app is installed.
 */
public final class WatchLink {

    /**
     * Volatile so that a refresh on one thread is seen by readers on another, and false until the
     * first refresh.
     */
    public static volatile boolean available = false;

    private WatchLink() {
    }

    public static void refresh(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.wearable.app", 0);
            available = true;
        } catch (Exception e) {
            available = false;
        }
    }
}
