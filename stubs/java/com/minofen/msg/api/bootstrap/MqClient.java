/*
 * Replacement for the maker's message client, which no registry serves: the members the sink
 * calls, handing each record on to kafka-clients.
 */
package com.minofen.msg.api.bootstrap;

import com.minofen.msg.api.producer.MqProducer;
import com.minofen.msg.api.producer.bingding.ProducerConfig;

public class MqClient {

    /**
     * A producer for the config's topic; only "kafka|" server addresses are known.
     */
    public static MqProducer buildProducer(ProducerConfig config) {
        String svrUrl = config.getSvrUrl();
        if (!svrUrl.startsWith("kafka|")) {
            throw new IllegalArgumentException("unknown message server: " + svrUrl);
        }
        return new MqProducer(svrUrl.substring("kafka|".length()), config.getTopic());
    }
}
