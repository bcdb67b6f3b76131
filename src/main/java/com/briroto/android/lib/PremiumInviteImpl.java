package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupBranding;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Premium invite with its members and branding.
 */
class PremiumInviteImpl implements GPremiumInvitePrivate
{
    /////////////////////////////////////////////////////
    // Implementation of GEventSink interface
    /////////////////////////////////////////////////////

    @Override
    public void deriveContext(GEventSink parent)
    {
        sink.deriveContext(parent);
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    @Override
    public void associateContext(long id, Object context)
    {
        sink.associateContext(id, context);
    }

    @Override
    public boolean hasContext(long id)
    {
        return sink.hasContext(id);
    }

    @Override
    public Object getContext(long id)
    {
        return sink.getContext(id);
    }

    @Override
    public void clearContext(long id)
    {
        sink.clearContext(id);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Events are sent with this invite wrapped as the source.
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isOwned() {
        return owned;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the internal vector itself, so later setMembers or removeMember calls change what
     * callers hold.
     */
    @Override
    public GArray<GUser> getMembers() {
        return members;
    }

    @Override
    public GGroupBranding getBranding()
    {
        return branding;
    }

    /**
     * Uses the instance given to setBriroto, and passes null before that call.
     */
    @Override
    public void updateBranding(GPrimitive props)
    {
        branding.update(props, briroto);
    }

    /**
     * Returns the expiration timestamp.
     * @return The expiration time, zero if not set.
     */
    @Override
    public long getExpirationTime() {
        return expirationTime;
    }

    @Override
    public String getOwnerId() {
        return ownerId;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public boolean isMember()
    {
        return member;
    }

    ////////////////////////////////////////////////////////
    // GPremiumInvitePrivate Setters
    ////////////////////////////////////////////////////////

    @Override
    public void setId(long id)
    {
        this.id = id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setOwnerId(String userId) {
        ownerId = userId;
    }

    @Override
    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    @Override
    public void setIsMember(boolean isMember)
    {
        member = isMember;
    }

    @Override
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Removes a specific user from the members. If the user isn't a member it does nothing.
     * @param userId The user ID associated with the user to remove.
     */
    @Override
    public void removeMember(String userId)
    {
        // Iterate over all members
        int count = members.length();
        // Only the first matching member is removed. Returning right after the removal also keeps
        // the loop, whose count was fixed beforehand, from indexing past the shortened vector.
        for (int n = 0; n < count; ++n) {
            // Check if this member matches provided membership id
            GUser user = members.elementAt(n);
            if (Helpers.safeEquals(user.getId(), userId)) {
                // Member is a match now remove this member and exit
                members.removeElementAt(n);
                return;
            }
        }
    }

    /**
     * Used internally to process a members value pair. Each member entry carries a user id.
     * @param primitive Primitive data that should be an array of objects.
     */
    @Override
    public void setMembers(GPrimitive primitive)
    {
        // Remove all current members
        members.removeAllElements();

        // See if we have anything to process
        if (primitive == null)
            return;

        // Check we have an array
        GArray<GPrimitive> entries = primitive.getArray();
        // Members were cleared first, so a null primitive, or one whose getArray yields null,
        // leaves members empty.
        if (entries == null)
            return;

        // Process each member entry
        int count = entries.length();
        for (int n = 0; n < count; ++n) {
            // Get this member data and process it
            GPrimitive item = entries.at(n);

            // Get the user id
            String user_id = item.getString(Helpers.staticString("user_id"));
            // Requires setBriroto beforehand; with briroto unset, a non-empty list throws
            // NullPointerException here. There is no duplicate check, so a repeated user_id adds a
            // second entry.
            GUser user = briroto.getUserManager().findOrCreateUserByUserId(user_id);
            members.addElement(user);
        }
    }

    /**
     * Used internally to process a expire value pair.
     * @param expires The expiration timestamp.
     */
    @Override
    public void setExpirationTime(long expires)
    {
        expirationTime = expires;
    }

    @Override
    public void setBriroto(GBrirotoPrivate briroto)
    {
        this.briroto = briroto;
    }

    ////////////////////////////////////////////////////////
    // Internal Member Variables
    ////////////////////////////////////////////////////////

    private GBrirotoPrivate briroto;
    private CommonSink sink;
    private GVector<GUser> members;
    private long id;
    private long expirationTime;
    private String name;
    private String ownerId;
    private String productId;
    private boolean owned;
    private boolean member;
    private GGroupBrandingPrivate branding;

    ////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////

    public PremiumInviteImpl()
    {
        // id and expirationTime default to 0, which getExpirationTime documents as not set.
        // Strings default to null and flags to false. members starts empty, and briroto stays null
        // until setBriroto.
        id = 0;
        name = null;
        owned = false;
        member = false;
        ownerId = null;
        sink = new CommonSink(Helpers.staticString("PremiumInvite"));
        expirationTime = 0;
        productId = null;
        branding = new GroupBranding();
        members = new GVector<GUser>();
    }
}
