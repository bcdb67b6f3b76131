/*
 * Builds and checks the HTTP upgrade handshake of a WebSocket client and encodes and decodes the
 * binary frames sent afterwards. generateSecret and generateHandshake produce the upgrade request,
 * parseHandshakeResponse cuts the server's header block out of the received bytes, and
 * checkHandshakeResponse compares its Sec-WebSocket-Accept value with an expected string. Outgoing
 * frames are built by prepareFrame, which always masks the payload with a fresh four-byte key. The
 * parse helpers pick apart an incoming frame's first header bytes, its extended length and a close
 * payload's reason code and text.
 */
package com.briroto.android.ws;

import com.briroto.android.hal.ByteVector;
import com.briroto.android.hal.GByteVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

public class WebSocketParser
{
  public static boolean checkHandshakeResponse(String source, String secret)
  {
    // The status line is accepted only if "101" appears before the first CRLF.
    int firstLine = source.indexOf("101", 0);
    int firstLineTerm = source.indexOf("\r\n", 0);
    
    if (firstLine < 0 || firstLineTerm < 0 || firstLine > firstLineTerm) {
      return false;
    }
    
    String accessToken = Helpers.staticString("Sec-WebSocket-Accept");
    int index = source.indexOf(accessToken);
    if (index < 0) {
      return false;
    }
    
    int endIndex = source.indexOf("\r\n", index);
    // Requires the header line to hold at least one character past the header name, the separating
    // colon.
    if (endIndex < 0 || endIndex < (index + accessToken.length() + 1)) {
      return false;
    }
    
    // The value starts one character past the name, skipping the colon, and runs to the line's
    // CRLF; it is trimmed before the comparison.
    String determinedResponse = Helpers.substrend(source, index + accessToken.length() + 1, endIndex);
    if (determinedResponse == null) {
      return false;
    }
    
    return Helpers.safeEquals(determinedResponse.trim(), secret);
  }
  
  public static byte[] generateHandshake(String resource, String host, String origin, String secret)
  {
    StringBuilder builder = new StringBuilder(256);
    builder.append("GET " + resource + " HTTP/1.1\r\n");
    builder.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
    builder.append("Host: " + host + "\r\n");
    builder.append("Origin: " + origin + "\r\n");
    builder.append("Sec-WebSocket-Key: " + secret + "\r\n");
    builder.append("Sec-WebSocket-Version: 13\r\n\r\n");

    return Helpers.toByteArray(builder.toString());
  }
  
  /**
   * Each of the 16 bytes comes from Platform.random() scaled by 256 and narrowed to a byte.
   */
  public static byte[] generateSecret()
  {
    byte[] randomBytes = new byte[16];
    byte randomByteOutput = 0;

    for (int i = 0; i < 16; i++) {
      randomByteOutput = (byte) (Platform.random() * 256.0);
      randomBytes[i] = randomByteOutput;
    }
    
    return randomBytes;
  }
  
  /**
   * Copies bytes until the CRLFCRLF that ends the header block and decodes only that part,
   * terminator included, as UTF-8; returns null if the terminator never arrives, so later frame
   * bytes in the buffer are left out.
   */
  public static String parseHandshakeResponse(GByteVector response)
  {
    int size = response.size();
    
    byte[] result = new byte[size];
    boolean capturedEnd = false;
    
    byte[] endBytes = { (byte) '\r', (byte) '\n', (byte) '\r', (byte) '\n' };
    int endPosition = 0;
    
    int index = 0;
    while (!capturedEnd && index < size) {
      byte nextByte = response.get(index);
      result[index] = nextByte;
      
      // Counts consecutive matches against the terminator; any mismatch restarts the count at
      // zero.
      if (nextByte == endBytes[endPosition]) {
        endPosition++;
        if (endPosition == endBytes.length) {
          capturedEnd = true;
        }
      } else {
        endPosition = 0;
      }
      
      index++;
    }
    
    if (!capturedEnd) {
      return null;
    }
    
    GByteVector cleaned = new ByteVector(index);
    cleaned.appendRange(result, 0, index);
    
    return cleaned.stringEncode(Helpers.staticString("UTF-8"));
  }
  
  /**
   * The first byte is taken signed and later bytes are masked to 0..255, each shifted into place
   * from the most significant end; for bytesToRead 2 the result is then cut to 16 bits, so bytes
   * 0x80 0x01 give 0xFFFF8001 before the mask and 32769 after it.
   */
  private static long readBigEndian(byte[] bytes, int bytesToRead, int index)
  {
    int shift = 8 * (bytesToRead - 1);

    long returnValue = 0;
    for (int i = 0; i < bytesToRead; i++) {
      int addition = i > 0 ? (bytes[index + i] & BYTE_MASK) : (int) (bytes[index + i]);
      addition = addition << (shift - (i * 8));
      returnValue |= addition;
    }
    
    if (bytesToRead == 2) {
      returnValue &= 0x000000000000FFFFL;
    }
    
    return returnValue;
  }
  
