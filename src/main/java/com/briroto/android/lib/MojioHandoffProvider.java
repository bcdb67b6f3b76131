/*
 * A provider whose handoff id and provider id are the same constant.
 */
package com.briroto.android.lib;

class MojioHandoffProvider extends ProviderBase {
    @Override
    public String getHandoffId() {
        return HandoffConstants.MOJIO_PROVIDER_ID();
    }

    @Override
    public String getProviderId() {
        return HandoffConstants.MOJIO_PROVIDER_ID();
    }
}
