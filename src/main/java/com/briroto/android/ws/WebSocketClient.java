package com.briroto.android.ws;

import com.briroto.android.core.GHandler;
import com.briroto.android.hal.ByteVector;
import com.briroto.android.hal.GByteVector;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.GSocket;
import com.briroto.android.hal.GSocketListener;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.hal.utils.Base64;
import com.briroto.android.lib.GUri;
import com.briroto.android.lib.LibFactory;

////////////////////////////////////////////////////////////////////////////////
//
// WebSocket client layered on top of a GSocket. Frames received from the
// socket are parsed by a small state machine; notifications are posted to
// the data and state handlers.
//
// Access from socket callbacks and public methods is guarded by a mutex.
//
////////////////////////////////////////////////////////////////////////////////

class WebSocketClient implements GWebSocket, GSocketListener
{

    ////////////////////////////////////////////////////////
    //                                                    //
    //                    private                         //
    //                                                    //
    ////////////////////////////////////////////////////////

    // underlying socket
    private GSocket _socket;

    // parse offset into the receive buffer
    private int _parseOffset;
    /**
     * Bytes received from the socket but not yet consumed. Allocated on the first message and
     * reused across reopens. Header bytes stay in it until the whole frame has arrived, so
     * _parseOffset can resume a partial frame on the next read.
     */
    private GByteVector _receiveBuffer;
    /**
     * Collects the payload of a data message across continuation frames until a frame with FIN set
     * completes it.
     */
    private GByteVector _messageBuffer;
    /**
     * Holds one control frame payload at a time. It is kept apart from _messageBuffer so a ping or
     * close arriving between fragments leaves a message in progress untouched.
     */
    private GByteVector _controlBuffer;

    // frame parser state
    private int _state;
    /**
     * Payload length of the current frame. It holds the 7-bit value first and is replaced by the
     * extended length when that value is 126 or 127.
     */
    private int _payloadLength;
    private int _opcode;
    private boolean _fin;
    /**
     * Type of the message being assembled. Continuation frames (opcode 0) keep the value set by
     * the message's first frame.
     */
    private boolean _textFrame;
    /**
     * True from the first frame of a text or binary message until its final frame has been
     * delivered.
     */
    private boolean _fragmented;

    // flags
    private boolean _connected = false;
    /**
     * Passed both to reason-string parsing and to UTF-8 decoding of text messages.
     */
    private boolean _validateUtf8Enabled = false;

    // listener
    private GWebSocketListener _listener;

    // store original url
    private GUri _uri;
    private String _url;

    // handlers
    private GHandler _dataHandler;
    /**
     * Both handlers are replaced with fresh ones on every open().
     */
    private GHandler _stateHandler;

    // for threadsafety
    private GMutex _lock;

    // secret key for opening connection
    private String _secretKey;

    ////////////////////////////////////////////////////////////////////////////////
    // lifecycle

    public WebSocketClient()
    {
        // create mutex
        _lock = HalFactory.createMutex();
        _textFrame = false;
    }

    ////////////////////////////////////////////////////////
    //                                                    //
    //                 Private methods                    //
    //                                                    //
    ////////////////////////////////////////////////////////

    private void sendPong(GByteVector data)
    {
        // block
        _lock.block();

        // There is no finally block, so each early return must unblock the mutex itself. The
        // trailing unblock covers the normal and exception paths. Ping payloads are echoed back
        // with opcode 10.
        try
        {
            // check if we've closed the socket already
            if (!_connected)
            {
                // unblock
                _lock.unblock();

                // get out of here
                return;
            }

            // prepare data
            byte[] message = WebSocketParser.prepareFrame(data.getBytes(), 10);

            // write
            _socket.write(message);
        }
        catch (Exception e)
        {
            // socket is toast
        }

        // unblock
        _lock.unblock();
    }

