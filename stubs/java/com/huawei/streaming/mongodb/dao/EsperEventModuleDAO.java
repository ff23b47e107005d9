/*
 * Replacement for the host's event DAO, which no registry serves: the members the operators call,
 * over MongoDBConnection.
 */
package com.huawei.streaming.mongodb.dao;

import com.huawei.streaming.mongodb.MongoDBConnection;
import com.huawei.streaming.mongodb.module.EsperEventModule;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.Map;

/**
 * The event types of collection complex_event_module, found by their "id".
 */
public class EsperEventModuleDAO {
    private DBCollection collection;

    public void init(Map conf) {
        MongoDBConnection connection = new MongoDBConnection();
        connection.init(conf);
        collection = connection.getDBCollection("complex_event_module");
    }

    /**
     * The event type with this id, or null when there is none.
     */
    public EsperEventModule findById(int eventId) {
        DBObject doc = collection.findOne(new BasicDBObject("id", eventId));
        if (doc == null) {
            return null;
        }
        return new EsperEventModule((String) doc.get("eventName"), ((DBObject) doc.get("event")).toMap());
    }
}
