/*
 * Stand-in for the danga memcached client (com.danga.MemCached), which no Maven
 * repository serves: it hands every call on to the served com.whalin.MemCached.MemCachedClient
 * (Memcached-Java-Client 3.0.2, same API in another package). Only the members the
 * project calls are here.
 */
package com.danga.MemCached;

import java.util.Map;

/**
 * memcached 客户端(danga 接口), 转交给 com.whalin.MemCached.MemCachedClient.
 * 可以在连接池初始化之前建立(如 Global 的静态字段): 池未初始化时读取得 null, 写入得 false.
 */
public class MemCachedClient {

	/** 被转交的 whalin 客户端 */
	private final com.whalin.MemCached.MemCachedClient client;

	/**
	 * 使用名为 poolName 的连接池(见 SockIOPool.getInstance).
	 */
	public MemCachedClient(String poolName) {
		this.client = new com.whalin.MemCached.MemCachedClient(poolName);
	}

	/** 取值, 没有或出错时为 null */
	public Object get(String key) {
		return client.get(key);
	}

	/** 存值, 不过期 */
	public boolean set(String key, Object value) {
		return client.set(key, value);
	}

	public boolean delete(String key) {
		return client.delete(key);
	}

	/** 清空池中全部服务器 */
	public boolean flushAll() {
		return client.flushAll();
	}

	/** 清空所列的服务器("host:port") */
	public boolean flushAll(String[] servers) {
		return client.flushAll(servers);
	}

	/** 各服务器的 stats: "host:port" -> (名 -> 值) */
	public Map<String, Map<String, String>> stats() {
		return client.stats();
	}
}