    /**
     * Sends a close frame (opcode 8) with the given payload, closes the socket and returns the
     * parser to idle, which ends the receive loop. When already disconnected, it only closes the
     * socket and writes nothing.
     */
    private void sendCloseFrame(byte[] bytes)
    {
        // block
        _lock.block();

        try
        {
            // reset state
            if (!_connected)
            {
                // make sure to destroy socket
                if (_socket != null)
                {
                    // close, dealloc channel
                    _socket.close();
                }

                // unblock
                _lock.unblock();

                // one way
                return;
            }

            byte[] message = WebSocketParser.prepareFrame(bytes, 8);

            // write and close
            _socket.write(message);

            // close
            _socket.close();

            // done
            _state = STATE_IDLE;
            // From here on messageReceived drops incoming data.
            _connected = false;
        }
        catch (Exception e)
        {
            // socket is toast
            _state = STATE_IDLE;
            _connected = false;
            try
            {
                _socket.close();
            }
            catch (Exception ignored)
            {
                // already gone
            }
        }

        // unblock
        _lock.unblock();
    }

    /**
     * Builds the value the server must echo in its handshake: the client key followed by the
     * WebSocket protocol's fixed GUID, hashed with sha1.
     */
    private String computeAcceptKey()
    {
        return Platform.sha1(_secretKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11");
    }

    /**
     * Returns the handshake response once it is complete in the receive buffer, or null to wait
     * for more bytes. The response is removed from the front of the buffer. Any bytes after it are
     * already frame data and stay for the parser.
     */
    private String readHandshakeResponse()
    {
        // read response
        String response = WebSocketParser.parseHandshakeResponse(_receiveBuffer);
        if (response != null)
        {
            // trim receive buffer.
            _receiveBuffer.removeFront(response.length());
        }

        // return response
        return response;
    }

    /**
     * Bytes received beyond the parse position. Example: a 10-byte buffer with offset 2 leaves 8.
     */
    private int availableBytes()
    {
        return _receiveBuffer.size() - _parseOffset;
    }

    /**
     * Generates a fresh random key and keeps it in _secretKey so computeAcceptKey can check the
     * reply, then writes the upgrade request. Must run only after the socket is connected.
     */
    private void sendHandshake()
    {
        _secretKey = Base64.encodeBytes(WebSocketParser.generateSecret());

        // use port
        String port = Helpers.staticString("");
        String path;

        // make sure path is not empty
        if (Helpers.isEmpty(_uri.getPath()))
        {
            // An empty path would give an invalid request line, so "/" is used instead.
            path = Helpers.staticString("/");
        }
        else
        {
            path = _uri.getPath();
        }

        // add query string to our path
        if (!Helpers.isEmpty(_uri.getQuery()))
        {
            // Example: path "/a" with query "b=1" becomes "/a?b=1".
            path += Helpers.staticString("?") + _uri.getQuery();
        }

        // check for port
        if (_uri.getPort() != null)
        {
            // The port is part of the Host value only when the url names one. The default ports
            // chosen in open() are never added here.
            port = Helpers.staticString(":") + _uri.getPort();
        }

        // create host string
        String host = _uri.getHost() + port;
        // The origin always uses the http scheme, even for secure connections.
        String origin = "http://" + host;

        // generate handshake and send
        byte[] handshake = WebSocketParser.generateHandshake(path, host, origin, _secretKey);

        // write
        _socket.write(handshake);
    }

    ////////////////////////////////////////////////////////
    //                                                    //
    //                 GWebSocket impl                    //
    //                                                    //
    ////////////////////////////////////////////////////////

    /*!
     * Sends a normal close frame and closes the socket.
     */
    @Override
    public void close()
    {
        // Sends close code 1000. It goes through sendCloseFrame, so calling it while not connected
        // only closes the socket.
        sendCloseFrame(WebSocketParser.prepareReasonCode(CLOSE_NORMAL));
    }

    /*!
     * Opens a connection to the given url.
     */
    @Override
    public void open(String url, GWebSocketListener listener)
    {
        // block
        _lock.block();

        // Resets all parser state so a reopen starts clean. Bytes left from a previous connection
        // are discarded rather than parsed as frames.
        try
        {
            // save listener
            _listener = listener;

            // save url
            _url = url;

            // reset fragmentation
            _fragmented = false;

            // grab uri
            _uri = LibFactory.createUri(url);

            // check url
            String scheme = _uri.getScheme();
            // Both https and wss select a TLS socket. Any other or missing scheme connects in
            // plain text.
            boolean secure = scheme != null &&
                    (scheme.equalsIgnoreCase("https") ||
                    scheme.equalsIgnoreCase("wss"));

            // make sure we have port. By default we use port 80 and 443.
            String port = _uri.getPort();
            if (port == null)
            {
                // This port is used only for the socket connection. The handshake Host header
                // takes the port from the url itself.
                port = Helpers.staticString(secure ? "443" : "80");
            }

            // create handler for processing data
            _dataHandler = HalFactory.createHandler();

            // create one for state notifications
            _stateHandler = HalFactory.createHandler();

            // put into idle state
            _state = STATE_IDLE;

            // reset buffers
            _parseOffset = 0;

            // clear buffer
            if (_receiveBuffer != null)
            {
                // clear
                _receiveBuffer.clearBytes();
            }

            // clear
            if (_controlBuffer != null)
            {
                // clear
                _controlBuffer.clearBytes();
            }

            // clear
            if (_messageBuffer != null)
            {
                // clear
                _messageBuffer.clearBytes();
            }

            // if at any point we reopen
            if (_socket != null)
            {
                // close
                _socket.close();

                // drop ref
                _socket = null;
            }

            // create socket
            _socket = HalFactory.createSocket();

            // open with us
            _socket.open(_uri.getHost(), port, secure, Helpers.wrapThis(this));
        }
        catch (Exception e)
        {
            // open failed, report it
            if (_stateHandler == null)
            {
                _stateHandler = HalFactory.createHandler();
            }
            _stateHandler.post(new FailedTask(Helpers.wrapThis(this), _listener, 0));
        }

        // unblock
        _lock.unblock();
    }

    /*!
     * Sends a string containing utf-8 encoded text
     */
    @Override
    public void send(String message)
    {
        // block
        _lock.block();

        // Text is framed with opcode 1. _connected turns true when the socket connects, before the
        // handshake reply is checked.
        try
        {
            // check if we are connected
            if (!_connected)
            {
                // unblock
                _lock.unblock();

                // get out of here
                return;
            }

            // prepare data
            byte[] bytes = WebSocketParser.prepareFrame(Helpers.toByteArray(message), 1);

            // socket
            _socket.write(bytes);
        }
        catch (Exception e)
        {
            // write failed
        }

        // unblock
        _lock.unblock();
    }

    /*!
     * Sets the handler for any forwarded direct data
     */
    @Override
    public void setDataHandler( GHandler handler )
    {
        // Takes effect only until the next open(), which creates new handlers.
        _dataHandler = handler;
    }

    /*!
     * Sets the handler for any forwarded socket state changes
     */
    @Override
    public void setStateHandler( GHandler handler )
    {
        // Takes effect only until the next open(), which creates new handlers.
        _stateHandler = handler;
    }

    /*!
     * Sets whether received text is validated as UTF-8
     */
    @Override
    public void validateUtf8(boolean enable)
    {
        // set  whether to validate
        _validateUtf8Enabled = enable;
    }

    /*!
     * Sends binary data
     */
    @Override
    public void send(byte[] data)
    {
        // block
        _lock.block();

        // Binary data is framed with BINARY_OPCODE (2).
        try
        {
            // check if we are connected
            if (!_connected)
            {
                // unblock
                _lock.unblock();

                // get out of here
                return;
            }

            // prepare data
            byte[] bytes = WebSocketParser.prepareFrame(data, BINARY_OPCODE);

            // write data
            _socket.write(bytes);
        }
        catch (Exception e)
        {
            // write failed
        }

        // unblock
        _lock.unblock();
    }

    ////////////////////////////////////////////////////////
    //                                                    //
    //                GSocketListener impl                //
    //                                                    //
    ////////////////////////////////////////////////////////

    /*!
     * Handler for socket open event. This method is called once
     * socket channel is ready for us. Here we write our
     * handshake and wait for a response.
     *
     * @param sender Invoker.
     */
    @Override
    public void connected(GSocket sender)
    {
        // block
        _lock.block();

        // _connected must be set before the handshake is written. messageReceived ignores data
        // until it is true, and the reply may arrive at once.
        try
        {
            // we've connected now
            _connected = true;

            // create handshake
            sendHandshake();
        }
        catch (Exception e)
        {
            // Socket open & handshake not successful
        }

        // unblock
        _lock.unblock();
    }

    /*!
     * Handler for socket close event.
     *
     * @param sender Invoker.
     */
    @Override
    public void disconnected(GSocket sender)
    {
        // block
        _lock.block();

        // The listener is notified through the state handler rather than called directly from
        // here.
        try
        {
            // we've disconnected
            _connected = false;

            // create disconnected task
            DisconnectedTask task = new DisconnectedTask(Helpers.wrapThis(this), _listener);

            // notify
            _stateHandler.post(task);
        }
        catch (Exception e)
        {
            // some problem on whe way out
        }

        // unblock
        _lock.unblock();
    }

    /**
     * Reports code 0 and runs without taking the mutex.
     */
    @Override
    public void failed( GSocket sender )
    {
        // create failed task
        FailedTask task = new FailedTask(Helpers.wrapThis(this), _listener, 0);

        // notify
        _stateHandler.post(task);
    }

    /*!
     * Handler for recieve notifications.
     *
     * @param sender Invoker.
     * @param buffer Data buffer
     * @param length Number of bytes in the buffer
     */
    @Override
    public void messageReceived(GSocket sender, byte[] buffer, int length)
    {
        // ignore data when not connected
        if (!_connected)
        {
            // Covers data arriving before connected() and after a close frame has been sent.
            return;
        }

        // we allocate buffer on first message
        if (_receiveBuffer == null)
        {
            // The initial capacity is the first chunk's length. The vector grows as later chunks
            // are appended.
            _receiveBuffer = new ByteVector(length);
        }

        // append
        _receiveBuffer.appendRange(buffer, 0, length);

        // check state
        if (_state == STATE_IDLE)
        {
            // lines should be properly delimited after handshake
            String response = readHandshakeResponse();
            // The handshake reply may come in several chunks. The state stays idle until the reply
            // is complete.
            if (response == null)
            {
                return;
            }

            // get cryptographic payload
            String key = computeAcceptKey();

            // block
            _lock.block();

            // no key computed or accept key does not match
            if (key == null || !WebSocketParser.checkHandshakeResponse(response, key))
            {
                // unblock
                _lock.unblock();

                // report failure
                this.failed(_socket);

                // close
                this.close();

                // get out
                return;
            }

            // check accept key
            if (WebSocketParser.checkHandshakeResponse(response, key))
            {
                // moving onto header fragment
                _state = STATE_HEADER;

                // create connected task
                ConnectedTask task = new ConnectedTask(Helpers.wrapThis(this), _listener);

                // notify
                _stateHandler.post(task);
            }

            // unblock
            _lock.unblock();
        }

        // loop till it ends
        while (true)
        {
            // process by state
            switch (_state)
            {
                // Stays here until the accept key has matched, and again after a close frame.
                // Nothing is parsed in this state.
                case STATE_IDLE:

                    // we are done
                    return;

                // The first frame byte holds FIN, three reserved bits and a 4-bit opcode. 0
                // continues a message, 1 is text, 2 binary, 8 close, 9 ping and 10 pong. Reserved
                // opcodes close the connection with 1002. Example: 0x81 is a final text frame,
                // 0x01 a first text fragment, and 0x80 the final continuation.
                case STATE_HEADER:
                {
                    // check
                    if (availableBytes() < 1)
                    {
                        // wait for more data
                        return;
                    }

                    // parse op
                    _opcode = WebSocketParser.parseOpCode(_receiveBuffer.getByte(_parseOffset));

                    // fin
                    _fin = WebSocketParser.parseFin(_receiveBuffer.getByte(_parseOffset));

                    // reserved bits must be clear
                    if (WebSocketParser.checkReserveBits(_receiveBuffer.getByte(_parseOffset)))
                    {
                        // close connection
                        sendCloseFrame(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));

                        // get outta here
                        return;
                    }

                    // check if valid
                    if ((_opcode >= 3 && _opcode <= 7) || // reserved for further frames
                        (_opcode >= 11 && _opcode <= 16)) // reserved for control frames
                    {
                        // close connection
                        sendCloseFrame(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));

                        // get outta here
                        return;
                    }

                    // continuation, text or binary
                    if (_opcode < 3)
                    {
                        // bool
                        _textFrame = _opcode == 0 ? _textFrame : _opcode == 1;
                    }

                    // continuation frame without a started message
                    if (_opcode == 0 && !_fragmented)
                    {
                        // close connection
                        sendCloseFrame(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));

                        // get outta here
                        return;
                    }

                    // new message while another is still in progress
                    if ((_opcode == 1 || _opcode == 2) &&
                         _fragmented)
                    {
                        // close connection
                        sendCloseFrame(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));

                        // get outta here
                        return;
                    }

                    // a message has started
                    if (_opcode == 1 || _opcode == 2)
                    {
                        // we are fragmented now
                        _fragmented = true;
                    }

                    // skip header byte
                    ++_parseOffset;

                    // we're done, stepping into length phase
                    _state = STATE_LENGTH;

                    break;
                }

