package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

/**
 * Trigger definition.
 */
class Trigger implements GTrigger
{
    /**
     * Trigger type.
     */
    private int type;

    /**
     * Trigger id.
     */
    private String id;

    /**
     * Trigger name.
     */
    private String name;

    /**
     * Trigger ticket.
     */
    private GTicket ticket;

    /**
     * If specified, defines conditions when trigger can activate. Leave as null if trigger can be activated any time.
     */
    private GTimeConstraint timeConstraint;

    /**
     * Initializes new instance of trigger definition.
     *
     * @param type Trigger type.
     */
    public Trigger(int type)
    {
        // Every new trigger gets an id from generateDeviceId. decode replaces it with the stored
        // id.
        this.id = Platform.generateDeviceId();
        this.type = type;
    }

    /**
     * GTrigger: Gets trigger type.
     *
     * @return Trigger type.
     */
    @Override
    public int getType()
    {
        return type;
    }

    /**
     * GTrigger: Gets trigger id.
     *
     * @return Trigger id.
     */
    @Override
    public String getId()
    {
        return id;
    }

    /**
     * GTrigger: Gets trigger name.
     *
     * @return Trigger name.
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * The single-argument constructor leaves this false, and name and ticket null.
     */
    private boolean autoSend;

    /**
     * Initializes new instance of trigger definition.
     *
     * @param type     Trigger type.
     * @param name     Trigger name.
     * @param autoSend Trigger auto send.
     * @param ticket   Trigger ticket.
     */
    public Trigger(int type, String name, boolean autoSend, GTicket ticket)
    {
        this.type = type;
        this.id = Platform.generateDeviceId();
        this.name = name;
        this.autoSend = autoSend;
        this.ticket = ticket;
    }

    /**
     * GTrigger: Gets whether trigger is automatically sent on device.
     *
     * @return Whether trigger is automatically sent.
     */
    @Override
    public boolean autoSend() {
        return autoSend;
    }

    /**
     * GTrigger: Gets trigger ticket.
     *
     * @return Trigger ticket.
     */
    @Override
    public GTicket getTicket()
    {
        return ticket;
    }

    /**
     * GTrigger: Gets time constraint for defining the trigger.
     *
     * @return Time constraint for defining the trigger.
     */
    @Override
    public GTimeConstraint getTimeConstraint()
    {
        return timeConstraint;
    }

    /**
     * GPersistable: Serializes object into a GPrimitive.
     *
     * @param primitive GPrimitive into which object should be serialized.
     * @param flags     Flags specifying the type of encoding to perform.
     */
    @Override
    public void encode(GPrimitive primitive, int flags)
    {
        // Save this object's data
        primitive.put(Helpers.staticString("type"), type);
        primitive.put(Helpers.staticString("asnd"), autoSend);

        // id and name are omitted when empty, so decode then reads absent keys for them.
        if (!Helpers.isEmpty(id))
        {
            primitive.put(Helpers.staticString("id"), id);
        }

        if (!Helpers.isEmpty(name))
        {
            primitive.put(Helpers.staticString("name"), name);
        }

        // Save time constraint, if any
        if (timeConstraint != null)
        {
            // The time constraint is nested under its own key. decode does not restore it.
            GPrimitive tmcPrimitive = CoreFactory.createPrimitive(2);
            timeConstraint.encode(tmcPrimitive, flags);
            primitive.put(Helpers.staticString("tmc"), tmcPrimitive);
        }

        // Save ticket, if any
        if (ticket != null)
        {
            GTicketPrivate ticketPrivate = (GTicketPrivate)ticket;
            GPrimitive ticketPrimitive = CoreFactory.createPrimitive(2);
            ticketPrivate.encode(ticketPrimitive, flags);
            primitive.put(Helpers.staticString("tckt"), ticketPrimitive);
        }
    }

    /**
     * GPersistable: De-serializes object from a GPrimitive.
     *
     * @param primitive GPrimitive from which object should be de-serialized.
     */
    @Override
    public void decode(GPrimitive primitive)
    {
        // Reads the keys written by encode. The type is narrowed from long to int.
        type = (int)primitive.getLong(Helpers.staticString("type"));
        autoSend = primitive.getBool(Helpers.staticString("asnd"));
        id = primitive.getString(Helpers.staticString("id"));
        name = primitive.getString(Helpers.staticString("name"));
        // Time constraint is read but not loaded.
        Object obj = primitive.get(Helpers.staticString("tmc"));

        obj = primitive.get(Helpers.staticString("tckt"));
        if (obj != null)
        {
            // A blank ticket is created and then filled from the stored primitive. Without tckt,
            // ticket keeps its previous value.
            GTicketPrivate ticketPrivate = (GTicketPrivate)BrirotoFactory.createTicket(0L, null, null);
            ticketPrivate.decode((GPrimitive)obj, null);
            ticket = ticketPrivate;
        }
    }
}
