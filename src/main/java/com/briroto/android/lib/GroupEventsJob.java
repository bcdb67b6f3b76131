/*
 * Polls a group's event feed at "groups/<name>/events?next=<cursor>" and applies the reply to the
 * group. GroupEventsParser reads the streamed JSON; at level 2 the "type" key decides whether a
 * full group snapshot handler (GroupResponse) or an event list handler (InviteListParser) is
 * pushed onto the shared handler stack to parse the rest. process then applies whichever one was
 * filled: a snapshot sets the name, members, cursor and state, while events add, remove or merge
 * single members. Both paths return early once the group has no briroto attached, and both store
 * the server's cursor for the next poll.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class GroupEventsJob extends BaseEndpoint {
    public GroupEventsJob(GBrirotoPrivate briroto, GGroupPrivate grp) {
        _briroto = briroto;
        _grp = grp;
        // The name and cursor are captured at construction, so url uses these values even if the
        // group changes before the request is built.
        _groupName = grp.getName();
        _eventsNext = grp.getEventsNext();

        // Create result placeholder
        this.result = _evts = new GroupEventsParser();
    }

    //============================================================================================
    // BaseEndpoint Overrides
    //============================================================================================

    @Override
    public void cancel() {
        // Replacing the parser drops any groupResult or eventsResult collected so far, so a
        // cancelled run applies nothing.
        _evts = new GroupEventsParser();
        this.result = _evts;
    }

    @Override
    public boolean process() {
        // Make sure we got a valid response
        if (!_evts.result.equals("ok")) {
            return false;
        }

        // Check for group response
        GroupResponse gr = _evts.groupResult;
        // The snapshot takes precedence: when it is present, any parsed event list is not applied.
        if (null != gr) {
            // All values are valid - go ahead and apply them
            applyGroupResult(_briroto, _grp, gr);
            return true;
        }

        InviteListParser ep = _evts.eventsResult;
        if (null != ep) {
            // All values are valid - go ahead and apply them
            applyEvents(ep);
        }

        // An "ok" reply that carried neither a snapshot nor an event list still reports success.
        return true;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("groups/");
        url.append(_groupName);
        url.append("/events?next=");
        url.append(_eventsNext);
        return true;
    }

    //============================================================================================
    // Internal Methods
    //============================================================================================

    private void applyGroupResult(GBrirotoPrivate g, GGroupPrivate grp, GroupResponse gr) {
        // Make sure group is still attached to a briroto before we apply changes
        if (null == grp.getBriroto()) {
            return;
        }

        // See if we need to send an update event
        int state = grp.getState();
        // A group in state 2 always raises flag 256, and a non-empty name adds 0x80000, so
        // renaming a state-2 group raises 0x80100.
        int flags = (2 == state) ? 256 : 0;
        // The snapshot path stores the returned cursor as is, so an eventsNext of 41 makes the
        // next poll ask for 41.
        grp.setEventsNext(gr.eventsNext);
        if (!Helpers.isEmpty(gr.name)) {
            grp.setName(gr.name);
            flags |= 0x80000;
        }

        // Update group, set state to good
        grp.mergeMembers(gr.members);
        // The state moves to 4 only after the members are merged.
        grp.setState(4);
        // The event fires only when a flag is set; a group outside state 2 whose snapshot has no
        // name gets its members merged without any event.
        if (0 != flags) {
            grp.eventsOccurred(g, 10, flags, grp);
        }
    }

    /**
     * Takes the returned cursor as is, like the snapshot path. Types other than join, leave,
     * invite and swap are ignored.
     */
    private void applyEvents(InviteListParser ep) {
        // Make sure group is still attached to a briroto before we apply changes
        if (null == _grp.getBriroto()) {
            return;
        }

        // Set the events next
        _grp.setEventsNext(ep.nextCursor);

        // For each event
        for (int ii = 0, size = ep.invites.size(); ii < size; ++ii) {
            InviteListParser.Invite ev = ep.invites.elementAt(ii);

            if (ev.type.equals("join")) {
                Debug.log(3, "[GroupEvent.join] Group: " + _groupName + " User: " + ev.member + " Invite: " + ev.inviteCode);
                // A join always adds a new member without looking for an existing one, unlike
                // invite and swap below.
                GGroupMemberPrivate member = new GroupMember();
                member.setUserId(ev.member);
                member.setInviteCode(ev.inviteCode);
                _grp.addMember(member);
            }
            else if (ev.type.equals("leave")) {
                Debug.log(3, "[GroupEvent.leave] Group: " + _groupName + " User: " + ev.member);
                // A leave for a user who is not in the group is ignored.
                GGroupMemberPrivate member = _grp.findMemberByUserId(ev.member);
                if (null != member) {
                    _grp.removeMember(member);
                }
            }
            else if (ev.type.equals("invite") || ev.type.equals("swap")) {
                Debug.log(3, "[GroupEvent." + ev.type + "] Group: " + _groupName + " User: " + ev.member + " Invite: " + ev.inviteCode);
                // For an invite or swap, an existing member is merged with the new invite code;
                // otherwise a new member is created with it.
                GGroupMemberPrivate invite = _grp.findMemberByUserId(ev.member);
                if (null == invite) {
                    invite = new GroupMember();
                    invite.setUserId(ev.member);
                    invite.setInviteCode(ev.inviteCode);
                    _grp.addMember(invite);
                }
                else {
                    _grp.mergeMember(invite, ev.inviteCode);
                }
            }
        }
    }

    //============================================================================================
    // Internal Members
    //============================================================================================

    private static class GroupEventsParser extends JsonResponseHandler {
        public GroupResponse groupResult;
        public InviteListParser eventsResult;

        @Override
        public boolean endObject(int level) {
            // Closing an object at level 1 pops the top handler from the shared stack.
            if (1 == level) {
                handlerStack.popHandler();
            }
            return true;
        }

        @Override
        public boolean primitive(int level, GJsonPrimitive p) {
            switch (level) {
            case 1:
                {
                    // At level 1 only the "result" key is read; other keys at this level are
                    // ignored.
                    if (key.equals("result")) {
                        this.result = p.ownString(true);
                    }
                }
                break;

            case 2:
                {
                    if (key.equals("type")) {
                        String type = p.getString(true);
                        if (type.equals("group")) {
                            // The new handler shares this parser's stack and is pushed onto it, so
                            // the keys that follow are handed to it.
                            GroupResponse resp = new GroupResponse(2);
                            this.groupResult = resp;
                            resp.handlerStack = handlerStack;
                            handlerStack.pushHandler(resp);
                            break;
                        }
                        if (type.equals("events")) {
                            InviteListParser resp = new InviteListParser();
                            this.eventsResult = resp;
                            resp.handlerStack = handlerStack;
                            handlerStack.pushHandler(resp);
                            break;
                        }
                        // Any other type marks the reply as failed with error "group", so process
                        // returns false.
                        this.result = Helpers.staticString("failure");
                        error = Helpers.staticString("group");
                        break;
                    }

                    // The remaining level-2 keys record the server time, the error code and the
                    // error detail.
                    if (key.equals("time")) {
                        time = p.getLong();
                    }
                    else if (key.equals("error")) {
                        error = p.ownString(true);
                    }
                    else if (key.equals("error_detail")) {
                        errorDetail = p.ownString(true);
                    }
                }
                break;
            }
            return true;
        }
    }

    private GBrirotoPrivate _briroto;
    private GGroupPrivate _grp;
    private GroupEventsParser _evts;
    private String _groupName;
    private long _eventsNext;
}
