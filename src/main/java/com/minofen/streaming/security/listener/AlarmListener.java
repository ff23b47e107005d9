/*
 * Turns events matched by an Esper statement into alarm notifications and stored alarm records.
 * The constructor copies the rule's id, level, name and description from the EsperEPLModule and
 * sets up the DAOs, the AlarmJudge and Redis from the shared conf. It also chooses which event
 * properties to report: the comma list in the module's tag when type is "0", or the "tags" entry
 * of its stmts when type is "1". On each update the alarm rule is read from Redis or, on a miss,
 * from the DAO. The judge picks the channels to fire for the first new event. For each picked
 * channel a channel payload and a store record are built and sent as a pair to every emitter.
 * createContent formats the plain text used for wechat, and createEmailContent formats a
 * URL-encoded HTML mail.
 */
package com.minofen.streaming.security.listener;

import com.alibaba.fastjson.JSONObject;
import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;
import com.google.common.base.Splitter;
import com.huawei.streaming.mongodb.dao.AlarmRuleModuleDAO;
import com.huawei.streaming.mongodb.dao.AnalysisResultStoreDAO;
import com.huawei.streaming.mongodb.module.AlarmChannel;
import com.huawei.streaming.mongodb.module.AlarmRuleModule;
import com.huawei.streaming.mongodb.module.EsperEPLModule;
import com.huawei.streaming.operator.IEmitter;
import com.huawei.streaming.redis.service.RedisService;
import com.minofen.streaming.security.alarm.AlarmJudge;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an Esper UpdateListener, so update runs on each statement output. Every field is
 * fixed at construction except the cached rule, which is re-read through Redis on each call.
 */
public class AlarmListener implements UpdateListener {
	private static final Logger log = LoggerFactory.getLogger(AlarmListener.class);
	/**
	 * Id of the alarm rule; it selects the cached or stored AlarmRuleModule and is passed to the
	 * judge.
	 */
	private int alarmId;
	/**
	 * Level name used as the key into the rule's channel map, and printed in the text, mail and
	 * store record.
	 */
	private String alarmLevel;
	private AlarmJudge alarmJudge;
	/**
	 * Second-precision format for the times shown in wechat text, the mail and the ONS message.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Millisecond-precision format used only for the "time" field of the store record.
	 */
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
	private AnalysisResultStoreDAO dao = new AnalysisResultStoreDAO();
	private AlarmRuleModuleDAO ruleModuleDao = new AlarmRuleModuleDAO();


	private RedisService redisService;
	/**
	 * Event property names whose values go into each alarm; stays null when the chosen tag source
	 * is blank or type is neither "0" nor "1".
	 */
	private String[] tags;
	private String ruleName;
	private String ruleDesc;
	private EsperEPLModule module;
	/**
	 * Namespace prepended to the Redis cache key and handed to the judge, so listeners with
	 * different prefixes do not share cached rules.
	 */
	private String prefixKey = "";
	/**
	 * Selects where tags come from: "0" reads module.getTag(), "1" reads stmts.get("tags").
	 */
	private String type;
	private Map conf;
	/**
	 * Every emitter in this map receives every result pair; the map keys are not used here.
	 */
	private Map<String, IEmitter> emitters;

	public AlarmListener(EsperEPLModule module, String prefixKey, Map<String, IEmitter> emitters,
			Map<String, Object> conf,
			String type) {
		this.conf = conf;
		this.alarmId = module.getAlarmId();
		this.alarmLevel = module.getAlarmLevel();
		// The DAO, judge and Redis service are all built from the same conf map, so it must hold
		// their connection settings before the listener is created.
		this.dao.init(this.conf);
		this.alarmJudge = new AlarmJudge(this.conf);
		this.redisService = new RedisService(this.conf);
		this.ruleModuleDao.init(this.conf);
		this.ruleName = module.getRuleName();
		this.ruleDesc = module.getRuleDesc();
		this.module = module;
		this.prefixKey = prefixKey;
		this.type = type;
		if (this.type.equals("0")) {
			if (StringUtils.isNotBlank(module.getTag())) {
				// commons-lang split merges adjacent separators, so "ip,,user" yields the two tags
				// ip and user with no empty entry.
				this.tags = StringUtils.split(module.getTag(), ",");
			}

		} else if (this.type.equals("1")) {

			Map<String, Object> stmts = module.getStmts();
			// The stmts map must hold a String under "tags"; if it holds another type, the cast
			// throws out of the constructor.
			String tags = (String) stmts.get("tags");
			if (StringUtils.isNotBlank(tags)) {
				this.tags = StringUtils.split(tags, ",");
			}
		}
		this.emitters = emitters;
		log.error(new StringBuilder("init AlarmListener alarmId:").append(this.alarmId).toString());
	}

