package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

/**
 * Container for results of the task list call.
 *
 */
class TaskAndOperationList implements GTaskAndOperationList
{
    /**
     * Constructor - takes list of tasks and operations
     *
     * @param tasks the tasks
     * @param operations the operations
     */
    public TaskAndOperationList(GArray<GTask> tasks, GArray<GOperation> operations)
    {
        _tasks = tasks;
        _operations = operations;
    }

    /**
     * Constructor - takes json list of tasks and extracts tasks and operations from
     * each task.
     *
     * @param arraySrc the json list of tasks
     */
    public TaskAndOperationList(GPrimitive arraySrc)
    {
        // create the tasks
        GVector<GTask> tasks = new GVector<GTask>(arraySrc.size());
        // Only tasks with an operation object add one here, so operations can be shorter than
        // tasks and their indexes need not line up.
        GVector<GOperation> operations = new GVector<GOperation>();
        for (GPrimitive taskData : arraySrc.getArray())
        {
            tasks.addElement(new Task(taskData));

            GPrimitive operationData = taskData.get(H.str("operation"));
            if (operationData != null)
            {
                // This Operation is a separate object from the one the Task constructor builds
                // from the same JSON.
                operations.addElement(new Operation(operationData));
            }
        }

        _tasks = tasks;
        _operations = operations;
    }

    @Override
    public GArray<GTask> getTasks()
    {
        return _tasks;
    }

    @Override
    public GArray<GOperation> getOperations()
    {
        return _operations;
    }

    private GArray<GTask> _tasks;
    private GArray<GOperation> _operations;
}
