/*
 * Describes one group theme as a GCommon with a name and a GPrimitive form, color and header
 * strings, a logo, an avatar, ads and a tag nickname, plus flags for applying the avatar and
 * nickname to members. Images and ads are read back as GImage and GArray<GGroupAd> objects but are
 * written only as path and href strings.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroupAd;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * One named look of a group: colors, logo, avatar, ads and nickname.
 */
public interface GGroupThemePrivate extends GCommon
{
    String getName();
    GPrimitive toPrimitive();

    String getPrimaryColor();
    void setPrimaryColor(String primaryColor);
    String getSecondaryColor();
    void setSecondaryColor(String secondaryColor);
    String getTertiaryColor();
    void setTertiaryColor(String tertiaryColor);
    String getHeaderColor();
    void setHeaderColor(String headerColor);
    String getHeaderHref();
    void setHeaderHref(String href);

    /**
     * The getter returns a GImage while the setter takes just a path, so no method here accepts an
     * image directly; the avatar follows the same pattern.
     */
    GImage getLogo();
    void setLogoPath(String path);
    String getLogoAlignment();
    void setLogoAlignment(String logoAlignment);
    GImage getAvatar();
    void setAvatarPath(String path);
    boolean isAvatarAppliedToMembers();
    void setAvatarAppliedToMembers(boolean value);
    String getTagNickname();
    void setTagNickname(String nickname);
    boolean isNicknameAppliedToMembers();
    void setNicknameAppliedToMembers(boolean value);

    /**
     * Ads are read as a whole GArray, but the path and href setters take no index or ad argument.
     */
    GArray<GGroupAd> getAds();
    void setAdPath(String path);
    void setAdHref(String href);
}
