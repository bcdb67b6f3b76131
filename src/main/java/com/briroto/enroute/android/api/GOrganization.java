package com.briroto.enroute.android.api;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GPredefinedMessage;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Top level container for all organization settings and configurations.
 */
public interface GOrganization extends GCommon
{
    /**
     * Organization id
     */
    long getId();

    /**
     * The organization name
     * @return name
     */
    String getName();

    /**
     * Returns the briroto api key for branded APIs
     * @return api key
     */
    String getBrirotoApiKey();

    /**
     * Returns the briroto api server endpoint
     * @return the server endpoint
     */
    String getBrirotoApiServer();

    /**
     * The base location of the org
     * @return the base location
     */
    GPlace getBaseLocation();

    /**
     * Provider specific configs
     * @return the org config
     */
    GOrgConfig getConfig();

    /**
     * Subscription specific configs
     * @return the global config
     */
    GGlobalConfig getGlobalConfig();

    /**
     * The email address of the admin for this organization
     * @return the admin email
     */
    String getAdminEmail();

    /**
     * The id of the referring organization.
     */
    long getReferrerOrgId();

    /**
     * Makes a copy of the organization in a <code>GPrimitive</code>.
     * @return a primitive copy
     */
    GPrimitive asPrimitive();

    /**
     * Gets the list of pre-defined messages.
     * @return list of messages
     */
    GArray<GPredefinedMessage> getPredefinedMessages();

    /**
     * Gets the list of moderators for the organization.
     * @return list of moderators
     */
    GArray<GInvite> getModerators();

    /**
     * Get the list of tags for the organization.
     * @return the list of tags
     */
    GArray<String> getTags();
}
