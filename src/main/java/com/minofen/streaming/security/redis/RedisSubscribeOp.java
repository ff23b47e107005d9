/*
 * Turns messages published on a Redis channel into single-field tuples for the streaming engine.
 * initialize copies the Redis host, port and password from the config into a RedisService and
 * starts a thread that subscribes to the configured channel, and the Subscriber callback puts each
 * message into a bounded queue. Each execute call takes at most one message from that queue and
 * emits it, so messages pass from the subscribe thread to the engine's thread only through the
 * queue. destroy unsubscribes, which releases the subscribe thread.
 */
package com.minofen.streaming.security.redis;

import com.huawei.streaming.config.StreamingConfig;
import com.huawei.streaming.event.TupleEventType;
import com.huawei.streaming.exception.StreamingException;
import com.huawei.streaming.operator.IEmitter;
import com.huawei.streaming.operator.IInputStreamOperator;
import com.huawei.streaming.redis.service.RedisService;
import com.huawei.streaming.serde.StreamSerDe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class RedisSubscribeOp implements IInputStreamOperator {
	private static final long serialVersionUID = -5281942032303171627L;
	private static final Logger LOG = LoggerFactory
			.getLogger(RedisSubscribeOp.class);

	/**
	 * Holds at most 10 messages; when it is full, put in the subscriber callback blocks the
	 * subscribe thread until execute takes one out.
	 */
	private BlockingQueue<String> redisBasket = new ArrayBlockingQueue<String>(10);
	private static List<Object[]> global_value = new ArrayList<Object[]>();


	private IEmitter emitter;
	private Thread thread;
	private TupleEventType schema;
	private long schemaLen;
	private StreamSerDe serde;
	private StreamingConfig config;


	private RedisService redisService;

	private Subscriber subscriber;

	private String channel;

	@Override
	public void setConfig(StreamingConfig conf) throws StreamingException {

		this.config = conf;
	}

	@Override
	public void initialize() throws StreamingException {

		// Only keys present in the config are copied, so an absent key is simply not put in the
		// map.
		Map ruleConf = new HashMap();
		if (config.containsKey("redis.host")) {
			ruleConf.put("redis.host", config.get("redis.host"));
		}

		if (config.containsKey("redis.port")) {
			ruleConf.put("redis.port", config.get("redis.port"));
		}
		if (config.containsKey("redis.password")) {
			ruleConf.put("redis.password", config.get("redis.password"));
		}

		// Without redis.subscribe.channel, channel stays null and is passed as is to the subscribe
		// call.
		if (config.containsKey("redis.subscribe.channel")) {
			channel = config.getStringValue("redis.subscribe.channel");
		}

		redisService = new RedisService(ruleConf);

		subscriber = new Subscriber();

		// subscribing blocks, so it runs on its own thread
		RedisSubscribeThread rt = new RedisSubscribeThread();
		thread = new Thread(rt);
		thread.start();

	}

	@Override
	public void destroy() throws StreamingException {
		// ends the subscription, so the subscribe thread closes its connection and stops
		if (subscriber != null && subscriber.isSubscribed()) {
			subscriber.unsubscribe();
		}
	}

	@Override
	public void execute() throws StreamingException {
		String msg;
		try {
			// poll waits up to 1000 ms. On timeout msg is null and nothing is emitted.
			msg = redisBasket.poll(1000, TimeUnit.MILLISECONDS);
			if (msg != null) {
				// The tuple has exactly one field, the raw message string.
				Object[] valueObj = new Object[1];
				valueObj[0] = msg;
				emitter.emit(valueObj);
			}

			// Each call also pauses 6000 ms, so at most one message is emitted roughly every 6 to
			// 7 s. An interrupt during the pause ends it and stays set for the caller.
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} catch (InterruptedException e1) {
			// An interrupt while waiting on the queue is printed and the interrupt flag is
			// restored, so the call returns without emitting or pausing.
			e1.printStackTrace();
			Thread.currentThread().interrupt();
		}


	}

	@Override
	public void setEmitter(IEmitter emitter) {
		this.emitter = emitter;

	}

	@Override
	public void setSerDe(StreamSerDe serde) {

	}

	@Override
	public StreamSerDe getSerDe() {
		return serde;

	}

	@Override
	public StreamingConfig getConfig() {
		return config;
	}

	private class RedisSubscribeThread implements Runnable {
		@Override
		public void run() {
			LOG.info(String
					.format("subscribe redis, channel %s, thread will be blocked",
							channel));

			Jedis jedis = null;
			try {
				// jedis.subscribe blocks this thread until the subscription ends, then the finally
				// closes the connection; a subscribe error is printed and the thread ends without
				// retrying.
				jedis = redisService.getRedisManage();

				jedis.subscribe(subscriber, channel);
			} catch (Exception e) {
				System.out.println(String.format(
						"subsrcibe channel error, %s", e));

			} finally {
				if (jedis != null) {
					jedis.close();
				}
			}
		}
	}

	private class Subscriber extends JedisPubSub {

		public Subscriber() {
			super();
		}

		@Override
		public void onMessage(String channel, String message) {
			LOG.info(String
					.format("receive redis published message, channel %s, message %s",
							channel, message));

			try {
				// This runs on the subscribe thread; if it is interrupted while waiting for queue
				// space, the message is logged and dropped.
				redisBasket.put(message);
			} catch (InterruptedException e) {
				LOG.warn("put message is interrupted!!!" + e.getMessage(), e);
			}
		}

		@Override
		public void onSubscribe(String channel, int subscribedChannels) {
			LOG.info(String
					.format("subscribe redis channel success, channel %s, subscribedChannels %d",
							channel, subscribedChannels));
		}

		@Override
		public void onUnsubscribe(String channel, int subscribedChannels) {
			LOG.info(String
					.format("unsubscribe redis channel, channel %s, subscribedChannels %d",
							channel, subscribedChannels));

		}
	}
}
