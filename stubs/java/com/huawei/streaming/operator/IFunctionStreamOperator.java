/*
 * Stand-in for the StreamCQL host's operator API, which no registry serves: only the members the
 * operators of this project call.
 */
package com.huawei.streaming.operator;

import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.event.TupleEvent;
import com.huawei.streaming.exception.StreamingException;
import com.huawei.streaming.streams.Schema;

import java.io.Serializable;
import java.util.Map;

/**
 * A user-defined function operator: tuples in, tuples out through its emitters (one per output
 * stream). The host calls setConfig(conf, schemas), setEmitter and initialize, then execute for
 * each tuple.
 */
public interface IFunctionStreamOperator extends Serializable {
    void setConfig(StreamingConfig conf) throws StreamingException;

    void setConfig(StreamingConfig conf, Map<String, Schema> schemas) throws StreamingException;

    StreamingConfig getConfig();

    void setEmitter(Map<String, IEmitter> emitterMap);

    void initialize() throws StreamingException;

    void execute(String streamName, TupleEvent event) throws StreamingException;

    void destroy() throws StreamingException;
}
