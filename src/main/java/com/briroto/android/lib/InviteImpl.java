package com.briroto.android.lib;

import com.briroto.android.api.BrirotoTools;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * An invite on a ticket or group: who is invited (type, subtype, name, address) and what the
 * server made of it (code, url, state, views). Stored and sent as
 * {"type","subtype","code","name","address","reference","state","url","created_time",
 * "last_view_time","viewers","viewing","visible","create_only","text","brand","premium_invite_id"},
 * with the type as text (BrirotoTools.inviteTypeEnumToString).
 *
 * States: 0 new, 1 in progress, 2 created, 3 waiting for the app to send it, 4 sent, 5 deleting,
 * 6 delete failed, 7 failed, 8 not sendable, 9 deleted.
 */
public class InviteImpl implements GInvitePrivate
{
    public InviteImpl()
    {
        m_visible = true;
    }

    public InviteImpl(int type, String subtype, String name, String address)
    {
        m_type = type;
        m_subtype = subtype;
        m_name = name;
        m_address = address;
        m_visible = true;
    }

    //=========================================================================
    // Static helpers
    //=========================================================================

    /**
     * Type names used on the wire and in storage are BrirotoTools' names.
     */
    public static String typeToString(int type)
    {
        return BrirotoTools.inviteTypeEnumToString(type);
    }

    /**
     * Unknown or empty names give 0.
     */
    public static int stringToType(String name)
    {
        if (!Helpers.isEmpty(name))
        {
            for (int ii = 1; ii <= MAX_TYPE; ++ii)
            {
                if (name.equalsIgnoreCase(BrirotoTools.inviteTypeEnumToString(ii)))
                {
                    return ii;
                }
            }
        }
        return 0;
    }

    /**
     * Reads a recipient type, which may also be given as its number.
     */
    public static int parseType(String name)
    {
        if (!Helpers.isEmpty(name) && Character.isDigit(name.charAt(0)))
        {
            return (int)Helpers.toLong(name);
        }
        return stringToType(name);
    }

    /**
     * Email invites are sent by the server. Other types are handed to the app to send, except SMS,
     * which depends on the briroto (see the other overload).
     */
    public static boolean isAutoAccepted(int type)
    {
        return (2 == type);
    }

    /**
     * SMS invites are sent by the server unless the device sends its own texts (send mode 1).
     */
    public static boolean isAutoAccepted(GBrirotoPrivate briroto)
    {
        return (1 != briroto.getSmsSendMode());
    }

    /**
     * 0 for a valid name. 1 empty, 2 shorter than 3, 3 longer than 32, 4 a character other than a
     * letter, digit, '_', '-', '.', '{' or '}'. A leading '#' is not counted.
     */
    public static int validateGroupName(String name)
    {
        if (Helpers.isEmpty(name))
        {
            return 1;
        }
        String value = name.trim();
        if (value.startsWith("#"))
        {
            value = value.substring(1);
        }
        if (value.length() < 3)
        {
            return 2;
        }
        if (value.length() > 32)
        {
            return 3;
        }
        for (int ii = 0; ii < value.length(); ++ii)
        {
            char c = value.charAt(ii);
            if (!Character.isLetterOrDigit(c) && ("_-.{}".indexOf(c) < 0))
            {
                return 4;
            }
        }
        return 0;
    }

    /**
     * The trimmed name without a leading '#', in lower case when asked. Invalid names give null.
     */
    public static String normalizeGroupName(String name, boolean lowerCase)
    {
        if (0 != validateGroupName(name))
        {
            return null;
        }
        String value = name.trim();
        if (value.startsWith("#"))
        {
            value = value.substring(1);
        }
        return lowerCase ? value.toLowerCase() : value;
    }

    //=========================================================================
    // Persistence
    //=========================================================================