  /**
   * Adds the four masking-key bytes to the header size, e.g. a 5-byte payload gives 5 + 2 + 4 =
   * 11.
   */
  public static int calculateFrameSize(int payloadLength)
  {
    int headerLength = getHeaderLengthFromPayloadLength(payloadLength);
    return payloadLength + headerLength + 4;
  }
  
  /**
   * Reads packet[0] and packet[1] without a length check, so the array needs at least two bytes.
   */
  public static boolean parseHeaderIsValid(byte[] packet)
  {
    // Reserve bits must be clear.
    if ((packet[0] & 0x70) != 0) {
      return false;
    }
    
    // Incoming frames must not be masked.
    return (packet[1] & MASK_FLAG) != MASK_FLAG;
  }
  
  /**
   * The opposite sense to parseHeaderIsValid: true when any of the three reserve bits is set.
   */
  public static boolean checkReserveBits(byte bit)
  {
    bit = (byte) (bit & 0x70);
    return bit != 0x00;
  }
  
  /**
   * 2, 4 or 10 bytes for the 7-bit, 16-bit and 64-bit length encodings, excluding the mask key.
   */
  public static int getHeaderLengthFromPayloadLength(long payloadLength)
  {
    if (payloadLength <= 125) {
      return 2;
    } else if (payloadLength <= 65535) {
      return 4;
    }
    
    return 10;
  }
  
  public static boolean parseFin(byte bit)
  {
    return (bit & FIN_BIT) == FIN_BIT;
  }
  
  public static int parseOpCode(byte bit)
  {
    return bit & OPCODE_MASK;
  }
  
  /**
   * Returns the raw 7-bit field, so 126 and 127 come back as-is and mean that 2 or 8 extended
   * length bytes follow.
   */
  public static int parsePayloadLength(byte byteWithLength)
  {
    return byteWithLength & PAYLOAD_LENGTH_MASK;
  }
  
  /**
   * Reads bytesToRead bytes starting at index inside the whole byte array of data.
   */
  public static long parseExtendedPayloadLength(GByteVector data, int bytesToRead, int index)
  {
    // Big endian culture!
    byte[] lengthBytes = data.getBytes();
    return readBigEndian(lengthBytes, bytesToRead, index);
  }
  
  /**
   * A payload shorter than two bytes yields 1000; otherwise the first two bytes, e.g. 0x03 0xE9,
   * give 1001.
   */
  public static int parseReasonCode(GByteVector payload)
  {
    int length = payload.size();
    if (length < 2) {
      return 1000;
    } else {
      return (int) readBigEndian(payload.getBytes(), 2, 0);
    }
  }
  
  /**
   * Skips the two-byte reason code; a payload of two bytes or fewer yields an empty string, and
   * isValid is passed on to the decoder.
   */
  public static String parseReasonString(GByteVector payload, boolean isValid)
  {
    int length = payload.size();
    length -= 2;
    
    if (length <= 0) {
      return Helpers.staticString("");
    } else {
      GByteVector reasonBytes = new ByteVector(length);
      reasonBytes.appendRange(payload.getBytes(), 2, length);
      return reasonBytes.stringEncode(Helpers.staticString("UTF-8"), isValid);
    }
  }
  
