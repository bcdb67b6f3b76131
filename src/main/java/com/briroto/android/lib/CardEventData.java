/*
 * Holds one card event as a plain mutable record of ids, kind, type, two timestamps and a
 * GPrimitive payload, read and written through the GCardEventPrivate accessors. Setters only store
 * their value, except setKind, which also recomputes the native-kind flag. So isNativeKind follows
 * the last kind set, or is true if setKind was never called.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class CardEventData implements GCardEventPrivate {
    public CardEventData() {
    }

    @Override
    public boolean isNativeKind() {
        // The flag is computed in setKind rather than here; before any setKind call it holds the
        // true set by the initializer block.
        return m_isNativeKind;
    }

    @Override
    public void setCardId(String id) {
        m_cardId = id;
    }

    @Override
    public String getCardId() {
        return m_cardId;
    }

    @Override
    public void setCardMemberId(String id) {
        m_cardMemberId = id;
    }

    @Override
    public String getCardMemberId() {
        return m_cardMemberId;
    }

    @Override
    public void setCreatedTime(long time) {
        m_createdTime = time;
    }

    @Override
    public long getCreatedTime() {
        return m_createdTime;
    }

    @Override
    public void setData(GPrimitive data) {
        m_data = data;
    }

    @Override
    public GPrimitive getData() {
        return m_data;
    }

    @Override
    public void setId(String id) {
        m_id = id;
    }

    @Override
    public String getId() {
        return m_id;
    }

    @Override
    public void setKind(String kind) {
        m_kind = kind;
        // The flag is recomputed on every kind change so it can't drift from m_kind; it is true
        // only when the kind equals "native", so setting kind "custom" turns it false.
        m_isNativeKind = Helpers.safeEquals(Helpers.staticString("native"), m_kind);
    }

    @Override
    public String getKind() {
        return m_kind;
    }

    @Override
    public void setLastModifiedTime(long time) {
        m_lastModifiedTime = time;
    }

    @Override
    public long getLastModifiedTime() {
        return m_lastModifiedTime;
    }

    @Override
    public void setType(String type) {
        m_type = type;
    }

    @Override
    public String getType() {
        return m_type;
    }

    @Override
    public void setUserId(String id) {
        m_userId = id;
    }

    @Override
    public String getUserId() {
        return m_userId;
    }

    //=========================================================================
    // Private Members
    //=========================================================================

    private boolean     m_isNativeKind;
    private String      m_kind;
    private String      m_id;
    private String      m_type;
    private String      m_userId;
    private String      m_cardId;
    private String      m_cardMemberId;
    private long        m_createdTime;
    private long        m_lastModifiedTime;
    private GPrimitive    m_data;


    //=========================================================================
    // Initialization
    //=========================================================================

    {
        // Instance initializers run before the constructor body, so a new event counts as native
        // and has both times at 0 until the setters say otherwise.
        m_isNativeKind     = true;
        m_createdTime       = 0;
        m_lastModifiedTime = 0;
    }

}