	@Override
	public void update(EventBean[] newBeans, EventBean[] oldBeans) {
		// Fires once per Esper callback, before any null check, so it also logs calls that carry
		// only old events.
		log.error(new StringBuilder("alarm listener called:").append(this.module.getAppName()).toString());

		try{
			if(newBeans != null){
				AlarmRuleModule alarmModule = null;
				// Cache key is prefix + "alarmCache" + id, e.g. prefix "p_" and id 7 give
				// "p_alarmCache7".
				String alarmKey = new StringBuilder(String.valueOf(prefixKey)).append("alarmCache").append(alarmId).toString();
				// On a miss the rule is loaded by id and put back with 60 as the lifetime
				// argument. Rule edits therefore reach this listener only after that cache entry
				// is gone.
				if(redisService.isExists(alarmKey)){
					alarmModule = (AlarmRuleModule)redisService.getObject(alarmKey);
				}else{
					alarmModule =AlarmRuleModuleDAO.findById(alarmId);
					redisService.putObject(alarmKey, alarmModule, 60);
					log.error(new StringBuilder("update alarm rule succ").append(alarmModule.getDesc()).toString());
				}

				// A rule with no channel map produces nothing.
				if(alarmModule.getChannels() != null){
					// Channels are grouped by alarm level; only the list for this listener's level
					// is handed to the judge.
					List<AlarmChannel> channelList = (List) alarmModule.getChannels().get(alarmLevel);
					// Only the first new event is judged and reported, even when Esper delivers
					// several at once.
					EventBean eventBean = newBeans[0];
					List<AlarmChannel> alarmResult = alarmJudge.getAlarmChannel(channelList, alarmId,
							eventBean, prefixKey);
					// The judge may return null or an empty list, for example to hold back an
					// alarm; in both cases nothing is emitted.
					if (alarmResult != null && alarmResult.size() > 0) {
						HashMap<String, String> msgMap = new HashMap<>();
						// The message map, and with it the pinpoint link, is filled only when tags
						// were configured; otherwise every channel gets an empty data map.
						if (tags != null && tags.length > 0) {
							for (int i = 0; i < tags.length; i++) {
								// String.valueOf turns a null property value into the text "null"
								// instead of dropping the tag.
								msgMap.put(tags[i], String.valueOf(eventBean.get(tags[i])));
							}
							//添加链路追踪pinpoint链接
							try {
								// The link is added only when the event type declares the pinpoint
								// app-name property.
								if(!eventBean.getEventType().isProperty(PinpointAppName)){
									//接口返回不接入的
									log.error("添加链路追踪pinpoint URL error, 没有接入pinpoint");
								}else{
									String value = String.valueOf(eventBean.get(PinpointAppName));
									// A blank app name skips the link without logging.
									if(StringUtils.isNotBlank(value)){
										String traceId = String.valueOf(eventBean.get(TraceId));
										// The trace id is split on "^" and its second part is
										// taken as the start time. For "agentA^1500^9" the link
										// ends in "/agentA^1500^9/1500/<spanId>". A trace id with
										// no "^" throws here; the inner catch logs it, and only
										// the link is lost.
										String startTime = Splitter.on("^").splitToList(traceId).get(1);
										String spanId = String.valueOf(eventBean.get(SpanId));
										msgMap.put("链路追踪url", pinpointUrlPrefix + value + "/" + traceId + "/" + startTime + "/" + spanId);
									}

								}
							}catch(Exception e){
								// This catch keeps a pinpoint failure from stopping the alarm; the
								// message map keeps the tag values already put.
								log.error(new StringBuilder("添加链路追踪pinpoint URL error").append(e.getMessage()).toString());
							}

						}

						// One alarm/store pair is produced per channel the judge picked. Any
						// channel other than wechat, email or sms leaves alarmData empty, so
						// result[0] is "{}".
						for (AlarmChannel channel : alarmResult) {
							String content = "";
							JSONObject alarmData = new JSONObject();
							if (StringUtils.equals("wechat", channel.getChannel())) {
								// Wechat content is plain text with "\n" line breaks; see
								// createContent for layout.
								content = createContent(alarmModule.getDesc(), msgMap, "\n", channel.getUsers());
								alarmData.put("channel", "wechat");
								alarmData.put("contacts", channel.getUsers());
								alarmData.put("content", content);
							}

							if (StringUtils.equals("email", channel.getChannel())) {
								// The email content is URL-encoded HTML, not raw markup.
								content = createEmailContent(alarmModule.getDesc(), msgMap, channel.getUsers());
								alarmData.put("channel", "email");
								alarmData.put("content", content);
								alarmData.put("contacts", channel.getUsers());
								alarmData.put("appName", module.getAppName());
								alarmData.put("source", module.getSource());
							}

							if (StringUtils.equals("sms", channel.getChannel())) {
								alarmData.put("channel", "sms");
								alarmData.put("contacts", channel.getUsers());
								alarmData.put("source", module.getSource());
								alarmData.put("appName", module.getAppName());
								alarmData.put("ruleName",module.getRuleName());
								// SMS text holds only a fixed prefix and the rule name; no event
								// data is included.
								alarmData.put("content", new StringBuilder("告警触发，规则名:").append(this.ruleName).toString());
							}

							JSONObject storeData = new JSONObject();
							// The store record carries its own millisecond timestamp. Each
							// channel's record gets a separate timestamp even for the same event.
							storeData.put("time", sdf2.format(new Date()));
							storeData.put("alarmId", String.valueOf(alarmId));
							storeData.put("alarmLevel", alarmLevel);
							storeData.put("ruleName", ruleName);
							storeData.put("ruleDesc", ruleDesc);
							storeData.put("ruleId", String.valueOf(module.getId()));
							storeData.put("channel", channel.getChannel());
							storeData.put("contact", channel.getUsers());
							// HashMap.toString stores the event data as "{key=value, ...}", not as
							// JSON.
							storeData.put("data", msgMap.toString());
							storeData.put("attackType", module.getAttackType());
							storeData.put("attackRisk", module.getAttackRisk());
							// 存储类型
							storeData.put("storeType", "alarm");
							// Emitted pair order is fixed: index 0 is the channel payload, index 1
							// the store record. Consumers read them by position.
							Object[] result = new Object[2];
							result[0] = alarmData.toString();
							result[1] = storeData.toString();
							// The same array object goes to every emitter, one emitter after
							// another.
							for(IEmitter emitter : this.emitters.values()){
								emitter.emit(result);
							}

						}
					}

				}
			}

		} catch (Exception e) {
			// Any failure ends the whole callback, so channels after the failing one are not
			// emitted for this event.
			log.error("send alarming exception :", e);
		}

	}