  /**
   * The layout is FIN plus opcode, then length bytes, then the mask key at headerLength, then the
   * masked payload at headerLength + 4; a 300-byte payload gives byte 1 = 0xFE, bytes 2 and 3 = 1
   * and 44, key at 4..7 and payload from 8 in a 308-byte frame.
   */
  public static byte[] prepareFrame(byte[] payload, int opcode)
  {
    int payloadLength = payload.length;
    byte[] frame = new byte[calculateFrameSize(payloadLength)];

    int headerLength = getHeaderLengthFromPayloadLength(payloadLength);
    int secondByteIndex = headerLength;
    int maskIndex = headerLength + 4;

    // Set fin bit and opcode.
    frame[0] = (byte) (FIN_BIT | (byte) (opcode));
    
    if (payloadLength <= 125) {
      // Short header.
      frame[SHORT_OPCODE] = (byte) (payloadLength | MASK_FLAG);
    } else {
      if (payloadLength <= 65535) {
        // Smaller than an unsigned 16-bit, length encode accordingly.
        frame[SHORT_OPCODE] = (byte) (0x7E | MASK_FLAG);
        // High byte of the 16-bit length; for 300 that is 1, with the low byte 44 below.
        frame[EXTENDED_SIZE_CODE] = (byte) Math.floor(payloadLength / 256D);
        frame[EXTENDED_SIZE_CODE + 1] = (byte) (payloadLength & 0xFF);
      } else {
        // Larger than an unsigned 16-bit, length encode accordingly.
        frame[SHORT_OPCODE] = (byte) (0x7F | MASK_FLAG);
        
        // Eight bytes, most significant first, each taken by dividing by a power of two and
        // keeping the low eight bits.
        frame[EXTENDED_SIZE_CODE] = (byte) ((int) Math.floor(payloadLength / Math.pow(2D, 56.0D)) & 0xFF);
        frame[EXTENDED_SIZE_CODE + 1] = (byte) ((int) Math.floor(payloadLength / Math.pow(2D, 48.0D)) & 0xFF);
        frame[EXTENDED_SIZE_CODE + 2] = (byte) ((int) Math.floor(payloadLength / Math.pow(2D, 40.0D)) & 0xFF);
        frame[EXTENDED_SIZE_CODE + 3] = (byte) ((int) Math.floor(payloadLength / Math.pow(2D, 32.0D)) & 0xFF);
        frame[EXTENDED_SIZE_CODE + 4] = (byte) ((int) Math.floor(payloadLength / Math.pow(2D, 24.0D)) & 0xFF);
        frame[EXTENDED_SIZE_CODE + 5] = (byte) ((int) Math.floor(payloadLength / Math.pow(2D, 16.0D)) & 0xFF);
        frame[EXTENDED_SIZE_CODE + 6] = (byte) ((int) Math.floor(payloadLength / Math.pow(2D, 8.0D)) & 0xFF);
        frame[EXTENDED_SIZE_CODE + 7] = (byte) (payloadLength & 0xFF);
      }
    }
    
    // Place the payload in its position.
    Helpers.copyByteArray(payload, 0, frame, maskIndex, payloadLength);
    
    // Generate masking key and place that in position.
    byte[] maskingKey = generateMaskKey();
    // The key goes right after the length bytes, which is why secondByteIndex equals headerLength.
    Helpers.copyByteArray(maskingKey, 0, frame, secondByteIndex, maskingKey.length);
    
    // Perform masking on payload.
    applyMask(frame, maskingKey, maskIndex);
    
    return frame;
  }
  
  /**
   * Splits a close code into high then low byte, e.g. 1000 gives 0x03, 0xE8; codes above 65535
   * yield null.
   */
  public static byte[] prepareReasonCode(int payload)
  {
    if (payload > 65535) {
      return null; 
    }
    
    return new byte[] {
      ((byte) (payload >> 8)),
      ((byte) (payload))
    };
  }
  
  /**
   * Each of the four key bytes comes from Platform.random() scaled by 256, floored and narrowed to
   * a byte.
   */
  private static byte[] generateMaskKey()
  {
    byte[] result = new byte[4];
    byte randomByteOutput = 0;

    for (int i = 0; i < 4; i++) {
      double multival = Platform.random() * 256D;
      randomByteOutput = (byte) Math.floor(multival);
      result[i] = randomByteOutput;
    }
    
    return result;
  }
  
  /**
   * XORs every byte from start to the end of the array in place with the key, cycling through its
   * four bytes.
   */
  private static byte[] applyMask(byte[] payload, byte[] key, int start)
  {
    for (int i = 0, length = payload.length - start; i < length; i++) {
      payload[i + start] = (byte) (payload[i + start] ^ key[i % 4]);
    }
    
    return payload;
  }
  
  /**
   * Flag to denote a payload-segment ends with this packet.
   */
  private static final int FIN_BIT = 0x80;
  
  /**
   * Opcode for indication of streaming continuation.
   */
  public static final int OP_CONTINUATION = 0;
  
  /**
   * Opcode for indication of a text payload.
   */
  public static final int OP_TEXT = 0x01;
  
  /**
   * Opcode for indication of a binary payload.
   */
  public static final int OP_BINARY = 0x02;
  
  /**
   * Connection close opcode.
   */
  public static final int OP_CLOSE = 0x08;
  
  /**
   * Ping opcode.
   */
  public static final int OP_PING = 0x09;
  
  /**
   * Pong opcode.
   */
  public static final int OP_PONG = 0x0A;
  
  /**
   * Mask for extracting the opcode.
   */
  private static final int OPCODE_MASK = 0x0F;
  
  /**
   * Mask for whether or not the payload is masked or not.
   */
  private static final int MASK_FLAG = 0x80;
  
  /**
   * Mask to extract the actual payload length at the short offset.
   */
  private static final int PAYLOAD_LENGTH_MASK = 0x7F;
  
  /**
   * Byte mask for the unsigned quantities in the Java byte.
   */
  private static final int BYTE_MASK = 0xFF;
  
  /**
   * Index position of where the payload-length short value is located.
   */
  private static final int SHORT_OPCODE = 1;
  
  /**
   * Index position of where the payload-length extended value is located.
   */
  private static final int EXTENDED_SIZE_CODE = 2;
}
