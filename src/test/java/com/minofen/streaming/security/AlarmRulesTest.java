/*
 * Tests AlarmJudge and two listeners against the Redis server and rule config that Servers
 * supplies, building each Esper event through a throwaway statement. Channels made by channel()
 * are open every day from 0 to 23, so only the cool-down and the repeat check decide which are
 * returned. getAlarmChannel leaves Redis keys named by prefix, rule id and channel, so each test
 * clears the keys a call depends on before making it.
 */
package com.minofen.streaming.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.espertech.esper.client.ConfigurationOperations;
import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EPStatement;
import com.espertech.esper.client.EventBean;
import com.huawei.streaming.mongodb.module.AlarmChannel;
import com.huawei.streaming.mongodb.module.EsperEPLModule;
import com.minofen.streaming.security.alarm.AlarmJudge;
import com.minofen.streaming.security.listener.OpenTSDBListener;
import com.minofen.streaming.security.listener.TitanEventSendListener;
import com.minofen.streaming.support.Servers;
import com.mongodb.BasicDBObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The rules the alarm and metric listeners rest on: AlarmJudge's windows, cool-down and repeat
 * check, $(field) lookups of a value that is not a number, and the security event's UTC time.
 */
public class AlarmRulesTest {

    /**
     * The type check lets every call reuse the one named provider, and the statement is destroyed
     * after the send so no listener is left behind. The result relies on the listener running
     * inside sendEvent. A property left out of values, such as message, reads as null.
     */
    private static EventBean bean(Map<String, Object> values) {
        EPServiceProvider provider = EPServiceProviderManager.getProvider("alarm_rules_test");
        ConfigurationOperations config = provider.getEPAdministrator().getConfiguration();
        if (!config.isEventTypeExists("B")) {
            Map<String, Object> types = new HashMap<>();
            types.put("message", String.class);
            types.put("user", String.class);
            config.addEventType("B", types);
        }
        EPStatement statement = provider.getEPAdministrator().createEPL("select * from B");
        EventBean[] got = new EventBean[1];
        statement.addListener((newBeans, oldBeans) -> got[0] = newBeans[0]);
        provider.getEPRuntime().sendEvent(values, "B");
        statement.destroy();
        return got[0];
    }

    /**
     * Users ops, every day, hours 0 to 23, so only coolDown (seconds, as the TTL checks show)
     * varies between channels.
     */
    private static AlarmChannel channel(String name, String coolDown) {
        return new AlarmChannel(name, "ops", coolDown, "everyday", 0, 23);
    }

    private static List<String> names(List<AlarmChannel> channels) {
        List<String> names = new ArrayList<>();
        for (AlarmChannel c : channels) {
            names.add(c.getChannel());
        }
        return names;
    }

    @Test
    public void judgeTimeTakesWholeHoursAndWrapsMidnight() throws Exception {
        AlarmJudge judge = new AlarmJudge(Servers.ruleConf());
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // With h = 10: (10, 10) and (0, 23) take in now, (11, 9) wraps and leaves out 10, and (11,
        // 10) wraps and takes it in.
        assertTrue(judge.judgeTime(h, h));
        assertTrue(judge.judgeTime(0, 23));
        // from after to wraps midnight: from h+1 to h-1 leaves out only this hour, from h+1 to h
        // takes it in (the same windows, unwrapped, at 0 and 23 o'clock).
        assertFalse(judge.judgeTime((h + 1) % 24, (h + 23) % 24));
        assertTrue(judge.judgeTime((h + 1) % 24, h));
    }

    @Test
    public void isWeekdayFollowsTheListedDates() throws Exception {
        AlarmJudge judge = new AlarmJudge(Servers.ruleConf());
        // One Saturday counts as a workday and a later one does not, and one Monday is a day off
        // while the next is a workday, so isWeekday follows listed dates, not the day of the week
        // alone.
        assertTrue(judge.isWeekday(new GregorianCalendar(2016, Calendar.FEBRUARY, 6)));
        assertFalse(judge.isWeekday(new GregorianCalendar(2016, Calendar.FEBRUARY, 13)));
        assertFalse(judge.isWeekday(new GregorianCalendar(2016, Calendar.OCTOBER, 3)));
        assertTrue(judge.isWeekday(new GregorianCalendar(2016, Calendar.OCTOBER, 10)));
    }

