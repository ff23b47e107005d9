/*
 * SecurityRuleManager keeps one shared instance that loads monitoring rules for one data source
 * from the MongoDB collection monitor_rule. It adds field types from data_source to each rule and
 * hands the set to the listener registered for a thread as an "init" RuleEvent. addListener stores
 * listeners by thread id and, on its first successful call, starts one RuleUpdateThread. That
 * thread holds a RuleRedisSubscriber given the listener map and the table-name map.
 * InitSecurityRule needs addListener to have run for the same thread id, and writes the statuses
 * the listener reports back to monitor_rule.
 */
package com.minofen.streaming.security.listener.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.streaming.mongodb.MongoDBConnection;
import com.huawei.streaming.redis.service.RedisService;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.minofen.streaming.security.redis.RuleRedisSubscriber;
import com.minofen.streaming.security.redis.RuleUpdateThread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听规则管理类
 * 
 * 
 */
public class SecurityRuleManager {
  private static Logger log = LoggerFactory.getLogger(SecurityRuleManager.class);
  private static volatile SecurityRuleManager instance = null;
  private MongoDBConnection mongoDBConnection;
  private Map conf;

  /**
   * Double-checked locking on the class lock: only the first caller's confs build the instance,
   * and later arguments are ignored.
   */
  public static SecurityRuleManager getInstance(Map confs) {
    try {
      if (instance == null) {
        synchronized (SecurityRuleManager.class) {
          if (instance == null) {
            instance = new SecurityRuleManager(confs);
          }
        }
      }
    } catch (Exception e) {
      log.error("获取RuleManager单例对象异常:", e);
    }
    return instance;
  }


  private volatile Vector repository = new Vector();

  /**
   * Concurrent maps because the subscriber thread reads them while addListener and
   * InitSecurityRule write; a repeated thread id replaces its listener.
   */
  private volatile Map<Long, RuleListener> ruleRepository = new ConcurrentHashMap<>();
  private volatile Map<String, Long> tableName_threadIdMap = new ConcurrentHashMap<>();
  /**
   * Read and written only under the SecurityRuleManager.class lock.
   */
  private boolean isStart = false;

  private SecurityRuleManager(Map confs) {
    try {
      conf = confs;
      mongoDBConnection = new MongoDBConnection();
      mongoDBConnection.init(conf);
    } catch (Exception e) {
      log.error("RuleManager服务配置文件异常:", e);
    }
  }

  /**
   * 通知所有的规则监听类，规则发生了更新
   * 
   * @param ruleEvent
   */
  public void notifyRuleEvent(RuleEvent ruleEvent) {
    Enumeration e = repository.elements();
    while (e.hasMoreElements()) {
      RuleListener dl = (RuleListener) e.nextElement();
      dl.handleRuleEvent(ruleEvent);
    }
  }

  /**
   * 添加规则监听，首次调用时启动redis规则订阅线程
   * 
   * @param threadId
   * @param rl
   */
  public void addListener(long threadId, RuleListener rl) {
    try {
      log.info("SecurityRuleManager.threadId =================" + threadId);
      // Stored before the start check, so the map handed to the subscriber already holds the first
      // listener.
      ruleRepository.put(threadId, rl);
      synchronized (SecurityRuleManager.class) {
        // If building the Redis service or starting the thread throws, isStart stays false and the
        // next call tries again.
        if (!isStart) {
          RedisService rs = new RedisService(conf);
          RuleRedisSubscriber subscriber = new RuleRedisSubscriber(this.mongoDBConnection, this.ruleRepository, tableName_threadIdMap);
          RuleUpdateThread subThread = new RuleUpdateThread(rs, subscriber);
          subThread.start();
          isStart = true;
        }
      }
    } catch (Exception e) {
      log.error("添加reducer listener 异常:", e);
    }
  }


