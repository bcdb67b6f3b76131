package com.briroto.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;

/**
 * An app without the EnRoute layer must get the user's consent before the SDK makes an account; the consent
 * goes to the server with the first login and follows later changes.
 */
public class ConsentTest extends CoreSdkTest
{
    /** The logging consent that a revoke leaves is the process's; the tests after this one start without one. */
    @After
    public void forgetLoggingConsent()
    {
        Debug.updateLoggingConsent(BrirotoConstants.USER_CONSENT_NONE());
    }

    private JsonObject serverUser()
    {
        return server.state.users.get(briroto.getUserManager().getSelf().getId());
    }

    @Test
    public void consentIsAskedThenGrantedAndSentWithTheFirstLogin() throws Exception
    {
        create();
        GConsentManagerPrivate consent = briroto.getConsentManager();
        listen(consent);
        listen(briroto);
        briroto.start();
        await("28/1");
        idle(0.5);
        // without consent no account is made
        assertEquals(1, briroto.getServerPost().getAuthState());
        assertFalse(consent.hasConsent());

        consent.grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        await("28/2");
        assertTrue(consent.hasConsent());
        JsonObject stored = serverUser().getAsJsonObject("$consent");
        assertEquals("yes", stored.get("consent").getAsString());
        assertEquals("subject", stored.get("type").getAsString());

        consent.revokeConsent(0);
        await("28/8");
        assertEquals("no", serverUser().getAsJsonObject("$consent").get("consent").getAsString());
        assertFalse(consent.hasConsent());
    }

    @Test
    public void consentRevokedBeforeTheNextLoginOutweighsTheServersCopy() throws Exception
    {
        create();
        listen(briroto.getConsentManager());
        briroto.start();
        await("28/1");
        briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        await("28/2");
        briroto.stop();
        idle(0.1);

        // the next start revokes as it begins, before its login
        create();
        GConsentManagerPrivate consent = briroto.getConsentManager();
        listen(consent);
        briroto.addListener(new GEventListener()
        {
            @Override
            public void eventsOccurred(GBriroto source, int type, int code, Object extra)
            {
                if ((1 == type) && (0 != (0x40 & code)))
                {
                    consent.revokeConsent(0);
                }
            }
        });
        briroto.start();
        await("28/8");
        idle(0.5);
        assertEquals("no", serverUser().getAsJsonObject("$consent").get("consent").getAsString());
        assertEquals("no", consent.getConsentState());
    }

    @Test
    public void exemptionBadGrantsAndServerSync() throws Exception
    {
        startLoggedIn();
        GConsentManagerPrivate consent = briroto.getConsentManager();
        listen(consent);
        // an exempt manager counts as consenting and never asks the server
        assertEquals("exempt", consent.getConsentState());
        assertTrue(consent.hasConsent());
        consent.syncWithServer();
        idle(1);
        assertFalse(seen("28/32"));

        consent.exemptFromConsent(false);
        assertEquals("none", consent.getConsentState());
        // an unknown consent type or a negative partner records nothing
        consent.grantConsent("bogus", 0);
        consent.grantConsent(BrirotoConstants.CONSENT_TYPE_GUARDIAN(), -1);
        assertEquals("none", consent.getConsentState());

        // the server holds consent given on another device: a sync takes it over
        JsonObject given = new JsonObject();
        given.addProperty("id", "c1");
        given.addProperty("consent", "yes");
        given.addProperty("type", "guardian");
        given.addProperty("partner_id", 7);
        serverUser().add("$consent", given);
        consent.syncWithServer();
        await("28/32");
        assertEquals("yes", consent.getConsentState());
        assertEquals("guardian", consent.getProperties().getString("type"));
        assertEquals(7, consent.getProperties().getLong("partner_id"));
    }
}