    /**
     * The type may come as its name or its number. Missing keys keep their defaults, and a missing
     * "visible" means visible.
     */
    public void decode(GPrimitive item)
    {
        GPrimitive type = item.get(Helpers.staticString("type"));
        if (null != type)
        {
            m_type = (32 == type.type()) ? stringToType(type.getString()) : (int)type.getLong();
        }
        m_subtype = item.getString(Helpers.staticString("subtype"));
        m_code = item.getString(Helpers.staticString("code"));
        m_name = item.getString(Helpers.staticString("name"));
        m_address = item.getString(Helpers.staticString("address"));
        m_reference = item.getString(Helpers.staticString("reference"));
        m_state = (int)item.getLong(Helpers.staticString("state"));
        m_url = item.getString(Helpers.staticString("url"));
        m_createdTime = item.getLong(Helpers.staticString("created_time"));
        m_lastViewTime = item.getLong(Helpers.staticString("last_view_time"));
        m_viewers = (int)item.getLong(Helpers.staticString("viewers"));
        m_viewing = (int)item.getLong(Helpers.staticString("viewing"));
        m_visible = !item.hasKey(Helpers.staticString("visible")) || item.getBool(Helpers.staticString("visible"));
        m_createOnly = item.getBool(Helpers.staticString("create_only"));
        m_text = item.getString(Helpers.staticString("text"));
        m_brand = item.getString(Helpers.staticString("brand"));
        m_premiumInviteId = item.getLong(Helpers.staticString("premium_invite_id"));
    }

    /**
     * Empty strings and zero numbers are left out.
     */
    @Override
    public void encode(GPrimitive item, int flags)
    {
        item.put(Helpers.staticString("type"), typeToString(m_type));
        putString(item, Helpers.staticString("subtype"), m_subtype);
        putString(item, Helpers.staticString("code"), m_code);
        putString(item, Helpers.staticString("name"), m_name);
        putString(item, Helpers.staticString("address"), m_address);
        putString(item, Helpers.staticString("reference"), m_reference);
        item.put(Helpers.staticString("state"), m_state);
        putString(item, Helpers.staticString("url"), m_url);
        putLong(item, Helpers.staticString("created_time"), m_createdTime);
        putLong(item, Helpers.staticString("last_view_time"), m_lastViewTime);
        putLong(item, Helpers.staticString("viewers"), m_viewers);
        putLong(item, Helpers.staticString("viewing"), m_viewing);
        item.put(Helpers.staticString("visible"), m_visible);
        if (m_createOnly)
        {
            item.put(Helpers.staticString("create_only"), true);
        }
        putString(item, Helpers.staticString("text"), m_text);
        putString(item, Helpers.staticString("brand"), m_brand);
        putLong(item, Helpers.staticString("premium_invite_id"), m_premiumInviteId);
    }

    /**
     * The invite as a request body: who is invited, plus the brand and text when set.
     */
    @Override
    public GPrimitive getMessage()
    {
        GPrimitive message = new Primitive(2);
        message.put(Helpers.staticString("type"), typeToString(m_type));
        putString(message, Helpers.staticString("subtype"), m_subtype);
        putString(message, Helpers.staticString("name"), m_name);
        putString(message, Helpers.staticString("address"), m_address);
        putString(message, Helpers.staticString("reference"), m_reference);
        putString(message, Helpers.staticString("brand"), m_brand);
        putString(message, Helpers.staticString("text"), m_text);
        return message;
    }

    //=========================================================================
    // GInvite
    //=========================================================================

    /**
     * The copy is a fresh invite to the same person: no code, url, state or views, and not
     * attached to a briroto.
     */
    @Override
    public GInvite clone()
    {
        InviteImpl invite = new InviteImpl(m_type, m_subtype, m_name, m_address);
        invite.m_reference = m_reference;
        invite.m_visible = m_visible;
        invite.m_createOnly = m_createOnly;
        invite.m_text = m_text;
        invite.m_brand = m_brand;
        invite.m_premiumInviteId = m_premiumInviteId;
        invite.m_requestTicket = m_requestTicket;
        return invite;
    }

    /**
     * Invites with codes are equal when the codes are. Otherwise type, subtype and address must
     * match.
     */
    @Override
    public boolean isEqual(GInvite other)
    {
        if (null == other)
        {
            return false;
        }
        if (!Helpers.isEmpty(m_code) && !Helpers.isEmpty(other.getCode()))
        {
            return m_code.equals(other.getCode());
        }
        return (m_type == other.getType()) &&
               Helpers.safeEquals(m_subtype, other.getSubtype()) &&
               Helpers.safeEquals(m_address, other.getAddress());
    }

    @Override
    public void applyBrand(String brand)
    {
        m_brand = brand;
    }

    @Override
    public String getBrand()
    {
        return m_brand;
    }

    /**
     * Marks the invite handed to the app for sending.
     */
    @Override
    public void initiateClientSideSend()
    {
        if (3 == m_state)
        {
            m_state = 1;
        }
    }

