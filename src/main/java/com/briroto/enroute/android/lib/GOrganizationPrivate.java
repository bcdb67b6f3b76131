/*
 * Extends the public organization with setters that let library code replace its org config and
 * its array of predefined messages.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GPredefinedMessage;
import com.briroto.android.core.GArray;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GOrganization;

public interface GOrganizationPrivate extends GOrganization
{
    void setConfig(GOrgConfig config);
    void setPredefinedMessages(GArray<GPredefinedMessage> predefinedMessages);
}
