package com.briroto.android.lib;

/**
 * Fetches the premium groups (tags) we own and their shared settings: GET users/self/tags,
 * answering {"userTags":[{"user_tag_id","name","subscription_expiration_time","has_password",
 * "config":{"branding":..},"store_data"}..],"config":{"images":[..],"routes":[..]}}.
 */
class GroupsFetchRequest extends Request
{
    public GroupsFetchRequest(ResponseListener callback)
    {
        super(callback);
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("users/self/tags");
        return false;
    }
}
