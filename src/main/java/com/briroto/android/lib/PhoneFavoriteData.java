/*
 * Holds a phone favorite's name, address and type, all set once in the constructor. toTicket turns
 * these into a ticket carrying one invite built from the three values.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;

class PhoneFavoriteData implements GPhoneFavorite
{
    public PhoneFavoriteData(String name, String address, int type)
    {
        _name = name;
        _address = address;
        _type = type;
    }

    public String getAddress()
    {
        return _address;
    }

    public String getName()
    {
        return _name;
    }

    public int getType()
    {
        return _type;
    }

    public GTicket toTicket()
    {
        // Each call builds a new ticket, so two calls never return the same object.
        GTicket ticket = BrirotoFactory.createTicket(0, null, null);
        ticket.addInvite(BrirotoFactory.createInvite(_type, _name, _address));
        return ticket;
    }

    private String _name;
    private String _address;
    private int _type;
}
