/*
 * Replacement for the host's rule DAO, which no registry serves: the members the operators call,
 * over MongoDBConnection.
 */
package com.huawei.streaming.mongodb.dao;

import com.huawei.streaming.mongodb.MongoDBConnection;
import com.huawei.streaming.mongodb.module.EsperEPLModule;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rules of collection esper_epl2_module.
 */
public class EsperEPLModuleDAO {
    private DBCollection collection;

    public void init(Map conf) {
        MongoDBConnection connection = new MongoDBConnection();
        connection.init(conf);
        collection = connection.getDBCollection("esper_epl2_module");
    }

    /**
     * The valid rules (isValid true) of one source and application.
     */
    public List<EsperEPLModule> find(String source, String appName) {
        BasicDBObject query = new BasicDBObject("source", source).append("appName", appName)
                .append("isValid", true);
        List<EsperEPLModule> modules = new ArrayList<>();
        try (DBCursor cursor = collection.find(query)) {
            while (cursor.hasNext()) {
                modules.add(new EsperEPLModule(cursor.next()));
            }
        }
        return modules;
    }

    /**
     * Sets the given fields on every rule the condition matches.
     */
    public void updateMulti(DBObject condition, DBObject fields) {
        collection.updateMulti(condition, new BasicDBObject("$set", fields));
    }
}
