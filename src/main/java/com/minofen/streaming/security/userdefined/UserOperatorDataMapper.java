/*
 * Feeds incoming tuple events into per-thread Esper engines and keeps the EPL statements in those
 * engines in step with rule events from RuleManager. setConfig(conf, schemas) loads a YAML file
 * into ruleConf, and initialize builds a RedisService from it and records the worker thread id.
 * The first execute call registers this operator as a rule listener. Rule events then create,
 * replace or destroy statements named mapper_<ruleId> in engines named
 * <appName>_<source>_<threadId>, each with a SecurityMapperListener that uses the emitters. So
 * setConfig must run before initialize, and setEmitter and initialize must run before rule events
 * arrive.
 */
package com.minofen.streaming.security.userdefined;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.espertech.esper.client.EPAdministrator;
import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EPStatement;
import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.event.TupleEvent;
import com.huawei.streaming.exception.StreamingException;
import com.huawei.streaming.exception.StreamingRuntimeException;
import com.huawei.streaming.operator.IEmitter;
import com.huawei.streaming.operator.IFunctionStreamOperator;
import com.huawei.streaming.redis.service.RedisService;
import com.huawei.streaming.streams.Schema;
import com.mongodb.BasicDBObject;
import com.minofen.streaming.security.listener.SecurityMapperListener;
import com.minofen.streaming.security.listener.rule.RuleEvent;
import com.minofen.streaming.security.listener.rule.RuleListener;
import com.minofen.streaming.security.listener.rule.RuleManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class UserOperatorDataMapper implements IFunctionStreamOperator,RuleListener {
	private static final long serialVersionUID = 679501402127335946L;
	private static final Logger LOG = LoggerFactory
			.getLogger(UserOperatorDataMapper.class);
	public static final Charset CHARSET = Charset.forName("UTF-8");
	/**
	 * Config key whose value is the YAML file name, resolved against streaming.config.path.home
	 * when that key is set.
	 */
	private static final String CONF_FILE_NAME = "userop.filename";
	/**
	 * Part of every engine name; it stays 0 until initialize assigns it, so engines created
	 * earlier would carry the suffix _0.
	 */
	private long threadId;
	private String fileName;
	/**
	 * Raw YAML map that is shared by RedisService and RuleManager.getInstance.
	 */
	private Map ruleConf;
	private static String listeners;
	private RedisService redisService;
	/**
	 * Flips to true once initRule has run; read and written through the class-wide lock in
	 * execute.
	 */
	private boolean isInit = false;
	private Map<String, IEmitter> emitters = null;
	private StreamingConfig config;
	@Override
	public void setConfig(StreamingConfig conf) throws StreamingException {
	 
	}

	@Override
	public StreamingConfig getConfig() {
		return config;
	}

	@Override
	public void setEmitter(Map<String, IEmitter> emitterMap) {
		// A null or empty map is rejected at once, so rule listeners are never built without
		// emitters.
		if (emitterMap != null && !emitterMap.isEmpty()) {
			emitters = emitterMap;
		} else {
			LOG.error("can not found emitter.");
			throw new StreamingRuntimeException(
					"can not found config value userop.filename.");
		}
	}

	@Override
	public void initialize() throws StreamingException {
         try {
			// If this constructor throws, the catch only logs it and threadId keeps its earlier
			// value.
			redisService=new RedisService(ruleConf);
			threadId=Thread.currentThread().getId();
			LOG.info("this is my first bolt prepare!");
		} catch (Exception e) {
           LOG.error("error:{}",e);
		}
	}

	private void LoadConfig(InputStream stream) {
		Yaml yaml = new Yaml();
		try {
			// On a read failure or an empty file, ruleConf stays null or empty; setConfig fails on
			// null.
			ruleConf = (Map) yaml.load(stream);
			// A YAML document that is not a mapping makes the cast throw; the catch below logs it
			// and leaves ruleConf as it was.
			if (ruleConf == null || ruleConf.isEmpty() == true)
				LOG.error("Failed to read config file");
		} catch (Exception e) {
			LOG.error("Failed to read config file", e);
		}

	}
	public void initRule() {
		 // Registering passes this operator to RuleManager, which later calls handleRuleEvent with
		 // init, update or delete batches.
		 RuleManager ruleManager=RuleManager.getInstance(ruleConf);
		 ruleManager.addRuleListener(this);
	}
	@Override
	public void execute(String streamName, TupleEvent event)
			throws StreamingException {
		try {
			// rule listener is registered lazily on the first event
			if(!isInit){
				// The lock is held on the class, so it also serialises with rule creation and
				// deletion across every instance in the JVM.
				synchronized(UserOperatorDataMapper.class){
					if(!isInit){
						initRule();
						isInit=true;
					}
				}
			}
			// Assumes event_data holds a Map; any other value makes the cast throw, and the catch
			// only logs it.
			Map dataevent=(Map) event.getValue("event_data");
			dataevent.entrySet();
			
			String source=(String) event.getValue("logsource");
			String appName=(String) event.getValue("appName");
			// An event whose source or appName is blank is dropped without a log entry.
			if(StringUtils.isNotBlank(source)&&StringUtils.isNotBlank(appName)){
			String type=source+"_"+appName;
			// The engine name puts appName first but the type puts source first. For example,
			// logsource fw, appName gw and threadId 42 send to engine gw_fw_42 under type fw_gw,
			// so a rule's eventName must be fw_gw to receive these events.
			String serviceName = appName+"_"+source+"_"+threadId;
		 	EPServiceProvider existingProvider = EPServiceProviderManager.getExistingProvider(serviceName);
			if(existingProvider!=null){
			  existingProvider.getEPRuntime().sendEvent(dataevent,type);
			}else{
				// Nothing has created this engine yet, typically because no init or update rule
				// has named this appName and source on this thread.
				LOG.error(new StringBuilder("规则不存在:").append(serviceName).toString());
			}
			}
		} catch (Exception e) {
			LOG.error("send data into esper error:",e);
		}

	}
	
	@Override
	public void destroy() throws StreamingException {

	}

	/**
	 * Returns normally only for an existing regular file; a missing path and a directory each
	 * throw StreamingException.
	 */
	private void validateFile(String fileName) throws StreamingException {
		File file = new File(fileName);
		if (file.exists()) {
			if (!file.isFile()) {
				LOG.error("file in path is not a file type.");
				throw new StreamingException(
						"file in path is not a file type.");
			} else {
				return;
			}
		} else {
			LOG.error("file in path is not exists.");
			throw new StreamingException("file in path is not exists.");
		}

	}

	@Override
	public void setConfig(StreamingConfig conf, Map<String, Schema> schemas)
			throws StreamingException {
			if (!conf.containsKey(CONF_FILE_NAME)) {
			LOG.error("can not found config value {}.", CONF_FILE_NAME);
			throw new StreamingException(
					"can not found config value userop.filename.");
		}
		// No separator is inserted, so the home value must end with one. For example, /opt/conf/
		// plus userop.yaml gives /opt/conf/userop.yaml.
		String confPath = "";
		if (conf.containsKey("streaming.config.path.home")) {
			confPath = conf.getStringValue("streaming.config.path.home");
		}
		this.fileName = confPath
				+ conf.getStringValue(CONF_FILE_NAME);

		File f = new File(fileName);
		// Open and parse failures are only logged here; the null check below turns a missing
		// config into a StreamingException.
		try (InputStream stream = new FileInputStream(f)) {
			LoadConfig(stream);
		} catch (Exception ex) {
			LOG.error("MapperBolt prepare error,ex:{}",ex);
		}
		if (ruleConf == null) {
			throw new StreamingException("Failed to read config file " + fileName + ".");
		}
		// Only a successfully loaded config is kept for getConfig.
		config = conf;
	}
	@Override
	public JSONArray handleRuleEvent(RuleEvent re) {
		 JSONObject resJson=new JSONObject();
		 JSONArray retArray=new JSONArray();
		 String type=re.getType();
		 JSONArray data=re.getData();
		 try {
		 // A null data array makes size() throw before any dispatch, and the catch below logs it.
		 LOG.info(new StringBuilder("mapperRule update listener trigger,type:").append(type).append(",data size:").append(data.size()).toString());
		 // Any type other than init, update or delete is ignored.
		 if(type!=null){
		  if("init".equals(type)){
			   resJson=createMiddleRule(data);
		  }else if("update".equals(type)){
			   resJson=updateMapperRule(data);
		  }else if("delete".equals(type)){
			   resJson=deleteMapperRule(data);
		  } 
		 }
		 }catch(Exception e){
			 LOG.error("处理规则事件异常:",e);
		 }
		return retArray;
	}
	@Override
	public void printRule() {
		 
	}
	
	/**
	 * Each element must be a BasicDBObject carrying appName, source, ruleName, eventName, ruleId,
	 * columnMap, epl and tags. The result maps "<ruleId>|||<ruleName>|||" to true or false per
	 * rule; for example, ruleId 7 and ruleName login give "7|||login|||".
	 */
	public JSONObject createMiddleRule(JSONArray config){
		JSONObject resJson=new JSONObject();
		for (Object obj: config) {
			// Stays empty if the cast or field reads fail, so such failures are recorded under the
			// empty key.
			String resJsonKey="";
			boolean res=true;
			try{
				BasicDBObject jObj=(BasicDBObject)obj;
				String appName=jObj.getString("appName");
				String source=jObj.getString("source");
				String ruleName=jObj.getString("ruleName");
				String eventName=jObj.getString("eventName");
				String ruleId=jObj.getString("ruleId");
				BasicDBObject eventJson=(BasicDBObject)jObj.get("columnMap");
				resJsonKey=new StringBuilder(String.valueOf(ruleId)).append("|||").append(ruleName).append("|||").toString();
				// events are sent under the event's name, <source>_<appName>
				String type = eventName;
				String serviceName=appName+"_"+source+"_"+threadId;
				synchronized(UserOperatorDataMapper.class){
					EPServiceProvider existingProvider = EPServiceProviderManager.getExistingProvider(serviceName);
					EPServiceProvider serviceProvider=null;
					// The event type is declared only when the engine is first created; later
					// rules for the same engine rely on types already registered there.
					if(existingProvider==null){
					serviceProvider=EPServiceProviderManager.getProvider(serviceName);
					EPAdministrator admin =serviceProvider.getEPAdministrator();
					
					// map the column type names to event property classes
					Map<String,Object> eventMap=new HashMap<String,Object>();
				    Set<String> keySet=eventJson.keySet();
				    // Column types other than the five names below are skipped, so those columns
				    // are not declared as properties.
				    for(String key:keySet){
				    	String value=eventJson.getString(key);
				    	if("string".equals(value)){
				    		eventMap.put(key,String.class);
				    	}else if("int".equals(value)){
				    		eventMap.put(key,Integer.class);
				    	}else if("long".equals(value)){
				    		eventMap.put(key,Long.class);
				    	}else if("double".equals(value)){
				    		eventMap.put(key,Double.class);
				    	}else if("bigdecimal".equals(value)){
				    		eventMap.put(key,BigDecimal.class);
				    	}
				    }
				    admin.getConfiguration().addEventType(type,eventMap);
					}else{
						serviceProvider=existingProvider;
					}
				    EPAdministrator admin =serviceProvider.getEPAdministrator();
				    
				    String epl=jObj.getString("epl");
					EPStatement epStatement = admin.createEPL(epl,new StringBuilder("mapper_").append(ruleId).toString());
					
					String tags=jObj.getString("tags");
					
					// A missing tags value makes split throw after the statement already exists,
					// and the catch records this rule as false. Tags "a,b" give the array [a, b].
					String[] splitTags=tags.split(",");
					// The group key orders appName, source and ruleId, for example gw_fw_7.
					String groupKey=appName+"_"+source+"_"+ruleId;
					epStatement.addListener(new SecurityMapperListener(splitTags,emitters,groupKey));
					
				}
			}catch(Exception e){
				LOG.error("规则创建异常:",e);
				res=false;
			}finally{
				resJson.put(resJsonKey, res);
			}
		}
		return resJson;
	}
	
	public JSONObject updateMapperRule(JSONArray updateConfig){
		JSONObject resJson=new JSONObject();
		for (Object obj: updateConfig) {
			String resJsonKey="";
			boolean res=true;
			try{
				BasicDBObject updateObj=(BasicDBObject)obj;
				String appName=updateObj.getString("appName");
				String source=updateObj.getString("source");
				String ruleName=updateObj.getString("ruleName");
				String eventName=updateObj.getString("eventName");
				String ruleId=updateObj.getString("ruleId");
				BasicDBObject eventJson=(BasicDBObject)updateObj.get("columnMap");
				resJsonKey=new StringBuilder(String.valueOf(ruleId)).append("|||").append(ruleName).append("|||").toString();
				
				String type = eventName;
				String serviceName=appName+"_"+source+"_"+threadId;
				EPServiceProvider existingProvider = EPServiceProviderManager.getExistingProvider(serviceName);
				EPServiceProvider serviceProvider=null;
				// The property map is built before the engine lookup because both branches below
				// use it.
				Map<String,Object> eventMap=new HashMap<String,Object>();
			    Set<String> keySet=eventJson.keySet();
			    
			    for(String key:keySet){
			    	String value=eventJson.getString(key);
			    	if("string".equals(value)){
			    		eventMap.put(key,String.class);
			    	}else if("int".equals(value)){
			    		eventMap.put(key,Integer.class);
			    	}else if("long".equals(value)){
			    		eventMap.put(key,Long.class);
			    	}else if("double".equals(value)){
			    		eventMap.put(key,Double.class);
			    	}else if("bigdecimal".equals(value)){
			    		eventMap.put(key,BigDecimal.class);
			    	}
			    }
			    if(existingProvider==null){
					serviceProvider=EPServiceProviderManager.getProvider(serviceName);
					EPAdministrator admin =serviceProvider.getEPAdministrator();
					admin.getConfiguration().addEventType(type,eventMap);	
				}else{
					serviceProvider=existingProvider;
					EPAdministrator admin =serviceProvider.getEPAdministrator();
					// The old statement is destroyed first, which frees the name mapper_<ruleId>
					// for the createEPL call below.
					EPStatement oldStmt=admin.getStatement(new StringBuilder("mapper_").append(ruleId).toString());
					if(oldStmt!=null&&!oldStmt.isDestroyed()){
						oldStmt.destroy();
					}
					boolean eventTypeExists=admin.getConfiguration().isEventTypeExists(type);
					// An existing type is updated with the new properties; otherwise it is added
					// as a new type.
					if(eventTypeExists){
						admin.getConfiguration().updateMapEventType(type, eventMap);
					}else{
						admin.getConfiguration().addEventType(type,eventMap);	
					}
				}
			    
			    EPAdministrator admin =serviceProvider.getEPAdministrator();
				String epl=updateObj.getString("epl");
				EPStatement epStatement = admin.createEPL(epl,new StringBuilder("mapper_").append(ruleId).toString());
				String tags=updateObj.getString("tags");
				String[] splitTags=tags.split(",");
				String groupKey=appName+"_"+source+"_"+ruleId;
				epStatement.addListener(new SecurityMapperListener(splitTags,emitters,groupKey));
				LOG.info(new StringBuilder("mapper update rule succ:").append(serviceName).toString());		
			}catch(Exception e){
				LOG.error("mapper规则更新失败:",e);
				res=false;
			}finally{
				resJson.put(resJsonKey, res);
			}
		}
		return resJson;
	}
	
	/**
	 * Only destroys the statement mapper_<ruleId>; the engine and its event types stay registered,
	 * so a later init or update for the same appName and source reuses them.
	 */
	public JSONObject deleteMapperRule(JSONArray updateConfig){
		JSONObject resJson=new JSONObject();
		for (Object obj: updateConfig) {
			String resJsonKey="";
			boolean res=true;
			try{
				BasicDBObject updateObj=(BasicDBObject)obj;
				String appName=updateObj.getString("appName");
				String source=updateObj.getString("source");
				String ruleName=updateObj.getString("ruleName");
				String eventName=updateObj.getString("eventName");
				String ruleId=updateObj.getString("ruleId");
				BasicDBObject eventJson=(BasicDBObject)updateObj.get("columnMap");
				resJsonKey=new StringBuilder(String.valueOf(ruleId)).append("|||").append(ruleName).append("|||").toString();
				String type = ruleName;
				String serviceName=appName+"_"+source+"_"+threadId;
				synchronized(UserOperatorDataMapper.class){
					EPServiceProvider existingProvider = EPServiceProviderManager.getExistingProvider(serviceName);
					// A missing engine is still reported as true in the result, since no exception
					// occurs.
					if(existingProvider!=null){
					EPAdministrator admin =existingProvider.getEPAdministrator();
					EPStatement oldStmt=admin.getStatement(new StringBuilder("mapper_").append(ruleId).toString());
					if(oldStmt!=null&&!oldStmt.isDestroyed()){
						oldStmt.destroy();
					}
					LOG.info(new StringBuilder("mapper delete rule succ:").append(serviceName).toString());
					}else{
						LOG.info("mapper delete rule has not exist");
					}
				}
			}catch(Exception e){
				LOG.error("mapper规则更新失败:",e);
				res=false;
			}finally{
				resJson.put(resJsonKey, res);
			}
		}
		return resJson;
	}
}
