/*
 * Replacement for the host's result store DAO, which no registry serves: the listeners only
 * call init, so it holds the connection and nothing more.
 */
package com.huawei.streaming.mongodb.dao;

import com.huawei.streaming.mongodb.MongoDBConnection;

import java.util.Map;

public class AnalysisResultStoreDAO {
    private MongoDBConnection connection;

    public void init(Map conf) {
        connection = new MongoDBConnection();
        connection.init(conf);
    }
}
