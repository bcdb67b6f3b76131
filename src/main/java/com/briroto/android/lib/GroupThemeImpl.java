/*
 * Holds a group's visual theme (colors, an avatar, a nickname tag, a header with a logo, and a
 * carousel of ads), read from a GPrimitive tree by the constructor and written back to one by
 * toPrimitive. The constructor reads the optional sub-objects palette, avatar, userName, header
 * and adCarousel. Fields inside a missing sub-object stay null, while both applyToMembers flags
 * default to true. Every image, whether read in the constructor or given to a path setter, is an
 * AppImage that gets the briroto image cache attached before load() is called. The ad setters only
 * touch the first entry of the ads vector.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroupAd;
import com.briroto.android.api.GImage;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class GroupThemeImpl implements GGroupThemePrivate
{
    private String                              name;
    private String                              primaryColor;
    private String                              secondaryColor;
    private String                              tertiaryColor;
    private GImagePrivate                       avatar;
    /**
     * Starts as true in the constructor and becomes false only when the avatar object carries an
     * applyToMembers key set to false.
     */
    private boolean                             avatarAppliedToMembers;
    private String                              tagNickname;
    /**
     * Follows the same rule as avatarAppliedToMembers, but reads the userName object.
     */
    private boolean                             nicknameAppliedToMembers;
    private String                              headerHref;
    private String                              headerColor;
    private GImagePrivate                       logo;
    private String                              logoAlignment;
    /**
     * Ads in the order they were read; the setters rebuild an entry instead of changing it in
     * place.
     */
    private GVector<GGroupAd>                   ads;

    /**
     * Taken from briroto once in the constructor and attached to every AppImage this theme
     * creates, including those made by the setters after construction.
     */
    private GImageCachePrivate                  imageCache;

    public GroupThemeImpl(GPrimitive primitive, GBrirotoPrivate briroto)
    {
        GPrimitive palette;
        GPrimitive group;
        GPrimitive header;
        GPrimitive carousel;

        // Fetched before anything else, because each image created further down attaches this
        // cache.
        imageCache = briroto.getImageCachePrivate();
        ads = new GVector<>();
        name = primitive.getString(Helpers.staticString("name"));

        palette = primitive.get(Helpers.staticString("palette"));
        if (palette != null) {
            primaryColor = palette.getString(Helpers.staticString("primary"));
            secondaryColor = palette.getString(Helpers.staticString("secondary"));
            tertiaryColor = palette.getString(Helpers.staticString("tertiary"));
        }

        group = primitive.get(Helpers.staticString("avatar"));
        // Set before the null check, so a theme with no avatar object still reports true.
        avatarAppliedToMembers = true;
        if (group != null) {
            String href = group.getString(Helpers.staticString("default"));
            if (href != null) {
                // Only the part after the last slash is percent-encoded; see encodeLastSegment.
                avatar = new AppImage(encodeLastSegment(href), null);
                avatar.attachCache(imageCache);
                avatar.load();
            }
            // The hasKey check guards getBool, so an absent key keeps the default of true.
            if (group.hasKey(Helpers.staticString("applyToMembers"))) {
                avatarAppliedToMembers = group.getBool(Helpers.staticString("applyToMembers"));
            }
        }

        group = primitive.get(Helpers.staticString("userName"));
        nicknameAppliedToMembers = true;
        if (group != null) {
            tagNickname = group.getString(Helpers.staticString("default"));
            if (group.hasKey(Helpers.staticString("applyToMembers"))) {
                nicknameAppliedToMembers = group.getBool(Helpers.staticString("applyToMembers"));
            }
        }

        header = primitive.get(Helpers.staticString("header"));
        if (header != null) {
            headerHref = header.getString(Helpers.staticString("href"));
            headerColor = header.getString(Helpers.staticString("background"));
            logoAlignment = header.getString(Helpers.staticString("logo_alignment"));
            String logoStr = header.getString(Helpers.staticString("logo"));
            if (logoStr != null) {
                logo = new AppImage(encodeLastSegment(logoStr), null);
                logo.attachCache(imageCache);
                logo.load();
            }
        }

        carousel = primitive.get(Helpers.staticString("adCarousel"));
        if (carousel != null) {
            GPrimitive adsArray = carousel.get(Helpers.staticString("ads"));
            // A missing or non-array ads value leaves the vector empty.
            if (adsArray != null && adsArray.isArray()) {
                GArray<GPrimitive> array = adsArray.getArray();
                int count = array.length();
                for (int ii = 0; ii < count; ++ii) {
                    GPrimitive adv = array.at(ii);

                    String href = adv.getString(Helpers.staticString("href"));
                    String imageString = adv.getString(Helpers.staticString("image"));
                    // An ad without an image string still gets an entry with a null image, and its
                    // href may be null too.
                    AppImage image = null;
                    if (imageString != null) {
                        image = new AppImage(encodeLastSegment(imageString), null);
                        image.attachCache(imageCache);
                        image.load();
                    }

                    GroupAdImpl ad = new GroupAdImpl(href, image);
                    ads.addElement(ad);
                }
            }
        }
    }

    @Override
    public GPrimitive toPrimitive()
    {
        // Null colors and strings are passed to put as they are, while the avatar and logo URLs
        // are added only when the image and its URL exist.
        GPrimitive output = CoreFactory.createPrimitive(2);
        output.put(Helpers.staticString("name"), name);

        GPrimitive palette = CoreFactory.createPrimitive(2);
        palette.put(Helpers.staticString("primary"), primaryColor);
        palette.put(Helpers.staticString("secondary"), secondaryColor);
        palette.put(Helpers.staticString("tertiary"), tertiaryColor);
        output.put(Helpers.staticString("palette"), palette);

        GPrimitive avatarNode = CoreFactory.createPrimitive(2);
        if(avatar != null && avatar.getUrl() != null) {
            avatarNode.put(Helpers.staticString("default"), avatar.getUrl());
        }
        // Always written, so a false value survives a round trip through the constructor, which
        // would otherwise default it to true.
        avatarNode.put(Helpers.staticString("applyToMembers"), avatarAppliedToMembers);
        output.put(Helpers.staticString("avatar"), avatarNode);

        GPrimitive nicknameNode = CoreFactory.createPrimitive(2);
        nicknameNode.put(Helpers.staticString("default"), tagNickname);
        nicknameNode.put(Helpers.staticString("applyToMembers"), nicknameAppliedToMembers);
        output.put(Helpers.staticString("userName"), nicknameNode);

        GPrimitive header = CoreFactory.createPrimitive(2);
        header.put(Helpers.staticString("background"), headerColor);
        header.put(Helpers.staticString("href"), headerHref);
        header.put(Helpers.staticString("logo_alignment"), logoAlignment);
        if(logo != null && logo.getUrl() != null) {
            header.put(Helpers.staticString("logo"), logo.getUrl());
        }
        output.put(Helpers.staticString("header"), header);

        GPrimitive carousel = CoreFactory.createPrimitive(2);
        // Filled by put calls without a key, one node per ad, and stored under ads, where the
        // constructor expects an array.
        GPrimitive adsArray = CoreFactory.createPrimitive(1);
        int count = ads.size();
        for (int ii = 0; ii < count; ++ii)
        {
            GGroupAd ad = ads.at(ii);
            GPrimitive node = CoreFactory.createPrimitive(2);

            // A null or empty link is left out, but an image entry is written whenever the image
            // object exists, even if its URL is null.
            if (!Helpers.isEmpty(ad.getLink())) {
                node.put(Helpers.staticString("href"), ad.getLink());
            }
            if (ad.getImage() != null) {
                node.put(Helpers.staticString("image"), ad.getImage().getUrl());
            }
            adsArray.put(node);
        }

        carousel.put(Helpers.staticString("ads"), adsArray);
        output.put(Helpers.staticString("adCarousel"), carousel);

        return output;
    }

    //! Performs URL encoding on the last segment of the URL only.
    private String encodeLastSegment(String url)
    {
        if(null == url) {
            return null;
        }
        // last is the index just past the final slash, or 0 when there is no slash, in which case
        // the URL comes back unchanged; for images/a b.png, last is 7, the segment is a b.png, and
        // only that segment is encoded.
        int last = url.lastIndexOf('/') + 1;
        if(last > 0) {
            String extra = Helpers.substr(url, last);
            // A segment that decoding would change, such as one already holding a percent escape,
            // is left as is so that it is not encoded twice.
            if((extra != null) && Helpers.urlDecode(extra).equals(extra)) {
                extra = Helpers.urlEncode(extra);
            }
            // Joins the leading part, up to and including the slash, with the segment, which may
            // now be encoded.
            url = Helpers.substrlen(url, 0, last) + extra;
        }
        return url;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getPrimaryColor()
    {
        return primaryColor;
    }

    @Override
    public String getSecondaryColor()
    {
        return secondaryColor;
    }

    @Override
    public String getTertiaryColor()
    {
        return tertiaryColor;
    }

    @Override
    public GImage getAvatar()
    {
        return avatar;
    }

    @Override
    public boolean isAvatarAppliedToMembers()
    {
        return avatarAppliedToMembers;
    }

    @Override
    public String getTagNickname()
    {
        return tagNickname;
    }

    @Override
    public boolean isNicknameAppliedToMembers()
    {
        return nicknameAppliedToMembers;
    }

    @Override
    public String getHeaderHref()
    {
        return headerHref;
    }

    @Override
    public String getHeaderColor()
    {
        return headerColor;
    }

    @Override
    public GImage getLogo()
    {
        return logo;
    }

    @Override
    public String getLogoAlignment()
    {
        return logoAlignment;
    }

    @Override
    public void setPrimaryColor(String primaryColor)
    {
        this.primaryColor = primaryColor;
    }

    @Override
    public void setSecondaryColor(String secondaryColor)
    {
        this.secondaryColor = secondaryColor;
    }

    @Override
    public void setTertiaryColor(String tertiaryColor)
    {
        this.tertiaryColor = tertiaryColor;
    }

    @Override
    public void setAvatarPath(String path)
    {
        if (path == null) {
            avatar = null;
        } else {
            // Unlike the constructor, the path is used as given, without encodeLastSegment; a null
            // path clears the avatar.
            avatar = new AppImage(path, null);
            avatar.attachCache(imageCache);
            avatar.load();
        }
    }

    @Override
    public void setAvatarAppliedToMembers(boolean value)
    {
        avatarAppliedToMembers = value;
    }

    @Override
    public void setTagNickname(String nickname)
    {
        tagNickname = nickname;
    }

    @Override
    public void setNicknameAppliedToMembers(boolean value)
    {
        nicknameAppliedToMembers = value;
    }

    @Override
    public void setHeaderHref(String href)
    {
        this.headerHref = href;
    }

    @Override
    public void setHeaderColor(String headerColor)
    {
        this.headerColor = headerColor;
    }

    @Override
    public void setLogoPath(String path)
    {
        if (path == null) {
            logo = null;
        } else {
            // Works like setAvatarPath: the path is used without encoding, and null clears the
            // logo.
            logo = new AppImage(path, null);
            logo.attachCache(imageCache);
            logo.load();
        }
    }

    @Override
    public void setLogoAlignment(String logoAlignment)
    {
        this.logoAlignment = logoAlignment;
    }

    @Override
    public void setAdHref(String href)
    {
        // With no ads, a link-only entry is added; otherwise the first entry is rebuilt with the
        // new link and its old image.
        if (ads.size() == 0) {
            GroupAdImpl ad = new GroupAdImpl(href, null);
            ads.addElement(ad);
        } else {
            GGroupAd old = ads.at(0);
            // The cast needs the stored image to be a GImagePrivate or null; the constructor and
            // setAdPath only store AppImage instances or null.
            GroupAdImpl ad = new GroupAdImpl(href, (GImagePrivate)old.getImage());
            ads.removeElementAt(0);
            // The rebuilt entry is appended after the first is removed, so with two or more ads it
            // moves to the end, and the next call edits what was the second ad.
            ads.addElement(ad);
        }
    }

    @Override
    public void setAdPath(String path)
    {
        // A null path drops only the first ad's image and keeps its link; with no ads it does
        // nothing.
        if(path == null) {
            if (ads.size() != 0) {

                GGroupAd old = ads.at(0);
                GroupAdImpl ad = new GroupAdImpl(old.getLink(), null);
                ads.removeElementAt(0);
                ads.addElement(ad);
            }
        } else {
            // The image is created and loaded before the code decides where it goes; a newly
            // created ad gets a null link.
            AppImage ad_image = new AppImage(path, null);
            ad_image.attachCache(imageCache);
            ad_image.load();
            if (ads.size() == 0) {
                GroupAdImpl ad = new GroupAdImpl(null, ad_image);
                ads.addElement(ad);
            } else {
                GGroupAd old = ads.at(0);
                GroupAdImpl ad = new GroupAdImpl(old.getLink(), ad_image);
                ads.removeElementAt(0);
                ads.addElement(ad);
            }
        }
    }

    @Override
    public GArray<GGroupAd> getAds()
    {
        // Returns the internal vector, not a copy, so callers see later setter changes.
        return ads;
    }
}
