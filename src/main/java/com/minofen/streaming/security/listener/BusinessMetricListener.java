/*
 * Writes Esper matches to InfluxDB. The constructor reads the database name, builds a reusable
 * batch, splits the comma-separated tag names and opens a connection from conf. Each update turns
 * every new event into one point timed by the wall clock, not the event. For each configured name,
 * a String or Boolean value becomes an InfluxDB tag and an Integer, Long or Double becomes a
 * field; other types and nulls are dropped. The batch is written once per call and then emptied.
 */
package com.minofen.streaming.security.listener;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;
import com.huawei.streaming.influxdb.InfluxDBConnection;
import com.huawei.streaming.operator.IEmitter;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusinessMetricListener implements UpdateListener {

	private String metric;
	private InfluxDB influxDB;
	private String dbName = "zatv";
	/**
	 * Shared across update calls; emptying it after each write keeps points from being sent twice.
	 */
	private BatchPoints batchPoints;
	private static Logger log = LoggerFactory
			.getLogger(BusinessMetricListener.class);
	private String[] tags;
	private Map<String, IEmitter> emitters;

	public BusinessMetricListener(String metric, String tag, Map conf,
			Map<String, IEmitter> emitters) {

		// A missing key keeps the "zatv" default.
		this.dbName = Objects.toString(conf.get("influxdb.db.name"), dbName);
		this.metric = metric;
		/*
		 * 1. 这里指定一个batchPoints 2. 使用batchPoints对数据点进行填充 3. 最后调用batchPoints的method,实现批量提交
		 */
		this.batchPoints = BatchPoints.database(dbName)
				.tag("async", "true")
				.retentionPolicy("default")
				.consistency(InfluxDB.ConsistencyLevel.ALL).build();

		// A blank tag string leaves tags null, so update adds no points but still writes the empty
		// batch.
		if (StringUtils.isNotBlank(tag)) {
			this.tags = StringUtils.split(tag, ",");
		}
		InfluxDBConnection influxDBConnection = new InfluxDBConnection();
		influxDBConnection.init(conf);
		influxDB = influxDBConnection.getInfluxDB();
	}

    /**
     * 1. 分析处理多个事件信息
     * 2. 将统计数值存储到最新的统计点
     */
	@Override
	public void update(EventBean[] newEvent, EventBean[] oldEvent) {
		// 循环分析处理每一个事件
		if (newEvent != null) {
			for (EventBean event : newEvent) {
				if (this.tags != null) {
					try {
						// A failure building one point is logged, and the loop goes on with the
						// next event.
						Point.Builder builder = Point.measurement(this.metric);
						builder.time(System.currentTimeMillis(),
								TimeUnit.MILLISECONDS);
						for (String tag : this.tags) {
							Object obj = event.get(tag);
							if(obj instanceof String){
								builder.tag(tag, (String)obj);	
							}
	                        else if(obj instanceof Integer){
	                        	builder.addField(tag, (Integer)obj);	
							}
	                        else if(obj instanceof Long){
	                        	builder.addField(tag, (Long)obj);
							}
	                        else if(obj instanceof Double){
	                        	builder.addField(tag, (Double)obj);
							}
	                        else if(obj instanceof Boolean){
								// Booleans are stored as the tag text "true" or "false", not as a
								// field.
								builder.tag(tag, String.valueOf(obj));	
							}
	                        
						}
						Point point = builder.build();
						batchPoints.point(point);
					} catch (Exception ex) {
						log.error("存储influxdb异常:" + metric + "|"
								+ event.getUnderlying(), ex);
					}
				}
			}
		}
		// 统一提交, then the written points leave the batch
		influxDB.write(batchPoints);
		// If write throws, this line is not reached, and the points stay in the batch for the next
		// call.
		batchPoints.getPoints().clear();
	}

}
