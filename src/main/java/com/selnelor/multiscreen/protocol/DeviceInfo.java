/*
 * Holds what discovery learned about one device. DeviceDiscovery compares getDeviceIP to skip
 * duplicates, and RemoteSender looks services up by name to find the port to send to.
 */
package com.selnelor.multiscreen.protocol;

import java.util.HashMap;

/**
 * A device found on the network: its address, its host name and the services it advertises, each
 * under its service name.
 */
public class DeviceInfo {

  private String mDeviceIP = null;
  private String mHostname = null;
  private HashMap<String, ServiceInfo> mServices = new HashMap<String, ServiceInfo>();

  public DeviceInfo() {
  }

  public DeviceInfo(String ip) {
    this.mDeviceIP = ip;
  }

  public String getDeviceIP() {
    return mDeviceIP;
  }

  public void setDeviceIP(String ip) {
    this.mDeviceIP = ip;
  }

  public String getHostname() {
    return mHostname;
  }

  public void setHostname(String hostname) {
    this.mHostname = hostname;
  }

  /**
   * A second service under the same name replaces the first.
   */
  public void addService(String name, ServiceInfo service) {
    mServices.put(name, service);
  }

  /**
   * @return the service advertised under name, or null when the device has none.
   */
  public ServiceInfo getService(String name) {
    return mServices.get(name);
  }
}
