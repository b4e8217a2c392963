/*
 * Both methods are called on ActionClient's receiving thread, not the UI thread.
 */
package com.selnelor.multiscreen.vime.model;

/**
 * Receives the actions that arrive over a virtual IME connection, and tips for the user.
 */
public interface MessageListener {

	void dealMessage(Action action);

	void showUserTip(String tipMsg);
}
