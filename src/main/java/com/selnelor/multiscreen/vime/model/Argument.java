/*
 * Immutable triple that SaxVirtualIMEClient writes out with toString; for type int the parser
 * expects text that reads as an integer.
 */
package com.selnelor.multiscreen.vime.model;

/**
 * One named, typed value of an Action. The types in use are "int" (an Integer) and "String".
 */
public class Argument {
	private String name;
	private String type;
	private Object value;

	public Argument(String name, String type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Object getVaule() {
		return value;
	}
}
