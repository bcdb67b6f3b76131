/*
 * Streaming JSON handler that fills in an invite's owner, ticket and reference from parse events,
 * then pops itself off the handler stack. It routes each value by the most recent pair name and by
 * nesting depth: depth 2 holds top-level fields, depth 3 owner and ticket fields, and depth 4
 * destination and recipient objects. startObject at depth 4 marks which kind of object is open,
 * primitive gathers its fields into shared temporaries, and endObject commits them to the ticket
 * as a place or as an added invite. When the object at the depth given to the constructor closes,
 * the handler removes itself from the stack.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

class InviteParseHandler extends JsonHandlerBasic
{
    public InviteParseHandler(GJsonHandlerStack handler_stack, int depth)
    {
        _handlerStack = handler_stack;
        _depth = depth;
        _user = new UserImpl();
        _ticket = new TicketImpl(false);
        _inDirectDest = false;
        _inUserDest = false;
        // NaN marks a coordinate that no destination has supplied yet.
        _lat = Double.NaN;
        _lng = Double.NaN;
    }

    @Override
    public boolean startPair(int depth, String name)
    {
        // Each pair overwrites _curKey, and both primitive and startObject read it to learn which
        // field or object they are inside.
        _curKey = name;
        return true;
    }

    @Override
    public boolean endPair(int depth)
    {
        return true;
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        //  Handle primitive. (Depth 4 holds destination or recipient data.)
        switch (depth)
        {
            // At depth 2, "owner" is a plain string taken as the owner's id; when the owner
            // arrives as an object, its depth-3 "id" key sets the same id instead.
            case 2:
                //  Handle the references.
                if (_curKey.equals("reference"))
                {
                    _reference = value.ownString(true);
                }
                else if (_curKey.equals("owner"))
                {
                    _user.setId(value.ownString(true));
                }
                break;

            // Keys are matched by name alone, whichever depth-3 object holds them: "id", "name"
            // and "avatar" go to the user, and "duration", "end_time" and "message" go to the
            // ticket.
            case 3:
                //  Handle the owner and ticket fields.
                if (_curKey.equals("id"))
                {
                    _user.setId(value.ownString(true));
                }
                else if (_curKey.equals("name"))
                {
                    _user.setNicknameCore(value.ownString(false));
                }
                else if (_curKey.equals("avatar"))
                {
                    // The URL is set on the avatar object the user already holds rather than on a
                    // new image.
                    GImagePrivate avatar = (GImagePrivate)_user.getAvatar();
                    avatar.setUrl(value.ownString(false));
                }
                else if (_curKey.equals("duration"))
                {
                    _ticket.setDuration(value.getLong());
                }
                else if (_curKey.equals("end_time"))
                {
                    _ticket.setExpireTime(value.getLong(), true);
                }
                else if (_curKey.equals("message"))
                {
                    // Set the primary message
                    _ticket.setMessage(value.ownString(false));
                }

                break;

            // Values are only collected here; which object they belong to is decided when the
            // depth-4 object closes.
            case 4:
                //  Handle the destination or recipient.
                if (_curKey.equals("name"))
                {
                    _destinationName = value.ownString(false);
                }
                else if (_curKey.equals("lat"))
                {
                    _lat = value.getDouble();
                }
                else if (_curKey.equals("lng"))
                {
                    _lng = value.getDouble();
                }
                else if (_curKey.equals("type"))
                {
                    _userDestType = value.ownString(true);
                }
                else if (_curKey.equals("address"))
                {
                    _userDestAddress  = value.ownString(false);
                }
                break;
        }

        return true;
    }

    @Override
    public boolean startObject(int depth)
    {
        if (4 == depth)
        {
            // Clears the name, type and address so one object's values don't carry into the next.
            // _curKey still holds the key of the pair that opened this object.
            _destinationName = null;
            _userDestType = null;
            _userDestAddress = null;

            // _lat and _lng are not reset above, so they keep the last parsed values until a new
            // object supplies its own.
            if (_curKey.equals("destination"))
            {
                _inDirectDest = true;
                _inUserDest = false;
            }
            else if (_curKey.equals("recipient"))
            {
                _inDirectDest = false;
                _inUserDest = true;
            }
        }

        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        // Only depth-4 objects commit data: a destination replaces the ticket's place, and each
        // recipient adds one more invite, so three recipients give three invites.
        if (4 == depth)
        {
            //  This is the end of a destination or recipient object.
            //  Commit it to the ticket.
            if (_inDirectDest)
            {
                //  This is the direct destination.
                PlaceImpl destination = new PlaceImpl(_lat, _lng, _destinationName);
                _ticket.setDestination(destination);
            }
            else if (_inUserDest)
            {
                //  This is a recipient.
                int type = InviteImpl.parseType(_userDestType);
                // The recipient becomes an invite built from its parsed type, name and address.
                InviteImpl invite = new InviteImpl(type, null, _destinationName, _userDestAddress);
                _ticket.addInvite(invite);
            }
        }
        else if (depth == _depth)
        {
            //  We're done with the pairs.
            _handlerStack.popHandler();
        }
        return true;
    }

    private GJsonHandlerStack   _handlerStack;
    private int                 _depth;
    private String              _curKey;
    /**
     * The parsed results are exposed as public fields.
     */
    public GUserPrivate         _user;
    public GTicketPrivate       _ticket;
    public String               _reference;

    //  Destination data.
    private boolean             _inDirectDest;
    /**
     * At most one of these two flags is true once a destination or recipient object has opened.
     */
    private boolean             _inUserDest;
    private String              _destinationName;
    private double              _lat;
    private double              _lng;
    private String              _userDestType;
    private String              _userDestAddress;
}