	/**
	 * Builds a flat JSON message of rule, source, app, contact, time and content; alarmId and
	 * alarmName are taken as given. If a put throws, the catch logs it and the JSON built so far
	 * is still returned. For example, a non-numeric id fails on the first put and yields "{}".
	 */
	public String createOnsMsg(String alarmId, String alarmName, AlarmChannel channel, String content){
		JSONObject jObj = new JSONObject();
		try{
			// Integer.valueOf requires the module id to be numeric or already an Integer; a
			// non-numeric string throws NumberFormatException.
			jObj.put("ruleId", Integer.valueOf(module.getId()));
			jObj.put("ruleName", module.getRuleName());
			jObj.put("alarmId", alarmId);
			jObj.put("alarmName",alarmName);
			jObj.put("source",module.getSource());
			jObj.put("appName",module.getAppName());
			jObj.put("contact", channel.getUsers());
			jObj.put("time", sdf.format(new Date()));
			jObj.put("content", content);
		}catch(Exception e){
			log.error(new StringBuilder("创建告警存储信息异常:source:").append(module.getSource()).append(",appName:").append(module.getAppName()).toString(), e);
		}
		return jObj.toJSONString();
	}

	/**
	 * Builds the text body line by line with the given separator: rule name, rule description,
	 * level, current time, recipients, then one line per message entry. desc appears only in the
	 * error log. A failure part way returns the text built so far.
	 */
	public String createContent(String desc, HashMap<String, String> msgMap, String lineBreak, String users){
		StringBuffer content = new StringBuffer();
		try{
			content.append(ruleName);
			content.append(lineBreak);
			content.append(ruleDesc);
			content.append(lineBreak);
			content.append("告警等级:   ");
			content.append(this.alarmLevel);
			content.append(lineBreak);
			content.append("告警时间:   ");
			content.append(this.sdf.format(new Date()));
			content.append(lineBreak);
			content.append(new StringBuilder("微信发送人:  ").append(users).toString());
			content.append(lineBreak);
			// Entries come out in HashMap iteration order, which is unrelated to the order of the
			// tag list.
			if(msgMap.size() > 0){
				Set<String> keys = msgMap.keySet();
				for(String key : keys){
					// Every key except "message" is written as "key:\tvalue" on its own line.
					if(!"message".equals(key)){
						content.append(key);
						content.append(":\t");
						content.append(msgMap.get(key));
						content.append(lineBreak);
					}else{
						// The "message" value is written without its key and cut to its first 250
						// characters. A 300-character message keeps characters 0 to 249; a null
						// value appends "null".
						String msg = msgMap.get(key);
						if(msg != null && msg.length()>250){
							msg = msg.substring(0, 250);
						}
						content.append(msg);
						content.append(lineBreak);
					}
				}
			}
		}catch(Exception e){
			log.error(new StringBuilder("组装告警信息内容如异常:").append(desc).toString(), e);
		}
		return content.toString();
	}

