/*
 * RuleManager keeps one shared instance that reads rule definitions from MongoDB and pushes them
 * as RuleEvent objects to registered RuleListener objects. addRuleListener loads every valid rule
 * from esper_epl2_module, joins each with its event from complex_event_module, sends the whole set
 * to the new listener as "init", and starts one hourly MapperRuleUpdater. addReducerListener
 * stores listeners by thread id and starts a ReducerRuleUpdater on the first one.
 * initReducerRuleByTableName then sends one rule to such a listener, broadcasts it as "update" to
 * the mapper listeners, and marks it "sync". The listener Vector, the reducer map and the
 * table-name map are handed to the updater tasks, and every public method except notifyRuleEvent
 * logs its exceptions instead of throwing.
 */
package com.minofen.streaming.security.listener.rule;

import com.alibaba.fastjson.JSONArray;
import com.huawei.streaming.mongodb.MongoDBConnection;
import com.huawei.streaming.mongodb.module.EsperEPLModule;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听规则管理类
 * 
 **/
public class RuleManager {
  private static Logger log = LoggerFactory.getLogger(RuleManager.class);
  private static volatile RuleManager instance = null;
  private MongoDBConnection mongoDBConnection;
  private Map conf;

  /**
   * Double-checked locking on the class lock with a volatile field: only the first caller's confs
   * build the instance, and later arguments are ignored.
   */
  public static RuleManager getInstance(Map confs) {
    try {
      if (instance == null) {
        synchronized (RuleManager.class) {
          if (instance == null) {
            instance = new RuleManager(confs);
          }
        }
      }
    } catch (Exception e) {
      log.error("获取RuleManager单例对象异常:", e);
    }
    return instance;
  }

  /**
   * Listeners that receive full mapper rule sets; the same Vector is handed to both timer tasks
   * and walked by notifyRuleEvent.
   */
  private volatile Vector repository = new Vector();
  /**
   * A second listener put for the same thread id replaces the first; writes happen under this
   * object's monitor in addReducerListener.
   */
  private HashMap<Long, RuleListener> reducerRepository = new HashMap();
  /**
   * Filled by initReducerRuleByTableName once a listener has received its init event, and handed
   * to ReducerRuleUpdater.
   */
  private HashMap<String, Long> tableName_threadIdMap = new HashMap();

  /**
   * Read and written only under the RuleManager.class lock, so at most one MapperRuleUpdater timer
   * is started.
   */
  private boolean isStart = false;

  /**
   * Connection setup failures are logged rather than thrown, so getInstance still returns an
   * instance.
   */
  private RuleManager(Map confs) {
    try {
      conf = confs;
      mongoDBConnection = new MongoDBConnection();
      mongoDBConnection.init(conf);
    } catch (Exception e) {
      log.error("RuleManager服务配置文件异常:", e);
    }
  }

