/*
 * Mutable record of how to install and launch another application: install URI, scheme and
 * package, launch URI, direct URI, action, package, class name, flags, MIME type and mode, plus an
 * ordered list of typed launch arguments, an icon, an id and a name. Callers fill it through
 * setters and read it back through getters. createInvite turns the id and name into an invite of
 * type 11. Its GCommon methods carry no state.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class LaunchInfo
    implements GApplicationPrivate
{
    private String installUri;
    private String installScheme;
    private String installPackage;
    private GImage icon;
    private String id;
    private String name;
    private String launchUri;
    private String launchUriDirect;
    private String launchAction;
    private String launchPackage;
    private String launchClassName;
    private int launchFlags           = 0;
    private String launchMimeType;
    private String launchMode;
    /**
     * Arguments keep insertion order, and getLaunchArguments returns this same vector rather than
     * a copy.
     */
    private GVector<GMethodArgument> launchArguments = new GVector<GMethodArgument>();

    public void addLaunchArgument(int type, String name, String value)
    {
        launchArguments.addElement(new LaunchArgument(type, name, value));
    }

    public boolean canAddressPerson()
    {
        // A person can be addressed only when a direct launch URI is set; launchUri alone does not
        // count, and an empty string counts as unset.
        return (!Helpers.isEmpty(launchUriDirect));
    }

    public GInvite createInvite()
    {
        // Id and name are passed exactly as stored, so with neither set the invite is created with
        // nulls.
        return (BrirotoFactory.createInvite(11, id, name, null));
    }

    public GImage getIcon()
    {
        return (icon);
    }

    public String getId()
    {
        return (id);
    }

    public String getInstallPackage()
    {
        return (installPackage);
    }

    public String getInstallScheme()
    {
        return (installScheme);
    }

    public String getInstallUri()
    {
        return (installUri);
    }

    public String getLaunchAction()
    {
        return (launchAction);
    }

    public GArray<GMethodArgument> getLaunchArguments()
    {
        return (launchArguments);
    }

    public String getLaunchClassName()
    {
        return (launchClassName);
    }

    public int getLaunchFlags()
    {
        return (launchFlags);
    }

    public String getLaunchMimeType()
    {
        return (launchMimeType);
    }

    public String getLaunchMode()
    {
        return (launchMode);
    }

    public String getLaunchPackage()
    {
        return (launchPackage);
    }

    public String getLaunchUri()
    {
        return (launchUri);
    }

    public String getLaunchUriDirect()
    {
        return (launchUriDirect);
    }

    public String getName()
    {
        return (name);
    }

    public void setIcon(GImage image)
    {
        icon = image;
    }

    public void setInstallPackage(String value)
    {
        installPackage = value;
    }

    public void setInstallScheme(String value)
    {
        installScheme = value;
    }

    public void setInstallUri(String value)
    {
        installUri = value;
    }

    public void setLaunchAction(String value)
    {
        launchAction = value;
    }

    public void setLaunchClassName(String value)
    {
        launchClassName = value;
    }

    public void setLaunchFlags(int value)
    {
        launchFlags = value;
    }

    public void setLaunchMimeType(String value)
    {
        launchMimeType = value;
    }

    public void setLaunchMode(String value)
    {
        launchMode = value;
    }

    public void setLaunchPackage(String value)
    {
        launchPackage = value;
    }

    public void setLaunchUri(String value)
    {
        launchUri = value;
    }

    public void setLaunchUriDirect(String value)
    {
        launchUriDirect = value;
    }

    public void setName(String value)
    {
        name = value;
    }

    public void setSubtype(String value)
    {
        // The subtype is written into id, so it is what getId returns and what createInvite sends.
        id = value;
    }


    ///< GCommon

    public void encode(GPrimitive prim, int options)
    {
    }

    /**
     * Encoding and decoding are both empty, so no field survives a GCommon round trip.
     */
    public void decode(GPrimitive prim)
    {
    }

    public boolean isEqual(GCommon obj)
    {
        // Reports false for every argument, even for this same object.
        return (false);
    }
}
