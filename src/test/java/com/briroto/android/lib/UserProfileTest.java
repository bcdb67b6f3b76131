package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GVector;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.State;

/**
 * Job 23: the self user's profile kept in line with the server, and the people search over
 * contacts.
 */
public class UserProfileTest extends SdkSession
{
    @Test
    public void profileFollowsTheServerAndGoesBack() throws Exception
    {
        start("alice", "alice-pass", false);
        GUserManagerPrivate users = (GUserManagerPrivate)briroto.getUserManager();
        GUserPrivate self = (GUserPrivate)users.getSelf();
        // the name comes from the server at login
        waitFor("nickname", 10, () -> "Alice Driver".equals(self.getNickname()) && self.isNicknameSynced());
        JsonObject onServer = serverSelf();

        // a name set here goes to the server, with the reason
        self.setNicknameCore("Alice D");
        self.setNicknameSynced(false);
        users.modifyUser(self, null, "edit");
        waitFor("name on the server", 10, () -> "Alice D".equals(State.str(onServer, "name")) && self.isNicknameSynced());

        // an avatar is uploaded as JPEG and the image takes the server's URL
        GDrawable avatar = CoreFactory.createDrawable();
        byte[] jpeg = {(byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xE0, 1, 2, 3, (byte)0xFF, (byte)0xD9};
        ((GDrawablePrivate)avatar).setBuffer(jpeg, jpeg.length, false);
        users.modifyUser(self, avatar, "edit");
        waitFor("avatar uploaded", 10, () -> onServer.has("avatar") && State.str(onServer, "avatar").equals(self.getAvatar().getUrl()));
        String image = State.str(onServer, "avatar");
        assertEquals(jpeg.length, server.state.images.get(image.substring(image.lastIndexOf('/') + 1)).length);

        // a user known only by id is filled in from the server
        JsonObject carol;
        synchronized (server.state)
        {
            carol = server.state.newUser("Carol");
        }
        GUserPrivate other = (GUserPrivate)users.findOrCreateUserByUserId(carol.get("id").getAsString());
        users.refreshUser(other);
        waitFor("other user", 10, () -> "Carol".equals(other.getNickname()));
    }

    @Test
    public void peopleSearchMatchesNamesAndAddresses() throws Exception
    {
        PersonLocal ann = new PersonLocal(1, "Ann", "Lee", "Ann Lee", "Acme Freight");
        ann.addContact(new ContactPhone("mobile", "(555) 123-4567"));
        ann.addContact(new ContactEmail("work", "Ann.Lee@Acme.test"));
        PersonLocal bo = new PersonLocal(2, "Bo", "Andersen", "Bo Andersen", null);
        bo.addContact(new ContactPostal("home", "12 Harbor Street, Seattle"));
        bo.addContact(new ContactEmail("home", "bo@home.test"));
        GVector<GPerson> people = new GVector<GPerson>();
        people.addElement(ann);
        people.addElement(bo);

        GJobQueue queue = LibFactory.createJobQueue(LibFactory.createHandler());
        queue.start(1);
        try
        {
            // first and last names match by prefix; a name match brings every contact of the mask
            GArray<GPerson> found = search(queue, people, "an", 1 | 2 | 4);
            assertEquals(2, found.length());
            assertEquals(2, found.at(0).getContacts().length());
            // every word must match a name
            assertEquals(1, search(queue, people, "lee ann", 1 | 2 | 4).length());
            assertEquals(0, search(queue, people, "ann x", 1 | 2 | 4).length());
            // phone numbers ignore separators and match by prefix, only when phones are asked for
            assertEquals(1, search(queue, people, "555-12", 1).length());
            assertEquals(0, search(queue, people, "555-12", 2).length());
            // e-mail by prefix, postal anywhere in the address
            GArray<GPerson> byMail = search(queue, people, "ann.lee@", 2);
            assertEquals(1, byMail.length());
            assertEquals(1, byMail.at(0).getContacts().length());
            assertEquals(1, search(queue, people, "harbor", 4).length());
            assertEquals(0, search(queue, people, "harbor", 2).length());
            // the company is searched as well
            assertEquals(1, search(queue, people, "acme", 1).length());
        }
        finally
        {
            queue.stop(false);
        }
    }

    private GArray<GPerson> search(GJobQueue queue, GVector<GPerson> people, String query, int mask) throws Exception
    {
        PersonListImpl list = new PersonListImpl(null, queue, query, mask);
        boolean[] done = new boolean[1];
        list.addListener(new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int events, Object extra)
            {
                done[0] = true;
            }
        });
        list.search(people);
        long end = System.currentTimeMillis() + 5000;
        while (!done[0])
        {
            assertTrue("search did not finish", System.currentTimeMillis() < end);
            host.waitSeconds(0.02);
        }
        assertEquals(100, list.getPercentage());
        return list.getPeople();
    }
}
