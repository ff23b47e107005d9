/*
 * Holds a property name or literal text with a type tag, and turns an event's property, or the
 * text itself, into a value of that type.
 */
package com.minofen.streaming.security.listener;

import com.espertech.esper.client.EventBean;

public class PropertyUtils {

	private static final String LONG = "LONG";
	private static final String INTEGER = "INTEGER";
	private static final String DOUBLE = "DOUBLE";
	private static final String FLOAT = "FLOAT";
	private static final String STRING = "STRING";

	private String value;
	private String type;

	public PropertyUtils(String value, String type) {
		this.value = value;
		this.type = type;
	}

	/**
	 * Reads the property, turns it into text and parses that by type, so a null property gives
	 * "null", which fails for the four number types; an unknown type falls back to the text.
	 */
	public Object resolver(EventBean eventBean) {
		switch (this.type) {
			case LONG:
				return Long.valueOf(String.valueOf(eventBean.get(this.value)));
			case INTEGER:
				return Integer.valueOf(String.valueOf(eventBean.get(this.value)));
			case FLOAT:
				return Float.valueOf(String.valueOf(eventBean.get(this.value)));
			case DOUBLE:
				return Double.valueOf(String.valueOf(eventBean.get(this.value)));
			case STRING:
				return String.valueOf(eventBean.get(this.value));
		}
		return String.valueOf(eventBean.get(this.value));
	}

	public Object resolver() {
		switch (this.type) {
			case LONG:
				return Long.valueOf(this.value);
			case INTEGER:
				return Integer.valueOf(this.value);
			case FLOAT:
				return Float.valueOf(this.value);
			case DOUBLE:
				return Double.valueOf(this.value);
		}
		return this.value;
	}
}