  /**
   * 添加规则监听类，并定时刷新规则
   * 
   * @param dl
   */
  public void addRuleListener(RuleListener dl) {
    DBCursor dbCursor = null;
    try {
      // The listener is registered before the load, so it stays registered for updates even when
      // the load below fails and no init event is sent.
      repository.addElement(dl);
      log.info("listener size:" + repository.size());

      JSONArray config = new JSONArray();
      DBCollection ruleCollection = mongoDBConnection.getDBCollection("esper_epl2_module");
      DBCollection eventCollection = mongoDBConnection.getDBCollection("complex_event_module");
      BasicDBObject obj = new BasicDBObject();
      obj.put("isValid", true);

      dbCursor = ruleCollection.find(obj);
      while (dbCursor.hasNext()) {
        DBObject rule = dbCursor.next();
        BasicDBObject mapperObj = new BasicDBObject();
        mapperObj.put("epl", rule.get("eplExp"));
        mapperObj.put("tags", rule.get("tag"));
        mapperObj.put("ruleName", rule.get("ruleName"));
        mapperObj.put("appName", rule.get("appName"));
        mapperObj.put("source", rule.get("source"));
        // The hex string of _id becomes ruleId, the same form initReducerRuleByTableName expects
        // as the third part of a table name.
        ObjectId oid = (ObjectId) rule.get("_id");
        String ruleId = oid.toString();
        mapperObj.put("ruleId", ruleId);
        // eventId must be stored as an Integer; any other type fails the cast, and the catch below
        // leaves this listener without an init event.
        int eventId = ((Integer) rule.get("eventId")).intValue();

        BasicDBObject queryObj = new BasicDBObject();
        queryObj.put("id", eventId);

        DBObject eventObj = eventCollection.findOne(queryObj);
        DBObject columnMap = (DBObject) eventObj.get("event");
        mapperObj.put("eventName", eventObj.get("eventName"));
        mapperObj.put("columnMap", columnMap);
        config.add(mapperObj);
      }

      // All valid rules go to this one listener in a single "init" event; other listeners are not
      // told.
      RuleEvent ruleEvent = new RuleEvent("init", config);
      dl.handleRuleEvent(ruleEvent);

      synchronized (RuleManager.class) {
        if (!isStart) {
          Timer timer = new Timer();
          Calendar calendar = Calendar.getInstance();
          // The first run is scheduled at the current time, so it starts at once, then repeats
          // every 3600 * 1000 ms, which is one hour, on the Timer's own thread.
          timer.schedule(new MapperRuleUpdater(mongoDBConnection, repository), calendar.getTime(),
              3600 * 1000L);
          isStart = true;
        }
      }
    } catch (Exception e) {
      log.error("添加规则监听异常:", e);
    } finally {
      // Closed on both the normal path and after an exception.
      if (dbCursor != null) {
        dbCursor.close();
      }
    }
  }

  /**
   * 通知所有的规则监听类，规则发生了更新
   * 
   * @param ruleEvent
   */
  public void notifyRuleEvent(RuleEvent ruleEvent) {
    // Listeners run in registration order on the caller's thread; an exception from one stops the
    // rest and reaches the caller.
    Enumeration e = repository.elements();
    while (e.hasMoreElements()) {
      RuleListener dl = (RuleListener) e.nextElement();
      dl.handleRuleEvent(ruleEvent);
    }
  }

  /**
   * 添加ReducerRule服务监听
   * 
   * @param threadId
   * @param rl
   */
  public synchronized void addReducerListener(long threadId, RuleListener rl) {
    try {
      // The timer starts when the first thread id is added, not when one registers again.
      if (this.reducerRepository.put(Long.valueOf(threadId), rl) == null
          && this.reducerRepository.size() == 1) {
        Timer timer = new Timer();
        Calendar calendar = Calendar.getInstance();
        timer.schedule(
            new ReducerRuleUpdater(this.mongoDBConnection, this.repository, this.reducerRepository,
                this.tableName_threadIdMap), calendar.getTime(), 3600 * 1000L);
      }
    } catch (Exception e) {
      log.error("添加reducer listener 异常:", e);
    }
  }

