/*
 * Encodes and decodes the heartbeat with ByteBuffer in its default big-endian order.
 */
package com.selnelor.multiscreen.protocol.message;

import java.nio.ByteBuffer;

/**
 * The keep-alive heartbeat both sides exchange, 6 bytes big-endian: a 2-byte tag naming the sender
 * side, then a 4-byte value.
 */
public class CheckNetworkRequest {
  private static final int SIZE = 6;

  private short mTag = 0;
  private int mValue = 0;

  public CheckNetworkRequest() {
  }

  public CheckNetworkRequest(short tag, int value) {
    this.mTag = tag;
    this.mValue = value;
  }

  public short getTag() {
    return mTag;
  }

  public void setTag(short tag) {
    this.mTag = tag;
  }

  public byte[] getData() {
    // For example, tag 1 and value 2 encode as 00 01 00 00 00 02.
    return ByteBuffer.allocate(SIZE).putShort(mTag).putInt(mValue).array();
  }

  /**
   * @return the request the first 6 bytes of data hold, or null when data is shorter.
   */
  public CheckNetworkRequest getCheckNetworkRequestfromBytes(byte[] data) {
    if (data == null || data.length < SIZE) {
      return null;
    }
    ByteBuffer buf = ByteBuffer.wrap(data);
    return new CheckNetworkRequest(buf.getShort(), buf.getInt());
  }
}
