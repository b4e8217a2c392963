/*
 * One callback, with no arguments, for the loss of heartbeats.
 */
package com.selnelor.multiscreen.vime.model;

/**
 * Told when the phone's heartbeats stop arriving.
 */
public interface NetStatListener {

	void netAffectIME();
}
