package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Encapsulates sending nickname update to server.  
 */
class NicknameUpdateJob extends BaseEndpoint
{
    public NicknameUpdateJob(GBrirotoPrivate briroto, GUserPrivate user, String oldNickname, String reason)
    {
        _briroto = briroto;
        _user = user;
        _reason = reason;

        // Sanitize the nickname and check if it has changed
        int length = _briroto.getConfig().getMaximumNicknameLength();
        // The nickname is cut to the configured maximum length. _nicknameChanged is true when
        // cutting altered it.
        _nickname = Helpers.substrlen(_user.getNickname(), 0, length);
        _nicknameChanged = !Helpers.safeEquals(_nickname, _user.getNickname());

        if (!Helpers.isEmpty(oldNickname))
        {
            // Sanitize this as well (for the old_name parameter)
            _oldNickname = Helpers.substrlen(oldNickname, 0, length);
        }

        // Both fields point at one ServerResponse, so whatever fills result is what process()
        // reads.
        result = _response = new ServerResponse();
    }

    /**
     * Cancels the job.
     */
    public void cancel()
    {
        // Replaces the response with a fresh one, discarding anything the server returned.
        result = _response = new ServerResponse();
    }

    /**
     * Processes server response.
     */
    public boolean process()
    {
        if (_response.status.equals("ok"))
        {
            // Don't update unless we have valid data
            if (_nicknameChanged || Helpers.safeEquals(_nickname, _user.getNickname()))
            {
                // Store data back into user account
                _user.setNicknameCore(_nickname);
                _user.setNicknameSynced(true);

                // Write altered user data to storage
                GUserManagerPrivate managerPrivate = (GUserManagerPrivate)_briroto.getUserManager();
                managerPrivate.save();
            }

            return true;
        }

        return false;
    }

    /**
     * Returns URL for job.
     */
    public boolean url(StringBuilder url)
    {
        // Init path and start params
        url.append("users/self/update?name=");

        // Don't include argument if empty
        if (!Helpers.isEmpty(_nickname))
        {
            url.append(Helpers.urlEncode(_nickname));
        }

        // Don't include argument if empty
        if (!Helpers.isEmpty(_oldNickname))
        {
            url.append("&old_name=");
            url.append(Helpers.urlEncode(_oldNickname));
        }

        // Don't include argument if empty
        if (!Helpers.isEmpty(_reason))
        {
            url.append("&reason=");
            // The reason is appended without URL encoding, so callers must pass a URL-safe value.
            url.append(_reason);
        }

        return true;
    }

    /**
     * Returns NetReq methodType.
     */
    public int methodType()
    {
        return 2;
    }

    private GBrirotoPrivate _briroto;
    private GUserPrivate _user;
    private ServerResponse _response;
    private String _nickname;
    private boolean _nicknameChanged;
    private String _oldNickname;
    private String _reason;
}
