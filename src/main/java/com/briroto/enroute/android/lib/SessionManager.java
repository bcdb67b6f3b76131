/*
 * Keeps the agent's list of sessions, loads it from the server, and gives each session a flow
 * manager that runs its base-location and destination steps. start must run first: it attaches
 * listeners to the enroute manager, the task manager and, when present, the location manager,
 * marks the manager started, and then triggers the first refresh. A refresh sends two session-list
 * calls whose responses meet in sessionsLoadedHandler. Once both have arrived, mergeSessions swaps
 * in the new _sessions list and rebuilds _sessionsIndex to match. Task events from the task
 * manager are posted to the Briroto handler before they create flow managers. Session changes go
 * out to this manager's own listeners as event code 4, with one bit in the priority argument
 * naming what happened.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GSession;
import com.briroto.enroute.android.api.GTask;

class SessionManager implements GSessionManagerPrivate 
{
	/**
	 * Taken from the enroute manager in start and cleared in stop.
	 */
	protected GTaskManagerPrivate _taskManager;
		
	/**
	 * Each listener instance is kept so that stop can remove the same object it added.
	 */
	protected GListener _taskManagerListener;
	protected GListener _enRouteManagerListener;
	protected GEventListener _locationManagerListener;
	
	private GEnRouteManagerPrivate _enRouteManager;
	private GSource _commonSource;
	/**
	 * Replaced as a whole by mergeSessions rather than edited in place, so an array handed out
	 * earlier keeps the older list.
	 */
	private GVector<GSession> _sessions;
	/**
	 * Maps session id to session and is rebuilt from _sessions after every merge. mergeSessions
	 * uses it to match incoming sessions with existing ones.
	 */
	private GHashtable<Long, GSession> _sessionsIndex;
	private boolean _started;
	/**
	 * Set by refreshInternal and cleared by sessionLoadCompleted. While it is true, further
	 * refresh calls are dropped.
	 */
	private boolean _refreshing;
	/**
	 * Number of list responses, successful or failed, received for the current refresh; processing
	 * happens when it reaches 2.
	 */
	private int _loadCount;
	private boolean _loadFailed;
	
	/**
	 * Collects sessions from both list responses until the second one arrives. It is emptied at
	 * the end of every refresh.
	 */
	private GVector<GSession> _loadedSessions;

	/**
	 * Only sets up storage and the event source; nothing is loaded or listened to until start is
	 * called.
	 */
	public SessionManager(GEnRouteManager enRouteManager) 
	{
		_enRouteManager = (GEnRouteManagerPrivate) enRouteManager;
		// The events this manager raises in eventsOccurred pass through this source, built with
		// the enroute manager's handler.
		_commonSource = new CommonSource(StringLookup.str("SessionManager"), _enRouteManager.getHandler());
		_sessions = new GVector<GSession>();
		_sessionsIndex = new GHashtable<Long, GSession>();
		_loadedSessions = new GVector<GSession>();
		_started = false;
		_refreshing = false;
	}
	
	/**
	 * Always returns true. The three listeners are attached before the first refresh so that
	 * events arriving during loading are not missed.
	 */
	@Override
	public boolean start() 
	{
		// setup enroute manager events listener
		_enRouteManagerListener = new EnRouteManagerListener(Helpers.wrapThis(this));
		_enRouteManager.addListener(_enRouteManagerListener);

		// setup task manager
		_taskManager = (GTaskManagerPrivate) _enRouteManager.getTaskManager();
		
		// and task manager events listener
		_taskManagerListener = new TaskManagerListener(Helpers.wrapThis(this), _enRouteManager.getBriroto().getHandler());
		_taskManager.addListener(_taskManagerListener);

		// Must be set before refreshInternal, which returns at once while the manager is not
		// started.
		_started = true;

		// listen for location state changes
		if ((_enRouteManager.getBriroto() != null) && (_enRouteManager.getBriroto().getLocationManager() != null))
		{
			// Attached only when Briroto and its location manager exist. stop checks the same pair
			// before removing it.
			_locationManagerListener = new LocationManagerListener(Helpers.wrapThis(this));
			_enRouteManager.getBriroto().getLocationManager().addListener(_locationManagerListener);
		}
		
		// Starts the first load; its results arrive later through SessionListTask.
		refreshInternal();
		
		return true;
	}

	@Override
	public void stop() 
	{
		// The flows stop while the manager is still started, since stopping one looks the manager
		// up again.
		for (GSession session : _sessions)
		{
			stopSessionFlow(session);
		}

		_started = false;
		
		if (_enRouteManager != null)
		{
			// stop listen for location state changes
			if ((_enRouteManager.getBriroto() != null) && (_enRouteManager.getBriroto().getLocationManager() != null))
			{
				_enRouteManager.getBriroto().getLocationManager().removeListener(_locationManagerListener);
			}

			// remove enroute manager listener
			_enRouteManager.removeListener(_enRouteManagerListener);
			
			// clean up enroute manager reference
			_enRouteManager = null;
		}
		_enRouteManagerListener = null;

		if (_taskManager != null) 
		{
			// remove task manager listener
			_taskManager.removeListener(_taskManagerListener);
			
			// clean up task manager reference
			_taskManager = null;
		}
		_taskManagerListener = null;
		
		// After this, getSessions returns null.
		_sessions = null;
		_sessionsIndex.clear();
		_sessionsIndex = null;
		
		// With the source gone, addListener and removeListener return false and getListeners
		// returns null.
		_commonSource = null;
	}

	@Override
	public boolean isStarted() 
	{
		return _started;
	}

	@Override
	public void refresh() 
	{
		refreshInternal();
	}

	@Override
	public GArray<GSession> getSessions() 
	{
		// Returns the live list, not a copy.
		return _sessions;
	}
	
	/**
	 * Callback for one session-list call. It carries the four flags through to
	 * sessionsLoadedHandler. Both callers in this class pass spread on and force off, so loaded
	 * sessions are announced but their states are kept as received.
	 */
	private class SessionListTask extends ApiCall.ApiListenerBase
	{
		private SessionManager _sessionManager;
		private boolean _spreadStarted;
		private boolean _spreadCompleted;
		private boolean _forceStarted;
		private boolean _forceCompleted;
		
		public SessionListTask(SessionManager sessionManager, boolean spreadStarted, boolean spreadCompleted, boolean forceStarted, boolean forceCompleted)
		{
			_enRouteManager = sessionManager._enRouteManager;
			
			_sessionManager = sessionManager;
			_spreadStarted = spreadStarted;
			_spreadCompleted = spreadCompleted;
			_forceStarted = forceStarted;
			_forceCompleted = forceCompleted;
		}

		@Override
		public void complete(Object result, Object context) 
		{
			// The result of a session-list call is taken to be a vector of sessions.
			_sessionManager.sessionsLoadedHandler((GVector<GSession>)result, _spreadStarted, _spreadCompleted, _forceStarted, _forceCompleted);
		}

		@Override
		public void failed(String messages) 
		{
			_sessionManager.sessionListFailedToLoad(messages);
		}
	}

	/**
	 * State 3 is the one the log messages below call SESSION_STATE_STARTED. The loop stops at the
	 * first match, and an empty list gives false.
	 */
	@Override
	public boolean anyActiveSessions()
	{
		boolean anyActiveSessions = false;
		for (GSession session : _sessions)
		{
			if (3 == session.getState())
			{
				anyActiveSessions = true;
				break;
			}
		}

		return anyActiveSessions;
	}
	
	@Override
	public GSession findSessionById(long sessionId)
	{
		// Returns null for an id not present in the last merged list.
		return _sessionsIndex.get(sessionId);
	}

	/**
	 * Checks that the manager is started and the session is in state 1 (logged as
	 * SESSION_STATE_CREATED), then lets the flow manager act as if the base location was left.
	 * Each failed check is logged at level 3 and returns false; otherwise the flow manager's
	 * answer is returned.
	 */
	@Override
	public boolean startSession(GSession session) 
	{
		if (!isStarted()) 
		{
			Helpers.log(3,
					Helpers.staticString("SessionManager startSession() failed: SessionManager not started"));
			return false;
		}

		if (1 != session.getState()) 
		{
			Helpers.log(3,
							Helpers.staticString("SessionManager startSession() failed: session state is not SESSION_STATE_CREATED"));
			return false;
		}

		// Get session flow manager 
		GSessionFlowManager sessionFlowManager = ((GSessionPrivate) session).getSessionFlowManager();
		if (null == sessionFlowManager)
		{
			Helpers.log(3,
					Helpers.staticString("SessionManager startSession() failed: SessionFlowManager is not setup"));
			return false;
		}

		return sessionFlowManager.handleBaseLocationLeft(true);
	}
	
	/**
	 * Same checks as startSession, but the session must be in state 3; the arrival is reported to
	 * the flow manager by task id.
	 */
	@Override
	public boolean arriveTaskForSession(GSession session, GTask task) 
	{
		if (!isStarted()) 
		{
			Helpers.log(3,
					Helpers.staticString("SessionManager arriveTaskForSession() failed: SessionManager not started"));
			return false;
		}

		if (3 != session.getState()) 
		{
			Helpers.log(3,
					Helpers.staticString("SessionManager arriveTaskForSession() failed: session state is not SESSION_STATE_STARTED"));
			return false;
		}
		
		// Get session flow manager 
		GSessionFlowManager sessionFlowManager = ((GSessionPrivate) session).getSessionFlowManager();
		if (null == sessionFlowManager)
		{
			Helpers.log(3,
					Helpers.staticString("SessionManager arriveTaskForSession() failed: SessionFlowManager is not setup"));
			return false;
		}
		
		return sessionFlowManager.handleDestinationArrived(task.getId());
	}

	/**
	 * Requires state 3, like arriveTaskForSession, and passes the task id together with the
	 * caller's departCode to the flow manager.
	 */
	@Override
	public boolean departTaskForSession(GSession session, GTask task, String departCode) 
	{
		if (!isStarted()) 
		{
			Helpers.log(3,
					Helpers.staticString("SessionManager departTaskForSession() failed: SessionManager not started"));
			return false;
		}

		if (3 != session.getState()) 
		{
			Helpers.log(3,
					Helpers.staticString("SessionManager departTaskForSession() failed: session state is not SESSION_STATE_STARTED"));
			return false;
		}

		// Get session flow manager 
		GSessionFlowManager sessionFlowManager = ((GSessionPrivate) session).getSessionFlowManager();
		if (null == sessionFlowManager)
		{
			Helpers.log(3,
											Helpers.staticString("SessionManager departTaskForSession() failed: SessionFlowManager is not setup"));
			return false;
		}

		return sessionFlowManager.handleDestinationLeft(task.getId() , departCode);
	}

	/**
	 * Requires state 3 and reports arrival back at the base location to the flow manager.
	 */
	@Override
	public boolean completeSession(GSession session) 
	{
		if (!isStarted()) 
		{
			Helpers.log(3,
					Helpers.staticString("SessionManager completeSession() failed: SessionManager not started"));
			return false;
		}

		if (3 != session.getState()) 
		{
			Helpers.log(3,
					Helpers.staticString("SessionManager completeSession() failed: session state is not SESSION_STATE_STARTED"));
			return false;
		}

		// Get session flow manager 
		GSessionFlowManager sessionFlowManager = ((GSessionPrivate) session).getSessionFlowManager();
		if (null == sessionFlowManager)
		{
			Helpers.log(3,
											Helpers.staticString("SessionManager completeSession() failed: SessionFlowManager is not setup"));
			return false;
		}

		return sessionFlowManager.handleBaseLocationArrived(true);
	}

	/**
	 * Called with session news; it is passed to listeners only while started. This one goes out as
	 * bit 32.
	 */
	@Override
	public void sessionActiveTaskChanged(GSession session, GTask task)
	{
		if (!isStarted())
		{
			return;
		}

		spreadSessionActiveTaskChanged(session, task);
	}

	/**
	 * Passed to listeners as bit 64 only while started.
	 */
	@Override
	public void sessionActiveTaskPhaseChanged(GSession session, GTask task)
	{
		if (!isStarted())
		{
			return;
		}

		spreadSessionActiveTaskPhaseChanged(session, task);
	}

	/**
	 * Passed to listeners as bit 1024 only while started.
	 */
	@Override
	public void sessionActiveTaskRouteUpdated(GSession session)
	{
		if (!isStarted())
		{
			return;
		}

		spreadSessionActiveTaskRouteUpdated(session);
	}

	/**
	 * Passed to listeners as bit 128 only while started.
	 */
	@Override
	public void sessionCompletionDelayed(GSession session) 
	{
		if (!isStarted()) 
		{
			return;
		}
		spreadSessionCompletionDelayed(session);
	}

	/**
	 * Searches only sessions in state 3. Tasks are matched by identity (==), not by id, so a
	 * session's tasks must be the same objects the caller holds; lookUpTasks swaps in the task
	 * manager's instances for this. Returns the first owning session, or null.
	 */
	public GSession findTaskParentSession(GTask task) 
	{
		GSession result = null;

		// search started sessions for the one that holds this task
		for (GSession session : _sessions) 
		{
			if (3 == session.getState()) 
			{
				for (GTask checkTask : session.getTasks()) 
				{
					if (checkTask == task) 
					{
						result = session;
						break;
					}
				}
			}
			
			// The inner break leaves only the task loop, so this check ends the session loop once
			// a match is found.
			if (result != null)
			{
				break;
			}
		}

		return result;
	}
	
	//implementation of common events source
	@Override
	public boolean addListener(GListener listener) 
	{
		// These source methods return false, or null, once stop has cleared _commonSource.
		return _commonSource != null ? _commonSource.addListener(listener) : false;
	}

	@Override
	public boolean removeListener(GListener listener) 
	{
		return _commonSource != null ? _commonSource.removeListener(listener) : false;
	}

	@Override
	public GArray<GListener> getListeners() 
	{
		return _commonSource != null ? _commonSource.getListeners() : null;
	}
	
	@Override
	public void eventsOccurred(GSource source, int code, int priority, Object dataObj1, Object dataObj2) 
	{
		// Events raised after stop are dropped here.
		if (_commonSource == null) return;
		_commonSource.eventsOccurred(source, code, priority, dataObj1, dataObj2);
	}
	
	//implementation of events listeners
	private static class LocationManagerListener implements GEventListener
	{
		/**
		 * Calls locationManagerStateChanged only for event type 8 when bit 1 of the events mask is
		 * set; every other location event is ignored.
		 */
		private SessionManager _sessionManager;
		
		public LocationManagerListener(SessionManager sessionManager)
		{
			_sessionManager = sessionManager;
		}

		@Override
		public void eventsOccurred(GBriroto object, int eventType, int events, Object extra)
		{
			// Location manager state changed
			if ((8 == eventType) &&
				(0 != (events & 1)))
			{
				_sessionManager.locationManagerStateChanged();
			}
		}
	}

	private static class EnRouteManagerListener implements GListener
	{
		/**
		 * Reacts only to event type 1 with bit 0x80 of priority set. That reaches
		 * orgConfigUpdated, which rebuilds every session's flow manager.
		 */
		private SessionManager _sessionManager;

		public EnRouteManagerListener(SessionManager sessionManager) 
		{
			_sessionManager = sessionManager;
		}

		@Override
		public void eventsOccurred(GSource source, int eventType, int priority, Object dataObj1, Object dataObj2)
		{
			if (1 == eventType) 
			{
				if ((priority & 0x80) != 0)
				{
					_sessionManager.orgConfigUpdated();
				}
			}
		}
	}

	//implementation of task manager events listener
	private static class TaskManagerListener implements GListener 
	{
		/**
		 * Handles task manager event type 2. Bit 2 of priority means a task started and bit 0x20
		 * means its phase changed, with dataObj2 holding the old phase id. The two checks are
		 * independent, so one event can post both.
		 */
		private SessionManager _sessionManager;
		private GHandler _handler;

		public TaskManagerListener(SessionManager sessionManager, GHandler handler) 
		{
			_sessionManager = sessionManager;
			_handler = handler;
		}

		@Override
		public void eventsOccurred(GSource source, int eventType, int priority, Object dataObj1, Object dataObj2) 
		{
			if (2 == eventType) 
			{
				if ((priority & 2) != 0) 
				{
					asyncTaskStarted((GTask) dataObj1);
				}
				if ((priority & 0x20) != 0)
				{
					asyncTaskPhaseChanged((GTask) dataObj1, (String)dataObj2);
				}
			}
		}

		// the work below is posted to the Briroto handler
		public void asyncTaskStarted(GTask task) 
		{
			// Posting hands the work to the Briroto handler given in start, instead of running it
			// inside the task manager's notification.
			_handler.post(new AsyncTaskStarted(_sessionManager, task));
		}

		/**
		 * dataObj2 arrives here as the old phase id and travels unchanged to taskPhaseChanged.
		 */
		public void asyncTaskPhaseChanged(GTask task, String oldPhaseId) 
		{
			_handler.post(new AsyncTaskPhaseChanged(_sessionManager, task, oldPhaseId));
		}

		/**
		 * Runs on the handler later; taskStarted checks isStarted again, because the manager may
		 * have stopped by then.
		 */
		private static class AsyncTaskStarted implements Runnable 
		{
			private SessionManager _sessionManager;
			private GTask _task;

			public AsyncTaskStarted(SessionManager sessionManager, GTask task) 
			{
				_sessionManager = sessionManager;
				_task = task;
			}

			@Override
			public void run() 
			{
				_sessionManager.taskStarted(_task);
			}
		}
		
		private static class AsyncTaskPhaseChanged implements Runnable 
		{
			private SessionManager _sessionManager;
			private GTask _task;
			private String _phaseId;

			public AsyncTaskPhaseChanged(SessionManager sessionManager, GTask task, String phaseId) 
			{
				_sessionManager = sessionManager;
				_task = task;
				_phaseId = phaseId;
			}

			@Override
			public void run() 
			{
				_sessionManager.taskPhaseChanged(_task, _phaseId);
			}
		}
	}
		
	//internal functions
	public void refreshInternal() 
	{
		// Starts one refresh made of two separate list calls; their responses meet in
		// sessionsLoadedHandler.
		if (!isStarted()) 
		{
			Helpers.log(3,
					Helpers.staticString("SessionManager refresh() failed: SessionManager not started"));
			return;
		}

		// A call made while a refresh is in flight is dropped. _refreshing is cleared once both list
		// loads have completed or failed.
		if (_refreshing) 
		{
			return;
		}

		// The counters are reset before either call is sent, because each response increments
		// _loadCount.
		_loadCount = 0;
		_loadFailed = false;
		_refreshing = true;

		// Refresh active sessions
		_enRouteManager.refreshBriroto();
		loadNotCompletedSessions();

		// Refresh completed sessions
		loadCompletedSessions();
	}

	/**
	 * Passes 0 as the start time, where loadCompletedSessions passes a time two days back.
	 */
	private void loadNotCompletedSessions()
	{
		// Run call to get session list
		_enRouteManager.getRequestManager().invokeCall(
			new SessionListCall(_enRouteManager.getSelfAgent(), 0L, new SessionListTask(Helpers.wrapThis(this), true, true, false, false)));
	}
	
	private void loadCompletedSessions()
	{
		// Load sessions from the last two days
		long startTime = _enRouteManager.getBriroto().getTime();
		final long SECONDS_IN_HOUR = 60 * 60;
		final long MILLIS_IN_SECOND = 1000;
		final long SECONDS_IN_DAY = 24 * SECONDS_IN_HOUR;
		final long ENROUTE_SESSIONS_LIFETIME = 2;
		// Two days in milliseconds: 2 * 86,400 * 1000 = 172,800,000, subtracted from the current
		// Briroto time.
		startTime -= ENROUTE_SESSIONS_LIFETIME * SECONDS_IN_DAY * MILLIS_IN_SECOND;

		// Run call to get session list
		_enRouteManager.getRequestManager().invokeCall(
			new SessionListCall(_enRouteManager.getSelfAgent(), startTime, new SessionListTask(Helpers.wrapThis(this), true, true, false, false)));
	}

	/**
	 * Clears and refills the index from the given list. If two sessions share an id, the later one
	 * replaces the earlier in the index, though both stay in the list.
	 */
	private void updateSessionsIndex(GArray<GSession> sessions)
	{
		_sessionsIndex.clear();
		int length = sessions.length();
		for (int i = 0; i < length; ++i)
		{
			GSession session = sessions.at(i);
			_sessionsIndex.put(session.getId(), session);
		}
	}
	
	/**
	 * Keeps the order and count of the input. Each task is swapped for the task manager's object
	 * with the same id when one exists, otherwise kept as is, so identity checks in
	 * findTaskParentSession compare against the task manager's objects.
	 */
	private GVector<GTask> lookUpTasks(GArray<GTask> sourceTasks)
	{
		GVector<GTask> result = new GVector<GTask>();
		
		for (GTask task : sourceTasks)
		{
			GTask context = _enRouteManager.getTaskManager().findTaskById(task.getId());
			if (null != context)
			{
				result.addElement(context);
			}
			else
			{
				result.addElement(task);
			}
		}
		
		return result;
	}

	/**
	 * Listeners hear about the start before a flow manager is created. If mergeSessions already
	 * made one, creation does nothing.
	 */
	private void sessionStarted(GSession session)
	{
		// Just check if session exists
		if (null == session)
		{
			Helpers.log(3,
							Helpers.staticString("SessionManager sessionStarted() failed: session is null"));
			return;
		}
		spreadSessionStarted(session);

		createSessionFlowIfNeeded(session);
	}
	
	/**
	 * After this session's flow is stopped and listeners are told (bit 8), every session in the
	 * list gets a fresh flow manager, except state 5 sessions, which are left without one.
	 */
	private void sessionCompleted(GSession session)
	{
		// Just check if session exists
		if (null == session)
		{
			Helpers.log(3,
					Helpers.staticString("SessionManager sessionCompleted() failed: session is null"));
			return;
		}

		stopSessionFlow(session);
		spreadSessionCompleted(session);
		resetSessionFlows();
	}

	/**
	 * Runs on the Briroto handler. A task that no started session holds is ignored.
	 */
	private void taskStarted(GTask task)
	{
		if (!isStarted()) return;
		GSession ownerSession = findTaskParentSession(task);
		if (null != ownerSession)
		{
			createSessionFlowIfNeeded(ownerSession);
		}
	}

	private void taskPhaseChanged(GTask task, String oldPhaseId)
	{
		// The old phase id is not used here; only the owning session's flow manager is ensured.
		if (!isStarted()) return;
		// Get parent session for incoming task
		GSession ownerSession = findTaskParentSession(task);

		if (null != ownerSession)
		{
			// Create flow manager for this session if needed
			createSessionFlowIfNeeded(ownerSession);
		}
	}

	private void orgConfigUpdated()
	{
		resetSessionFlows();
	}

	/**
	 * Only reached through LocationManagerListener, which start attaches only when Briroto and its
	 * location manager exist.
	 */
	private void locationManagerStateChanged()
	{
		// Reset flows when the location state becomes 3
		if (3 == _enRouteManager.getBriroto().getLocationManager().getLocationState())
		{
			resetSessionFlows();
		}
	}

	/**
	 * For each session, the old manager is stopped and removed and a new one is created. Sessions
	 * in state 5 end with none, because createSessionFlowIfNeeded skips them.
	 */
	private void resetSessionFlows()
	{
		// Reset flow managers for all sessions
		for (GSession session : _sessions)
		{
			GSessionPrivate sessionPrivateContext = (GSessionPrivate) session;
			GSessionFlowManager sessionFlowManager = sessionPrivateContext.getSessionFlowManager();
			if (null != sessionFlowManager)
			{
				sessionFlowManager.stop();
			}

			sessionPrivateContext.setSessionFlowManager(null);
			createSessionFlowIfNeeded(session);
		}
	}

	/**
	 * Does nothing if a flow manager is already set, so repeated calls are harmless. Otherwise it
	 * creates one, stores it on the session and starts it with the enroute manager.
	 */
	private void createSessionFlowIfNeeded(GSession session)
	{
		// Get access to session's private data
		GSessionPrivate sessionPrivateContext = (GSessionPrivate) session;
		
		// Check if session already have flow manager
		if (null != sessionPrivateContext.getSessionFlowManager())
		{
			return;
		}

		// Do not create flow manager for completed sessions
		if (5 == sessionPrivateContext.getState())
		{
			return;
		}

		// Create flow manager for this session
		GSessionFlowManager sessionFlowManager = new SessionFlowManager(session);
		sessionPrivateContext.setSessionFlowManager(sessionFlowManager);
		sessionFlowManager.start(_enRouteManager);
	}

	/**
	 * Stops the manager but leaves it on the session. createSessionFlowIfNeeded will not replace
	 * it until resetSessionFlows clears the reference.
	 */
	private void stopSessionFlow(GSession session)
	{
		// Get access to session's private data
		GSessionPrivate sessionPrivateContext = (GSessionPrivate) session;
		
		// Check if session already have flow manager
		if (null == sessionPrivateContext.getSessionFlowManager())
		{
			return;
		}

		// Stop it
		sessionPrivateContext.getSessionFlowManager().stop();
	}
	
	//functions to notify task listeners
	public void sessionsChanged() 
	{
		// Every notification below uses event code 4 with one bit in priority: 1 list changed, 2
		// started, 4 failed to start, 8 completed, 16 failed to complete, 32 active task changed,
		// 64 phase changed, 128 completion delayed, 256 failed to arrive, 512 failed to depart,
		// 1024 route updated.
		eventsOccurred(Helpers.wrapThis(this), 4, 
				1, null, null);
	}

	public void spreadSessionStarted(GSession session)
	{
		eventsOccurred(Helpers.wrapThis(this), 4, 
				2, session, null);
	}

	@Override
	public void sessionFailedToStart(GSession session, String reason) 
	{
		eventsOccurred(Helpers.wrapThis(this), 4, 
				4, session, reason);
	}

	public void spreadSessionCompleted(GSession session)
	{
		eventsOccurred(Helpers.wrapThis(this), 4, 
				8, session, null);
	}

	@Override
	public void sessionFailedToComplete(GSession session, String reason) 
	{
		eventsOccurred(Helpers.wrapThis(this), 4, 
				16, session, reason);
	}
	
	public void spreadSessionActiveTaskChanged(GSession session, GTask task)
	{
		eventsOccurred(Helpers.wrapThis(this), 4, 
				32, session, task);
	}

	public void spreadSessionActiveTaskRouteUpdated(GSession session)
	{
		eventsOccurred(Helpers.wrapThis(this), 4, 
				1024, session, null);	}

	public void spreadSessionActiveTaskPhaseChanged(GSession session, GTask task)
	{
		eventsOccurred(Helpers.wrapThis(this), 4, 
				64, session, task);
	}

	@Override
	public void spreadSessionFailedToArrive(GSession session, String reason) 
	{
		eventsOccurred(Helpers.wrapThis(this), 4, 
				256, session, reason);
	}

	@Override
	public void spreadSessionFailedToDepart(GSession session, String reason) 
	{
		eventsOccurred(Helpers.wrapThis(this), 4, 
				512, session, reason);
	}

	public void spreadSessionCompletionDelayed(GSession session) 
	{
		eventsOccurred(Helpers.wrapThis(this), 4, 
				128, session, null);
	}

	/**
	 * Called once per list response. For example, a first response of 4 sessions makes the count 1
	 * and is only buffered. A second response of 2 makes the count 2, and all 6 are processed
	 * together.
	 */
	protected void sessionsLoadedHandler(GVector<GSession> sessions, boolean spreadStarted, boolean spreadCompleted, boolean forceStarted, boolean forceCompleted) 
	{
		// Responses that arrive after stop are ignored.
		if (!isStarted()) return;
		++_loadCount;
		for (GSession session : sessions) 
		{
			_loadedSessions.addElement(session);
		}

		// Wait until both session lists are loaded
		if (2 != _loadCount) return;

		// One of the two lists failed, so the buffered data is incomplete
		if (_loadFailed)
		{
			_loadedSessions.removeAllElements();
			sessionLoadCompleted();
			return;
		}
		
		// Compose list of all session tasks
		GVector<GTask> actualTasks = new GVector<GTask>();
		for (GSession loadedSession : _loadedSessions)
		{
			for (GTask loadedTask : loadedSession.getTasks())
			{
				actualTasks.addElement(loadedTask);
			}
		}
		// Before the merge, the task manager's set is replaced with every task from both lists.
		_enRouteManager.getTaskManagerPrivate().replaceTasks(actualTasks);

		// Merge new sessions with existing
		mergeSessions(_loadedSessions, spreadStarted, spreadCompleted);

		// Force sessions state
		for (GSession session : _loadedSessions)
		{
			GSessionPrivate sessionPrivateContext = (GSessionPrivate) session;
			if (forceStarted)
			{
				// forceStarted takes precedence: when both flags are set, only the started path
				// runs.
				sessionPrivateContext.setState(3);
				sessionStarted(sessionPrivateContext);
			}
			else if (forceCompleted)
			{
				sessionPrivateContext.setState(5);
				sessionCompleted(sessionPrivateContext);
			}
		}

		// Notify that list of sessions changed
		sessionsChanged();

		// The buffer is emptied so the next refresh starts with nothing in it.
		_loadedSessions.removeAllElements();

		sessionLoadCompleted();
	}

	protected void sessionListFailedToLoad(String message) 
	{
		// Counts as one of the two responses. The refresh ends once both have arrived, and the
		// buffered sessions are dropped.
		_loadFailed = true;
		++_loadCount;
		if (2 != _loadCount) return;
		_loadedSessions.removeAllElements();
		sessionLoadCompleted();
	}

	/**
	 * Clearing the flag lets refreshInternal run again.
	 */
	private void sessionLoadCompleted() 
	{
		_refreshing = false;
	}

	/**
	 * Builds the new list in incoming order. A known id keeps its existing session object, updated
	 * from the incoming one; an unknown id adds the incoming object. Sessions missing from the
	 * incoming data leave the list.
	 */
	private void mergeSessions(GVector<GSession> sessions, boolean spreadStarted, boolean spreadCompleted) 
	{
		GVector<GSession> newSessions = new GVector<GSession>();
		// A snapshot taken before _sessions is replaced; it is used at the end to find sessions
		// that disappeared.
		GVector<GSession> oldSessions = new GVector<GSession>(_sessions);

		// Storage for sessions to notify about start
		GVector<GSession> startedSessions = new GVector<GSession>();

		// Storage for sessions to notify about completion
		GVector<GSession> completedSessions = new GVector<GSession>();

		// Merge new data into existing storage
		for (GSession session : sessions) 
		{
			// Get synched incoming session tasks
			GVector<GTask> synchedTasks = lookUpTasks(session.getTasks());

			//search existing session to merge
			GSessionPrivate existingSession = (GSessionPrivate) _sessionsIndex.get(session.getId());
			if (null != existingSession)
			{
				// Get original session state before merge
				int originalState = existingSession.getState();

				// Check if there session becomes active and needs to start
				if (3 == session.getState())
				{
					// Only a move into state 3 from 0, 1 or 2 counts as a start. For example, 1
					// becoming 3 is reported, but 3 staying 3 is not.
					if ((0 == originalState)
							|| (1 == originalState)
							|| (2 == originalState))
					{
						startedSessions.addElement(existingSession);
					}
				}
				else if (5 == session.getState())
				{
					if (5 != originalState)
					{
						completedSessions.addElement(existingSession);
					}
				}

				// setTasks runs after merge, so the synchronized tasks replace whatever tasks
				// merge copied over.
				existingSession.merge(session);
				existingSession.setTasks(synchedTasks);
				newSessions.addElement(existingSession);
			}
			else
			{
				// Get access to incoming session's private data
				GSessionPrivate incomingSessionPrivateContext = (GSessionPrivate) session;
				// A session seen for the first time is reported started if it is in state 3, or
				// completed if it is in state 5.
				if (3 == session.getState())
				{
					startedSessions.addElement(session);
				}
				else if (5 == session.getState())
				{
					completedSessions.addElement(session);
				}

				incomingSessionPrivateContext.setTasks(synchedTasks);
				newSessions.addElement(session);
			}
		}
		_sessions = newSessions;
		updateSessionsIndex(_sessions);

		// Creates missed flow managers for new sessions
		for (GSession session : _sessions)
		{
			// Flow managers are created before any start or completion is announced.
			createSessionFlowIfNeeded(session);
		}

		if (spreadStarted)
		{
			for (GSession startedSession : startedSessions)
			{
				sessionStarted(startedSession);
			}
		}

		if (spreadCompleted)
		{
			for (GSession completedSession : completedSessions)
			{
				// Each completion also resets all flows, so n completed sessions cause n full
				// resets.
				sessionCompleted(completedSession);
			}

			// Send completed for sessions no longer in the list
			for (GSession oldSession : oldSessions)
			{
				// The check is by id against the new index, so a session that returns under the
				// same id counts as still present.
				if (!_sessionsIndex.containsKey(oldSession.getId()))
				{
					sessionCompleted(oldSession);
				}
			}
		}

		// Sync operation tickets with the current sessions
		OperationTickets.sync(_enRouteManager);
	}
}
