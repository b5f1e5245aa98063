/*
 * Copies each ortho zip in turn on a background thread so the copying stays off the UI thread,
 * while tile requests call extractAssetZip for the same zips.
 */
package unnamed;

import com.evtavan.marennes.pilot.MainActivity;

/**
 * Run on its own thread by onCreate: copies out each offline map zip ahead of the first tile.
 */
public final class StartupTask implements Runnable {

    public final MainActivity activity;

    public final int kind;

    public StartupTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        for (String zipName : MainActivity.ORTHO_ZIP_NAMES) {
            this.activity.extractAssetZip(zipName);
        }
    }
}
