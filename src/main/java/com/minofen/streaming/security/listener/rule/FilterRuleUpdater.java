/*
 * A timer task that, on each run, sends filter-rule changes from the data_source collection to the
 * listeners in the given Vector and then marks them as sent. It first sends an "update" event with
 * the rules in status 1 or 2 that have isUse true. It then sends a "delete" event with the rules
 * whose isUse is false and whose status is not 3. Each sent rule is moved to status 3 so later
 * runs skip it, and the first listener is asked to print its rules at the end.
 */
package com.minofen.streaming.security.listener.rule;

import com.alibaba.fastjson.JSONArray;
import com.huawei.streaming.mongodb.MongoDBConnection;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterRuleUpdater extends TimerTask {

    private static Logger log = LoggerFactory.getLogger(FilterRuleUpdater.class);
    private MongoDBConnection mongoDBConnection;

    private Vector<RuleListener> repository;

    /**
     * The raw Vector is kept as Vector<RuleListener>; an element that is not a RuleListener fails
     * later at the cast in notifyRuleEvent or printCurrentFilterRule.
     */
    public FilterRuleUpdater(MongoDBConnection mongoDBConnection, Vector repository) {
        this.mongoDBConnection = mongoDBConnection;
        this.repository = repository;
    }

    @Override
    public  void run() {

        // updateRule runs first and marks only isUse rules as 3, so a rule with isUse false in
        // status 1 or 2 still matches deleteRule's query in the same run.
        try {

            //修改正在更新字段的status
            updateRule();

            //查询filter 的isUse 字段为false的字段
            deleteRule();


            printCurrentFilterRule();



        } catch (Exception e) {
            log.error("获取mapperRule更新数据异常:",e);
        }
    }


    public void printCurrentFilterRule(){
        if (repository.size()>0) {
            RuleListener rl=repository.get(0);
            rl.printRule();
        }

    }

    public void updateRule(){

        DBCursor dbCursor = null;
        try {


            DBCollection dataSource = mongoDBConnection.getDBCollection("data_source");

            BasicDBObject queryCondition = new BasicDBObject();

            BasicDBList values = new BasicDBList();

            values.add(new BasicDBObject("status", new BasicDBObject("$eq", 1)));
            values.add(new BasicDBObject("status", new BasicDBObject("$eq", 2)));

            queryCondition.put ("$or",values);

            dbCursor = dataSource.find(queryCondition);

            log.info("filter begin to update:"+dbCursor.size());
            JSONArray updateConfig=new JSONArray();
            while (dbCursor.hasNext()) {

                DBObject filterObj = dbCursor.next();

                // A document without an isUse field makes this unboxing throw; the catch is
                // reached before any event is sent or status changed.
                boolean isUse=(boolean)filterObj.get("isUse");
                if (isUse) {

                    updateConfig.add(filterObj);
                }


            }
            RuleEvent ruleEvent=new RuleEvent("update", updateConfig);
            // The event is sent even when the array is empty, so listeners get an "update" with no
            // rules on runs without changes.
            notifyRuleEvent(ruleEvent);


            //将已发送的规则，修改状态为3
            for (Object obj:updateConfig){

                DBObject filterObj=(DBObject)obj;
                DBObject conditionObj=new BasicDBObject();
                // The _id is matched as stored; data_source ids are integers.
                conditionObj.put("_id",filterObj.get("_id"));

                DBObject resObj=new BasicDBObject();

                resObj.put("status",3);


                dataSource.updateMulti(conditionObj, new BasicDBObject("$set",resObj));


            }

            log.info( "update filter rule succ");
        } catch (Exception e) {
            log.error("update filter rule exception:",e);
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

    }

    public void deleteRule(){
        DBCursor dbCursor = null;
        try {


            DBCollection dataSource = mongoDBConnection.getDBCollection("data_source");

            DBObject queryObj=new BasicDBObject();
            queryObj.put("isUse",false);
            // Status 3, written below once sent, keeps a rule from being sent as a delete again.
            queryObj.put("status",new BasicDBObject("$ne",3));

            dbCursor = dataSource.find(queryObj);

            log.info("filter begin to delete:"+dbCursor.size());

            JSONArray updateConfig=new JSONArray();

            while (dbCursor.hasNext()) {

                DBObject filterObj = dbCursor.next();

                updateConfig.add(filterObj);


            }
            RuleEvent ruleEvent=new RuleEvent("delete", updateConfig);
            // As in updateRule, listeners are notified before the rules are marked 3, so a failing
            // listener leaves them to be sent again.
            notifyRuleEvent(ruleEvent);


            for (Object obj:updateConfig){

                DBObject filterObj=(DBObject)obj;
                DBObject conditionObj=new BasicDBObject();
                conditionObj.put("_id",filterObj.get("_id"));

                DBObject resObj=new BasicDBObject();

                resObj.put("status",3);


                dataSource.updateMulti(conditionObj, new BasicDBObject("$set",resObj));


            }

        } catch (Exception e) {
            log.error("delete filter rule exception:",e);
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

    }
    public  void notifyRuleEvent(RuleEvent ruleEvent) {
        // Listeners are called one after another on the timer's thread; an exception from one
        // stops the loop, so the listeners after it miss the event.
        Enumeration e = repository.elements();
        while (e.hasMoreElements()) {
            RuleListener dl = (RuleListener) e.nextElement();
            dl.handleRuleEvent(ruleEvent);
        }
    }
}
