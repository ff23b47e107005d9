/*
 * Turns the first new event of an Esper match into a fault ticket message. The constructor builds
 * a template from the module: type "new" plus a data object with mission name, app name, user,
 * next and notify person lists, level, class, sub-class, teams and description. Each update copies
 * the template, replaces the description with HTML text holding the event's tag values, and adds
 * channel and timestamp. It then clones the message, adds time, rule and attack fields for
 * storage, and emits both strings as a two-element array to every emitter.
 */
package com.minofen.streaming.security.listener;

import com.alibaba.fastjson.JSONObject;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;
import com.huawei.streaming.mongodb.module.EsperEPLModule;
import com.huawei.streaming.operator.IEmitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FaultHttpSendListener implements UpdateListener {
	private static final Logger log = LoggerFactory
			.getLogger(FaultHttpSendListener.class);
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private SimpleDateFormat sdf2 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss,SSS");
	private EsperEPLModule module;
	/**
	 * Built once in the constructor and only read afterwards. update works on a parsed copy, so
	 * each event's description never builds up in the template.
	 */
	private JSONObject faultJson = new JSONObject();
	private String[] tags;
	private String type;
    private final static String pinpointUrlPrefix ="http://pinpoint.example:8081/#/transactionView/";
    private final static String PinpointAppName = "Pinpoint-pAppName";
    private final static String TraceId = "Pinpoint-TraceID";
    private final static String SpanId = "Pinpoint-SpanID";
	private Map<String, IEmitter> emitters;

	public FaultHttpSendListener(EsperEPLModule module,
			Map<String, IEmitter> emitters, String type) {
		super();
		this.module = module;
		this.emitters = emitters;
		this.type = type;
		// Any error here is logged and thrown, so no half-set listener is added.
		JSONObject dataJson = new JSONObject();
		try {
			this.faultJson.put("type", "new");
			dataJson.put("mission_name", module.getRuleName());
			dataJson.put("app_name", module.getFaultAppName());
			dataJson.put("user", "alerts@mail.example");
			// A null person, notify or team value, or a non-numeric level, throws in this block
			// and ends up as the IllegalArgumentException below.
			String[] nextPersons = module.getNextPerson().split(",");
			String[] notifyPersons = module.getNotifyPerson().split(",");
			String[] teams = module.getMissionTeam().split(",");
			List<String> nextLists = new ArrayList<String>();
			List<String> notifyLists = new ArrayList<String>();
			Collections.addAll(nextLists, nextPersons);
			Collections.addAll(notifyLists, notifyPersons);

			dataJson.put("next_person", nextLists);
			dataJson.put("notify_person", notifyLists);
			dataJson.put("level", Integer.valueOf(module.getMissionLevel()));
			dataJson.put("type", module.getMissionClass());// 故障分类
			dataJson.put("child_type", module.getSubMissionClass());
			// teams is put as an array and the persons as lists; both serialize as JSON arrays.
			dataJson.put("teams", teams);
			dataJson.put("desc", module.getMissionDesc());
			this.faultJson.put("data", dataJson);
			if (StringUtils.isNotBlank(module.getTag()))
				this.tags = StringUtils.split(module.getTag(), ",");
		} catch (Exception e) {
			log.error("fault module exception :", e);
			throw new IllegalArgumentException("fault module exception, moduleId:" + module.getId(), e);
		}
	}

	@Override
	public void update(EventBean[] newBeans, EventBean[] oldBeans) {
		log.info("fault listener called|" + module.getAppName());
		long beginTime = new Date().getTime();
		try {
			if (newBeans != null) {
				// Only the first new event is used. An empty array throws, and the catch below
				// logs it.
				EventBean event = newBeans[0];
				HashMap<String, String> msgMap = new HashMap<String, String>();
				if (tags != null && tags.length > 0) {
					for (int i = 0; i < tags.length; i++) {
						msgMap.put(tags[i], String.valueOf(event.get(tags[i])));
					}
				}
				// Serializing and parsing back gives a deep copy, so changing dataJson leaves
				// faultJson untouched.
				JSONObject eventJson = JSONObject.parseObject(this.faultJson.toJSONString());
				JSONObject dataJson = eventJson.getJSONObject("data");
				String desc = dataJson.getString("desc");
				String user = dataJson.getString("user");
				String content = createFaultContent(desc, msgMap, user);
				dataJson.put("desc", content);
				eventJson.put("channel","fault");
				eventJson.put("data",dataJson);
				// unix timestamp to seconds
				long timestamp = System.currentTimeMillis() / 1000L;
				eventJson.put("timestamp", timestamp);

				// Top-level keys added to the clone below do not reach eventJson, which stays the
				// message body in slot 0.
				JSONObject cloneJson = (JSONObject) eventJson.clone();
				cloneJson.put("time", sdf2.format(new Date()));
				cloneJson.put("ruleName", module.getRuleName());
				cloneJson.put("attackType", module.getAttackType());
				cloneJson.put("attackRisk", module.getAttackRisk());
				cloneJson.put("storeType", "faultdata");
				log.info("eventJson=====================" + eventJson.toString());
				Object[] result = new Object[2];
				result[0] = eventJson.toString();
				result[1] = cloneJson.toString();
				for (IEmitter emitter : emitters.values()) {
					emitter.emit(result);
				}
				long endTime = new Date().getTime();

				log.info("send fault cost : " + (endTime - beginTime));

			}
		} catch (Exception e) {
			// Any failure, including one from an emitter, is logged and not rethrown; emitters
			// after a failing one are skipped.
			log.error("send alarming exception :", e);
		}

	}

	/**
	 * The text holds the description, a heading line, the recipient and the alarm time to the
	 * minute, then one key:value line per tag, each ending in "<br/>". Tag keys and values are
	 * HTML-escaped, so a value "a<b" appears as "a&lt;b". Tag lines follow HashMap order, not the
	 * configured tag order.
	 */
	public String createFaultContent(String desc, HashMap<String, String> msgMap,
			String users) {
		StringBuffer content = new StringBuffer();
		content.append(desc + "<br/>");
		content.append("参考数据如下:<br/>");
		content.append("邮件收件人:" + users + "<br/>");
		content.append("告警时间:" + sdf.format(new Date()) + "<br/>");
		Set<String> keys = msgMap.keySet();
		for (String key : keys) {
			content.append(StringEscapeUtils.escapeHtml(key) + ":"
					+ StringEscapeUtils.escapeHtml(msgMap.get(key)) + "<br/>");
		}
		return content.toString();
	}
}
