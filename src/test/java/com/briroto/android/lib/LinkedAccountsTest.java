/*
 * Drives the linked-accounts manager against the stub server. Each operation is awaited as an
 * event of type 13 whose code has one bit set: 1 for a confirmed link, 2 for a refused link, 4 for
 * an unlink, 8 for a refused unlink, 16 for an address refresh, 32 for a refused refresh, and 64
 * for a list refresh after a push. Results are checked on both the client's list and the self
 * user's "$linked_accounts" array on the server.
 */
package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * Accounts of other services linked to the user: confirming a link, the list refresh a push asks for, the
 * address refresh and unlinking, each reported as a linked-accounts event (type 13).
 */
public class LinkedAccountsTest extends CoreSdkTest
{
    /**
     * Builds a confirmed account in the form link() takes, with the same name used for both
     * user_name and display_name.
     */
    private static GPrimitive account(String type, String id, String name)
    {
        GPrimitive a = CoreFactory.createPrimitive(2);
        a.put("type", type);
        a.put("id", id);
        a.put("user_name", name);
        a.put("display_name", name);
        return a;
    }

    /**
     * The server's record of linked accounts for the logged-in user.
     */
    private JsonArray serverAccounts()
    {
        return server.state.users.get(briroto.getUserManager().getSelf().getId()).getAsJsonArray("$linked_accounts");
    }

    @Test
    public void linkRefreshOnPushChangeAddressAndUnlink() throws Exception
    {
        startLoggedIn();
        GLinkedAccountsManagerPrivate manager = briroto.getLinkedAccountsManager();
        listen(manager);

        manager.link("twitter", account("twitter", "tw1", "alice"));
        await("13/1");
        assertEquals(1, manager.getLinkedAccounts().length());
        assertEquals("tw1", serverAccounts().get(0).getAsJsonObject().get("id").getAsString());

        // another device links a second service; the server's push makes the client fetch the list
        JsonObject other = new JsonObject();
        other.addProperty("type", "facebook");
        other.addProperty("id", "fb1");
        other.addProperty("user_name", "alice.fb");
        other.addProperty("status", 2);
        serverAccounts().add(other);
        briroto.handleRemoteNotification("{\"type\":\"n_refresh\",\"flags\":\"linked_accounts\"}");
        // await matches codes as a mask, so any type-13 event whose code has bit 64 set ends this
        // wait.
        await("13/64");
        assertEquals(2, manager.getLinkedAccounts().length());
        // The account added on the server comes second, after the one linked from this client.
        GLinkedAccountPrivate facebook = manager.getLinkedAccounts().at(1);
        assertEquals("alice.fb", facebook.getUserName());
        assertEquals(2, facebook.getStatus());

        manager.refreshAddress(facebook, "alice@stub.test");
        await("13/16");
        assertEquals("alice@stub.test", serverAccounts().get(1).getAsJsonObject().get("address").getAsString());

        // The unlinked object stays with the test, so its state (5) can still be read after it
        // leaves the manager's list.
        manager.unlink(facebook);
        await("13/4");
        assertEquals(1, manager.getLinkedAccounts().length());
        assertEquals(1, serverAccounts().size());
        assertEquals(5, facebook.getState());
    }

    @Test
    public void refusedLinkAndUnlinkOfAnUnlinkedAccount() throws Exception
    {
        startLoggedIn();
        GLinkedAccountsManagerPrivate manager = briroto.getLinkedAccountsManager();
        listen(manager);

        // the account confirmed must be of the type asked for
        manager.link("twitter", account("facebook", "fb1", "alice"));
        await("13/2");
        assertEquals(0, manager.getLinkedAccounts().length());

        // An account that was never linked: unlinking it is refused with code 8, leaves state 6
        // with an error, and a later address refresh is refused with code 32.
        LinkedAccount stranger = new LinkedAccount("google");
        manager.unlink(stranger);
        await("13/8");
        assertEquals(6, stranger.getState());
        assertNotNull(stranger.getError());

        manager.refreshAddress(stranger, "x@stub.test");
        await("13/32");
        // The server's list is still empty after both refused calls.
        assertTrue(serverAccounts().size() == 0);
    }
}
