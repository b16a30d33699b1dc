/*
 * Defines tasks chained in a doubly linked sequence with a shared head. Neighbours can be reached
 * by reference or by id, and the chain can be turned into a list.
 */
package evlaria.models.tasks;

import androidx.annotation.Nullable;

import java.util.ArrayList;

public interface LinkedTask {

    /**
     * Zero is the sentinel id this interface names for no link.
     */
    long LINKED_TASK_NONE = 0L;

    long getId();

    void setNextTask(LinkedTask nextTask);

    void setPrevTask(LinkedTask prevTask);

    void setHead(LinkedTask headTask);

    @Nullable
    LinkedTask getHead();

    @Nullable
    LinkedTask getNextTask();

    @Nullable
    LinkedTask getPrevTask();

    boolean isHead();

    boolean isLinkedTask();

    long getNextTaskId();

    long getPrevTaskId();

    ArrayList<LinkedTask> toLinkedTasksArray();

    boolean hasNext();

    void linkTask();
}
