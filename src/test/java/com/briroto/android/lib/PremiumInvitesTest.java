package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.GPremiumInvite;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Base64;

/**
 * Premium invites bought in an app store: a purchase the store does not know as paid is refused, a paid one
 * makes an invite that its owner renames, brands and manages; others join one with its code.
 */
public class PremiumInvitesTest extends CoreSdkTest
{
    private GPremiumInvitesManagerPrivate start() throws Exception
    {
        create();
        // premium invites are on in this app's settings (as EnRoute sets its own core settings)
        briroto.getConfig().getContents().put("g.prem", true);
        GPremiumInvitesManagerPrivate manager = briroto.getPremiumInvitesManager();
        listen(manager);
        startCreated();
        // the invites of the account are loaded once it is logged in
        await("33/2");
        return manager;
    }

    /** An invite another user bought, as the server keeps it. */
    private JsonObject othersInvite(String code)
    {
        JsonObject owner = server.state.newUser("Carol");
        JsonObject invite = new JsonObject();
        long id = server.state.nextId();
        invite.addProperty("id", id);
        invite.addProperty("user_id", owner.get("id").getAsString());
        invite.addProperty("name", "Carol's group");
        invite.addProperty("$code", code);
        invite.add("members", new JsonArray());
        JsonObject subscription = new JsonObject();
        subscription.addProperty("expiration_time", System.currentTimeMillis() + 3600000);
        subscription.addProperty("product_id", "prem.monthly");
        invite.add("subscription", subscription);
        server.state.premiumInvites.put(Long.toString(id), invite);
        return invite;
    }

    @Test
    public void buyRenameBrandAndManageMembers() throws Exception
    {
        GPremiumInvitesManagerPrivate manager = start();
        assertEquals(0, manager.getPremiumInvites().length());

        // the app store knows no paid purchase for this receipt
        manager.createPremiumInvite("receipt-1", "sig", "app", "google", "prem.monthly", null);
        await("33/4");
        assertEquals(0, manager.getPremiumInvites().length());

        // this test plays the store: the purchase is paid
        server.state.storePurchases.put("receipt-1", "prem.monthly");
        manager.createPremiumInvite("receipt-1", "sig", "app", "google", "prem.monthly", null);
        await("33/8");
        GPremiumInvitePrivate invite = (GPremiumInvitePrivate) manager.getPremiumInvites().at(0);
        JsonObject stored = server.state.premiumInvites.get(Long.toString(invite.getId()));
        assertTrue(invite.isOwned());
        assertEquals("prem.monthly", invite.getProductId());
        assertEquals(stored.getAsJsonObject("subscription").get("expiration_time").getAsLong(), invite.getExpirationTime());

        invite.setName("Family");
        manager.changeInviteName(invite);
        await("33/65536");
        assertEquals("Family", stored.get("name").getAsString());

        manager.generateInvite(invite);
        await("33/32");
        String code = stored.get("$code").getAsString();

        ((GGroupBrandingPrivate) invite.getBranding()).setPrimaryColor("#FF0000");
        manager.saveBranding(invite);
        await("33/2048");
        manager.saveImage(invite, Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}), "logo.jpg",
                BrirotoConstants.TAG_IMAGE_TYPE_LOGO());
        await("33/8192");
        assertEquals(1, server.state.images.values().stream().filter(d -> d.length == 3).count());

        // someone joins with the code; the owner's refresh shows the member, whom the owner then removes
        JsonObject bob = server.state.newUser("Bob");
        JsonObject member = new JsonObject();
        member.addProperty("user_id", bob.get("id").getAsString());
        stored.getAsJsonArray("members").add(member);
        manager.refreshPremiumInviteById(invite.getId());
        await("33/262144");
        assertEquals(1, invite.getMembers().length());
        assertEquals("Family", invite.getName());
        assertNotNull(stored.get("branding"));
        assertTrue(code.length() > 0);

        manager.removeMember(invite, bob.get("id").getAsString());
        await("33/128");
        assertEquals(0, invite.getMembers().length());
        assertEquals(0, stored.getAsJsonArray("members").size());
    }

    @Test
    public void joiningWithACodeViewingAndRefusals() throws Exception
    {
        GPremiumInvitesManagerPrivate manager = start();
        JsonObject carols = othersInvite("JOINME");
        long id = carols.get("id").getAsLong();

        // not a member: only the branding can be seen, and the owner's changes are refused
        assertNull(manager.findOrFetchPremiumInvite(id));
        await("33/16384");
        GPremiumInvite viewed = manager.findPremiumInviteById(id);
        assertFalse(viewed.isMember());
        assertFalse(manager.isPremiumShareMember());
        manager.removeMember(viewed, "someone");
        await("33/64");
        manager.findOrFetchPremiumInvite(424242);
        await("33/32768");

        manager.confirmInvite(Long.toString(id), "WRONG");
        await("33/256");
        assertEquals(0, carols.getAsJsonArray("members").size());

        manager.confirmInvite(Long.toString(id), "JOINME");
        await("33/262144");
        assertTrue(manager.findPremiumInviteById(id).isMember());
        assertTrue(manager.isPremiumShareMember());
        assertEquals(1, carols.getAsJsonArray("members").size());
    }
}
