package com.briroto.android.lib;

import com.briroto.android.api.GServerError;

/**
 * An error reported by the server: a kind (1 general, 2 invalid argument), the server's error code
 * and detail text, and optionally the object it concerns.
 */
class ServerError implements GServerError
{
    public ServerError(int type, String code, String detail)
    {
        m_type = type;
        m_code = code;
        m_detail = detail;
    }

    public ServerError(int type, String code, String detail, Object subject)
    {
        m_type = type;
        m_code = code;
        m_detail = detail;
        m_subject = subject;
    }

    private int m_type;
    private String m_code;
    private String m_detail;
    private Object m_subject;
}
