/*
 * Relays pairing requests and their results: claimPairingCode hands a PairingConfirm request to
 * the server post of the instance given to start(), and the four result callbacks turn outcomes
 * into events of type 17 that the shared CommonSink passes to registered listeners. Listener and
 * context bookkeeping is forwarded to that sink unchanged. start() must come before any claim, and
 * stop() calls removeAllListeners on the sink and drops the instance, after which claims return
 * false.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

public class PairingManager implements GPairingManagerPrivate
{
    /**
     * Set by start() and cleared by stop(); while it is null no claim can be sent.
     */
    private GBrirotoPrivate briroto;
    private CommonSink sink = new CommonSink(Helpers.staticString("PairingManager"));

    @Override
    public boolean addListener(GEventListener listener)
    {
        return sink.addListener(listener);
    }

    @Override
    public void associateContext(long contextId, Object context)
    {
        sink.associateContext(contextId, context);
    }

    @Override
    public boolean claimPairingCode(String pairingCode)
    {
        // Refuses the claim before start(), after stop(), or while the instance reports it is not
        // started.
        if (null == briroto || !(briroto.isStarted())) {
            return false;
        }

        GServerPost post = briroto.getServerPost();
        PairingConfirm confirm = new PairingConfirm(Helpers.wrapThis(this), pairingCode);
        post.invokeEndpoint(confirm, true);
        // True only means the request was handed off; the outcome arrives later through the
        // callbacks of this object, which PairingConfirm was given.
        return true;
    }

    @Override
    public void clearContext(long contextId)
    {
        sink.clearContext(contextId);
    }

    @Override
    public void deriveContext(GEventSink derived)
    {
        sink.deriveContext(derived);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object object)
    {
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, object);
    }

    @Override
    public void getCodeFailed(GServerError error)
    {
        // The four result callbacks differ only in the code (1, 2, 4 or 8) and the payload, an
        // error or a code string; after stop() they pass a null instance.
        eventsOccurred(briroto, 17, 8, error);
    }

    @Override
    public void getCodeSucceeded(String code)
    {
        eventsOccurred(briroto, 17, 4, code);
    }

    @Override
    public Object getContext(long contextId)
    {
        return sink.getContext(contextId);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    @Override
    public boolean hasContext(long contextId)
    {
        return sink.hasContext(contextId);
    }

    @Override
    public void pairingFailed(GServerError error)
    {
       eventsOccurred(briroto, 17, 2, error);
    }

    @Override
    public void pairingSucceeded(String code)
    {
        eventsOccurred(briroto, 17, 1, code);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        this.briroto = briroto;
    }

    @Override
    public void stop()
    {
        sink.removeAllListeners();
        briroto = null;
    }
}
