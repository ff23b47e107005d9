/*
 * Holds string constants: listener names that the rule loader matches against each rule's listener
 * list and against the conf map, plus other configuration keys such as the alarm key prefix.
 */
package com.minofen.streaming.config;

public class SecurityConfig {
    public static final String OPENTSDB = "opentsdb";
    public static final String SECURITY = "security";
    public static final String FAULT = "fault";
    public static final String ALARM = "alarm";
    public static final String BLACKLIST = "blacklist";
    public static final String ITERATOR = "iterator";
    public static final String PREFIX_KEY = "prefix_key";
    public static final String SECURITY_DATA_FROM = "data_from";
    public static final String SECURITY_DATA_TYPE = "data_type";
}
