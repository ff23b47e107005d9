/*
 * Routes tuple events into Esper engines, one per group key, and builds, replaces or removes the
 * EPL rules on those engines when rule events arrive. setConfig must run first: it loads the YAML
 * rule map, which initialize uses to create the Redis client and record the current thread id. The
 * first execute call registers this object with SecurityRuleManager under that thread id. After
 * that, rule changes come back through handleRuleEvent, and each rule method returns a JSON status
 * per rule. Engines are looked up by name through the static EPServiceProviderManager, and all
 * engine changes are serialised on a lock on this class.
 */
package com.minofen.streaming.security.userdefined;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.espertech.esper.client.EPAdministrator;
import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EPStatement;
import com.espertech.esper.client.EPStatementException;
import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.event.TupleEvent;
import com.huawei.streaming.exception.StreamingException;
import com.huawei.streaming.exception.StreamingRuntimeException;
import com.huawei.streaming.operator.IEmitter;
import com.huawei.streaming.operator.IFunctionStreamOperator;
import com.huawei.streaming.redis.service.RedisService;
import com.huawei.streaming.streams.Schema;
import com.mongodb.DBObject;
import com.minofen.streaming.security.listener.EsperSecurityListener;
import com.minofen.streaming.security.listener.rule.RuleEvent;
import com.minofen.streaming.security.listener.rule.RuleListener;
import com.minofen.streaming.security.listener.rule.SecurityRuleManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Acts both as a stream operator and as a RuleListener, so rule changes reach the same object that
 * feeds events to the engines.
 */
public class NewSecurityEventManager implements IFunctionStreamOperator,  RuleListener {
    /**
     * 版本号
     */
    private static final long serialVersionUID = 679501402127335946L;

    private static final Logger LOG = LoggerFactory.getLogger(NewSecurityEventManager.class);

    /**
     * 字符集
     */
    public static final Charset CHARSET = Charset.forName("UTF-8");
    
    /**
     * Holds the config key for the YAML rule file path, which is appended to the optional home
     * directory.
     */
    private static final String CONF_FILE_NAME = "userop.filename";

    /**
     * Holds the optional config key; when it is absent, "*" is stored instead.
     */
    private static final String CONF_RULE_LISTENERS = "rule.listeners";
    
    /**
     * Holds the id of the thread that ran initialize; it keys both the listener registration and
     * per-group rule initialisation.
     */
    private long threadId;

    private String fileName;
    
    /**
     * Holds the raw YAML map, shared with RedisService, SecurityRuleManager and every
     * EsperSecurityListener; setConfig adds "esper.listeners" to it.
     */
    private Map ruleConf;

    /**
     * Static, so all instances share it and the last setConfig call decides its value.
     */
    private static String listeners;
    
    private RedisService redisService;
    
    /**
     * Guards the one-time initRule call in execute; it is checked once before and once inside the
     * class lock.
     */
    private boolean isInit = false;
    
    /**
     * Handed to each EsperSecurityListener as it is built, so setEmitter must run before any rule
     * is created.
     */
    private Map<String, IEmitter> emitters = null;

    private StreamingConfig config;

    private SecurityRuleManager ruleManager;

    
    /**
     * {@inheritDoc}
     */
    public void setConfig(StreamingConfig conf)
            throws StreamingException
    {
    }

    /**
     * {@inheritDoc}
     * <p>
     * 获取配置
     */
    @Override
    public StreamingConfig getConfig()
    {
        return config;
    }

    /**
     * {@inheritDoc}
     * <p>
     * 初始化emit 和 config信息
     */
    @Override
    public void setEmitter(Map<String, IEmitter> emitterMap)
    {
        // A null or empty map is rejected with an unchecked exception instead of being stored.
        if (emitterMap == null || emitterMap.isEmpty())
        {
            LOG.error("can not found emitter.");
            throw new StreamingRuntimeException("can not found config value " + CONF_FILE_NAME + ".");
        }

        this.emitters = emitterMap;
    }

