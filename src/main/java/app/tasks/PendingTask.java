package app.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A task whose result the caller waits for with get().
 */
public class PendingTask<T> extends FutureTask<T> {

    public PendingTask(Callable<T> callable) {
        super(callable);
    }

}