                // In the second byte, a length up to 125 is the payload size itself. The values
                // 126 and 127 announce a 2- or 8-byte extended length.
                case STATE_LENGTH:
                {
                    // check
                    if (availableBytes() < 1)
                    {
                        // wait for more data
                        return;
                    }

                    // parse payload length
                    _payloadLength = WebSocketParser.parsePayloadLength(_receiveBuffer.getByte(_parseOffset));

                    // increment offset
                    ++_parseOffset;

                    // now that we know, we can check how much message we expect
                    _state = (_payloadLength >= 126) ? STATE_EXTENDED_LENGTH : STATE_PAYLOAD;

                    break;
                }

                // Example: length byte 126 followed by 0x01 0x2C gives a 300-byte payload, while
                // 127 is followed by 8 bytes. The value is read as a long and checked against
                // MAX_PAYLOAD_LENGTH before the cast to int, so a large 8-byte length never wraps.
                case STATE_EXTENDED_LENGTH:
                {
                    // determine number of bytes containing extended payload
                    int bytes = (_payloadLength == 0x7E) ? 2 : 8;

                    // sanity
                    if (availableBytes() < bytes)
                    {
                        // don't touch anything
                        return;
                    }

                    // initiate payload length
                    long extendedLength = WebSocketParser.parseExtendedPayloadLength(_receiveBuffer, bytes, _parseOffset);

                    // sanity check
                    if (extendedLength > MAX_PAYLOAD_LENGTH)
                    {
                        // stop it
                        sendCloseFrame(WebSocketParser.prepareReasonCode(CLOSE_POLICY_VIOLATION));

                        // get outta here
                        return;
                    }

                    // adjust payload length
                    _payloadLength = (int) extendedLength;

                    // increment
                    _parseOffset += bytes;

                    // ready for payload
                    _state = STATE_PAYLOAD;

                    break;
                }

