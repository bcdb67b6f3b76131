package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.GDrawablePrivate;
import com.google.gson.JsonObject;

import org.junit.Test;

import stubs.State;

/**
 * The self user's profile kept in line with the server.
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
}
