package app.model;

import com.google.android.gms.tasks.Task;

public interface IdSource {
    /**
     * Results come wrapped in a Task, not as plain values.
     */
    Task getIdFor(boolean forceRefresh);

    Task getId();
}
