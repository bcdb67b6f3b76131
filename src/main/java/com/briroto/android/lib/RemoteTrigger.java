/*
 * A remote trigger that fires an action for an invite once an ETA threshold rule is met. It is
 * built either directly with a newly generated id or by decode() from a primitive. decode() and
 * encode() use the same nested layout: "event" holds the invite code, the initial and recurring
 * flags and a "rule" with "eta_threshold_ms", and "action" holds the action's own encoding. The
 * remaining interface methods return fixed values: no time constraint, no auto-send, no name, no
 * ticket and a constant type.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAction;
import com.briroto.android.api.GRemoteTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

class RemoteTrigger implements GRemoteTrigger
{
    private String _id;
    private String _inviteCode;
    private long _etaThresholdMs;
    private boolean _initial;
    private boolean _recurring;
    private GAction _action;


    public RemoteTrigger()
    {
    }


    /**
     * Each trigger built this way gets a fresh id from Platform.generateDeviceId().
     */
    public RemoteTrigger(String inviteCode, long etaThresholdMs, boolean initial, boolean recurring, GAction action)
    {
        _id = Platform.generateDeviceId();
        _inviteCode = inviteCode;
        _etaThresholdMs = etaThresholdMs;
        _initial = initial;
        _recurring = recurring;
        _action = action;
    }


    @Override
    public void decode(GPrimitive inPrimitive)
    {
        _id = inPrimitive.getString(Helpers.staticString("id"));
        GPrimitive eventPrimitive = inPrimitive.get(Helpers.staticString("event"));

        // A missing "event" section leaves the invite code, flags and threshold at their previous
        // values, which are null, false and 0 for a trigger made with the no-argument constructor.
        if (eventPrimitive != null)
        {
            _inviteCode = eventPrimitive.getString(Helpers.staticString("invite_code"));
            _initial = eventPrimitive.getBool(Helpers.staticString("initial"));
            _recurring = eventPrimitive.getBool(Helpers.staticString("recurring"));

            GPrimitive rulePrimitive = eventPrimitive.get(Helpers.staticString("rule"));
            if (rulePrimitive != null)
            {
                // The threshold is read only when a "rule" section exists.
                _etaThresholdMs = rulePrimitive.getLong(Helpers.staticString("eta_threshold_ms"));
            }
        }

        GPrimitive actionPrimitive = inPrimitive.get(Helpers.staticString("action"));
        if (actionPrimitive != null)
        {
            // Any decoded action becomes a RemoteAction, whatever type the constructor was
            // originally given.
            RemoteAction action = new RemoteAction();
            action.decode(actionPrimitive);
            _action = action;
        }
    }


    /**
     * The flags argument is ignored. The event type is always written as "invite" and the rule
     * type as "eta", and the id is not written.
     */
    @Override
    public void encode(GPrimitive outPrimitive, int flags)
    {
        GPrimitive eventPrimitive = CoreFactory.createPrimitive(2);
        eventPrimitive.put(Helpers.staticString("type"), Helpers.staticString("invite"));
        eventPrimitive.put(Helpers.staticString("invite_code"), _inviteCode);
        eventPrimitive.put(Helpers.staticString("initial"), _initial);
        eventPrimitive.put(Helpers.staticString("recurring"), _recurring);

        GPrimitive rulePrimitive = CoreFactory.createPrimitive(2);
        rulePrimitive.put(Helpers.staticString("type"), Helpers.staticString("eta"));
        rulePrimitive.put(Helpers.staticString("eta_threshold_ms"), _etaThresholdMs);

        eventPrimitive.put(Helpers.staticString("rule"), rulePrimitive);
        outPrimitive.put(Helpers.staticString("event"), eventPrimitive);

        // An "action" entry is always written, and it stays an empty primitive when no action is
        // set.
        GPrimitive actionPrimitive = CoreFactory.createPrimitive(2);
        GPersistable action = _action;
        if (action != null)
        {
            action.encode(actionPrimitive, 0);
        }

        outPrimitive.put(Helpers.staticString("action"), actionPrimitive);
    }


    @Override
    public GTimeConstraint getTimeConstraint()
    {
        return null;
    }


    @Override
    public boolean autoSend()
    {
        return false;
    }


    @Override
    public String getId()
    {
        return _id;
    }


    @Override
    public String getName()
    {
        return null;
    }


    @Override
    public int getType()
    {
        // The same type code is returned for every instance; decoded data never changes it.
        return 7;
    }


    @Override
    public GTicket getTicket()
    {
        return null;
    }


    @Override
    public String getInviteCode()
    {
        return _inviteCode;
    }
}
