/*
 * Confirms a pairing order by POSTing to account/pairing/<order ref>/confirm and reports the
 * outcome to the pairing manager. The private PairingResponseHandler fills the inherited body,
 * time, error and errorDetail fields from the JSON reply as the parser calls it. process reads
 * those fields afterwards. m_pendingResult and the inherited result point at the same handler;
 * both are set in the constructor and again in cancel.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class PairingConfirm
    extends BaseEndpoint
{
    public PairingConfirm(GPairingManagerPrivate pairing,
                          String orderRef)
    {
        m_pairing = pairing;
        m_orderRef = orderRef;
        m_pendingResult = new PairingResponseHandler();
        // result is the handler that BaseEndpoint gives to the parser, so both fields must be set
        // together.
        result = m_pendingResult;
    }

    @Override
    public void cancel()
    {
        // A fresh handler drops any partly parsed reply, so a retried request starts from empty
        // fields.
        m_pendingResult = new PairingResponseHandler();
        result = m_pendingResult;
    }

    @Override
    public int methodType()
    {
        return TYPE_POST;
    }

    @Override
    public boolean process()
    {
        // Success needs the literal body "ok". Any other value reports failure with error code 1,
        // the parsed error text and detail, and the order ref.
        if (m_pendingResult.body.equals("ok"))
        {
            m_pairing.pairingSucceeded(m_orderRef);
            return true;
        }
        else
        {
            m_pairing.pairingFailed(new ServerError(1, 
                                                    m_pendingResult.error, 
                                                    m_pendingResult.errorDetail, 
                                                    m_orderRef));
        }
        return false;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("account/pairing/");
        // The order ref is url-encoded because it forms a single path segment.
        url.append(Helpers.urlEncode(m_orderRef));
        url.append("/confirm");
        // No query string was opened, so further parameters start with '?'.
        return false;
    }

    //---------------------------------------------------------------------------------------------
    // Inner classes
    //---------------------------------------------------------------------------------------------

    private static class PairingResponseHandler extends JsonResponseHandler
    {
        //-----------------------------------------------------------------------------------------
        // Construction
        //-----------------------------------------------------------------------------------------

        public PairingResponseHandler()
        {
            timeValue = 0;
        }

        //-----------------------------------------------------------------------------------------
        // GJsonHandler
        //-----------------------------------------------------------------------------------------

        @Override
        public boolean endObject(int type)
        {
            // When an object of type 1 ends, the handler pops itself off the parser stack,
            // returning control to the handler below it.
            if (1 == type)
            {
                stack.popHandler();
            }
            return true;
        }

        @Override
        public boolean primitive(int type, GJsonPrimitive value)
        {
            // Values are matched by key, so only these four keys are kept and any other key is
            // ignored.
            if (key.equals("result"))
            {
                body = value.ownString(true);
            }
            else if (key.equals("time"))
            {
                time = value.getLong();
            }
            else if (key.equals("error"))
            {
                error = value.ownString(true);
            }
            else if (key.equals("error_detail"))
            {
                errorDetail = value.ownString(true);
            }
            return true;
        }

        //-----------------------------------------------------------------------------------------
        // Fields
        //-----------------------------------------------------------------------------------------

        public String resultValue;
        public String errorValue;
        public long   timeValue;
    }
    
    //---------------------------------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------------------------------

    private GPairingManagerPrivate  m_pairing;
    private PairingResponseHandler m_pendingResult;
    private String                 m_orderRef;
}
