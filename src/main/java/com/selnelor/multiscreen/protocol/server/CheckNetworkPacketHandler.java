package com.selnelor.multiscreen.protocol.server;

import java.net.DatagramPacket;

/**
 * Handles one heartbeat the CheckNetworkServer received.
 */
public interface CheckNetworkPacketHandler {

  /**
   * @param dp the packet received
   * @param clientTag the tag a client's heartbeat carries
   * @param serverTag the tag the answer carries
   */
  void processPacket(DatagramPacket dp, short clientTag, short serverTag);
}
