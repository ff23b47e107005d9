/*
 * Replacement for the maker's message client, which no registry serves: the members the sink
 * calls, handing each record on to kafka-clients.
 */
package com.minofen.msg.api.common;

public enum MessagePriorityEnum {
    LOW
}
