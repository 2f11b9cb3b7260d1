package tool.cache;

import java.util.Map;

import com.danga.MemCached.MemCachedClient;
import com.danga.MemCached.SockIOPool;

/**
 * 经 danga 客户端访问 memcached，每个实例有自己的连接池
 */
public class DMemCacheClient extends AbstractMemCacheClient {
	private static int seq = 0;
	private SockIOPool pool;
	private MemCachedClient mcc;

	public DMemCacheClient(String ip) {
		String poolName = "cache" + (++seq) + "@" + ip;
		pool = SockIOPool.getInstance(poolName);
		pool.setServers(ip.split("[\\s,]+"));
		pool.setInitConn(2);
		pool.setMinConn(2);
		pool.setMaxConn(100);
		pool.setMaxIdle(1000L * 60L * 60L * 6L);
		pool.setMaintSleep(30);
		pool.setNagle(false);
		pool.setSocketTO(3000);
		pool.setSocketConnectTO(1000);
		pool.initialize();
		mcc = new MemCachedClient(poolName);
	}

	protected Object rawGet(String key) {
		return mcc.get(key);
	}

	protected void rawSet(String key, Object value) {
		mcc.set(key, value);
	}

	protected void rawDelete(String key) {
		mcc.delete(key);
	}

	protected void rawFlush() {
		mcc.flushAll();
	}

	protected Map rawStats() {
		return mcc.stats();
	}

	protected void rawShutdown() {
		pool.shutDown();
	}
}
