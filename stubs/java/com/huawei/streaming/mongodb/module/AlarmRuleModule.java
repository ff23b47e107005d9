/*
 * Replacement for the host's alarm rule model, which no registry serves: the getters the
 * operators call.
 */
package com.huawei.streaming.mongodb.module;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * An alarm rule: its description and, for each alarm level, the channels to send on.
 */
public class AlarmRuleModule implements Serializable {
    private static final long serialVersionUID = 1L;

    private String desc;
    private Map<String, List<AlarmChannel>> channels;

    public AlarmRuleModule(String desc, Map<String, List<AlarmChannel>> channels) {
        this.desc = desc;
        this.channels = channels;
    }

    public String getDesc() {
        return desc;
    }

    public Map<String, List<AlarmChannel>> getChannels() {
        return channels;
    }
}
