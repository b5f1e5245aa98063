package unnamed;

/**
 * Stand-in of the watch data layer (Google Play services' Wearable data API): sets the result
 * once the call completed.
 */
public final class CallCompletion implements Runnable {

    public final PutDataCall call;

    public final TaskResult result;

    // The call posts this completion on its own handler.
    public CallCompletion(PutDataCall call, TaskResult result, CallbackHandler handler) {
        this.call = call;
        this.result = result;
    }

    @Override
    public void run() {
        result.value = call.item;
    }
}
