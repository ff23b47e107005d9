/*
 * Stand-in for the StreamCQL host's operator API, which no registry serves: only the members the
 * operators of this project call.
 */
package com.huawei.streaming.operator;

import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.exception.StreamingException;
import com.huawei.streaming.serde.StreamSerDe;

import java.io.Serializable;

/**
 * A source: the host calls execute() again and again, and each call may emit tuples.
 */
public interface IInputStreamOperator extends Serializable {
    void setConfig(StreamingConfig conf) throws StreamingException;

    StreamingConfig getConfig();

    void setEmitter(IEmitter emitter);

    void setSerDe(StreamSerDe serde);

    StreamSerDe getSerDe();

    void initialize() throws StreamingException;

    void execute() throws StreamingException;

    void destroy() throws StreamingException;
}
