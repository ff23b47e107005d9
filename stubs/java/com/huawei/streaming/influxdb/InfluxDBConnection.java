/*
 * Replacement for the host's InfluxDB helper, which no registry serves: the members the operators
 * call, over influxdb-java.
 */
package com.huawei.streaming.influxdb;

import java.util.Map;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;

/**
 * init reads influxdb.url (default http://127.0.0.1:8086) and, when set, influxdb.username and
 * influxdb.password.
 */
public class InfluxDBConnection {
    private InfluxDB influxDB;

    public void init(Map conf) {
        Object url = conf.get("influxdb.url");
        Object user = conf.get("influxdb.username");
        String address = url == null ? "http://127.0.0.1:8086" : String.valueOf(url);
        if (user == null) {
            influxDB = InfluxDBFactory.connect(address);
        } else {
            influxDB = InfluxDBFactory.connect(address, String.valueOf(user),
                    String.valueOf(conf.get("influxdb.password")));
        }
    }

    public InfluxDB getInfluxDB() {
        return influxDB;
    }
}
