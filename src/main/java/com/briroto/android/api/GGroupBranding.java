package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * The look of a group: colours, logo, avatar, ads and predefined routes.
 */
public interface GGroupBranding extends GCommon
{
    GArray<GDefinedRoute> getDefinedRoutes();
}
