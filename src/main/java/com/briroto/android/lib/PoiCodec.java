package com.briroto.android.lib;

import com.briroto.android.api.GAddress;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Writes a point of interest in the server's form:
 * {"id","label","name","lat","lng","address":{..},"external_id","provider_id"}.
 */
class PoiCodec
{
    /**
     * With update set the id is left out, since an update names the POI in its URL. Empty values
     * are left out.
     */
    public static GPrimitive encode(GPoiPrivate poi, boolean update)
    {
        PoiImpl impl = (PoiImpl)poi;
        GPrimitive obj = new Primitive(2);

        if (!update && !Helpers.isEmpty(impl.getId()))
        {
            obj.put(Helpers.staticString("id"), impl.getId());
        }
        if (!Helpers.isEmpty(impl.getLabel()))
        {
            obj.put(Helpers.staticString("label"), impl.getLabel());
        }
        if (!Helpers.isEmpty(impl.getName()))
        {
            obj.put(Helpers.staticString("name"), impl.getName());
        }

        GLatLng location = impl.getLocation();
        if (null != location)
        {
            obj.put(Helpers.staticString("lat"), location.getLatitude());
            obj.put(Helpers.staticString("lng"), location.getLongitude());
        }

        // An address is written through its own encoding, when it has one.
        GAddress address = impl.getAddress();
        if (address instanceof GPersistable)
        {
            GPrimitive addr = new Primitive(2);
            ((GPersistable)address).encode(addr, 0);
            obj.put(Helpers.staticString("address"), addr);
        }

        if (!Helpers.isEmpty(impl.getExternalId()))
        {
            obj.put(Helpers.staticString("external_id"), impl.getExternalId());
        }
        if (!Helpers.isEmpty(impl.getProviderId()))
        {
            obj.put(Helpers.staticString("provider_id"), impl.getProviderId());
        }
        return obj;
    }
}
