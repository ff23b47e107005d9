/*
 * A timer task that carries rule updates and soft deletes from esper_epl2_module to two targets
 * and then marks each handled rule "sync". One target is the single reducer listener that owns the
 * rule; the other is each listener in the shared mapper Vector. A rule's reducer is found in two
 * steps: its service name (appName, source and _id joined by underscores) gives a thread id
 * through tableName_threadIdMap, and that id gives the listener in reducerRepository. Rules whose
 * reducer cannot be found are left unchanged and looked at again next run. Updates are handled
 * before deletes, and any exception ends the run, leaving the remaining rules for a later one.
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReducerRuleUpdater extends TimerTask {

    private static Logger log = LoggerFactory
            .getLogger(MapperRuleUpdater.class);
    private MongoDBConnection mongoDBConnection;


    private Vector repository;
    /**
     * Keyed by the thread id taken from tableName_threadIdMap; this class only reads it.
     */
    private HashMap<Long,RuleListener> reducerRepository;
    /**
     * Maps a reducer service name such as "web_nginx_5f0c" to the thread id that keys
     * reducerRepository.
     */
    private HashMap<String,Long> tableName_threadIdMap;

    public ReducerRuleUpdater(MongoDBConnection mongoDBConnection, Vector repository, HashMap<Long,RuleListener> reducerRepository,HashMap<String,Long> tableName_threadIdMap) {
        this.mongoDBConnection = mongoDBConnection;
        this.repository = repository;
        this.reducerRepository=reducerRepository;
        this.tableName_threadIdMap=tableName_threadIdMap;
    }

    @Override
    public void run() {


        DBCursor ruleCursor = null;
        DBCursor delCursor = null;
        try {
//            查询esper_epl2_module表，isValid为true且status为update的数据

            DBObject queryObj = new BasicDBObject();
            // Only valid rules in status "update" are sent to reducers; rules in "new" are not
            // picked up here.
            queryObj.put("isValid", true);
            queryObj.put("status", "update");
            DBCollection ruleCollection = mongoDBConnection.getDBCollection("esper_epl2_module");
            DBCollection eventCollection = mongoDBConnection.getDBCollection("complex_event_module");

            ruleCursor = ruleCollection.find(queryObj);

            log.info("reducer begin to update:"+ruleCursor.size());


//            进行聚合条件的修改,对每条规则进行解析
            while (ruleCursor.hasNext()) {
                DBObject ruleObj = ruleCursor.next();
                EsperEPLModule obj = new EsperEPLModule(ruleObj);

                String appName = (String) ruleObj.get("appName");
                String source = (String) ruleObj.get("source");
                String _id = ((ObjectId) ruleObj.get("_id")).toString();
                // For appName "web", source "nginx" and an _id whose hex string is "5f0c", the key
                // is "web_nginx_5f0c", the same form the delete loop builds.
                String reducerByKey = appName + "_" + source + "_" + _id;

                // The document must hold a reducer object with a columnMap; if either is missing,
                // a NullPointerException ends the run.
                DBObject reducerObj = (DBObject) ruleObj.get("reducer");
                String reducerName = (String) reducerObj.get("reducerName");

                DBObject columnObj = (DBObject) reducerObj.get("columnMap");

                Map stmts = (Map) reducerObj.get("stmts");


                obj.set_id((ObjectId) ruleObj.get("_id"));
                obj.setReducerName(reducerName);
                obj.setReducerServiceName(reducerByKey);
                HashMap<String, Object> columnMap = new HashMap<>();
                // Type names become classes, for example "int" gives Integer.class and
                // "bigdecimal" gives BigDecimal.class; a name other than the five listed is
                // skipped, so that column is left out of the map.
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



                // A null threadId or listener means no reducer is registered under this service
                // name; the rule keeps status "update" and is tried again next run.
                Long threadId = tableName_threadIdMap.get(reducerByKey);

                if (threadId != null) {
                    RuleListener ruleListener = reducerRepository.get(threadId);
                    if (ruleListener != null) {
                        JSONArray jArr = new JSONArray();
                        jArr.add(obj);
                        RuleEvent event = new RuleEvent("update", jArr);
                        // The reducer gets the update before the mapper listeners, and status
                        // becomes "sync" only after both, so if either throws, the rule stays
                        // "update" and the reducer gets it again next run.
                        ruleListener.handleRuleEvent(event);

                        //规则生效,修改mapper聚合条件,设置此规则已经同步完成

                        JSONArray updateConfig=new JSONArray();

                        // The mapper payload carries the same fields that MapperRuleUpdater
                        // builds, so mapper listeners receive it as an ordinary update.
                        BasicDBObject mapperObj = new BasicDBObject();

                        mapperObj.put("epl", ruleObj.get("eplExp"));
                        mapperObj.put("tags", ruleObj.get("tag"));
                        mapperObj.put("ruleName", ruleObj.get("ruleName"));

                        mapperObj.put("appName", ruleObj.get("appName"));
                        mapperObj.put("source", ruleObj.get("source"));

                        String ruleId = ((ObjectId) ruleObj.get("_id")).toString();
                        mapperObj.put("ruleId", ruleId);

                        int eventId = (int) ruleObj.get("eventId");

                        BasicDBObject mapperQueryObj = new BasicDBObject();
                        // The event document is matched on "id", as RuleManager matches it. With no
                        // match, findOne gives null and the next line throws, ending the run.
                        mapperQueryObj.put("id", eventId);
                        DBObject eventObj = eventCollection.findOne(mapperQueryObj);

                        DBObject mapperColumnMap = (DBObject) eventObj.get("event");

                        mapperObj.put("eventName", eventObj.get("eventName"));
                        mapperObj.put("columnMap", mapperColumnMap);

                        updateConfig.add(mapperObj);

                        RuleEvent ruleEvent=new RuleEvent("update", updateConfig);
                        notifyRuleEvent(ruleEvent);

                        DBObject conditionObj = new BasicDBObject();

                        // ruleId is the hex string of this same ObjectId, so the filter matches
                        // the rule's own document.
                        conditionObj.put("_id", new ObjectId(ruleId));


                        DBObject resObj = new BasicDBObject();

                        resObj.put("status", "sync");


                        // With status "sync" the rule no longer matches the update query on later
                        // runs.
                        ruleCollection.updateMulti(conditionObj, new BasicDBObject("$set", resObj));


                    }
                }
            }

            // 考虑软删(isValid=false)，查询满足条件的esper_epl2_module中的数据

            DBObject delQueryObj = new BasicDBObject();
            // Every soft-deleted rule is read whatever its status; those already in "sync" are
            // skipped below.
            delQueryObj.put("isValid", false);
            delCursor = ruleCollection.find(delQueryObj);

            while (delCursor.hasNext()) {
                DBObject delObj = delCursor.next();

                // A document without a status field makes the equals call throw, ending the run.
                String status = (String) delObj.get("status");
                if (!status.equals("sync")) { //此规则确认删除了

                    String _id = ((ObjectId) delObj.get("_id")).toString();
                    DBObject delReducerObj = (DBObject) delObj.get("reducer");
                    String appName = (String) delObj.get("appName");
                    String source = (String) delObj.get("source");

                    String delReducerServiceName = appName + "_" + source + "_" + _id;

                    // The reducer delete carries only the _id and the service name.
                    EsperEPLModule delModule = new EsperEPLModule();

                    delModule.set_id((ObjectId) delObj.get("_id"));
                    delModule.setReducerServiceName(delReducerServiceName);

                    Long threadId = tableName_threadIdMap.get(delReducerServiceName);

                    if (threadId != null) {
                        RuleListener ruleListener = reducerRepository.get(threadId);
                        if (ruleListener != null) {
                            JSONArray jArr = new JSONArray();
                            jArr.add(delModule);
                            RuleEvent event = new RuleEvent("delete", jArr);
                            ruleListener.handleRuleEvent(event);

                            JSONArray updateConfig=new JSONArray();

                            // The mapper delete carries appName, source, ruleName, eventName,
                            // columnMap and the ruleId that names the mapper's statement, but no epl.
                            BasicDBObject mapperObj = new BasicDBObject();

                            mapperObj.put("appName", appName);
                            mapperObj.put("source", source);
                            mapperObj.put("ruleId", _id);

                            String ruleName = (String) delObj.get("ruleName");
                            mapperObj.put("ruleName", ruleName);
                            int eventId = (int) delObj.get("eventId");

                            BasicDBObject mapperQueryObj = new BasicDBObject();
                            mapperQueryObj.put("id", eventId);
                            DBObject eventObj = eventCollection.findOne(mapperQueryObj);

                            DBObject columnMap = (DBObject) eventObj.get("event");

                            mapperObj.put("eventName", eventObj.get("eventName"));
                            mapperObj.put("columnMap", columnMap);

                            updateConfig.add(mapperObj);

                            RuleEvent ruleEvent=new RuleEvent("delete", updateConfig);
                            notifyRuleEvent(ruleEvent);

                            DBObject conditionObj = new BasicDBObject();

                            conditionObj.put("_id", new ObjectId(_id));


                            DBObject resObj = new BasicDBObject();

                            resObj.put("status", "sync");


                            // Marking "sync" keeps the rule from being deleted again on later
                            // runs; a rule whose reducer is not found stays unsynced and is
                            // checked on every run.
                            ruleCollection.updateMulti(conditionObj, new BasicDBObject("$set", resObj));

                        }

                    }

                }

            }

        }catch (Exception e){
            log.error("获取reducerRule更新数据异常:",e);
        }finally {
            if (ruleCursor != null) {
                ruleCursor.close();
            }
            if (delCursor != null) {
                delCursor.close();
            }
        }
    }


    public void printCurrentFilterRule(){

    }


    public    void notifyRuleEvent(RuleEvent ruleEvent) {
        // Listeners are called in Vector order; an exception from one skips the rest and also the
        // caller's status update, so the rule is handled again next run.
        Enumeration e = repository.elements();
        while (e.hasMoreElements()) {
            RuleListener dl = (RuleListener) e.nextElement();
            dl.handleRuleEvent(ruleEvent);
        }
    }


    }
