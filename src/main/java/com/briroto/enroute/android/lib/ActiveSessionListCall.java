package com.briroto.enroute.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GOrganization;
import com.briroto.enroute.android.api.GSession;

/** This call retrieves the set of current active sessions for an organization */

/* package */ class ActiveSessionListCall extends ApiCall
{
    /**
     * Creates an instance of the api request.
     * @param   organization    The parent org
     * @param   callback        The callback handler
     */
    public ActiveSessionListCall(GOrganization organization, GApiCallListener callback)
    {
        _organization = organization;
        // The callback is kept in the _listener field that process() reports to.
        _listener = callback;
    }

    /** {@inheritDoc} */
    @Override
    public String url()
    {
        // For organization id 42 this yields
        // "org/42/sessions?state=started&type=target&tasks=true&operations=true".
        StringBuilder builder = new StringBuilder(256);

        // organization in pattern org/{organization_id}
        builder.append("org/");
        builder.append(Helpers.toString(_organization.getId()));

        // operation in pattern /org/{organization_id}/sessions
        builder.append("/sessions");

        // parameters
        builder.append("?state=started&type=target&tasks=true&operations=true");
        return builder.toString();
    }

    /** {@inheritDoc} */
    @Override
    public void process(GPrimitive response)
    {
        // build a collection of objects from the response
        int length = response.size();
        // The capacity is only a sizing hint; one Session is built per element of the response
        // array, in response order.
        GVector<GSession> list = new GVector<GSession>(length);

        GSession session;
        for (GPrimitive primitive : response.getArray()) {
            session = new Session(primitive);
            list.addElement(session);
        }

        // call the listener when done
        _listener.complete(list, null);
    }

    private GOrganization _organization;
    private boolean _completed;
}
