/*
 * Turns an Esper match into a blacklist request: the first new event's configured tag values go
 * into a map, and createSendData builds a JSON body from the module's blacklist settings, a block
 * window and a SHA-1 hash. The body is then cloned, and the copy gets time, rule and attack fields
 * for storage. Both JSON strings go out as one two-element array to every emitter. Tag names come
 * from the module's tag string when type is "0", or from the "tags" entry of its stmts map when
 * type is "1".
 */
package com.minofen.streaming.security.listener;

import com.alibaba.fastjson.JSONObject;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;
import com.huawei.streaming.mongodb.module.EsperEPLModule;
import com.huawei.streaming.operator.IEmitter;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlackHttpSendListener implements UpdateListener {
	private static final Logger log = LoggerFactory
			.getLogger(BlackHttpSendListener.class);
	/**
	 * Minute-precision format used for date_from and date_to.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Millisecond format, used only for the "time" field of the stored copy.
	 */
	private SimpleDateFormat sdf2 = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss,SSS");
	private EsperEPLModule module;
	private String prefixKey;
	private String[] tags;
	/**
	 * Appended to the hash input in createSendData, so the receiver must hash with the same value
	 * to match hashStr.
	 */
	private String token = "YOUR_TOKEN";

	private Map<String, IEmitter> emitters;
	private String type;


	public BlackHttpSendListener(EsperEPLModule module, String prefixKey,
			Map<String, IEmitter> emitters,
			String type) {
		super();
		this.module = module;
		this.prefixKey = prefixKey;
		this.type=type;
		// A null type throws NullPointerException here. Any type other than "0" or "1" leaves tags
		// null, so update builds an empty map and "name" ends up null.
		if(this.type.equals("0")){
			if (StringUtils.isNotBlank(module.getTag()))
				this.tags = StringUtils.split(module.getTag(), ",");
		}else if(this.type.equals("1")){
			Map<String, Object> stmts=module.getStmts();
			String tags=(String)stmts.get("tags");
			if (StringUtils.isNotBlank(tags))
				this.tags = StringUtils.split(tags, ",");
		}
		this.emitters =  emitters;
		
	}

	@Override
	public void update(EventBean[] newBeans, EventBean[] oldBeans) {
		log.info("blacklist listener called|"+module.getAppName());
				long beginTime = new Date().getTime();
				try {
					if (newBeans != null) {
						// Only the first new event is used. An empty array throws, and the catch
						// below logs it.
						EventBean event = newBeans[0];
						HashMap<String, String> msgMap = new HashMap<String, String>();
						if (tags != null && tags.length > 0) {
							for (int i = 0; i < tags.length; i++) {
								// String.valueOf turns a null property value into the text "null".
								msgMap.put(tags[i], String.valueOf(event
										.get(tags[i])));
							}
						}
						JSONObject sendData=createSendData(msgMap);
						sendData.put("channel","http");
						// The clone is taken after "channel" is set, so both copies carry it. Keys
						// added below go only to the copy, and sendData stays the request body.
						JSONObject cloneJson = (JSONObject)sendData.clone();	
						cloneJson.put("time", sdf2.format(new Date()));
						// Copies the "rules" value that createSendData set from the module's rule
						// name.
						cloneJson.put("ruleName", sendData.getString("rules"));
						cloneJson.put("ruleDesc", module.getRuleDesc());
						cloneJson.put("attackType",module.getAttackType());
						cloneJson.put("attackRisk",module.getAttackRisk());
						cloneJson.put("storeType","blacklist");
						
						// Slot 0 is the request body and slot 1 the record to store. Every emitter
						// gets this same array.
						Object[] result=new Object[2];
						result[0]=sendData.toString();
						result[1]=cloneJson.toString();
						for (IEmitter emitter:emitters.values()) {
							emitter.emit(result);
						}
						long endTime = new Date().getTime();

						log.info("send black cost : "+(endTime-beginTime));
						
						
					}
				} catch (Exception e) {
					log.error(
							"send alarming exception :", e);
				}
	}

	/**
	 * On a failure the body keeps only the keys put before it. For example, a non-numeric blScore
	 * stops the build at "score", so src, rules, appName, timestamp and hashStr are missing.
	 */
	public JSONObject createSendData(HashMap<String, String> msgMap) {
		JSONObject sendData = new JSONObject();
		try {
			String blType = module.getBlType();
			String blBlock = module.getBlBlock();
			String blField = module.getBlField();
			String blScore = module.getBlScore();
			String blAppName = module.getBlAppName();
			String blScene = module.getBlScene();
			sendData.put("name_type", blType);
			sendData.put("name", msgMap.get(blField));
			// With blBlock "30" at 10:00, date_from is "… 10:00" and date_to is "… 10:30".
			String dateFrom = sdf.format(new Date());

			String dateTo = createDateTo(blBlock);
			sendData.put("date_from", dateFrom);
			sendData.put("date_to", dateTo);
			sendData.put("app_name", blAppName);
			sendData.put("scene", blScene);
			sendData.put("score", Integer.valueOf(blScore));
			sendData.put("src", "securityAnalyzeCenter");
			sendData.put("rules", module.getRuleName());
			sendData.put("appName", "securityAnalyzeCenter");
			
			long timeStamp = new Date().getTime();
			// Epoch seconds are cast to int, and the same value goes into "timestamp" and the hash
			// input, so a receiver can recompute hashStr from the body.
			int seconds = (int)(timeStamp/1000);
			sendData.put("timestamp", seconds);
			  
			// The hash input is "securityAnalyzeCenter", then the seconds, then the token, encoded
			// as UTF-8. For seconds 1700000000 that is "securityAnalyzeCenter1700000000" followed
			// by the token, and its hex digest is 40 characters.
			byte[] bytesUtf8 = org.apache.commons.codec.binary.StringUtils.getBytesUtf8("securityAnalyzeCenter" + String.valueOf(seconds) + this.token); 
			 
			MessageDigest digest = MessageDigest.getInstance("SHA-1"); 
			sendData.put("hashStr", Hex.encodeHexString(digest.digest(bytesUtf8)));

		} catch (Exception e) {
			log.error("创建黑名单发送数据异常:", e);
		}
		return sendData;
	}

	/**
	 * Same as createDateTo, but subtracts the minutes. A null or non-numeric blBlock gives the
	 * current minute.
	 */
	public String createDateFrom(String blBlock) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			Integer minutes = Integer.valueOf(blBlock);
			calendar.add(Calendar.MINUTE, -minutes);
			return sdf.format(calendar.getTime());
		} catch (Exception e) {
			log.error("创建封锁时间异常:", e);
			return sdf.format(new Date());
		}
	}

	/**
	 * A null or non-numeric blBlock is logged and gives the current minute, so date_to then equals
	 * date_from.
	 */
	public String createDateTo(String blBlock) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			Integer minutes = Integer.valueOf(blBlock);
			calendar.add(Calendar.MINUTE, minutes);
			return sdf.format(calendar.getTime());
		} catch (Exception e) {
			log.error("创建封锁时间异常:", e);
			return sdf.format(new Date());
		}
	}


}
