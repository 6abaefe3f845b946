package tasks;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class AsyncResults {
    private AsyncResults() {
    }

    public static <T> Task<T> completed(T result) {
        return Tasks.forResult(result);
    }

    /**
     * Runs the callable on the executor; the task completes with its result or its exception.
     */
    public static <T> Task<T> callOn(Executor executor, Callable<T> callable) {
        return Tasks.call(executor, callable);
    }
}
