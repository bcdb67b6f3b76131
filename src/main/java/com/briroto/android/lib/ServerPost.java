package com.briroto.android.lib;

import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GServerError;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;
import java.util.LinkedList;

/**
 * Queues API endpoints and location points and sends them in batches of at most 16 endpoints, with
 * at most 610 locations per upload. Nothing is sent until authentication reaches state 3.
 * Leftovers from a finished batch are merged back to the head of the queue.
 */
class ServerPost implements GServerPost, GAccountListener, ServerPostCallback
{
	public ServerPost()
	{
	}

	//	ServerPostCallback
	@Override
	public void onBatchMerged(BatchRequest request)
	{
		mergeEndpoints(request);
	}

	/**
	 * Leftovers are merged before haveDataToPost() runs, so any unsent endpoints decide whether to
	 * post again right away or wait for the timer.
	 */
	@Override
	public void onBatchFinished(BatchRequest request)
	{
		// Merge in any remaining endpoints
		mergeEndpoints(request);

		//	If we stopped for some reason, nothing to do
		if (null == m_briroto)
			return;

		//	Clean up any timer state that we set to wait for the last send.
		resetPendingState();

		//	Look to see if we should post right away.
		if (haveDataToPost())
			doPost();
		else
			armPostTimer();

		// This is recorded after the follow-up post is started, so doPost(int) measures its
		// minimum elapsed time from this finish.
		m_lastPostTime = m_briroto.getTime();
	}

	//	GServerPost
	@Override
	public void authenticate()
	{
		//	State check
		if (1 != m_authState)
			return;

		//	If we've got access token, then no need to request it from the server
		if (null != m_accessToken)
		{
			// A token restored in start() or saved by loggedIn() skips the server round trip
			// entirely.
			onAuthenticated();

			//	Done for now
			return;
		}

		//	If we have account credentials, log in with them
		if ((null != m_accountName) && (null != m_accountPassword))
		{
			// Credentials come from the account primitive given to start() or from
			// accountCreated(). loginAccount() moves the state to 2 until the listener answers.
			loginAccount();

			//	Done for now
			return;
		}

		//  Check for consent
		if (!m_briroto.getConsentManager().hasConsent())
		{
			// Without consent, no account is created and the state stays 1. A later authenticate()
			// call is needed to continue.
			m_briroto.getConsentManager().eventsOccurred(m_briroto, 28, 1, null);

			//	Done for now
			return;
		}

		//	First time on this account, so we can create the user
		createAccount();
	}

	@Override
	public boolean areEndpointsPartiallyInvoked()
	{
		return m_endpointsPartiallyInvoked;
	}

	@Override
	public boolean areLocationsPartiallyUploaded()
	{
		return m_locationsPartiallyUploaded;
	}

	@Override
	public void addLocation(long now, GLocation location)
	{
		GLocation last = m_lastLocation;
		if (last != null)
		{
			//	Skip points that arrive faster than the current location rate.
			long delta = (now - last.getTime()) + 10;
			// The 10 ms slack keeps points that arrive slightly early. With a 1000 ms rate, a
			// point 995 ms after the last gives 1005 and is kept; one 980 ms after gives 990 and
			// is dropped.
			int min = getLocationRate(true);
			if (delta < min)
				return;
		}

		// Only accepted points become the reference for the next check, so dropped points never
		// move the window forward.
		m_lastLocation = location;

		//	Store location in track.
		m_locations.addCore(location);

		//	Trim to length that we are willing to maintain.
		int beforeTrim = m_locations.length();
		// The track window is 172800000 ms, i.e. 48 hours, counted back from now.
		if (m_locations.trim(now, false, 172800000L))
		{
			//	Trimming has happened, so log how many locations were lost.
			int afterTrim = m_locations.length();
			Debug.log(4, Helpers.staticString("[ServerPost.addLocation] Locations were lost: ") + Helpers.toString(beforeTrim - afterTrim));
		}

		//	Post location if time came
		if (!m_briroto.isActive())
		{
			Debug.log(3, Helpers.staticString("[ServerPost.addLocation] last posted:") + Helpers.toString(now - m_lastPostTime));
			// While inactive, a post happens here only in background mode 1 and only after more
			// than the active post rate has passed. With the default 5000 ms, a point 6000 ms
			// after the last post triggers doPost().
			if ((1 == Concurrent.getBackgroundMode()) && ((now - m_lastPostTime) > getPostRate(true)))
				doPost();
		}
	}

