/*
 * Holds one multicast discovery frame and converts it to and from bytes. It uses the same layout
 * as DeviceServiceMessage: 8-byte request id, 4-byte type, 4-byte reserve, 4-byte body length,
 * then the body.
 */
package com.selnelor.multiscreen.protocol.message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MulticastMessage {
  public static final int MAX_LENGTH = 1024;
  private static int MESSAGE_HEAD_SIZE = 16;
  public static int TYPE_REQUEST = 1;
  public static int TYPE_RESPONSE = 2;

  public long mRequestId = 0;
  public int mType = 0;
  public int mReserve = 0;
  public byte[] mBody;
  public String mHostname = null;

  public byte[] getBytes() {
    ByteBuffer head = ByteBuffer.allocate(MESSAGE_HEAD_SIZE);
    head.putLong(mRequestId);
    head.putInt(mType);
    head.putInt(mReserve);

    ByteBuffer data;
    if (mBody != null) {
      int len = MESSAGE_HEAD_SIZE + 4 + mBody.length;
      data = ByteBuffer.allocate(len);
      data.put(head.array());
      data.putInt(mBody.length);
      data.put(mBody);
    } else {
      int len = MESSAGE_HEAD_SIZE + 4;
      data = ByteBuffer.allocate(len);
      data.put(head.array());
      data.putInt(0);
    }
    return data.array();
  }

  public static MulticastMessage fromByteArray(byte[] data)
      throws IOException {
    MulticastMessage msg = new MulticastMessage();
    DataInputStream in = new DataInputStream(
        new ByteArrayInputStream(data));

    // readLong and readInt throw EOFException if data holds fewer than 20 bytes.
    msg.mRequestId = in.readLong();
    msg.mType = in.readInt();
    msg.mReserve = in.readInt();

    int len = in.readInt();
    if (len > 0) {
      // The body is capped at the bytes left in the array, so a datagram shorter than its declared
      // length gives a shorter body; a length of 100 with 40 bytes left gives a 40-byte body.
      msg.mBody = new byte[Math.min(len, in.available())];
      in.read(msg.mBody);
    } else {
      msg.mBody = null;
    }

    return msg;
  }
}
