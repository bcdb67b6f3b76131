package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * A plain call to the core API: a method, a path (with its query, if any) and an optional JSON
 * body. The answer goes to the listener, if one is given.
 */
class ApiRequest extends Request
{
    /**
     * @param methodType 1 fetch, 2 POST, 3 PUT, 4 DELETE.
     */
    public ApiRequest(int methodType, String path, GPrimitive body, ResponseListener listener)
    {
        super(listener);
        _methodType = methodType;
        _path = path;
        _body = body;
    }

    @Override
    public int methodType()
    {
        return _methodType;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append(_path);
        return (_path.indexOf('?') >= 0);
    }

    @Override
    public String post()
    {
        return (null == _body) ? null : JsonSerializer.toString(_body);
    }

    private int         _methodType;
    private String      _path;
    private GPrimitive  _body;
}