	@Override
	public boolean cancelEndpoint(GApiEndpoint endpoint, int timeout)
	{
		// Removal is deferred by timeout ms on the handler. True is returned whether or not the
		// endpoint is still queued when that runs.
		m_briroto.getHandlerManager().postDelayed(new RemoveEndpointRunnable(getServerPost(), endpoint), timeout);
		return true;
	}

	@Override
	public void doPost(int minimumElapsedTime)
	{
		//	If it's not been long enough, set the timer to try again later.
		long now = m_briroto.getTime();
		// The minimum elapsed time counts from the last finished batch. Too early only re-arms the
		// timer.
		if ((now - m_lastPostTime) < minimumElapsedTime)
		{
			resetPendingState();
			armPostTimer();

			return;
		}

		//	Make sure it's ok to post.
		if (m_briroto.okToPost())
			doPost();
	}

	@Override
	public String getAccessToken()
	{
		return m_accessToken;
	}

	@Override
	public int getAuthState()
	{
		return m_authState;
	}

	@Override
	public String getBaseUrl()
	{
	    return m_baseUrl;
	}

	@Override
	public long getLastPostTime()
	{
	    return m_lastPostTime;
	}

	@Override
	public int getPendingLocationsCount()
	{
		return m_locations.length();
	}

	@Override
	public String getUserAgent()
	{
		return m_userAgent;
	}

	@Override
	public boolean haveDataToPost()
	{
	    //  Locations count as data to post only once a full post interval worth of points
	    //  has accumulated, or while a previous upload is still partially done.
	    int count = m_endpoints.size();
	    if (count > 0)
        {
            return true;
    	}

	    // This is integer division: the defaults 5000 / 1000 give a threshold of 5 points. A
	    // location rate above the post rate gives 0, and then this test is always true.
	    if (m_locations.length() >= getPostRate(true) / getLocationRate(true))
        {
	        return true;
	    }

	    if (m_locationsPartiallyUploaded)
        {
	        return true;
	    }

		return false;
	}

	@Override
	public boolean haveLocationsToPost()
	{
		if (m_locations.length() > 0)
			return true;

		return false;
	}

	@Override
	public void invokeEndpoint(GApiEndpoint endpoint, boolean force, boolean startUpload)
	{
		//	If it's forced, don't bother to look for existing endpoints.
		if (force)
		{
			m_endpoints.addElement(endpoint);
		}
		else
		{
			//	Walk back through queued endpoints until one gives a non-zero answer.
			int result = 0;
			// index ends at -1 when no endpoint answers. Results 2 and 3 are reached only with
			// index pointing at the endpoint that answered.
			int index = m_endpoints.size() - 1;
			for (; index >= 0; --index)
			{
				result = m_endpoints.elementAt(index).shouldAdd(endpoint);
				if (0 != result)
					break;
			}

			//	Perform the appropriate action based on the type returned
			switch (result)
			{
				case 0:
				case 1:
					m_endpoints.addElement(endpoint);
					break;

				// The newer endpoint takes the older one's queue position. UpdateFavoritesEndpoint
				// answers 2, so only the newest favorites payload is sent.
				case 2:
					//	Replace the matching endpoint in place
					m_endpoints.setElementAt(endpoint, index);
					break;

				case 3:
					//	Move to the end of the queue
					m_endpoints.removeElementAt(index);
					m_endpoints.addElement(endpoint);
					break;

				default:
					//	Ignore unknown return value
					break;
			}
		}

		//	If startUpload is requested, make sure we'll attempt to do a post when next possible.
		if (startUpload)
			schedulePost();
	}

	@Override
	public boolean isPaused()
	{
		return m_paused;
	}

