/*
 * Keeps a newest-first list of message texts, loaded from its file store on the first add and
 * written back in full after each add. start binds the store and stop unbinds it; both drop the
 * cached list so the next add reloads it. addMessage drops a matching entry, puts the text at the
 * front, trims the list to MAXIMUM and saves.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * The messages recently sent with tickets, newest first, kept in storage ("messages_v2":
 * {"msgs":[text..]}). Sending a message again moves it to the front.
 */
class MessagesManager implements GMessagesManager
{
    /**
     * At most this many messages are kept.
     */
    private static final int MAXIMUM = 32;

    public MessagesManager()
    {
        _store = new FileStorageUnit();
    }

    public void start(GBrirotoPrivate briroto)
    {
        _store.start(briroto, null, Helpers.staticString("messages_v2"));
        // Clearing the cache makes the next addMessage read the newly started store instead of
        // reusing a list from an earlier start.
        _messages = null;
    }

    public void stop()
    {
        _store.stop();
        _messages = null;
    }

    @Override
    public void addMessage(String message)
    {
        // Null or empty text is ignored, so it is neither stored nor moved to the front.
        if (Helpers.isEmpty(message))
        {
            return;
        }
        if (null == _messages)
        {
            load();
        }
        // With [b, a, c] stored, adding a gives [a, b, c].
        _messages.removeElement(message);
        _messages.insertElementAt(message, 0);
        // Trims the oldest entries from the end until 32 remain.
        while (_messages.size() > MAXIMUM)
        {
            _messages.removeElementAt(_messages.size() - 1);
        }
        save();
    }

    private void load()
    {
        // Starts empty, so if the store returns null or has no "msgs" the list is simply empty.
        _messages = new GVector<String>();
        GPrimitive data = _store.load();
        GPrimitive list = (null != data) ? data.get(Helpers.staticString("msgs")) : null;
        for (int ii = 0, count = (null != list) ? list.size() : 0; ii < count; ++ii)
        {
            String message = list.get(ii).getString();
            // Empty texts in the file are skipped rather than kept as blank entries.
            if (!Helpers.isEmpty(message))
            {
                _messages.addElement(message);
            }
        }
    }

    private void save()
    {
        GPrimitive list = new Primitive(1);
        // Written in list order, so the stored array also stays newest first.
        for (int ii = 0, count = _messages.size(); ii < count; ++ii)
        {
            list.put(_messages.elementAt(ii));
        }
        GPrimitive data = new Primitive(2);
        data.put(Helpers.staticString("msgs"), list);
        _store.save(data);
    }

    private FileStorageUnit     _store;
    private GVector<String>     _messages;
}
