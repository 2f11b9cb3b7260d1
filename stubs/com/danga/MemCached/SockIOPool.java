/*
 * Stand-in for the danga memcached client (com.danga.MemCached), which no Maven
 * repository serves: it hands every call on to the served com.whalin.MemCached.SockIOPool
 * (Memcached-Java-Client 3.0.2, same API in another package). Only the members the
 * project calls are here.
 */
package com.danga.MemCached;

/**
 * 连接池(danga 接口), 转交给 com.whalin.MemCached.SockIOPool.
 * 同名的池共享同一个底层池, 与 danga 一样.
 */
public class SockIOPool {

	/** 被转交的 whalin 连接池 */
	private final com.whalin.MemCached.SockIOPool pool;

	private SockIOPool(com.whalin.MemCached.SockIOPool pool) {
		this.pool = pool;
	}

	/**
	 * 取得名为 poolName 的连接池, 没有则建立(尚未初始化).
	 */
	public static SockIOPool getInstance(String poolName) {
		return new SockIOPool(com.whalin.MemCached.SockIOPool.getInstance(poolName));
	}

	/** 服务器列表, 每项 "host:port" */
	public void setServers(String[] servers) {
		pool.setServers(servers);
	}

	public void setInitConn(int initConn) {
		pool.setInitConn(initConn);
	}

	public void setMinConn(int minConn) {
		pool.setMinConn(minConn);
	}

	public void setMaxConn(int maxConn) {
		pool.setMaxConn(maxConn);
	}

	/**
	 * 连接最长空闲时间(毫秒). whalin 只收 int, 超出的取 Integer.MAX_VALUE.
	 */
	public void setMaxIdle(long maxIdle) {
		pool.setMaxIdle((int) Math.max(0L, Math.min(maxIdle, Integer.MAX_VALUE)));
	}

	/** 维护线程的间隔(毫秒) */
	public void setMaintSleep(long maintSleep) {
		pool.setMaintSleep(maintSleep);
	}

	public void setNagle(boolean nagle) {
		pool.setNagle(nagle);
	}

	/** 读超时(毫秒) */
	public void setSocketTO(int socketTO) {
		pool.setSocketTO(socketTO);
	}

	/** 连接超时(毫秒) */
	public void setSocketConnectTO(int socketConnectTO) {
		pool.setSocketConnectTO(socketConnectTO);
	}

	/** 按已设的参数建立连接 */
	public void initialize() {
		pool.initialize();
	}

	public boolean isInitialized() {
		return pool.isInitialized();
	}

	/** 关闭全部连接, 之后可再 initialize */
	public void shutDown() {
		pool.shutDown();
	}
}
