/*
 * Asks for the organization's own profile and configuration, tagged with the platform's OS name
 * and optionally asking for root fields, then wraps the reply in an Organization and passes it to
 * the listener.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Platform;

class OrgProfileCall extends ApiCall
{
    private boolean _includeRootFields;


    /**
     * Stores the listener in the inherited _listener field, which process reports to.
     */
    public OrgProfileCall(ApiCall.GApiCallListener listener, boolean includeRootFields) {
        _listener = listener;
        _includeRootFields = includeRootFields;
    }

    @Override
    public String url() {
        StringBuilder builder = new StringBuilder(256);
        builder
            .append("org/self?config=true&os=")
            .append(Platform.getOsName());

        if (_includeRootFields) {
            // Added only when the caller asked for root fields.
            builder.append("&root_fields=true");
        }

        return builder.toString();
    }

    @Override
    public void process(GPrimitive primitive) {
        Organization org = new Organization(primitive);
        // Passes null as the second argument alongside the parsed organization.
        _listener.complete(org, null);
    }
}
