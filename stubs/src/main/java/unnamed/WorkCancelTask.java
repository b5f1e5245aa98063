package unnamed;

/**
 * Stand-in of the background-work library (AndroidX WorkManager): a cancel run on the serial
 * executor; kind 0 cancels the unique work "bms-watch".
 */
public final class WorkCancelTask implements Runnable {

    public final WorkScheduler scheduler;

    public final int kind;

    public WorkCancelTask(WorkScheduler scheduler, int kind) {
        this.scheduler = scheduler;
        this.kind = kind;
    }

    @Override
    public void run() {
        // In this stub any kind but 0 cancels nothing; WorkManager also cancels by id, tag or all
        // work.
        WorkChain chain = this.kind == 0 ? this.scheduler.uniqueWork.remove("bms-watch") : null;
        if (chain != null) {
            chain.cancel();
        }
    }
}