	/**
	 * Builds a full HTML mail with inline CSS, a header showing the level, a rule line, a table of
	 * parameters and a details link. The result is URL-encoded before it is returned. Unlike
	 * createContent, it has no try block, so a failure here reaches update's catch.
	 */
	public String createEmailContent(String desc, HashMap<String, String> msgMap, String users){
		StringBuffer content = new StringBuffer();
		String searchType = "search";
		// Sources equal to "microLog" link to the "micro" search page; every other source, null
		// included, links to "search".
		if("microLog".equals(module.getSource())){
			searchType = "micro";
		}
		content.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" " +
				"\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" +
				"<html xmlns=\"http://www.w3.org/1999/xhtml\">"
				+ "<head>"
				+ "<meta name=\"viewport\" content=\"width=device-width\" />"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
				+ "<title>TITAN安全监控告警</title>"
				+ "<style>"
				+ "/* -------------------------------------    GLOBAL    A very basic CSS reset------------------------------------- */"
				+ "* {"
				+ "  margin: 0;"
				+ "  font-family: \"Helvetica Neue\", Helvetica, Arial, sans-serif;"
				+ "  box-sizing: border-box;"
				+ "  font-size: 14px;"
				+ "}"
				+ ""
				+ "img {"
				+ "  max-width: 100%;"
				+ "}"
				+ ""
				+ "body {"
				+ "  -webkit-font-smoothing: antialiased;"
				+ "  -webkit-text-size-adjust: none;"
				+ "  width: 100% !important;"
				+ "  height: 100%;"
				+ "  line-height: 1.6em;"
				+ "  /* 1.6em * 14px = 22.4px, use px to get airier line-height also in Thunderbird, and Yahoo!, Outlook.com, AOL webmail clients */"
				+ "  /*line-height: 22px;*/"
				+ "}"
				+ ""
				+ "/* Let's make sure all tables have defaults */"
				+ "table td {"
				+ "  vertical-align: top;"
				+ "}"
				+ ""
				+ "/* -------------------------------------    BODY & CONTAINER------------------------------------- */"
				+ "body {"
				+ "  background-color: #f6f6f6;"
				+ "}"
				+ ""
				+ ".body-wrap {"
				+ "  background-color: #f6f6f6;"
				+ "  width: 100%;"
				+ "}"
				+ ""
				+ ".container {"
				+ "  display: block !important;"
				+ "  max-width: 600px !important;"
				+ "  margin: 0 auto !important;"
				+ "  /* makes it centered */"
				+ "  clear: both !important;"
				+ "}"
				+ ""
				+ ".content {"
				+ "  max-width: 600px;"
				+ "  margin: 0 auto;"
				+ "  display: block;"
				+ "  padding: 20px;"
				+ "}"
				+ ""
				+ "/* -------------------------------------    HEADER, FOOTER, MAIN------------------------------------- */"
				+ ".main {"
				+ "  background-color: #fff;"
				+ "  border: 1px solid #e9e9e9;"
				+ "  border-radius: 3px;"
				+ "}"
				+ ""
				+ ".content-wrap {"
				+ "  padding: 20px;"
				+ "}"
				+ ""
				+ ".content-block {"
				+ "  padding: 0 0 20px;"
				+ "}"
				+ ""
				+ ".header {"
				+ "  width: 100%;"
				+ "  margin-bottom: 20px;"
				+ "}"
				+ ""
				+ ".footer {"
				+ "  width: 100%;"
				+ "  clear: both;"
				+ "  color: #999;"
				+ "  padding: 20px;"
				+ "}"
				+ ".footer p, .footer a, .footer td {"
				+ "  color: #999;"
				+ "  font-size: 12px;"
				+ "}"
				+ ""
				+ "/* -------------------------------------    TYPOGRAPHY------------------------------------- */"
				+ "h1, h2, h3 {"
				+ "  font-family: \"Helvetica Neue\", Helvetica, Arial, \"Lucida Grande\", sans-serif;"
				+ "  color: #000;"
				+ "  margin: 40px 0 0;"
				+ "  line-height: 1.2em;"
				+ "  font-weight: 400;"
				+ "}"
				+ ""
				+ "h1 {"
				+ "  font-size: 32px;"
				+ "  font-weight: 500;"
				+ "  /* 1.2em * 32px = 38.4px, use px to get airier line-height also in Thunderbird, and Yahoo!, Outlook.com, AOL webmail clients */"
				+ "  /*line-height: 38px;*/"
				+ "}"
				+ ""
				+ "h2 {"
				+ "  font-size: 24px;"
				+ "  /* 1.2em * 24px = 28.8px, use px to get airier line-height also in Thunderbird, and Yahoo!, Outlook.com, AOL webmail clients */"
				+ "  /*line-height: 29px;*/"
				+ "}"
				+ ""
				+ "h3 {"
				+ "  font-size: 18px;"
				+ "  /* 1.2em * 18px = 21.6px, use px to get airier line-height also in Thunderbird, and Yahoo!, Outlook.com, AOL webmail clients */"
				+ "  /*line-height: 22px;*/"
				+ "}"
				+ ""
				+ "h4 {"
				+ "  font-size: 14px;"
				+ "  font-weight: 600;"
				+ "}"
				+ ""
				+ "p, ul, ol {"
				+ "  margin-bottom: 10px;"
				+ "  font-weight: normal;"
				+ "}"
				+ "p li, ul li, ol li {"
				+ "  margin-left: 5px;"
				+ "  list-style-position: inside;"
				+ "}"
				+ ""
				+ "/* -------------------------------------    LINKS & BUTTONS------------------------------------- */"
				+ "a {"
				+ "  color: #348eda;"
				+ "  text-decoration: underline;"
				+ "}"
				+ ""
				+ ".btn-primary {"
				+ "  text-decoration: none;"
				+ "  color: #FFF;"
				+ "  background-color: #348eda;"
				+ "  border: solid #348eda;"
				+ "  border-width: 10px 20px;"
				+ "  line-height: 2em;"
				+ "  /* 2em * 14px = 28px, use px to get airier line-height also in Thunderbird, and Yahoo!, Outlook.com, AOL webmail clients */"
				+ "  /*line-height: 28px;*/"
				+ "  font-weight: bold;"
				+ "  text-align: center;"
				+ "  cursor: pointer;"
				+ "  display: inline-block;"
				+ "  border-radius: 5px;"
				+ "  text-transform: capitalize;"
				+ "}"
				+ ""
				+ "/* -------------------------------------    OTHER STYLES THAT MIGHT BE USEFUL------------------------------------- */"
				+ ".last {"
				+ "  margin-bottom: 0;"
				+ "}"
				+ ""
				+ ".first {"
				+ "  margin-top: 0;"
				+ "}"
				+ ""
				+ ".aligncenter {"
				+ "  text-align: center;"
				+ "}"
				+ ""
				+ ".alignright {"
				+ "  text-align: right;"
				+ "}"
				+ ""
				+ ".alignleft {"
				+ "  text-align: left;"
				+ "}"
				+ ""
				+ ".clear {"
				+ "  clear: both;"
				+ "}"
				+ ""
				+ "/* -------------------------------------    ALERTS    Change the class depending on warning email, good email or bad email------------------------------------- */"
				+ ".alert {"
				+ "  font-size: 16px;"
				+ "  color: #fff;"
				+ "  font-weight: 500;"
				+ "  padding: 20px;"
				+ "  text-align: center;"
				+ "  border-radius: 3px 3px 0 0;"
				+ "}"
				+ ".alert a {"
				+ "  color: #fff;"
				+ "  text-decoration: none;"
				+ "  font-weight: 500;"
				+ "  font-size: 16px;"
				+ "}"
				+ ".alert.alert-warning {"
				+ "  background-color: #FF9F00;"
				+ "}"
				+ ".alert.alert-bad {"
				+ "  background-color: #D0021B;"
				+ "}"
				+ ".alert.alert-good {"
				+ "  background-color: #68B90F;"
				+ "}"
				+ ""
				+ "/* -------------------------------------    INVOICE    Styles for the billing table------------------------------------- */"
				+ ".invoice {"
				+ "  margin: 40px auto;"
				+ "  text-align: left;"
				+ "  width: 80%;"
				+ "}"
				+ ".invoice td {"
				+ "  padding: 5px 0;"
				+ "}"
				+ ".invoice .invoice-items {"
				+ "  width: 100%;"
				+ "}"
				+ ".invoice .invoice-items td {"
				+ "  border-top: #eee 1px solid;"
				+ "}"
				+ ".invoice .invoice-items .total td {"
				+ "  border-top: 2px solid #333;"
				+ "  border-bottom: 2px solid #333;"
				+ "  font-weight: 700;"
				+ "}"
				+ ""
				+ "/* -------------------------------------    RESPONSIVE AND MOBILE FRIENDLY STYLES------------------------------------- */"
				+ "@media only screen and (max-width: 640px) {"
				+ "  body {"
				+ "    padding: 0 !important;"
				+ "  }"
				+ ""
				+ "  h1, h2, h3, h4 {"
				+ "    font-weight: 800 !important;"
				+ "    margin: 20px 0 5px !important;"
				+ "  }"
				+ ""
				+ "  h1 {"
				+ "    font-size: 22px !important;"
				+ "  }"
				+ ""
				+ "  h2 {"
				+ "    font-size: 18px !important;"
				+ "  }"
				+ ""
				+ "  h3 {"
				+ "    font-size: 16px !important;"
				+ "  }"
				+ ""
				+ "  .container {"
				+ "    padding: 0 !important;"
				+ "    width: 100% !important;"
				+ "  }"
				+ ""
				+ "  .content {"
				+ "    padding: 0 !important;"
				+ "  }"
				+ ""
				+ "  .content-wrap {"
				+ "    padding: 10px !important;"
				+ "  }"
				+ ""
				+ "  .invoice {"
				+ "    width: 100% !important;"
				+ "  }"
				+ "}"
				+ "/*# sourceMappingURL=styles.css.map */"
				+ "</style></head><body itemscope itemtype=\"http://schema.org/EmailMessage\">"
				+ ""
				+ "<table class=\"body-wrap\">"
				+ "	<tr>"
				+ "		<td></td>"
				+ "		<td class=\"container\" width=\"600\">"
				+ "			<div class=\"content\">"
				+ "				<table class=\"main\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">"
				+ "					<tr>"
				+ "						<td class=\"alert alert-warning\">"
				+ "							TITAN安全监控告警-" + this.alarmLevel
				+ "						</td>"
				+ "					</tr>"
				+ "					<tr>"
				+ "						<td class=\"content-wrap\">"
				+ "							<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">"
				+ "								<tr>"
				+ "									<td class=\"content-block\">"
				+ "										" + this.ruleName + "_" + this.ruleDesc
				+ "									</td>"
				+ "								</tr>"
				+ "								<tr>"
				+ "									<td class=\"content-block\">"
				+ "										参考数据如下："
				+ "									</td>"
				+ "								</tr>"
				+ "								<tr>"
				+ "									<td class=\"content-block\">"
				+ "										<table width=\"100%\" class=\"invoice-items\" cellpadding=\"0\" cellspacing=\"0\">"
				+ "											<tr>"
				+ "												<td width=\"30%\">参数</td>"
				+ "												<td>值</td>"
				+ "											</tr>");
		// With an empty message map the table keeps only its header row. The recipient and time
		// rows are skipped as well, not just the event rows.
		if(msgMap.size() > 0){
			content.append("											<tr>");
			content.append("												<td>");
			content.append("邮件收件人");
			content.append("</td>");
			content.append("												<td>");
			content.append(users);
			content.append("</td>");
			content.append("											</tr>");

			content.append("											<tr>");
			content.append("												<td>");
			content.append("告警时间");
			content.append("</td>");
			content.append("												<td>");
			content.append(this.sdf.format(new Date()));
			content.append("</td>");
			content.append("											</tr>");

			// Keys and values are HTML-escaped, so event text with "<" or "&" shows as literal
			// text. The level, rule name, description and users above are inserted without
			// escaping.
			Set<String> keys = msgMap.keySet();
			for(String key : keys){
				content.append("											<tr>");
				content.append("												<td>");
				content.append(StringEscapeUtils.escapeHtml(key));
				content.append("</td>");
				content.append("												<td>");
				content.append(StringEscapeUtils.escapeHtml(msgMap.get(key)));
				content.append("</td>");
				content.append("											</tr>");
			}
		}

