package com.briroto.android.lib;

import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GWifiInfo;
import com.briroto.android.hal.GWifiProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Known network sources are keyed by unquoted SSID. On each new connection all of them are reset
 * and only the matching one is attached.
 */
class WifiManager implements GWifiManager
{
    private GHashtable<String, WifiInfoSource> knownNetworks;
    private GBrirotoPrivate _briroto;
    private GWifiInfo _info;
    private GWifiProvider _provider;


    public WifiManager()
    {
        knownNetworks = new GHashtable<String, WifiInfoSource>();
    }


    private void notifyNetworks()
    {
        // Resets every known source. It runs before a new attach, on disconnect and on stop.
        Enumeration<String> keys = knownNetworks.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            knownNetworks.get(key).reset();
        }
    }


    @Override
    public void add(WifiInfoSource source)
    {
        // A later source with the same SSID replaces the earlier one. Add sources under the SSID
        // without quotes, because lookup strips them.
        knownNetworks.put(source.getSSID(), source);
    }


    @Override
    public void connected(GWifiInfo info)
    {
        // check if there is anything to do
        if (_briroto == null || info == null) return;

        String ssid = info.getSSID();
        if (Helpers.isEmpty(ssid)) return;

        // we can hit this method multiple times in a row with the same values
        // if we already know about this info, ignore it for now
        if (info.isEqual(_info)) return;

        Debug.log(3, "[WifiManager.connected] Connected to: " + ssid);

        // if we have real data, save that as the state
        _info = info;

        // prep
        notifyNetworks();

        // look up the network by its SSID without the surrounding quotes
        String key = ssid.replace("\"", "");
        // For example, a reported "\"Office\"" is looked up as Office. An unknown network still
        // resets the others and is remembered in _info.
        WifiInfoSource wis = knownNetworks.get(key);
        if (wis == null) return;
        wis.attachBriroto(_briroto);
    }


    @Override
    public void disconnected(GWifiInfo info)
    {
        // check if there is anything to do
        if (_briroto == null) return;

        // we should clean up!
        notifyNetworks();

        // Forgetting the last info lets a reconnect to the same network be processed again.
        _info = null;

        Debug.log(3, "[WifiManager.disconnected]");
    }


    @Override
    public GWifiProvider getWifiProvider()
    {
        return _provider;
    }


    @Override
    public void setActive(boolean active)
    {
        // setActive(false) does nothing. setActive(true) uses the provider, so it requires
        // start().
        if (active)
        {
            // need to check for the state
            GWifiInfo info = _provider.getConnectionInfo();

            // if we can find it, connected, if not disconnected
            if (info != null)
            {
                connected(info);
            }
            else
            {
                disconnected(info);
            }
        }
    }


    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // The provider reports back on the Briroto handler. stop() clears it, so a second stop()
        // throws NullPointerException.
        _provider = HalFactory.createWifiProvider(_briroto.getContextHolder().getContext(), _briroto.getHandler());
        _provider.start(Helpers.wrapThis(this));
    }


    @Override
    public void stop()
    {
        // clean up!
        notifyNetworks();

        // stop it!
        _provider.stop();
        _provider = null;
        _briroto = null;
    }
};
