/*
 * Checks the security pipeline stage by stage, each operator emitting into the shared list out.
 * RedisSubscribeOp turns a published message into a one-field tuple, NewSecurityEventFilter
 * matches raw JSON against data_source rules and emits [type#from#id, event name, typed fields],
 * NewSecurityEventManager runs monitor_rule EPL on such tuples and emits [normal or iterator, JSON
 * array], and SecurityAlarmSink writes those batches to Kafka topics. Rules are seeded in MongoDB
 * through Servers; a status of 2 or 0 asks an operator to reload or drop a rule, and the tests
 * read back the status the operator writes.
 */
package com.minofen.streaming.security;

import static com.minofen.streaming.support.Servers.find;
import static com.minofen.streaming.support.Servers.insert;
import static com.minofen.streaming.support.Servers.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.exception.StreamingException;
import com.huawei.streaming.operator.IEmitter;
import com.minofen.streaming.security.outputstream.SecurityAlarmSink;
import com.minofen.streaming.security.redis.RedisSubscribeOp;
import com.minofen.streaming.security.userdefined.NewSecurityEventFilter;
import com.minofen.streaming.security.userdefined.NewSecurityEventManager;
import com.minofen.streaming.support.Servers;
import com.mongodb.BasicDBObject;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The security pipeline's operators, joined as the host joins them.
 */
public class SecurityPipelineTest {

    private final List<Object[]> out = new CopyOnWriteArrayList<>();
    /**
     * Every operator in these tests emits into out through this one emitter.
     */
    private final IEmitter capture = out::add;

    /**
     * A data_source rule whose user field is required; each other field has a text default that
     * the filter fills in, typed, when the raw event lacks it, while the float field ratio yields
     * nothing. status is spliced in unquoted, so 1 stays an integer and 1.0 is read as a double.
     */
    private static String source(int id, String dataType, String filters, String status) {
        return "{_id: " + id + ", name: 'ev" + id + "', data_type: '" + dataType + "', data_from: 'web', status: "
                + status + ", data_filters: " + filters + ", data_fields: ["
                + "{name: 'user', field_type: 'string', required: true},"
                + "{name: 'fails', field_type: 'int', required: false, default: '0'},"
                + "{name: 'count', field_type: 'long', required: false, default: '7'},"
                + "{name: 'score', field_type: 'double', required: false, default: '1.5'},"
                + "{name: 'amount', field_type: 'bigdecimal', required: false, default: '2.50'},"
                + "{name: 'note', field_type: 'string', required: false, default: 'n/a'},"
                + "{name: 'ratio', field_type: 'float', required: false, default: '1'}]}";
    }

    /**
     * connection picks how con_or and con_and are joined; passing an empty string leaves that list
     * empty.
     */
    private static String filter(String connection, String or, String and) {
        return "{connection: '" + connection + "', con_or: [" + or + "], con_and: [" + and + "]}";
    }

    private static String cond(String field, String symbol, String value) {
        return "{data_field: '" + field + "', symbol: '" + symbol + "', value: '" + value + "'}";
    }

    private NewSecurityEventFilter filterOperator() throws Exception {
        return Servers.setUp(new NewSecurityEventFilter(), Servers.streamingConfig(Servers.ruleConf()), capture);
    }

    private NewSecurityEventManager managerOperator() throws Exception {
        return Servers.setUp(new NewSecurityEventManager(), Servers.streamingConfig(Servers.ruleConf()), capture);
    }

    private Set<String> emittedKeys() {
        Set<String> keys = new HashSet<>();
        for (Object[] tuple : out) {
            keys.add((String) tuple[0]);
        }
        return keys;
    }