	@Override
	public boolean isPosting()
	{
		return (null != m_currentJob);
	}

	@Override
	public void loggedIn(String accessToken, long refreshRate)
	{
		//	If we get here, everything is good. Save it for next time.
		m_config.saveAccessToken(accessToken, refreshRate);

		//	Also keep it in memory, for future posts.
		m_accessToken = accessToken;

		//	Account is authenticated
		onAuthenticated();
	}

	@Override
	public void onAccessTokenRejected(String token)
	{
		//	If in the process of getting access token, but not yet completed, ignore
		if (3 != m_authState)
			return;
		// A rejection of a token other than the current one is ignored.
		if ((null != m_accessToken) && !m_accessToken.equals(token))
			return;

		//	Mark events for later
		rememberEvents(16);

		//	Access token may have expired, so refresh it and try again
		m_authState = 1;
		// The token is cleared in memory and in config, so authenticate() goes on to credentials
		// or account creation instead of reusing it.
		m_accessToken = null;
		m_config.forgetAccessToken();
		authenticate();
	}

	@Override
	public void rememberEvents(int events)
	{
		// Events accumulate as bit flags until sendEvents() delivers them in one call.
		m_pendingEvents |= events;
	}

	@Override
	public boolean removeEndpoint(GApiEndpoint endpoint)
	{
		boolean bRes = m_endpoints.removeElement(endpoint);
		if (bRes)
		{
			endpoint.cancel();
		}

		return bRes;
	}

	@Override
	public void resetPostTimer()
	{
		//	Clean up any timer state that we set to wait for the last send.
		resetPendingState();

		//	Look to see if we should post right away.
		armPostTimer();
	}

	@Override
	public void schedulePost()
	{
		//  Do not pend a scheduled post if some other post has already been scheduled
		if ((null != m_scheduledTask) || (3 != m_authState))
			return;

		// doPost() clears m_scheduledTask through clearScheduledPost(), so at most one scheduled
		// post is pending at a time.
		m_scheduledTask = new PostRunnable(getServerPost());
		m_briroto.getHandler().post(m_scheduledTask);
	}

	@Override
	public void sendEvents()
	{
		//	Send all pending events to listener.
		int events = m_pendingEvents;
		if (0 != events)
		{
			m_briroto.eventsOccurred(m_briroto, 1, events, null);
			m_pendingEvents = 0;
		}
	}

	@Override
	public void setActive(boolean active)
	{
		// In background mode 2 the periodic task is kept whether active or not, matching
		// armPostTimer(), which still arms in that mode.
		if (2 != Concurrent.getBackgroundMode())
		{
			if (active)
				m_postTask = new PostRunnable(getServerPost());
			else
			{
				cancelPostTimer();
				m_postTask = null;
			}
		}

		//	If becoming active, make sure we are still authenticated.
		if (active)
			canPost();
	}

	@Override
	public void setOfflineMode(boolean offline)
	{
		// This takes effect only while m_briroto is null, i.e. before start() or after stop().
		if (null != m_briroto)
			return;

		//	Automatically set auth state and pending job
		if (offline)
		{
			// A non-null job makes isPosting() true, so canPost() refuses and nothing is sent.
			m_authState = 3;
			m_currentJob = new HttpJob();
		}
		else
		{
			m_authState = 1;
			m_currentJob = null;
		}
	}

	@Override
	public void setPaused(boolean paused)
	{
		//	Ignore if no change.
		if (paused == m_paused)
			return;

		//	Flip state.
		m_paused = paused;

		//	Attempt a post with the new state.
		doPost();
	}

