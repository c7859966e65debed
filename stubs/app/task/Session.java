package app.task;

/** One decoding pass over a map; its callback goes with every read. */
public class Session {
    public BaseTask.Callback callback = new BaseTask.Callback();
}
