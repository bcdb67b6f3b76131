package com.briroto.android.lib;

import com.briroto.android.api.GUserManager;
import com.briroto.android.core.GDrawable;

/**
 * Library-side view of the user manager: the user cache, the self user and saving.
 */
public interface GUserManagerPrivate extends GUserManager
{
    void addUser(GUserPrivate user);
    GUserPrivate findUserByUserId(String userId);
    GUserPrivate extractFromCache(String id, boolean create);
    void refreshUser(GUserPrivate user);
    void modifyUser(GUserPrivate user, GDrawable avatar, String reason);
    void setSelfUserId(String userId, boolean save);
    void save();
}
