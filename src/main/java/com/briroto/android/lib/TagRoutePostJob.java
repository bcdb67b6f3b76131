/*
 * Posts a named route for a group to "tags/<id>/route". The body is a JSON object with "name" and
 * "route" keys, where the route primitive is serialized to a JSON string first and then stored as
 * a string value, not as a nested object. The response goes to the listener passed to the
 * constructor.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class TagRoutePostJob extends Request {
    public TagRoutePostJob(Request.ResponseListener callback, GGroupPrivate grp, String name, GPrimitive route) {
        this.listener = callback;
        // The group id is captured at construction, so later changes to the group do not alter the
        // path.
        _id = grp.getId();
        _name = name;
        _route = route;
    }

    //============================================================================================
    // Job Overrides
    //============================================================================================

    @Override
    public String post() {
        GPrimitive post = new Primitive(2);
        post.put(Helpers.staticString("name"), _name);
        // Serialising the route before putting it makes its value a quoted JSON string inside the
        // outer object.
        post.put(Helpers.staticString("route"), JsonSerializer.toString(_route));
        return JsonSerializer.toString(post);
    }

    @Override
    public int methodType() {
        return (2);
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("tags/");
        url.append(_id);
        url.append("/route");
        return false;
    }

    //============================================================================================
    // Internal Members
    //============================================================================================

    private GPrimitive _route;
    private String _id;
    private String _name;
}
