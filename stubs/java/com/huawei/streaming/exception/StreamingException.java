/*
 * Stand-in for the StreamCQL host's operator API, which no registry serves: only the members the
 * operators of this project call.
 */
package com.huawei.streaming.exception;

public class StreamingException extends Exception {
    private static final long serialVersionUID = 1L;

    public StreamingException(String message) {
        super(message);
    }
}