  public boolean InitSecurityRule(long threadId, String tName) {
    boolean res = true;

    DBCursor dbCursor = null;
    try {
      // Expects dataType#dataFrom#eventId, e.g. "log#fw#12" gives eventId 12; a non-numeric
      // eventId or fewer parts throws and the method returns false.
      String[] splitKey = tName.split("#");

      String dataType = splitKey[0];
      String dataFrom = splitKey[1]; // 规则来源
      String eventId = splitKey[2];

      BasicDBObject queryCondition = new BasicDBObject();
      BasicDBList values = new BasicDBList();
      // The $or of status 0, 1 and 2 matches those three values; rules with status 3 are not
      // loaded.
      values.add(new BasicDBObject("status", new BasicDBObject("$eq", 0)));
      values.add(new BasicDBObject("status", new BasicDBObject("$eq", 1)));
      values.add(new BasicDBObject("status", new BasicDBObject("$eq", 2)));
      queryCondition.put("$or", values);
      queryCondition.put("data_source", Integer.valueOf(eventId));

      DBCollection monitorRule = this.mongoDBConnection.getDBCollection("monitor_rule");// 规则表
      DBCollection dataSource = this.mongoDBConnection.getDBCollection("data_source");
      dbCursor = monitorRule.find(queryCondition);
      JSONArray config = new JSONArray();

      while (dbCursor.hasNext()) {
        DBObject rule = dbCursor.next();

        /*
         * 将status=0的规则更改为status=1
         */

        int status = ((Integer) rule.get("status")).intValue();
        // A status 0 rule is set to 1 but left out of this load; a later call finds it, because
        // status 1 is in the query.
        if (status == 0) {
          DBObject updateObj = new BasicDBObject();
          updateObj.put("_id", rule.get("_id"));
          DBObject resObj = new BasicDBObject();
          resObj.put("status", 1);
          monitorRule.updateMulti(updateObj, new BasicDBObject("$set", resObj));
          continue;
        } else {
          /*
           * 为rule拼接all_listeners字段，汇总所有output中的listener（去重）
           */
          ArrayList allListeners = new ArrayList();
          // Listener names are gathered in order without duplicates: outputs with listeners [a, b]
          // and [b, c] give [a, b, c].
          ArrayList outPut = (ArrayList) rule.get("output");
          for (Object obj : outPut) {
            BasicDBObject outputObj = (BasicDBObject) obj;
            ArrayList listeners = (ArrayList) outputObj.get("listeners");
            for (Object listener : listeners) {
              String str = (String) listener;
              if (!allListeners.contains(str)) {
                allListeners.add(str);
              }
            }
          }
          rule.put("all_listeners", allListeners);

          /*
           * 从data_source表中获取信息，重新拼接rule Map中的信息。
           */
          BasicDBObject qryObj = new BasicDBObject();
          // The same data_source document is fetched for every rule, keyed by the integer eventId.
          qryObj.put("_id", Integer.valueOf(eventId));

          DBObject eventObj = dataSource.findOne(qryObj);
          BasicDBList fieldLists = (BasicDBList) eventObj.get("data_fields");
          String eventName = (String) eventObj.get("name");
          HashMap eventMap = new HashMap();
          for (Object obj : fieldLists) {
            BasicDBObject fieldCfg = (BasicDBObject) obj;
            String key = fieldCfg.getString("name");
            String value = fieldCfg.getString("field_type");
            // Matching ignores case, with the type names the filter fills defaults by; unknown
            // types drop the field.
            if ("string".equalsIgnoreCase(value)) {
              eventMap.put(key, String.class);
            } else if ("int".equalsIgnoreCase(value)) {
              eventMap.put(key, Integer.class);
            } else if ("long".equalsIgnoreCase(value)) {
              eventMap.put(key, Long.class);
            } else if ("double".equalsIgnoreCase(value)) {
              eventMap.put(key, Double.class);
            } else if ("bigdecimal".equalsIgnoreCase(value)) {
              eventMap.put(key, BigDecimal.class);
            } else if ("float".equalsIgnoreCase(value)) {
              eventMap.put(key, Float.class);
            }
          }
          rule.put("event_name", eventName);
          rule.put("event_map", eventMap);
          rule.put("esper_service_name", tName);

          // Joined with no separator: "log", "fw" and rule name "cpu" give "logfwcpu".
          String ruleName = dataType + dataFrom + (String) rule.get("name");
          rule.put("rule_name", ruleName);

          rule.put("data_from", eventObj.get("data_from"));
          rule.put("data_type", eventObj.get("data_type"));
          config.add(rule);
        }
      }

      RuleListener ruleListener = this.ruleRepository.get(Long.valueOf(threadId));
      if (ruleListener != null) {
        RuleEvent ruleEvent = new RuleEvent("init", config);
        // The listener returns one object per rule with ruleId, status and optional context; only
        // status 3 (with context) and 1 are written back, and other values change nothing.
        JSONArray retArray = ruleListener.handleRuleEvent(ruleEvent);
        // Recorded before the write-back, so a failing update still leaves the table name mapped
        // to this thread.
        tableName_threadIdMap.put(tName, Long.valueOf(threadId));
        for (Object obj : retArray) {
          JSONObject updateObj = (JSONObject) obj;
          int ruleId = updateObj.getIntValue("ruleId");
          int status = updateObj.getIntValue("status");
          log.info("ruleId====================" + ruleId);
          if (status == 3) {
            String context = updateObj.getString("context");
            DBObject filterObj = new BasicDBObject();
            // Filters on an integer _id, so monitor_rule documents must use integer ids for these
            // updates to match.
            filterObj.put("_id", ruleId);
            DBObject resObj = new BasicDBObject();
            resObj.put("status", 3);
            resObj.put("context", context);
            monitorRule.updateMulti(filterObj, new BasicDBObject("$set", resObj));
          } else if (status == 1) {
            DBObject filterObj = new BasicDBObject();
            filterObj.put("_id", ruleId);
            DBObject resObj = new BasicDBObject();
            resObj.put("status", 1);
            monitorRule.updateMulti(filterObj, new BasicDBObject("$set", resObj));
          }
        }

      } else {
        log.error("根据threadId未找到对应的listener:" + threadId);
      }

    } catch (Exception e) {
      res = false;
      log.error("初始化reducer规则异常:", e);
    } finally {
      // Closed on both the normal path and after an exception.
      if (dbCursor != null) {
        dbCursor.close();
      }
    }

    // False only when an exception was caught; a missing listener is logged but still returns
    // true.
    return res;
  }
}
