/*
 * Holds one session's data parsed from a GPrimitive record, including its tasks ordered by
 * ascending rank and a state number derived from the record's completion flags. Live progress such
 * as the active task, its index and the ETA to base comes from an optional session flow manager,
 * and is reported as null or -1 while none is set. merge folds a newer copy of the session into
 * this one, guarding the state against certain moves while copying the description, times and
 * cancelled flag; tasks, ids, created time and completion reason are left untouched.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

import java.util.Comparator;

class Session implements GSessionPrivate {
    
    /**
     * Sorting comparator for TaskRank objects.
     * Orders by asending rank.
     */
    private static class TaskRankComparator implements GTaskRankComparator
    {
        public int compare(TaskRank t1, TaskRank t2)
        {
            // Explicit comparisons avoid the int overflow that subtracting two long ranks and
            // casting the result could cause; e.g. ranks 5 and 2 give 1, and equal ranks give 0.
            return (t1.getRank() < t2.getRank()) ? -1 : ((t1.getRank() > t2.getRank()) ? 1 : 0);
        }
    }
    
    /**
     * Definition for Task Rank comparator.
     */
    private interface GTaskRankComparator extends Comparator<TaskRank>
    {
        //< No members - just a concrete template definition.
    }
    
    /**
     * Container class which holds a Task and it's associated rank value.
     */
    private class TaskRank implements GCommon
    {
        public TaskRank(GTask task, long rank) { _task = task; _rank = rank; }
        public GTask getTask() { return _task; }
        public long getRank() { return _rank; }
        
        GTask _task;
        long _rank;
    }

    public long getId()
    {
        return _id;
    }
    
    public long getCreatedTime()
    {
        return _createdTime;
    }
    
    public String getDescription()
    {
        return _description;
    }
    
    public GArray<GTask> getTasks()
    {
        return _tasks;
    }

    public int getState()
    {
        return _state;
    }

    public long getStartTime()
    {
        return _startTime;
    }
    
    public long getOrgId()
    {
        return _orgId;
    }
    
    public long getAgentId()
    {
        return _agentId;
    }
    
    public long getCompletedTime()
    {
        return _completedTime;
    }
    
    public int getCompletionReason()
    {
        return _completionReason;
    }
    
    public GTask getActiveTask()
    {
        // Null until setSessionFlowManager is called with a manager.
        return (null != _sessionFlowManager) ? _sessionFlowManager.getActiveTask() : null;
    }
    
    public int getActiveTaskIndex()
    {
        // A value of -1 means no flow manager is attached, so no task index is known.
        return (null != _sessionFlowManager) ? _sessionFlowManager.getActiveTaskIndex() : -1;
    }
    
    public long getEtaToBase()
    {
        return (null != _sessionFlowManager) ? _sessionFlowManager.getEtaToBase() : -1;
    }
    
    public boolean isCancelled()
    {
        return _isCancelled;
    }
    
    public GOperation getOperation()
    {
        // The active task's operation when a flow manager tracks this session. Otherwise (such as
        // another agent's session) the operation of the latest-ranked task that has one.
        GTask activeTask = getActiveTask();
        if ((null != activeTask) && (null != activeTask.getOperation()))
        {
            return activeTask.getOperation();
        }
        for (int i = _tasks.size() - 1; i >= 0; --i)
        {
            GOperation operation = _tasks.elementAt(i).getOperation();
            if (null != operation)
            {
                return operation;
            }
        }
        return null;
    }
    
    public void merge(GSession session)
    {
        // Accept a move from state 2 to state 3.
        int state = session.getState();
        if ((2 == _state) && (3 == state))
        {
            _state = state;
        }

        // In state 4, only accept a move to state 5.
        if (4 == _state)
        {
            // For example, a current state of 4 with incoming 3 stays 4, while incoming 5 moves it
            // to 5.
            if (5 == state)
            {
                _state = state;
            }
        }
        // Otherwise, just overwrite.
        else
        {
            // Outside state 4 the incoming state is taken as is, so e.g. merging 5 into 3 gives 5
            // and merging 1 into 3 gives 1.
            _state = state;
        }

        // Now update any other interesting data.
        _description = session.getDescription();
        // The completed time is copied whatever its value, so a merge can replace a previously set
        // time with the incoming session's value.
        _completedTime = session.getCompletedTime();
        _startTime = session.getStartTime();
        _isCancelled = session.isCancelled();
    }

    public void setState(int state)
    {
        _state = state;
    }
    
    public void setTasks(GVector<GTask> tasks)
    {
        _tasks = tasks;
    }

    public void setCompletionReason(int completionReason)
    {
        _completionReason = completionReason;
    }
    
    public void setSessionFlowManager(GSessionFlowManager sessionFlowManager)
    {
        _sessionFlowManager = sessionFlowManager;
    }
    
    public GSessionFlowManager getSessionFlowManager()
    {
        return _sessionFlowManager;
    }
    
    public Session(GPrimitive data)
    {
        // Identifiers, times and the description are read directly, while parseTasks reads the
        // tasks entry as an array of task and rank pairs.
        _id = data.getLong(StringLookup.str("_id"));
        _createdTime = data.getLong(StringLookup.str("created_time"));
        _description = data.getString(StringLookup.str("description"));
        _tasks = parseTasks(data.get(StringLookup.str("tasks")));
        _startTime = data.getLong(StringLookup.str("start_time"));
        _orgId = data.getLong(StringLookup.str("org_id"));
        _agentId = data.getLong(StringLookup.str("agent_id"));
        _isCancelled = false;
        // No completed key gives state 1, completed false gives 3, and completed true gives 5; a
        // true cancelled flag, consulted only when completed exists, forces 5. For example,
        // completed false plus cancelled true yields 5 with _isCancelled set.
        if (data.hasKey(StringLookup.str("completed")))
        {
            if (data.getBool(StringLookup.str("completed")))
            {
                _state = 5;
            }
            else
            {
                _state = 3;
            }
            if (data.hasKey(StringLookup.str("cancelled")))
            {
                _isCancelled = data.getBool(StringLookup.str("cancelled"));
                if (_isCancelled)
                {
                    _state = 5;
                }
            }
        }
        else
        {
            _state = 1;
        }
        // Without this key the completed time stays at the long default of 0.
        if (data.hasKey(StringLookup.str("completed_time")))
        {
            _completedTime = data.getLong(StringLookup.str("completed_time"));
        }
    }
    
    private GVector<GTask> parseTasks(GPrimitive tasksData)
    {
        // Each task is paired with its rank first so that sorting moves the task and its rank
        // together.
        GVector<TaskRank> taskRanks = new GVector<TaskRank>();
        GArray<GPrimitive> tasksJson = tasksData.getArray();
        for (int i = 0, count = tasksJson.length(); i < count; i++)
        {
            GPrimitive taskRank = tasksJson.at(i);
            Task task = new Task(taskRank.get(StringLookup.str("task")));
            long rank = taskRank.getLong(StringLookup.str("rank"));
            taskRanks.addElement(new TaskRank(task, rank));
        }
        // Sorts by ascending rank; e.g. ranks 3, 1, 2 come out as the rank-1, rank-2 and rank-3
        // tasks. An empty array yields an empty vector.
        taskRanks.sort(new TaskRankComparator());
        
        GVector<GTask> sortedTasks = new GVector<GTask>();
        for (TaskRank taskRank : taskRanks)
        {
            sortedTasks.addElement(taskRank.getTask());
        }
        return sortedTasks;
    }
    
    private long _id;
    private long _createdTime;
    private String _description;
    private int _state;
    private GVector<GTask> _tasks;
    private long _startTime;
    private long _orgId;
    private long _agentId;
    private boolean _isCancelled;
    private long _completedTime;
    /**
     * Not read from the data record, so it stays 0 until setCompletionReason is called.
     */
    private int _completionReason;
    private GSessionFlowManager _sessionFlowManager;
}
