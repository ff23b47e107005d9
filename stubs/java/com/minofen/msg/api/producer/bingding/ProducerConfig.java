/*
 * Replacement for the maker's message client, which no registry serves: the members the sink
 * calls, handing each record on to kafka-clients.
 */
package com.minofen.msg.api.producer.bingding;

import com.minofen.msg.api.common.MessagePriorityEnum;
import com.minofen.msg.api.common.SerializerTypeEnum;

/**
 * Where a producer sends: svrUrl is "kafka|host:port[,host:port]", then the topic.
 */
public class ProducerConfig {
    private final String svrUrl;
    private final String topic;
    private final MessagePriorityEnum priority;
    private SerializerTypeEnum serializer = SerializerTypeEnum.STRING;

    public ProducerConfig(String svrUrl, String topic, MessagePriorityEnum priority) {
        this.svrUrl = svrUrl;
        this.topic = topic;
        this.priority = priority;
    }

    public void setSerializer(SerializerTypeEnum serializer) {
        this.serializer = serializer;
    }

    public String getSvrUrl() {
        return svrUrl;
    }

    public String getTopic() {
        return topic;
    }
}
