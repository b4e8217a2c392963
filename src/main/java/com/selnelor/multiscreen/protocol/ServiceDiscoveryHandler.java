/*
 * Splits a service discovery exchange into reading the request body and writing the answer body,
 * each on the connection's data streams.
 */
package com.selnelor.multiscreen.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Server side of a service discovery connection: reads the request and writes the answer.
 */
public interface ServiceDiscoveryHandler {

  void sendBody(DataOutputStream out) throws IOException;

  /**
   * @return the type of the message read.
   */
  int readBody(DataInputStream in) throws IOException;
}