    /**
     * The app reports whether it sent the invite. A posted invite tells the server.
     */
    @Override
    public void completeClientSideSend(boolean success)
    {
        m_state = success ? 4 : 7;
        if ((null != m_briroto) && !Helpers.isEmpty(m_code))
        {
            m_briroto.getTicketProtocol().updateInvite(Helpers.wrapThis(this));
        }
    }

    @Override
    public int getType()
    {
        return m_type;
    }

    @Override
    public String getSubtype()
    {
        return m_subtype;
    }

    @Override
    public String getCode()
    {
        return m_code;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public String getAddress()
    {
        return m_address;
    }

    @Override
    public String getReference()
    {
        return m_reference;
    }

    @Override
    public int getState()
    {
        return m_state;
    }

    @Override
    public String getUrl()
    {
        return m_url;
    }

    @Override
    public long getCreatedTime()
    {
        return m_createdTime;
    }

    @Override
    public long getLastViewTime()
    {
        return m_lastViewTime;
    }

    @Override
    public int getViewers()
    {
        return m_viewers;
    }

    @Override
    public int getViewing()
    {
        return m_viewing;
    }

    @Override
    public boolean isVisible()
    {
        return m_visible;
    }

    @Override
    public boolean isCreateOnly()
    {
        return m_createOnly;
    }

    @Override
    public String getText()
    {
        return m_text;
    }

    @Override
    public ServerError getError()
    {
        return m_error;
    }

    @Override
    public GTicket getRequestTicket()
    {
        return m_requestTicket;
    }

    @Override
    public void setRequestTicket(GTicket ticket)
    {
        m_requestTicket = ticket;
    }

    @Override
    public void setReference(String reference)
    {
        m_reference = reference;
    }

    //=========================================================================
    // GInvitePrivate
    //=========================================================================

    @Override
    public GBrirotoPrivate getBriroto()
    {
        return m_briroto;
    }

    @Override
    public void setBriroto(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
    }

    /**
     * Takes what the server knows about the invite; who is invited stays as it is. An invite the
     * app is sending (1, 3) stays so while the server only knows it as created (2).
     */
    @Override
    public void merge(GBrirotoPrivate briroto, GInvitePrivate invite)
    {
        m_code = invite.getCode();
        if ((2 != invite.getState()) || ((1 != m_state) && (3 != m_state)))
        {
            m_state = invite.getState();
        }
        m_url = invite.getUrl();
        m_createdTime = invite.getCreatedTime();
        m_lastViewTime = invite.getLastViewTime();
        m_viewers = invite.getViewers();
        m_viewing = invite.getViewing();
        if (!Helpers.isEmpty(invite.getReference()))
        {
            m_reference = invite.getReference();
        }
    }

    @Override
    public long getPremiumInviteId()
    {
        return m_premiumInviteId;
    }

    public void setPremiumInviteId(long premiumInviteId)
    {
        m_premiumInviteId = premiumInviteId;
    }

    @Override
    public void setState(int state)
    {
        m_state = state;
    }

    @Override
    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    public void setAddress(String address)
    {
        m_address = address;
    }

    @Override
    public void setText(String text)
    {
        m_text = text;
    }

    @Override
    public void setError(ServerError error)
    {
        m_error = error;
    }

    public void setType(int type)
    {
        m_type = type;
    }

    public void setSubtype(String subtype)
    {
        m_subtype = subtype;
    }

    public void setVisible(boolean visible)
    {
        m_visible = visible;
    }

    //=========================================================================
    // Private
    //=========================================================================

    /**
     * Highest invite type number.
     */
    private static final int MAX_TYPE = 11;

    private static void putString(GPrimitive obj, String key, String value)
    {
        if (!Helpers.isEmpty(value))
        {
            obj.put(key, value);
        }
    }

    private static void putLong(GPrimitive obj, String key, long value)
    {
        if (0 != value)
        {
            obj.put(key, value);
        }
    }

    private int m_type;
    private String m_subtype;
    private String m_code;
    private String m_name;
    private String m_address;
    private String m_reference;
    private int m_state;
    private String m_url;
    private long m_createdTime;
    private long m_lastViewTime;
    private int m_viewers;
    private int m_viewing;
    private boolean m_visible;
    private boolean m_createOnly;
    private String m_text;
    private String m_brand;
    private long m_premiumInviteId;
    private ServerError m_error;
    private GTicket m_requestTicket;
    private GBrirotoPrivate m_briroto;
}
