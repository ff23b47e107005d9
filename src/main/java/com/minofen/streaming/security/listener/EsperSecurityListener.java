/*
 * Checks Esper matches against one rule loaded from a MongoDB document: the constructor reads its
 * outputs, id, data source, names and tag lists, and starts the DAO and Redis service from conf.
 * update keeps the first event of each group, builds a record of rule_id, data_source and tag
 * values per kept event, and tests every output with thresholdCheck. A record that matches any
 * output goes into the "normal" array with the matched ids. It also goes into the "iterator" array
 * with the ids of the matched outputs whose listeners include "iterator". Each non-empty array is
 * sent to every emitter as a pair of its label and its JSON text.
 */
package com.minofen.streaming.security.listener;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;
import com.huawei.streaming.mongodb.dao.AnalysisResultStoreDAO;
import com.huawei.streaming.operator.IEmitter;
import com.huawei.streaming.redis.service.RedisService;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.minofen.streaming.utils.SecurityUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsperSecurityListener implements UpdateListener {

	private static final Logger log = LoggerFactory
			.getLogger(EsperSecurityListener.class);
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat sdf2 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss,SSS");
	private AnalysisResultStoreDAO dao = new AnalysisResultStoreDAO();
	private RedisService redisService;
	private String[] tags;
	private String[] groupbyTags;

	private String ruleName;
	private String ruleDesc;
	private String prefixKey = "";
	private Map conf;
	/**
	 * Each element is read as a BasicDBObject with id, compare_field, field_type, conditions (each
	 * with symbol and value) and listeners.
	 */
	private ArrayList outPut;
	private DBObject rule;
	private int ruleId;
	private int dataSource;
	private Map<String, IEmitter> emitters;

	public EsperSecurityListener(DBObject ruleObj,
			Map<String, IEmitter> emitters, Map<String, Object> conf) {

		this.outPut = (ArrayList) ruleObj.get("output");
		// _id and data_source must be stored as Integer, or the cast throws and no listener is
		// built.
		this.ruleId = (Integer) ruleObj.get("_id");
		this.dataSource = (Integer) ruleObj.get("data_source");
		this.conf = conf;
		dao.init(this.conf);
		redisService = new RedisService(this.conf);
		this.ruleName = (String) ruleObj.get("rule_name");
		this.ruleDesc = (String) ruleObj.get("description");

		// StringUtils.split of null gives null, so a rule without "tag" yields records carrying
		// only rule_id and data_source.
		this.tags = StringUtils.split((String) ruleObj.get("tag"), ",");

		if (ruleObj.get("group_tag") != null) {
			this.groupbyTags = StringUtils.split(
					(String) ruleObj.get("group_tag"), ",");
		}

		log.info("tag==========================" + ruleObj.get("tag"));
		this.emitters = emitters;
		this.rule = ruleObj;

		log.error("init listener rulename:" + this.ruleName);

	}

	/**
	 * 分析处理多个事件信息
	 */
	@Override
	public void update(EventBean[] newBeans, EventBean[] oldBeans) {
		log.info("alarm listener called:" + this.ruleDesc);
		JSONArray normalArray = new JSONArray();
		JSONArray iteratorArray = new JSONArray();
		try {
			if (newBeans != null) {
				List<EventBean> eventLists = new ArrayList<EventBean>();
				// Only the first event per group is kept. Each group value is joined with its
				// length before it, so "ab"+"c" and "a"+"bc" stay two groups.
				if (this.groupbyTags != null && this.groupbyTags.length > 0) {
					// The first event in array order wins. A null group value counts as the text
					// "null", keyed as "4:null".
					Set<String> strSet = new HashSet<String>();
					for (EventBean event : newBeans) {
						StringBuffer combineStr = new StringBuffer();
						for (String groupTag : groupbyTags) {
							String value = String
									.valueOf(event.get(groupTag));
							combineStr.append(value.length()).append(':').append(value);
						}
						if (!strSet.contains(combineStr.toString())) {
							strSet.add(combineStr.toString());
							eventLists.add(event);
						}
					}
				} else {
					// With no group tags every event is kept. Arrays.asList gives a fixed-size
					// view of newBeans.
					eventLists = Arrays.asList(newBeans);
				}

				// This pass only logs the tag values; the records are built in the next loop.
				for (EventBean event : eventLists) {
					JSONObject tmpJson = new JSONObject();
					if (tags != null && tags.length > 0) {
						for (int j = 0; j < this.tags.length; j++) {
							tmpJson.put(this.tags[j],
									String.valueOf(event.get(this.tags[j])));
						}
					}
					log.warn("tmpJson==================================="
							+ tmpJson.toString());
				}

				for (EventBean event : eventLists) {
					JSONObject normalData = new JSONObject();
					JSONObject iteratorData = new JSONObject();
					normalData.put("rule_id", String.valueOf(ruleId));
					log.info("update..........===rule_id==============="
							+ ruleId);
					normalData.put("data_source", String.valueOf(dataSource));
					if (tags != null && tags.length > 0) {
						for (int j = 0; j < this.tags.length; j++) {
							normalData.put(this.tags[j],
									String.valueOf(event.get(this.tags[j])));
						}
					}
					// Cloned before output_ids is added, so the normal and iterator records get
					// separate id lists.
					iteratorData = (JSONObject) normalData.clone();
					JSONArray normal_ids = new JSONArray();
					JSONArray iterator_ids = new JSONArray();
					for (Object obj : this.outPut) {
						BasicDBObject outputObj = (BasicDBObject) obj;
						int thresholdId = outputObj.getInt("id");
						String tag = outputObj.getString("compare_field");
						ArrayList conditions = (ArrayList) outputObj
								.get("conditions");
						// Only logs each formula; the match is decided by thresholdCheck below.
						for (Object condObj : conditions) {
							BasicDBObject cond = (BasicDBObject) condObj;
							String symbol = cond.getString("symbol");
							String threshold = cond.getString("value");
							String value = String.valueOf(event.get(tag));
							String compareFormula = value + symbol + threshold;
							log.info("compareFormula====1111111111111111============="
									+ compareFormula);
						}
						boolean thresholdFlag = thresholdCheck(obj, event);
						if (thresholdFlag) {
							normal_ids.add(thresholdId);

							// A matching output must have a listeners list. A null one throws, the
							// outer catch logs it, and nothing is emitted for this call.
							ArrayList listeners = (ArrayList) outputObj
									.get("listeners");
							if (listeners.contains("iterator")) {
								iterator_ids.add(thresholdId);
							}

						} else {
							log.info("thresholdFlag is false....................");
						}
					}

					// An event that matches no output goes into neither array.
					if (normal_ids.size() > 0) {
						normalData.put("output_ids", normal_ids);

						normalArray.add(normalData);
					}

					if (iterator_ids.size() > 0) {
						iteratorData.put("output_ids", iterator_ids);

						iteratorArray.add(iteratorData);
					}
				}

				// Normal is emitted before iterator, so an emitter gets up to two emits per call.
				if (normalArray.size() > 0) {
					Object[] result = new Object[2];
					result[0] = "normal";
					log.warn("normalArray==================================="
							+ normalArray.toString());
					result[1] = normalArray.toString();
					for (IEmitter emitter : emitters.values()) {
						emitter.emit(result);
					}
				}
				if (iteratorArray.size() > 0) {
					Object[] result = new Object[2];
					result[0] = "iterator";
					log.info("iteratorArray==================================="
							+ iteratorArray.toString());
					result[1] = iteratorArray.toString();
					for (IEmitter emitter : emitters.values()) {
						emitter.emit(result);
					}
				}

			}
		} catch (Exception e) {
			log.error("send alarming exception :", e);
		}
	}

	/**
	 * All conditions must hold, and checking stops at the first false one. An empty conditions
	 * list returns false, since the flag starts false. For value 12 with conditions ">" 10 and "<"
	 * 20, the formulas "12>10" and "12<20" are passed in turn to
	 * SecurityUtils.getFormulaBooleanValue. A null field enters the formula as "null".
	 */
	public boolean thresholdCheck(Object obj, EventBean event) {
		BasicDBObject outputObj = (BasicDBObject) obj;
		String tag = outputObj.getString("compare_field");
		String fieldType = outputObj.getString("field_type");
		String compareFormula = "";
		boolean thresholdFlag = false;
		ArrayList conditions = (ArrayList) outputObj.get("conditions");

		for (Object condObj : conditions) {
			BasicDBObject cond = (BasicDBObject) condObj;
			String symbol = cond.getString("symbol");
			String threshold = cond.getString("value");
			String value = String.valueOf(event.get(tag));
			compareFormula = value + symbol + threshold;

			log.info("compareFormula=================" + compareFormula);
			boolean ret = SecurityUtils.getFormulaBooleanValue(compareFormula);
			if (!ret) {
				thresholdFlag = false;
				break;
			} else {
				thresholdFlag = true;
			}
		}

		return thresholdFlag;
	}

}
