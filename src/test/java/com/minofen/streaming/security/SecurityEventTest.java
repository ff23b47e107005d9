/*
 * Feeds payments through UserOperatorSecurityEvent and checks what each listener named by both the
 * rule and rule.listeners emits. seed writes one event type, an alarm rule with five channels and
 * one rule whose extra fields configure the alarm, blacklist, fault, security event and OpenTSDB
 * outputs, with $(field) placeholders filled from the matched event. Emitted tuples are [record,
 * store copy] pairs of JSON strings collected in out, and byKind indexes them by the store copy's
 * storeType.
 */
package com.minofen.streaming.security;

import static com.minofen.streaming.support.Servers.insert;
import static com.minofen.streaming.support.Servers.tuple;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.exception.StreamingException;
import com.minofen.streaming.security.userdefined.UserOperatorSecurityEvent;
import com.minofen.streaming.support.Servers;
import com.mongodb.BasicDBObject;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Per-application rules run by UserOperatorSecurityEvent and the records of each of their
 * listeners.
 */
public class SecurityEventTest {

    private final List<Object[]> out = new CopyOnWriteArrayList<>();

    private static void seed(String src, String app, int id, String listeners) throws Exception {
        // The phone channel's one hour is twelve hours from now.
        int away = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        insert("complex_event_module", "{id: " + id + ", eventName: '" + src + "_" + app + "', "
                + "event: {ip: 'string', user: 'string', amount: 'int'}}");
        // wechat, email and sms are open at all hours with no cool-down; pager has a 120-second
        // cool-down that the first test presets.
        insert("alarm_rule_module", "{id: " + id + ", desc: 'big payments', channels: {high: ["
                + "{channel: 'wechat', users: 'ops', coolDownTime: '0', days: 'everyday', hourFrom: 0, hourTo: 23},"
                + "{channel: 'email', users: 'ops@example', coolDownTime: '0', days: 'everyday', hourFrom: 0, hourTo: 23},"
                + "{channel: 'sms', users: '555', coolDownTime: '0', days: 'everyday', hourFrom: 0, hourTo: 23},"
                + "{channel: 'pager', users: 'ops', coolDownTime: '120', days: 'everyday', hourFrom: 0, hourTo: 23},"
                + "{channel: 'phone', users: 'ops', coolDownTime: '0', days: 'everyday', hourFrom: " + away + ", hourTo: " + away + "}]}}");
        // Only amount > 100 matches. severity, srcIp, logTime, the amt field, metricValue and the
        // ip tag are filled from the event; blBlock is the blacklist's length in minutes, as
        // date_to shows.
        insert("esper_epl2_module", "{id: " + id + ", appName: '" + app + "', source: '" + src + "', ruleName: 'big', "
                + "ruleDesc: 'big payments', eplType: 'epl', eventId: " + id + ", isValid: true, status: 'new', "
                + "eplExp: 'select ip, user, amount from " + src + "_" + app + " where amount > 100', tag: 'ip,user,amount', "
                + "listeners: '" + listeners + "', alarmId: " + id + ", alarmLevel: 'high', attackType: 'fraud', attackRisk: 'high', "
                + "blType: 'ip', blBlock: '30', blField: 'ip', blScore: '80', blAppName: 'shop', blScene: 'pay', "
                + "faultAppName: 'shop', nextPerson: 'ann,bob', notifyPerson: 'cid', missionTeam: 'ops', missionLevel: '2', "
                + "missionClass: 'payment', subMissionClass: 'fraud', missionDesc: 'big payment seen', "
                + "category: 'attack', severity: '$(amount)', eventSource: 'waf', proto: 'http', securityTags: 'pay', "
                + "srcIp: '$(ip)', message: 'big payment', logTime: '$(user)', subCategory: 'fraud', "
                + "fields: \"[{sec_field: 'amt', sec_value: '$(amount)', sec_field_type: 'LONG'}, {sec_field: 'zone', sec_value: 'east'}]\", "
                + "metricName: 'pay.amount', metricValue: '$(amount)', "
                + "metricTags: \"[{opentsdb_tag_name: 'ip', opentsdb_tag_value: '$(ip)'}, {opentsdb_tag_name: 'dc', opentsdb_tag_value: 'east'}]\"}");
    }

