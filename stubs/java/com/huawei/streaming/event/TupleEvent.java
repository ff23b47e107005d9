/*
 * Stand-in for the StreamCQL host's operator API, which no registry serves: only the members the
 * operators of this project call.
 */
package com.huawei.streaming.event;

import java.io.Serializable;

/**
 * One tuple of a stream: its values in the order of its type's fields.
 */
public class TupleEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String streamName;
    private final TupleEventType eventType;
    private final Object[] allValues;

    public TupleEvent(String streamName, TupleEventType eventType, Object[] allValues) {
        this.streamName = streamName;
        this.eventType = eventType;
        this.allValues = allValues;
    }

    public Object[] getAllValues() {
        return allValues;
    }

    public Object getValue(int index) {
        return allValues[index];
    }

    /**
     * A name the type does not hold gives null.
     */
    public Object getValue(String attributeName) {
        int index = eventType.getAttributeIndex(attributeName);
        return index < 0 ? null : allValues[index];
    }
}