    /**
     * {@inheritDoc}
     * <p>
     * 算子初始化
     */
    @Override
    public void initialize() throws StreamingException
    {
        try{
        	// Depends on ruleConf, so setConfig must already have loaded the file.
        	redisService = new RedisService(ruleConf);
        	threadId = Thread.currentThread().getId();
        	LOG.info(new StringBuilder().append("this is my first bolt prepare!").append(threadId).toString());
        }catch(Exception e)
        {
        	LOG.error("error:{}",e);
        	throw new StreamingException("manager initialize error: " + e);
        }
    }
    
    private void LoadConfig(InputStream stream){
		/** 使用yaml转载配置文件 */
		Yaml yaml = new Yaml();
		try {

			// A YAML document whose top level is not a mapping fails this cast; the catch below
			// logs it and leaves ruleConf unchanged.
			ruleConf = (Map) yaml.load(stream);
			// An empty or null document is logged here; setConfig rejects a null one.
			if (ruleConf == null || ruleConf.isEmpty()) {
				LOG.error("Failed to read config file");
			}
			LOG.info(new StringBuilder().append("ruleconf===============================").append(ruleConf).toString());
		} catch (Exception e) {
			LOG.error("Failed to read config file", e);
		}
	}

    public void initRule() {
    	
		// Registering under threadId lets the rule manager route init, update and delete events
		// back to handleRuleEvent.
		ruleManager = SecurityRuleManager.getInstance(ruleConf);
		ruleManager.addListener(threadId, this);
    	
    }
    @Override
    public void execute(String streamName,TupleEvent event) throws StreamingException
    {
        // Expects this tuple layout: index 0 is the group key (also the Esper engine name), index
        // 1 is the event type name, index 2 is the map payload.
        String groupByKey = (String)event.getValue(0);
        String eventName = (String)event.getValue(1);
        Map dataevent = (Map)event.getValue(2);
        try {
			// Registration is deferred to the first tuple and runs at most once per instance.
			if(isInit == false)
			{
				synchronized(NewSecurityEventManager.class) {
					if(isInit == false){
						 initRule();
						 isInit = true;
					 }
				};
			}
			
			dataevent.entrySet();
			
			// A blank group key drops the tuple without logging.
			if(StringUtils.isNotBlank(groupByKey)){
				EPServiceProvider service = EPServiceProviderManager.getExistingProvider(groupByKey);
				 LOG.info(new StringBuilder().append("service:").append(groupByKey).toString());
				 if(service != null){
					 LOG.info(new StringBuilder().append("dataevent=======1111111111111=================").append(dataevent.toString()).toString());
					 service.getEPRuntime().sendEvent(dataevent,eventName);
				 }else{
					 LOG.info(new StringBuilder().append("dataevent=======2222222222222=================").append(dataevent.toString()).toString());
					 // A key with a Redis "black_" marker is skipped without trying rule
					 // initialisation again, so unknown keys are not retried on every tuple.
					 if(redisService.isExists(new StringBuilder().append("black_").append(groupByKey).toString())){
						 
					 }else{
						// If this call leaves behind an engine named by the key, the same event is
						// sent to it; otherwise the key is marked in Redis.
						ruleManager.InitSecurityRule(threadId, groupByKey);
						EPServiceProvider createdService = EPServiceProviderManager.getExistingProvider(groupByKey);
						if(createdService == null){
							// The marker's value equals its key; 60 is passed as the expiry
							// argument of putStringValue.
							redisService.putStringValue(new StringBuilder().append("black_").append(groupByKey).toString(), new StringBuilder().append("black_").append(groupByKey).toString(), 60);
						}else{
							createdService.getEPRuntime().sendEvent(dataevent,eventName);
						}
					 }
				 }
			}
		} catch (Exception e) {
			// Any failure, including a bad cast of the tuple values, is logged and the tuple is
			// dropped; execute does not throw.
			LOG.error("send data into esper error:", e);
		}
    }

