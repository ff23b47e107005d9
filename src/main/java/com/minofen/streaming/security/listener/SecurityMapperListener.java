/*
 * For each new event, gathers the configured tag properties into a map and emits the group key
 * together with that map to every emitter.
 */
package com.minofen.streaming.security.listener;

import com.espertech.esper.client.EventBean;
import com.espertech.esper.client.UpdateListener;
import com.huawei.streaming.operator.IEmitter;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统计的EventListener
 */
public class SecurityMapperListener implements UpdateListener {
	private static final Logger log = LoggerFactory.getLogger(SecurityMapperListener.class);
	private String[] tags;
	private Map<String, IEmitter> emitters;
	private String groupByKey;

	/**
	 * @param tags
	 * @param emitters
	 * @param groupByKey
	 */
	public SecurityMapperListener(String[] tags, Map<String, IEmitter> emitters, String groupByKey) {
		this.tags = tags;
		this.groupByKey = groupByKey;
		this.emitters = emitters;
	}

	/**
	 * 统计回调
	 * 
	 * @param newBeans
	 *            最新的事件
	 */
	@Override
	public void update(EventBean[] newBeans, EventBean[] oldBeans) {
		if (newBeans != null) {
			for (EventBean event : newBeans) {
				log.info("eventdata:" + event.getUnderlying());
				try {
					// When no tags are set, nothing is emitted.
					if (this.tags != null) {
						Map<String, Object> dataMap = new HashMap<>();
						for (String tag : tags) {
							log.error("tag###:" + tag);
							// Names are trimmed, so " ip" reads property ip and is stored under
							// ip.
							tag = tag.trim();
							Object obj = event.get(tag);
							if (obj == null) {
								// When any tag is absent from the event, the whole map becomes
								// null and is emitted that way, still with the group key.
								dataMap = null;
								break;
							}
							dataMap.put(tag, obj);
						}
						Object[] result = new Object[] { this.groupByKey, dataMap };
						for (IEmitter e : emitters.values()) {
							e.emit(result);
						}
					}
				} catch (Exception ex) {
					// A failing event is logged, and the loop goes on with the next one.
					log.error("触发统计数据异常:", ex);
				}

			}
		}
	}
}
