package com.briroto.enroute.android.lib;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GAgent;

// Agent upload avatar API call
class AgentUpdateAvatarCall extends ApiCall
{
    public AgentUpdateAvatarCall(GAgent agent, GDrawable image, GApiCallListener listener)
    {
        _listener = listener;
        _agent = agent;
        _avatar = (GDrawablePrivate) image;
    }

    // API endpoint
    @Override
    public String url()
    {
        // Built from "agent/", the agent id and "/update_avatar"; for example, id 7 gives
        // agent/7/update_avatar.
        return StringLookup.str("agent/")
                + Helpers.toString(_agent.getId())
                + StringLookup.str("/update_avatar");
    }

    @Override
    public String contentType()
    {
        return StringLookup.str("image/jpeg");
    }

    // Body buffer
    @Override
    public byte[] postData()
    {
        // Raw image bytes go out as the body. updateAgentAvatar only issues this call once the
        // drawable has a buffer, compressing it first if needed.
        return _avatar.getBuffer();
    }

    @Override
    public int postDataLength()
    {
        return _avatar.getLength();
    }

    // Do not fire off a batch request with this call
    @Override
    public boolean canBatch()
    {
        return false;
    }

    // Dispatch the response
    @Override
    public void process(GPrimitive json)
    {
        // Report update with the response and the agent as opaque
        _listener.complete(json, _agent);
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GDrawablePrivate _avatar;
    private GAgent           _agent;
}
