package com.briroto.enroute.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GCardMessages;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GTask;

import java.util.Enumeration;

/* package */ class CardMessagesListener implements GEventListener
{
    /**
     * Registering with the card manager here means stop() must run to unregister; without a card
     * manager no card events arrive to resolve waiting tasks.
     */
    public CardMessagesListener(GEnRouteManagerPrivate enRouteManager)
    {
        // get package instances for later
        _taskManager = enRouteManager.getTaskManagerPrivate();
        _taskMap = new GHashtable<String,GTask>();
        _waitingTasks = new GHashtable<String,GTask>();

        // add ourselves for notifications about new card messages
        _cardManager = enRouteManager.getBriroto().getCardManager();
        if (null != _cardManager) {
            _cardManager.addListener(Helpers.wrapThis(this));
        }
    }

    public void addTask(GTask task)
    {
        Helpers.log(1, Helpers.staticString("CardMessagesListener.addTask"));

        // Tasks with existing messages are tracked by card id; a task without messages but with a
        // card id waits for a card event; a task with neither is not kept.
        GCardMessages messages = _taskManager.getCardMessagesForTask(task);
        if (null != messages) {
            messages.addListener(Helpers.wrapThis(this));
            // A second task with the same card id replaces the first in the map.
            _taskMap.put(messages.getCardId(), task);
        } else if (null != task.getCardId()) {
            _waitingTasks.put(task.getCardId(), task);
        }
    }

    public void stop()
    {
        // iterate through the list of messages and stop listening
        Enumeration<String> enumeration = _taskMap.keys();
        // Messages are looked up again through the task manager rather than being held here.
        while (enumeration.hasMoreElements()) {
            // get the current message
            String cardId = enumeration.nextElement();
            GTask task = _taskMap.get(cardId);

            // get the messages object and remove ourselves as a listener
            GCardMessages messages = _taskManager.getCardMessagesForTask(task);
            if (null != messages) {
                messages.removeListener(Helpers.wrapThis(this));
            }
        }

        // clear the task map
        _taskMap.clear();
        _taskMap = null;

        // remove ourselves as a card listener
        if (null != _cardManager) {
            _cardManager.removeListener(Helpers.wrapThis(this));
        }

        _waitingTasks.clear();
        _waitingTasks = null;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object data)
    {
        if (29 == type) {
            Helpers.log(1, Helpers.staticString("CardMessagesListener.eventsOccurred card_messages event received"));

            String cardId;
            // Mask 0x10e is checked before the status mask 0x60, so a code with bits from both
            // takes only this branch.
            if (0 != (code & 0x10e)) {
                if (null != data) {
                    if (data instanceof GCardMessages) {
                        // get the card and figure out if we have a matching task
                        GCardMessages messages = (GCardMessages) data;
                        cardId = messages.getCardId();
                        GTask task = _taskMap.get(cardId);
                        if (null != task) {
                            Helpers.log(1, Helpers.staticString("CardMessagesListener.eventsOccurred spreading task"));
                            _taskManager.spreadTaskCardMessagesChanged(task);
                        }
                    }
                }
            } else if (0 != (code & 0x60)) {
                // For status events data is a list holding message id, status and card id, in that
                // order.
                GPrimitive list = (GPrimitive) data;
                GPrimitive messageIdArray = list.get(0);
                GPrimitive statusArray = list.get(1);
                cardId = list.get(2).getString();

                GTask task = _taskMap.get(cardId);
                if (null != task) {
                    Helpers.log(1, Helpers.staticString("CardMessagesListener.eventsOccurred spreading status for task"));
                    _taskManager.spreadTaskCardMessageStatusEvent(messageIdArray.getString(), statusArray.getString());
                }
            }
        } else if (21 == type) {
            if (0 != (code & 2)) {
                // check if this is a card for a task we're already listening for but hadn't found yet
                GCard card = (GCard)data;
                GTask task = _waitingTasks.get(card.getId());
                if (null != task) {
                    addTask(task);
                    // Removal follows addTask, so a waiting task is retried on one matching card
                    // event only.
                    _waitingTasks.remove(card.getId());
                }
            }
        }
    }

    // map of tasks (keyed by card id)
    private GHashtable<String, GTask> _taskMap;

    // list of tasks that we don't yet have messages for (keyed by card id)
    private GHashtable<String, GTask> _waitingTasks;

    // static references to global instances
    private GTaskManagerPrivate _taskManager;
    private GCardManager _cardManager;
}
