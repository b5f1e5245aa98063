package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in of the watch data layer (Google Play services' Wearable data API): the call that puts
 * an item on the watch. The stand-in watch is `watch`: the items received, by path.
 */
public final class PutDataCall implements Runnable {

    public static final Map<String, List<WatchDataItem>> watch = new ConcurrentHashMap<>();

    public final CallbackHandler handler;

    public final WatchDataItem item;

    public boolean completed;

    public final List<CallCompletion> callbacks = new ArrayList<>();

    public PutDataCall(CallbackHandler handler, CallDispatcher dispatcher, WatchDataItem item) {
        this.handler = handler;
        this.item = item;
    }

    @Override
    public void run() {
        // In this stub the item is only appended to the static watch map, keeping earlier items at
        // the same path, while the real data layer replaces the item at a path and syncs it to
        // connected devices.
        watch.computeIfAbsent(item.path, path -> new CopyOnWriteArrayList<>()).add(item);
        synchronized (this) {
            completed = true;
            for (CallCompletion callback : callbacks) {
                handler.post(callback);
            }
        }
    }

    public synchronized void addCallback(CallCompletion callback) {
        if (completed) {
            handler.post(callback);
        } else {
            callbacks.add(callback);
        }
    }
}
