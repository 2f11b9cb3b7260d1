package tool.cache;

import java.util.Map;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

/**
 * 经 spymemcached 访问 memcached；写操作等到服务器答复
 */
public class SpyMemCacheClient extends AbstractMemCacheClient {
	private MemcachedClient client;

	public SpyMemCacheClient(String ip) {
		try {
			client = new MemcachedClient(AddrUtil.getAddresses(ip));
		} catch (Exception e) {
			throw new RuntimeException("无法连接 memcached " + ip, e);
		}
	}

	protected Object rawGet(String key) {
		return client.get(key);
	}

	protected void rawSet(String key, Object value) throws Exception {
		client.set(key, 0, value).get();
	}

	protected void rawDelete(String key) throws Exception {
		client.delete(key).get();
	}

	protected void rawFlush() throws Exception {
		client.flush().get();
	}

	protected Map rawStats() {
		return client.getStats();
	}

	protected void rawShutdown() {
		client.shutdown();
	}
}
