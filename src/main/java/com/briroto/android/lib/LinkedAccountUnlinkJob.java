/*
 * POSTs to users/self/linked_accounts/<type>/unlink for one linked account and reports the outcome
 * to the linked accounts manager. The reply is read from a ServerResponse that is also exposed as
 * result. process() builds a new LinkedAccount of the same type, in state 5 on 'ok' or in state 6
 * with a ServerError otherwise, and passes both old and new accounts to the manager.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class LinkedAccountUnlinkJob extends BaseEndpoint
{
    /**
     * Standard constructor.
     */
    public LinkedAccountUnlinkJob(GBrirotoPrivate briroto, GLinkedAccountPrivate acc)
    {
        _briroto = briroto;
        _linkedAccount = acc;
        // The type is read once here, so url() uses the value from construction.
        _accountType = _linkedAccount.getType();
        _response = new ServerResponse();
        result = _response;
    }

    //
    // BaseEndpoint
    //

    @Override
    public void cancel()
    {
        // Cancel replaces the response with a fresh one and points result at it again, so the two
        // stay the same object.
        _response = new ServerResponse();
        result = _response;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean process()
    {
        GLinkedAccountsManagerPrivate manager = _briroto.getLinkedAccountsManager();
        GLinkedAccountPrivate linkedAccount = new LinkedAccount(_linkedAccount.getType());
        boolean success = _response.status.equals("ok");
        if (success)
        {
            linkedAccount.setState(5);
            manager.unlinkComplete(_linkedAccount, linkedAccount);
        }
        else
        {
            linkedAccount.setState(6);
            // Error code invalid_argument maps to ServerError kind 2; every other code maps to
            // kind 1.
            if (_response.errorCode.equals("invalid_argument"))
            {
                linkedAccount.setError(new ServerError(2, _response.errorCode, _response.errorMessage));
            }
            else
            {
                linkedAccount.setError(new ServerError(1, _response.errorCode, _response.errorMessage));
            }
            manager.unlinkFailed(_linkedAccount, linkedAccount);
        }
        return success;
    }

    @Override
    public boolean url(StringBuilder out)
    {
        // The account type is URL-encoded so it stays a single path segment.
        out.append("users/self/linked_accounts/").append(Helpers.urlEncode(_accountType));
        out.append("/unlink");
        return false;
    }


    //
    // Private Members
    //

    private GBrirotoPrivate             _briroto;
    private GLinkedAccountPrivate       _linkedAccount;
    private String                      _accountType;
    protected ServerResponse            _response;
}
