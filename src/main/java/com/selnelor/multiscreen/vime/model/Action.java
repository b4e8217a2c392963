/*
 * Plain model of one message: the clients and the parser build it, and SaxVirtualIMEClient turns
 * it into XML. A new Action asks for no answer, since responseFlag starts as no and responseId as
 * 0.
 */
package com.selnelor.multiscreen.vime.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One message of the virtual IME protocol: its id and name, whether the receiver is to answer
 * ("yes" or "no") and with which id, and its arguments in order.
 */
public class Action {
	private static final String TAG = "Action";

	private int id;
	private String name;
	private String responseFlag = "no";
	private int responseId = 0;
	private List<Argument> argumentList = new ArrayList<Argument>();

	public Action(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setResponseFlag(String responseFlag) {
		this.responseFlag = responseFlag;
	}

	public String getResponseFlag() {
		return responseFlag;
	}

	public void setResponseId(int responseId) {
		this.responseId = responseId;
	}

	public int getResponseId() {
		return responseId;
	}

	public void addArgument(Argument argument) {
		argumentList.add(argument);
	}

	/**
	 * Returns the list itself, not a copy, so changes made through it alter the action.
	 */
	public List<Argument> getArgumentList() {
		return argumentList;
	}

	/**
	 * Throws IndexOutOfBoundsException when index is outside the arguments added so far.
	 */
	public Argument getArgument(int index) {
		return argumentList.get(index);
	}

	/**
	 * Logs at debug level, one line for the action and one for each argument.
	 */
	public void debugInfor() {
		Log.d(TAG, "action " + id + " " + name + " responseFlag=" + responseFlag + " responseId=" + responseId);
		for (Argument argument : argumentList) {
			Log.d(TAG, "  " + argument.getName() + " (" + argument.getType() + ") = " + argument.getVaule());
		}
	}
}