  public boolean initReducerRuleByTableName(long threadId, String tName) {
    boolean res = true;

    try {
      // Expects appName_source_ruleId; with fewer than three parts the index access throws and the
      // method returns false.
      String[] splitKey = tName.split("_");
      String appName = splitKey[0];
      String source = splitKey[1];
      String ruleId = splitKey[2];

      BasicDBObject queryObj = new BasicDBObject();
      queryObj.put("isValid", Boolean.valueOf(true));
      // ObjectId rejects a string that is not a valid hex id, which also ends in false; the rule
      // must be marked valid to be found.
      queryObj.put("_id", new ObjectId(ruleId));

      DBCollection ruleCollection = this.mongoDBConnection.getDBCollection("esper_epl2_module");
      DBObject dbObj = ruleCollection.findOne(queryObj);

      EsperEPLModule obj = new EsperEPLModule(dbObj);
      int id = ((Integer) dbObj.get("id")).intValue();
      DBObject reducerObj = (DBObject) dbObj.get("reducer");
      String reducerName = (String) reducerObj.get("reducerName");
      DBObject columnObj = (DBObject) reducerObj.get("columnMap");
      Map stmts = (Map) reducerObj.get("stmts");
      obj.set_id(new ObjectId(ruleId));
      obj.setReducerName(reducerName);
      obj.setReducerServiceName(tName);

      // Type names match case-sensitively, so "Int" or "float" leave the column out of the map.
      HashMap<String, Object> columnMap = new HashMap();
      for (String key : columnObj.keySet()) {
        String value = String.valueOf(columnObj.get(key));
        if ("string".equals(value)) {
          columnMap.put(key, String.class);
        } else if ("int".equals(value)) {
          columnMap.put(key, Integer.class);
        } else if ("long".equals(value)) {
          columnMap.put(key, Long.class);
        } else if ("double".equals(value)) {
          columnMap.put(key, Double.class);
        } else if ("bigdecimal".equals(value)) {
          columnMap.put(key, BigDecimal.class);
        }
      }
      obj.setColumnMap(columnMap);
      obj.setStmts(stmts);

      // The listener must have been stored by addReducerListener for this thread first; if not,
      // only an error is logged, and the broadcast and status write below still run.
      RuleListener ruleListener = this.reducerRepository.get(Long.valueOf(threadId));
      if (ruleListener != null) {
        JSONArray ruleArr = new JSONArray();
        ruleArr.add(obj);
        RuleEvent ruleEvent = new RuleEvent("init", ruleArr);
        ruleListener.handleRuleEvent(ruleEvent);
        this.tableName_threadIdMap.put(tName, Long.valueOf(threadId));
      } else {
        log.error("根据threadId未找到对应的listener:" + threadId);
      }

      // Rebuilds the same mapper shape that addRuleListener sends, but as an "update" to every
      // mapper listener.
      JSONArray config = new JSONArray();
      DBCollection eventCollection = this.mongoDBConnection.getDBCollection("complex_event_module");
      BasicDBObject mapperObj = new BasicDBObject();
      mapperObj.put("appName", dbObj.get("appName"));
      mapperObj.put("source", dbObj.get("source"));
      mapperObj.put("ruleName", dbObj.get("ruleName"));
      mapperObj.put("ruleId", ((ObjectId) dbObj.get("_id")).toString());
      mapperObj.put("epl", dbObj.get("eplExp"));
      mapperObj.put("tags", dbObj.get("tag"));
      int eventId = ((Integer) dbObj.get("eventId")).intValue();

      BasicDBObject eventQueryObj = new BasicDBObject();
      eventQueryObj.put("id", Integer.valueOf(eventId));

      DBObject eventObj = eventCollection.findOne(eventQueryObj);

      String eventName = String.valueOf(eventObj.get("eventName"));
      DBObject mColumnMap = (DBObject) eventObj.get("event");
      mapperObj.put("eventName", eventName);
      mapperObj.put("columnMap", mColumnMap);
      config.add(mapperObj);

      RuleEvent ruleEvent = new RuleEvent("update", config);
      notifyRuleEvent(ruleEvent);

      DBObject conditionObj = new BasicDBObject();
      conditionObj.put("_id", new ObjectId(ruleId));
      DBObject resObj = new BasicDBObject();
      resObj.put("status", "sync");
      // Reached only if every step above succeeded; a notify failure skips the status change.
      ruleCollection.updateMulti(conditionObj, new BasicDBObject("$set", resObj));
    } catch (Exception e) {
      res = false;
      log.error("初始化reducer规则异常:", e);
    }

    // True unless an exception was caught; a missing reducer listener still counts as success.
    return res;
  }
}