    private UserOperatorSecurityEvent operator(String listeners) throws Exception {
        StreamingConfig conf = Servers.streamingConfig(Servers.ruleConf());
        // With * every listener the rule names is attached; any other value is a list, and only
        // names in both lists are attached.
        conf.put("rule.listeners", listeners);
        return Servers.setUp(new UserOperatorSecurityEvent(), conf, out::add);
    }

    private static Map<String, Object> payment(int amount) {
        Map<String, Object> event = new HashMap<>();
        event.put("ip", "10.0.0.9");
        event.put("user", "bob");
        event.put("amount", amount);
        return event;
    }

    /**
     * The emitted [record, store copy] pairs by the store copy's storeType, and by channel for alarms.
     */
    private Map<String, JSONObject[]> byKind() {
        // A later pair of the same kind replaces an earlier one, so each kind keeps one entry;
        // alarms are split by channel so each channel keeps its own.
        Map<String, JSONObject[]> kinds = new HashMap<>();
        for (Object[] pair : out) {
            JSONObject record = JSON.parseObject((String) pair[0]);
            JSONObject store = JSON.parseObject((String) pair[1]);
            String kind = store.getString("storeType");
            if ("alarm".equals(kind)) {
                kind = kind + ":" + store.getString("channel");
            }
            kinds.put(kind, new JSONObject[] {record, store});
        }
        return kinds;
    }

    @Test
    public void rulesOfAnApplicationRunWithEveryListenerTheyName() throws Exception {
        seed("srca", "appa", 901, "alarm,blacklist,fault,security,opentsdb");
        UserOperatorSecurityEvent op = operator("*");
        try (Jedis jedis = Servers.redis()) {
            // Puts the pager channel in its cool-down under its key: test_ followed by the rule id
            // and the channel.
            jedis.setex("test_901pager", 120, "");
        }
        // 50 fails amount > 100, so nothing is emitted.
        op.execute("in", tuple("srca", "appa", payment(50)));
        assertTrue(out.isEmpty());
        // before and after bracket the blacklist timestamp in whole seconds.
        long before = System.currentTimeMillis() / 1000;
        op.execute("in", tuple("srca", "appa", payment(500)));
        long after = System.currentTimeMillis() / 1000;
        assertEquals("sync", Servers.collection("esper_epl2_module").findOne(new BasicDBObject("id", 901)).get("status"));

        Map<String, JSONObject[]> kinds = byKind();
        // The pager channel is in its cool-down and the phone channel outside its hours.
        assertEquals(7, out.size());
        assertTrue(!kinds.containsKey("alarm:pager") && !kinds.containsKey("alarm:phone"));

        JSONObject wechat = kinds.get("alarm:wechat")[0];
        assertEquals("ops", wechat.getString("contacts"));
        assertTrue(wechat.getString("content").contains("amount:\t500\n"));
        JSONObject email = kinds.get("alarm:email")[0];
        // Email content is URL-encoded HTML with each event field and value as table cells.
        String html = URLDecoder.decode(email.getString("content"), "UTF-8");
        assertTrue(html.contains("<td>ip</td>") && html.contains("<td>10.0.0.9</td>"));
        assertEquals("appa", email.getString("appName"));
        JSONObject sms = kinds.get("alarm:sms")[0];
        assertEquals("555", sms.getString("contacts"));
        // SMS carries only a fixed alert text ending in the rule name.
        assertEquals("告警触发，规则名:big", sms.getString("content"));
        // The store copy's data is the event map in its string form.
        assertEquals("{amount=500, ip=10.0.0.9, user=bob}", kinds.get("alarm:wechat")[1].getString("data"));
        try (Jedis jedis = Servers.redis()) {
            // The alarm rule is cached in Redis for at most 60 s under test_alarmCache followed by
            // the rule id.
            long ttl = jedis.ttl("test_alarmCache901");
            assertTrue("alarm rule cached for " + ttl, ttl > 0 && ttl <= 60);
        }

        JSONObject black = kinds.get("blacklist")[0];
        assertEquals("10.0.0.9", black.getString("name"));
        assertEquals(80, black.getIntValue("score"));
        long seconds = black.getLongValue("timestamp");
        assertTrue(seconds >= before && seconds <= after);
        // The hash joins the timestamp between two fixed strings, so it changes every second.
        assertEquals(DigestUtils.sha1Hex("securityAnalyzeCenter" + seconds + "YOUR_TOKEN"), black.getString("hashStr"));
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar to = Calendar.getInstance();
        // date_to is date_from plus blBlock, 30 minutes, at minute precision.
        to.setTime(minutes.parse(black.getString("date_from")));
        to.add(Calendar.MINUTE, 30);
        assertEquals(minutes.format(to.getTime()), black.getString("date_to"));

        // nextPerson ann,bob becomes a list, missionLevel 2 a number and missionClass the type;
        // desc is missionDesc, then <br/>, then one field:value<br/> line per field.
        JSONObject fault = kinds.get("faultdata")[0].getJSONObject("data");
        assertEquals(List.of("ann", "bob"), fault.getJSONArray("next_person"));
        assertEquals(2, fault.getIntValue("level"));
        assertEquals("payment", fault.getString("type"));
        assertTrue(fault.getString("desc").startsWith("big payment seen<br/>"));
        assertTrue(fault.getString("desc").contains("amount:500<br/>"));

        JSONObject event = kinds.get("secEvent")[0];
        // severity $(amount) comes back as the number 500, amt is read as a LONG, zone keeps its
        // literal, and srcIp lands under src_ip.
        assertEquals(Integer.valueOf(500), event.get("severity"));
        assertEquals(Long.valueOf(500), Long.valueOf(event.getLongValue("amt")));
        assertEquals("10.0.0.9", event.getString("src_ip"));
        assertEquals("east", event.getString("zone"));
        assertEquals("attack", event.getString("category"));

        JSONObject metric = kinds.get("tsdbMetric")[0];
        // metricValue is read as a double, and each metric tag becomes a record field named by
        // opentsdb_tag_name.
        assertEquals("pay.amount", metric.getString("metricName"));
        assertEquals(500.0, metric.getDoubleValue("metricValue"), 0.0);
        assertEquals("10.0.0.9", metric.getString("ip"));
        assertEquals("east", metric.getString("dc"));
    }

