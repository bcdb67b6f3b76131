/*
 * Forwards three notification broadcasts to the BrirotoNotificationsManager singleton's
 * notifyListeners as an id string plus a kind label. Card messages prefer a message id over a
 * pickup id, and chat messages pass the room id. User-visible broadcasts prefer a pickup id, then
 * a nonzero task id, and otherwise pass null for both.
 */
package com.briroto.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BrirotoNotificationsReceiver extends BroadcastReceiver 
{
    public static final String CARD_MESSAGE_ACTION = "com.briroto.android.CARD_MESSAGE";
    public static final String CHAT_MESSAGE_ACTION = "com.briroto.android.CHAT_MESSAGE";

    public static final String USER_VISIBLE_ACTION = "com.briroto.android.USER_VISIBLE";


	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		Bundle extras = intent.getExtras();

        if(CARD_MESSAGE_ACTION.equals(action))
        {
            String messageId	= null;
            String pickupId		= null;

            if(extras != null)
            {
                messageId	= extras.getString("MESSAGE_ID", null);
                pickupId	= extras.getString("PICKUP_ID", null);
            }

            // When both ids are present only the message id is forwarded; with neither, listeners
            // are not notified at all.
            if(messageId != null)
            {
                BrirotoNotificationsManager.instance().notifyListeners(context, messageId, "message");
            }
            else if(pickupId != null)
            {
                BrirotoNotificationsManager.instance().notifyListeners(context, pickupId, "pickup");
            }
        }
        else if(CHAT_MESSAGE_ACTION.equals(action))
        {
        	// Unlike card messages, a chat broadcast notifies listeners even when extras or
        	// ROOM_ID are missing, passing a null room id.
        	String roomId = extras != null ? extras.getString("ROOM_ID", null) : null;

        	BrirotoNotificationsManager.instance().notifyListeners(context, roomId, "chat");
        }
        else if(USER_VISIBLE_ACTION.equals(action))
        {
            // By default no specific pickup or task is given
            if(extras != null)
            {
                String pickupId		= extras.getString("PICKUP_ID", null);

                if(pickupId != null)
                {
                    BrirotoNotificationsManager.instance().notifyListeners(context, pickupId, "pickup");
                    return;
                }

                // A default of zero stands for an absent TASK_ID; for example, TASK_ID 42 is
                // forwarded as the string "42" with kind task.
                long taskId	= extras.getLong("TASK_ID", 0);

                if(0 != taskId)
                {
                    BrirotoNotificationsManager.instance().notifyListeners(context, String.valueOf(taskId), "task");
                    return;
                }
            }
            // Reached when extras are missing or carry neither a pickup id nor a nonzero task id.
            BrirotoNotificationsManager.instance().notifyListeners(context, null, null);
        }
	}
}
