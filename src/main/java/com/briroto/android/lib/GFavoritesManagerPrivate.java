/*
 * Favorite tickets and a draft, loaded per user id and synced with the server. Edits address a
 * favorite either by ticket or by index. Server state arrives as a versioned blob.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;

/**
 * The user's favorite tickets and draft, stored per user and synced with the server.
 */
public interface GFavoritesManagerPrivate extends GEventSink
{
    /**
     * load takes the context and user id and is separate from start and stop.
     */
    void load(GContextHolder contextHolder, String userId);
    void start(GBriroto briroto);
    void stop();

    GArray<GTicket> getFavorites();
    boolean hasFavorite(GTicket ticket);
    GTicket findMatch(GTicket ticket);
    void addFavorite(GTicket ticket);
    /**
     * Replaces by position; the ticket argument is named oldTicket.
     */
    void updateFavorite(GTicket oldTicket, int pos);
    void moveFavorite(int oldIndex, int newIndex);
    /**
     * Two removal forms: by ticket or by index into getFavorites.
     */
    void removeFavorite(GTicket ticket);
    void removeFavorite(int index);

    GTicket getDraft();
    void setDraft(GTicket draft);

    void checkFavoritesVersion(String checkVersion);
    /**
     * Applies a server blob together with its version string and a count of applied operations.
     * checkFavoritesVersion takes only a version string.
     */
    void updateFavorites(GPrimitive blob, String blobVersion, long appliedOperations);
}
