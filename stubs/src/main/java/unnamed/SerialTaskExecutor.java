package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in of the background-work library (AndroidX WorkManager): runs tasks in turn, off the main thread. */
public final class SerialTaskExecutor implements Executor {

    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void execute(Runnable task) {
        this.thread.execute(task);
    }
}
