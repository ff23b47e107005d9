/*
 * Turns matching Esper events into one metric record, a JSON object with a metric name, a numeric
 * value and tags, and emits it. The constructor reads the module's settings once. Constant
 * settings go straight into a template object. Settings written as $(name) become PropertyUtils
 * lookups, kept by output key. On each update, the lookups are resolved against the first new
 * event and written into that same template, and a timestamp and channel are added. A copy with
 * rule details is then made, and every emitter gets both records as strings.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenTSDBListener implements UpdateListener {

	private static Logger log = LoggerFactory.getLogger(OpenTSDBListener.class);
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
	private static final String varPrefix = "$(";
	private EsperEPLModule module = new EsperEPLModule();
	private static final String INTEGER = "INTEGER";
	private static final String LONG = "LONG";
	private static final String FLOAT = "FLOAT";
	private static final String DOUBLE = "DOUBLE";
	private static final String STRING = "STRING";
	private static final String tagNameKey = "opentsdb_tag_name";
	private static final String tagValueKey = "opentsdb_tag_value";
	private Map<String, IEmitter> emitters;
	private String value;
	private String valueType;

	/**
	 * Output keys whose values come from the event; each is resolved again on every update.
	 */
	private Map<String, PropertyUtils> metricKV = new HashMap<String, PropertyUtils>();
	/**
	 * Template reused by every update, which writes resolved values into it in place, so each key
	 * keeps its last written value between calls.
	 */
	private JSONObject metricJson = new JSONObject();

	/**
	 * Any failure is logged and thrown, so no half-set listener is added.
	 */
	public OpenTSDBListener(EsperEPLModule module, Map<String, IEmitter> emitters) {
		try {
			this.module = module;
			this.emitters = emitters;
			metricJson.put("metricName", module.getMetricName());
			value = module.getMetricValue();
			if (value.startsWith(varPrefix)) {
				// For a setting $(bytes), the text between the two-character prefix and the last
				// character, bytes, is taken as the property name and read as a Double.
				metricKV.put("metricValue", new PropertyUtils(value.substring(varPrefix.length(), value.length() - 1), DOUBLE));
			} else {
				metricJson.put("metricValue", Double.valueOf(value));
			}
			// Each element of the tag array must hold the tag name and value keys; a null value
			// makes startsWith throw and setup fails.
			JSONArray tagsArray = JSONArray.parseArray(module.getMetricTags());
			for (int i = 0; i < tagsArray.size(); i++) {
				JSONObject tagJson = tagsArray.getJSONObject(i);
				String tagName = tagJson.getString(tagNameKey);
				String tagValue = tagJson.getString(tagValueKey);
				if (tagValue.startsWith(varPrefix)) {
					// A variable tag value is read as a string, so $(host) looks up property host
					// on each event.
					metricKV.put(tagName, new PropertyUtils(tagValue.substring(varPrefix.length(), tagValue.length() - 1), STRING));
				} else {
					metricJson.put(tagName, tagValue);
				}
			}
			log.info("init OpenTSDBListener success, moduleId:" + module.getId());
		} catch (Exception e) {
			log.error("init OpenTSDBListener error! Exception detail as {}.", e);
			throw new IllegalArgumentException("init OpenTSDBListener error, moduleId:" + module.getId(), e);
		}
	}

	@Override
	public void update(EventBean[] newEvent, EventBean[] oldEvent) {
		log.info(module.getId() + "-->>updateListener was called!!!!");
		try {
			if (newEvent != null) {
				// Only the first new event is used; any others in the same call are ignored.
				EventBean eventBean = newEvent[0];
				JSONObject metricEvent = metricJson;
				for (String key : metricKV.keySet()) {
					metricEvent.put(key, metricKV.get(key).resolver(eventBean));
				}
				// Whole seconds since the epoch, so 5999 milliseconds becomes 5.
				metricEvent.put("timestamp", System.currentTimeMillis() / 1000);
				metricEvent.put("channel", "tsdb");
				// The copy gets a display time, rule fields and a store type that the plain metric
				// string leaves out.
				JSONObject cloneJson = (JSONObject) metricEvent.clone();
				cloneJson.put("time", sdf2.format(new Date()));
				cloneJson.put("ruleName", module.getRuleName());
				cloneJson.put("ruleDesc", module.getRuleDesc());
				cloneJson.put("storeType", "tsdbMetric");
				Object[] result = new Object[] { metricEvent.toString(), cloneJson.toString() };
				// Emit result
				for (IEmitter emitter : emitters.values()) {
					emitter.emit(result);
				}
				log.info("put metric:" + metricEvent.toString());
			}
		} catch (Exception e) {
			// Errors are only logged, so one failing event does not end later updates.
			log.error("OpenTSDBListener update error! Exception detail as {}.", e);
		}
	}
}
