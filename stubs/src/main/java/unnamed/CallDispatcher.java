package unnamed;

/**
 * Stand-in of the watch data layer (Google Play services' Wearable data API): runs calls off the
 * main thread.
 */
public final class CallDispatcher {

    public void submit(PutDataCall call) {
        new Thread(call).start();
    }
}
