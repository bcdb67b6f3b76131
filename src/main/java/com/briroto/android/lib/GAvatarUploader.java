package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GDrawablePrivate;

/**
 * Receives the outcome of an avatar upload (AvatarUploadJob).
 */
public interface GAvatarUploader extends GCommon
{
    void uploadingComplete(boolean success, boolean done);

    void sessionFailed(String accessToken, GDrawablePrivate drawable, String hashCode);
}
