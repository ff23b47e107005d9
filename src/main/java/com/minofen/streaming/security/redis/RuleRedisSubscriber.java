/*
 * Reloads monitoring rules from MongoDB when a Redis pub/sub message says rules changed, and hands
 * them to per-thread rule listeners. On the payload "true", onMessage runs an update pass over
 * rules with status 2 and then a delete pass over rules with status 0. Each pass builds a routing
 * key "dataType#dataFrom#eventId" per rule, groups the rules by the thread id mapped to that key,
 * and calls the matching RuleListener once per thread. Statuses the listeners return are written
 * back to monitor_rule. The subscriber keeps the same map instances it is given, so entries other
 * code adds later are seen on the next message.
 */
package com.minofen.streaming.security.redis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.streaming.mongodb.MongoDBConnection;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.minofen.streaming.security.listener.rule.RuleEvent;
import com.minofen.streaming.security.listener.rule.RuleListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

public class RuleRedisSubscriber extends JedisPubSub {
	private static Logger log = LoggerFactory.getLogger(RuleRedisSubscriber.class);	
	private MongoDBConnection mongoDBConnection;
	/**
	 * Thread id to listener; ids whose listener is null are skipped when rules are dispatched.
	 */
	private Map<Long, RuleListener> ruleRepository;
	/**
	 * Routing key to thread id, e.g. data_type "log", data_from "fw" and data_source 7 give
	 * "log#fw#7"; rules whose key is absent are never delivered.
	 */
	private Map<String, Long> tableName_threadIdMap;
	
	public RuleRedisSubscriber(MongoDBConnection mongoDBConnection,Map<Long, RuleListener> ruleRepository,Map<String, Long> tableName_threadIdMap)
	{
		this.mongoDBConnection = mongoDBConnection;		
		this.ruleRepository = ruleRepository;
		this.tableName_threadIdMap = tableName_threadIdMap;
		
		// Only logs the registered listeners; a null listener is reported and skipped.
		for(Long threadId : this.ruleRepository.keySet()){
			log.info("threadId========================="+threadId);
			RuleListener dl = this.ruleRepository.get(threadId);
			if(dl==null ){
				log.info("RuleListener====== is null===================");
				continue;
			}
			log.info("RuleListener============="+dl.toString());
		}
	}


	public void onMessage(String channel, String message) 
	{    
		log.warn(String.format("receive redis published message, channel %s, message %s",  channel, message));
		// Only the exact payload "true" triggers a reload; any other message is just logged.
		if(message.equals("true"))
		{
			try 
			{
				// Both passes catch and log their own exceptions, so a failing update pass still
				// lets the delete pass run.
				updateRule(); 
                deleteRule();
                printCurrentFilterRule();
			} 
			catch (Exception e)
			{
				log.error("\u83b7\u53d6mapperRule\u66f4\u65b0\u6570\u636e\u5f02\u5e38:",e);	
			}
		}
	}    
	
	public void onSubscribe(String channel, int subscribedChannels)
	{    
		log.warn(String.format("subscribe redis channel success, channel %s, subscribedChannels %d", 
				channel, subscribedChannels));    
	}    

	public void onUnsubscribe(String channel, int subscribedChannels)
	{    
		log.warn(String.format("unsubscribe redis channel, channel %s, subscribedChannels %d", 
				channel, subscribedChannels));    
	}    
	