	@Override
	public void start(GBrirotoPrivate briroto, GPrimitive account)
	{
		//	Save off host.
		m_briroto = briroto;
		m_networkManager = briroto.getNetworkManager();
		m_config = (GConfigPrivate)briroto.getConfig();
		m_baseUrl = UrlParser.prepareBaseUrlServer(briroto.getBaseUrl());
		m_userAgent = DiagnosticReport.buildAppParams(briroto.getContextHolder());

		//	Create timer.
		m_postTask = new PostRunnable(getServerPost());

		//	There's nothing to wait for, so we can just post right away.
		m_lastPostTime = Concurrent.getTime();

		//	Get account login info, if it's specified
		if (null != account)
		{
			m_accountName = account.getString(Helpers.staticString("un"));
			m_accountPassword = account.getString(Helpers.staticString("psw"));

			//	If base server API key wasn't specified in account login, then consider this
			//	account login unowned, and therefore invalid
			String accountApiKey = account.getString(Helpers.staticString("key"));
			String apiKey = briroto.getApiKey();
			// If the account's key differs from the current API key, its credentials are stored as
			// the current account and any cached token is dropped, so a fresh login follows.
			if (!Helpers.safeEquals(accountApiKey, apiKey))
			{
				//	Save off account info so it can be saved off once account is successfully
				//	logged in
				m_config.saveCurrentAccount(m_accountName, m_accountPassword);

				//	Then forget current access token
				m_config.forgetAccessToken();
			}
			else
			{
				//	Else, pull out any prior cached access token for the logged in account
				m_accessToken = m_config.getAccessToken();
			}
		}

        //  Create account login management for later use
        m_accountManager = new AccountLogin();
        m_accountManager.setAccountListener(getAccountListener());
        m_accountManager.start(briroto);
	}

	@Override
	public void stop()
	{
		// stop() must follow start(), since m_accountManager is created only there.
		m_accountManager.stop();
		m_accountManager = null;

        //	Get rid of the timer so we don't do anymore posts.
		cancelPostTimer();

		//	Release everything so it can be GC'ed.
		m_scheduledTask = null;
		m_postTask = null;
		m_currentJob = null;
		// m_briroto is nulled after cancelPostTimer(), which needs its handler. Later callbacks
		// check it for null and do nothing.
		m_briroto = null;
		m_networkManager = null;
		m_config = null;
		m_accessToken = null;
	}

	//	Accessors.
	private int getLocationRate(boolean update)
	{
		// Defaults apply without a rate calculator: 1000 ms per location, 5000 ms per post.
		if (null == m_briroto.getDataRateCalculator())
			return 1000;
		else
			return m_briroto.getDataRateCalculator().getLocationRate(update);
	}

	private int getPostRate(boolean update)
	{
		if (null == m_briroto.getDataRateCalculator())
			return 5000;
		else
			return m_briroto.getDataRateCalculator().getPostRate(update);
	}

	private void createAccount()
	{
	    //  Create account state management
		m_authState = 2;

		//	Try to create the account. If something goes wrong, say so.
		boolean started = m_accountManager.create(m_briroto.getApiKey());
		// A refusal to start is reported as a fatal creation failure with reason 2, which stops
		// the host.
		if (!started)
			failedToCreate(true, 2, null);
	}

	private void loginAccount()
	{
        //  Create account state management
		m_authState = 2;

		//	Exchange account credentials with an access token
		boolean started = m_accountManager.login(m_briroto.getApiKey(), m_accountName, m_accountPassword);
		if (!started)
			failedToLogin(8, null);
	}

	@Override
	public void retryAccountCreate(GPrimitive request)
	{
	}

	@Override
	public void accountCreated(String accountName, String accountPassword)
	{
		//	Store account and password off to the side for later use, after we've exchanged.
		m_accountName = accountName;
		m_accountPassword = accountPassword;

		//	Set the user id to be the account name
		((GUserManagerPrivate)m_briroto.getUserManager()).setSelfUserId(m_accountName, true);

		// Only the first created account becomes the current account; an existing one is not
		// overwritten.
		if (m_config.getCurrentAccount() == null)
			m_config.saveCurrentAccount(m_accountName, m_accountPassword);

		Debug.setUserInfo(accountName, null, null, null);

		//	Tell anyone listening that this account is new.
		m_briroto.eventsOccurred(m_briroto, 1, 1, null);

		// The new credentials are exchanged for an access token right away.
		loginAccount();
	}

	@Override
	public void failedToCreate(boolean fatal, int reason, GServerError error)
	{
		failedToLogin(reason, error);
	}

