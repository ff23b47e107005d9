/*
 * Turns Esper events into security event records and sends each record, with a stored copy, to
 * every emitter. The constructor reads the module's settings once: category, severity, event
 * source, protocol, tags, source address, message, log time, sub-category and a JSON list of extra
 * fields. A constant setting goes into a template object, and a setting written as $(name) becomes
 * a PropertyUtils lookup under its output key. On update, the lookups are resolved against the
 * first new event and written into the template. The event time, rule and event ids and a channel
 * are added, and a copy gains display time and rule details. Both are then emitted as strings.
 */
package com.minofen.streaming.security.listener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;
import com.huawei.streaming.mongodb.module.EsperEPLModule;
import com.huawei.streaming.operator.IEmitter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 安服日志事件发送
 */

public class TitanEventSendListener implements UpdateListener {
    private static final Logger logger = LoggerFactory.getLogger(TitanEventSendListener.class);
    /**
     * Local-time format, used only for the copy's display time.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private Map<String, IEmitter> emitters;
    private static final String varPrefix = "$(";
    private static final String LONG = "LONG";
    private static final String INTEGER = "INTEGER";
    private static final String DOUBLE = "DOUBLE";
    private static final String FLOAT = "FLOAT";
    private static final String STRING = "STRING";
    private static final String categoryKey = "category";
    private static final String subCategoryKey = "sub_category";
    private static final String eventSourceKey = "event_source";
    private static final String securityTagsKey = "tags";
    private static final String protoKey = "proto";
    private static final String severityKey = "severity";
    private static final String srcIpKey = "src_ip";
    private static final String messageKey = "message";
    private static final String logTimeKey = "log_time";
    private static final String eventTimeKey = "event_time";
    /**
     * Keys read from each element of the fields array: output key, type tag and value.
     */
    private static final String fieldKeyKey = "sec_field";
    private static final String fieldTypeKey = "sec_field_type";
    private static final String fieldValueKey = "sec_value";

    private EsperEPLModule module = new EsperEPLModule();
    /**
     * Output key to lookup, resolved on every update; an extra field with the same key as a fixed
     * setting replaces that setting's entry.
     */
    private Map<String, PropertyUtils> eventKV = new HashMap<String, PropertyUtils>();
    /**
     * Template shared by all updates; resolved values are written into it in place, so each key
     * keeps its last value between calls.
     */
    private JSONObject titanEvent = new JSONObject();

