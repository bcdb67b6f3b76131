/*
 * Uploads one image for a premium invite. The constructor captures the invite id and the owner's
 * user id, which url places in the path. post builds the JSON body from the stored data, file name
 * and type each time it is called.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPremiumInvite;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Uploads an image of one of our premium invites: POST premium/invites/{owner}/{invite}/images with
 * {"data","file_name","type"}, the data being the encoded image, answering {"location":url}.
 */
class SaveImageRequest extends Request
{
    public SaveImageRequest(ResponseListener callback, GPremiumInvite invite, String userId, String data, String fileName, String type)
    {
        super(callback);
        m_inviteId = invite.getId();
        m_userId = userId;
        m_data = data;
        m_fileName = fileName;
        m_type = type;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("premium/invites/");
        // Both ids are appended without URL encoding, so they must already be valid path segments.
        url.append(m_userId);
        url.append('/');
        url.append(m_inviteId);
        url.append("/images");
        return false;
    }

    @Override
    public String post()
    {
        GPrimitive body = new Primitive(2);
        body.put(Helpers.staticString("data"), m_data);
        body.put(Helpers.staticString("file_name"), m_fileName);
        body.put(Helpers.staticString("type"), m_type);
        return JsonSerializer.toString(body);
    }

    /**
     * Only the invite's numeric id is kept, and it is read once at construction.
     */
    private long m_inviteId;
    private String m_userId;
    private String m_data;
    private String m_fileName;
    private String m_type;
}
