package com.briroto.android.lib.json;

/**
 * One token of JsonTokener: its type code and its span [_start, _end) in _buffer.
 */
public class JsonToken
{
    public JsonToken()
    {
        _type = 0;
        _start = 0;
        _end = 0;
    }

    public char[] _buffer;
    public int _type;
    public int _start;
    public int _end;
}
