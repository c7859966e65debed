package events;

/** Told by a ListenerSet that its state changed. */
public interface Listener {
    void onNotify();
}
