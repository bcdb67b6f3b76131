package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Departure trigger of type 5. Common fields are delegated to a Trigger base; this class adds a
 * linked place and a raw config primitive.
 */
class DepartureTrigger implements GDepartureTriggerPrivate
{
    public DepartureTrigger(
            String id,
            boolean autoSend, 
            GTicket ticket, 
            GPlace location, 
            GPrimitive config)
    {
        // Both constructors pass type 5, so getType() always returns it.
        m_base = new Trigger(5, id, autoSend, ticket);
        // The place must be a GPlacePrivate; any other GPlace implementation fails this cast. The
        // same holds for setLocation.
        m_location = (GPlacePrivate)location;
        m_config = config;
    }

    /**
     * Used before decode. Location and config stay null until decode or setLocation fills them.
     */
    public DepartureTrigger()
    {
        m_base = new Trigger(5);
    }

    /**
     * Determine if this trigger is configured to send automatically.
     * @return 
     *          <code>true</code> if it sends automatically, <code>false</code> otherwise
     */
    @Override
	public boolean autoSend()
    {
        return m_base.autoSend();
    }

    /**
     * Decodes the specified event data into the object.
     * @param trigger 
     *          event data
     */
    @Override
	public void decode(GPrimitive trigger)
    {
        // First pull up the common attributes
        m_base.decode(trigger);

        // Store our configuration object
        m_config = trigger.get(Helpers.staticString("cfg"));

        // Decode the location if present
        GPrimitive loc = trigger.get(Helpers.staticString("loc"));
        // cfg is overwritten on every decode. An absent "loc", however, leaves any previously set
        // location in place.
        if (loc != null)
        {
            // The placeholder coordinates and name are overwritten by decoding the "loc" entry.
            m_location = new PlaceImpl(0.0, 0.0, Helpers.staticString(""));
            m_location.decode(loc);
        }
    }

    /** 
     * Encodes the object into the external event format.
     * @param trigger 
     *          object that receives event data
     * @param changeHint 
     *          change hint
     */
    @Override
	public void encode(GPrimitive trigger, int changeHint)
    {
        m_base.encode(trigger, changeHint);
        // cfg is written on every encode, while "loc" is written only when a location is set,
        // mirroring decode.
        trigger.put(Helpers.staticString("cfg"), m_config);
        if (m_location != null)
        {
            // The place is encoded into a fresh type 2 primitive so it nests as its own object
            // under "loc".
            GPrimitive loc = CoreFactory.createPrimitive(2);
            m_location.encode(loc, changeHint);
            trigger.put(Helpers.staticString("loc"), loc);
        }
    }

    /**
     * Retrieves the departure trigger configuration.
     * @return 
     *          configuration structure for departure trigger.
     */
    @Override
	public GPrimitive getConfig()
    {
        return m_config;
    }

    /**
     * Retrieves the ID for the trigger.
     * @return 
     *          trigger ID
     */
    @Override
	public String getId()
    {
        return m_base.getId();
    }

    /**
     * Retrieves the place linked to the trigger.
     * @return 
     *          place linked to the trigger
     */
    @Override
	public GPlace getLocation()
    {
        return m_location;
    }

    /**
     * Retrieves the name of the trigger.
     * @return 
     *          trigger name
     */
    @Override
	public String getName()
    {
        return m_base.getName();
    }

    /**
     * Retrieves the ticket linked to the trigger.
     * @return 
     *          ticket linked to the trigger
     */
    @Override
	public GTicket getTicket()
    {
        return m_base.getTicket();
    }

    /**
     * Retrieves the time constraint of the trigger.
     * @return 
     *          time constraint of the trigger
     */
    @Override
	public GTimeConstraint getTimeConstraint()
    {
        return m_base.getTimeConstraint();
    }

    /**
     * Retrieves the trigger type.
     * @return 
     *          trigger type
     */
    @Override
	public int getType()
    {
        return m_base.getType();
    }

    /**
     * Sets the place linked to the trigger.
     * @param loc 
     *          location linked to the trigger
     */
    @Override
	public void setLocation(GPlace loc)
    {
        // Replaces the place wholesale; the cast rule of the constructor applies.
        m_location = (GPlacePrivate)loc;
    }

    private Trigger m_base;
    private GPlacePrivate m_location;
    private GPrimitive m_config;
}