    @Test
    public void aChannelInCoolDownIsSkippedAndStartsItsCoolDownWhenSent() throws Exception {
        AlarmJudge judge = new AlarmJudge(Servers.ruleConf());
        try (Jedis jedis = Servers.redis()) {
            jedis.del("cd_77sms", "cd_77email");
            // The sms key with 60 s left puts sms in its cool-down; email has no key, so it is
            // returned and gets its own key with the 60-second coolDown as TTL.
            jedis.setex("cd_77sms", 60, "");
            List<AlarmChannel> result = judge.getAlarmChannel(
                    List.of(channel("sms", "60"), channel("email", "60")), 77, bean(Map.of("user", "bob")), "cd_");
            assertEquals(List.of("email"), names(result));
            long ttl = jedis.ttl("cd_77email");
            assertTrue("ttl " + ttl, ttl > 0 && ttl <= 60);
        }
    }

    @Test
    public void aRepeatedMessageSendsNoChannel() throws Exception {
        AlarmJudge judge = new AlarmJudge(Servers.ruleConf());
        try (Jedis jedis = Servers.redis()) {
            List<AlarmChannel> channels = List.of(channel("email", "60"), channel("sms", "60"));
            jedis.del("rep_78email", "rep_78sms");
            EventBean event = bean(Map.of("message", "disk full", "user", "bob"));
            assertEquals(List.of("email", "sms"), names(judge.getAlarmChannel(channels, 78, event, "rep_")));
            // Clearing the cool-down keys between calls rules them out, so the empty second result
            // comes from the same message being repeated; a changed message (disk ok) gets both
            // channels again.
            jedis.del("rep_78email", "rep_78sms");
            assertTrue(judge.getAlarmChannel(channels, 78, event, "rep_").isEmpty());
            jedis.del("rep_78email", "rep_78sms");
            EventBean other = bean(Map.of("message", "disk ok", "user", "bob"));
            assertEquals(List.of("email", "sms"), names(judge.getAlarmChannel(channels, 78, other, "rep_")));
        }
    }

    @Test
    public void aNumericLookupOfTextEmitsNothing() {
        List<Object[]> out = new ArrayList<>();
        // severity and metricValue are both $(user), which resolves to bob, not a number; the
        // emitter named out collects any output, and neither listener emits.
        EsperEPLModule module = new EsperEPLModule(BasicDBObject.parse("{id: 5, metricName: 'm', metricValue: '$(user)', "
                + "metricTags: '[]', category: 'c', severity: '$(user)', eventSource: 'e', proto: 'p', securityTags: 't', "
                + "srcIp: 's', message: 'm', logTime: 'l', subCategory: 's', fields: '[]'}"));
        EventBean event = bean(Map.of("user", "bob"));
        new OpenTSDBListener(module, Collections.singletonMap("out", out::add)).update(new EventBean[] {event}, null);
        new TitanEventSendListener(module, Collections.singletonMap("out", out::add)).update(new EventBean[] {event}, null);
        assertTrue(out.isEmpty());
    }

    @Test
    public void securityEventTimeIsInUtcWhateverTheDefaultZone() throws Exception {
        List<Object[]> out = new ArrayList<>();
        EsperEPLModule module = new EsperEPLModule(BasicDBObject.parse("{id: 6, category: 'c', severity: '1', "
                + "eventSource: 'e', proto: 'p', securityTags: 't', srcIp: 's', message: 'm', logTime: 'l', "
                + "subCategory: 's', fields: '[]'}"));
        TimeZone zone = TimeZone.getDefault();
        // Asia/Shanghai is eight hours off UTC, so a time formatted in the default zone would miss
        // the one-minute tolerance below; the default zone is JVM-wide, hence the restore in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            new TitanEventSendListener(module, Collections.singletonMap("out", out::add))
                    .update(new EventBean[] {bean(Map.of("user", "bob"))}, null);
        } finally {
            TimeZone.setDefault(zone);
        }
        // The pattern's Z is a literal, so only setting the parser to UTC reads event_time as a
        // UTC time.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date time = utc.parse(JSON.parseObject((String) out.get(0)[0]).getString("event_time"));
        assertTrue(time.toString(), Math.abs(System.currentTimeMillis() - time.getTime()) < 60000);
    }
}
