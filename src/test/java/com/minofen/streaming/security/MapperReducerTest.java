/*
 * Runs UserOperatorDataMapper and UserOperatorDataReducer against the Mongo rule collections and
 * Redis that Servers provides. seed writes an event type, an alarm rule and a mapper rule whose
 * reducer reads the stream named by the rule key app_src_oid. start wires the mapper's emitter
 * straight into the reducer, so one pay call runs both in the calling thread; mapped keeps every
 * mapper output and alarms every reducer output as [alarm record, store copy] pairs. The updater
 * tests build MapperRuleUpdater and ReducerRuleUpdater over these same instances and run them
 * directly.
 */
package com.minofen.streaming.security;

import static com.minofen.streaming.support.Servers.find;
import static com.minofen.streaming.support.Servers.insert;
import static com.minofen.streaming.support.Servers.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EventType;
import com.huawei.streaming.exception.StreamingException;
import com.huawei.streaming.mongodb.MongoDBConnection;
import com.minofen.streaming.security.listener.rule.MapperRuleUpdater;
import com.minofen.streaming.security.listener.rule.ReducerRuleUpdater;
import com.minofen.streaming.security.listener.rule.RuleListener;
import com.minofen.streaming.security.userdefined.UserOperatorDataMapper;
import com.minofen.streaming.security.userdefined.UserOperatorDataReducer;
import com.minofen.streaming.support.Servers;
import com.mongodb.BasicDBObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.types.ObjectId;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The mapper's rules from esper_epl2_module and the reducer's rule built on the first event of a
 * key, joined as the host joins them (mapper output is the reducer's input).
 */
public class MapperReducerTest {

    /**
     * Column types used both for the event type and for the reducer's columnMap; float is listed
     * to show it maps to no property at all.
     */
    private static final String COLUMNS = "{ip: 'string', user: 'string', amount: 'int', n: 'long', "
            + "d: 'double', b: 'bigdecimal', f: 'float'}";

    private final List<Object[]> mapped = new CopyOnWriteArrayList<>();
    private final List<Object[]> alarms = new CopyOnWriteArrayList<>();
    private UserOperatorDataMapper mapper;
    private UserOperatorDataReducer reducer;

    /**
     * One event type, alarm rule and valid rule for application app and source src; returns the
     * rule's id.
     */
    private static ObjectId seed(String app, String src, int id, String status, String reducerEpl) throws Exception {
        // The id is made here so the rule key can be written into the reducer EPL: for app mapa
        // and source web the stream becomes mapa_web_<oid>, while the mapper's event type is
        // web_mapa. The alarm rule's one channel, wechat, has no cool-down and all hours open, so
        // each reducer output becomes an alarm.
        ObjectId oid = new ObjectId();
        insert("complex_event_module", "{id: " + id + ", eventName: '" + src + "_" + app + "', event: " + COLUMNS + "}");
        insert("alarm_rule_module", "{id: " + id + ", desc: 'large payments', channels: {high: [{channel: 'wechat', "
                + "users: 'ops', coolDownTime: '0', days: 'everyday', hourFrom: 0, hourTo: 23}]}}");
        insert("esper_epl2_module", "{_id: {$oid: '" + oid + "'}, id: " + id + ", appName: '" + app + "', source: '" + src
                + "', ruleName: 'big', ruleDesc: 'big payments', eplType: 'epl', eventId: " + id
                + ", eplExp: 'select ip, user, amount from " + src + "_" + app + " where amount > 1000', tag: 'ip,user,amount', "
                + "listeners: 'alarm', alarmId: " + id + ", alarmLevel: 'high', isValid: true, status: '" + status + "', "
                + "reducer: {reducerName: 'by_ip', columnMap: " + COLUMNS + ", stmts: {tags: 'ip,total', epl: '"
                + reducerEpl.replace("KEY", app + "_" + src + "_" + oid) + "'}}}");
        return oid;
    }

    private void start() throws Exception {
        // The reducer is set up first because the mapper's emitter calls it for each mapped tuple.
        reducer = Servers.setUp(new UserOperatorDataReducer(), Servers.streamingConfig(Servers.ruleConf()), alarms::add);
        mapper = Servers.setUp(new UserOperatorDataMapper(), Servers.streamingConfig(Servers.ruleConf()), data -> {
            mapped.add(data);
            reducer.execute("in", tuple(data));
        });
    }

    private void pay(String src, String app, String ip, int amount) throws Exception {
        Map<String, Object> event = new HashMap<>();
        event.put("ip", ip);
        event.put("user", "bob");
        event.put("amount", amount);
        mapper.execute("in", tuple(src, app, event));
    }

    private String lastTotal() {
        // Reads the newest alarm; 7 is the length of total:\t, so content holding total:\t4000\n
        // yields 4000.
        JSONObject alarm = JSON.parseObject((String) alarms.get(alarms.size() - 1)[0]);
        assertEquals("wechat", alarm.getString("channel"));
        String content = alarm.getString("content");
        return content.substring(content.indexOf("total:\t") + 7).split("\n")[0];
    }

    private static MongoDBConnection connection() throws Exception {
        MongoDBConnection connection = new MongoDBConnection();
        connection.init(Servers.ruleConf());
        return connection;
    }

    /**
     * The updater as RuleManager makes it, with this test's mapper and reducer registered.
     */
    private ReducerRuleUpdater reducerUpdater(String key) throws Exception {
        // The reducer is registered under the test thread's id and the rule key points at that id;
        // these two maps are how the updater finds the reducer for a key.
        Vector<RuleListener> mappers = new Vector<>(List.of(mapper));
        long threadId = Thread.currentThread().getId();
        return new ReducerRuleUpdater(connection(), mappers, new HashMap<>(Map.of(threadId, reducer)),
                new HashMap<>(Map.of(key, threadId)));
    }

    @Test
    public void mapperEmitsTagsOfMatchesUnderTheRuleKey() throws Exception {
        ObjectId oid = seed("mapa", "web", 701, "sync", "select ip, sum(amount) as total from KEY group by ip");
        start();
        // 1500 passes the mapper's amount > 1000 and 500 does not, so exactly one tuple comes out:
        // the rule key and the tag fields.
        pay("web", "mapa", "10.0.0.1", 1500);
        pay("web", "mapa", "10.0.0.1", 500);
        assertEquals(1, mapped.size());
        assertEquals("mapa_web_" + oid, mapped.get(0)[0]);
        assertEquals(Map.of("ip", "10.0.0.1", "user", "bob", "amount", 1500), mapped.get(0)[1]);
    }

    @Test
    public void mapperUpdaterPushesNewRules() throws Exception {
        start();
        // The first event registers the mapper with RuleManager, whose first refresh runs at once.
        pay("web", "none", "10.0.0.2", 2000);
        // The wait gives that first refresh time to end before the rule is seeded, leaving the new
        // rule to the explicit updater run below.
        Thread.sleep(500);
        ObjectId oid = seed("mapb", "web", 702, "new", "select ip, sum(amount) as total from KEY group by ip");
        new MapperRuleUpdater(connection(), new Vector<>(List.of(mapper))).run();
        pay("web", "mapb", "10.0.0.2", 2000);
        // Index 0 holds mapb's output because app none has no rule and mapped nothing.
        assertEquals("mapb_web_" + oid, mapped.get(0)[0]);
    }

    @Test
    public void reducerBuildsTheRuleOnItsFirstEventWithItsListeners() throws Exception {
        ObjectId oid = seed("mapc", "web", 703, "sync", "select ip, sum(amount) as total from KEY.win:time(10 min) group by ip");
        start();
        pay("web", "mapc", "10.0.0.3", 1500);
        pay("web", "mapc", "10.0.0.3", 2500);
        // Both payments pass the mapper; the reducer sums by ip over ten minutes, 1500 and then
        // 1500 + 2500 = 4000, and each of its two outputs is an alarm.
        assertEquals(2, alarms.size());
        assertEquals("4000", lastTotal());
        // The store copy carries the rule's alarmId and ruleName, and building the rule on the
        // first event leaves its status sync.
        JSONObject store = JSON.parseObject((String) alarms.get(1)[1]);
        assertEquals("703", store.getString("alarmId"));
        assertEquals("big", store.getString("ruleName"));
        assertEquals("sync", find("esper_epl2_module", oid).get("status"));
    }

    @Test
    public void eachSideMapsTheColumnTypeNames() throws Exception {
        ObjectId oid = seed("mapd", "web", 704, "sync", "select ip, sum(amount) as total from KEY group by ip");
        start();
        pay("web", "mapd", "10.0.0.4", 1500);
        // The mapper's provider is named app_src_threadId and holds the type src_app; the
        // reducer's provider and type are both named by the rule key.
        long threadId = Thread.currentThread().getId();
        EventType mapperType = EPServiceProviderManager.getExistingProvider("mapd_web_" + threadId)
                .getEPAdministrator().getConfiguration().getEventType("web_mapd");
        String key = "mapd_web_" + oid;
        EventType reducerType = EPServiceProviderManager.getExistingProvider(key)
                .getEPAdministrator().getConfiguration().getEventType(key);
        for (EventType type : List.of(mapperType, reducerType)) {
            assertEquals(String.class, type.getPropertyType("ip"));
            assertEquals(Integer.class, type.getPropertyType("amount"));
            assertEquals(Long.class, type.getPropertyType("n"));
            assertEquals(Double.class, type.getPropertyType("d"));
            assertEquals(BigDecimal.class, type.getPropertyType("b"));
            assertNull(type.getPropertyType("f"));
        }
    }

    @Test(expected = StreamingException.class)
    public void reducerFailsToStartOnABadRedisPort() throws Exception {
        Map<String, Object> conf = Servers.ruleConf();
        // A port that is not a number makes setUp fail with StreamingException.
        conf.put("redis.port", "63x9");
        Servers.setUp(new UserOperatorDataReducer(), Servers.streamingConfig(conf), alarms::add);
    }

    @Test
    public void reducerCoolsDownAKeyWithNoRule() throws Exception {
        start();
        try (Jedis jedis = Servers.redis()) {
            // A fresh ObjectId matches no rule document, so the reducer sets black_<key> with a
            // TTL of at most 60 s and builds no Esper provider for the key.
            String key = "mape_web_" + new ObjectId();
            jedis.del("black_" + key);
            reducer.execute("in", tuple(key, Map.of("ip", "10.0.0.5")));
            long ttl = jedis.ttl("black_" + key);
            assertTrue("ttl " + ttl, ttl > 0 && ttl <= 60);
            assertNull(EPServiceProviderManager.getExistingProvider(key));
        }
    }

    @Test
    public void reducerUpdaterAppliesAnUpdateAndASoftDelete() throws Exception {
        ObjectId oid = seed("mapf", "web", 706, "sync", "select ip, sum(amount) as total from KEY.win:time(10 min) group by ip");
        start();
        String key = "mapf_web_" + oid;
        pay("web", "mapf", "10.0.0.6", 1500);
        assertEquals("1500", lastTotal());

        // Swaps sum for count(*) and marks the rule update; after the run the status is back to
        // sync, and the next 1500 yields 1, not 2, because the replaced statement starts with an
        // empty window.
        Servers.collection("esper_epl2_module").update(new BasicDBObject("_id", oid), new BasicDBObject("$set",
                new BasicDBObject("status", "update").append("reducer.stmts.epl",
                        "select ip, count(*) as total from " + key + ".win:time(10 min) group by ip")));
        reducerUpdater(key).run();
        assertEquals("sync", find("esper_epl2_module", oid).get("status"));
        pay("web", "mapf", "10.0.0.6", 1500);
        assertEquals("1", lastTotal());

        // A soft delete: isValid false with status update. Afterwards the key's provider is gone
        // or destroyed, and the mapper, which the updater also holds, no longer maps this rule's
        // payments.
        Servers.collection("esper_epl2_module").update(new BasicDBObject("_id", oid), new BasicDBObject("$set",
                new BasicDBObject("status", "update").append("isValid", false)));
        reducerUpdater(key).run();
        assertEquals("sync", find("esper_epl2_module", oid).get("status"));
        EPServiceProvider provider = EPServiceProviderManager.getExistingProvider(key);
        assertTrue(provider == null || provider.isDestroyed());
        int before = mapped.size();
        pay("web", "mapf", "10.0.0.6", 1500);
        assertEquals(before, mapped.size());
    }
}
