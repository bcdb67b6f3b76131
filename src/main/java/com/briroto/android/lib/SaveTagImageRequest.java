/*
 * Uploads one image for a premium group. The constructor reads the group id once, and url puts it
 * in the path. post builds the JSON body on each call from the stored image id, data and type.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Uploads an image of a premium group: POST tags/{id}/images with {"id","image","type"}, the image
 * being its encoded data, answering {"location":url}.
 */
class SaveTagImageRequest extends Request
{
    public SaveTagImageRequest(ResponseListener listener, GGroupPrivate group, String tagImageId, String image, String imageType)
    {
        super(listener);
        m_groupId = group.getId();
        m_imageId = tagImageId;
        m_image = image;
        m_imageType = imageType;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tags/");
        // The group id is appended without URL encoding.
        url.append(m_groupId);
        url.append("/images");
        return false;
    }

    @Override
    public String post()
    {
        GPrimitive body = new Primitive(2);
        // When tagImageId is null or empty the id key is left out, and the body then holds only
        // image and type.
        if (!Helpers.isEmpty(m_imageId))
        {
            body.put(Helpers.staticString("id"), m_imageId);
        }
        body.put(Helpers.staticString("image"), m_image);
        body.put(Helpers.staticString("type"), m_imageType);
        return JsonSerializer.toString(body);
    }

    private String m_groupId;
    private String m_imageId;
    private String m_image;
    private String m_imageType;
}
