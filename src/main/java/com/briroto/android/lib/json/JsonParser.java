/*
 * Parses JSON text in a single pass and reports it as events to a stack of handlers. parse copies
 * the text into a buffer shared by the tokenizer and one reused GJsonPrimitive. parseValue then
 * recurses through parseObject and parseArray, passing start/end, pair and primitive callbacks to
 * the current handler along with the nesting depth. A handler can push another handler for a
 * subtree, with depth restored on pop, and can keep state on the data stack. Any callback
 * returning false aborts through ParseCancelled, which parse reports as success.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

public class JsonParser implements GJsonParser {

    private GVector<GJsonHandler> handlers = new GVector<GJsonHandler>(4);

    /**
     * These run parallel to handlers: one holds the depth when each handler was pushed, the other
     * the depth it was given to start from; popHandler uses both to restore depth.
     */
    private GVector<Long> handlerStartDepths = new GVector<Long>(4);
    private GVector<Long> handlerEndDepths = new GVector<Long>(4);
    private GJsonHandler currentHandler;
    /**
     * Raised before the startObject/startArray callbacks and lowered after the matching end
     * callbacks.
     */
    private int depth = 0;
    private GVector<GCommon> dataStack = new GVector<GCommon>(4);
    private JsonTokener tokenizer;
    private JsonToken currentToken;
    private GJsonPrimitive primitive;

    public JsonParser() {
        tokenizer = new JsonTokener();
        // currentToken is fetched once and never reassigned; every type check below reads it right
        // after a readToken call.
        currentToken = tokenizer.getToken();
        primitive = new GJsonPrimitive();
    }

    public boolean parse(String json) {
        // early error recover.
        if (json == null) {
            return false;
        }
        int len = json.length();
        if (len == 0) {
            // Empty text fails before any handler is called.
            return false;
        }

        boolean ok = false;
        try {
            // One spare character after the text: a number's parse marks the end of its token
            // there, also when the number ends the text.
            char[] buf = new char[len + 1];
            json.getChars(0, len, buf, 0);
            tokenizer.init(buf, 0, len);
            primitive._buffer = buf;
            ok = parseValue();
        }
        // let handler abort
        catch (ParseCancelled e) {
            // A handler that stops parsing by returning false counts as a successful parse.
            ok = true;
        }
        catch (Exception e) {
            // Any other exception, for example a NullPointerException when no handler has been
            // pushed, makes parse return false.
            ok = false;
        }
        return ok;
    }

    public void pushData(GCommon data) {
        dataStack.addElement(data);
    }

    public GCommon topData() {
        return dataStack.lastElement();
    }

    public void popData() {
        dataStack.removeElementAt(dataStack.size() - 1);
    }

    public void pushHandler(GJsonHandler handler) {
        handlers.addElement(handler);
        handlerStartDepths.addElement((long)depth);
        handlerEndDepths.addElement((long)depth);
        currentHandler = handler;
    }

    /**
     * The new handler sees depth counted from endDepth. Example: pushed at depth 3 with endDepth
     * 0, its object reports depth 1, and popping back at depth 0 restores 3 + (0 - 0) = 3.
     */
    public void pushHandler(GJsonHandler handler, int endDepth) {
        handlers.addElement(handler);
        handlerStartDepths.addElement((long)depth);
        handlerEndDepths.addElement((long)endDepth);
        depth = endDepth;
        currentHandler = handler;
    }

    /**
     * Restores the previous handler, or null when the stack empties, and maps depth back to the
     * outer numbering. For example, when popped one level inside its subtree (depth end + 1), the
     * outer depth becomes start + 1.
     */
    public void popHandler() {
        int handlerCount = handlers.size();
        handlers.removeElementAt(handlerCount - 1);
        Long start = handlerStartDepths.elementAt(handlerCount - 1);
        Long end = handlerEndDepths.elementAt(handlerCount - 1);
        handlerStartDepths.removeElementAt(handlerCount - 1);
        handlerEndDepths.removeElementAt(handlerCount - 1);
        currentHandler = (handlerCount - 1) > 0 ? handlers.lastElement() : null;
        // sync handler depths
        depth = (int)(start + (depth - end));
    }

    /**
     * Empties the handler and data stacks but leaves depth unchanged.
     */
    public void clearStack() {
        handlers.removeAllElements();
        handlerStartDepths.removeAllElements();
        handlerEndDepths.removeAllElements();
        dataStack.removeAllElements();
        currentHandler = null;
    }

    /**
     * Clearing _processed makes the getters re-read the new token; boolean and null values skip
     * this and set only _type and _bool.
     */
    private void preparePrimitive(int type) {
        primitive._processed = false;
        primitive._start = currentToken._start;
        primitive._end = currentToken._end;
        primitive._type = type;
    }

    private static class ParseCancelled extends Exception {}

    public void throwCancellation() throws Exception {
        throw new ParseCancelled();
    }

    public boolean startArray() throws Exception {
        // Depth is raised before the callback. A top-level array therefore reports startArray(1),
        // its elements at depth 1 and endArray(1), and depth then returns to 0.
        if (!currentHandler.startArray(++depth)) {
            throwCancellation();
        }
        return true;
    }

    public boolean endArray() throws Exception {
        if (!currentHandler.endArray(depth)) {
            throwCancellation();
        }
        depth--;
        return true;
    }

    public boolean startPair(String name) throws Exception {
        if (!currentHandler.startPair(depth, name)) {
            throwCancellation();
        }
        return true;
    }

    public boolean endPair() throws Exception {
        if (!currentHandler.endPair(depth)) {
            throwCancellation();
        }
        return true;
    }

    public boolean primitive(GJsonPrimitive primitive) throws Exception {
        if (!currentHandler.primitive(depth, primitive)) {
            throwCancellation();
        }
        return true;
    }

    public boolean error(String message) throws Exception {
        // With no handler pushed the error is ignored, and the caller still gets false from
        // reportError.
        if (currentHandler == null) {
            return true;
        }
        if (!currentHandler.error(message)) {
            throwCancellation();
        }
        return true;
    }

    public boolean startObject() throws Exception {
        if (!currentHandler.startObject(++depth)) {
            throwCancellation();
        }
        return true;
    }

    public boolean endObject() throws Exception {
        if (!currentHandler.endObject(depth)) {
            throwCancellation();
        }
        depth--;
        return true;
    }

    // Token type 14 is whitespace.
    private void skipWhitespace() throws Exception {
        // Always reads at least one token, so the value to parse becomes currentToken.
        do {
            tokenizer.readToken();
        }
        while (currentToken._type == 14);
    }

    private boolean parseArray() throws Exception {
        startArray();
        // An empty array is caught by peeking for ']' first, since parseValue would report ']' as
        // a syntax error.
        tokenizer.skipSpaces();
        if (tokenizer.getCurrentChar() == ']') {
            tokenizer.readToken();
            endArray();
            return true;
        }
        for (;;) {
            // A failed element closes the array for the handler, then skips ahead and returns
            // false.
            if (!parseValue()) {
                endArray();
                return skipInvalid(5);
            }
            boolean comma = false;
            boolean rbracket = false;
            boolean readAnotherToken = tokenizer.readToken();
            // Skips whitespace tokens after the element; running out of tokens reports the missing
            // separator.
            while (currentToken._type == 14 && readAnotherToken) {
                readAnotherToken = tokenizer.readToken();
            }
            if (!readAnotherToken) {
                endArray();
                return reportErrorAndSkip("Missing ',' or ']' in array declaration", tokenizer.getToken(), 5);
            }
            // 12 is ',' and 5 is ']'
            if (currentToken._type == 12) {
                comma = true;
            }
            else if (currentToken._type == 5) {
                rbracket = true;
            }

            // After a comma the loop parses the next element, so "[1,]" fails: parseValue sees ']'
            // and reports a syntax error.
            if (comma == false) {
                if (rbracket == false) {
                    endArray();
                    return reportErrorAndSkip("Missing ',' or ']' in array declaration", tokenizer.getToken(), 5);
                }
                endArray();
                return true;
            }
        }
    }

    private boolean parseObject() throws Exception {
        startObject();
        boolean readAnotherToken = true;
        // Each pass reads the token that should be a member name or '}', so "{}" ends on the first
        // pass.
        while (tokenizer.readToken()) {
            readAnotherToken = true;
            while (currentToken._type == 14 && readAnotherToken) {
                readAnotherToken = tokenizer.readToken();
            }
            if (readAnotherToken == false) {
                endObject();
                break;
            }
            // 3 is '}'
            if (currentToken._type == 3) {
                endObject();
                return true;
            }
            // member names must be string tokens (6)
            if (currentToken._type != 6) {
                endObject();
                break;
            }
            // Member names are read raw with getString(true): escapes stay as written and the
            // closing quote in the buffer becomes 0.
            preparePrimitive(4);
            String name = primitive.getString(true);
            // startPair fires before the ':' (type 13) check, so a missing ':' still gets endPair
            // and endObject before the error.
            startPair(name);
            //this member_name is followed by a ':'
            if (tokenizer.readToken() && currentToken._type == 13) {
                // parse value
                if (!parseValue()) {
                    endPair();
                    endObject();
                    return skipInvalid(3);
                }
                if (false == tokenizer.readToken()) {
                    endPair();
                    endObject();
                    return reportErrorAndSkip("Missing ',' or '}' in object declaration", tokenizer.getToken(), 3);
                }

                     if (!(currentToken._type == 3 ||
                        currentToken._type == 12 ||
                        currentToken._type == 14))
                     {
                         endPair();
                         endObject();
                         return reportErrorAndSkip("Missing ',' or '}' in object declaration", tokenizer.getToken(), 3);
                     }

                     while (currentToken._type == 14 && readAnotherToken) {
                         readAnotherToken = tokenizer.readToken();
                     }

                     if (currentToken._type == 3) {
                         endPair();
                         endObject();
                         return true;
                     }
                     endPair();
            }
            else {
                endPair();
                endObject();
                return reportErrorAndSkip("Missing ':' after object member name", tokenizer.getToken(), 3);
            }
        }

        // Reached when a member name is missing or not a string, or when tokens run out.
        return reportErrorAndSkip("Missing '}' or object member name", tokenizer.getToken(), 3);
    }

    // Skips tokens until a token of type 1 comes up.
    private boolean skipInvalid(int expectedEnd) {
        // Always reads at least one token, and returns false so callers can pass its result on as
        // a failed parse.
        do {
            tokenizer.readToken();
        }
        while (currentToken._type != 1);
        return false;
    }

    /**
     * Always returns false, unless the handler's error callback cancels the parse by throwing.
     */
    private boolean reportError(String message, JsonToken token) throws Exception {
        error(Helpers.staticString(message));
        return false;
    }

    private boolean reportErrorAndSkip(String message, JsonToken token, int expectedEnd) throws Exception {
        reportError(message, token);
        return skipInvalid(expectedEnd);
    }

    private boolean parseValue() throws Exception {
        skipWhitespace();
        boolean ok = true;

        JsonToken token = currentToken;
        switch (token._type) {
            // Token type 7 becomes a long primitive and type 8 a double primitive, both parsed
            // only when a getter asks.
            case 7:
                preparePrimitive(2);
                ok = primitive(primitive);
                break;

            case 8:
                preparePrimitive(3);
                ok = primitive(primitive);
                break;

            case 2:
                ok = parseObject();
                break;

            case 4:
                ok = parseArray();
                break;

            // String values are handed over still quoted and escaped; the handler's getString call
            // does the decoding.
            case 6:
                preparePrimitive(4);
                ok = primitive(primitive);
                break;

            case 9:
                primitive._type = 1;
                primitive._bool = true;
                ok = primitive(primitive);
                break;

            case 10:
                primitive._type = 1;
                primitive._bool = false;
                ok = primitive(primitive);
                break;

            case 11:
                primitive._type = 5;
                ok = primitive(primitive);
                break;

            default:
                // Returning false here fails the enclosing container, which then skips ahead.
                return reportError("Syntax error: value, object or array expected.", token);
        }

        return ok;
    }
}
