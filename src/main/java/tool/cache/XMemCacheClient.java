package tool.cache;

import java.util.Map;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

/**
 * 经 xmemcached 访问 memcached
 */
public class XMemCacheClient extends AbstractMemCacheClient {
	private MemcachedClient client;

	public XMemCacheClient(String ip) {
		try {
			client = new XMemcachedClientBuilder(AddrUtil.getAddresses(ip)).build();
		} catch (Exception e) {
			throw new RuntimeException("无法连接 memcached " + ip, e);
		}
	}

	protected Object rawGet(String key) throws Exception {
		return client.get(key);
	}

	protected void rawSet(String key, Object value) throws Exception {
		client.set(key, 0, value);
	}

	protected void rawDelete(String key) throws Exception {
		client.delete(key);
	}

	protected void rawFlush() throws Exception {
		client.flushAll();
	}

	protected Map rawStats() throws Exception {
		return client.getStats();
	}

	protected void rawShutdown() throws Exception {
		client.shutdown();
	}
}
