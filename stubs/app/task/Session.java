package app.task;

/** Stand-in for the map engine's session: one decoding pass over a map; its callback goes with every read. */
public class Session {
    public BaseTask.Callback callback = new BaseTask.Callback();
}
