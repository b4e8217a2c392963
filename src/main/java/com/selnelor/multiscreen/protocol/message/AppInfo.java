/*
 * Plain holder for one entry of the app list: setters fill it and getters read it back, with no
 * checks in either.
 */
package com.selnelor.multiscreen.protocol.message;

/**
 * One application of the device's app list: its index, name, package and icon.
 */
public class AppInfo {
  private int mPackageIndex = 0;
  private String mAppName = null;
  private String mPackageName = null;
  private byte[] mPackageIcon = null;

  public int getPackageIndex() {
    return mPackageIndex;
  }

  public void setPackageIndex(int index) {
    this.mPackageIndex = index;
  }

  public String getAppName() {
    return mAppName;
  }

  public void setAppName(String name) {
    this.mAppName = name;
  }

  public String getPackageName() {
    return mPackageName;
  }

  public void setPackageName(String packageName) {
    this.mPackageName = packageName;
  }

  public byte[] getPackageIcon() {
    return mPackageIcon;
  }

  /**
   * The array is stored as given, so later changes made by the caller show through getPackageIcon.
   */
  public void setPackageIcon(byte[] icon) {
    this.mPackageIcon = icon;
  }
}
