package tool.cache;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.FailureMode;
import net.spy.memcached.MemcachedClient;

/**
 * 经 spymemcached 访问 memcached. 写操作等到服务器答复(最多 OP_TIMEOUT 毫秒);
 * 服务器断开期间的操作立即失败, 当作未命中.
 */
public class SpyMemCacheClient extends AbstractMemCacheClient {

	static {
		// spymemcached 的日志交给 log4j
		if (System.getProperty("net.spy.log.LoggerImpl") == null) {
			System.setProperty("net.spy.log.LoggerImpl", "net.spy.memcached.compat.log.Log4JLogger");
		}
	}

	private static Logger logger = Logger.getLogger(SpyMemCacheClient.class);

	private final MemcachedClient client;

	/**
	 * @param ip "host:port", 多台以空格或逗号分隔
	 * @throws RuntimeException 地址不对或客户端建不起来
	 */
	public SpyMemCacheClient(String ip) {
		super(ip);
		ConnectionFactoryBuilder builder = new ConnectionFactoryBuilder();
		builder.setOpTimeout(OP_TIMEOUT);
		builder.setDaemon(true);
		builder.setFailureMode(FailureMode.Cancel); // 服务器断开时立即失败(当未命中), 不排队等待
		try {
			client = new MemcachedClient(builder.build(), getAddresses());
		} catch (IOException e) {
			throw new RuntimeException("无法建立 spymemcached 客户端 " + getIp(), e);
		}
		logger.info("spymemcached 客户端已建立: " + getIp());
	}

	protected Object rawGet(String key) {
		return client.get(key);
	}

	protected boolean rawSet(String key, Object value) throws Exception {
		return Boolean.TRUE.equals(client.set(key, 0, value).get(OP_TIMEOUT, TimeUnit.MILLISECONDS));
	}

	protected boolean rawDelete(String key) throws Exception {
		return Boolean.TRUE.equals(client.delete(key).get(OP_TIMEOUT, TimeUnit.MILLISECONDS));
	}

	protected boolean rawFlush() throws Exception {
		return Boolean.TRUE.equals(client.flush().get(OP_TIMEOUT, TimeUnit.MILLISECONDS));
	}

	protected Map<String, Map<String, String>> rawStats() {
		return statsByServer(client.getStats());
	}

	protected void rawShutdown() {
		client.shutdown(OP_TIMEOUT, TimeUnit.MILLISECONDS);
	}
}
