package com.minofen.streaming.support;

import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.event.TupleEvent;
import com.huawei.streaming.event.TupleEventType;
import com.huawei.streaming.operator.IEmitter;
import com.huawei.streaming.operator.IFunctionStreamOperator;
import com.huawei.streaming.streams.Schema;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import redis.clients.jedis.Jedis;
import standin.MongoLauncher;

/**
 * The servers the tests run against: MongoDB through the stand-in launcher, once per test JVM (the
 * rule managers are singletons bound to the first configuration), and the Redis that .ci/run
 * starts on 127.0.0.1:6379.
 */
public final class Servers {
    public static final int MONGO_PORT = 27117;
    private static DB db;

    private Servers() {
    }

    public static synchronized DB db() throws Exception {
        if (db == null) {
            MongoLauncher.start(MONGO_PORT, null, "security");
            db = new MongoClient("127.0.0.1", MONGO_PORT).getDB("security");
        }
        return db;
    }

    public static DBCollection collection(String name) throws Exception {
        return db().getCollection(name);
    }

    public static void insert(String collection, String json) throws Exception {
        collection(collection).insert(BasicDBObject.parse(json));
    }

    public static DBObject find(String collection, Object id) throws Exception {
        return collection(collection).findOne(new BasicDBObject("_id", id));
    }

    /**
     * The rule file's settings (userop.filename): Redis and MongoDB on this machine.
     */
    public static Map<String, Object> ruleConf() throws Exception {
        db();
        Map<String, Object> conf = new HashMap<>();
        conf.put("redis.host", "127.0.0.1");
        conf.put("redis.port", 6379);
        conf.put("mongodb.host", "127.0.0.1");
        conf.put("mongodb.port", MONGO_PORT);
        conf.put("mongodb.db", "security");
        conf.put("prefix_key", "test_");
        return conf;
    }

    /**
     * A StreamingConfig whose userop.filename is a new YAML file holding ruleConf.
     */
    public static StreamingConfig streamingConfig(Map<String, Object> ruleConf) throws Exception {
        File file = File.createTempFile("userop", ".yaml");
        file.deleteOnExit();
        try (Writer out = new FileWriter(file)) {
            new Yaml().dump(ruleConf, out);
        }
        StreamingConfig conf = new StreamingConfig();
        conf.put("userop.filename", file.getAbsolutePath());
        conf.put("redis.host", "127.0.0.1");
        conf.put("redis.port", "6379");
        return conf;
    }

    /**
     * Sets up a function operator as the host does: setConfig(conf, schemas), one emitter, initialize.
     */
    public static <T extends IFunctionStreamOperator> T setUp(T op, StreamingConfig conf, IEmitter emitter)
            throws Exception {
        op.setConfig(conf, new HashMap<String, Schema>());
        op.setEmitter(Collections.singletonMap("out", emitter));
        op.initialize();
        return op;
    }

    public static Jedis redis() {
        return new Jedis("127.0.0.1", 6379);
    }

    /**
     * Publishes "true" on monitor_rule_updated until the condition holds, as a user would retry.
     */
    public static void publishRuleUpdateUntil(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        try (Jedis jedis = redis()) {
            while (!check.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("rule update not applied in time");
                }
                jedis.publish("monitor_rule_updated", "true");
                Thread.sleep(300);
            }
        }
        // lets the subscribers handle what is still published, before the next test seeds rules
        Thread.sleep(1000);
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    private static final TupleEventType NAMED = new TupleEventType("in", "logsource", "appName", "event_data");

    /**
     * A tuple whose values are read by position, or by the names logsource, appName, event_data.
     */
    public static TupleEvent tuple(Object... values) {
        return new TupleEvent("in", NAMED, values);
    }
}