	@Override
	public void failedToLogin(int reason, GServerError error)
	{
		//	Tell the listener that authentication failed
		m_authState = 4;
		// State 4 is set before the listener is told, and the host is stopped afterwards, so no
		// further posts follow.
		m_briroto.eventsOccurred(m_briroto, 1, reason, error);
		m_briroto.stop();
	}

	@Override
	public void doPost()
	{
		// This is cleared first, even when the post is then skipped, so schedulePost() can queue a
		// new one.
		clearScheduledPost();

		if (null == m_briroto)
			return;

		//	Don't post while paused or when not ready.
		if (m_paused || !canPost())
			return;

		try
		{
			cancelPostTimer();

			//	Don't add more endpoints if some still partially present there. They should be prepared first.
			if (!m_endpointsPartiallyInvoked)
			{
				//	Only add member/ticket updates while active and no location upload is partially done.
				if (m_briroto.isActive() &&
					!m_locationsPartiallyUploaded)
				{
					GUserManager user_manager = m_briroto.getUserManager();

					//	Add ticket-update endpoints for tracked users.
					Enumeration<GUser> users = m_briroto.getUserManager().getTracking();
					while (users.hasMoreElements())
					{
						GUserPrivate user = (GUserPrivate)users.nextElement();

						//	Forget about self.
						if (user.isSelf())
							continue;

						GTicketPrivate active_ticket = (GTicketPrivate)user.getActiveStandalone();

						//	In tracking mode 1 only the active standalone ticket is updated,
						//	otherwise all standalone tickets of the user are.
						if (1 == user_manager.getUserTrackingMode())
						{
							if ((null != active_ticket) && !active_ticket.isCompleted())
								m_endpoints.addElement(new TicketUpdateEndpoint(m_briroto, user, active_ticket, true));
						}
						else
						{
							GArray<GTicket> tickets = user.getTickets();
							int count = tickets.length();
							for (int ii=0; ii<count; ii++)
							{
								//	Post data only for updatable standalone tickets
								GTicketPrivate ticket = (GTicketPrivate)tickets.at(ii);
								if (!ticket.isStandalone() || ticket.isCompleted())
									continue;

								//	Mark whether this is the active ticket
								boolean highlighted = (active_ticket == ticket);

								m_endpoints.addElement(new TicketUpdateEndpoint(m_briroto, user, ticket, highlighted));
							}
						}
					}

					//	Anyway, check group management.
					Enumeration<GGroup> groups = m_briroto.getGroupManager().getTracking();
					while (groups.hasMoreElements())
					{
						GGroupPrivate group = (GGroupPrivate)groups.nextElement();

						//	Only groups in state 4 that have an id
						if ((4 != group.getState()) || (null == group.getId()))
							continue;

						// One events job is queued per qualifying group on every post, ahead of
						// that group's member tasks.
						m_endpoints.addElement(new GroupEventsJob(m_briroto, group));

						GArray<GGroupMember>  members = group.getMembers(false);
						int                   count   = members.length();
						for (int ii=0; ii<count; ii++)
						{
							GGroupMemberPrivate member = (GGroupMemberPrivate)members.at(ii);
							GUserPrivate        user   = (GUserPrivate)member.getUser();
							GTicketPrivate      ticket = (GTicketPrivate)member.getTicket();

							//	Skip self, members without a ticket, and tickets not in state 0x12
							if (user.isSelf() || (null == ticket) || (0 == (0x12 & ticket.getState())))
								continue;

							RemoveMemberTask task = new RemoveMemberTask(m_briroto, group, member, user, ticket);
							m_endpoints.addElement(task);
						}
					}
				}

				//	Post location changes.
				int length = m_locations.length();
				if (0 != length)
				{
					//	Building scope from sharing options
					GVector<String> visible_scope = null;
					// visible_scope stays null when not restricting. It is an empty vector when no
					// active ticket is visible.
					if (m_config.shouldAppendToVisibleTicketsOnly())
					{
						visible_scope = new GVector<String>();

						GArray<GTicket> tickets = m_briroto.getHistoryManager().getTickets();
						int count = tickets.length();
						for (int ii=0; ii<count; ii++)
						{
							GTicket ticket = tickets.at(ii);
							// Inactive tickets are skipped, so every active ticket is scanned.
							if (!ticket.isActive())
								continue;
							if (!ticket.isVisible())
								continue;

							visible_scope.addElement(ticket.getId());
						}
					}

					//	Determine, if locations have to be posted as chunks
					if (length > 610)
					{
						Debug.log(3, "[ServerPost.doPost] First chunk of location points is prepared");
					    m_locationsPartiallyUploaded = true;

						//	Get an alias for LinkedList containing location points
						LinkedList points = m_locations.getLocationsRaw();

						//	Then extract a chunk of location points
						GLinkedList<GLocation> array = new GLinkedList<GLocation>();
						// Exactly 610 points are moved off the front of the track. The partial
						// flag keeps haveDataToPost() true for the rest, so 1500 points go out as
						// 610, 610 and 280.
						for (int ii=0; ii<610; ii++)
						{
							GLocation point = (GLocation)points.getFirst();
							points.removeFirst();
							array.addLast(point);
						}

						//	And prepare for EP call
						m_endpoints.addElement(new TicketLocationPost(m_briroto, visible_scope, array));
					}
					else
					{
						//	Reset flag
					    m_locationsPartiallyUploaded = false;

						//	Simply update all
						m_endpoints.addElement(new TicketLocationPost(m_briroto, visible_scope, m_locations.getLocationsRaw()));
						// The raw list itself goes to the endpoint, so a fresh track replaces it
						// rather than clearing it.
						m_locations = new LocationTrack();

						GHistoryManagerPrivate history_manager = (GHistoryManagerPrivate)m_briroto.getHistoryManager();
						// Pending history completes only once the final chunk is queued.
						history_manager.completePending();
					}
				}
				else if (m_briroto.isSharingSiblings() &&
						(!m_briroto.getNotificationCenter().isPushEnabled() || m_briroto.getConfigPrivate().isInvitePollPushEnabled()))
				{
					m_briroto.getTicketProtocol().refreshInvites();
				}
			}

			//	Tell network manager that we are posting.
			m_networkManager.eventsOccurred(m_briroto, 5, 32, null);

			//	Check if we have something to send.
			if (haveDataToPost())
				startBatch();
		}
		catch (Exception ex)
		{
			// Exceptions while building the batch are logged, and the timer is still re-armed
			// below, so posting resumes on the next tick.
			Debug.ex(ex, true);
		}

		//	Arm the timer for the next post if we need to.
		armPostTimer();
	}