	public void printCurrentFilterRule(){
		
	}
	/**
	 * update rule
	 */
	@SuppressWarnings("unchecked")
	public void updateRule()
	{
		
		 DBCursor dbCursor = null;
		 try
	        {
			 DBObject queryObj = new BasicDBObject();
			 // Status 2 marks rules to be pushed to listeners as updates.
			 queryObj.put("status", 2);
			 DBCollection monitorRule = mongoDBConnection.getDBCollection("monitor_rule");
			 DBCollection dataSource = mongoDBConnection.getDBCollection("data_source");
			 dbCursor = monitorRule.find(queryObj);
			 log.info("monitor_rule begin to update:"+dbCursor.size());
			 JSONArray updateConfig = new JSONArray();
			 	 
			 for(String tName:this.tableName_threadIdMap.keySet()){
					log.warn("tname========================"+tName);
					log.warn("threaId============================"+this.tableName_threadIdMap.get(tName));
				}
			 
	            while(dbCursor.hasNext())
	            {
	            	DBObject updateObj =  dbCursor.next();
	            	String dataFrom = (String)updateObj.get("data_from");
	            	String dataType = (String)updateObj.get("data_type");
	            	// data_source must be stored as an Integer; a missing or differently typed
	            	// value throws, and the outer catch ends the whole pass with nothing sent.
	            	int eventId = ((Integer)updateObj.get("data_source")).intValue();
	            	String tName = dataType+"#" + dataFrom + "#"+String.valueOf(eventId);
	            	log.warn("tname====22222222222222===================="+tName);
	            	// Rules for a key that no thread handles are dropped before the listener and
	            	// data source work is done.
	            	if(this.tableName_threadIdMap.get(tName)==null){
	            		continue;
	            	}
	            	log.warn("updateRule====111111===================="+String.valueOf(updateObj.get("_id")));
	            	/**
					 * 获取监听者列表，并集
					 */
					ArrayList<String> allListeners = new ArrayList<String>();
					// Union of every output entry's listeners in first-seen order, e.g. [a,b] and
					// [b,c] give [a,b,c].
					ArrayList<BasicDBObject> outPut = (ArrayList<BasicDBObject>)updateObj.get("output");
					for(BasicDBObject obj:outPut){
						ArrayList<String> listeners = (ArrayList<String>)obj.get("listeners");
						for(String str:listeners){
							if(!allListeners.contains(str)){
								allListeners.add(str);
							}
						}
					}
					updateObj.put("all_listeners", allListeners);
					
	            	log.warn("eventId====111111===================="+String.valueOf(eventId));
	            	BasicDBObject qryObj = new BasicDBObject();
	            	// The rule's data_source value is the _id of the data_source document that
	            	// describes its event fields.
	            	qryObj.put("_id", eventId);
		            DBObject eventObj = dataSource.findOne(qryObj);
		            // A rule whose data source is gone is skipped, so the others are still sent.
		            if(eventObj==null){
		            	continue;
		            }
		            BasicDBList fieldLists = (BasicDBList)eventObj.get("data_fields");
		            String eventName = (String)eventObj.get("name");
		            HashMap<String, Class<?>> eventMap = new HashMap<>();
		            // Maps each field name to a Java type; field_type matches ignoring case, so
		            // "INT" gives Integer, and unknown types are left out of event_map.
		            for (Object obj : fieldLists){
		            	BasicDBObject fieldCfg = (BasicDBObject)obj;
		            	String key = fieldCfg.getString("name");
		            	String value = fieldCfg.getString("field_type");
		            	if("string".equalsIgnoreCase(value)){
		            		eventMap.put(key, String.class);
		            	}else if("int".equalsIgnoreCase(value)){
		            		eventMap.put(key, Integer.class);
		            	}else if("long".equalsIgnoreCase(value)){
		            		eventMap.put(key, Long.class);
		            	}else if("double".equalsIgnoreCase(value)){
		            		eventMap.put(key, Double.class);
		            	}else if("bigdecimal".equalsIgnoreCase(value)){
		            		eventMap.put(key, BigDecimal.class);
		            	}else if("float".equalsIgnoreCase(value)){
		            		eventMap.put(key, Float.class);
		            	}
		            }
		            
		            updateObj.put("event_name", eventName);
		            updateObj.put("event_map", eventMap);
		            //update esper_service_name,rule_name,tName
	            	updateObj.put("esper_service_name",tName);
	            	// rule_name joins the parts with no separator, e.g. "log"+"fw"+"login" gives
	            	// "logfwlogin", while tName keeps the routing key.
	            	String ruleName = dataType +dataFrom+(String)updateObj.get("name");
	            	updateObj.put("rule_name", ruleName);
	            	updateObj.put("tName", tName);
		            updateConfig.add(updateObj);
	            }
	            
	            // Called once per pass even when nothing matched; notifyRuleEvent returns early on
	            // an empty array.
	            notifyRuleEvent(updateConfig, "update",monitorRule);	
	            log.info("update  rule succ");
	        }
	        catch(Exception e)
	        {
	        	log.error("update  rule exception:",e);
	        }
	        finally
	        {
	        	// The cursor is closed on every path, including after an exception.
	        	if(dbCursor!=null){
	        		dbCursor.close();
	        	}
	        }
	}
	
