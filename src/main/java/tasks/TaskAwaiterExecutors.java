package tasks;

import java.util.concurrent.Executor;

public final class TaskAwaiterExecutors {
    /**
     * Runs each task at once on the calling thread.
     */
    public static final Executor DIRECT = Runnable::run;

    private TaskAwaiterExecutors() {
    }
}
