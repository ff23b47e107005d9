/*
 * Posts a JSON object as a UTF-8 application/json body to the URL given at construction and logs
 * the reply status. Each send call builds and shuts down its own client, so nothing is kept
 * between calls. send returns only after the request finishes or fails.
 */
package com.minofen.streaming.security.alarm;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpSender {

    public static final Logger log = LoggerFactory.getLogger(HttpSender.class);

    /**
     * Replaced by the constructor argument in every instance.
     */
    private String reqUrl = "http://blacklist.internal.example/openapi/v1/blacklist";

    public HttpSender(String reqUrl) {
        this.reqUrl = reqUrl;
    }

    /**
     * 同步发送分析平台至风控系统.
     */
    public void send(JSONObject sendData) {
        // create HttpClient, shut down with its connections after the send
        HttpClient httpclient = new DefaultHttpClient();
        try {
            log.error("发送黑名单数据:" + sendData.toString());
            HttpPost httpPost = new HttpPost(reqUrl);

            httpPost.setHeader("Content-Type", "application/json");
            // The charset argument makes the body bytes UTF-8.
            StringEntity stringEntity = new StringEntity(sendData.toString(), "utf-8");
            httpPost.setEntity(stringEntity);

            // The handler reads only the status code and does not examine the body.
            httpclient.execute(httpPost,
                    new ResponseHandler<Void>() {
                @Override
                public Void handleResponse(
                        HttpResponse httpResponse)
                        throws ClientProtocolException, IOException {
                    log.info("send blacklist status:" + httpResponse.getStatusLine().getStatusCode());
                    return null;
                }
            });
        } catch (Exception ex) {
            // Errors are logged and not rethrown, so the caller cannot see a failed send.
            log.error("发送黑名单失败:", ex);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

}