    @Override
    public void destroy() throws StreamingException
    {
    }
    
    private void validateFile(String fileName) throws StreamingException
    {
        // Throws when the path does not exist or names something other than a regular file.
        File file = new File(fileName);
        if(!file.exists())
        {
            LOG.error("file in path is not exists.");
            throw new StreamingException("file in path is not exists.");
        }
        
        if(!file.isFile())
        {
            LOG.error("file in path is not a file type.");
            throw new StreamingException("file in path is not a file type.");
        }
    }

	@Override
	public void setConfig(StreamingConfig conf, Map<String, Schema> schemas) throws StreamingException {
		// The rule file key is required; without it setConfig fails before anything is loaded.
		if ( !conf.containsKey(CONF_FILE_NAME) )
        {
            LOG.error("can not found config value {}.", CONF_FILE_NAME);
            throw new StreamingException("can not found config value " + CONF_FILE_NAME + ".");
        }
		 String confPath = "";
		 if(conf.containsKey("streaming.config.path.home")){
			 confPath = conf.getStringValue("streaming.config.path.home");
		 }
		 // Joins the two strings as they are, so the home path needs a trailing separator:
		 // "/opt/conf/" plus "rules.yaml" gives "/opt/conf/rules.yaml".
		 this.fileName =confPath + conf.getStringValue(CONF_FILE_NAME);
		 
		 File f = new File(fileName);
		    try (InputStream stream = new FileInputStream(f)) {
				// Load failures are logged. A missing, unreadable or empty file leaves ruleConf
				// null, and setConfig fails below.
				LoadConfig(stream);
			} catch (Exception e) {
				 LOG.error("ParserBolt prepare error,ex:{}",e);
			}
		    if (ruleConf == null) {
		    	throw new StreamingException("Failed to read config file " + fileName + ".");
		    }
		 
		if(conf.containsKey(CONF_RULE_LISTENERS)){
			listeners = conf.getStringValue(CONF_RULE_LISTENERS);
		}else{
			listeners = "*";
		}
		// Copying the value into ruleConf passes it on to the rule manager and to each listener.
		this.ruleConf.put("esper.listeners", listeners);
        // Stored only after the rule file has loaded.
        this.config = conf;
		
	}

	@Override
	public JSONArray handleRuleEvent(RuleEvent re) {
		JSONArray retArray = new JSONArray();
		String type = re.getType();
		JSONArray data = re.getData();
		try {
			// A null or unknown type, or any exception, returns an empty array, because retArray
			// is replaced only when a handler returns.
			if (type != null) {
				if ("init".equals(type)) {
					retArray = createMiddleRule(data);
				} else if ("update".equals(type)) {
					retArray = updateRule(data);
				} else if ("delete".equals(type)) {
					retArray = deleteRule(data);
				}
			}
		} catch (Exception e) {
			LOG.error("处理规则事件异常:", e);
		}
		return retArray;
	}
	
	@Override
	public void printRule() {
	}
	
