/*
 * Replacement for the maker's message client, which no registry serves: the members the sink
 * calls, handing each record on to kafka-clients.
 */
package com.minofen.msg.api;

/**
 * One message: its text.
 */
public class MessageRecord {
    private final String value;

    public MessageRecord(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
