/*
 * Loads the analysis rules stored for a source and app name and compiles each into an Esper
 * statement. It then attaches the output listeners that the rule asks for and the configuration
 * allows, and records the rule as synced in its store. The constructor initialises both DAOs from
 * the same conf map, so this happens before initRule runs. initRule keeps the administrator and
 * each live statement, keyed by rule id, in public fields. Only rules that were compiled and got
 * their listeners are marked sync; the rest keep their old status.
 */
package com.minofen.streaming.esper.service;

import com.espertech.esper.client.EPAdministrator;
import com.espertech.esper.client.EPServiceProvider;
import com.espertech.esper.client.EPStatement;
import com.huawei.streaming.mongodb.dao.EsperEPLModuleDAO;
import com.huawei.streaming.mongodb.dao.EsperEventModuleDAO;
import com.huawei.streaming.mongodb.module.EsperEPLModule;
import com.huawei.streaming.mongodb.module.EsperEventModule;
import com.huawei.streaming.operator.IEmitter;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.minofen.streaming.config.SecurityConfig;
import com.minofen.streaming.security.listener.AlarmListener;
import com.minofen.streaming.security.listener.BlackHttpSendListener;
import com.minofen.streaming.security.listener.FaultHttpSendListener;
import com.minofen.streaming.security.listener.OpenTSDBListener;
import com.minofen.streaming.security.listener.TitanEventSendListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * esper rule loader service.
 * <p/>
 * use for esper rule management.
 */
public class SecurityEsperService {
    public static final Logger log = LoggerFactory.getLogger(SecurityEsperService.class);

    private EsperEPLModuleDAO esperEPLModuleDAO = new EsperEPLModuleDAO();

    private EsperEventModuleDAO esperEventModuleDAO = new EsperEventModuleDAO();

    /**
     * Configuration map: initRule reads esper.listeners and prefix_key from it and passes it on to
     * each AlarmListener.
     */
    private Map conf;

    /**
     * Compiled statements keyed by the rule id as a string; a rule id seen again replaces the
     * earlier entry in this map.
     */
    public volatile Map<String, EPStatement> epStatements = new ConcurrentHashMap<String, EPStatement>(
            new HashMap<String, EPStatement>());
    /**
     * Set from the service provider on each initRule call that finds rules, so it refers to the
     * provider passed most recently.
     */
    public volatile EPAdministrator admin;

    public SecurityEsperService(Map conf) {
        this.conf = conf;
        esperEPLModuleDAO.init(conf);
        esperEventModuleDAO.init(conf);
    }