    @Test
    public void onlyListenersBothTheRuleAndTheConfigNameAreAttached() throws Exception {
        seed("srcb", "appb", 902, "alarm,blacklist,opentsdb");
        UserOperatorSecurityEvent op = operator("blacklist,fault");
        // The rule names alarm, blacklist and opentsdb and the config names blacklist and fault;
        // only blacklist is in both, so exactly one pair is emitted.
        op.execute("in", tuple("srcb", "appb", payment(500)));
        assertEquals(1, out.size());
        assertEquals("blacklist", JSON.parseObject((String) out.get(0)[1]).getString("storeType"));
    }

    @Test(expected = StreamingException.class)
    public void failsToStartOnABadRedisPort() throws Exception {
        Map<String, Object> conf = Servers.ruleConf();
        // A port that is not a number makes setUp fail with StreamingException.
        conf.put("redis.port", "63x9");
        Servers.setUp(new UserOperatorSecurityEvent(), Servers.streamingConfig(conf), out::add);
    }

    @Test
    public void anApplicationWithNoRuleIsCooledDown() throws Exception {
        try (Jedis jedis = Servers.redis()) {
            // srcc and appc have no rule, so the operator sets streamcql_black_srcc_appc with a
            // TTL of at most 60 s.
            jedis.del("streamcql_black_srcc_appc");
            UserOperatorSecurityEvent op = operator("*");
            op.execute("in", tuple("srcc", "appc", payment(500)));
            long ttl = jedis.ttl("streamcql_black_srcc_appc");
            assertTrue("ttl " + ttl, ttl > 0 && ttl <= 60);
        }
    }
}
