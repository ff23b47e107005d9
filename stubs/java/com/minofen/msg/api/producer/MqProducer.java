/*
 * Replacement for the maker's message client, which no registry serves: the members the sink
 * calls, handing each record on to kafka-clients.
 */
package com.minofen.msg.api.producer;

import com.minofen.msg.api.MessageRecord;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Sends the text of each record to one Kafka topic.
 */
public class MqProducer {
    private final KafkaProducer<String, String> producer;
    private final String topic;

    public MqProducer(String bootstrapServers, String topic) {
        Properties props = new Properties();
        props.put("bootstrap.servers", bootstrapServers);
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        this.producer = new KafkaProducer<>(props);
        this.topic = topic;
    }

    /**
     * Sends without waiting for the broker's acknowledgement.
     */
    public void sendOneway(MessageRecord record) {
        producer.send(new ProducerRecord<>(topic, record.getValue()));
    }

    /**
     * Sends what is still buffered, then closes.
     */
    public void shutdown() {
        producer.close();
    }
}