    /**
     * Each setting written as $(name) becomes a lookup of property name on every event. Any other
     * value is stored as a constant. Any failure, such as a null setting, is logged and thrown, so
     * no half-set listener is added.
     */
    public TitanEventSendListener(EsperEPLModule module, Map<String, IEmitter> emitters) {
        // The Z stands for UTC, so the time is printed in UTC.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            this.module = module;
            this.emitters = emitters;
            // category
            String categoryValue = module.getCategory();
            if (categoryValue.startsWith(varPrefix)) {
                eventKV.put(categoryKey, new PropertyUtils(categoryValue.substring(varPrefix.length(), categoryValue.length() - 1), STRING));
            } else {
                titanEvent.put(categoryKey, categoryValue);
            }
            // severity
            String severityValue = module.getSeverity();
            if (severityValue.startsWith(varPrefix)) {
                // A variable severity such as $(level) reads property level and parses it as an
                // Integer.
                eventKV.put(severityKey, new PropertyUtils(severityValue.substring(varPrefix.length(), severityValue.length() - 1), INTEGER));
            } else {
                // A constant severity must parse as an Integer, or setup fails here.
                titanEvent.put(severityKey, Integer.valueOf(severityValue));
            }
            // eventSource
            String eventSourceValue = module.getEventSource();
            if (eventSourceValue.startsWith(varPrefix)) {
                eventKV.put(eventSourceKey, new PropertyUtils(eventSourceValue.substring(varPrefix.length(), eventSourceValue.length() - 1), STRING));
            } else {
                titanEvent.put(eventSourceKey, eventSourceValue);
            }
            // proto
            String protoValue = module.getProto();
            if (protoValue.startsWith(varPrefix)) {
                eventKV.put(protoKey, new PropertyUtils(protoValue.substring(varPrefix.length(), protoValue.length() - 1), STRING));
            } else {
                titanEvent.put(protoKey, protoValue);
            }
            // tags
            String tagsValue = module.getSecurityTags();
            if (tagsValue.startsWith(varPrefix)) {
                // The tags setting is kept as one string and is not split.
                eventKV.put(securityTagsKey, new PropertyUtils(tagsValue.substring(varPrefix.length(), tagsValue.length() - 1), STRING));
            } else {
                titanEvent.put(securityTagsKey, tagsValue);
            }
            // srcIp
            String srcIpValue = module.getSrcIp();
            if (srcIpValue.startsWith(varPrefix)) {
                eventKV.put(srcIpKey, new PropertyUtils(srcIpValue.substring(varPrefix.length(), srcIpValue.length() - 1), STRING));
            } else {
                titanEvent.put(srcIpKey, srcIpValue);
            }
            // message
            String messageValue = module.getMessage();
            if (messageValue.startsWith(varPrefix)) {
                eventKV.put(messageKey, new PropertyUtils(messageValue.substring(varPrefix.length(), messageValue.length() - 1), STRING));
            } else {
                titanEvent.put(messageKey, messageValue);
            }
            // logTime
            String logTimeValue = module.getLogTime();
            if (logTimeValue.startsWith(varPrefix)) {
                eventKV.put(logTimeKey, new PropertyUtils(logTimeValue.substring(varPrefix.length(), logTimeValue.length() - 1), STRING));
            } else {
                titanEvent.put(logTimeKey, logTimeValue);
            }
            // subCategory
            String subCategoryValue = module.getSubCategory();
            if (subCategoryValue.startsWith(varPrefix)) {
                eventKV.put(subCategoryKey, new PropertyUtils(subCategoryValue.substring(varPrefix.length(), subCategoryValue.length() - 1), STRING));
            } else {
                titanEvent.put(subCategoryKey, subCategoryValue);
            }
            // fields
            JSONArray fieldArray = JSONArray.parseArray(module.getFields());
            for (int i = 0; i < fieldArray.size(); i++) {
                JSONObject fieldJson = fieldArray.getJSONObject(i);
                String fieldKey = fieldJson.getString(fieldKeyKey);
                String fieldValue = fieldJson.getString(fieldValueKey);
                String fieldType = fieldJson.getString(fieldTypeKey);
                // A field with no value makes startsWith throw, so setup fails for the whole
                // listener.
                if (fieldValue.startsWith(varPrefix)) {
                    eventKV.put(fieldKey, new PropertyUtils(fieldValue.substring(varPrefix.length(), fieldValue.length() - 1), fieldType));
                } else {
                    // A constant field value stays a string, whatever its type tag says.
                    titanEvent.put(fieldKey, fieldValue);
                }
            }
            logger.info("init TitanEventSendListener success, moduleId:" + module.getId());
        } catch (Exception e) {
            logger.error("init TitanEventSendListener error! Exception detail as {}.", e);
            throw new IllegalArgumentException("init TitanEventSendListener error, moduleId:" + module.getId(), e);
        }
    }

    @Override
    public void update(EventBean[] newBeans, EventBean[] oldBeans) {
        logger.info(module.getId() + "-->>TitanEventSendListener was called!!!!");
        try {
            if (newBeans != null) {
                // Only the first new event is used; any others in the same call are ignored.
                EventBean eventBean = newBeans[0];
                JSONObject event = titanEvent;
                for (String key : eventKV.keySet()) {
                    event.put(key, eventKV.get(key).resolver(eventBean));
                }
                // The time is in UTC, marked by the literal Z.
                event.put(eventTimeKey, sdf.format(new Date()));
                // Both ids are built from the module's settings with a fixed prefix, so they are
                // the same for every event of this module.
                event.put("rule_id", "titanRule-" + module.getId());
                event.put("event_id", "titanEvent-" + module.getEventId());
                event.put("channel", "kafka");
                // The copy gets a display time, rule fields and a store type that the record sent
                // first leaves out.
                JSONObject cloneJson = (JSONObject) event.clone();
                cloneJson.put("time", sdf2.format(new Date()));
                cloneJson.put("ruleName", module.getRuleName());
                cloneJson.put("ruleDesc", module.getRuleDesc());
                cloneJson.put("storeType", "secEvent");
                // The first element is the record itself, and the second is the copy with storage
                // details.
                Object[] result = new Object[] { event.toString(), cloneJson.toString() };
                // Emit result
                for (IEmitter emitter : emitters.values()) {
                    emitter.emit(result);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so one failing event does not end later updates.
            logger.error("TitanEventSendListener update error! Exception detail as {}.", e);
        }
    }
}
