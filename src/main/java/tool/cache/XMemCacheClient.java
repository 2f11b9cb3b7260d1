package tool.cache;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;

/**
 * 经 xmemcached 访问 memcached.
 */
public class XMemCacheClient extends AbstractMemCacheClient {

	private static Logger logger = Logger.getLogger(XMemCacheClient.class);

	private final MemcachedClient client;

	/**
	 * @param ip "host:port", 多台以空格或逗号分隔
	 * @throws RuntimeException 地址不对或客户端建不起来
	 */
	public XMemCacheClient(String ip) {
		super(ip);
		XMemcachedClientBuilder builder = new XMemcachedClientBuilder(getAddresses());
		builder.setConnectTimeout(CONNECT_TIMEOUT);
		builder.setOpTimeout(OP_TIMEOUT);
		try {
			client = builder.build();
		} catch (IOException e) {
			throw new RuntimeException("无法建立 xmemcached 客户端 " + getIp(), e);
		}
		logger.info("xmemcached 客户端已建立: " + getIp());
	}

	protected Object rawGet(String key) throws Exception {
		return client.get(key);
	}

	protected boolean rawSet(String key, Object value) throws Exception {
		return client.set(key, 0, value);
	}

	protected boolean rawDelete(String key) throws Exception {
		return client.delete(key);
	}

	protected boolean rawFlush() throws Exception {
		client.flushAll();
		return true;
	}

	protected Map<String, Map<String, String>> rawStats() throws Exception {
		return statsByServer(client.getStats());
	}

	protected void rawShutdown() throws Exception {
		if (!client.isShutdown()) {
			client.shutdown();
		}
	}
}