	private void onAuthenticated()
	{
	    //  Create account state management
		m_authState = 3;

		//	Fetch config if its version has changed
		if (m_config.hasConfigVersionChanged())
		{
           	// startUpload is false here; the doPost() further down sends it.
           	invokeEndpoint(new ConfigFetchEndpoint(m_briroto), false);
		}

		//	Synchronize nickname with the server
		GUserManagerPrivate user_manager = (GUserManagerPrivate)m_briroto.getUserManager();
		GUserPrivate self = (GUserPrivate)user_manager.getSelf();
		if (!self.isNicknameSynced())
			user_manager.modifyUser(self, null, Helpers.staticString("launch"));

		//	Load current history
		GHistoryManagerPrivate history_manager = (GHistoryManagerPrivate)m_briroto.getHistoryManager();
       	history_manager.syncFresh();

		//	Sync consent info with the server
		GConsentManagerPrivate consent_manager = m_briroto.getConsentManager();
       	consent_manager.syncWithServer();

		//	Kick post when authenticated.
		doPost();

		//	Report progress to listener.
		m_briroto.eventsOccurred(m_briroto, 1, 4, null);
	}

	private void resetPendingState()
	{
	}

	private void clearScheduledPost()
	{
		m_scheduledTask = null;
	}

	private void armPostTimer()
	{
		if (null == m_briroto || null == m_postTask)
			return;

		//	Cancel the old timer.
		cancelPostTimer();

		//  Only arm timer if active, or if in background mode 2
		if (!m_briroto.isActive() && (2 != Concurrent.getBackgroundMode()))
			return;

		//	Set a timer.
		if (m_briroto.okToPost())
		{
			// The period is the post rate last computed, not computed again here. The old timer is
			// cancelled above, so only one is pending.
			m_briroto.getHandler().postDelayed(m_postTask, getPostRate(false));
			m_networkManager.eventsOccurred(m_briroto, 5, 16, (long)getPostRate(false));
		}
	}

