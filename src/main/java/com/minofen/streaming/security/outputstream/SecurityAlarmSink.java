/*
 * Routes already-serialized alarm data from the streaming engine to one of two message-queue
 * producers. setConfig must run first: it resolves a YAML file path from the config, parses the
 * file into ruleConf, and picks out the alarmdataconfig and iteratordataconfig sections.
 * initialize then builds one producer per section from that section's broker, topic, priority and
 * serializer keys. execute sends each event's JSON payload to the producer chosen by the event's
 * first field, and destroy shuts both producers down.
 */
package com.minofen.streaming.security.outputstream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.event.TupleEvent;
import com.huawei.streaming.exception.StreamingException;
import com.huawei.streaming.operator.IOutputStreamOperator;
import com.huawei.streaming.serde.BaseSerDe;
import com.huawei.streaming.serde.StreamSerDe;
import com.minofen.msg.api.MessageRecord;
import com.minofen.msg.api.bootstrap.MqClient;
import com.minofen.msg.api.common.MessagePriorityEnum;
import com.minofen.msg.api.common.SerializerTypeEnum;
import com.minofen.msg.api.producer.MqProducer;
import com.minofen.msg.api.producer.bingding.ProducerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class SecurityAlarmSink implements IOutputStreamOperator
{	
	private static final long serialVersionUID = -7215095276955872446L;
	
	private static final Logger LOG = LoggerFactory.getLogger(SecurityAlarmSink.class);
	/**
	 * Both producers are transient, so they are not serialized with the operator; they exist only
	 * after initialize runs, and destroy checks them for null.
	 */
	private transient MqProducer alarmProducer;
	private transient MqProducer iteratorProducer;
	private String alarmTopic;
	private String iteratorTopic;
	private StreamSerDe serde;
	private StreamingConfig config;
	private static final String CONF_FILE_NAME = "userop.filename";
	private String MESSAGE_PRIORITY = "kafka.message.priority";
	private String SERIALIZER_TYPE = "kafka.serializer.type";
	/**
	 * Raw section maps taken from the YAML file by setConfig; initialize reads their keys as
	 * strings.
	 */
	private Map alarmMap;
	private Map iteratorMap;
	
	private String fileName;
	private Map ruleConf;
	@Override
	public void setConfig(StreamingConfig conf) throws StreamingException {
		if (!conf.containsKey(CONF_FILE_NAME))
        {
            LOG.error("can not found config value {}." , CONF_FILE_NAME);
            throw new StreamingException("can not found config value " + CONF_FILE_NAME + ".");
        }
		// The home path is prepended with no separator added, so a home of /opt/conf/ and a file
		// name of rules.yaml give /opt/conf/rules.yaml; a home without a trailing slash runs the
		// two names together.
		String confPath = "";
        if (conf.containsKey("streaming.config.path.home"))
        {
            confPath = conf.getStringValue("streaming.config.path.home");
        }
        fileName = confPath + conf.getStringValue(CONF_FILE_NAME);
        File f=new File(fileName);
       
        // A missing or unreadable file is only logged here; the null check on ruleConf below turns
        // it into a StreamingException.
        try (InputStream stream = new FileInputStream(f)) {
             LoadConfig(stream);
        } catch (Exception e) {
        	LOG.error("ParserBolt prepare error,ex:{}",e);
        }
        if (null == ruleConf)
        {
            throw new StreamingException("Failed to read config file " + fileName + ".");
        }
        // Each section must hold the broker, topic, priority and serializer keys that initialize
        // reads.
        this.alarmMap=(Map) ruleConf.get("alarmdataconfig");
        this.iteratorMap= (Map) ruleConf.get("iteratordataconfig");
        this.config=conf;
		
	}
	
	/**
	 * Parses the top-level YAML map into ruleConf. Parse failures are logged, not thrown; setConfig
	 * fails when ruleConf is left null.
	 */
	private void LoadConfig(InputStream stream)
    {
        Yaml yaml = new Yaml();
        try
        {
            ruleConf = (Map)yaml.load(stream);
            if (null == ruleConf || ruleConf.isEmpty())
            {
                LOG.error("Failed to read config file");
            }
            LOG.info("ruleconf===============================" + ruleConf);
        }
        catch (Exception e)
        {
            LOG.error("Failed to read config file", e);
        }
    }

	@Override
	public StreamingConfig getConfig() {
		return this.config;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void initialize() throws StreamingException {
		//初始化Kafka
		String svrUrl="kafka|"+alarmMap.get("operator.kafka.brokers");
		// svrUrl above is the broker list prefixed with kafka|, so brokers host1:9092 give
		// kafka|host1:9092.
		String topic =(String) alarmMap.get("operator.kafka.topic");
		String priority=(String)alarmMap.get(MESSAGE_PRIORITY);
		String serializerType=(String)alarmMap.get(SERIALIZER_TYPE);
		// A missing priority defaults to LOW and a missing serializer to STRING; a value that
		// names no enum constant makes valueOf throw IllegalArgumentException, which initialize
		// does not catch.
		if (priority == null) {
			priority = "LOW";
		}
		MessagePriorityEnum priorityEnum = MessagePriorityEnum
				.valueOf(priority);
		if (serializerType == null) {
			serializerType = "STRING";
		}
		SerializerTypeEnum serializerTypeEnum = SerializerTypeEnum.valueOf(serializerType);
		ProducerConfig alarmConfig = new ProducerConfig(svrUrl, topic, priorityEnum);
		alarmConfig.setSerializer(serializerTypeEnum);
		alarmProducer = MqClient.buildProducer(alarmConfig);
		// The iterator producer is built the same way from its own section; every local variable
		// is re-read here, so no value carries over from the alarm section.
		svrUrl="kafka|"+iteratorMap.get("operator.kafka.brokers");
		topic =(String) iteratorMap.get("operator.kafka.topic");
		priority=(String)iteratorMap.get(MESSAGE_PRIORITY);
		serializerType=(String)iteratorMap.get(SERIALIZER_TYPE);
		if (priority == null) {
			priority = "LOW";
		}
		priorityEnum = MessagePriorityEnum
				.valueOf(priority);
		if (serializerType == null) {
			serializerType = "STRING";
		}
		serializerTypeEnum = SerializerTypeEnum.valueOf(serializerType);
		ProducerConfig iteratorConfig = new ProducerConfig(svrUrl, topic, priorityEnum);
		iteratorConfig.setSerializer(serializerTypeEnum);
		iteratorProducer = MqClient.buildProducer(iteratorConfig);
	}

	@Override
	public void destroy() throws StreamingException {
		if (alarmProducer != null) {
			alarmProducer.shutdown();
		}
		if (iteratorProducer != null) {
			iteratorProducer.shutdown();
		}
	}

	@Override
	public void execute(String streamName, TupleEvent event)
			throws StreamingException {

		String recordValue=null;
		String recordKey=null;
		try {
			// Only the first row of the event is used: field 0 is the route type and field 1 a
			// JSON array string, which is parsed and re-serialized before sending.
			List<Object[]> objLists = BaseSerDe.changeEventsToList(event);
			Object[] objs = objLists.get(0);
			String dataType = (String) objs[0];
			JSONArray dataJson = JSON.parseArray((String) objs[1]);
			// normal goes to the alarm producer and iterator to the iterator producer; any other
			// type is dropped without a log entry, and sendOneway does not wait for a reply.
			if(dataType.equals("normal")){
				alarmProducer.sendOneway(new MessageRecord(dataJson.toString()));
			}else if(dataType.equals("iterator")){
				iteratorProducer.sendOneway(new MessageRecord(dataJson.toString()));
			}

		} catch (Exception e) {
			// Any failure, such as a malformed row or bad JSON, is logged as a warning and that
			// event is lost rather than failing the operator.
			LOG.warn("Ignore a exception.", e);
		}
		
	}

	@Override
	public void setSerDe(StreamSerDe serde) {
		this.serde = serde;
		
	}

	@Override
	public StreamSerDe getSerDe() {
		return serde;
	}

}
