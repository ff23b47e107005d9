/*
 * Filters incoming log tuples against rules held in memory and emits each match with a grouping
 * key. The two-argument setConfig must run first: it loads a YAML map from the configured file.
 * initialize then hands that map to FilterRuleManager, with this object registered as listener,
 * and to a MongoDB connection used to build eventGroup. Rule events arriving at handleRuleEvent
 * fill eventMap, bucketed by data type and source. execute reads the bucket for each tuple's type
 * and source, tests the JSON message against each rule's or/and conditions through checkConnOr,
 * checkConnAnd and judge, fills defaults with dataMakeup and sends the result to every emitter
 * given to setEmitter.
 */
package com.minofen.streaming.security.userdefined;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.event.TupleEvent;
import com.huawei.streaming.exception.StreamingException;
import com.huawei.streaming.exception.StreamingRuntimeException;
import com.huawei.streaming.mongodb.MongoDBConnection;
import com.huawei.streaming.operator.IEmitter;
import com.huawei.streaming.operator.IFunctionStreamOperator;
import com.huawei.streaming.streams.Schema;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.minofen.streaming.security.listener.rule.FilterRuleManager;
import com.minofen.streaming.security.listener.rule.RuleEvent;
import com.minofen.streaming.security.listener.rule.RuleListener;
import com.minofen.streaming.utils.SecurityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class NewSecurityEventFilter implements IFunctionStreamOperator, RuleListener {
    private static final long serialVersionUID = 679501402127335946L;
    private static final Logger LOG = LoggerFactory.getLogger(NewSecurityEventFilter.class);

    public static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Config key whose value, after the optional home path prefix, names the YAML rule file.
     */
    private static final String CONF_FILE_NAME = "userop.filename";

    private String fileName;
    /**
     * YAML top-level map loaded by the two-argument setConfig; it is null until then, and
     * initialize passes it to FilterRuleManager and the MongoDB connection.
     */
    private Map ruleConf;

    private Map<String, IEmitter> emitters = null;

    private StreamingConfig config;

    /**
     * Rule documents keyed first by data type and source joined with an underscore (for example
     * "log_fw"), then by rule _id; filled only by handleRuleEvent and read by execute.
     */
    private HashMap<String, HashMap<Integer, Map>> eventMap;

    /**
     * Data source id mapped to comma-separated group keys such as "event_group_1,event_group_2",
     * built once by initEventGroup in insertion order.
     */
    private Map<Integer, String> eventGroup = new LinkedHashMap<>();


    /**
     * Does nothing; configuration is read by the two-argument overload, so config stays null if
     * only this one is called.
     */
    @Override
    public void setConfig(StreamingConfig conf) throws StreamingException {
    }

    @Override
    public StreamingConfig getConfig() {
        // Null until the two-argument setConfig has loaded the rule file.
        return config;
    }

    @Override
    public void setEmitter(Map<String, IEmitter> emitterMap) {
        // A null or empty map is rejected at once, since execute sends every match to each emitter
        // held here.
        if((emitterMap == null) || (emitterMap.isEmpty())) {
            LOG.error("can not found emitter.");
            throw new StreamingRuntimeException("can not found config value " + CONF_FILE_NAME + ".");
        } else {
            emitters = emitterMap;
        }
    }

    @Override
    public void initialize() throws StreamingException {
        try {
            // Created before the listener is registered, so rule events delivered to
            // handleRuleEvent after registration find a map to fill.
            eventMap = new HashMap<>();

            FilterRuleManager filterManager = FilterRuleManager.getInstance(ruleConf);
            filterManager.addRuleListener(this);
            initEventGroup(ruleConf);
            LOG.info("this is my first bolt prepare!");
        }catch(Exception e){
            LOG.error("error:{}", e);
            // Any failure, including MongoDB errors from initEventGroup, is rethrown as a checked
            // StreamingException carrying the cause text.
            throw new StreamingException("filter initialize error: " + e);
        }
    }

    /**
     * A null or empty YAML document is logged but still stored in ruleConf; setConfig fails on a
     * null one.
     */
    private void LoadConfig(InputStream stream) {
        Yaml yaml = new Yaml();
        try {
            // The YAML root must be a map; another root type throws ClassCastException, which is
            // logged below and leaves ruleConf unchanged.
            ruleConf = (Map) yaml.load(stream);
            if (ruleConf == null || ruleConf.isEmpty()) {
                LOG.error("Failed to read config file");
            }
        } catch (Exception e) {
            LOG.error("Failed to read config file", e);
        }
    }

    @Override
    public void execute(String streamName, TupleEvent event) throws StreamingException {
        try {
            // Tuple fields are positional: 0 is the data type, 1 the source, 2 the JSON log
            // message.
            String dataType = (String)event.getValue(0);
            String dataFrom = (String)event.getValue(1);
            String logMsg = (String)event.getValue(2);
            JSONObject dataJson = JSONObject.parseObject(logMsg);
            // For type "log" and source "fw" the bucket key is "log_fw"; a tuple with no bucket
            // emits nothing.
            HashMap<Integer, Map> dataMap = eventMap.get(dataType + "_" + dataFrom);
            if(dataMap != null)
            {
                for (Map map : dataMap.values()) {
                    int eventId = (Integer)map.get("_id");
                    String eventName = (String)map.get("name");
                    //根据规则检查格式是否匹配
                    BasicDBObject filterObj = (BasicDBObject)map.get("data_filters");
                    // A missing con_or or con_and counts as an empty list.
                    BasicDBList connOrList = (BasicDBList)filterObj.get("con_or");
                    BasicDBList connAndList = (BasicDBList)filterObj.get("con_and");
                    connOrList = connOrList == null ? new BasicDBList() : connOrList;
                    connAndList = connAndList == null ? new BasicDBList() : connAndList;
                    String conns = filterObj.getString("connection");
                    boolean ret = true;
                    // With no connection value ret stays true, so the rule passes whatever the
                    // lists hold. "or" in any case joins the two list results with ||, and any
                    // other value joins them with &&. When only one list is present its own result
                    // decides, and with both lists empty the rule passes.
                    if(conns != null && conns.length() > 0)
                    {
                        if(conns.equalsIgnoreCase("or")){
                            if(connOrList.isEmpty() && connAndList.isEmpty()){
                                ret = true;
                            } else if (!connOrList.isEmpty() && !connAndList.isEmpty()) {
                                ret = checkConnOr(connOrList, dataJson) || checkConnAnd(connAndList, dataJson);
                            } else if (connOrList.isEmpty() && !connAndList.isEmpty()) {
                               ret = checkConnAnd(connAndList, dataJson);
                            } else if (!connOrList.isEmpty() && connAndList.isEmpty()) {
                                ret = checkConnOr(connOrList, dataJson);
                            }
                        } else {
                            if(connOrList.isEmpty() && connAndList.isEmpty()){
                                ret = true;
                            } else if (!connOrList.isEmpty() && !connAndList.isEmpty()) {
                                ret = checkConnOr(connOrList, dataJson) && checkConnAnd(connAndList, dataJson);

                            } else if (connOrList.isEmpty() && !connAndList.isEmpty()) {
                                ret = checkConnAnd(connAndList, dataJson);
                            } else if (!connOrList.isEmpty() && connAndList.isEmpty()) {
                                ret = checkConnOr(connOrList, dataJson);
                            }
                        }
                    }

                    // Logged for every rule checked, matched or not.
                    LOG.warn("groupByKey==================================" + dataType + "#" + dataFrom + "#"+ eventId);
                    if(ret)
                    {
                        Object[] result = new Object[3];
                        //返回一个groupByKey值
                        ArrayList fieldArray = (ArrayList)map.get("data_fields");
                        // Defaults go into a copy, so later rules checked for the same tuple see
                        // the tuple's own fields only.
                        JSONObject ruleJson = (JSONObject) dataJson.clone();
                        dataMakeup(fieldArray, ruleJson);
                        // For type "log", source "fw" and rule 12 the key is "log#fw#12"; it uses
                        // # where the eventMap key uses an underscore.
                        String groupByKey = dataType+"#"+dataFrom+"#"+eventId;
                        result[0] = groupByKey;
                        result[1] = eventName;
                        result[2] = JSONObject.toJavaObject(ruleJson, Map.class);
                        // The same array object is emitted to each emitter.
                        for(IEmitter emitter : emitters.values()){
                            emitter.emit(result);
                        }
                    }
                }
            }
        } catch(Exception e) {
            // An exception from any rule is only logged and ends the loop, so later rules in the
            // bucket are not tried for this tuple.
            LOG.error("send data into esper error:", e);
        }
    }

    /**
     * True if the list is null or empty, or if any condition whose field is present and non-blank
     * in the message passes judge. Missing or blank fields are skipped rather than failing: with
     * conditions on port and host and a message holding only port "80", the result is judge on
     * port alone, and with neither field present it is false.
     */
    public boolean checkConnOr(BasicDBList connOr, JSONObject dataJson){
        boolean ret = false;
        if(connOr == null || connOr.size() == 0)
            return true;

        for(Object obj : connOr){
            BasicDBObject filterObj = (BasicDBObject)obj;
            String dataField = filterObj.getString("data_field");
            String operator = filterObj.getString("symbol");
            String value = filterObj.getString("value");

            String dataFieldValue = dataJson.getString(dataField);
            if(StringUtils.isBlank(dataFieldValue))
                continue;

            if(judge(dataFieldValue, operator, value)){
                ret = true;
                break;
            }
        }
        return ret;
    }
    /**
     * True if the list is null or empty; otherwise every condition must name a field that is
     * present and non-blank in the message and pass judge, and the loop stops at the first miss.
     */
    public boolean checkConnAnd(BasicDBList connAnd, JSONObject dataJson){
        boolean ret = true;
        if(connAnd == null || connAnd.size() == 0)
            return true;

        for(Object obj : connAnd){
            BasicDBObject filterObj = (BasicDBObject)obj;
            String dataField = filterObj.getString("data_field");
            String operator = filterObj.getString("symbol");
            String value = filterObj.getString("value");

            String dataFieldValue = dataJson.getString(dataField);
            if(StringUtils.isBlank(dataFieldValue)) {
                ret = false;
                break;
            }

            if(!judge(dataFieldValue, operator, value)){
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Compares the message value on the left with the rule value on the right. == and != are exact
     * string tests, and like and not like are substring tests, all case-sensitive; unknown
     * operators yield false.
     */
    public boolean judge(String left, String operator, String right){
        if (operator.equals("==")) {
            return left.equals(right);
        } else if (operator.equals("!=")) {
            return !left.equals(right);
        } else if (operator.equals("like")) {
            return left.contains(right);
        } else if (operator.equals("not like")) {
            return !left.contains(right);
        } else if (operator.equals(">") || operator.equals(">=")
                || operator.equals("<") || operator.equals("<=")) {
            BigDecimal leftNumber;
            try {
                // Only the left side is parsed here; a blank or non-numeric value fails the
                // comparison instead of reaching the formula.
                leftNumber = new BigDecimal(left.trim());
            } catch (NumberFormatException e) {
                LOG.warn("value is not a number for operator {}: {}", operator, left);
                return false;
            }
            // toPlainString keeps exponent notation out of the formula: a left value "1E+3" with
            // ">=" and right "500" becomes "1000>=500". The right side is inserted as written, and
            // SecurityUtils evaluates the whole string.
            String compareFormula = String.format("%s%s%s", leftNumber.toPlainString(), operator, right);
            return SecurityUtils.getFormulaBooleanValue(compareFormula);
        } else {
            LOG.error("operator not support: {}", operator);
            return false;
        }
    }

    /**
     * Fills defaults for fields that are not required and are absent from the message, converting
     * each default by field_type: a field port of type int with default "80" becomes Integer 80.
     * Unknown types add nothing, and a default that cannot be parsed throws NumberFormatException,
     * which execute catches.
     */
    public void dataMakeup(ArrayList fieldArray, JSONObject dataJson) {
        for(Object obj : fieldArray){
            BasicDBObject fieldObj = (BasicDBObject)obj;
            boolean required = fieldObj.getBoolean("required");
            if(required)
                continue;

            String name = fieldObj.getString("name");
            Object dataValue = dataJson.get(name);
            // A key present with a JSON null also gets the default, since get returns null for
            // both.
            if(dataValue == null) {
                String defaultValue = fieldObj.getString("default");
                String fieldType = fieldObj.getString("field_type");

                if ("string".equals(fieldType)) {
                    dataJson.put(name, defaultValue);
                } else if ("int".equals(fieldType)) {
                    dataJson.put(name, Integer.parseInt(defaultValue));
                } else if ("long".equals(fieldType)) {
                    dataJson.put(name, Long.parseLong(defaultValue));
                } else if ("double".equals(fieldType)) {
                    dataJson.put(name, Double.parseDouble(defaultValue));
                } else if ("bigdecimal".equals(fieldType)) {
                    dataJson.put(name, new BigDecimal(defaultValue));
                }
            }
        }
    }

    @Override
    public void destroy() throws StreamingException {
    }

    @Override
    public void setConfig(StreamingConfig conf, Map<String, Schema> schemas) throws StreamingException {
        // The file name key is mandatory; the home path is optional.
        if(!conf.containsKey(CONF_FILE_NAME)) {
            LOG.error("can not found config value {}.", CONF_FILE_NAME);
            throw new StreamingException("can not found config value " + CONF_FILE_NAME + ".");
        }
        String confPath = "";
        if (conf.containsKey("streaming.config.path.home")) {
            confPath = conf.getStringValue("streaming.config.path.home");
        }
        // The two values are joined with no separator, so "/opt/conf/" and "rules.yaml" give
        // "/opt/conf/rules.yaml"; a home value naming a directory needs its trailing slash.
        fileName = confPath + conf.getStringValue(CONF_FILE_NAME);
        File f = new File(fileName);
        // A missing, unreadable or empty file leaves ruleConf null and fails here.
        try (InputStream stream = new FileInputStream(f)) {
            LoadConfig(stream);
        } catch (Exception e) {
            LOG.error("MapperBolt prepare error,ex:{}", e);
        }
        if (ruleConf == null) {
            throw new StreamingException("Failed to read config file " + fileName + ".");
        }
        // config is set only after the rules loaded, so getConfig stays null when loading fails.
        this.config = conf;
    }

    @Override
    public JSONArray handleRuleEvent(RuleEvent re) {
        JSONArray retArray = new JSONArray();
        String type = re.getType();
        try {
            if ("init".equals(type) || "update".equals(type)) {
                JSONArray filterArray = re.getData();
                for (Object obj : filterArray) {
                    DBObject filterObj = (DBObject) obj;
                    Map filterMap = filterObj.toMap();
                    String dataType = String.valueOf(filterMap.get("data_type"));
                    String dataFrom = String.valueOf(filterMap.get("data_from"));
                    int eventId = (Integer) filterMap.get("_id");
                    // An update may move the rule to another type or source: the old copy goes.
                    for (HashMap<Integer, Map> rules : eventMap.values()) {
                        rules.remove(eventId);
                    }
                    HashMap<Integer, Map> dataMap = eventMap.get(dataType + "_" + dataFrom);
                    if (dataMap != null) {
                        dataMap.put(eventId, filterMap);
                        eventMap.put(dataType + "_" + dataFrom, dataMap);
                    } else {
                        HashMap<Integer, Map> newMap = new HashMap<Integer, Map>();
                        newMap.put(eventId, filterMap);
                        eventMap.put(dataType + "_" + dataFrom, newMap);
                    }
                }

            } else if ("delete".equals(type)) {
                JSONArray filterJarr = re.getData();
                for (Object obj : filterJarr) {
                    DBObject filterObj = (DBObject) obj;
                    Map filterMap = filterObj.toMap();
                    String dataType = String.valueOf(filterMap.get("data_type"));
                    String dataFrom = String.valueOf(filterMap.get("data_from"));
                    int eventId = (Integer) filterMap.get("_id");
                    // Delete looks only in the bucket named by the record, unlike update, which
                    // clears the id from every bucket.
                    HashMap<Integer, Map> dataMap = eventMap.get(dataType + "_" + dataFrom);
                    if (dataMap != null && dataMap.containsKey(eventId) ) {
                        dataMap.remove(eventId);
                    }
                }

            }

        } catch (Exception e) {
            // A failing record is logged and stops the batch; records handled before it stay
            // applied.
            LOG.error("处理规则事件异常:", e);
        }
        return retArray;

    }

    @Override
    public void printRule() {

    }

    /**
     * Gives each active data source (status 0, 1 or 2) a key event_group_1, event_group_2 and so
     * on in cursor order. Then, for each source in that order, it takes the active rules whose
     * data_sources list contains it and appends its key to every source id in those lists.
     * Example: sources 5, 7, 9 and rules [5,7] and [7,9] give 5 as event_group_1, 7 as
     * event_group_1,event_group_2 and 9 as event_group_2; 9 finds no list left, so it adds
     * nothing.
     */
    private void initEventGroup(Map confs){
        String key_prefix = "event_group_";
        MongoDBConnection mongoDBConnection = new MongoDBConnection();
        mongoDBConnection.init(confs);
        DBCollection dataSource = mongoDBConnection.getDBCollection("data_source");
        BasicDBObject queryObj = new BasicDBObject();
        BasicDBList values = new BasicDBList();
        // An $or of three equality tests matches status 0, 1 or 2.
        values.add(new BasicDBObject("status", new BasicDBObject("$eq", 0)));
        values.add(new BasicDBObject("status", new BasicDBObject("$eq", 1)));
        values.add(new BasicDBObject("status", new BasicDBObject("$eq", 2)));
        queryObj.put("$or", values);

        DBCursor dbCursor = dataSource.find(queryObj);
        Map<Integer, String> events = new LinkedHashMap<>();
        int i = 0;
        while (dbCursor.hasNext()){
            i = i + 1;
            String groupKey = key_prefix + i;
            DBObject item = dbCursor.next();
            Integer id = (Integer)item.get("_id");
            events.put(id, groupKey);
        }
        dbCursor.close();
        System.out.println(events.toString());

        DBCollection monitorRule = mongoDBConnection.getDBCollection("monitor_rule_pro");
        queryObj = new BasicDBObject();
        BasicDBObject queryCondition = new BasicDBObject();
        values = new BasicDBList();
        // Same status filter as the data source query, applied to rules.
        values.add(new BasicDBObject("status", new BasicDBObject("$eq", 0)));
        values.add(new BasicDBObject("status", new BasicDBObject("$eq", 1)));
        values.add(new BasicDBObject("status", new BasicDBObject("$eq", 2)));
        queryCondition.put("$or", values);
        dbCursor = monitorRule.find(queryCondition);
        List<BasicDBList> dsList = new ArrayList<>();
        while(dbCursor.hasNext()){
            DBObject rule = dbCursor.next();
            BasicDBList dataSources = (BasicDBList)rule.get("data_sources");
            dsList.add(dataSources);
        }
        dbCursor.close();

        for(Integer eventId : events.keySet()){
            String groupKey = events.get(eventId);
            HashSet<Integer> set = new HashSet<>();
            List<ArrayList> idxs = new ArrayList<>();
            for (int j = 0; j < dsList.size(); j++) {
                BasicDBList ds = dsList.get(j);
                if (ds.contains(eventId)) {
                    for(Object obj : ds) {
                        // Ids in data_sources must be Integers to compare with the _id keys.
                        int id = (Integer) obj;
                        set.add(id);
                    }
                    idxs.add(ds);
                }

            }

            //set holds the ids of all data sources sharing a rule with eventId
            for (Integer in : set) {
                String groups = eventGroup.get(in);
                if (groups == null) {
                    eventGroup.put(in, groupKey);
                } else {
                    groups = groups + "," + groupKey;
                    eventGroup.put(in, groups);
                }

            }
            // Removing the matched lists stops a later source from appending its key through the
            // same rule.
            dsList.removeAll(idxs);
        }

    }

}