    /**
     * Returns false only when no rules are found for source and appName. Rules that fail to
     * compile or to get listeners are logged and skipped, and the result stays true.
     */
    public boolean initRule(EPServiceProvider newService, String source, String appName,
                            Map<String, IEmitter> emitters) {

        boolean res = true;

        // Listener names the configuration allows. A value containing * lets every listener that a
        // rule names through.
        String listeners = (String) conf.get("esper.listeners");
        log.info("init epl Rule, about source:{}, appName:{}", source, appName);
        List<EsperEPLModule> eplList = esperEPLModuleDAO.find(source, appName);

        if (eplList == null || eplList.size() <= 0) {
            res = false;
            log.error("根据source,appName未获取分析规则:" + source + "_" + appName);
            return res;
        } else {
            admin = newService.getEPAdministrator();
            for (EsperEPLModule module : eplList) {
                if (module != null) {
                    EPStatement statement = null;
                    // An epl rule first registers its event type under its name so the EPL can
                    // refer to it. Pattern rules register no type here, and any other eplType
                    // leaves statement null.
                    if (StringUtils.equals(module.getEplType(), "epl")) {
                        try {
                            EsperEventModule eventModule = esperEventModuleDAO
                                    .findById(module.getEventId());
                            admin.getConfiguration().addEventType(
                                    eventModule.getEventName(), eventModule.getEvent());
                            statement = admin.createEPL(module.getEplExp());

                            log.error("create rule success : " + statement.getText() + "###eventName:"
                                    + eventModule.getEventName());
                        } catch (Exception e) {
                            log.error("create esper epstatement fail:" + module.getId(), e);
                            // continue skips the listener step, the map entry and the sync status
                            // update for this rule.
                            continue;
                        }
                    } else if (StringUtils.equals(module.getEplType(), "pattern")) {
                        try {
                            statement = admin.createPattern(module.getEplExp());
                        } catch (Exception e) {
                            log.error("create esper epstatement fail:" + module.getId(), e);
                            continue;
                        }
                    }

                    // Reached for an eplType that is neither epl nor pattern.
                    if (statement == null) {
                        log.error("create statement error!");
                        continue;
                    }

                    try {
                        // These are substring tests. With * present, the rule's own listener names
                        // decide alone; otherwise a listener is added only if both the rule and
                        // the configuration name it. Example: config alarm,fault and rule
                        // alarm,opentsdb attach only an AlarmListener.
                        if (listeners.contains("*")) {
                            if (module.getListeners().contains(SecurityConfig.ALARM)) {
                                // String.valueOf turns a missing prefix_key into the text null
                                // rather than failing.
                                String prefixKey = String.valueOf(conf.get(SecurityConfig.PREFIX_KEY));
                                statement.addListener(new AlarmListener(module, prefixKey, emitters, conf, "0"));
                                log.info("add esper alarm listener success : " + module.getId());
                            }
                            if (module.getListeners().contains(SecurityConfig.BLACKLIST)) {
                                String prefixKey = String.valueOf(conf.get(SecurityConfig.PREFIX_KEY));
                                statement.addListener(new BlackHttpSendListener(module, prefixKey, emitters, "0"));
                                log.info("add esper blacklist listener success : " + module.getId());
                            }
                            if (module.getListeners().contains(SecurityConfig.SECURITY)) {
                                statement.addListener(new TitanEventSendListener(module, emitters));
                                log.info("add esper titanEvent listener success : " + module.getId());
                            }
                            if (module.getListeners().contains(SecurityConfig.OPENTSDB)) {
                                statement.addListener(new OpenTSDBListener(module, emitters));
                                log.info("add esper opentsdb listener success : " + module.getId());
                            }
                            if (module.getListeners().contains(SecurityConfig.FAULT)) {
                                statement.addListener(new FaultHttpSendListener(module, emitters, "0"));
                                log.info("add esper fault listener success : " + module.getId());
                            }
                        } else {
                            if (module.getListeners().contains(SecurityConfig.ALARM) && listeners.contains(SecurityConfig.ALARM)) {
                                String prefixKey = String.valueOf(conf.get(SecurityConfig.PREFIX_KEY));
                                statement.addListener(new AlarmListener(module, prefixKey, emitters, conf, "0"));
                                log.info("add esper alarm listener success : " + module.getId());
                            }
                            if (module.getListeners().contains(SecurityConfig.BLACKLIST) && listeners.contains(SecurityConfig.BLACKLIST)) {
                                String prefixKey = String.valueOf(conf.get(SecurityConfig.PREFIX_KEY));
                                statement.addListener(new BlackHttpSendListener(module, prefixKey, emitters, "0"));
                                log.info("add esper blacklist listener success : " + module.getId());
                            }
                            if (module.getListeners().contains(SecurityConfig.SECURITY) && listeners.contains(SecurityConfig.SECURITY)) {
                                statement.addListener(new TitanEventSendListener(module, emitters));
                                log.info("add esper titanEvent listener success : " + module.getId());
                            }
                            if (module.getListeners().contains(SecurityConfig.OPENTSDB) && listeners.contains(SecurityConfig.OPENTSDB)) {
                                statement.addListener(new OpenTSDBListener(module, emitters));
                                log.info("add esper opentsdb listener success : " + module.getId());
                            }
                            if (module.getListeners().contains(SecurityConfig.FAULT) && listeners.contains(SecurityConfig.FAULT)) {
                                statement.addListener(new FaultHttpSendListener(module, emitters, "0"));
                                log.info("add esper fault listener success : " + module.getId());
                            }
                        }
                    } catch (Exception e) {
                        // A failure here leaves the statement compiled, possibly with some
                        // listeners already attached, but it is neither stored in epStatements nor
                        // marked sync.
                        log.error("add esper listeners exception : " + module.getId(), e);
                        continue;
                    }

                    // Stored only after every requested listener has been attached.
                    epStatements.put(String.valueOf(module.getId()), statement);
                }
                // Marks the rule sync by matching its id; reached only when no continue above
                // fired.
                DBObject conditionObj = new BasicDBObject();
                conditionObj.put("id", module.getId());
                DBObject resObj = new BasicDBObject();
                resObj.put("status", "sync");
                updateRuleStatus(conditionObj, resObj);
            }
        }
        return res;
    }

    /**
     * Applies resObj to every record matching conditionObj through the EPL DAO; initRule passes an
     * id match and status sync.
     */
    public void updateRuleStatus(DBObject conditionObj, DBObject resObj) {
        esperEPLModuleDAO.updateMulti(conditionObj, resObj);
    }

}
