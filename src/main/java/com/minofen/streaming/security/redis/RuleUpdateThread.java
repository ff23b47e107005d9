/*
 * Runs a blocking Redis subscription on its own thread named "SubThread", feeding messages from
 * the monitor_rule_updated channel to the given JedisPubSub.
 */
package com.minofen.streaming.security.redis;

import com.huawei.streaming.redis.service.RedisService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class RuleUpdateThread extends Thread 
{
	private RedisService redisService;
	private final JedisPubSub subscriber;
	private static final Logger LOG = LoggerFactory.getLogger(RuleUpdateThread.class);	
	private final String channel="monitor_rule_updated";
	public RuleUpdateThread(RedisService rs,JedisPubSub subs)
	{
		super("SubThread");
		this.redisService = rs;
		this.subscriber = subs;
    }
	
	@Override
	public void run() 
	{
		LOG.warn(String.format("subscribe redis, channel %s, thread will be blocked", channel));
        Jedis jedis= null;
		try
		{
			jedis = redisService.getRedisManage();
			// Blocks until the subscriber unsubscribes or the connection fails; errors are logged,
			// not rethrown, and the connection is then closed.
			jedis.subscribe(subscriber, channel);
		}    
	    catch (Exception e)
	    {
	    	LOG.warn(String.format("subsrcibe channel error, %s", e));    
	    }
		finally
		{
			if (jedis != null)
			{
				jedis.close();
			}
		}
	}
	
}
