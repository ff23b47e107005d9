/*
 * Holds one rule change as a kind string and its rule documents in a JSON array; both are set in
 * the constructor and have no setters.
 */
package com.minofen.streaming.security.listener.rule;

import com.alibaba.fastjson.JSONArray;

//规则事件：类型(init、update、delete)及其规则数据
public class RuleEvent {

    private String type;

    private JSONArray data;

    public RuleEvent(String type, JSONArray data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public JSONArray getData() {
        return data;
    }
}