                // A frame is handled only once its full payload is buffered. A frame split across
                // socket reads is picked up again from the saved offset on the next call.
                case STATE_PAYLOAD:
                {
                    // wait for the full payload
                    if (availableBytes() < _payloadLength)
                    {
                        // not enough to do anything
                        return;
                    }

                    // check opcode
                    switch (_opcode)
                    {
                        // Control frames are close (8), ping (9) and pong (10). They may arrive
                        // between the fragments of a data message, must carry at most 125 bytes
                        // and must be final. A pong is buffered and then discarded.
                        case 8:
                        case 9:
                        case 10:
                        {
                            // sanity
                            if (_payloadLength > 125)
                            {
                                // close connection
                                sendCloseFrame(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));

                                // get outta here
                                return;
                            }

                            // control frames must be final
                            if (!_fin)
                            {
                                // close connection
                                sendCloseFrame(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));

                                // get outta here
                                return;
                            }

                            // allocate buffer
                            if (_controlBuffer == null)
                            {
                                // create buffer
                                _controlBuffer = new ByteVector(_payloadLength);
                            }

                            // append append
                            _controlBuffer.appendRange(_receiveBuffer.getBytes(), _parseOffset, _payloadLength);

                            // process ping or close message
                            if (_opcode == 8)
                            {
                                // check if correct control reason string
                                String reason = WebSocketParser.parseReasonString(_controlBuffer, _validateUtf8Enabled);
                                // A close payload that fails reason parsing is answered with 1007.
                                // Codes are accepted only in 1000-1003, 1007-1011 and 3000-4999.
                                // For example, 1005 or 2999 gets 1002, while 1011 or 3000 passes.
                                // The received payload is then echoed back as the close frame.
                                if (reason == null)
                                {
                                    sendCloseFrame(WebSocketParser.prepareReasonCode(CLOSE_INVALID_DATA));
                                }

                                // grab reason code
                                int code = WebSocketParser.parseReasonCode(_controlBuffer);

                                // reject invalid close codes
                                if (code < 1000 || (code > 1011 && code < 3000) ||
                                    (code > 1003 && code < 1007) || code > 4999)
                                {
                                    // close connection
                                    sendCloseFrame(WebSocketParser.prepareReasonCode(CLOSE_PROTOCOL_ERROR));
                                }

                                // echo close
                                sendCloseFrame(_controlBuffer.getBytes());

                                // destroy buffer
                                _controlBuffer.clearBytes();

                                // stop parsing
                                return;
                            }
                            else if (_opcode == 9)
                            {
                                // send pong to the server
                                sendPong(_controlBuffer);
                            }

                            // destroy buffer
                            _controlBuffer.clearBytes();

                            break;
                        }

