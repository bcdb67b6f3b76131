/*
 * Builds a task from a server JSON record and keeps it current by merging in newer copies of the
 * same task. The constructor parses identity, timing, destination, recipients, metadata, tags,
 * images, chat channel and an optional embedded operation, and derives the numeric state from
 * which timestamps are present. merge then overwrites most fields from another GTask while reusing
 * this object's vectors and operation. The setters let package code adjust state, phase,
 * operation, arrival time and lists directly.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

class Task implements GTaskPrivate
{
    public Task(GPrimitive json)
    {
        _id = json.getLong(H.str("_id"));
        _description = json.getString(H.str("description"));
        _agentId = json.getLong(H.str("agent_id"));

        // -1 marks the start, arrival and completion times as absent; each is overwritten only if
        // its key exists.
        _startTime = -1;
        if (json.hasKey(H.str("start_time")))
        {
            _startTime = json.getLong(H.str("start_time"));
            // State begins at the field default 1 and later checks raise it, with the later ones
            // winning: start_time or an operation gives 3, and completed_time gives 5. A record
            // with both start_time and completed_time therefore ends at 5, and one with none of
            // the three keeps 1, which TaskMetadataUpdateCall uses to choose between its /update
            // and /update_started URLs.
            _state = 3;
        }

        GPrimitive operationData = json.get(H.str("operation"));
        if (operationData != null)
        {
            _state = 3;
            // TaskAndOperationList also parses this same nested object on its own, so the task's
            // operation and the list's operation are distinct Operation instances.
            _operation = new Operation(operationData);
        }

        _arrivedTime = -1;
        if (json.hasKey(H.str("arrived_time")))
        {
            _arrivedTime = json.getLong(H.str("arrived_time"));
        }

        _completedTime = -1;
        if (json.hasKey(H.str("completed_time")))
        {
            _completedTime = json.getLong(H.str("completed_time"));
            _state = 5;
        }

        _dueTime = json.getLong(H.str("due_time"));

        GPrimitive placeData = json.get(H.str("destination"));
        // The destination place is built only if a destination object is present; otherwise the
        // ticket is created with a null place.
        _ticket = BrirotoFactory.createTicket(3600000L, null,
                (placeData != null) ? BrirotoFactory.createPlace(placeData.getDouble(H.str("lat")), placeData.getDouble(H.str("lng")), placeData.getString(H.str("name"))) : null);

        GPrimitive recipientsData = json.get(H.str("recipients"));
        if (recipientsData != null)
        {
            for (GPrimitive recipient : recipientsData.getArray())
            {
                // Each recipient contributes only its address, and a null invite from the factory
                // is skipped rather than added.
                GInvite invite = BrirotoFactory.createInvite(0, null, recipient.getString(H.str("address")));
                if (invite != null)
                {
                    _ticket.addInvite(invite);
                }
            }
        }

        // The three lists are always created, even when the key is absent, so a freshly parsed
        // task returns empty vectors rather than null.
        _metadata = new GVector<>();
        GPrimitive metadataData = json.get(H.str("metadata"));
        if (metadataData != null)
        {
            for (GPrimitive element : metadataData.getArray())
            {
                _metadata.addElement(element);
            }
        }

        _tags = new GVector<>();
        GPrimitive tagsData = json.get(H.str("tags"));
        if (tagsData != null)
        {
            for (GPrimitive tag : tagsData.getArray())
            {
                _tags.addElement(tag);
            }
        }

        _confirmationImages = new GVector<>();
        GPrimitive confirmationImagesData = json.get(H.str("images"));
        if (confirmationImagesData != null)
        {
            for (GPrimitive image : confirmationImagesData.getArray())
            {
                _confirmationImages.addElement(image);
            }
        }

        // Phase is never read from the JSON; it starts as the unknown marker and is filled later
        // by setPhase or merge.
        _phase = EnRouteConstants.PHASE_PROPERTY_UNKNOWN();
        _foreignId = json.getString(H.str("foreign_id"));

        _cardId = json.getString(H.str("card_id"));

        long chatChannel = -1;
        if (json.hasKey(H.str("chat_channel")))
        {
            chatChannel = json.getLong(H.str("chat_channel"));
        }
        // Absent and negative channels both give a null room id; a channel of 42 becomes "42", the
        // string TaskChatMessagesListener compares against chat room ids.
        if (chatChannel >= 0)
        {
            _chatRoomId = Helpers.toString(chatChannel);
        }
        else
        {
            _chatRoomId = null;
        }
    }

    /**
     * Merge state from an updated task into this one.
     *
     * @param src task with updated state
     */
    @Override
    public void merge(GTask src)
    {
        // State is copied as-is from the source, not rederived from its timestamps.
        _state = src.getState();

        // The id is not copied, so this object keeps its own.
        _description = src.getDescription();
        _agentId = src.getAgentId();
        _dueTime = src.getDueTime();
        _arrivedTime = src.getArrivedTime();
        _completedTime = src.getCompletedTime();

        // The vectors are cleared and refilled instead of replaced, so callers already holding a
        // vector from getMetadata, getTags or getConfirmationImages see the new contents.
        _metadata.removeAllElements();
        _tags.removeAllElements();
        _confirmationImages.removeAllElements();

        for (GPrimitive entry : src.getMetadata())
        {
            _metadata.addElement(entry);
        }
        for (GPrimitive tag : src.getTags())
        {
            _tags.addElement(tag);
        }
        for (GPrimitive confirmationImage : src.getConfirmationImages())
        {
            _confirmationImages.addElement(confirmationImage);
        }

        // A source with no operation leaves the current one in place. Otherwise an empty Operation
        // is created only if none exists, and the source is merged into it, so an existing
        // operation object stays the same for anyone referencing it.
        if (src.getOperation() != null)
        {
            if (_operation == null)
            {
                _operation = new Operation();
            }
            ((GOperationPrivate)_operation).merge(src.getOperation());
        }

        // Unlike the operation, the ticket is replaced by the source's ticket object.
        _ticket = src.getTicket();

        String phase = src.getPhase();
        // A null or unknown source phase is ignored. A freshly parsed task always has the unknown
        // phase, so merging it does not erase a phase set locally.
        if (phase != null && !phase.equals(EnRouteConstants.PHASE_PROPERTY_UNKNOWN()))
        {
            _phase = src.getPhase();
        }

        _foreignId = src.getForeignId();

        _cardId = src.getCardId();

        _chatRoomId = src.getChatRoomId();
    }

    @Override
    public int getState()
    {
        return _state;
    }

    @Override
    public long getId()
    {
        return _id;
    }

    @Override
    public long getAgentId()
    {
        return _agentId;
    }

    @Override
    public GOperation getOperation()
    {
        return _operation;
    }

    @Override
    public String getDescription()
    {
        return _description;
    }

    @Override
    public long getDueTime()
    {
        return _dueTime;
    }

    @Override
    public long getArrivedTime()
    {
        return _arrivedTime;
    }

    @Override
    public long getCompletedTime()
    {
        return _completedTime;
    }

    @Override
    public GTicket getTicket()
    {
        return _ticket;
    }

    @Override
    public String getPhase()
    {
        return _phase;
    }

    @Override
    public String getForeignId()
    {
        return _foreignId;
    }

    @Override
    public GArray<GPrimitive> getMetadata()
    {
        return _metadata;
    }

    @Override
    public GArray<GPrimitive> getTags()
    {
        return _tags;
    }

    @Override
    public GArray<GPrimitive> getConfirmationImages()
    {
        return _confirmationImages;
    }

    @Override
    public String getCardId()
    {
        return _cardId;
    }

    /*******************************************************************************
     * Private APIs
     ******************************************************************************/
    @Override
    public void setMetadata(GVector<GPrimitive> metadata)
    {
        // Replaces the vector object itself, unlike merge, so references obtained earlier from
        // getMetadata keep the old list.
        _metadata = metadata;
    }

    @Override
    public void setConfirmationImages(GVector<GPrimitive> confirmationImages)
    {
        _confirmationImages = confirmationImages;
    }

    @Override
    public void setState(int state)
    {
        _state = state;
    }

    @Override
    public void setOperation(GOperation operation)
    {
        _operation = operation;
    }

    @Override
    public void setPhase(String phase)
    {
        _phase = phase;
    }

    @Override
    public void setArrivedTime(long arrivedTime)
    {
        _arrivedTime = arrivedTime;
    }

    @Override
    public String getChatRoomId()
    {
        return _chatRoomId;
    }

    /*******************************************************************************
     * Private state
     ******************************************************************************/
    private int _state = 1;
    private long _id;
    private long _agentId;
    private GOperation _operation;
    private String _description;
    private long _dueTime;
    private long _arrivedTime;
    private long _completedTime;
    private GTicket _ticket;
    private String _phase;
    private String _foreignId;
    private GVector<GPrimitive> _metadata;
    private GVector<GPrimitive> _tags;
    private GVector<GPrimitive> _confirmationImages;
    private String _cardId;
    private long _startTime;
    private String _chatRoomId;
}
