package unnamed;

import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the background-work library (AndroidX WorkManager): requests queued as unique work
 * by name. Their workers run in turn on a daemon thread, each once its network is there.
 */
public final class WorkChain {

    public final WorkScheduler scheduler;

    public final String name;

    public final List<OneShotWorkRequest> requests;

    public final List<Worker> workers = new ArrayList<>();

    public Thread thread;

    // policy: KEEP, the only one; parents: chains this one follows (the app's: none, 0).
    public WorkChain(WorkScheduler scheduler, String name, ExistingPolicy policy, List<OneShotWorkRequest> requests, int parents) {
        this.scheduler = scheduler;
        this.name = name;
        this.requests = requests;
    }

    // Through the serial executor, in order with cancels.
    public void enqueue() {
        this.scheduler.taskExecutor.serialExecutor.execute(this::start);
    }

    private void start() {
        WorkChain current = this.scheduler.uniqueWork.get(this.name);
        // KEEP leaves unfinished work of that name in place; finished work is replaced.
        if (current != null && current.thread.isAlive()) {
            return;
        }
        // Here the requests run one after another, while WorkManager runs a list of requests
        // enqueued together in parallel.
        for (OneShotWorkRequest request : this.requests) {
            this.workers.add(request.factory.apply(this.scheduler.context));
        }
        this.scheduler.uniqueWork.put(this.name, this);
        // The work lives only in this daemon thread and ends with the process, unlike WorkManager,
        // which stores work and runs it later.
        this.thread = new Thread(this::runWorkers);
        this.thread.setDaemon(true);
        this.thread.start();
    }

    private void runWorkers() {
        ConnectivityManager connectivity = this.scheduler.context.getSystemService(ConnectivityManager.class);
        try {
            for (int i = 0; i < this.workers.size(); i++) {
                // Without the network it needs, the work waits.
                while (this.requests.get(i).constraints.networkType == NetworkRequirement.CONNECTED
                        && connectivity.getActiveNetwork() == null) {
                    Thread.sleep(300);
                }
                if (this.workers.get(i).stopped) {
                    return;
                }
                this.workers.get(i).doWork();
            }
        } catch (InterruptedException e) {
            // Cancelled while waiting.
        }
    }

    // Pending workers never start; a running one is stopped.
    void cancel() {
        for (Worker worker : this.workers) {
            worker.stopped = true;
        }
        this.thread.interrupt();
    }
}