	private void cancelPostTimer()
	{
		if ((null != m_briroto) && (null != m_postTask))
			m_briroto.getHandler().cancel(m_postTask);
	}

	private boolean canPost()
	{
		//	If we're waiting on something else to complete, don't send anything new right now.
		if (isPosting())
			return false;

		//	Also don't do any posting if we're not ready.
		if (3 != m_authState)
			return false;

		//	Get access token
		m_accessToken = m_config.getAccessToken();
		// The token is re-read from config on every attempt. If it is empty, authentication
		// restarts from state 1 and this post is skipped.
		if (Helpers.isEmpty(m_accessToken))
		{
			m_authState = 1;
			authenticate();

			return false;
		}

		//	If we get here, we can send it.
		return true;
	}

	private void submitBatch(BatchRequest request)
	{
		//  Prepare a new job
		m_currentJob = new SendJob(m_briroto, request);

		//  Start job processing
		m_briroto.getJobQueue().addJob(m_currentJob);
	}

	private void startBatch()
	{
		//	Tell network manager that we are sending data.
		m_networkManager.eventsOccurred(m_briroto, 5, 64, null);

		//  Clear states used for send management
		m_endpointsPartiallyInvoked = false;

		//	Preparing send endpoints batch
		BatchRequest request = null;
		int count = m_endpoints.size();
		// A batch holds at most 16 endpoints. With 40 queued, 16 go now and 24 stay, with the
		// partial flag set, which stops doPost() from adding more until they are sent.
		if (16 < count)
		{
			//	Gather the first part, and starting the first send
			Debug.log(3, "[ServerPost.startBatch] First chunk of api endpoints is prepared");
			m_endpointsPartiallyInvoked = true;
			GVector<GApiEndpoint> array = new GVector<GApiEndpoint>(16);
			for (int ii=0; ii<16; ++ii)
				array.addElement(m_endpoints.elementAt(ii));
			m_endpoints.removeRange(0, 16);

			//	Preparing for send
			request = new BatchRequest(m_briroto, getPostCallback(), array);
			submitBatch(request);
		}
		else if (0 != count)
		{
			//	Start sending normally, remove from current batch
			GVector<GApiEndpoint> array = m_endpoints;
			// The queue itself becomes the batch, so an empty vector replaces it.
			m_endpoints = new GVector<GApiEndpoint>();

			//	Preparing for send
			request = new BatchRequest(m_briroto, getPostCallback(), array);
			submitBatch(request);
		}
	}

	private void mergeEndpoints(BatchRequest request)
	{
		//	Sending update for events first
		if (null != m_briroto)
			sendEvents();

		//	Sending is done
		m_currentJob = null;

		//	Take the remaining endpoints from the request
		GVector<GApiEndpoint> array = (null != request)? request.getEndpoints(): null;

		//  Check if there are remaining endpoints
		if ((null != array) && (0 < array.size()))
		{
			//	Reset state for continuing
			m_endpointsPartiallyInvoked = true;

			//	Append the queued endpoints after the remaining ones
			Enumeration<GApiEndpoint> iterator = m_endpoints.elements();
			// Unfinished endpoints stay ahead of any queued meanwhile. For example, 3 leftovers
			// and 2 new give a queue of 5 with the leftovers first.
			while (iterator.hasMoreElements())
				array.addElement(iterator.nextElement());
			m_endpoints = array;
		}
	}

