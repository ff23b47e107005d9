package com.minofen.streaming.security.alarm;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * JSON posts for the POC alarm and fault senders.
 */
public class HttpClientUtils_Poc {

    /**
     * Posts body as UTF-8 JSON with the given headers and returns the reply parsed as JSON. A reply
     * status of 300 or more throws.
     */
    public static JSONObject readPost(String url, JSONObject body, Map<String, String> headers) throws Exception {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-Type", "application/json");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpPost.setHeader(header.getKey(), header.getValue());
        }
        httpPost.setEntity(new StringEntity(body.toString(), "utf-8"));
        return JSONObject.parseObject(httpclient.execute(httpPost, new BasicResponseHandler()));
    }
}
