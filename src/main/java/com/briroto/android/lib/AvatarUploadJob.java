package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Uploads the drawable as a JPEG avatar. On success the image takes the returned URL, this
 * drawable and the uploaded hash.
 */
class AvatarUploadJob extends HttpJob {
    public AvatarUploadJob(GBrirotoPrivate briroto, GImagePrivate image, GDrawablePrivate drawable, String hashCode) {
        _readResponseForFailedCall = true;

        // Save off the passed data.
        _briroto = briroto;
        _imageCache = (GImageCachePrivate) briroto.getImageCache();
        _image = image;
        _drawable = drawable;
        _hashCode = hashCode;

        // Pull out internal data from the server post.
        GServerPost serverPost = _briroto.getServerPost();
        _baseUrl = serverPost.getBaseUrl();
        _accessToken = serverPost.getAccessToken();

        // Set the image state to uploading.
        _image.setState(1);
    }

    @Override
    public void onAbort() {
        super.onAbort();

        // Once stopped, the uploader is not told.
        if (!_briroto.isStarted()) {
            return;
        }

        // Notify avatar uploader of complete - failure.
        _briroto.getAvatarUploader().uploadingComplete(false, false);
    }

    @Override
    public void onComplete() {
        super.onComplete();

        // Make sure we're still connected to Briroto.
        if (!_briroto.isStarted()) {
            return;
        }

        // If the job was aborted, report completion without success.
        if (_abortHttp) {
            // _abortHttp is set only when compression failed in onPreProcess. That is reported as
            // failure, with the second flag true.
            _briroto.getAvatarUploader().uploadingComplete(false, true);
            return;
        }

        // If our request did not succeed.
        if (!isSucceeded()) {
            // If we've exhausted all our attempts - notify uploader of complete - failure - and abort ourself.
            if (_failures > 12) {
                // Only the 13th failure tells the uploader and aborts. Earlier failures return and
                // wait for a retry.
                _briroto.getAvatarUploader().uploadingComplete(false, false);
                abort();
            }
            // Otherwise, wait for the HTTP code to retry us.
            return;
        }

        // See whether or not we successfully uploaded.
        boolean success = _result.equals("ok");
        // Reached only after a successful request, by which time onProcessResponse has set
        // _result. Both flags passed below equal success.
        if (success) {
            // Update our internal URL to our new avatar URL.
            _image.setUrl(_avatarUrl);

            // Trade the drawable currently attached, with our own drawable since we have synced with the server.
            _image.setDrawable(_drawable);

            // Sync our hash code with the hash code we uploaded.
            _image.setHashCode(_hashCode);
        }
        else {
            // Failed for some reason and we have a session failure - clear oauth.
            if (_error.equals("oauth_token")) {
                // An oauth_token error goes to sessionFailed instead of uploadingComplete.
                _briroto.getAvatarUploader().sessionFailed(_accessToken, _drawable, _hashCode);
                return;
            }
        }

        // Notify uploader of completion with the upload result.
        _briroto.getAvatarUploader().uploadingComplete(success, success);
    }

    @Override
    public void onPreProcess() {
        // Build the preformed request data.
        StringBuilder url = new StringBuilder(256).append(StaticConfig.HTTPS())
                               .append(_baseUrl)
                               .append("users/self/upload_avatar");

        // If we are unable to prepare the storage buffer - abort.
        if (null == _drawable.getBuffer()) {
            // Compression runs only when no buffer exists yet. If it fails, _result and _error
            // stay "failure" and no URL is set.
            if (!_drawable.compress() || (null == _drawable.getBuffer())) {
                _abortHttp = true;
                parseResponse(null);
                return;
            }
        }

        // Set the URL.
        _httpConnection.setUrl(url.toString());

        // Set the header data.
        _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("image/jpeg"));

        // Make the call a POST.
        _httpConnection.setRequestMethod(2);

        // Setup the authorization header.
        setAuthorization(_accessToken);

        // Set the request data to our compressed JPEG buffer.
        _httpConnection.setRequestData(_drawable.getBuffer(), _drawable.getLength());
    }

    @Override
    public void onProcessResponse() {
        // Validate response.
        if (!isSucceeded()) {
            return;
        }

        // Create a primitive object from the returned response.
        GPrimitive json = JsonSerializer.toPrimitive(_httpConnection.getResponseDataString());

        // parseResponse first resets both strings to "failure", so nothing is left over from an
        // earlier attempt.
        parseResponse(json);

        // Parse the returned response, making sure it was successful.
        if (_result.equals("ok")) {
            // Get the response placeholder.
            GPrimitive response = json.get(Helpers.staticString("response"));
            // A missing response or an unknown type turns "ok" into "failure", so onComplete
            // leaves the image alone.
            if (null == response) {
                _result = Helpers.staticString("failure");
                return;
            }

            // Determine which response type we received from the server.
            String type = response.getString(Helpers.staticString("type"));
            if (Helpers.isEmpty(type)) {
                _result = Helpers.staticString("failure");
                return;
            }

            // Caching and clearing the buffer happen only for a known type. After clearing, the
            // next onPreProcess would compress again.
            if (type.equals("user")) {
                // Store the avatar URL from the user object.
                _avatarUrl = response.getString(Helpers.staticString("avatar"));
            }
            else if (type.equals("avatar")) {
                // Store the avatar URL from the response.
                _avatarUrl = response.getString(Helpers.staticString("url"));
            }
            else {
                // Unknown response type, default to failure.
                _result = Helpers.staticString("failure");
                return;
            }

            // Save the drawable to our image cache with the URL.
            _imageCache.saveToCache(_avatarUrl, _drawable);

            // Clear the buffer, so long as our response was a success.
            _drawable.clearBuffer();
        }
    }

    private void parseResponse(GPrimitive json) {
        // Reset the result and error strings to failure.
        _result = Helpers.staticString("failure");
        _error = Helpers.staticString("failure");

        // Make sure we got valid JSON.
        if (null == json) {
            return;
        }

        // Make sure the result key is valid so we know whether we succeeded or not.
        String result = json.getString(Helpers.staticString("result"));
        if (Helpers.isEmpty(result)) {
            return;
        }

        // Reset the result to the result string.
        _result = result;

        // If we failed, try to extract error.
        if (!_result.equals("ok")) {
            // Get the meta placeholder.
            GPrimitive meta = json.get(Helpers.staticString("meta"));
            if (null == meta) {
                return;
            }

            // Pull the error out.
            String error = meta.getString(Helpers.staticString("error"));
            if (Helpers.isEmpty(error)) {
                return;
            }

            // Reset the error to the error string.
            _error = error;
        }
    }

    private GBrirotoPrivate _briroto;
    private GImageCachePrivate _imageCache;
    private GImagePrivate _image;
    private GDrawablePrivate _drawable;
    private String _baseUrl;
    private String _accessToken;
    private String _hashCode;
    private String _result;
    private String _avatarUrl;
    private String _error;
}
