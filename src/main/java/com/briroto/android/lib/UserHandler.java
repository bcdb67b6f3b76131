package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

/**
 * Fills one UserImpl and the group id from a JSON object. It removes itself from the handler stack
 * when the object at endLevel closes.
 */
class UserHandler extends JsonHandlerBasic
{
    public UserHandler(GJsonHandlerStack handlerStack, int endLevel)
    {
        _handlerStack = handlerStack;
        _endLevel = endLevel;

        user = new UserImpl();
    }

    /**
     * The key is not cleared here; currentPair keeps the last key until the next startPair.
     */
    @Override
    public boolean endPair(int context)
    {
        // Done
        return true;
    }

    @Override
    public boolean primitive(int context, GJsonPrimitive primitive)
    {
        int c = context;
        if (c != 2) {
            // User fields are read at context 3 and the group id at context 2; other keys and
            // levels are ignored. The avatar cast throws ClassCastException if the user's avatar
            // is not a GImagePrivate.
            if (c == 3) {
                // Process value pairs for this user
                if (currentPair.equals("id")) {
                    user.setId(primitive.ownString(true));
                } else if (currentPair.equals("name")) {
                    user.setNicknameCore(primitive.ownString(false));
                } else if (currentPair.equals("avatar")) {
                    ((GImagePrivate) user.getAvatar()).setUrl(primitive.ownString(false));
                }
            }
        }
        else if (currentPair.equals("group")) {
            // Remember the group id
            groupId = primitive.ownString(true);
        }

        // Done
        return true;
    }

    @Override
    public boolean startPair(int context, String key)
    {
        // Remember which pair we're processing
        currentPair = key;

        // Done
        return true;
    }

    /**
     * Nested objects closing at any other level leave this handler in place.
     */
    @Override
    public boolean endObject(int context)
    {
        // If this is object that kicked us off, stop parsing
        if (context == _endLevel) {
            _handlerStack.popHandler();
        }

        // Done
        return true;
    }

    /** GID of group this user belongs to */
    public String groupId;

    /** GUser object being filled */
    public GUserPrivate user;

    /** Current known JSON object pair we are processing */
    private String currentPair;

    /** JSON handler stack for faster path switching */
    private GJsonHandlerStack _handlerStack;

    /** JSON level that determines when we are done parsing this result */
    private int _endLevel;
}
