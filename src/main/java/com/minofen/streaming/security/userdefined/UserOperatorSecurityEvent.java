/*
 * Sends each tuple into an Esper engine chosen by its log source and app name, and loads that
 * pair's rules the first time the pair is seen. setConfig(conf, schemas) loads the YAML rule
 * configuration, and initialize must run after it to build RedisService and SecurityEsperService
 * from that map. execute builds the key "source_appName", reuses a cached provider or asks
 * esperService.initRule to install rules, and blacklists keys that have none in Redis for 60
 * seconds. Providers are cached per instance in a concurrent map.
 */
package com.minofen.streaming.security.userdefined;

import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.event.TupleEvent;
import com.huawei.streaming.exception.StreamingException;
import com.huawei.streaming.exception.StreamingRuntimeException;
import com.huawei.streaming.operator.IEmitter;
import com.huawei.streaming.operator.IFunctionStreamOperator;
import com.huawei.streaming.redis.service.RedisService;
import com.huawei.streaming.streams.Schema;
import com.minofen.streaming.esper.service.SecurityEsperService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class UserOperatorSecurityEvent implements IFunctionStreamOperator{
	private static final long serialVersionUID = 679501402127335946L;

	private static final Logger LOG = LoggerFactory.getLogger(UserOperatorSecurityEvent.class);

	public static final Charset CHARSET = Charset.forName("UTF-8");
    
    //配置文件key
    private static final String CONF_FILE_NAME = "userop.filename";
    
    //规则分发所需的监听器
    private static final String CONF_RULE_LISTENERS = "rule.listeners";

    private String fileName;
    
    private Map ruleConf;

    /**
     * Static, so every instance of this class shares one value and the most recent setConfig call
     * decides it.
     */
    private static String listeners;

    private RedisService redisService;
    
  //esper服务
	private volatile SecurityEsperService esperService;
	/**
	 * Maps "source_appName" keys to engines. An entry is added only after initRule succeeds, and
	 * nothing in this class removes one.
	 */
	private ConcurrentMap<String, EPServiceProvider> providers =new ConcurrentHashMap<String, EPServiceProvider>();

    private Map<String,IEmitter> emitters=null;

    private StreamingConfig config;

    @Override
    public void setConfig(StreamingConfig conf) throws StreamingException{
    	
    }
    
    @Override
	public StreamingConfig getConfig(){
        return config;
    }

    public void setEmitter(Map<String, IEmitter> emitterMap){
        // A null or empty map is rejected at once with an unchecked exception.
        if(emitterMap==null || emitterMap.isEmpty()){
            LOG.error("can not found emitter.");
            throw new StreamingRuntimeException("can not found config value "+CONF_FILE_NAME+".");
        }else{
            emitters=emitterMap;
        }
    }

    @Override
	public void initialize() throws StreamingException{
		try {            
			redisService = new RedisService(ruleConf);
			esperService = new SecurityEsperService(ruleConf);
            LOG.info("this is my first bolt prepare!");
        }catch(Exception e){
        	LOG.error("error:{}",e);
        	throw new StreamingException("security event initialize error: " + e);
        }		                
    }
    
    @SuppressWarnings("unchecked")
	private void LoadConfig(InputStream stream){
    	Yaml yaml = new Yaml();
        try{
        	ruleConf = (Map)yaml.load(stream);
            if(ruleConf == null || ruleConf.isEmpty()){
                LOG.error("Failed to read config file");
            }
            
            LOG.info("ruleconf===============================" + ruleConf);
        }catch(Exception e){
            LOG.error("Failed to read config file",e);
        }
    }

	@Override
	public void execute(String streamName,TupleEvent event) throws StreamingException {
		try {
			// Fields are read by name. A missing or non-map "event_data" fails a cast or the
			// entrySet call, and the tuple is dropped by the catch below.
			Map dataevent=(Map)event.getValue("event_data");
			dataevent.entrySet();
			String source=(String) event.getValue("logsource");
			String appName=(String) event.getValue("appName");
			if(StringUtils.isNotBlank(source) && StringUtils.isNotBlank(appName)){
				// For example, source "nginx" and app "shop" give the key "nginx_shop" and the
				// blacklist entry "streamcql_black_nginx_shop".
				String key = source + "_" + appName;
				EPServiceProvider service = providers.get(key);
				if (service == null) {
					if (redisService.isExists("streamcql_black_" + key)) {
					    LOG.info("cooldown for some time :" + key);
					} else {
						// getDefaultProvider returns the same default-URI engine on every call, so
						// every key is cached against one shared engine.
						EPServiceProvider newService = EPServiceProviderManager.getDefaultProvider();
						boolean res = esperService.initRule(newService, source, appName, emitters);
						if (res) {
							// Cached before the first send, so later tuples for this key skip
							// initRule.
							providers.put(key, newService);
							newService.getEPRuntime().sendEvent(dataevent, key);
						} else {
							// no rule for this key: cool down for 60 seconds
							redisService.putStringValue("streamcql_black_" + key, "", 60);
						}
					}
				} else {
					service.getEPRuntime().sendEvent(dataevent, key);
				}
			}
		} catch (Exception e) {
			// Every failure is logged and swallowed, so execute never throws and the failing tuple
			// is lost.
			LOG.error("send data into esper error:", e);
		}				   
	}

	public void destroy() throws StreamingException {
        
    }
	
    private void validateFile(String fileName) throws StreamingException {
        // Throws when the path is missing or names something other than a regular file.
        File file = new File(fileName);
        if (!file.exists())
        {
            LOG.error("file in path is not exists.");
            throw new StreamingException("file in path is not exists.");
        }
        if (!file.isFile())
        {
            LOG.error("file in path is not a file type.");
            throw new StreamingException("file in path is not a file type.");
        }
    }
    
    /**
     * Requires userop.filename. The path is home + filename joined with no separator, e.g.
     * "/opt/conf/" + "userop.yaml". A missing, unreadable or empty file fails here.
     */
    public void setConfig(StreamingConfig conf, Map<String, Schema> schemas) throws StreamingException{    	
        if(!conf.containsKey(CONF_FILE_NAME)){
            LOG.error("can not found config value {}.",CONF_FILE_NAME);
            throw new StreamingException("can not found config value "+CONF_FILE_NAME+".");
        }
        
        String confPath="";
        if(conf.containsKey("streaming.config.path.home")){
        	confPath=conf.getStringValue("streaming.config.path.home");
        }
        
        fileName=confPath+conf.getStringValue(CONF_FILE_NAME);
        File f = new File(fileName);
        try(InputStream stream = new FileInputStream(f)){
            LoadConfig(stream);
        }catch(Exception e){
            LOG.error("ParserBolt prepare error,ex:{}", e);
        }
        if(ruleConf == null){
            throw new StreamingException("Failed to read config file " + fileName + ".");
        }
        
        // With no "rule.listeners" setting the value is "*". It is stored in ruleConf as
        // "esper.listeners" before initialize builds the services from it.
        if(conf.containsKey(CONF_RULE_LISTENERS)){
        	listeners=conf.getStringValue(CONF_RULE_LISTENERS);
		}else{
			listeners="*";
		}
        ruleConf.put("esper.listeners", listeners);
        
        this.config=conf;
    }
}
