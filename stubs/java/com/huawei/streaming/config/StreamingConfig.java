/*
 * Stand-in for the StreamCQL host's operator API, which no registry serves: only the members the
 * operators of this project call.
 */
package com.huawei.streaming.config;

import java.util.HashMap;

/**
 * The operators' configuration: names to values, filled by the host from its config file.
 */
public class StreamingConfig extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public String getStringValue(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }
}