                        // Handles text, binary and continuation frames. A single final frame sizes
                        // the buffer exactly, and a first fragment starts at MAX_BUFFER_SIZE. The
                        // running total is checked as a long against MAX_PAYLOAD_LENGTH so the sum
                        // cannot wrap.
                        default:
                        {
                            // allocate message buffer
                            if (_messageBuffer == null)
                            {
                                // allocation size
                                int size = _fin ? _payloadLength : MAX_BUFFER_SIZE;

                                // create buffer
                                _messageBuffer = new ByteVector(size);
                            }

                            // message as a whole must stay within the payload limit
                            if ((long) _messageBuffer.size() + _payloadLength > MAX_PAYLOAD_LENGTH)
                            {
                                // stop it
                                sendCloseFrame(WebSocketParser.prepareReasonCode(CLOSE_POLICY_VIOLATION));

                                // get outta here
                                return;
                            }

                            // append data
                            _messageBuffer.appendRange(_receiveBuffer.getBytes(), _parseOffset, _payloadLength);

                            // check if finished
                            if (_fin)
                            {
                                // construct and serialize
                                if (_textFrame)
                                {
                                    // encode the string
                                    String message = _messageBuffer.stringEncode(Helpers.staticString("UTF-8"),
                                                                                 _validateUtf8Enabled);

                                    // we have failed to decode something
                                    if (message == null)
                                    {
                                        // write failure
                                        sendCloseFrame(WebSocketParser.prepareReasonCode(CLOSE_INVALID_DATA));

                                        // get out
                                        return;
                                    }

                                    // create text task
                                    TextMessageTask task = new TextMessageTask(Helpers.wrapThis(this), _listener, message);

                                    // post to notify data
                                    _dataHandler.post(task);
                                }
                                else
                                {
                                    // create binary task
                                    BinaryMessageTask task = new BinaryMessageTask(Helpers.wrapThis(this), _listener, _messageBuffer.getBytes());

                                    // post to notify data
                                    _dataHandler.post(task);
                                }

                                // clear
                                _messageBuffer.clearBytes();
                                // Reset so the next message takes its type from its own opcode.
                                _textFrame = false;
                                _fragmented = false;
                            }

                            break;
                        }
                    }

                    // update receive buffer
                    int next = _parseOffset + _payloadLength;
                    // Drops the frame just handled together with its header bytes. Example: with
                    // 10 bytes buffered, offset 2 and payload 5, next is 7, and the 3 bytes left
                    // start the next frame at offset 0.
                    if (next < _receiveBuffer.size())
                    {
                        // trim from front
                        _receiveBuffer.removeFront(next);
                    }
                    else
                    {
                        // can completely discard
                        _receiveBuffer.clearBytes();
                    }

                    // drop state
                    _parseOffset = 0;
                    // The offset is reset only here, after the buffer has been trimmed to match.
                    _payloadLength = 0;

                    // move back into header state
                    _state = STATE_HEADER;

                    break;
                }
            }
        }
    }

    ////////////////////////////////////////////////////////
    //                                                    //
    //                       Tasks                        //
    //                                                    //
    ////////////////////////////////////////////////////////

    private static class ConnectedTask implements Runnable
    {
        /**
         * Posted once the accept key matches. It carries the socket wrapper and listener captured
         * at post time.
         */
        public ConnectedTask( GWebSocket s, GWebSocketListener l )
        {
            webSocket = s;
            listener = l;
        }

        @Override
        public void run()
        {
            listener.connected(webSocket);
        }

        private GWebSocket webSocket;
        private GWebSocketListener listener;
    }

    /**
     * Posted to the data handler so the listener is not called from the receive path.
     */
    private static class TextMessageTask implements Runnable
    {
        public TextMessageTask(GWebSocket s, GWebSocketListener l, String m)
        {
            // assign
            webSocket = s;
            listener = l;
            message = m;
        }

        @Override
        public void run()
        {
            listener.messageReceived(webSocket, message);
        }

        private GWebSocket webSocket;
        private GWebSocketListener listener;
        private String message;
    }

    private static class BinaryMessageTask implements Runnable
    {
        public BinaryMessageTask(GWebSocket s, GWebSocketListener l, byte[] b)
        {
            // assign
            webSocket = s;
            listener = l;
            data = b;
        }

        @Override
        public void run()
        {
            listener.messageReceived(webSocket, data);
        }

        private GWebSocket webSocket;
        private GWebSocketListener listener;
        private byte[] data;
    }

    private static class DisconnectedTask implements Runnable
    {
        public DisconnectedTask(GWebSocket c, GWebSocketListener l)
        {
            webSocket = c;
            listener = l;
        }

        @Override
        public void run()
        {
            listener.disconnected(webSocket);
        }

        private GWebSocket webSocket;
        private GWebSocketListener listener;
    }

    private static class FailedTask implements Runnable
    {
        public FailedTask( GWebSocket c, GWebSocketListener l, int r )
        {
            webSocket = c;
            listener = l;
            code = r;
        }

        @Override
        public void run()
        {
            listener.failed( webSocket, code );
        }

        private GWebSocket webSocket;
        private GWebSocketListener listener;
        private int code;
    }

    ////////////////////////////////////////////////////////
    //                                                    //
    //                    Constants                       //
    //                                                    //
    ////////////////////////////////////////////////////////

    // parser states
    private static final int STATE_IDLE = 0;
    /**
     * Parser states in the order a frame is read. STATE_IDLE covers both the time before the
     * handshake and after a close.
     */
    private static final int STATE_HEADER = 1;
    private static final int STATE_LENGTH = 2;
    private static final int STATE_EXTENDED_LENGTH = 3;
    private static final int STATE_PAYLOAD = 4;

    // close codes
    public static final int CLOSE_NORMAL = 1000;
    /**
     * Codes sent in close frames. prepareReasonCode builds the payload from them.
     */
    public static final int CLOSE_PROTOCOL_ERROR = 1002;
    public static final int CLOSE_INVALID_DATA = 1007;
    public static final int CLOSE_POLICY_VIOLATION = 1008;

    // limits
    private static final int MAX_PAYLOAD_LENGTH = 104857600;
    /**
     * MAX_PAYLOAD_LENGTH is 100 MiB (100 * 1024 * 1024) and limits a whole message, including all
     * its fragments. MAX_BUFFER_SIZE, 128 KiB, is only the starting capacity for a fragmented
     * message.
     */
    private static final int MAX_BUFFER_SIZE = 131072;

    // binary frame opcode
    public static final  int BINARY_OPCODE = 2;
}
