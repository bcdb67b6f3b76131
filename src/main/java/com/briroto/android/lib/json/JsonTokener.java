package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.Helpers;

public class JsonTokener implements GCommon
{
    /**
     * Reused for every token; its _buffer is the scanned array, so _start and _end index into it.
     */
    private JsonToken _token;
    private char[] _buffer;
    private String _trueLiteral;
    private String _falseLiteral;
    private String _nullLiteral;
    private int _position;
    /**
     * Compared directly with _position, so it acts as an absolute end index.
     */
    private int _limit;


    public JsonTokener()
    {
        this._token = new JsonToken();
        this._trueLiteral = Helpers.staticString("rue");
        this._falseLiteral = Helpers.staticString("alse");
        this._nullLiteral = Helpers.staticString("ull");
    }

    public char getCurrentChar()
    {
        return _buffer[_position];
    }

    public JsonToken getToken()
    {
        return _token;
    }

    /**
     * The third argument becomes _limit unchanged and is treated as the end index of the region.
     */
    public void init(char[] buffer, int startPosition, int length)
    {
        this._buffer = buffer;
        this._position = startPosition;
        this._limit = length;
        this._token._buffer = buffer;
    }

    /**
     * Called after the first letter was consumed, so only the rest is checked. For "true", after
     * 't' the three chars "rue" are compared from last to first. Fails without moving when fewer
     * than length chars remain, and _position advances only on a full match.
     */
    private boolean matchLiteral(String value, int length)
    {
        char[] charValue = value.toCharArray();
        if ((_limit - _position) < length)
        {
            return false;
        }
        int index = length;
        while (index != 0)
        {
            index--;
            if (_buffer[_position + index] != charValue[index])
            {
                return false;
            }
        }
        _position += length;
        return true;
    }

    private char nextChar()
    {
        // Returns 0 at the end of input, which readToken treats as the end-of-input token.
        if (_position == _limit)
        {
            return 0;
        }
        return _buffer[_position++];
    }

    private boolean skipBlockComment()
    {
        do
        {
            if (_position == _limit)
            {
                break;
            }
            if (nextChar() == '*' && _position != _limit && _buffer[_position] == '/')
            {
                break;
            }
        } while (true);
        // True only when the closing slash is consumed; an unterminated comment reaches the end of
        // input and returns false, giving an error token.
        return nextChar() == '/';
    }

    private boolean skipComment()
    {
        boolean ret = false;
        char ch = nextChar();
        if (ch == '*')
        {
            ret = skipBlockComment();
        }
        else if (ch == '/')
        {
            ret = skipLineComment();
        }
        return ret;
    }

    /**
     * Consumes through the first CR or LF, and returns true even when input ends first.
     */
    private boolean skipLineComment()
    {
        do
        {
            if (_position == _limit)
            {
                break;
            }
            char ch = nextChar();
            if (ch == '\r' || ch == '\n')
            {
                break;
            }
        } while (true);
        return true;
    }

    /**
     * Consumes a run of digits and any of . e E + -, stopping before the first other char. Any
     * non-digit marks the token decimal, so "-12.5e3" becomes type 8 while "42" stays type 7.
     */
    private void scanNumber()
    {
        while (_position != _limit)
        {
            char ch = _buffer[_position];
            if (ch < '0' || ch > '9')
            {
                if (within(ch, '.', 'e', 'E', '+', '-'))
                {
                    _token._type = 8; // decimal
                }
                else
                {
                    break;
                }
            }
            _position++;
        }
    }

    /**
     * A backslash consumes the following char, so an escaped quote does not end the string.
     * Returns false if input ends before a closing quote.
     */
    private boolean scanString()
    {
        char ch = 0;
        do
        {
            if (_position == _limit)
            {
                break;
            }
            ch = nextChar();
            if (ch == '\\')
            {
                nextChar();
                continue;
            }
            if (ch == '"')
            {
                break;
            }
        } while (true);
        return ch == '"';
    }

    public static boolean within(char c, char a, char b, char p, char q)
    {
        return c == a || c == b || c == p || c == q;
    }

    public static boolean within(char c, char a, char b, char p, char q, char r)
    {
        return c == a || c == b || c == p || c == q || c == r;
    }

    /**
     * Skips whitespace, records the start, then classifies by the first char; _end is set after
     * the scan. On any failure the type becomes 15 and false is returned.
     */
    public boolean readToken()
    {
        boolean ret = true;
        skipSpaces();

        _token._start = _position;

        switch (nextChar())
        {
        case 0:
            _token._type = 1; // end of input
            break;
        case '\"':
            _token._type = 6; // string
            ret = scanString();
            break;
        case '{':
            _token._type = 2; // object start
            break;
        case '}':
            _token._type = 3; // object end
            break;
        case '[':
            _token._type = 4; // array start
            break;
        case ']':
            _token._type = 5; // array end
            break;
        case ',':
            _token._type = 12; // separator
            break;
        case ':':
            _token._type = 13; // assignment
            break;
        case 't':
            _token._type = 9; // true
            ret = matchLiteral(_trueLiteral, 3);
            break;
        case 'f':
            _token._type = 10; // false
            ret = matchLiteral(_falseLiteral, 4);
            break;
        case 'n':
            _token._type = 11; // null
            ret = matchLiteral(_nullLiteral, 3);
            break;
        case '-':
            _token._type = 7; // number
            scanNumber();
            break;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
            _token._type = 7; // number
            scanNumber();
            break;
        case '/':
            _token._type = 14; // comment
            ret = skipComment();
            break;
        // Any other first char cannot start a token.
        default:
            ret = false;
            break;
        }
        if (!ret)
        {
            _token._type = 15; // error
        }

        _token._end = _position;
        return ret;
    }

    /**
     * Only space, tab, CR and LF count as whitespace here.
     */
    public void skipSpaces()
    {
        char ch;
        while (true)
        {
            if (_position == _limit)
            {
                break;
            }
            ch = _buffer[_position];
            if (ch != 0x20 && ch != 0x09 && ch != 0x0d && ch != 0x0a)
            {
                break;
            }
            _position++;
        }
    }
}
