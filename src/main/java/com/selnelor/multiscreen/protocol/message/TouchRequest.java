/*
 * Collects finger positions in fixed arrays of ten, and encodes the first mFingerNum of them for
 * RemoteTouch.
 */
package com.selnelor.multiscreen.protocol.message;

import java.nio.ByteBuffer;

/**
 * One multi-touch report: the number of fingers, then for each finger its x, y and whether it is
 * pressed (1) or released (0), all as 4-byte big-endian ints.
 */
public class TouchRequest {
  private static final int MAX_FINGER_NUM = 10;

  private int mFingerNum = 0;
  private final int[] mX = new int[MAX_FINGER_NUM];
  private final int[] mY = new int[MAX_FINGER_NUM];
  private final int[] mPressed = new int[MAX_FINGER_NUM];

  public void setFingerNum(int num) {
    this.mFingerNum = num;
  }

  public void setFingerInfo(int finger, int x, int y, int pressed) {
    mX[finger] = x;
    mY[finger] = y;
    mPressed[finger] = pressed;
  }

  public byte[] getData() {
    // Four bytes for the count plus 12 per finger, so two fingers give 28 bytes. fingerNum must
    // stay between 0 and 10, or allocate or the loop throws.
    ByteBuffer buf = ByteBuffer.allocate(4 + mFingerNum * 12);
    buf.putInt(mFingerNum);
    for (int i = 0; i < mFingerNum; i++) {
      buf.putInt(mX[i]).putInt(mY[i]).putInt(mPressed[i]);
    }
    return buf.array();
  }
}
