/*
 * Pairs a service name with its port; RemoteSender reads the port.
 */
package com.selnelor.multiscreen.protocol;

/**
 * One service of a device: its name and the port it listens on.
 */
public class ServiceInfo {

  private String mServiceName = null;
  /**
   * -1 until setServicePort is called.
   */
  private int mServicePort = -1;

  public void setServiceName(String name) {
    this.mServiceName = name;
  }

  public void setServicePort(int port) {
    this.mServicePort = port;
  }

  public int getServicePort() {
    return mServicePort;
  }
}
