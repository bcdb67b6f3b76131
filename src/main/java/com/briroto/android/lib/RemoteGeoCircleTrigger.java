/*
 * Holds a circle trigger kept by the server. decode reads the id, the event flags, the circle rule
 * and the action from a primitive, then rebuilds the region from them. encode writes the same
 * shape back. The getters answer the geo-trigger interface from those fields. The region is set
 * only by decode, so a trigger made with the default constructor answers a null region until
 * decode has run.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.GAction;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;

/**
 * A remote trigger (type 6) kept by the server: it fires for an invite code when a circle is
 * entered (transition 1) or left (transition 2). Sent and received as {id, event{type,
 * invite_code, initial, recurring, rule{type, lat, lng, radius_m, transition}}, action}, like
 * RemoteTrigger with a geo-circle rule.
 */
class RemoteGeoCircleTrigger implements GGeoTrigger
{
    private String _id;
    private String _inviteCode;
    private boolean _initial;
    private boolean _recurring;
    private double _latitude;
    private double _longitude;
    /**
     * Whole metres taken from radius_m; together with the centre, a zero value and the id, it
     * builds the LocationRegion.
     */
    private long _radius;
    private int _transition;
    private GAction _action;
    private LocationRegion _region;


    public RemoteGeoCircleTrigger()
    {
    }


    /**
     * Missing parts keep their previous values, as in RemoteTrigger.
     */
    @Override
    public void decode(GPrimitive inPrimitive)
    {
        // The id is read outside the event check, so every decode replaces it; it also names the
        // region built at the end of the method.
        _id = inPrimitive.getString(Helpers.staticString("id"));
        GPrimitive eventPrimitive = inPrimitive.get(Helpers.staticString("event"));

        if (eventPrimitive != null)
        {
            _inviteCode = eventPrimitive.getString(Helpers.staticString("invite_code"));
            _initial = eventPrimitive.getBool(Helpers.staticString("initial"));
            _recurring = eventPrimitive.getBool(Helpers.staticString("recurring"));

            GPrimitive rulePrimitive = eventPrimitive.get(Helpers.staticString("rule"));
            if (rulePrimitive != null)
            {
                _latitude = rulePrimitive.getDouble(Helpers.staticString("lat"));
                _longitude = rulePrimitive.getDouble(Helpers.staticString("lng"));
                _radius = rulePrimitive.getLong(Helpers.staticString("radius_m"));
                // Narrowed from long to int by a cast, so a value outside int range would wrap;
                // getTransition returns this value.
                _transition = (int)rulePrimitive.getLong(Helpers.staticString("transition"));
            }
        }

        GPrimitive actionPrimitive = inPrimitive.get(Helpers.staticString("action"));
        if (actionPrimitive != null)
        {
            // A new RemoteAction replaces the earlier one only when an action object is present,
            // and it keeps its own clone of the primitive.
            RemoteAction action = new RemoteAction();
            action.decode(actionPrimitive);
            _action = action;
        }

        // The region carries the trigger id.
        _region = new LocationRegion(_latitude, _longitude, _radius, 0.0, _id);
    }


    /**
     * The id is written only when it is non-empty. The event and rule objects are always written,
     * with their type fields fixed to invite and to the geo-circle key.
     */
    @Override
    public void encode(GPrimitive outPrimitive, int flags)
    {
        if (!Helpers.isEmpty(_id))
        {
            outPrimitive.put(Helpers.staticString("id"), _id);
        }

        GPrimitive eventPrimitive = CoreFactory.createPrimitive(2);
        eventPrimitive.put(Helpers.staticString("type"), Helpers.staticString("invite"));
        eventPrimitive.put(Helpers.staticString("invite_code"), _inviteCode);
        eventPrimitive.put(Helpers.staticString("initial"), _initial);
        eventPrimitive.put(Helpers.staticString("recurring"), _recurring);

        GPrimitive rulePrimitive = CoreFactory.createPrimitive(2);
        rulePrimitive.put(Helpers.staticString("type"), BrirotoConstants.TRIGGER_REMOTE_GEO_CIRCLE_KEY());
        rulePrimitive.put(Helpers.staticString("lat"), _latitude);
        rulePrimitive.put(Helpers.staticString("lng"), _longitude);
        rulePrimitive.put(Helpers.staticString("radius_m"), _radius);
        rulePrimitive.put(Helpers.staticString("transition"), _transition);

        eventPrimitive.put(Helpers.staticString("rule"), rulePrimitive);
        outPrimitive.put(Helpers.staticString("event"), eventPrimitive);

        // The action object is always written, and it stays empty when no action was decoded; the
        // action is given flags 0, not the flags passed to this method.
        GPrimitive actionPrimitive = CoreFactory.createPrimitive(2);
        GPersistable action = _action;
        if (action != null)
        {
            action.encode(actionPrimitive, 0);
        }
        outPrimitive.put(Helpers.staticString("action"), actionPrimitive);
    }


    /**
     * Null until decode has run, because only decode assigns the region.
     */
    @Override
    public GRegion getRegion()
    {
        return _region;
    }


    @Override
    public int getTransition()
    {
        return _transition;
    }


    /**
     * This trigger has no time constraint, name or ticket, and never auto-sends.
     */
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


    /**
     * Fixed at 6 whatever was decoded; the rule's type string in encode comes from
     * BrirotoConstants instead.
     */
    @Override
    public int getType()
    {
        return 6;
    }


    @Override
    public GTicket getTicket()
    {
        return null;
    }
}
