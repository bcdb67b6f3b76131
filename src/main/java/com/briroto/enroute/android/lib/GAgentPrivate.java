/*
 * Package-private extension of the public agent interface that adds merging from another agent,
 * device-id and password getters, and setters for avatar URL and shift state.
 */
package com.briroto.enroute.android.lib;

import com.briroto.enroute.android.api.GAgent;

interface GAgentPrivate extends GAgent
{
    public void merge(GAgent agent);

    public String getBrirotoDeviceId();

    public String getBrirotoPassword();

    public void setBrirotoAvatarUrl(String brirotoAvatarUrl);

    public void setOnShift(boolean onShift);
}