	/**
	 * The result is the normal get rate while any tracked ticket or group member has a 0x12 state
	 * bit set. Otherwise it is 60000 ms if a qualifying group exists, else 3600000 ms.
	 */
	private int getPollRate()
	{
		//	Base rate depends on speed of location sharing
		int rate = (int)m_config.getGetRate();

		//	Check for currently sharing user tickets
		Enumeration<GUser> users = m_briroto.getUserManager().getTracking();
		while (users.hasMoreElements())
		{
			GUserPrivate user   = (GUserPrivate)users.nextElement();
			GTicketPrivate ticket = (GTicketPrivate)user.getActiveStandalone();

			//	Forget about self.
			if (user.isSelf())
				continue;

			//	A standalone ticket in state 0x12: take normal rate
			if ((null != ticket) && (0 != (ticket.getState() & 0x12)))
				return rate;
		}

		//	Group sharing - if we are sharing at least one ticket, we take normal rate, otherwise decrease to once minute
		int group_rate = -1;
		Enumeration<GGroup> groups = m_briroto.getGroupManager().getTracking();
		while (groups.hasMoreElements())
		{
			//	Only groups in state 4 that have an id
			GGroup group = groups.nextElement();
			if ((4 != group.getState()) || (null == group.getId()))
				continue;

			GArray<GGroupMember>  members = group.getMembers(false);
			int                   count   = members.length();
			for (int ii=0; ii<count; ii++)
			{
				GTicket             gt = members.at(ii).getTicket();
				if ((null != gt) && (0 != (gt.getState() & 0x12)))
					return rate;
			}

			//	Mark we have but nothing to share
			group_rate = 60 * 1000;
		}

		//	If there's no 'right' rate, we take the default of 1 hour
		if (-1 != group_rate)
			return group_rate;

		return (60 * 60 * 1000);
	}

	@Override
	public void invokeEndpoint(GApiEndpoint endpoint, boolean startUpload)
	{
		invokeEndpoint(endpoint, false, startUpload);
	}

	private GAccountListener getAccountListener()
	{
		return Helpers.wrapThis(this);
	}

	private ServerPostCallback getPostCallback()
	{
	    return Helpers.wrapThis(this);
	}

	private GServerPost getServerPost()
	{
		return Helpers.wrapThis(this);
	}

	private GNetworkManager                     m_networkManager;
	private GBrirotoPrivate                     m_briroto;
    private GConfigPrivate                      m_config;
    private Runnable                            m_scheduledTask;
    /**
     * The handler cancels by this exact instance, so the object posted must be the one kept here.
     */
    private Runnable                            m_postTask;
    private GVector<GApiEndpoint>               m_endpoints = new GVector<GApiEndpoint>(16);
	private GAccountManager                     m_accountManager;
    private String                              m_accountName;
    private String                              m_accountPassword;
    private String                              m_accessToken;
    private int                                 m_authState = 1;
    private long                                m_lastPostTime = 0;
    private GTrackPrivate                       m_locations = new LocationTrack();
    private GLocation                           m_lastLocation;
    private String                              m_baseUrl;
    private String                              m_userAgent;
    private int                                 m_backoffRate = 3600 * 1000;
    private int                                 m_refreshRate = 3600 * 1000;
    private HttpJob                             m_currentJob;
    private int                                 m_pendingEvents = 0;
    private boolean                             m_paused = false;
    private boolean                             m_locationsPartiallyUploaded = false;
    private boolean                             m_endpointsPartiallyInvoked = false;

	private static class PostRunnable implements Runnable
	{
		private GServerPost m_server;

		public PostRunnable(GServerPost server)
		{
			m_server = server;
		}

		@Override
		public void run()
		{
			m_server.doPost();
		}
	}

	private static class RemoveEndpointRunnable implements Runnable
	{
		private GServerPost  m_server;
		private GApiEndpoint m_endpoint;

		public RemoveEndpointRunnable(GServerPost server, GApiEndpoint endpoint)
		{
			m_server   = server;
			m_endpoint = endpoint;
		}

		@Override
		public void run()
		{
			m_server.removeEndpoint(m_endpoint);
		}
	}
}
