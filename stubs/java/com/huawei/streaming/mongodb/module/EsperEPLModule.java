/*
 * Replacement for the host's rule model, which no registry serves: one esper_epl2_module document
 * with the getters and setters the operators call.
 */
package com.huawei.streaming.mongodb.module;

import com.mongodb.DBObject;

import java.util.Map;

import org.bson.types.ObjectId;

/**
 * A rule of esper_epl2_module. Every field bears the name of its document key; listeners is one
 * string, matched by substring. The reducer fields (reducerName, reducerServiceName, columnMap,
 * stmts) are set by the code that builds a reducer rule.
 */
public class EsperEPLModule {
    private ObjectId _id;
    private int id;
    private int eventId;
    private int alarmId;
    private String appName;
    private String source;
    private String ruleName;
    private String ruleDesc;
    private String eplExp;
    private String eplType;
    private String tag;
    private String listeners;
    private String alarmLevel;
    private String attackType;
    private String attackRisk;
    private String blType;
    private String blBlock;
    private String blField;
    private String blScore;
    private String blAppName;
    private String blScene;
    private String faultAppName;
    private String nextPerson;
    private String notifyPerson;
    private String missionTeam;
    private String missionLevel;
    private String missionClass;
    private String subMissionClass;
    private String missionDesc;
    private String category;
    private String severity;
    private String eventSource;
    private String proto;
    private String securityTags;
    private String srcIp;
    private String message;
    private String logTime;
    private String subCategory;
    private String fields;
    private String metricName;
    private String metricValue;
    private String metricTags;
    private String reducerName;
    private String reducerServiceName;
    private Map<String, Object> columnMap;
    private Map<String, Object> stmts;

    public EsperEPLModule() {
    }

    /**
     * The rule as its document holds it; a missing number is 0 and a missing text null.
     */
    public EsperEPLModule(DBObject doc) {
        this._id = (ObjectId) doc.get("_id");
        this.id = number(doc, "id");
        this.eventId = number(doc, "eventId");
        this.alarmId = number(doc, "alarmId");
        this.appName = text(doc, "appName");
        this.source = text(doc, "source");
        this.ruleName = text(doc, "ruleName");
        this.ruleDesc = text(doc, "ruleDesc");
        this.eplExp = text(doc, "eplExp");
        this.eplType = text(doc, "eplType");
        this.tag = text(doc, "tag");
        this.listeners = text(doc, "listeners");
        this.alarmLevel = text(doc, "alarmLevel");
        this.attackType = text(doc, "attackType");
        this.attackRisk = text(doc, "attackRisk");
        this.blType = text(doc, "blType");
        this.blBlock = text(doc, "blBlock");
        this.blField = text(doc, "blField");
        this.blScore = text(doc, "blScore");
        this.blAppName = text(doc, "blAppName");
        this.blScene = text(doc, "blScene");
        this.faultAppName = text(doc, "faultAppName");
        this.nextPerson = text(doc, "nextPerson");
        this.notifyPerson = text(doc, "notifyPerson");
        this.missionTeam = text(doc, "missionTeam");
        this.missionLevel = text(doc, "missionLevel");
        this.missionClass = text(doc, "missionClass");
        this.subMissionClass = text(doc, "subMissionClass");
        this.missionDesc = text(doc, "missionDesc");
        this.category = text(doc, "category");
        this.severity = text(doc, "severity");
        this.eventSource = text(doc, "eventSource");
        this.proto = text(doc, "proto");
        this.securityTags = text(doc, "securityTags");
        this.srcIp = text(doc, "srcIp");
        this.message = text(doc, "message");
        this.logTime = text(doc, "logTime");
        this.subCategory = text(doc, "subCategory");
        this.fields = text(doc, "fields");
        this.metricName = text(doc, "metricName");
        this.metricValue = text(doc, "metricValue");
        this.metricTags = text(doc, "metricTags");
    }

    private static int number(DBObject doc, String key) {
        Object value = doc.get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    private static String text(DBObject doc, String key) {
        Object value = doc.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public int getId() {
        return id;
    }

    public int getEventId() {
        return eventId;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public String getAppName() {
        return appName;
    }

    public String getSource() {
        return source;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getRuleDesc() {
        return ruleDesc;
    }

    public String getEplExp() {
        return eplExp;
    }

    public String getEplType() {
        return eplType;
    }

    public String getTag() {
        return tag;
    }

    public String getListeners() {
        return listeners;
    }

    public String getAlarmLevel() {
        return alarmLevel;
    }

    public String getAttackType() {
        return attackType;
    }

    public String getAttackRisk() {
        return attackRisk;
    }

    public String getBlType() {
        return blType;
    }

    public String getBlBlock() {
        return blBlock;
    }

    public String getBlField() {
        return blField;
    }

    public String getBlScore() {
        return blScore;
    }

    public String getBlAppName() {
        return blAppName;
    }

    public String getBlScene() {
        return blScene;
    }

    public String getFaultAppName() {
        return faultAppName;
    }

    public String getNextPerson() {
        return nextPerson;
    }

    public String getNotifyPerson() {
        return notifyPerson;
    }

    public String getMissionTeam() {
        return missionTeam;
    }

    public String getMissionLevel() {
        return missionLevel;
    }

    public String getMissionClass() {
        return missionClass;
    }

    public String getSubMissionClass() {
        return subMissionClass;
    }

    public String getMissionDesc() {
        return missionDesc;
    }

    public String getCategory() {
        return category;
    }

    public String getSeverity() {
        return severity;
    }

    public String getEventSource() {
        return eventSource;
    }

    public String getProto() {
        return proto;
    }

    public String getSecurityTags() {
        return securityTags;
    }

    public String getSrcIp() {
        return srcIp;
    }

    public String getMessage() {
        return message;
    }

    public String getLogTime() {
        return logTime;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public String getFields() {
        return fields;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getMetricValue() {
        return metricValue;
    }

    public String getMetricTags() {
        return metricTags;
    }

    public String getReducerName() {
        return reducerName;
    }

    public void setReducerName(String reducerName) {
        this.reducerName = reducerName;
    }

    public String getReducerServiceName() {
        return reducerServiceName;
    }

    public void setReducerServiceName(String reducerServiceName) {
        this.reducerServiceName = reducerServiceName;
    }

    public Map<String, Object> getColumnMap() {
        return columnMap;
    }

    public void setColumnMap(Map<String, Object> columnMap) {
        this.columnMap = columnMap;
    }

    public Map<String, Object> getStmts() {
        return stmts;
    }

    public void setStmts(Map<String, Object> stmts) {
        this.stmts = stmts;
    }
}
