/*
 * Stand-in for the StreamCQL host's operator API, which no registry serves: only the members the
 * operators of this project call.
 */
package com.huawei.streaming.event;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * A stream's schema: its name and the names of its fields in order.
 */
public class TupleEventType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<String> attributeNames;

    public TupleEventType(String name, String... attributeNames) {
        this.name = name;
        this.attributeNames = Arrays.asList(attributeNames);
    }

    public int getAttributeIndex(String attributeName) {
        return attributeNames.indexOf(attributeName);
    }
}
