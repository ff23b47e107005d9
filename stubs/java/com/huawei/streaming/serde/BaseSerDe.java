/*
 * Stand-in for the StreamCQL host's operator API, which no registry serves: only the members the
 * operators of this project call.
 */
package com.huawei.streaming.serde;

import com.huawei.streaming.event.TupleEvent;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSerDe implements StreamSerDe {
    private static final long serialVersionUID = 1L;

    /**
     * The tuples an event holds, each as its array of values; one event holds one tuple.
     */
    public static List<Object[]> changeEventsToList(TupleEvent event) {
        List<Object[]> events = new ArrayList<Object[]>();
        events.add(event.getAllValues());
        return events;
    }
}
