/*
 * Stand-in for the StreamCQL host's operator API, which no registry serves: only the members the
 * operators of this project call.
 */
package com.huawei.streaming.operator;

import com.huawei.streaming.exception.StreamingException;

/**
 * Hands one output tuple of an operator on to the next part of the application.
 */
public interface IEmitter {
    void emit(Object[] data) throws StreamingException;
}