		// The details link puts the app name into the query string as is, together with fixed WARN
		// and ERROR level filters.
		content.append("										</table>"
				+ "									</td>"
				+ "								</tr>"
				+ "								<tr>"
				+ "									<td class=\"content-block\">"
				+ "										<a href=\"http://logsearch.example:82/"+searchType+"?appName=" + this.module.getAppName() + "&level=WARN&level=ERROR\" class=\"btn-primary\">查看详情</a>"
				+ "									</td>"
				+ "								</tr>"
				+ "								<tr>"
				+ "									<td class=\"content-block\">"
				+ "										TITAN安全监控"
				+ "									</td>"
				+ "								</tr>"
				+ "							</table>"
				+ "						</td>"
				+ "					</tr>"
				+ "				</table>"
				+ "				<div class=\"footer\">"
				+ "					<table width=\"100%\">"
				+ "						<tr>"
				+ "							<td class=\"aligncenter content-block\">有疑问请咨询 <a href=\"mailto:\">TITAN监控平台组</a></td>"
				+ "						</tr>"
				+ "					</table>"
				+ "				</div>"
				+ "				</div>"
				+ "		</td>"
				+ "		<td></td>"
				+ "	</tr>"
				+ "</table>"
				+ ""
				+ "</body>"
				+ "</html>");
		// The one-argument URLEncoder.encode uses the platform default charset and turns spaces
		// into "+". The receiver must decode it with the same charset to recover the HTML.
		return URLEncoder.encode(content.toString());
	}
	/**
	 * Base of the pinpoint transaction link; update appends app name, trace id, start time and
	 * span id, each separated by "/".
	 */
	private static final String pinpointUrlPrefix = "http://pinpoint.example:8081/#/transactionView/";
	/**
	 * Event property names read from the event to build the pinpoint link.
	 */
	private static final String TraceId = "Pinpoint-TraceID";
	private static final String SpanId = "Pinpoint-SpanID";
	private static final String PinpointAppName = "Pinpoint-pAppName";
}
