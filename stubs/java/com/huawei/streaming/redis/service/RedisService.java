/*
 * Replacement for the host's Redis helper, which no registry serves: the members the operators
 * call, over Jedis.
 */
package com.huawei.streaming.redis.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * Reads redis.host (default 127.0.0.1), redis.port (default 6379) and redis.password (optional)
 * from the map it is built with. Each call opens its own connection and closes it.
 */
public class RedisService {
    private final String host;
    private final int port;
    private final String password;

    public RedisService(Map conf) {
        Object h = conf.get("redis.host");
        Object p = conf.get("redis.port");
        Object pw = conf.get("redis.password");
        this.host = h == null ? "127.0.0.1" : String.valueOf(h);
        this.port = p == null ? 6379 : Integer.parseInt(String.valueOf(p));
        this.password = pw == null || String.valueOf(pw).isEmpty() ? null : String.valueOf(pw);
    }

    /**
     * A new connection; the caller closes it.
     */
    public Jedis getRedisManage() {
        Jedis jedis = new Jedis(host, port);
        if (password != null) {
            jedis.auth(password);
        }
        return jedis;
    }

    public boolean isExists(String key) {
        try (Jedis jedis = getRedisManage()) {
            return jedis.exists(key);
        }
    }

    /**
     * Stores value under key for the given number of seconds.
     */
    public void putStringValue(String key, String value, int seconds) {
        try (Jedis jedis = getRedisManage()) {
            jedis.setex(key, seconds, value);
        }
    }

    /**
     * Stores the Java-serialized object under key for the given number of seconds.
     */
    public void putObject(String key, Object value, int seconds) {
        try (Jedis jedis = getRedisManage()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            jedis.setex(key.getBytes(StandardCharsets.UTF_8), seconds, bytes.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("cannot serialize " + key, e);
        }
    }

    /**
     * The object stored by putObject, or null when the key is absent.
     */
    public Object getObject(String key) {
        try (Jedis jedis = getRedisManage()) {
            byte[] data = jedis.get(key.getBytes(StandardCharsets.UTF_8));
            if (data == null) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                return in.readObject();
            }
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot read " + key, e);
        }
    }
}
