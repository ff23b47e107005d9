/*
 * A timer task that, on each run, reads rules in status "new" or "update" from esper_epl2_module
 * and turns each valid one into a mapper config. Each config is joined with its event definition
 * from complex_event_module, and all of them go to each listener in the shared Vector as one
 * "update" event. It writes no status back, so matching rules are sent again on every run while
 * their status stays the same.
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

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapperRuleUpdater extends TimerTask {

    private static Logger log = LoggerFactory
            .getLogger(MapperRuleUpdater.class);
    private MongoDBConnection mongoDBConnection;


    private Vector repository;

    public MapperRuleUpdater(MongoDBConnection mongoDBConnection, Vector repository){
        this.mongoDBConnection=mongoDBConnection;
        this.repository=repository;
    }


    @Override
    public void run() {



        DBCursor dbCursor = null;
        try {

            DBCollection ruleCollection = mongoDBConnection.getDBCollection("esper_epl2_module");

            DBCollection eventCollection = mongoDBConnection.getDBCollection("complex_event_module");
            //查询esper_epl2_module表，status 为new 或update字段
            BasicDBObject queryCondition = new BasicDBObject();

            BasicDBList values = new BasicDBList();

            values.add(new BasicDBObject("status", new BasicDBObject("$eq", "new")));
            values.add(new BasicDBObject("status", new BasicDBObject("$eq", "update")));

            queryCondition.put ("$or",values);

            dbCursor = ruleCollection.find(queryCondition);

            log.info("reducer begin to update:"+dbCursor.size());
            JSONArray updateConfig=new JSONArray();
            while (dbCursor.hasNext()) {

                DBObject rule = dbCursor.next();

                // isValid must be stored as a boolean; a missing field makes the unboxing throw,
                // and the run ends in the catch with nothing sent.
                boolean isValid=(boolean)rule.get("isValid");
                if (isValid) {
                    BasicDBObject mapperObj = new BasicDBObject();

                    mapperObj.put("epl", rule.get("eplExp"));
                    mapperObj.put("tags", rule.get("tag"));
                    mapperObj.put("ruleName", rule.get("ruleName"));

                    mapperObj.put("appName", rule.get("appName"));
                    mapperObj.put("source", rule.get("source"));

                    // _id must be an ObjectId; its hex string becomes the ruleId that listeners
                    // receive.
                    String ruleId = ((ObjectId) rule.get("_id")).toString();
                    mapperObj.put("ruleId", ruleId);

                    // The event document is found by its own id field equal to eventId; if none
                    // matches, findOne returns null and the next line throws, so one rule with a
                    // missing event stops the whole run.
                    int eventId = (int) rule.get("eventId");

                    BasicDBObject queryObj = new BasicDBObject();
                    queryObj.put("id", eventId);
                    DBObject eventObj = eventCollection.findOne(queryObj);

                    DBObject columnMap = (DBObject) eventObj.get("event");

                    mapperObj.put("eventName", eventObj.get("eventName"));
                    mapperObj.put("columnMap", columnMap);

                    updateConfig.add(mapperObj);
                }



            }
            // The whole batch goes out as a single event, even when it is empty.
            RuleEvent ruleEvent=new RuleEvent("update", updateConfig);
            notifyRuleEvent(ruleEvent);


            // Prints through the first listener only, after every listener was notified.
            printCurrentFilterRule();


        } catch (Exception e) {
            log.error("获取mapperRule更新数据异常:",e);
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }

    }


    public void printCurrentFilterRule(){
        if (repository.size()>0) {
            RuleListener rl=(RuleListener) repository.get(0);
            rl.printRule();
        }

    }


    public    void notifyRuleEvent(RuleEvent ruleEvent) {
        Enumeration e = repository.elements();
        while (e.hasMoreElements()) {
            RuleListener dl = (RuleListener) e.nextElement();
            dl.handleRuleEvent(ruleEvent);
        }
    }
}
