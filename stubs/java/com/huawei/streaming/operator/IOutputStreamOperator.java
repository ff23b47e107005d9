/*
 * Stand-in for the StreamCQL host's operator API, which no registry serves: only the members the
 * operators of this project call.
 */
package com.huawei.streaming.operator;

import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.event.TupleEvent;
import com.huawei.streaming.exception.StreamingException;
import com.huawei.streaming.serde.StreamSerDe;

import java.io.Serializable;

/**
 * A sink: the host hands it every tuple of its input stream.
 */
public interface IOutputStreamOperator extends Serializable {
    void setConfig(StreamingConfig conf) throws StreamingException;

    StreamingConfig getConfig();

    void setSerDe(StreamSerDe serde);

    StreamSerDe getSerDe();

    void initialize() throws StreamingException;

    void execute(String streamName, TupleEvent event) throws StreamingException;

    void destroy() throws StreamingException;
}
