/*
 * Avatar list item for a user; the avatar is taken once at construction, and the nickname is read
 * on every getName call.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GUser;

class UserListItem extends AvatarListItem
{
    private GUser user;

    public UserListItem(GUser user) {
        this.user = user;
        avatar = user.getAvatar();
    }

    @Override
    public String getName() {
        return user.getNickname();
    }

    public GUser getUser() {
        return user;
    }
}