    /**
     * Output 1 fires on fails > 3 for kafka, output 2 on fails > 10 for kafka and iterator; the
     * EPL is double-quoted so it can hold single quotes.
     */
    private static String monitorRule(int id, int source, String status, String epl) {
        return "{_id: " + id + ", name: 'r" + id + "', data_source: " + source + ", data_type: 'mlog', data_from: 'web', "
                + "status: " + status + ", epl: \"" + epl + "\", tag: 'user,fails', description: 'd', output: ["
                + "{id: 1, compare_field: 'fails', field_type: 'int', conditions: [{symbol: '>', value: '3'}], listeners: ['kafka']},"
                + "{id: 2, compare_field: 'fails', field_type: 'int', conditions: [{symbol: '>', value: '10'}], listeners: ['kafka', 'iterator']}]}";
    }

    private static Map<String, Object> login(String user, int fails) {
        Map<String, Object> event = new HashMap<>();
        event.put("user", user);
        event.put("fails", fails);
        return event;
    }

    @Test
    public void redisSubscribeOpEmitsEachMessageAsOneFieldTuple() throws Exception {
        // A fresh channel name per run keeps other subscribers out. The loop waits up to 10 s for
        // the subscription, because a message published before it exists would be lost;
        // pubsubNumSub reports counts as strings.
        String channel = "rawlog_" + System.nanoTime();
        StreamingConfig conf = Servers.streamingConfig(Servers.ruleConf());
        conf.put("redis.subscribe.channel", channel);
        RedisSubscribeOp op = new RedisSubscribeOp();
        op.setConfig(conf);
        op.setEmitter(capture);
        op.initialize();
        try (Jedis jedis = Servers.redis()) {
            long end = System.currentTimeMillis() + 10000;
            while (jedis.pubsubNumSub(channel).get(channel).equals("0") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            jedis.publish(channel, "{\"data_type\":\"log\"}");
        }
        // execute emits the waiting message as a tuple whose one element is the raw text.
        op.execute();
        assertEquals(1, out.size());
        assertEquals(1, out.get(0).length);
        assertEquals("{\"data_type\":\"log\"}", out.get(0)[0]);
        // no message: no tuple; destroy ends the subscription
        op.execute();
        assertEquals(1, out.size());
        // After destroy the subscriber count must drop back to 0 within the same 10-second limit.
        op.destroy();
        try (Jedis jedis = Servers.redis()) {
            long end = System.currentTimeMillis() + 10000;
            while (!jedis.pubsubNumSub(channel).get(channel).equals("0") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertEquals("0", jedis.pubsubNumSub(channel).get(channel));
        }
    }

    @Test
    public void filterLoadsRulesByStatusAndEmitsMatchesWithDefaults() throws Exception {
        // 101 is live and needs action == login; 102 has status 2 and 103 status 0, which
        // initialize turns into 1 and 4, so 102 loads and 103 emits for neither event.
        insert("data_source", source(101, "flog", filter("and", "", cond("action", "==", "login")), "1"));
        insert("data_source", source(102, "flog", filter("or", cond("level", "==", "high"), ""), "2"));
        insert("data_source", source(103, "flog", filter("", "", ""), "0"));
        NewSecurityEventFilter op = filterOperator();
        assertEquals(1, find("data_source", 102).get("status"));
        assertEquals(4, find("data_source", 103).get("status"));

        // Matches 101 only, as the event has no level for 102. fails keeps its sent 2; count,
        // score, amount and note take their defaults as Long, Double, BigDecimal and String; ratio
        // is left out.
        op.execute("in", tuple("flog", "web", "{\"action\":\"login\",\"user\":\"bob\",\"fails\":2}"));
        assertEquals(1, out.size());
        assertEquals("flog#web#101", out.get(0)[0]);
        assertEquals("ev101", out.get(0)[1]);
        Map data = (Map) out.get(0)[2];
        assertEquals(2, data.get("fails"));
        assertEquals(7L, data.get("count"));
        assertEquals(1.5, data.get("score"));
        assertEquals(new BigDecimal("2.50"), data.get("amount"));
        assertEquals("n/a", data.get("note"));
        assertFalse(data.containsKey("ratio"));

        out.clear();
        // logout fails 101 while level high passes 102, whose missing fails becomes the int
        // default 0.
        op.execute("in", tuple("flog", "web", "{\"action\":\"logout\",\"level\":\"high\"}"));
        assertEquals(Collections.singleton("flog#web#102"), emittedKeys());
        assertEquals(0, ((Map) out.get(0)[2]).get("fails"));
    }

    @Test
    public void filterJoinsOrAndAndListsByConnection() throws Exception {
        String a = cond("a", "==", "1");
        String b = cond("b", "==", "2");
        insert("data_source", source(201, "clog", filter("or", a, b), "1"));
        insert("data_source", source(202, "clog", filter("and", a, b), "1"));
        insert("data_source", source(203, "clog", filter("and", "", b), "1"));
        insert("data_source", source(204, "clog", filter("or", a, ""), "1"));
        insert("data_source", source(205, "clog", filter("", a, b), "1"));
        // an "or" rule with no con_or key is its con_and list
        insert("data_source", source(206, "clog", "{connection: 'or', con_and: [" + b + "]}", "1"));
        NewSecurityEventFilter op = filterOperator();

        // a = 1, b = 3: a holds and b fails. 201 (or over both lists), 204 (or with a only) and
        // 205 (empty connection) pass; 202 (and), 203 and 206 (b only) fail.
        op.execute("in", tuple("clog", "web", "{\"a\":\"1\",\"b\":\"3\"}"));
        assertEquals(new HashSet<>(List.of("clog#web#201", "clog#web#204", "clog#web#205")), emittedKeys());
        out.clear();
        // a = 0, b = 2: only b holds, so 201, 203, 205 and 206 pass and 202 and 204 fail.
        op.execute("in", tuple("clog", "web", "{\"a\":\"0\",\"b\":\"2\"}"));
        assertEquals(new HashSet<>(List.of("clog#web#201", "clog#web#203", "clog#web#205", "clog#web#206")), emittedKeys());
        out.clear();
        op.execute("in", tuple("clog", "web", "{\"a\":\"1\",\"b\":\"2\"}"));
        // Both conditions hold, so all six rules emit.
        assertEquals(6, emittedKeys().size());
    }

    @Test
    public void filterFailsToStartOnARuleItCannotLoad() throws Exception {
        // a status written as a double, as a MongoDB shell writes 1
        insert("data_source", source(601, "blog", filter("", "", ""), "1.0"));
        // The double status makes initialize fail with a StreamingException whose message names
        // ClassCastException; finally deletes the rule so it cannot break later filter setups on
        // the same collection.
        try {
            filterOperator();
            throw new AssertionError("initialize passed");
        } catch (StreamingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ClassCastException"));
        } finally {
            Servers.collection("data_source").remove(new BasicDBObject("_id", 601));
        }
    }

    @Test(expected = StreamingException.class)
    public void managerFailsToStartOnABadRedisPort() throws Exception {
        Map<String, Object> conf = Servers.ruleConf();
        // A port that is not a number makes setUp fail with StreamingException.
        conf.put("redis.port", "63x9");
        Servers.setUp(new NewSecurityEventManager(), Servers.streamingConfig(conf), capture);
    }

    @Test
    public void judgeComparesTextAndNumbers() {
        // judge works on an unconfigured instance. == and != compare exact, case-sensitive text,
        // like and not like test for a substring, and the ordering symbols parse both sides as
        // numbers, so " 1E+2" is 100 >= 50; text that is not a number, or an unknown symbol such
        // as =~, gives false.
        NewSecurityEventFilter op = new NewSecurityEventFilter();
        assertTrue(op.judge("abc", "==", "abc"));
        assertFalse(op.judge("abc", "==", "ABC"));
        assertTrue(op.judge("abc", "!=", "abd"));
        assertTrue(op.judge("an error here", "like", "error"));
        assertFalse(op.judge("an error here", "not like", "error"));
        assertTrue(op.judge(" 1E+2", ">=", "50"));
        assertFalse(op.judge("49.5", ">", "50"));
        assertTrue(op.judge("3", "<=", "3"));
        assertFalse(op.judge("abc", ">", "5"));
        assertFalse(op.judge("7", "=~", "7"));
    }

    @Test
    public void liveFilterChangeAppliesUpdatesAndDeletes() throws Exception {
        insert("data_source", source(301, "llog", filter("and", "", cond("action", "==", "login")), "1"));
        insert("data_source", source(302, "llog", filter("", "", ""), "1"));
        insert("data_source", source(303, "llog", filter("", "", ""), "1"));
        NewSecurityEventFilter op = filterOperator();
        // 301 changes its filter to logout with status 2, 302 gets status 0 and 303 moves to
        // llog3; the operator is already running, so these reach it only through the published
        // update.
        Servers.collection("data_source").update(new BasicDBObject("_id", 301), new BasicDBObject("$set",
                new BasicDBObject("status", 2).append("data_filters", BasicDBObject.parse(
                        filter("and", "", cond("action", "==", "logout"))))));
        Servers.collection("data_source").update(new BasicDBObject("_id", 302),
                new BasicDBObject("$set", new BasicDBObject("status", 0)));
        // 303 moves to another data type: its old copy goes
        Servers.collection("data_source").update(new BasicDBObject("_id", 303),
                new BasicDBObject("$set", new BasicDBObject("status", 2).append("data_type", "llog3")));

        Servers.publishRuleUpdateUntil(() -> find("data_source", 301).get("status").equals(1)
                && find("data_source", 302).get("status").equals(1) && find("data_source", 303).get("status").equals(1));
        // logout on llog now reaches only 301: 302 is dropped, and 303, whose empty filter passes
        // any event, has left llog; the empty event on llog3 shows 303 loaded under its new type.
        op.execute("in", tuple("llog", "web", "{\"action\":\"logout\"}"));
        assertEquals(Collections.singleton("llog#web#301"), emittedKeys());
        out.clear();
        op.execute("in", tuple("llog3", "web", "{}"));
        assertEquals(Collections.singleton("llog3#web#303"), emittedKeys());
    }

    @Test
    public void managerCompilesRulesOfASourceAndEmitsNormalAndIterator() throws Exception {
        // Rule 401 compiles; rule 402 (status 2) selects a missing property, so after the first
        // event it is stored with status 3 and a context while 401 keeps status 1.
        insert("data_source", source(401, "mlog", filter("", "", ""), "1"));
        insert("monitor_rule", monitorRule(401, 401, "1", "select user, fails from ev401"));
        insert("monitor_rule", monitorRule(402, 401, "2", "select nosuch from ev401"));
        NewSecurityEventManager op = managerOperator();

        // fails 12 passes both outputs: one normal tuple lists output_ids 1 and 2, and one
        // iterator tuple lists only 2, the one output that names iterator.
        op.execute("in", tuple("mlog#web#401", "ev401", login("bob", 12)));
        assertEquals(1, find("monitor_rule", 401).get("status"));
        assertEquals(3, find("monitor_rule", 402).get("status"));
        assertNotNull(find("monitor_rule", 402).get("context"));
        assertEquals(2, out.size());
        assertEquals("normal", out.get(0)[0]);
        JSONArray normal = JSON.parseArray((String) out.get(0)[1]);
        assertEquals("bob", normal.getJSONObject(0).getString("user"));
        assertEquals(List.of(1, 2), normal.getJSONObject(0).getJSONArray("output_ids"));
        assertEquals("iterator", out.get(1)[0]);
        assertEquals(List.of(2), JSON.parseArray((String) out.get(1)[1]).getJSONObject(0).getJSONArray("output_ids"));

        out.clear();
        // fails 2 passes neither output, so nothing at all is emitted.
        op.execute("in", tuple("mlog#web#401", "ev401", login("eve", 2)));
        assertTrue(out.isEmpty());
    }

    @Test
    public void managerCoolsDownAKeyWithNoRule() throws Exception {
        try (Jedis jedis = Servers.redis()) {
            // No monitor_rule reads source 499, so the manager sets black_<key> with a TTL of at
            // most 60 s and emits nothing.
            jedis.del("black_mlog#web#499");
            NewSecurityEventManager op = managerOperator();
            op.execute("in", tuple("mlog#web#499", "ev499", login("bob", 12)));
            long ttl = jedis.ttl("black_mlog#web#499");
            assertTrue("ttl " + ttl, ttl > 0 && ttl <= 60);
            assertTrue(out.isEmpty());
        }
    }

    @Test
    public void liveRuleChangeReplacesAndDropsStatements() throws Exception {
        insert("data_source", source(501, "mlog", filter("", "", ""), "1"));
        insert("monitor_rule", monitorRule(501, 501, "1", "select user, fails from ev501"));
        insert("monitor_rule", monitorRule(502, 501, "1", "select user, fails from ev501"));
        NewSecurityEventManager op = managerOperator();
        // fails 5 passes output 1 of both rules, giving one normal tuple from each.
        op.execute("in", tuple("mlog#web#501", "ev501", login("bob", 5)));
        assertEquals(2, out.size());

        // 501 gets an EPL that skips bob (status 2) and 502 is dropped (status 0); the wait below
        // ends once both are written back as 1.
        Servers.collection("monitor_rule").update(new BasicDBObject("_id", 501), new BasicDBObject("$set",
                new BasicDBObject("status", 2).append("epl", "select user, fails from ev501 where user != 'bob'")));
        Servers.collection("monitor_rule").update(new BasicDBObject("_id", 502),
                new BasicDBObject("$set", new BasicDBObject("status", 0)));
        Servers.publishRuleUpdateUntil(() -> find("monitor_rule", 501).get("status").equals(1)
                && find("monitor_rule", 502).get("status").equals(1));

        out.clear();
        // bob now matches nothing; eve matches only 501, whose tuple carries rule_id 501.
        op.execute("in", tuple("mlog#web#501", "ev501", login("bob", 5)));
        assertTrue(out.isEmpty());
        op.execute("in", tuple("mlog#web#501", "ev501", login("eve", 5)));
        assertEquals(1, out.size());
        assertEquals("501", JSON.parseArray((String) out.get(0)[1]).getJSONObject(0).getString("rule_id"));
    }

    @Test
    public void sinkSendsNormalAndIteratorBatchesToTheirTopics() throws Exception {
        // Topic names built from nanoTime are new on each run, so each topic holds only what this
        // test sends.
        String alarmTopic = "alarm_" + System.nanoTime();
        String iteratorTopic = "iterator_" + System.nanoTime();
        Map<String, Object> conf = Servers.ruleConf();
        conf.put("alarmdataconfig", Map.of("operator.kafka.brokers", "127.0.0.1:9092", "operator.kafka.topic", alarmTopic));
        conf.put("iteratordataconfig", Map.of("operator.kafka.brokers", "127.0.0.1:9092", "operator.kafka.topic", iteratorTopic));
        SecurityAlarmSink sink = new SecurityAlarmSink();
        sink.setConfig(Servers.streamingConfig(conf));
        sink.initialize();
        // normal goes to the alarm topic, iterator to the iterator topic and other to neither, as
        // the exact lists below check.
        sink.execute("in", tuple("normal", "[{\"a\":1}]"));
        sink.execute("in", tuple("iterator", "[{\"b\":2}]"));
        sink.execute("in", tuple("other", "[{\"c\":3}]"));
        sink.destroy();

        assertEquals(List.of("[{\"a\":1}]"), consume(alarmTopic));
        assertEquals(List.of("[{\"b\":2}]"), consume(iteratorTopic));
    }

    /**
     * Reads a topic from its start under a group id used by no other consumer, polling for up to
     * 20 s until records arrive and then once more for a second, so a stray extra message would
     * fail the exact comparison.
     */
    private static List<String> consume(String topic) {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        props.put("group.id", "test_" + topic);
        props.put("auto.offset.reset", "earliest");
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        List<String> values = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
            consumer.subscribe(List.of(topic));
            long end = System.currentTimeMillis() + 20000;
            while (values.isEmpty() && System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    values.add(record.value());
                }
            }
            for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(1000))) {
                values.add(record.value());
            }
        }
        return values;
    }
}
