/*
 * Builds the server request for one premium invite's branding: the constructor keeps the response
 * listener and the invite id, `url` writes the relative path for that id into the caller's
 * builder, and `methodType` reports a fixed method code.
 */
package com.briroto.android.lib;

///////////////////////////////////////////////////////////////////////////
// Class BrandingRequest
///////////////////////////////////////////////////////////////////////////
class BrandingRequest extends Request {
    ///////////////////////////////////////////////////////////////////////
    // Constructors and Finalizer
    ///////////////////////////////////////////////////////////////////////

    /**
     * Class constructor.
     */
    public BrandingRequest(ResponseListener listener, long premiumInviteId) {
        // Initialize members
        this.listener = listener;
        // The id is only read later, when `url` builds the path.
        mPremiumInviteId = premiumInviteId;
    }

    ///////////////////////////////////////////////////////////////////////
    // Functional Method Overrides
    ///////////////////////////////////////////////////////////////////////

    /**
     * @inheritDoc
     */
    @Override
    public boolean url(StringBuilder output) {

        // Build the URL
        output.append("premium/invites/viewer/");
        // The id is appended as a decimal number, so id 42 yields
        // "premium/invites/viewer/42/branding".
        output.append(mPremiumInviteId);
        output.append("/branding");
        return false;
    }

    /**
     * @inheritDoc
     */
    @Override
    public int methodType() {
        return (1);
    }

    ///////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////
    private long mPremiumInviteId;
}
