package app.model;

import tasks.PendingTask;

public interface IdSource {
    /**
     * Results come wrapped in a PendingTask, not as plain values.
     */
    PendingTask getIdFor(boolean direction);

    PendingTask getId();
}
