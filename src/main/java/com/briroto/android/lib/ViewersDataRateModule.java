/*
 * Supplies location and post rates that speed up while the history manager reports that someone is
 * watching. Both rates then become 5000; otherwise the location rate is 30000 and the post rate
 * 120000. Config, stop and event callbacks do nothing, and the module reports itself as not
 * strict.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.core.GPrimitive;

class ViewersDataRateModule implements GDataRateModule {

    public ViewersDataRateModule() {
    }

    @Override
    public String getModuleName() {
        return BrirotoConstants.MODULE_VIEWERS();
    }

    @Override
    public void setConfig(GPrimitive config) {

    }

    @Override
    public void start(GBrirotoPrivate briroto) {
        // start() must run before the rate getters, because _briroto is set only here.
        _briroto = briroto;
    }

    @Override
    public void stop() {

    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object source) {

    }

    @Override
    public boolean isStrict() {
        return false;
    }

    @Override
    public int getLocationRate() {
        // The watching check is made on each call with no caching, so the returned rate follows
        // the current state.
        return _briroto.getHistoryManager().isSomeoneWatching() ? WATCHING_LOCATION_RATE: 30000;
    }

    @Override
    public int getPostRate() {
        return _briroto.getHistoryManager().isSomeoneWatching() ? WATCHING_POST_RATE: 120000;
    }

    private static final int WATCHING_LOCATION_RATE = 5000;
    private static final int WATCHING_POST_RATE = 5000;
    private GBrirotoPrivate _briroto;
}