	public JSONArray createMiddleRule(JSONArray config) {
		JSONArray retArray = new JSONArray();
		// A null array or a non-DBObject element throws outside the per-rule try, so the whole
		// call fails and handleRuleEvent returns an empty array.
		for (Object obj : config) {
			DBObject ruleObj = (DBObject) obj;
			EPStatement statement = null;
			String serviceName = (String) ruleObj
					.get("esper_service_name");

			String eventName = (String) ruleObj
					.get("event_name");

			String ruleName = (String) ruleObj.get("rule_name");
			String ruleId = String.valueOf(ruleObj.get("_id"));
			try {
				// The class lock keeps two threads from both creating an engine or registering its
				// event type for the same service name.
				synchronized(NewSecurityEventManager.class){
					EPServiceProvider existingProvider = EPServiceProviderManager.getExistingProvider(serviceName);
					EPServiceProvider serviceProvider = null;
					// The event type is registered only when the engine is first created; later
					// rules for that engine reuse the existing type.
					if(existingProvider == null ){
						serviceProvider = EPServiceProviderManager.getProvider(serviceName);
						EPAdministrator admin = serviceProvider.getEPAdministrator();
						HashMap eventMap = (HashMap) ruleObj
								.get("event_map");
						admin.getConfiguration().addEventType(eventName,  eventMap);
					}else{
						serviceProvider = existingProvider;
					}
					EPAdministrator admin = serviceProvider.getEPAdministrator();
					String epl = (String) ruleObj
							.get("epl");
				
					// The statement is named after rule_name; a name already in use or invalid EPL
					// raises EPStatementException, reported as status 3.
					statement = admin.createEPL(epl, ruleName);
					
					ArrayList allListeners = (ArrayList) ruleObj.get("all_listeners");
					ArrayList outPut  = (ArrayList) ruleObj.get("output");
					if (statement != null) {
						try {
							// If the listener cannot be attached, continue skips the result entry,
							// so that rule id is missing from the returned array.
							statement.addListener(new EsperSecurityListener(ruleObj, emitters,ruleConf));
						} catch (Exception e) {
							LOG.error(new StringBuilder().append("add esper listeners exception : ").append(ruleId).toString(), e);
							continue;
						}
					}
				}
				// Status 1 marks success; status 3 marks failure and carries the exception message
				// in "context".
				JSONObject succRule = new JSONObject();
				succRule.put("status", 1);
				succRule.put("ruleId", ruleId);
				retArray.add(succRule);
			}catch(EPStatementException  ex1){
				JSONObject failRule = new JSONObject();
				failRule.put("status", 3);
				failRule.put("ruleId", ruleId);
				failRule.put("context", ex1.getMessage());
				retArray.add(failRule);
			}
			catch (Exception e) {
				LOG.error("规则创建异常:", e);
				JSONObject failRule = new JSONObject();
				failRule.put("status", 3);
				failRule.put("ruleId", ruleId);
				failRule.put("context", e.getMessage());
				retArray.add(failRule);
			}
			
			
		}
		// Logs each result's id and status for tracing.
		for (Object obj : retArray) {
			JSONObject retObj = (JSONObject) obj;
			LOG.info(retObj.getString("ruleId"));
			LOG.info(String.valueOf(retObj.get("status")));
		}

		return retArray;
	}

