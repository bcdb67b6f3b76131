/*
 * Configures an invite request that posts to users/self/create_request, filling the shared
 * InviteRequestBase fields and taking the contact from the invite's message.
 */
package com.briroto.android.lib;

 class CreateRequestEndpoint extends InviteRequestBase {

     public CreateRequestEndpoint(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite) {
         m_ticket = ticket;
         m_priority = 4;
         m_carrier_error = 131072;
         m_app_error = 262144;
         m_share_error = 524288;
         m_destination = null;
         m_invite = invite;
         m_briroto = briroto;

         // m_invite must already be assigned, since the contact is read from it; initRequest comes
         // last, after every field is set.
         m_contact = m_invite.getMessage();

         initRequest();
     }

     @Override
     public void appendUrl(StringBuilder builder)
     {
         builder.append("users/self/create_request");
     }

}
