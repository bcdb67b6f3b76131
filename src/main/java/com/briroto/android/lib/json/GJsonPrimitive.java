/*
 * Gives lazy, cached access to one JSON value whose text sits in a char buffer shared with the
 * parser. The parser sets _buffer, _start, _end and _type (and _bool for booleans) and clears
 * _processed. The first getter call then parses the token, sets _success and caches the result.
 * One _processed flag serves all getters, so the first getter to run decides which cached field
 * holds a value. String decoding rewrites the buffer in place.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.Helpers;

public class GJsonPrimitive implements GCommon {

    public int getType() {
        return _type;
    }

    public long getLong() {
        if (_processed) {
            return _long;
        }

        switch (_type) {
            // A string token is read as a quoted integer, so "42" gives 42.
            case 4:
                _processed = true;
                _success = parseIntegerToken();
                break;
            // A double is truncated into _long, so 3.9 gives 3 and -3.9 gives -3.
            case 3:
                _processed = true;
                _success = parseDoubleToken();
                break;
            case 2:
                _processed = true;
                _success = parseLongToken();
                break;
        }

        // Booleans, nulls and unset types parse nothing and leave _processed false, returning
        // whatever _long last held.
        return _long;
    }

    public double getDouble() {
        if (_processed) {
            return _double;
        }

        switch (_type) {
            case 3:
                _processed = true;
                _success = parseDoubleToken();
                break;
            case 2:
                _processed = true;
                _success = parseLongToken();
                break;
            // Strings, booleans, nulls and unset types all give NaN and are marked processed.
            default:
                _processed = true;
                _success = true;
                _double = Double.NaN;
        }

        return _double;
    }

    /**
     * Get boolean value
     */
    public boolean getBool() {
        return _bool;
    }

    /**
     * Get string value
     */
    public String getString(boolean ignoreUnicode) {
        // Only type 4 has string content; other types return null before the cache is checked.
        if (4 != _type) {
            return null;
        }
        if (_processed) {
            return _string;
        }

        _processed = true;
        _success = true;
        // _start and _end span the quotes, so the content runs from one past _start up to the
        // closing quote at _end - 1.
        int srcPos = _start + 1;
        int srcEnd = _end - 1;
        if (ignoreUnicode) {
            // Raw mode overwrites the closing quote with 0 and keeps escapes as written, so the
            // text between the quotes is returned unchanged.
            _buffer[srcEnd] = 0;
        }
        else {
            _string = null;
            // Unescaping happens in place. Every escape reads at least as many chars as it writes
            // (two for one, six for one, twelve for two), so destPos never passes readPos.
            int readPos = srcPos;
            int destPos = srcPos;
            while (srcEnd != readPos) {
                char codeChar = _buffer[readPos++];
                // escaped char
                if (codeChar == '\\') {
                    // A backslash right before the closing quote has nothing to escape and fails
                    // the decode.
                    if (readPos == srcEnd) {
                        _success = false;
                        return null;
                    }
                    int prevSrcPos = readPos++;
                    char stringChar = _buffer[prevSrcPos];
                    switch (stringChar) {
                        case 'u': {
                            int unicode = parseHex4(readPos, srcEnd);
                            readPos += 4;
                            if (-1 == unicode) {
                                _success = false;
                                return null;
                            }

                            if (Character.isHighSurrogate((char) unicode)) {
                                // need a low surrogate
                                if (srcEnd - readPos < 6) {
                                    _success = false;
                                    return null;
                                }
                                if (_buffer[readPos++] != '\\') {
                                    _success = false;
                                    return null;
                                }
                                if (_buffer[readPos++] != 'u') {
                                    _success = false;
                                    return null;
                                }
                                int surrogate = parseHex4(readPos, srcEnd);
                                readPos += 4;
                                if (-1 == surrogate) {
                                    _success = false;
                                    return null;
                                }
                                unicode = 0x010000 + ((surrogate & 0x03FF) | (unicode & 0x03FF) << 10);
                            }
                            destPos += Character.toChars(unicode, _buffer, destPos);
                            continue;
                        }
                        case '"': codeChar = '\"'; break;
                        case '\\': codeChar = '\\'; break;
                        case '/': codeChar = '/'; break;
                        case 'b': codeChar = '\b'; break;
                        case 'f': codeChar = '\f'; break;
                        case 'n': codeChar = '\n'; break;
                        case 'r': codeChar = '\r'; break;
                        case 't': codeChar = '\t'; break;
                        default: {
                            _success = false;
                            return null;
                        }
                    }
                    _buffer[destPos++] = codeChar;
                }
                // normal char
                else {
                    _buffer[destPos++] = codeChar;
                }
            }
            // The 0 marks the end of the shortened text, and srcEnd moves to it so the String
            // below covers only the decoded chars.
            _buffer[destPos] = 0;
            srcEnd = destPos;
        }

        if (_success) {
            _string = new String(_buffer, srcPos, srcEnd - srcPos);
        }
        return _string;
    }

    public char[] _buffer;
    public int _start = 0;
    public int _end = 0;
    // 1 boolean, 2 long, 3 double, 4 string, 5 null, -1 not set
    public int _type = -1;
    public boolean _processed = false;
    public boolean _success = true;
    public boolean _bool = false;

    /**
     * Reads exactly four hex digits of either case, beginning at start: "00e9" gives 0xE9 (233).
     * Fewer than four chars before end, or any non-hex digit, gives -1.
     */
    private int parseHex4(int start, int end) {
        int unicode = 0;
        if (end - start < 4) {
            return -1;
        }

        for (int i = 0; i < 4; i++) {
            // parse digit
            char c = _buffer[start++];
            unicode = unicode << 4;
            if (c >= '0' && c <= '9') {
                unicode += c - '0';
            }
            else if (c >= 'a' && c <= 'f') {
                unicode += c + 10 - 'a';
            }
            else if (c >= 'A' && c <= 'F') {
                unicode += c + 10 - 'A';
            }
            else {
                return -1;
            }
        }

        return unicode;
    }

    private boolean parseDoubleToken() {
        // make sure characters after the current _token isn't used by parse functions
        char tokenEnd = _buffer[_end];
        // The parser's buffer has one spare char past the text, so _end is a valid index even for
        // a number that ends the input.
        _buffer[_end] = 0;
        String token = new String(_buffer, _start, _end - _start);
        _double = Helpers.toDouble(token);
        _long = (long) _double;
        _buffer[_end] = tokenEnd;
        return true;
    }

    private boolean parseLongToken() {
        // make sure characters after the current _token isn't used by parse functions
        char tokenEnd = _buffer[_end];
        _buffer[_end] = 0;
        String token = new String(_buffer, _start, _end - _start);
        _long = Helpers.toLong(token);
        _double = _long;
        _buffer[_end] = tokenEnd;
        return true;
    }

    // Parses the quoted token content as a long.
    private boolean parseIntegerToken() {
        // The closing quote is replaced by 0 and not restored.
        _buffer[_end -1] = 0;
        String token = new String(_buffer, _start + 1, _end - 1 - (_start + 1));
        _double = _long = Helpers.toLong(token);

        return true;
    }

    /**
     * Splits a code point into UTF-8 byte values, one per char: 0xE9 becomes 0xC3, 0xA9 and the
     * call returns 2. Code points above 0x10FFFF write nothing and return 0.
     */
    private static int encodeUtf8Char(int codepoint, int index, char[] destination) {
        if (codepoint <= 0x0000007F) {
            destination[index] = (char) codepoint;
            return 1;
        }
        if (codepoint <= 0x000007FF) {
            destination[index + 1] = (char) ((codepoint & 0x3F) + 0x80);
            destination[index + 0] = (char) (((codepoint >> 6) & 0x1F) + 0xC0);
            return 2;
        }
        if (codepoint <= 0x0000FFFF) {
            destination[index + 2] = (char) ((codepoint & 0x3F) + 0x80);
            destination[index + 1] = (char) (((codepoint >> 6) & 0x3F) + 0x80);
            destination[index + 0] = (char) (((codepoint >> 12) & 0x0F) + 0xE0);
            return 3;
        }
        if (codepoint <= 0x0010FFFF) {
            destination[index + 3] = (char) ((codepoint & 0x3F) + 0x80);
            destination[index + 2] = (char) (((codepoint >> 6) & 0x3F) + 0x80);
            destination[index + 1] = (char) (((codepoint >> 12) & 0x3F) + 0x80);
            destination[index + 0] = (char) (((codepoint >> 18) & 0x07) + 0xF0);
            return 4;
        }
        return 0;
    }

    /**
     * Returns a String built from a fresh char array rather than the cached one; a failed or
     * non-string decode still returns null.
     */
    public String ownString(boolean ignoreUnicode) {
        String copy = getString(ignoreUnicode);
        if (copy == null) {
            return null;
        }
        return new String(copy.toCharArray());
    }

    private long _long  = 0;
    private double _double = 0.0;
    private String _string = null;
}
