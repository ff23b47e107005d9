/*
 * Replacement for the host's alarm rule DAO, which no registry serves: the members the operators
 * call, over MongoDBConnection.
 */
package com.huawei.streaming.mongodb.dao;

import com.huawei.streaming.mongodb.MongoDBConnection;
import com.huawei.streaming.mongodb.module.AlarmChannel;
import com.huawei.streaming.mongodb.module.AlarmRuleModule;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The alarm rules of collection alarm_rule_module, found by their "id". A rule document holds
 * desc and channels: each alarm level to a list of channel documents (channel, users,
 * coolDownTime, days, hourFrom, hourTo). findById is static, so init sets the collection for all.
 */
public class AlarmRuleModuleDAO {
    private static volatile DBCollection collection;

    public void init(Map conf) {
        MongoDBConnection connection = new MongoDBConnection();
        connection.init(conf);
        collection = connection.getDBCollection("alarm_rule_module");
    }

    /**
     * The alarm rule with this id, or null when there is none.
     */
    public static AlarmRuleModule findById(int alarmId) {
        DBObject doc = collection.findOne(new BasicDBObject("id", alarmId));
        if (doc == null) {
            return null;
        }
        Map<String, List<AlarmChannel>> channels = null;
        DBObject levels = (DBObject) doc.get("channels");
        if (levels != null) {
            channels = new HashMap<>();
            for (String level : levels.keySet()) {
                List<AlarmChannel> list = new ArrayList<>();
                for (Object item : (List) levels.get(level)) {
                    DBObject c = (DBObject) item;
                    list.add(new AlarmChannel((String) c.get("channel"), (String) c.get("users"),
                            String.valueOf(c.get("coolDownTime")), (String) c.get("days"),
                            ((Number) c.get("hourFrom")).intValue(), ((Number) c.get("hourTo")).intValue()));
                }
                channels.put(level, list);
            }
        }
        return new AlarmRuleModule((String) doc.get("desc"), channels);
    }
}
