/*
 * Exercises the alarm senders, HttpSender, BusinessMetricListener and FilterRuleUpdater by calling
 * them as a caller would, each against a server on 127.0.0.1. Before each test a loopback HTTP
 * endpoint starts on a free port and records every request's body and Content-Type, and the alarm
 * and HTTP tests decode those records. The metric test feeds Esper map events to the listener and
 * reads the points back from InfluxDB on port 8086. The rule test seeds a MongoDB data_source
 * collection, runs the updater once on the current thread, and checks both the events it hands its
 * listeners and the statuses it leaves behind.
 */
package com.minofen.streaming.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EPStatement;
import com.huawei.streaming.mongodb.MongoDBConnection;
import com.minofen.streaming.security.alarm.AlarmSendUtils;
import com.minofen.streaming.security.alarm.HttpSender;
import com.minofen.streaming.security.listener.BusinessMetricListener;
import com.minofen.streaming.security.listener.rule.FilterRuleUpdater;
import com.minofen.streaming.security.listener.rule.RuleEvent;
import com.minofen.streaming.security.listener.rule.RuleListener;
import com.minofen.streaming.support.Servers;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The public senders and writers, each called as a caller would, against servers on this
 * machine.
 */
public class SendersTest {

    /**
     * Created in startEndpoint and stopped in stopEndpoint; JUnit 4 builds a new instance per
     * test, so bodies and types also start empty for each test.
     */
    private HttpServer server;
    private final List<String> bodies = new ArrayList<>();
    private final List<String> types = new ArrayList<>();
    private String url;

