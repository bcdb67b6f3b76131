package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Picks the job that answers a directions query from the routing provider's "src": 2 the Google
 * directions API, 3 the HERE routing API, 4 the API server's own maps/route (with the base URL and
 * access token from the job parameters).
 */
class DirectionsJob4
{
    public static void enqueue(GJobQueue jobQueue, GPrimitive provider, GPrimitive jobParams, GDirectionsPrivate directions)
    {
        HttpJob job = null;
        switch ((int)provider.getLong(Helpers.staticString("src")))
        {
            case 2:
                job = new DirectionsJob2(directions);
                break;

            case 3:
                job = new DirectionsJob3(provider, directions);
                break;

            case 4:
                job = new DirectionsJob(UrlParser.cleanupBaseUrl(jobParams.getString(Helpers.staticString("base_url"))), provider, jobParams.getString(Helpers.staticString("access_token")), directions);
                break;

            default:
                Debug.log(4, "[DirectionsJob4] unknown directions source");
                directions.failed();
                return;
        }
        jobQueue.addJob(job);
    }
}
