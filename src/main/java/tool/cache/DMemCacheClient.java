package tool.cache;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import com.danga.MemCached.MemCachedClient;
import com.danga.MemCached.SockIOPool;

/**
 * 经 danga 客户端(com.danga.MemCached)访问 memcached. 每个实例有自己的连接池,
 * 池名由服务器地址得出, 在构造时初始化, shutdown 时关闭.
 */
public class DMemCacheClient extends AbstractMemCacheClient {

	private static Logger logger = Logger.getLogger(DMemCacheClient.class);

	/** 同一地址的多个实例各用一个池 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	private final String poolName;
	private final SockIOPool pool;
	private final MemCachedClient mcc;

	/**
	 * @param ip "host:port", 多台以空格或逗号分隔
	 * @throws RuntimeException 地址不对或连接池建不起来
	 */
	public DMemCacheClient(String ip) {
		super(ip);
		this.poolName = "tool.cache@" + getIp().replace(' ', ',') + "#" + SEQ.incrementAndGet();
		try {
			pool = SockIOPool.getInstance(poolName);
			pool.setServers(getServers());
			pool.setInitConn(2);
			pool.setMinConn(2);
			pool.setMaxConn(100);
			pool.setMaxIdle(1000L * 60L * 60L * 6L); // 6 小时
			pool.setMaintSleep(5000L);
			pool.setNagle(false);
			pool.setSocketTO((int) OP_TIMEOUT);
			pool.setSocketConnectTO(CONNECT_TIMEOUT);
			pool.initialize();
			mcc = new MemCachedClient(poolName);
		} catch (RuntimeException e) {
			throw new RuntimeException("无法建立 memcached 连接池 " + poolName, e);
		}
		logger.info("memcached 连接池 " + poolName + " 已初始化");
	}

	/** 连接池名 */
	public String getPoolName() {
		return poolName;
	}

	protected Object rawGet(String key) {
		return mcc.get(key);
	}

	protected boolean rawSet(String key, Object value) {
		return mcc.set(key, value);
	}

	protected boolean rawDelete(String key) {
		return mcc.delete(key);
	}

	protected boolean rawFlush() {
		return mcc.flushAll();
	}

	protected Map<String, Map<String, String>> rawStats() {
		return mcc.stats();
	}

	protected void rawShutdown() {
		if (pool.isInitialized()) {
			pool.shutDown();
		}
	}
}
