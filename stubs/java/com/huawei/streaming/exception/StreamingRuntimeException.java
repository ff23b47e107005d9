/*
 * Stand-in for the StreamCQL host's operator API, which no registry serves: only the members the
 * operators of this project call.
 */
package com.huawei.streaming.exception;

public class StreamingRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public StreamingRuntimeException(String message) {
        super(message);
    }
}
