/*
 * Keeps authentication tokens in one persisted record keyed by name, each with an expiry time and
 * an auth mode, and still reads an older single-token layout. Every call loads the whole record
 * from the storage unit, and saveToken and removeToken write it all back, so nothing is cached
 * between calls. saveToken deletes the legacy keys, after which loads use the per-name entries.
 * loadToken and hasToken treat a token within one hour of expiry as absent.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;

class TokenStorage
    implements GCommon
{
    public TokenStorage(GContextHolder contextHolder) {
        _storage = CoreFactory.createStorage(contextHolder.getContext(),
                                             StringLookup.str("tracking"));
    }

    public boolean hasToken(String name0)
    {
        return (loadToken(name0) != null);
    }

    public GStoredToken loadToken(String name0)
    {
        GStorageUnit unit = _storage;
        final GPrimitive storage = unit.load();
        if (storage == null) {
            return null;
        }
        // While the legacy key exists it wins for every name, and the token comes back with auth
        // mode 1.
        if (storage.hasKey(StringLookup.str("tracking_token"))) {
            // Legacy single-token format.
            final long expireTime = storage.getLong(StringLookup.str("tracking_token_expire"));
            if (!isExpireTimeValid(expireTime)) {
                return null;
            }

            return new StoredToken(storage.getString(StringLookup.str("tracking_token")),
                                   expireTime,
                                   1);
        }

        // Per-name token format.
        GPrimitive token = storage.get(name0);
        if (token == null) {
            return null;
        }

        final long expireTime = token.getLong(StringLookup.str("enroute_token_expire"));
        if (!isExpireTimeValid(expireTime)) {
            return null;
        }

        // Entries saved without an auth mode key read as mode 1, the same as legacy tokens.
        int authMode = 1;
        if (token.hasKey(StringLookup.str("enroute_auth_mode"))) {
            authMode = (int)token.getLong(StringLookup.str("enroute_auth_mode"));
        }
        return new StoredToken(token.getString(StringLookup.str("enroute_token")),
                               expireTime,
                               authMode);
    }

    public void saveToken(String name0, String token0, long expire0, int authMode)
    {
        GStorageUnit unit = _storage;

        GPrimitive storage = unit.load();
        if (storage == null) {
            storage = CoreFactory.createPrimitive(2);
        }
        if (storage.hasKey(StringLookup.str("tracking_token"))) {
            // clean up old data.
            storage.remove(StringLookup.str("tracking_token"));
            storage.remove(StringLookup.str("tracking_token_expire"));
        }

        // An existing entry for the name is updated in place, so any other keys it holds are kept.
        GPrimitive token = storage.get(name0);
        if (token == null) {
            token = CoreFactory.createPrimitive(2);
        }

        token.put(StringLookup.str("enroute_token"), token0);
        token.put(StringLookup.str("enroute_token_expire"), expire0);
        token.put(StringLookup.str("enroute_auth_mode"), authMode);

        storage.put(name0, token);
        unit.save(storage);
    }

    public void removeToken(String name0)
    {
        GStorageUnit unit = _storage;
        GPrimitive storage = unit.load();
        if (storage != null) {
            // Legacy keys are left in place, so while they exist loadToken still returns the
            // legacy token.
            storage.remove(name0);
            unit.save(storage);
        }
    }

    // must be at least 1 hour before expiration
    public boolean isExpireTimeValid(long time)
    {
        // Example: with ONE_HOUR at 3,600,000 ms, an expiry of now + 3,600,000 passes and now +
        // 3,599,999 fails; a past expiry gives a negative gap and fails.
        return ((time - Concurrent.getTime()) >= ONE_HOUR);
    }

    private static final long ONE_HOUR  = (60 * 60 * 1000);

    private GStorageUnit _storage;
}
