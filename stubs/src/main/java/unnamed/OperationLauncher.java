package unnamed;

/** Stand-in of the background-work library (AndroidX WorkManager): traces and runs a task. */
public final class OperationLauncher {

    public static void launch(OperationTracer tracer, String label, SerialTaskExecutor executor, WorkCancelTask task) {
        tracer.trace(label);
        executor.execute(task);
    }
}
