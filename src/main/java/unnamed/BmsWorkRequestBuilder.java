/*
 * Passes BmsWorker's constructor to the WorkRequestBuilder superclass as a constructor reference.
 */
package unnamed;

import com.evtavan.marennes.pilot.BmsWorker;

/** Builds the one-shot request that runs the BMS bulletin check. */
public final class BmsWorkRequestBuilder extends WorkRequestBuilder {

    public BmsWorkRequestBuilder() {
        super(BmsWorker::new);
    }
}
