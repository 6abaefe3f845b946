package app.model;

import com.google.android.gms.tasks.Task;

public interface IdSource {
    /**
     * Results come wrapped in a PendingTask, not as plain values.
     */
    Task getIdFor(boolean direction);

    Task getId();
}
