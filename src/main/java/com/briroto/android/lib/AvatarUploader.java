package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;

/**
 * Uploads the avatar of the self user (AvatarUploadJob), one at a time: a new picture given while
 * one is uploading waits and replaces any other waiting one. An upload refused for an expired
 * session is tried again after the next login. The outcome goes to the self user as type 3
 * events (0x10 uploaded, 0x20 not uploaded).
 */
class AvatarUploader implements GAvatarUploader
{
    public AvatarUploader()
    {
    }

    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _loginListener = new LoginListener(Helpers.<AvatarUploader>wrapThis(this));
        briroto.addListener(_loginListener);
    }

    public void stop()
    {
        _briroto.removeListener(_loginListener);
        _loginListener = null;
        _uploading = false;
        _waitingImage = null;
        _waitingDrawable = null;
        _briroto = null;
    }

    /**
     * Uploads a picture as the avatar of the image (the self user's).
     */
    public void upload(GImagePrivate image, GDrawablePrivate drawable)
    {
        if ((null == _briroto) || (null == drawable))
        {
            return;
        }
        _waitingImage = image;
        _waitingDrawable = drawable;
        _waitingHash = Integer.toHexString(drawable.hashCode());
        if (!_uploading)
        {
            uploadWaiting();
        }
    }

    //-----GAvatarUploader--------------------------------------------------------------------------

    @Override
    public void uploadingComplete(boolean success, boolean done)
    {
        GBrirotoPrivate briroto = _briroto;
        _uploading = false;
        if (null == briroto)
        {
            return;
        }
        GUserPrivate self = (GUserPrivate)briroto.getUserManager().getSelf();
        self.eventsOccurred(briroto, 3, success ? 0x10 : 0x20, self);

        // A picture given meanwhile goes next.
        if (null != _waitingDrawable)
        {
            uploadWaiting();
        }
    }

    /**
     * The session expired: the token is dropped, and the picture waits for the next login.
     */
    @Override
    public void sessionFailed(String accessToken, GDrawablePrivate drawable, String hashCode)
    {
        GBrirotoPrivate briroto = _briroto;
        _uploading = false;
        if (null == briroto)
        {
            return;
        }
        if (null == _waitingDrawable)
        {
            _waitingImage = (GImagePrivate)briroto.getUserManager().getSelf().getAvatar();
            _waitingDrawable = drawable;
            _waitingHash = hashCode;
        }
        _retryAfterLogin = true;
        ((ServerPostCallback)briroto.getServerPost()).onAccessTokenRejected(accessToken);
    }

    //-----Internal---------------------------------------------------------------------------------

    private void uploadWaiting()
    {
        GBrirotoPrivate briroto = _briroto;
        _uploading = true;
        _retryAfterLogin = false;
        AvatarUploadJob job = new AvatarUploadJob(briroto, _waitingImage, _waitingDrawable, _waitingHash);
        _waitingImage = null;
        _waitingDrawable = null;
        _waitingHash = null;
        briroto.getJobQueue().addJob(job);
    }

    private void loggedIn()
    {
        if (_retryAfterLogin && !_uploading && (null != _waitingDrawable))
        {
            uploadWaiting();
        }
    }

    /**
     * Watches for the login (type 1, code 4) that a retry waits for.
     */
    private static class LoginListener implements GEventListener
    {
        public LoginListener(AvatarUploader owner)
        {
            _owner = owner;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
        {
            if ((1 == type) && (0 != (code & 4)))
            {
                _owner.loggedIn();
            }
        }

        private AvatarUploader _owner;
    }

    private GBrirotoPrivate     _briroto;
    private LoginListener       _loginListener;
    private boolean             _uploading;
    private boolean             _retryAfterLogin;
    private GImagePrivate       _waitingImage;
    private GDrawablePrivate    _waitingDrawable;
    private String              _waitingHash;
}
