/*
 * Wraps a listener collection chosen by kind: kind 3 gets a HashSet and every other kind a
 * CopyOnWriteArrayList, built in the constructor; the no-argument form uses kind 1.
 */
package geo2;

import core.Config;

import events.Listener;

import java.nio.DoubleBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerSet {

    public final int kind;
    public Object items;

    /** A list of listeners, as the map settings and the zoom animation keep them. */
    public ListenerSet() {
        this(1, null);
    }

    public ListenerSet(int kind, Config config) {
        this.kind = kind;
        switch (kind) {
            default:
                items = new CopyOnWriteArrayList();
                return;
            case 3:
                items = new HashSet();
                return;
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            default:
                return super.toString();
            case 0:
                return ((DoubleBuffer)items).toString();
        }
    }

    public void notifyListeners() {
        Listener listener;
        // Calls onNotify on each listener in list order, from the loop's update clause right after
        // each next(). The CopyOnWriteArrayList iterator walks a snapshot, so listeners added
        // during notification wait for the next call.
        for (Iterator iterator = ((List<Listener>) items).iterator(); iterator.hasNext(); listener.onNotify()) {
            listener = (Listener) iterator.next();
        }
    }
}
