/*
 * Replacement for the host's MongoDB helper, which no registry serves: the members the operators
 * call, over mongo-java-driver.
 */
package com.huawei.streaming.mongodb;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * init reads mongodb.host (default 127.0.0.1), mongodb.port (default 27017) and mongodb.db
 * (default "security"). One client is kept for each host and port.
 */
public class MongoDBConnection {
    private static final Map<String, MongoClient> CLIENTS = new ConcurrentHashMap<>();

    private DB db;

    public void init(Map conf) {
        Object h = conf.get("mongodb.host");
        Object p = conf.get("mongodb.port");
        Object d = conf.get("mongodb.db");
        String host = h == null ? "127.0.0.1" : String.valueOf(h);
        int port = p == null ? 27017 : Integer.parseInt(String.valueOf(p));
        MongoClient client = CLIENTS.computeIfAbsent(host + ":" + port, k -> new MongoClient(host, port));
        db = client.getDB(d == null ? "security" : String.valueOf(d));
    }

    public DBCollection getDBCollection(String name) {
        return db.getCollection(name);
    }
}
