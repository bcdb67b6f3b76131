package com.briroto.enroute.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * A representation of a unit that takes tasks and delivers them.
 */
public interface GAgent extends GCommon
{
    /**
     * The unique numeric identifier for the agent.
     * @return the identifier
     */
    long getId();

    /**
     * The full name of the agent.
     * @return the name
     */
    String getName();

    /**
     * The display name shown in the client interface unit.
     * @return the display name
     */
    String getDisplayName();

    /**
     * The email address of the agent.
     * @return the email address
     */
    String getEmail();

    /**
     * The Briroto username for the agent.
     * @return the Briroto username
     */
    String getBrirotoUsername();

    /**
     * If the agent is currently on shift.
     * @return shift status
     */
    boolean isOnShift();

    /**
     * When the on shift value was last modified. Useful for when comparing two different agent objects that have the same id.
     * @return epoch time in milliseconds
     */
    long getOnShiftModified();

    /**
     * If the agent is allowed to have remote logging enabled for troubleshooting.
     * @return remote logging enabled state
     */
    boolean isRemoteLoggingEnabled();

    /**
     * Makes a copy of the agent item in a <code>GPrimitive</code>.
     * @return a primitive copy
     */
    GPrimitive asPrimitive();

    /**
     * The default travel mode for the agent.
     * @return the default travel mode
     */
    String getDefaultTravelMode();

    /**
     * The briroto avatar url for the agent.
     * @return the avatar url
     */
    String getBrirotoAvatarUrl();

    /**
     * Gets the list of tags for the agent. May be null. Do NOT modify this field as it belongs to the agent.
     * @return array of agent tags.
     */
    GArray<String> getTags();

    /**
     * Gets the list of roles for the agent. May be null. Do NOT modify this field as it belongs to the agent.
     * @return array of agent roles.
     */
    GArray<String> getRoles();
}
