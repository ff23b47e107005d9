/*
 * Static helpers that send alarm text by SMS, WeChat and email, and fault data, to remote HTTP
 * endpoints. The SMS, WeChat and first email helper wrap one parameter map in a two-field form and
 * pass it to HttpClientUtil.doRequest. ArgsObjects holds a JSON array with that map, and ArgsTypes
 * holds a JSON array with one type name. The Poc helpers instead post a JSON object through
 * HttpClientUtils_Poc.readPost with an empty header map. Every helper catches its exceptions and
 * only logs them, so callers are not told that a send failed.
 */
package com.minofen.streaming.security.alarm;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmSendUtils {

    private static final Logger log = LoggerFactory.getLogger(AlarmSendUtils.class);

    /**
     * phones goes through unchanged as mobiles, and msg fills the content template parameter. The
     * response is only logged, and res is never reassigned.
     */
    public static String alarmBySms(String smsUrl, String phones, String msg) {
        String res = "";
        try {

            // 短信发送
            Map<Object, Object> postData = new HashMap<>();

            Map<String, Object> map = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            params.put("content", msg);

            map.put("mobiles", phones);
            map.put("userNo", "test");
            map.put("templateNo", "zis_1608004");
            map.put("parameters", params);

            // The two arrays give the remote side one argument and its type, each serialised to
            // JSON text.
            Object[] obj = {map};
            Object[] type = {"com.minofen.pigeon.dto.SimpleSmsMessageDto"};
            postData.put("ArgsObjects", JSONObject.toJSONString(obj));
            postData.put("ArgsTypes", JSONObject.toJSONString(type));

            String responseStr = HttpClientUtil.doRequest(smsUrl, postData, null, "UTF-8");
            log.error("send sms result:" + responseStr);
        } catch (Exception e) {
            log.error("发送短信告警异常:", e);
        }
        return res;
    }

    /**
     * wechatNo is a comma-separated list turned into pipe-separated form, so a,b becomes a|b; null
     * is sent as is.
     */
    public static void alarmByWeChart(String wechatUrl, String wechatNo, String content) {
        try {
            Map<Object, Object> postData = new HashMap<Object, Object>();
            if (wechatNo != null) {
                wechatNo = wechatNo.replaceAll(",", "|");
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("touser", wechatNo);
            params.put("userNo", "monitor");
            params.put("content", content);

            Object[] obj = {params};
            Object[] type = {"java.lang.String"};
            postData.put("ArgsObjects", JSONObject.toJSONString(obj));
            postData.put("ArgsTypes", JSONObject.toJSONString(type));
            String response = HttpClientUtil.doRequest(wechatUrl, postData, null, "utf-8");
            log.error("send wechat result:" + response);

        } catch (Exception e) {
            e.printStackTrace();
            log.error("wechat send fail:", e);
        }
    }

    /**
     * The subject joins source and appName with an underscore after a fixed prefix, and mails is
     * passed through unchanged as toMails.
     */
    public static void alarmByEmail(String emailUrl, String mails, String msg, String appName, String source) {
        try {
            Map<Object, Object> postData = new HashMap<Object, Object>();
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("bodyHtml", msg); //邮件的消息体
            map.put("isNeedTrans", "1");//是否转义
            map.put("fromMail", "noreply@mailer.example");  //邮件的发送方邮箱
            map.put("userName", "容器监控");
            map.put("replyEmail", "reply@mailer.example");  //邮件的回复地址
            map.put("toMails", mails);  //接收邮件的邮箱 可以传多个
            map.put("title", "监控平台告警信息-" + source + "_" + appName);  //邮件的标题

            Object[] obj = {map};
            Object[] type = {"java.lang.String"};
            postData.put("ArgsObjects", JSONObject.toJSONString(obj));
            postData.put("ArgsTypes", JSONObject.toJSONString(type));

            log.error("postData==================" + postData);
            log.error("email=====================" + emailUrl);

            String responseStr = HttpClientUtil
                    .doRequest(emailUrl, postData, null, "UTF-8");
            log.error("send alarm result : " + responseStr);
        } catch (Exception e) {
            log.error("sendEmail error", e);
        }
    }

    /**
     * POC邮件告警
     */
    public static void alarmByEmail_Poc(String emailUrl, String mails, String msg,
                                        String appName, String source) {
        try {
            // No extra headers are sent.
            Map<String, String> mapHeader = new HashMap<String, String>();

            // The title here is only source_appName, without the prefix that alarmByEmail adds.
            JSONObject json = new JSONObject();
            json.put("msg", msg);
            json.put("mails", mails);
            json.put("title", source + "_" + appName);

            JSONObject retJson = HttpClientUtils_Poc.readPost(emailUrl, json,
                    mapHeader);
            log.error("send alarm result : " + retJson.toString());
        } catch (Exception e) {
            log.error("sendEmail error", e);
        }
    }

    /**
     * POC故障数据发送
     */
    public static void faultSend_Poc(String faultUrl, JSONObject json) {
        // json is posted as given. Any exception, including one raised while reading the reply, is
        // logged and dropped.
        try {
            Map<String, String> mapHeader = new HashMap<String, String>();
            log.error("send falut data : " + json.toString());
            JSONObject retJson = HttpClientUtils_Poc.readPost(faultUrl, json, mapHeader);
            log.error("send falut result : " + retJson.toString());
        } catch (Exception e) {
            log.error("Sendfalut error", e);
        }
    }

    public static void main(String[] args) {

    }

}
