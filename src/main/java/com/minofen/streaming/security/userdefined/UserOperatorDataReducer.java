/*
 * Routes each incoming tuple to an Esper engine named by the tuple's group key, and builds,
 * replaces or destroys those engines and their statements when rule events arrive. setConfig(conf,
 * schemas) must run first: it loads the YAML rule configuration that initialize hands to
 * RedisService. initialize records the thread id under which the first execute registers this
 * instance with RuleManager. A key with no engine triggers a rule load for that key, and a key
 * that still has no engine is blacklisted in Redis for 60 seconds. createMiddleRule,
 * updateReducerRule and deleteReducerRule share the Esper provider registry with execute and take
 * a class-wide lock, except for updateReducerRule.
 */
package com.minofen.streaming.security.userdefined;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.espertech.esper.client.EPAdministrator;
import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.client.EPStatement;
import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.event.TupleEvent;
import com.huawei.streaming.exception.StreamingException;
import com.huawei.streaming.exception.StreamingRuntimeException;
import com.huawei.streaming.mongodb.module.EsperEPLModule;
import com.huawei.streaming.operator.IEmitter;
import com.huawei.streaming.operator.IFunctionStreamOperator;
import com.huawei.streaming.redis.service.RedisService;
import com.huawei.streaming.streams.Schema;
import com.minofen.streaming.security.listener.AlarmListener;
import com.minofen.streaming.security.listener.BlackHttpSendListener;
import com.minofen.streaming.security.listener.FaultHttpSendListener;
import com.minofen.streaming.security.listener.OpenTSDBListener;
import com.minofen.streaming.security.listener.TitanEventSendListener;
import com.minofen.streaming.security.listener.rule.RuleEvent;
import com.minofen.streaming.security.listener.rule.RuleListener;
import com.minofen.streaming.security.listener.rule.RuleManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class UserOperatorDataReducer implements IFunctionStreamOperator,RuleListener{
	private static final long serialVersionUID = 679501402127335946L;

	private static final Logger LOG = LoggerFactory.getLogger(UserOperatorDataReducer.class);

	public static final Charset CHARSET = Charset.forName("UTF-8");
    
    //配置文件key
    private static final String CONF_FILE_NAME = "userop.filename";
    
    //规则分发所需的监听器
    private static final String CONF_RULE_LISTENERS = "rule.listeners";
    
    /**
     * Id of the thread that ran initialize; initRule registers this instance with RuleManager
     * under it, and execute passes it to initReducerRuleByTableName.
     */
    private long threadId;

    private String fileName;
    
    /**
     * Parsed YAML map from setConfig. It configures RedisService and RuleManager and supplies
     * "prefix_key" to alarm and blacklist listeners, and setConfig adds an "esper.listeners" entry
     * to it.
     */
    private Map ruleConf;

    /**
     * Static, so every instance of this class shares one value and the most recent setConfig call
     * decides it.
     */
    private static String listeners;

    private RedisService redisService;

    /**
     * Read outside and again inside the class lock in execute, so initRule runs at most once per
     * instance even when several threads reach the first tuple together.
     */
    private boolean isInit=false;

    /**
     * Handed unchanged to every listener that createMiddleRule and updateReducerRule attach.
     */
    private Map<String,IEmitter> emitters=null;

    private StreamingConfig config;
    
    private RuleManager ruleManager;

    public void setConfig(StreamingConfig conf) throws StreamingException{
    	
    }
    
    public StreamingConfig getConfig(){
        return config;
    }

    public void setEmitter(Map<String, IEmitter> emitterMap){
        // A null or empty map is rejected at once with an unchecked exception, before any tuple
        // can reach a listener that needs an emitter.
        if(emitterMap==null || emitterMap.isEmpty()){
            LOG.error("can not found emitter.");
            throw new StreamingRuntimeException("can not found config value "+CONF_FILE_NAME+".");
        }else{
            emitters=emitterMap;
        }
    }

    /**
     * Needs ruleConf, which setConfig(conf, schemas) loads. Failures are logged and thrown. The
     * thread id recorded here is the id this instance registers under with RuleManager.
     */
    public void initialize() throws StreamingException{
		try {            
			redisService = new RedisService(ruleConf);
            this.threadId =Thread.currentThread().getId();
            LOG.info("this is my first bolt prepare!");
        }catch(Exception e){
        	LOG.error("error:{}",e);
        	throw new StreamingException("reducer initialize error: " + e);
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

    /**
     * Has to run after initialize, because it uses the threadId that initialize records.
     */
    public void initRule(){    	
		this.ruleManager =RuleManager.getInstance(ruleConf);
		
		this.ruleManager.addReducerListener(threadId, this);
    }
	    

	@Override
	public void execute(String streamName,TupleEvent event) throws StreamingException {
		try {
			if(!this.isInit){
	    		// Registration runs once per instance, on the first tuple. The lock is class-wide,
	    		// so it also serializes with createMiddleRule and deleteReducerRule.
	    		synchronized (UserOperatorDataReducer.class) {
					if(!this.isInit){
						this.initRule();
						this.isInit=true;
					}
				}					
	    	}


			// Expects a group key string at index 0 and an event map at index 1. A tuple of
			// another shape fails a cast, is caught below and is dropped.
			String groupByKey=(String)event.getValue(0);
			Map dataevent=(Map)event.getValue(1);
			dataevent.entrySet();
			if(StringUtils.isNotBlank(groupByKey)){
				// getExistingProvider returns null rather than creating an engine, so a key
				// without rules never gets an empty engine here. The event goes out under the
				// event type named by the group key.
				EPServiceProvider service = EPServiceProviderManager.getExistingProvider(groupByKey);
				LOG.info("service:"+groupByKey);
				if (service != null) {
					service.getEPRuntime().sendEvent(dataevent, groupByKey);
				}else if (!redisService.isExists("black_" + groupByKey)) {
					// The rule load is expected to create the provider for this key, so the
					// registry is queried again to see whether it did.
					this.ruleManager.initReducerRuleByTableName(threadId, groupByKey);
					EPServiceProvider createdService = EPServiceProviderManager.getExistingProvider(groupByKey);
					if(createdService==null){
						// no rule for this key: cool down for 60 seconds
						redisService.putStringValue("black_" + groupByKey, "black_" + groupByKey, 60);
					}else{
						createdService.getEPRuntime().sendEvent(dataevent, groupByKey);
					}
				}
			}	    		    		
		} catch (Exception e) {
			// Every failure ends here, so execute never throws and the tuple that failed is lost.
			LOG.error("send data into esper error:", e);
		}				   
	}

	public void destroy() throws StreamingException {
        
    }
	
    /**
     * Throws when the path is missing or names something other than a regular file, such as a
     * directory.
     */
    private void validateFile(String fileName) throws StreamingException {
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
     * "/opt/conf/" + "userop.yaml", so the home value must end with a separator. A missing,
     * unreadable or empty file fails here.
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
        
        // With no "rule.listeners" setting the value is "*". It is copied into ruleConf so that
        // everything built from ruleConf sees it.
        if(conf.containsKey(CONF_RULE_LISTENERS)){
        	listeners=conf.getStringValue(CONF_RULE_LISTENERS);
		}else{
			listeners="*";
		}
        ruleConf.put("esper.listeners", listeners);
        
        this.config=conf;
    }

    /**
     * 处理规则事件
     *
     * @param re
     */
    @Override
    public JSONArray handleRuleEvent(RuleEvent re) {
        JSONObject obj = new JSONObject();
        // Nothing is added to this array, so every call returns an empty JSONArray whatever the
        // event type.
        JSONArray retArray = new JSONArray();
        String type = re.getType();

        @SuppressWarnings("unchecked")
		JSONArray data = re.getData();

        try {
        	// A null data array raises a NullPointerException here. The catch below logs it and no
        	// rule changes are made.
        	LOG.info("mapperRule update listener trigger,type:"+type+",data size:"+data.size());
        	// A null type, or a type other than init, update or delete, is ignored.
        	if (type == null) {
			}else if ("init".equals(type)) {
				this.createMiddleRule(data);
			}else if ("update".equals(type)) {
				this.updateReducerRule(data);
			}else if ("delete".equals(type)) {
				this.deleteReducerRule(data);
			}
        } catch (Exception e) {
            LOG.error("处理规则事件异常:", e);
        }

        return retArray;
    }
    
    @Override
    public void printRule(){
    }

    public void createMiddleRule(JSONArray config){
        // Each element must be an EsperEPLModule. A cast or creation failure is logged per element
        // and the loop goes on to the next one.
        for(Object obj:config){
            EsperEPLModule module =(EsperEPLModule)obj;
            EPStatement statement = null;
            try {
            	
                String serviceName = module.getReducerServiceName();
                Map<String, Object> columnMap = module.getColumnMap();
                String ruleId = module.get_id().toString();         

            	synchronized (UserOperatorDataReducer.class) {
            		
            		// getProvider returns the engine already registered under this name or creates
            		// a new one, so repeated init events reuse one engine for each service name.
            		EPServiceProvider serviceProvider = EPServiceProviderManager.getProvider(serviceName);
					EPAdministrator admin = serviceProvider.getEPAdministrator();
                    // The map event type is named by the group key, which execute sends
                    // under, and is registered before the EPL, because the statement refers to it.
                    admin.getConfiguration().addEventType(serviceName, columnMap);
                    
					Map<String, Object> stmts = module.getStmts();
					String epl=(String) stmts.get("epl");
				    
					String tags=(String) stmts.get("tags");
					
					// The statement is named "reducer_<ruleId>". updateReducerRule looks it up by
					// this name to replace it.
					statement = admin.createEPL(epl,"reducer_"+ruleId);

					if(statement!=null){
						try{
							// Each listener name found in the module adds one listener. For
							// example, a module listing "alarm" and "opentsdb" gets an
							// AlarmListener and an OpenTSDBListener. If prefix_key is absent,
							// String.valueOf yields the text "null". An exception stops the
							// remaining listeners for this statement from being attached.
							if(module.getListeners().contains("alarm")){
								final String prefixKey = String.valueOf(this.ruleConf.get("prefix_key"));
								statement.addListener(new AlarmListener(module, prefixKey, this.emitters,this.ruleConf,"1"));
								LOG.info("add esper alarm listener success : " + module.getId());
							}
							if(module.getListeners().contains("blacklist")){
								final String prefixKey = String.valueOf(this.ruleConf.get("prefix_key"));
								statement.addListener(new BlackHttpSendListener(module, prefixKey, this.emitters,"1"));
								LOG.info("add esper blacklist listener success : " + module.getId());
							}
							if(module.getListeners().contains("security")){
								statement.addListener(new TitanEventSendListener(module,this.emitters));
								LOG.info("add esper titanEvent listener success : " + module.getId());
							}
							if(module.getListeners().contains("opentsdb")){
								statement.addListener(new OpenTSDBListener(module,this.emitters));
								LOG.info("add esper opentsdb listener success : " + module.getId());
							}
							if(module.getListeners().contains("fault")){
								statement.addListener(new FaultHttpSendListener(module, this.emitters,"1"));
								LOG.info("add esper fault listener success : " + module.getId());
							}
						}catch(Exception e){
							LOG.error("add esper listeners exception : " + module.getId(),e);
						}	
					}	
				}
            } catch (Exception e) {
                LOG.error("规则创建异常:", e);
            }
			
		}
    }

    /**
     * A new service name gets a fresh engine and event type. An existing one has its old
     * "reducer_<ruleId>" statement destroyed and its event type updated or added. The EPL is then
     * created again under the same name. A null or empty array is logged and nothing changes.
     */
    public void updateReducerRule(JSONArray config){
    	if(config==null || config.size()<=0){
    		LOG.error("未获取reducer rule数据");
    		return;
    	}
		// Assigned in both branches for every module, so no module reuses the previous module's
		// engine.
		EPServiceProvider serviceProvider = null;
        for(Object obj:config){
        	if(obj==null){
        		continue;
        	}
            EsperEPLModule module =(EsperEPLModule)obj;
            EPStatement statement = null;
			try {
				String serviceName = module.getReducerServiceName();
				Map<String, Object> columnMap = module.getColumnMap();
				String ruleId = module.get_id().toString();			
				Map<String, Object> stmts = module.getStmts();
				
				EPServiceProvider existingProvider = EPServiceProviderManager.getExistingProvider(serviceName);
				if(existingProvider==null){
					serviceProvider =EPServiceProviderManager.getProvider(serviceName);
					EPAdministrator admin = serviceProvider.getEPAdministrator();
					admin.getConfiguration().addEventType(serviceName,columnMap);
				}else{
					serviceProvider=existingProvider;
					EPAdministrator admin=serviceProvider.getEPAdministrator();
					
					// The old statement is destroyed first so that the replacement can be created
					// under the same "reducer_<ruleId>" name.
					EPStatement stmt=admin.getStatement("reducer_"+ruleId);
					if(stmt!=null){
						if(!stmt.isDestroyed()){
							stmt.destroy();
						}
					}					
					
					boolean isExists=admin.getConfiguration().isEventTypeExists(serviceName);
					
					// updateMapEventType keeps the existing type name, so a later EPL written
					// against the group key still resolves.
					if(isExists){
						//更新esper存储的规则数据结构
						admin.getConfiguration().updateMapEventType(serviceName, columnMap);
					}else{
						admin.getConfiguration().addEventType(serviceName,columnMap);
					}
					
				}
				
				EPAdministrator admin = serviceProvider.getEPAdministrator();
				
				String reducerName = module.getReducerName();    					    				
				String epl=(String) stmts.get("epl");								
				String tags=(String) stmts.get("tags");
				
				statement = admin.createEPL(epl,"reducer_"+ruleId);
								
				if(statement!=null){
					try{
						if(module.getListeners().contains("alarm")){
							final String prefixKey = String.valueOf(this.ruleConf.get("prefix_key"));
							statement.addListener(new AlarmListener(module, prefixKey, this.emitters,this.ruleConf,"1"));
							LOG.info("add esper alarm listener success : " + module.getId());
						}
						if(module.getListeners().contains("blacklist")){
							final String prefixKey = String.valueOf(this.ruleConf.get("prefix_key"));
							statement.addListener(new BlackHttpSendListener(module, prefixKey, this.emitters,"1"));
							LOG.info("add esper blacklist listener success : " + module.getId());
						}
						if(module.getListeners().contains("security")){
							statement.addListener(new TitanEventSendListener(module,this.emitters));
							LOG.info("add esper titanEvent listener success : " + module.getId());
						}
						if(module.getListeners().contains("opentsdb")){
							statement.addListener(new OpenTSDBListener(module,this.emitters));
							LOG.info("add esper opentsdb listener success : " + module.getId());
						}
						if(module.getListeners().contains("fault")){
							statement.addListener(new FaultHttpSendListener(module, this.emitters,"1"));
							LOG.info("add esper fault listener success : " + module.getId());
						}
					}catch(Exception e){
						LOG.error("add esper listeners exception : " + module.getId(),e);
						// Skips the success log for a module whose listeners failed, although the
						// new statement stays in place.
						continue;
					}	
				}
				LOG.error("create reducer rule success : " + statement.getText()+ "###" + "servicename:"+ module.getReducerServiceName());
			} catch (Exception e) {
				LOG.error("create esper epstatement fail:" + module.getReducerServiceName(),e);
			}
		}
    }

    /**
     * Deletion works by service name: the whole engine for that name is destroyed, which takes
     * every statement and event type in it, not only the module's rule. A null or empty array is
     * logged and ignored.
     */
    public void deleteReducerRule(JSONArray config){
    	if(config==null || config.size()<=0){
    		LOG.error("未获取reducer rule数据");
    		return;
    	}
		
        for(Object obj:config){
        	if(obj==null){
        		continue;
        	}
            EsperEPLModule module =(EsperEPLModule)obj;
            
            try {
    			String tableName = module.getReducerServiceName();
    			String id = module.get_id().toString();
    	    	
    			synchronized (UserOperatorDataReducer.class) {
    				EPServiceProvider existingProvider = EPServiceProviderManager.getExistingProvider(tableName);
    				// The isDestroyed check makes a second delete of the same service name log
    				// "not exist" instead of destroying the engine again.
    				if (existingProvider == null || existingProvider.isDestroyed()) {
    					LOG.info("delete reducer rule not exist:" + "###" + "servicename:" + module.getReducerServiceName());
    				} else {
    					existingProvider.destroy();
    					LOG.info("delete reducer rule success : " + "###" + "servicename:" + module.getReducerServiceName());
    				}
    			}
            } catch (Exception e) {
                LOG.error("delete esper epstatement fail:" + module.getReducerServiceName(),e);
            }
		}
    }

}
