/*
 * Stand-in for the StreamCQL host's operator API, which no registry serves: only the members the
 * operators of this project call.
 */
package com.huawei.streaming.streams;

import java.io.Serializable;

/**
 * A stream's schema as the host hands it to setConfig; the operators here do not read it.
 */
public class Schema implements Serializable {
    private static final long serialVersionUID = 1L;
}
