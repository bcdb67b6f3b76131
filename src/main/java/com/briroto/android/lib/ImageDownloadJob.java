/*
 * Downloads one image over HTTP and reports the outcome on the image object it was given. The
 * constructor sets the image's state to 1. onPreProcess prepares the connection from the URL,
 * cache key and post data, and onProcessResponse decodes a successful body into a drawable.
 * onComplete then stores the drawable and sets state 2, or after enough failures sets state 3 and
 * aborts, while onAbort also sets state 3. Every outcome that reaches the image fires the same
 * event on it, and none is applied once the API has stopped.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;

class ImageDownloadJob extends HttpJob
{
    /**
     * Leaves every field at its default; only _checkContentType starts out true.
     */
    public ImageDownloadJob()
    {
    }

    public ImageDownloadJob(GBrirotoPrivate briroto, GImagePrivate image, String url, String cacheKey)
    {
        _briroto = briroto;
        _image = image;
        _url = url;
        _cacheKey = cacheKey;
        image.setState(1);
    }

    @Override
    public void onPreProcess()
    {
        //  Prepare the connection for the download.
        HttpImageHelpers.prepareConnection(_httpConnection, _url, _cacheKey, _postData);
    }

    @Override
    public void onProcessResponse()
    {
        if (!isSucceeded())
        {
            return;
        }

        if (_checkContentType)
        {
            String contentType = _httpConnection.getResponseHeader(Helpers.staticString("Content-Type"));
            // A JSON body means the server sent data instead of an image, so it is dumped for
            // debugging and the job is aborted with _drawable still null. The match is exact, so a
            // Content-Type with parameters such as a charset does not trigger this path.
            if (!Helpers.isEmpty(contentType) && contentType.equals("application/json"))
            {
                Debug.dumpPackets(_httpConnection.getResponseDataString());
                abort();
                return;
            }
        }

        //  Decode the response into a drawable.
        _drawable = HttpImageHelpers.decodeDrawable(_httpConnection);
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        if (!_briroto.isStarted())
        {
            //  Nothing to do if the API is not running.
            return;
        }

        // No drawable: the image is failed only when _failures exceeds 5, that is from the sixth
        // failure on; before that the method returns without touching the image.
        if (_drawable == null)
        {
            if (_failures > 5)
            {
                _image.setState(3);
                _image.eventsOccurred(_briroto, 7, 1, _image);
                abort();
            }
            return;
        }

        //  Apply results.
        _image.setDrawable(_drawable);
        _image.setState(2);
        _image.eventsOccurred(_briroto, 7, 1, _image);
    }

    @Override
    public void onAbort()
    {
        super.onAbort();

        if (!_briroto.isStarted())
        {
            //  No need to notify.
            return;
        }

        _image.setState(3);
        _image.eventsOccurred(_briroto, 7, 1, _image);
    }

    @Override
    public boolean checkResponse(int status, int length)
    {
        // Accepts only HTTP 200 with a length other than 0; any other status, or a length of 0,
        // counts as a failed response.
        return ((200 == status) && (0 != length));
    }

    /**
     * When false, the JSON content-type check is skipped and any body is handed to the decoder.
     */
    protected boolean           _checkContentType = true;
    protected GBrirotoPrivate   _briroto;
    protected GImagePrivate     _image;
    protected String            _url;
    protected String            _cacheKey;
    protected String            _postData;
    protected GDrawablePrivate  _drawable;
}
