/*
 * Task whose execute runs the base task with a new Callback.
 */
package app.task;

public class StatsTask extends BaseTask {
    public StatsTask(String proto, String path, int mode, int get, Decoder decoder) {
        super(proto, path, mode, get, decoder);
    }

    @Override
    public void execute() {
        runWith(new Callback());
    }
}
