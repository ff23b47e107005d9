/*
 * Callback that FilterRuleManager and the updaters call with "init", "update" or "delete" rule
 * events.
 */
package com.minofen.streaming.security.listener.rule;

import com.alibaba.fastjson.JSONArray;

//规则更新监听接口
public interface RuleListener {

    //处理规则的增、删、改事件
    public JSONArray handleRuleEvent(RuleEvent ruleEvent);

    public void printRule();
}
