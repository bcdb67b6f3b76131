package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * The cards of the account and the card types, while cards are enabled in the config. The card
 * list is fetched at start and when a push says the feed changed (CardSync), a card push syncs
 * that card's activity (CardSync2), and card types are fetched when a push asks for them and kept
 * in storage ("cards_v2": {"types":[cardType..]}). Changes are type 21 events on this manager
 * (card added 2, removed 4, synced 8, card types updated 32).
 */
class CardManager implements GCardManagerPrivate
{
    public CardManager()
    {
        _sink = new CommonSink(Helpers.staticString("CardManager"));
        _store = new FileStorageUnit();
        _cards = new GVector<GCardPrivate>();
        _cardTypes = new GHashtable<String, GCardTypePrivate>();
    }

    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _synced = false;
        _store.start(briroto, null, Helpers.staticString("cards_v2"));

        // Card types of the last run, until the server sends newer ones.
        GPrimitive data = _store.load();
        GPrimitive types = (null != data) ? data.get(Helpers.staticString("types")) : null;
        if (null != types)
        {
            new CardTypesRefresh(briroto).handleCardTypes(types);
        }

        if (((Config)briroto.getConfigPrivate()).areCardsEnabled())
        {
            new CardSync(briroto).start();
            if (null == types)
            {
                new CardTypesRefresh(briroto).start();
            }
        }
    }

    public void stop()
    {
        _store.stop();
        _cards.removeAllElements();
        _cardTypes.clear();
        _synced = false;
        _sink.removeAllListeners();
        _briroto = null;
    }

    //-----GCardManagerPrivate----------------------------------------------------------------------

    @Override
    public GCardPrivate findCardByCardId(String cardId)
    {
        if (Helpers.isEmpty(cardId))
        {
            return null;
        }
        for (int ii = 0, count = _cards.size(); ii < count; ++ii)
        {
            GCardPrivate card = _cards.elementAt(ii);
            if (cardId.equals(card.getId()))
            {
                return card;
            }
        }
        return null;
    }

    /**
     * Card types are known by id; an id seen for the first time gets a new, empty type.
     */
    @Override
    public GCardTypePrivate findCardTypeById(String cardTypeId)
    {
        String id = Helpers.safeStr(cardTypeId);
        GCardTypePrivate cardType = _cardTypes.get(id);
        if (null == cardType)
        {
            cardType = new CardTypeImpl();
            _cardTypes.put(id, cardType);
        }
        return cardType;
    }

    @Override
    public void addCard(GCardPrivate card)
    {
        if (_cards.contains(card))
        {
            return;
        }
        _cards.addElement(card);
        CardEventDispatcher.dispatch(_briroto, Helpers.<GEventSink>wrapThis(this), 21, 2, card);
    }

    @Override
    public void removeCard(GCardPrivate card)
    {
        if (!_cards.removeElement(card))
        {
            return;
        }
        CardEventDispatcher.dispatch(_briroto, Helpers.<GEventSink>wrapThis(this), 21, 4, card);
    }

    @Override
    public GArray<GCardPrivate> getCards()
    {
        return _cards;
    }

    /**
     * A push about one card ({"type":"n_card","body":{"card_id",..}}) syncs that card, its events
     * and the members, invites and objects they name; a card not known yet comes with the next
     * list.
     */
    @Override
    public void handleCardNotification(GPrimitive values)
    {
        GBrirotoPrivate briroto = _briroto;
        if (null == briroto)
        {
            return;
        }
        GPrimitive body = values.get(Helpers.staticString("body"));
        String cardId = (null != body) ? body.getString(Helpers.staticString("card_id")) : null;
        if (null != findCardByCardId(cardId))
        {
            new CardSync2(briroto, values).sync(CardSync2.FLAG_SYNC_ALL);
        }
        else
        {
            new CardSync(briroto).start();
        }
    }

    @Override
    public void handleCardsFeedNotification(GPrimitive values)
    {
        GBrirotoPrivate briroto = _briroto;
        if (null != briroto)
        {
            new CardSync(briroto).start();
        }
    }

    @Override
    public void handleCardTypesNotification()
    {
        GBrirotoPrivate briroto = _briroto;
        if (null != briroto)
        {
            new CardTypesRefresh(briroto).start();
        }
    }

    @Override
    public void saveCardTypes(GPrimitive cardTypes)
    {
        GPrimitive data = new Primitive(2);
        data.put(Helpers.staticString("types"), cardTypes);
        _store.save(data);
    }

    /**
     * Once the list is synced, the activity of every card is synced too.
     */
    @Override
    public void setSynced(boolean synced)
    {
        GBrirotoPrivate briroto = _briroto;
        boolean changed = (synced != _synced);
        _synced = synced;
        if (!synced || !changed || (null == briroto))
        {
            return;
        }
        int flags = briroto.getCardActivityLookbackEnabled() ? CardSync2.FLAG_LOOKBACK : 0;
        for (int ii = 0, count = _cards.size(); ii < count; ++ii)
        {
            new CardSync2(briroto, _cards.elementAt(ii)).sync(flags);
        }
        CardEventDispatcher.dispatch(briroto, Helpers.<GEventSink>wrapThis(this), 21, 8, null);
    }

    //-----GCardManager-----------------------------------------------------------------------------

    /**
     * Tells whether one of our active tickets belongs to a card we have.
     */
    @Override
    public boolean anyActiveTracked()
    {
        GBrirotoPrivate briroto = _briroto;
        if ((null == briroto) || (0 == _cards.size()))
        {
            return false;
        }
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        for (int ii = 0, count = tickets.length(); ii < count; ++ii)
        {
            GTicket ticket = tickets.at(ii);
            if (!ticket.isActive())
            {
                continue;
            }
            GPrimitive cardId = ticket.getProperty(0L, Helpers.staticString("card_id"));
            if ((null != cardId) && (null != findCardByCardId(cardId.getString())))
            {
                return true;
            }
        }
        return false;
    }

    //-----GEventSink-------------------------------------------------------------------------------

    @Override
    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        _sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return _sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        _sink.clearContext(key);
    }

    @Override
    public boolean hasContext(long key)
    {
        return _sink.hasContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    private GBrirotoPrivate                         _briroto;
    private CommonSink                              _sink;
    private FileStorageUnit                         _store;
    private GVector<GCardPrivate>                   _cards;
    private GHashtable<String, GCardTypePrivate>    _cardTypes;
    private boolean                                 _synced;
}
