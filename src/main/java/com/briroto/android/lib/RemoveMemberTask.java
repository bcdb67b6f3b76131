/*
 * Removes a member from a group as a ticket update task. The superclass receives the briroto, user
 * and ticket, and onExecute does the removal.
 */
package com.briroto.android.lib;

class RemoveMemberTask extends TicketUpdateEndpoint
{
   public RemoveMemberTask(GBrirotoPrivate briroto,
                           GGroupPrivate group,
                           GGroupMemberPrivate member,
                           GUserPrivate user,
                           GTicketPrivate ticket)
   {
       super(briroto, user, ticket, true);
       _group = group;
       _member = member;
   }

   @Override
   protected boolean onExecute()
   {
       // The group performs the removal itself; this task only holds the group and member
       // references.
       _group.removeMember(_member);
       return false;
   }

   protected GGroupPrivate _group;
   protected GGroupMemberPrivate _member;
}
