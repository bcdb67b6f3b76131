package com.briroto.android.lib;

import com.briroto.android.api.GGroupInvite;
import com.briroto.android.api.GInvite;

/**
 * Pairs a group name with an invite.
 */
class GroupInviteData implements GGroupInvite
{
   /**
    * Constructor.
    *
    * @param invite_name group name
    * @param invite invite object
    */
   public GroupInviteData(String invite_name, GInvite invite)
   {
       // Both references are stored as given, with no null check, and the getters return these
       // same objects.
       _invite_name = invite_name;
       _invite = invite;
   }

   /**
    * Gets the group name associated with the invite.
    *
    * @return the group name
    */
   @Override
   public String getGroupName()
   {
       return _invite_name;
   }

   /**
    * Gets the invite.
    *
    * @return the invite
    */
   @Override
   public GInvite getInvite()
   {
       return _invite;
   }

   private String _invite_name;
   private GInvite _invite;
}
