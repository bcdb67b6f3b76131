/*
 * Library-side branding of a group. It is read from and written to a GPrimitive. It holds colors,
 * a header link, logo and avatar with their member flags, a tag nickname, ads, and defined routes
 * with how they are displayed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDefinedRoute;
import com.briroto.android.api.GGroupAd;
import com.briroto.android.api.GGroupBranding;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;

/**
 * Library-side view of a group's branding: the current theme's look, the defined routes and how
 * they are shown.
 */
public interface GGroupBrandingPrivate extends GGroupBranding
{
    /**
     * update reads from a GPrimitive container and is given the Briroto object; toPrimitive
     * produces the matching GPrimitive.
     */
    void update(GPrimitive container, GBrirotoPrivate briroto);
    GPrimitive toPrimitive();

    /**
     * Colors and the header href are plain strings; these signatures enforce no format.
     */
    String getPrimaryColor();
    void setPrimaryColor(String color);
    String getSecondaryColor();
    void setSecondaryColor(String color);
    String getTertiaryColor();
    void setTertiaryColor(String color);
    String getHeaderColor();
    void setHeaderColor(String color);
    String getHeaderHref();
    void setHeaderHref(String href);

    /**
     * Logo and avatar are set as path strings but read back as GImage.
     */
    GImage getLogo();
    void setLogoPath(String path);
    String getLogoAlignment();
    void setLogoAlignment(String alignment);
    GImage getAvatar();
    void setAvatarPath(String path);
    /**
     * These flags say whether the avatar or nickname applies to the group's members as well as to
     * the group.
     */
    boolean isAvatarAppliedToMembers();
    void setAvatarAppliedToMembers(boolean flag);
    String getTagNickname();
    void setTagNickname(String nickname);
    boolean isNicknameAppliedToMembers();
    void setNicknameAppliedToMembers(boolean flag);

    /**
     * Ads are read as a list of GGroupAd, yet set through a single path and a single href.
     */
    GArray<GGroupAd> getAds();
    void setAdPath(String path);
    void setAdHref(String href);

    /**
     * Routes are set as a GVector; there is no getter for them here.
     */
    void setDefinedRoutes(GVector<GDefinedRoute> definedRoutes);
    boolean shouldDisplayEntireRoute();
    void setDisplayEntireRoute(boolean flag);
}
