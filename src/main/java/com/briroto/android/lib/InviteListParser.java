package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * Collects invites from a streamed JSON invite list. Only contexts 2 and 4 are handled; values at
 * any other level are ignored.
 */
class InviteListParser extends JsonResponseHandler
{
    ////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////

    public InviteListParser()
    {
        // Create vector for results
        invites = new GVector<Invite>();
    }

    ////////////////////////////////////////////////////////
    // JsonHandler Methods
    ////////////////////////////////////////////////////////

    @Override
    public boolean primitive(int context, GJsonPrimitive primitive)
    {
        // Check current context and act accordingly
        int c = context;
        // At context 2 only "next" is read, as the cursor for a further request. At context 4,
        // keys other than type, member and invite are ignored.
        if (c != 2) {
            if (c == 4) {
                // The fields that are coming in are:
                // - member
                // - type
                // - invite
                if (_currentKey.equals("type")) {
                    currentInvite.type = primitive.ownString(true);
                } else if (_currentKey.equals("member")) {
                    currentInvite.member = primitive.ownString(true);
                } else if (_currentKey.equals("invite")) {
                    currentInvite.inviteCode = primitive.ownString(true);
                }
            }
        }
        else if (_currentKey.equals("next")) {
            nextCursor = primitive.getLong();
        }

        // Done
        return true;
    }

    @Override
    public boolean startObject(int context)
    {
        // Each object opened at context 4 starts a new invite. inviteCode is preset, so an entry
        // without an invite field keeps that preset value instead of null.
        if (context == 4) {
            currentInvite = new PendingInvite();
            currentInvite.inviteCode = Helpers.emptyString();
        }
        return true;
    }

    @Override
    public boolean endObject(int context)
    {
        int c = context;
        // Closing the context 2 object pops this handler, so nothing after the list reaches it. An
        // entry whose type is missing or empty is dropped, even if member and invite were set.
        if (c != 2) {
            if (c == 4) {
                // Add the invite to the results if it has a type
                if (!Helpers.isEmpty(currentInvite.type)) {
                    invites.addElement(currentInvite);
                }
            }
        }
        else {
            // Finished parsing invite list
            _handlerStack.popHandler();
        }

        // Done
        return true;
    }

    ////////////////////////////////////////////////////////
    // Result Variables
    ////////////////////////////////////////////////////////

    /** The next cursor to use if more results must be collected. */
    public long                nextCursor = 0;

    /** The raw invite list results. */
    public GVector<Invite>     invites;

    ////////////////////////////////////////////////////////
    // Internal Types
    ////////////////////////////////////////////////////////

    /** Invite entry created while parsing. */
    public static class PendingInvite extends Invite
    {
    }

    /** Parsed result used internally. */
    public static class Invite implements GCommon
    {
        /** Type of the entry. */
        public String  type;

        /** Member identifier. */
        public String  member;

        /** Invite code. */
        public String  inviteCode;
    }

    ////////////////////////////////////////////////////////
    // Invite Variables
    ////////////////////////////////////////////////////////

    /** Invite currently being parsed. */
    public Invite currentInvite;
}
