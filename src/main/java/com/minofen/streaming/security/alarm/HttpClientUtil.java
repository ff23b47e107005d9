package com.minofen.streaming.security.alarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Form posts for the alarm senders.
 */
public class HttpClientUtil {

    /**
     * Posts postData form-encoded in charset, with the given headers (null for none), and returns
     * the reply body. A reply status of 300 or more throws.
     */
    public static String doRequest(String url, Map<Object, Object> postData, Map<String, String> headers,
                                   String charset) throws Exception {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                httpPost.setHeader(header.getKey(), header.getValue());
            }
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (Map.Entry<Object, Object> entry : postData.entrySet()) {
            params.add(new BasicNameValuePair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
        }
        httpPost.setEntity(new UrlEncodedFormEntity(params, charset));
        return httpclient.execute(httpPost, new BasicResponseHandler());
    }
}
