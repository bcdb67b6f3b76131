/*
 * Turns one organization record into a set of ready-made values. The constructor reads every field
 * once: ids, name, admin email, API server and key, moderator invites, base location, the two
 * config objects and the tags. The getters then return those stored values. Only the org config
 * and the predefined messages can change after construction, through their setters. The raw record
 * is kept so that asPrimitive returns exactly what was parsed.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GPredefinedMessage;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GGlobalConfig;
import com.briroto.enroute.android.api.GOrgConfig;

/**
 * Briroto EnRoute Organization.
 * This should only be used internally by the EnRoute library.
 */
class Organization implements GOrganizationPrivate
{
    /**
     * Reads the whole record up front, so later getter calls do no parsing. Optional sections
     * (moderators, base location, tags) are each checked for null before use.
     */
    public Organization(GPrimitive organization)
    {
        _primitive = organization;
        _id = organization.getLong(H.str("_id"));
        // -1 is the marker for "no referrer", so getReferrerOrgId returns -1 when the record lacks
        // referrer_org_id.
        _referrerOrgId = -1L;
        if (organization.hasKey(H.str("referrer_org_id"))) {
            _referrerOrgId = organization.getLong(H.str("referrer_org_id"));
        }
        _name = organization.getString(H.str("name"));
        _adminEmail = organization.getString(H.str("admin_email"));
        _brirotoApiServer = organization.getString(H.str("briroto_api_server"));
        _brirotoApiKey = organization.getString(H.str("briroto_api_key"));

        // Parse moderator invites

        _moderators = new GVector<GInvite>();
        // Moderators start as an empty vector, so getModerators gives an empty list rather than
        // null when the record has no moderators.
        GPrimitive moderators = organization.get(H.str("moderators"));
        if (moderators != null) {
            for (GPrimitive invite : moderators.getArray()) {
                // Only each entry's address is passed to the factory. Entries for which
                // createInvite returns null are dropped, so the moderator list can be shorter than
                // the source array.
                GInvite init = BrirotoFactory.createInvite(0, null, invite.getString(H.str("address")));
                if (init != null) {
                    _moderators.addElement(init);
                }
            }
        }

        // Parse base location

        GPrimitive baseLocation = organization.get(H.str("base_location"));
        // With no base_location in the record, _baseLocation stays null and getBaseLocation
        // returns null.
        if (baseLocation != null) {
            _baseLocation = BrirotoFactory.createPlace(
                baseLocation.getDouble(H.str("lat")),
                baseLocation.getDouble(H.str("lng")),
                baseLocation.getString(H.str("name")));
        }

        // Only make one instance of each config

        _globalConfig = new GlobalConfig(organization.get(H.str("global")));
        // Both configs are built here once, so every getter call returns the same instance until
        // setConfig swaps the org config.
        _orgConfig = new OrgConfig(organization.get(H.str("config")));

        // Prep for eventual messages

        _predefinedMessages = new GVector<GPredefinedMessage>();

        // Parse tags

        _tags = new GVector<String>();
        // Each array element is read as a plain string. With no tags key the vector stays empty.
        GPrimitive tags = organization.get(H.str("tags"));
        if (tags != null) {
            for (GPrimitive tag : tags.getArray()) {
                _tags.addElement(tag.getString());
            }
        }
    }

    @Override
    public GPrimitive asPrimitive()
    {
        // Returns the record given to the constructor. Changes made through setConfig or
        // setPredefinedMessages are not written back into it.
        return _primitive;
    }

    @Override
    public long getId()
    {
        return _id;
    }

    @Override
    public long getReferrerOrgId()
    {
        return _referrerOrgId;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public String getAdminEmail()
    {
        return _adminEmail;
    }

    @Override
    public String getBrirotoApiServer()
    {
        return _brirotoApiServer;
    }

    @Override
    public String getBrirotoApiKey()
    {
        return _brirotoApiKey;
    }

    @Override
    public GArray<GInvite> getModerators()
    {
        // Hands out the internal vector itself, so a caller that changes it changes this
        // organization's moderators.
        return _moderators;
    }

    @Override
    public GPlace getBaseLocation()
    {
        return _baseLocation;
    }

    @Override
    public GGlobalConfig getGlobalConfig()
    {
        return _globalConfig;
    }

    @Override
    public GOrgConfig getConfig()
    {
        return _orgConfig;
    }

    @Override
    public GArray<GPredefinedMessage> getPredefinedMessages()
    {
        return _predefinedMessages;
    }

    @Override
    public void setConfig(GOrgConfig config)
    {
        // Replaces only the object returned by getConfig. The stored record and the global config
        // are untouched.
        _orgConfig = config;
    }

    @Override
    public void setPredefinedMessages(GArray<GPredefinedMessage> messages)
    {
        // Swaps the whole list reference, discarding the empty vector made in the constructor.
        _predefinedMessages = messages;
    }

    @Override
    public GArray<String> getTags() {
        return _tags;
    }

    private GPrimitive _primitive;
    private long _id;
    private long _referrerOrgId;
    private String _name;
    private String _adminEmail;
    private String _brirotoApiServer;
    private String _brirotoApiKey;
    private GVector<GInvite> _moderators;
    private GPlace _baseLocation;
    private GGlobalConfig _globalConfig;
    private GOrgConfig _orgConfig;
    private GArray<GPredefinedMessage> _predefinedMessages;
    private GVector<String> _tags;
}
