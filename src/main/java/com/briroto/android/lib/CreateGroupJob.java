/*
 * Builds a POST to users/self/create_group whose JSON body holds the group name plus
 * usage_category and usage_custom_response when given, and the reply goes to the supplied
 * listener.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class CreateGroupJob extends Request
{
    /**
     * Constructor.
     */
    public CreateGroupJob(Request.ResponseListener listener, String name, String usageCategory, String usageCustomResponse)
    {
        this.listener = listener;
        _name = name;
        _usageCategory = usageCategory;
        _usageCustomResponse = usageCustomResponse;
    }

    //
    // Request
    //

    @Override
    public String post()
    {
        // Build the POST data
        GPrimitive params = new Primitive(2);
        // name is always put, while the two usage fields are left out entirely when null rather
        // than sent empty.
        params.put(Helpers.staticString("name"), _name);
        if (_usageCategory != null) {
            params.put(Helpers.staticString("usage_category"), _usageCategory);
        }
        if (_usageCustomResponse != null) {
            params.put(Helpers.staticString("usage_custom_response"), _usageCustomResponse);
        }
        return JsonSerializer.toString(params);
    }

    @Override
    public boolean url(StringBuilder out)
    {
        out.append("users/self/create_group");
        return false;
    }

    @Override
    public int methodType()
    {
        // Method type 2, the same value LinkedAccountUnlinkJob uses for its POST.
        return 2;
    }

    //
    // Members
    //

    private String _name;
    private String _usageCategory;
    private String _usageCustomResponse;
}
