/*
 * Stand-in for the StreamCQL host, which no registry serves: it does the host's part for one of
 * three pipelines of this project's operators and no more.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.event.TupleEvent;
import com.huawei.streaming.event.TupleEventType;
import com.huawei.streaming.exception.StreamingException;
import com.huawei.streaming.operator.IEmitter;
import com.huawei.streaming.operator.IFunctionStreamOperator;
import com.huawei.streaming.streams.Schema;
import com.minofen.streaming.security.outputstream.SecurityAlarmSink;
import com.minofen.streaming.security.redis.RedisSubscribeOp;
import com.minofen.streaming.security.userdefined.NewSecurityEventFilter;
import com.minofen.streaming.security.userdefined.NewSecurityEventManager;
import com.minofen.streaming.security.userdefined.UserOperatorDataMapper;
import com.minofen.streaming.security.userdefined.UserOperatorDataReducer;
import com.minofen.streaming.security.userdefined.UserOperatorSecurityEvent;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;

/**
 * Usage: StreamingHost security|mapper|event CONFIG_FILE. The config file is a properties file
 * read into the StreamingConfig of every operator. Each message published on
 * redis.subscribe.channel is JSON and becomes the first function operator's tuple, as a CQL select
 * would make it: (data_type, data_from, the message) for the security filter, and the named fields
 * logsource, appName and event_data for the mapper and UserOperatorSecurityEvent. What an operator
 * emits is the next one's tuple; what the last emits is printed, one line each.
 */
public class StreamingHost {

    private static final TupleEventType NAMED = new TupleEventType("rawlog", "logsource", "appName", "event_data");

    public static void main(String[] args) throws Exception {
        StreamingConfig conf = new StreamingConfig();
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            props.load(in);
        }
        for (String key : props.stringPropertyNames()) {
            conf.put(key, props.getProperty(key));
        }

        IEmitter printed = data -> System.out.println(JSON.toJSONString(data));
        IEmitter first;
        switch (args[0]) {
            case "security":
                SecurityAlarmSink sink = new SecurityAlarmSink();
                sink.setConfig(conf);
                sink.initialize();
                IEmitter toSink = data -> sink.execute("alarm", tuple(data));
                IEmitter toManager = function(new NewSecurityEventManager(), conf, toSink);
                IEmitter toFilter = function(new NewSecurityEventFilter(), conf, toManager);
                first = data -> {
                    JSONObject message = JSON.parseObject((String) data[0]);
                    toFilter.emit(new Object[] {message.getString("data_type"), message.getString("data_from"), data[0]});
                };
                break;
            case "mapper":
                IEmitter toReducer = function(new UserOperatorDataReducer(), conf, printed);
                first = named(function(new UserOperatorDataMapper(), conf, toReducer));
                break;
            case "event":
                first = named(function(new UserOperatorSecurityEvent(), conf, printed));
                break;
            default:
                throw new IllegalArgumentException("unknown pipeline: " + args[0]);
        }

        RedisSubscribeOp source = new RedisSubscribeOp();
        source.setConfig(conf);
        source.setEmitter(first);
        source.initialize();
        System.out.println("pipeline " + args[0] + " listens on " + conf.getStringValue("redis.subscribe.channel"));
        while (true) {
            source.execute();
        }
    }

    /**
     * Sets up a function operator as the host does; the returned emitter hands it a tuple.
     */
    private static IEmitter function(IFunctionStreamOperator op, StreamingConfig conf, IEmitter next)
            throws StreamingException {
        op.setConfig(conf, new HashMap<String, Schema>());
        op.setEmitter(Collections.singletonMap("out", next));
        op.initialize();
        return data -> op.execute("in", tuple(data));
    }

    private static IEmitter named(IEmitter next) {
        return data -> {
            JSONObject message = JSON.parseObject((String) data[0]);
            next.emit(new Object[] {message.getString("logsource"), message.getString("appName"),
                    message.getJSONObject("event_data")});
        };
    }

    private static TupleEvent tuple(Object[] data) {
        return new TupleEvent("in", NAMED, data);
    }
}
