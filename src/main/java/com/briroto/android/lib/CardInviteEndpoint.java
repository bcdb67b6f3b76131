/*
 * Builds the request that posts an invite for a card. The constructor reads the card id and the
 * invite once, and post() and url() use those values later. post() serialises a JSON object with
 * the invite type, the name and address when present, the URL-encoded locale and region, and a
 * "send" field.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoTools;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

class CardInviteEndpoint extends Request
{
   public CardInviteEndpoint(ResponseListener listener, GCardPrivate card, GCardInvitePrivate cardInvite, boolean fromServer)
   {
      this.listener = listener;
      this.card = card;
      this.cardInvite = cardInvite;
      this.fromServer = fromServer;
      // The card id is read here, so card and cardInvite must not be null.
      this.cardId = card.getId();
      this.invite = this.cardInvite.getInvite();
   }

   @Override
   public int methodType()
   {
      return 2;
   }

   @Override
   public String post()
   {
      //  Prepare invite json.
      GPrimitive json = new Primitive(2);
      // The type is always written, converted to a string by BrirotoTools.
      json.put(Helpers.staticString("type"), BrirotoTools.inviteTypeEnumToString(invite.getType()));

      // The same property variable is reused for name and address, and each key is added only when
      // its value is not empty.
      String property = invite.getName();
      if (!Helpers.isEmpty(property))
      {
         json.put(Helpers.staticString("name"), property);
      }

      property = invite.getAddress();
      if (!Helpers.isEmpty(property))
      {
         json.put(Helpers.staticString("address"), property);
      }

      // Locale and region are URL-encoded before they go into the JSON body.
      json.put(Helpers.staticString("locale"), Helpers.urlEncode(Platform.getLanguage()));
      json.put(Helpers.staticString("region"), Helpers.urlEncode(Platform.getRegion()));

      // fromServer sets "send" to "server" when true and to "client" when false.
      String sendingFromWhere = (this.fromServer) ? Helpers.staticString("server") : Helpers.staticString("client");
      json.put(Helpers.staticString("send"), sendingFromWhere);


      //  Form post data.
      return JsonSerializer.toString(json);
   }

   @Override
   public boolean url(StringBuilder builder)
   {
      builder.append("cards/");
      builder.append(this.cardId);
      // url() always returns true, and the activity=true query parameter is part of every request.
      builder.append("/invites?activity=true");

      return true;
   }

   private GCardPrivate card;
   private GCardInvitePrivate cardInvite;
   private boolean fromServer;
   private String cardId;
   private GInvite invite;
}