	/**
	 * 删除规则
	 */
	public void deleteRule(){
		DBCursor dbCursor = null;
		try {
			DBCollection monitorRule = mongoDBConnection.getDBCollection("monitor_rule");
			DBObject queryObj = new BasicDBObject();
			//规则状态为0 删除规则
	        queryObj.put("status", 0);  
	        dbCursor = monitorRule.find(queryObj);
	        log.info("rule begin to delete:"+dbCursor.size());
	        JSONArray deleteConfig = new JSONArray();
	        // Unlike the update pass, no routing check or data source lookup happens here;
	        // notifyRuleEvent drops rules with unmapped keys.
	        while(dbCursor.hasNext())
	        {
	            DBObject deleteObj = dbCursor.next();
	            String dataFrom = (String)deleteObj.get("data_from");
	            String dataType = (String)deleteObj.get("data_type");
	            int eventId = ((Integer)deleteObj.get("data_source")).intValue();
	            String tName = dataType+"#" + dataFrom + "#"+String.valueOf(eventId);
	            //update esper_service_name,rule_name,tName
            	deleteObj.put("esper_service_name",tName);
            	String ruleName = dataType +dataFrom+(String)deleteObj.get("name");
            	deleteObj.put("rule_name", ruleName);
            	deleteObj.put("tName", tName);
	            deleteConfig.add(deleteObj); 
	        }
	        notifyRuleEvent(deleteConfig, "delete",monitorRule);
		} catch (Exception e) {
			log.error("delete filter rule exception:", e);
		} finally {
			if (dbCursor != null) {
				dbCursor.close();
			}
		}
	}
	
	/**
	 * Groups the rules by thread id, passes each group to that thread's listener as one RuleEvent
	 * of the given type, and writes the status each listener reports back to monitor_rule.
	 */
	public void notifyRuleEvent(JSONArray configObj,String type,DBCollection monitorRule){
		Map<Long, JSONArray> threadId_ConfigMap = new HashMap<>();
		
		if(configObj.size()==0){
			log.info("ruleRedisSubscribe.configObj.size is empty");
			return ;
		}
		for (Object obj : configObj) {
			DBObject ruleObj = (DBObject) obj;
			String tName = (String) ruleObj.get("tName");
			log.warn("tName=============333333333333============"+tName);
			Long threadId = this.tableName_threadIdMap.get(tName);
			log.warn("threadId===========3333333333333=============="+threadId);
			if(threadId==null){
				continue;
			}
			// Get-or-create then put back, so rules sharing a thread id land in one array in
			// cursor order.
			JSONArray array = threadId_ConfigMap.get(threadId);
			if(array==null){
				array = new JSONArray();
			}
			array.add(ruleObj);
			threadId_ConfigMap.put(threadId, array);
		}
		
		// Logs the registry only; dispatch happens in the next loop.
		for (Map.Entry<Long, RuleListener> m : ruleRepository.entrySet()) {
			log.warn("threadId========================="+m.getKey());
			log.warn("rule================"+m.getValue());
		}
		
		/**
		 * 通知,额外加上线程id，区分线程
		 */
		for (Long threadId : threadId_ConfigMap.keySet()) {
			log.warn("threadId=========222222222================"+threadId);
			JSONArray updateConfig = threadId_ConfigMap.get(threadId);
			log.warn("context ===================="+updateConfig.toString());
			RuleListener dl = ruleRepository.get(threadId);
			if(dl==null ){
				log.info("ruleRedisSubscriber 's dl is null");
				continue;
			}
			
			// Each listener gets a single event holding all its rules; it returns objects carrying
			// status and ruleId.
			RuleEvent ruleEvent = new RuleEvent(type, updateConfig);
			JSONArray retArray = dl.handleRuleEvent(ruleEvent);
			for(Object obj:retArray){
				JSONObject updateObj = (JSONObject)obj;
				int status = updateObj.getIntValue("status");
				int ruleId = updateObj.getIntValue("ruleId");
				
				// Only statuses 3 and 1 are written back; any other value leaves the stored rule
				// unchanged.
				if(status==3){
					//更新数据库规则状态
					DBObject conditionObj = new BasicDBObject();
					conditionObj.put("_id", ruleId);
					
					DBObject resObj =new BasicDBObject();
					resObj.put("status", 3);
					// Matches on the integer _id and uses $set so only the status field changes.
					monitorRule.updateMulti(conditionObj,
							new BasicDBObject("$set", resObj));
				}else if(status==1){
					//更新数据库规则状态
					DBObject conditionObj = new BasicDBObject();
					conditionObj.put("_id", ruleId);
					
					DBObject resObj =new BasicDBObject();
					resObj.put("status", 1);
					monitorRule.updateMulti(conditionObj,
							new BasicDBObject("$set", resObj));
				}
			}
			
		}
	}
}
