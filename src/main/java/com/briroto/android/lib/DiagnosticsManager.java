package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.BrirotoThreadPool;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Collects diagnostic events (location, network and ticket states, arrivals, crashes) and, while
 * the config allows diagnostic data, uploads them with tickets/append_diagnostics. Each event is
 * a data row {"t","pid":0,"n":category,"v":{...}}. Ticket events go to their ticket; the others
 * go to every active ticket. Events are sent in groups of 16, when the application leaves the
 * foreground, and at stop. While remote logging is on, log lines wait among them as "log" rows.
 */
class DiagnosticsManager implements GDiagnosticsManager, ServerPostCallback
{
    public DiagnosticsManager()
    {
        _pending = new GHashtable<String, GPrimitive>();
    }

    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        Debug.setRemote(this);
        CrashReporter.install();
        CrashReporter.attach(Helpers.<GDiagnosticsManager>wrapThis(this));
    }

    /**
     * Runs before the server post stops. The job queue stops with the SDK, so the rows still
     * waiting go as one last batch on the shared pool, with the server post's token; nothing waits
     * for its answer.
     */
    public void stop()
    {
        GVector<GApiEndpoint> endpoints = new GVector<GApiEndpoint>();
        Enumeration<String> keys = _pending.keys();
        while (keys.hasMoreElements())
        {
            String ids = keys.nextElement();
            GPrimitive rows = take(ids);
            if (null != rows)
            {
                endpoints.addElement(new DiagnosticsEndpoint(_briroto, ids, rows));
            }
        }
        if (0 != endpoints.size())
        {
            final SendJob job = new SendJob(_briroto, new BatchRequest(_briroto, this, endpoints));
            BrirotoThreadPool.instance().submit(new Runnable()
            {
                @Override
                public void run()
                {
                    job.onProcess();
                }
            });
        }
        Debug.setRemote(null);
        CrashReporter.detach(Helpers.<GDiagnosticsManager>wrapThis(this));
        _briroto = null;
    }

    public void setActive(boolean active)
    {
        if (!active)
        {
            flush();
        }
    }

    //-----GDiagnosticsManager----------------------------------------------------------------------

    @Override
    public void logEvent(String event)
    {
        GPrimitive value = new Primitive(2);
        value.put(Helpers.staticString("type"), event);
        add(null, Helpers.staticString("app"), value);

        // A crash may be the last thing this process does.
        flush();
    }

    @Override
    public void logEvent(String category, String type, String value)
    {
        GPrimitive data = new Primitive(2);
        data.put(Helpers.staticString("type"), type);
        data.put(Helpers.staticString("value"), value);
        add(null, category, data);
    }

    @Override
    public void logEvent(GTicket ticket, String category, String type, String value)
    {
        GPrimitive data = new Primitive(2);
        data.put(Helpers.staticString("type"), type);
        data.put(Helpers.staticString("value"), value);
        add(ticket, category, data);
    }

    @Override
    public void logEvent(GTicket ticket, String category, String source, String event, long code)
    {
        GPrimitive data = new Primitive(2);
        data.put(Helpers.staticString("source"), source);
        data.put(Helpers.staticString("type"), event);
        data.put(Helpers.staticString("code"), code);
        add(ticket, category, data);
    }

    /**
     * Keeps a log line until the next upload while remote logging is on. It logs nothing and starts
     * no upload itself, so the lines logged while uploading cannot start one upload after another.
     */
    void logLine(int level, String line)
    {
        GBrirotoPrivate briroto = _briroto;
        if ((null == briroto) || !((Config)briroto.getConfigPrivate()).isRemoteLoggingEnabled())
        {
            return;
        }
        GPrimitive value = new Primitive(2);
        value.put(Helpers.staticString("level"), level);
        value.put(Helpers.staticString("line"), line);
        keep(briroto, Helpers.emptyString(), Helpers.staticString("log"), value);
    }

    //-----ServerPostCallback: the last batch, sent at stop--------------------------------------------

    @Override
    public void onBatchFinished(BatchRequest request)
    {
    }

    @Override
    public void onBatchMerged(BatchRequest request)
    {
    }

    @Override
    public void onAccessTokenRejected(String token)
    {
    }

    //-----Internal---------------------------------------------------------------------------------

    private void add(GTicket ticket, String category, GPrimitive value)
    {
        Debug.log(2, Helpers.staticString("[Diagnostics] ") + Helpers.safeStr(category) + Helpers.staticString(" ") + value.getString(Helpers.staticString("type")));
        GBrirotoPrivate briroto = _briroto;
        if ((null == briroto) || !((Config)briroto.getConfigPrivate()).isDiagnosticDataEnabled())
        {
            return;
        }

        // Events of a ticket not yet known to the server cannot be attached to it.
        String ids = Helpers.emptyString();
        if (null != ticket)
        {
            if (Helpers.isEmpty(ticket.getId()))
            {
                return;
            }
            ids = ticket.getId();
        }

        GPrimitive rows = keep(briroto, ids, category, value);
        if (rows.size() >= 16)
        {
            // Taken out under the lock, so no row is added to a list already sent.
            synchronized (this)
            {
                if (!_pending.remove(ids, rows))
                {
                    return;
                }
            }
            send(ids, rows);
        }
    }

    /**
     * Adds a row to those waiting for the ticket ids and answers them.
     */
    private synchronized GPrimitive keep(GBrirotoPrivate briroto, String ids, String category, GPrimitive value)
    {
        GPrimitive row = new Primitive(2);
        row.put(Helpers.staticString("t"), briroto.getTime());
        row.put(Helpers.staticString("pid"), 0L);
        row.put(Helpers.staticString("n"), category);
        row.put(Helpers.staticString("v"), value);

        GPrimitive rows = _pending.get(ids);
        if (null == rows)
        {
            rows = new Primitive(1);
            _pending.put(ids, rows);
        }
        rows.put(row);
        return rows;
    }

    private void flush()
    {
        if ((null == _briroto) || !_briroto.isStarted())
        {
            return;
        }
        Enumeration<String> keys = _pending.keys();
        while (keys.hasMoreElements())
        {
            String ids = keys.nextElement();
            GPrimitive rows = take(ids);
            if (null != rows)
            {
                send(ids, rows);
            }
        }
    }

    /**
     * Takes the rows waiting for the ticket ids out under the lock that keep() holds, so no row is
     * added to a list already taken.
     */
    private synchronized GPrimitive take(String ids)
    {
        return _pending.remove(ids);
    }

    private void send(String ids, GPrimitive rows)
    {
        GBrirotoPrivate briroto = _briroto;
        briroto.getServerPost().invokeEndpoint(new DiagnosticsEndpoint(briroto, ids, rows), false);
    }

    private GBrirotoPrivate                     _briroto;

    /**
     * Rows waiting to be sent, by ticket id ("" for every active ticket).
     */
    private GHashtable<String, GPrimitive>      _pending;
}
