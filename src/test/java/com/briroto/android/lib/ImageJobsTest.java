/*
 * Checks how the SDK loads images, using the logged-in agent's avatar. A 12 x 8 JPEG is put in the
 * stub server's image store and its URL set on the agent's user before login. One test attaches
 * the avatar to a plain image view and to an avatar view and compares what each does to the
 * image's state when detached. The other loads copies of the same URL through the image cache,
 * first with the server's image gone, then after low memory, and finally loads a URL that has
 * nothing behind it. Image states seen here are 0 before loading, 1 while loading, 2 when loaded
 * and 3 when failed.
 */
package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.ui.GLYAvatarView;
import com.briroto.android.ui.GLYImageView;
import com.briroto.enroute.hybrid.android.ManagerWrapper;
import com.briroto.harness.EnRouteJobTest;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

/**
 * Images the SDK fetches (here the agent's avatar), its image cache, and the views that show them.
 */
public class ImageJobsTest extends EnRouteJobTest
{
    /**
     * The avatar's address, set by loginWithAvatar and compared with what the SDK reports.
     */
    private String _avatarUrl;

    /** Alice has a 12 x 8 avatar on the server and logs in. */
    private GBriroto loginWithAvatar() throws Exception
    {
        // Encodes a 12 x 8 bitmap as JPEG at quality 90. The width and height are checked again on
        // the decoded drawable.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        _avatarUrl = "https://" + server.host() + "/images/alice-avatar.jpg";
        synchronized (server.state)
        {
            // The key matches the last path segment of _avatarUrl, which is the name the stub
            // server looks the bytes up by.
            server.state.images.put("alice-avatar.jpg", jpeg.toByteArray());
            server.state.coreUserFor(server.state.agents.get(7L)).addProperty("avatar", _avatarUrl);
        }
        // Waits up to 20 for the login call's result to contain the quoted "events":16 text before
        // reading the SDK object.
        host.await(login("alice", "alice-pass"), "{\\\"events\\\":16,", 20);
        return ManagerWrapper.instance().manager().getBriroto();
    }

    @Test
    public void avatarLoadsIntoAView() throws Exception
    {
        GBriroto briroto = loginWithAvatar();
        GImage avatar = briroto.getUserManager().getSelf().getAvatar();
        assertEquals(_avatarUrl, avatar.getUrl());
        // State 0 shows that nothing is loaded until a view asks for the image.
        assertEquals(0, avatar.getState());

        GLYImageView view = new GLYImageView(host.activity);
        view.attachImage(avatar);
        waitFor("the avatar loaded", 10, () -> 2 == avatar.getState());
        BitmapDrawable shown = (BitmapDrawable) view.getDrawable();
        assertEquals(12, shown.getBitmap().getWidth());
        assertEquals(8, shown.getBitmap().getHeight());

        // a plain view lets go of its image when it gets another; an avatar view keeps it loaded
        view.attachImage(null);
        assertEquals(0, avatar.getState());
        assertNull(avatar.getDrawable());
        GLYAvatarView avatarView = new GLYAvatarView(host.activity);
        avatarView.attachImage(avatar);
        waitFor("the avatar loaded again", 10, () -> 2 == avatar.getState());
        // An avatar view keeps the image loaded after detaching, so the state stays 2 and the
        // drawable remains.
        avatarView.attachImage(null);
        assertEquals(2, avatar.getState());
        assertNotNull(avatar.getDrawable());
    }

    @Test
    public void cacheServesKnownImagesAndFailuresShowAsSuch() throws Exception
    {
        GBriroto briroto = loginWithAvatar();
        GImageCachePrivate cache = (GImageCachePrivate) ((GBrirotoPrivate) briroto).getImageCache();
        AppImage first = new AppImage();
        first.setUrl(_avatarUrl);
        first.attachCache(cache);
        // load() returns true, and the copy reaches state 2 later, so this first load is not
        // immediate.
        assertEquals(true, first.load());
        waitFor("the first copy loaded", 10, () -> 2 == first.getState());

        // gone from the server: another image of the same address still loads, from memory
        synchronized (server.state)
        {
            // With the server's images cleared, any later success must come from the cache.
            server.state.images.clear();
        }
        AppImage second = new AppImage();
        second.setUrl(_avatarUrl);
        second.attachCache(cache);
        // No wait is needed: the second copy is loaded at once from memory and shares the first
        // copy's drawable instance.
        second.load();
        assertEquals(2, second.getState());
        assertSame(first.getDrawable(), second.getDrawable());

        // memory dropped: from the files the cache keeps
        cache.onLowMemory();
        AppImage third = new AppImage();
        third.setUrl(_avatarUrl);
        third.attachCache(cache);
        third.load();
        assertEquals(1, third.getState());
        waitFor("the third copy loaded", 10, () -> 2 == third.getState());

        // an address with nothing behind it fails, and the view shows its failure picture
        AppImage missing = new AppImage();
        missing.setUrl("https://" + server.host() + "/images/nobody.jpg");
        missing.attachCache(cache);
        GLYImageView view = new GLYImageView(host.activity);
        BitmapDrawable failed = new BitmapDrawable(host.activity.getResources(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        view.setFailed(failed);
        view.attachImage(missing);
        waitFor("the missing image failed", 10, () -> 3 == missing.getState());
        assertSame(failed, view.getDrawable());
    }
}