	public JSONArray updateRule(JSONArray config) {
		LOG.warn("Rule update listener trigger,type===============================" );
		JSONArray retArray = new JSONArray();
		// A null or empty array returns an empty result without touching any engine.
		if (config == null || config.size() <= 0) {

			LOG.error("未获取   rule数据");
			return retArray;
		}
		for (Object obj : config) {
			if (obj == null) {
				continue;
			}
			DBObject ruleObj = (DBObject) obj;
			EPStatement statement = null;
			String serviceName = (String) ruleObj
					.get("esper_service_name");

			String eventName = (String) ruleObj
					.get("event_name");

			String ruleName = (String) ruleObj.get("rule_name");
			String ruleId = String.valueOf(ruleObj.get("_id"));
			// Read outside the try, so a missing or non-Integer status ends the whole call, and
			// handleRuleEvent then returns an empty array.
			int status = (Integer) ruleObj.get("status");
			HashMap eventMap = (HashMap) ruleObj
					.get("event_map");
			try {
				synchronized(NewSecurityEventManager.class){
					EPServiceProvider existingProvider = EPServiceProviderManager.getExistingProvider(serviceName);
					EPServiceProvider serviceProvider = null;
					if(existingProvider == null ){
						serviceProvider = EPServiceProviderManager.getProvider(serviceName);
						EPAdministrator admin = serviceProvider.getEPAdministrator();
						admin.getConfiguration().addEventType(eventName,  eventMap);
					}else{
						serviceProvider = existingProvider;
						EPAdministrator admin = serviceProvider.getEPAdministrator();
						// The old statement is destroyed first so the new one can reuse rule_name;
						// if createEPL then fails, the rule stays absent until the next update.
						EPStatement oldStmt = admin.getStatement(ruleName);
						if (oldStmt != null &&
							!oldStmt.isDestroyed()) {
							oldStmt.destroy();
						}
						// An existing type is updated to the new map; otherwise the type is added,
						// so the new EPL can refer to it.
						boolean eventTypeExists = admin.getConfiguration().isEventTypeExists(eventName) ;
						if(eventTypeExists ){
							admin.getConfiguration().updateMapEventType(eventName, eventMap);
						}else{
							admin.getConfiguration().addEventType(eventName,  eventMap);
						}
					}
					EPAdministrator admin = serviceProvider.getEPAdministrator();
					String epl = (String) ruleObj
							.get("epl");
				
					statement = admin.createEPL(epl, ruleName);
					
					ArrayList allListeners = (ArrayList) ruleObj.get("all_listeners");
					ArrayList outPut  = (ArrayList) ruleObj.get("output");
					if (statement != null) {
						try {
							
							statement.addListener(new EsperSecurityListener(ruleObj, emitters,ruleConf));
						} catch (Exception e) {
							LOG.error(new StringBuilder().append("add esper listeners exception : ").append(ruleId).toString(), e);
							continue;
						}
					}
				}
				JSONObject succRule = new JSONObject();
				succRule.put("status", 1);
				succRule.put("ruleId", ruleId);
				retArray.add(succRule);
			}catch(EPStatementException  ex1){
				JSONObject failRule = new JSONObject();
				failRule.put("status", 3);
				failRule.put("ruleId", ruleId);
				failRule.put("context", ex1.getMessage());
				retArray.add(failRule);
			}
			catch (Exception e) {
				LOG.error("规则创建异常:", e);
				JSONObject failRule = new JSONObject();
				failRule.put("status", 3);
				failRule.put("ruleId", ruleId);
				failRule.put("context", e.getMessage());
				retArray.add(failRule);
			}
		
		}
		LOG.info("NewSecurityEventManager update rule succ");

		return retArray;
	}

	/**
	 * Only destroys the named statement; the engine and its event types stay registered for later
	 * rules.
	 */
	public JSONArray deleteRule(JSONArray config) {
		JSONArray retArray = new JSONArray();
		if (config == null || config.size() <= 0) {

			LOG.error("未获取reducer rule数据");
			return retArray;
		}

		for (Object obj : config) {
			if (obj == null) {
				continue;
			}
			DBObject ruleObj = (DBObject) obj;
			EPStatement statement = null;
			String serviceName = (String) ruleObj
					.get("esper_service_name");
			
	
			String ruleName = (String) ruleObj.get("rule_name");
			String ruleId = String.valueOf(ruleObj.get("_id"));
	
			try {
				synchronized(NewSecurityEventManager.class){
					EPServiceProvider existingProvider = EPServiceProviderManager.getExistingProvider(serviceName);
					// A missing engine is logged and still reported as status 1.
					if(existingProvider != null ){
						EPAdministrator admin = existingProvider.getEPAdministrator();
						EPStatement oldStmt = admin.getStatement(ruleName);
						if (oldStmt != null &&
							!oldStmt.isDestroyed()) {
							oldStmt.destroy();
						}
						LOG.info(new StringBuilder().append("delete rule succ:").append(serviceName).toString());
					}else{
						LOG.info("delete rule has not exist");
					}
				}
			
				JSONObject succRule = new JSONObject();
				succRule.put("status", 1);
				succRule.put("ruleId", ruleId);
				retArray.add(succRule);
			}catch(Exception e){
				// Any failure while destroying is reported as status 3 with the exception message.
				LOG.error(new StringBuilder().append("delete esper epstatement fail:").append(serviceName).toString(),e);
				JSONObject failRule = new JSONObject();
				failRule.put("status", 3);
				failRule.put("ruleId", ruleId);
				failRule.put("context", e.getMessage());
				retArray.add(failRule);
			}
			
			
		}
		return retArray;
	}
}
