package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

/**
 * Parses a group snapshot, the "group" kind of a group events reply:
 * {"type":"group","name":..,"next":N,"members":[{"member":"<uid>","invite":"<code>","premium":b}]}.
 * It is pushed once "type" has been read and pops itself when the object at endDepth closes. The
 * snapshot's own fields sit at endDepth, the member fields two levels deeper.
 */
class GroupResponse extends JsonHandlerBasic
{
    public GroupResponse(int endDepth)
    {
        _endDepth = endDepth;
        members = new GVector<GGroupMemberPrivate>();
    }

    @Override
    public boolean startPair(int depth, String name)
    {
        _key = name;
        return true;
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        if (depth == _endDepth)
        {
            if (_key.equals("name"))
            {
                name = value.ownString(false);
            }
            else if (_key.equals("next"))
            {
                eventsNext = value.getLong();
            }
        }
        else if ((depth == _endDepth + 2) && (null != _member))
        {
            if (_key.equals("member"))
            {
                _member.setUserId(value.ownString(true));
            }
            else if (_key.equals("invite"))
            {
                _member.setInviteCode(value.ownString(true));
            }
            else if (_key.equals("premium"))
            {
                _member.setIsPremiumMember(value.getBool());
            }
        }
        return true;
    }

    @Override
    public boolean startObject(int depth)
    {
        if (depth == _endDepth + 2)
        {
            _member = new GroupMember();
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        if ((depth == _endDepth + 2) && (null != _member))
        {
            members.addElement(_member);
            _member = null;
        }
        else if (depth == _endDepth)
        {
            handlerStack.popHandler();
        }
        return true;
    }

    /** Cursor of the last event the snapshot includes. */
    public long eventsNext;

    /** Group name, when the snapshot carries one. */
    public String name;

    /** Members of the group. */
    public GVector<GGroupMemberPrivate> members;

    /** Stack this handler was pushed on. */
    public GJsonHandlerStack handlerStack;

    private int _endDepth;
    private String _key;
    private GGroupMemberPrivate _member;
}