    @Before
    public void startEndpoint() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so requests to /send land here too.
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            types.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            // Each request gets a 200 reply with a small fixed JSON body whose length is announced
            // up front.
            byte[] reply = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // Uses the port actually bound, since it is only known once the server has been created.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/send";
    }

    @After
    public void stopEndpoint() {
        server.stop(0);
    }

    /**
     * Asserts that request i was form-encoded, splits its body on "&" and each pair on the first
     * "=", and URL-decodes both sides; "a=b%3D1&c=d" gives {a="b=1", c="d"}, and a repeated key
     * keeps its last value.
     */
    private Map<String, String> form(int i) throws Exception {
        assertTrue(types.get(i).startsWith("application/x-www-form-urlencoded"));
        Map<String, String> fields = new HashMap<>();
        for (String pair : bodies.get(i).split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }

    /**
     * Reads the ArgsObjects form field as a JSON array and returns its first element as an object.
     */
    private JSONObject argument(int i) throws Exception {
        return JSON.parseArray(form(i).get("ArgsObjects")).getJSONObject(0);
    }

    @Test
    public void alarmsArePostedAsFormsAndPocAlarmsAsJson() throws Exception {
        // The five calls below yield requests 0 to 4 in this order, which the indices in the
        // assertions rely on.
        AlarmSendUtils.alarmBySms(url, "555,556", "disk full");
        AlarmSendUtils.alarmByWeChart(url, "ann,bob", "disk full");
        AlarmSendUtils.alarmByEmail(url, "ops@example", "<b>disk</b>", "shop", "web");
        JSONObject fault = new JSONObject();
        fault.put("type", "new");
        AlarmSendUtils.alarmByEmail_Poc(url, "ops@example", "disk full", "shop", "web");
        AlarmSendUtils.faultSend_Poc(url, fault);

        assertEquals(5, bodies.size());
        JSONObject sms = argument(0);
        assertEquals("555,556", sms.getString("mobiles"));
        assertEquals("disk full", sms.getJSONObject("parameters").getString("content"));
        // ArgsTypes holds the class name of each argument passed in ArgsObjects.
        assertEquals(List.of("com.minofen.pigeon.dto.SimpleSmsMessageDto"), JSON.parseArray(form(0).get("ArgsTypes")));
        // The comma-separated recipients passed in come out joined by "|".
        assertEquals("ann|bob", argument(1).getString("touser"));
        assertEquals("disk full", argument(1).getString("content"));
        assertEquals(List.of("java.lang.String"), JSON.parseArray(form(1).get("ArgsTypes")));
        assertEquals("<b>disk</b>", argument(2).getString("bodyHtml"));
        // The title ends with the last argument, an underscore, then the second-to-last argument.
        assertEquals("监控平台告警信息-web_shop", argument(2).getString("title"));
        // Unlike the three form posts before it, the POC email goes out as a plain JSON body.
        assertTrue(types.get(3).startsWith("application/json"));
        JSONObject poc = JSON.parseObject(bodies.get(3));
        assertEquals("web_shop", poc.getString("title"));
        assertEquals("ops@example", poc.getString("mails"));
        assertEquals(fault, JSON.parseObject(bodies.get(4)));
    }

    @Test
    public void httpSenderPostsTheRecordAsJson() {
        JSONObject record = new JSONObject();
        record.put("name", "10.0.0.9");
        record.put("score", 80);
        new HttpSender(url).send(record);
        assertEquals(1, bodies.size());
        // Checked for equality, with no charset suffix allowed, unlike the startsWith checks in
        // form.
        assertEquals("application/json", types.get(0));
        assertEquals(record, JSON.parseObject(bodies.get(0)));
    }

    @Test
    public void businessMetricListenerWritesOnePointPerEvent() throws Exception {
        // The nanoTime suffix gives each run its own database, which is dropped at the end.
        String db = "metric_test_" + System.nanoTime();
        InfluxDB influx = InfluxDBFactory.connect("http://127.0.0.1:8086");
        influx.query(new Query("CREATE DATABASE " + db + " WITH NAME \"default\"", db));
        Map<String, Object> conf = new HashMap<>();
        conf.put("influxdb.url", "http://127.0.0.1:8086");
        conf.put("influxdb.db.name", db);

        // Registers Req as an Esper map event type with four typed columns; every Req event then
        // reaches the listener through the select-all statement.
        EPServiceProvider provider = EPServiceProviderManager.getProvider("metric_test");
        Map<String, Object> columns = new HashMap<>();
        columns.put("host", String.class);
        columns.put("ok", Boolean.class);
        columns.put("latency", Double.class);
        columns.put("hits", Integer.class);
        provider.getEPAdministrator().getConfiguration().addEventType("Req", columns);
        EPStatement statement = provider.getEPAdministrator().createEPL("select * from Req");
        // Measurement "requests", the comma-separated event columns to write, and conf naming the
        // InfluxDB url and database.
        statement.addListener(new BusinessMetricListener("requests", "host,ok,latency,hits", conf, null));
        for (int i = 1; i <= 2; i++) {
            Map<String, Object> event = new HashMap<>();
            event.put("host", "web" + i);
            event.put("ok", true);
            event.put("latency", 1.5 * i);
            event.put("hits", i);
            provider.getEPRuntime().sendEvent(event, "Req");
            // Spaces the two events a few milliseconds apart so their points are not written at
            // the same moment.
            Thread.sleep(5);
        }

        QueryResult result = influx.query(new Query("SELECT host, ok, latency, hits FROM requests", db));
        // Column 0 of each row is the time, so subList(1, 5) yields host, ok, latency and hits; ok
        // comes back as the string "true" and the integer hits as a double.
        List<List<Object>> rows = result.getResults().get(0).getSeries().get(0).getValues();
        assertEquals(2, rows.size());
        assertEquals(List.of("web1", "true", 1.5, 1.0), rows.get(0).subList(1, 5));
        assertEquals(List.of("web2", "true", 3.0, 2.0), rows.get(1).subList(1, 5));
        // points written before are not written again with the next event
        influx.query(new Query("DELETE FROM requests", db));
        // After the delete, exactly one row means this event wrote only its own point.
        provider.getEPRuntime().sendEvent(Map.of("host", "web3", "ok", true, "latency", 4.5, "hits", 3), "Req");
        result = influx.query(new Query("SELECT host, hits FROM requests", db));
        assertEquals(1, result.getResults().get(0).getSeries().get(0).getValues().size());
        influx.query(new Query("DROP DATABASE " + db, db));
        influx.close();
    }

    @Test
    public void filterRuleUpdaterSendsUsedRulesAsUpdatesAndUnusedRulesAsDeletes() throws Exception {
        // Points at the local Redis and MongoDB, with the database switched to filter_updater so
        // this data_source stays apart from the security database.
        Map<String, Object> conf = Servers.ruleConf();
        conf.put("mongodb.db", "filter_updater");
        MongoDBConnection connection = new MongoDBConnection();
        connection.init(conf);
        DBCollection sources = connection.getDBCollection("data_source");
        // The three sources cover status 1 in use, status 2 in use, and status 2 not in use.
        int used = 7;
        int pending = 8;
        int unused = 9;
        sources.insert(new BasicDBObject("_id", used).append("status", 1).append("isUse", true));
        sources.insert(new BasicDBObject("_id", pending).append("status", 2).append("isUse", true));
        sources.insert(new BasicDBObject("_id", unused).append("status", 2).append("isUse", false));

        List<RuleEvent> received = new ArrayList<>();
        // Records each event and returns an empty array.
        RuleListener listener = new RuleListener() {
            @Override
            public JSONArray handleRuleEvent(RuleEvent ruleEvent) {
                received.add(ruleEvent);
                return new JSONArray();
            }

            @Override
            public void printRule() {
            }
        };
        // The same listener is registered twice, so each event is seen twice: one update and one
        // delete give four events.
        new FilterRuleUpdater(connection, new Vector<>(List.of(listener, listener))).run();

        assertEquals(4, received.size());
        assertEquals("update", received.get(0).getType());
        // Both in-use sources go into the update, ordered by id, whatever their starting status.
        assertEquals(List.of(used, pending), ids(received.get(0).getData()));
        assertEquals(received.get(0), received.get(1));
        assertEquals("delete", received.get(2).getType());
        assertEquals(List.of(unused), ids(received.get(2).getData()));
        // After the run, every source has status 3, including the unused one.
        assertEquals(3, sources.findOne(new BasicDBObject("_id", used)).get("status"));
        assertEquals(3, sources.findOne(new BasicDBObject("_id", pending)).get("status"));
        assertEquals(3, sources.findOne(new BasicDBObject("_id", unused)).get("status"));
    }

    /**
     * Casts each element to DBObject and collects its _id, keeping the array's order.
     */
    private static List<Object> ids(JSONArray docs) {
        List<Object> ids = new ArrayList<>();
        for (Object doc : docs) {
            ids.add(((DBObject) doc).get("_id"));
        }
        return ids;
    }
}
