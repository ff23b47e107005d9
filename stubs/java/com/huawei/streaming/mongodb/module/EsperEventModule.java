/*
 * Replacement for the host's event model, which no registry serves: one complex_event_module
 * document with the getters the operators call.
 */
package com.huawei.streaming.mongodb.module;

import java.util.Map;

/**
 * An event type: its name and its columns, each column name to a type name such as "string",
 * "int", "long" or "double", which Esper resolves itself.
 */
public class EsperEventModule {
    private final String eventName;
    private final Map<String, Object> event;

    public EsperEventModule(String eventName, Map<String, Object> event) {
        this.eventName = eventName;
        this.event = event;
    }

    public String getEventName() {
        return eventName;
    }

    public Map<String, Object> getEvent() {
        return event;
    }
}
