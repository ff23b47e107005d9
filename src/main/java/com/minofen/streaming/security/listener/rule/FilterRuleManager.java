/*
 * Keeps one manager per process; each listener that registers is given an "init" event built from
 * the filter rules in the MongoDB data_source collection, and each handled rule's status is then
 * updated in Mongo. Rules in status 0 are not sent but moved to 4, rules in 1 or 2 are sent, and
 * those in 2 are then moved to 1. The first registration that gets through this load also starts
 * one RuleUpdateThread on Redis. That thread is given a DsRedisSubscriber built with the same
 * Mongo connection and the same listener Vector used here.
 */
package com.minofen.streaming.security.listener.rule;

import com.alibaba.fastjson.JSONArray;
import com.huawei.streaming.mongodb.MongoDBConnection;
import com.huawei.streaming.redis.service.RedisService;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.minofen.streaming.security.redis.DsRedisSubscriber;
import com.minofen.streaming.security.redis.RuleUpdateThread;

import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//单例：从mongodb加载filter过滤规则，并启动一个线程通过redis订阅监听规则的变化
public class FilterRuleManager {
    private static Logger log = LoggerFactory.getLogger(RuleManager.class);



    /**
     * volatile so the double-checked locking in getInstance hands a fully built object to threads
     * that skip the lock.
     */
    private static volatile FilterRuleManager instance=null;
    private MongoDBConnection mongoDBConnection;
   private boolean isStart =false;//项目中所有组件(mapper,reducer)利用单例模式顺序只启动一个线程监听redis的消息，将结果集发给下游组件。

    /**
     * The conf map is used only by the call that creates the instance; later calls get the
     * existing instance whatever map they pass.
     */
    public static FilterRuleManager getInstance(Map confs){
        try {

            if(instance==null){
                synchronized (FilterRuleManager.class){
                    if(instance==null){
                        instance=new FilterRuleManager(confs);
                    }
                }
            }

        } catch (Exception e) {
            log.error("获取FilterRuleManager单例对象异常:",e);
        }

        return instance;
    }

    /**
     * This same Vector object is passed to the DsRedisSubscriber created in addRuleListener.
     */
    private volatile Vector<RuleListener> filterRepository = new Vector<>();

    private Map conf;
    /**
     * A failure while setting up the Mongo connection is only logged, so the instance is still
     * created and kept.
     */
    private FilterRuleManager(Map confs){

        try {

            conf = confs;
            mongoDBConnection=new MongoDBConnection();
            mongoDBConnection.init(conf);


        } catch (Exception e) {
            log.error("FilterRuleManager服务配置文件异常:",e);
        }


    }

    /**
     * Synchronized so registrations run one at a time and their initial loads and status writes do
     * not interleave. A failed registration removes the listener again and is thrown.
     */
    public synchronized  void addRuleListener(RuleListener dl) {

        DBCursor dbCursor = null;
        try {

            //注册监听,存放规则监听队列
            filterRepository.addElement(dl);
            //获取表达式信息
            JSONArray config=new JSONArray();
            //查询状态为0、1、2的过滤规则

            DBCollection dataSource = this.mongoDBConnection.getDBCollection("data_source");

            BasicDBObject queryObj = new BasicDBObject();

            BasicDBList values = new BasicDBList();

            // Only status 0, 1 or 2 is matched; documents in 3, 4 or any other status are left out
            // of the init load.
            values.add(new BasicDBObject("status", new BasicDBObject("$eq", 0)));
            values.add(new BasicDBObject("status", new BasicDBObject("$eq", 1)));
            values.add(new BasicDBObject("status", new BasicDBObject("$eq", 2)));

            queryObj.put ("$or", values);

            dbCursor = dataSource.find(queryObj);
            while (dbCursor.hasNext()) {


                DBObject event = dbCursor.next();
                // status must be stored as an integer; a missing field makes this cast throw, and
                // the catch removes the listener again.
                int status = (int) event.get("status");

                //状态为0的表达式不发送，直接将状态修改为4
                if (status == 0) {

                    DBObject conditionObj = new BasicDBObject();

                    conditionObj.put("_id", event.get("_id"));


                    DBObject resObj = new BasicDBObject();

                    resObj.put("status", 4);


                    // Moving the rule to 4 keeps it out of later init loads, since 4 is not in the
                    // query above.
                    dataSource.updateMulti(conditionObj, new BasicDBObject("$set", resObj));

                } else {
                    config.add(event);//初始化发送所有状态为1、2的过滤表达式，在此不对规则表达式有效性进行判断
                }
            }


            // Only the listener being registered gets this event; listeners registered earlier are
            // not sent it again.
            RuleEvent ruleEvent = new RuleEvent("init", config);
            dl.handleRuleEvent(ruleEvent);

            //设置规则同步成功
            for (Object obj:config){
                // Status 2 rules are set to 1 only after the listener has handled the init event.
                // If handleRuleEvent throws, nothing is marked and the catch below throws it.
                DBObject filterObj=(DBObject)obj;
                int status = (int) filterObj.get("status");
                if (status == 2) {

                    DBObject conditionObj = new BasicDBObject();

                    conditionObj.put("_id", filterObj.get("_id"));


                    DBObject resObj = new BasicDBObject();

                    resObj.put("status", 1);


                    dataSource.updateMulti(conditionObj, new BasicDBObject("$set", resObj));

                }

            }
            log.info( "filter过滤规则加载成功");


            // isStart is set only after start() returns, so if building the Redis service or
            // thread fails, the flag stays false and a later registration tries again.
            synchronized (FilterRuleManager.class){
                if (isStart==false) {

                    RedisService rs = new RedisService(conf);
                    DsRedisSubscriber subscriber = new DsRedisSubscriber(mongoDBConnection, filterRepository);

                    RuleUpdateThread subThread = new RuleUpdateThread(rs, subscriber);
                    subThread.start();
                    isStart =true;

                }
            }



        } catch (Exception e) {
            log.error("添加规则监听异常:",e);
            filterRepository.removeElement(dl);
            throw new IllegalStateException("添加规则监听异常:" + e, e);
        } finally {
            // Runs on success and on failure, so the cursor opened for the load is closed either
            // way.
            if (dbCursor != null) {
                dbCursor.close();
            }
        }


    }





}
