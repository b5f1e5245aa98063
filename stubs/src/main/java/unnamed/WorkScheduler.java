package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Stand-in of the background-work library (AndroidX WorkManager): the scheduler, with the
 * unique work by name, the tracer and the serial executor.
 */
public final class WorkScheduler {

    private static WorkScheduler instance;

    public final Context context;

    public final Configuration configuration = new Configuration();

    public final TaskExecutor taskExecutor = new TaskExecutor();

    // Used on the serial executor only.
    public final HashMap<String, WorkChain> uniqueWork = new HashMap<>();

    private WorkScheduler(Context context) {
        this.context = context;
    }

    // One per application (a test host makes one per test).
    public static synchronized WorkScheduler getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A new instance replaces the old one whenever the application context differs;
        // WorkManager keeps one instance per process.
        if (instance == null || instance.context != application) {
            instance = new WorkScheduler(application);
        }
        return instance;
    }

    public static final class Configuration {
        public final OperationTracer tracer = new OperationTracer();
    }

    public static final class TaskExecutor {
        public final Executor serialExecutor = new SerialTaskExecutor();
    }
}
