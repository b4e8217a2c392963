/*
 * A single callback through which keep-alive reports its result.
 */
package com.selnelor.multiscreen.protocol.remote;

/**
 * Told how keep-alive with the device went: false once the device is lost.
 */
public interface KeepAliveCallBack {

    void returnConectResult(boolean result);
}
