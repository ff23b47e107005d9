/*
 * Stand-in for the StreamCQL host's operator API, which no registry serves: only the members the
 * operators of this project call.
 */
package com.huawei.streaming.serde;

import java.io.Serializable;

/**
 * Marks the (de)serializer the host gives a source or sink; the operators here only keep it.
 */
public interface StreamSerDe extends Serializable {
}
