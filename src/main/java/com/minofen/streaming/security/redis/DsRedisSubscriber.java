/*
 * Reacts to a Redis pub/sub signal by syncing rule changes from the MongoDB data_source collection
 * to every registered RuleListener. When the message is exactly true, onMessage runs updateRule,
 * then deleteRule, then prints the first listener's rules. Each of the two sync steps reads the
 * rows in its pending status, passes them all to the listeners in one RuleEvent, and then sets
 * those rows' status to 1 so the next signal does not send them again. The listener Vector is
 * stored as passed to the constructor, so listeners the caller adds later are also notified.
 */
package com.minofen.streaming.security.redis;

import com.alibaba.fastjson.JSONArray;
import com.huawei.streaming.mongodb.MongoDBConnection;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.minofen.streaming.security.listener.rule.RuleEvent;
import com.minofen.streaming.security.listener.rule.RuleListener;

import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

public class DsRedisSubscriber extends JedisPubSub {
	private static Logger log  = LoggerFactory.getLogger(DsRedisSubscriber.class);

	private MongoDBConnection mongoDBConnection;
	private Vector<RuleListener> repository;

	public DsRedisSubscriber(MongoDBConnection mongoDBConnection,
			Vector repository) {
		super();
		this.mongoDBConnection = mongoDBConnection;
		this.repository = repository;
	}

	@Override
	public void onMessage(String channel, String message) {
		System.out.println(String.format("receive redis published message, channel %s, message %s", channel, message));
		// Any other message is only printed. updateRule and deleteRule catch their own exceptions,
		// so this catch only sees failures from printing.
		if (message.equals("true")) {
			try {
				updateRule();
				deleteRule();
				printCurrentFilterRule();
			} catch (Exception e) {
				log.error("获取mapperRule更新数据异常:", e);
			}
		}

	}

	@Override
	public void onSubscribe(String channel, int subscribedChannels) {
		System.out.println(String.format("subscribe redis channel success, channel %s, subscribedChannels %d", channel, subscribedChannels));
	}

	@Override
	public void onUnsubscribe(String channel, int subscribedChannels) {
		System.out.println(String.format("unsubscribe redis channel, channel %s, subscribedChannels %d", channel, subscribedChannels));

	}
	
	public void printCurrentFilterRule() {
		// Only the first listener prints, so with several listeners the output shows one of them;
		// an empty repository prints nothing.
		if (repository.size()>0){
			RuleListener rl = repository.get(0);
			rl.printRule();
		}		
	}

	public void updateRule() {
		try{
			DBCollection dataSource = mongoDBConnection.getDBCollection("data_source");
			DBObject queryObj = new BasicDBObject();
	        // Status 2 selects rows waiting to be applied as updates; deleteRule uses status 0 the
	        // same way.
	        queryObj.put("status", 2);
			DBCursor dbCursor = dataSource.find(queryObj);
			log.info("filter begin to update:"+dbCursor.size());
			JSONArray updateConfig = new JSONArray();
			// All rows are collected before notifying, so listeners get the whole batch in one
			// event, and an empty array when no rows match.
			while (dbCursor.hasNext()) {
		        DBObject updateObj = dbCursor.next();	
		        updateConfig.add(updateObj);
		    }
			RuleEvent ruleEvent = new RuleEvent("update", updateConfig);
			notifyRuleEvent(ruleEvent);
			// Rows are marked 1 only after every listener has returned; if a listener throws, the
			// catch below skips the marking and the same rows are sent again on the next signal.
			for (Object obj : updateConfig) {
	        	DBObject updateObj = (DBObject)obj;
	        	DBObject conditionObj = new BasicDBObject();
	        	conditionObj.put("_id", updateObj.get("_id"));
		        DBObject resObj = new BasicDBObject();
		        resObj.put("status", 1);
		        dataSource.updateMulti(conditionObj, new BasicDBObject("$set",resObj));
		    }
			log.info("update filter rule succ");
		} catch (Exception e) {
			log.error("update filter rule exception:", e);
		}
		
	}
	
	public void deleteRule() {
		try{
			DBCollection dataSource = mongoDBConnection.getDBCollection("data_source");
			DBObject queryObj = new BasicDBObject();
	        queryObj.put("status", 0);
			DBCursor dbCursor = dataSource.find(queryObj);
			log.info("filter begin to delete:"+dbCursor.size());
			JSONArray deleteConfig = new JSONArray();
			while (dbCursor.hasNext()) {
		        DBObject deleteObj = dbCursor.next();
		        deleteConfig.add(deleteObj);
		    }
			RuleEvent ruleEvent = new RuleEvent("delete", deleteConfig);
			notifyRuleEvent(ruleEvent);
			// Deleted rows are also set to status 1, matched by _id, rather than removed from the
			// collection.
			for (Object obj : deleteConfig) {
	        	DBObject deleteObj = (DBObject)obj;
	        	
	        	DBObject conditionObj = new BasicDBObject();
	        	conditionObj.put("_id", deleteObj.get("_id"));
		        DBObject resObj = new BasicDBObject();
		        resObj.put("status", 1);
		        dataSource.updateMulti(conditionObj, new BasicDBObject("$set",resObj));
		    }
		} catch (Exception e) {
			log.error("delete filter rule exception:", e);
		}
		
	}
	
	public void notifyRuleEvent(RuleEvent ruleEvent) {
		// Listeners are called one after another in the Vector's order on the caller's thread,
		// each handleRuleEvent finishing before the next starts.
		Enumeration  e = repository.elements();
		while (e.hasMoreElements()) {
			RuleListener dl = (RuleListener)e.nextElement();
			dl.handleRuleEvent(ruleEvent);
		}
		
	}
}
