package tool.cache;

import java.security.MessageDigest;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 三种 memcached 客户端共用的部分：安全的键、按表的命名空间、出错当作未命中。
 * 实际键为 md5(表名) + ":" + 表的版本 + ":" + md5(原键)；表的版本存于 "ns:" + md5(表名)，
 * removeList(表名) 或 remove("表名:") 换一个新版本，该表原有的缓存便取不到了。
 * 表名是键中第一个 ':' 之前的部分。
 */
public abstract class AbstractMemCacheClient implements CacheClient {
	protected static Logger logger = Logger.getLogger(AbstractMemCacheClient.class);

	protected abstract Object rawGet(String key) throws Exception;

	protected abstract void rawSet(String key, Object value) throws Exception;

	protected abstract void rawDelete(String key) throws Exception;

	protected abstract void rawFlush() throws Exception;

	protected abstract Map rawStats() throws Exception;

	protected abstract void rawShutdown() throws Exception;

	public Object get(String key) {
		try {
			String mkey = safeKey(key, false);
			return mkey == null ? null : rawGet(mkey);
		} catch (Exception e) {
			logger.error("get " + key, e);
			return null;
		}
	}

	public void put(String key, Object value) {
		try {
			rawSet(safeKey(key, true), value);
		} catch (Exception e) {
			logger.error("put " + key, e);
		}
	}

	public String[] getList(String key) {
		return (String[]) get(key);
	}

	public void putList(String key, String[] ids) {
		put(key, ids);
	}

	public void remove(String key) {
		if (key.endsWith(":") && key.indexOf(':') == key.length() - 1) {
			removeList(key.substring(0, key.length() - 1));
			return;
		}
		try {
			String mkey = safeKey(key, false);
			if (mkey != null) {
				rawDelete(mkey);
			}
		} catch (Exception e) {
			logger.error("remove " + key, e);
		}
	}

	public void removeList(String table) {
		try {
			rawSet("ns:" + md5(table), newVersion());
		} catch (Exception e) {
			logger.error("removeList " + table, e);
		}
	}

	public void clear() {
		try {
			rawFlush();
		} catch (Exception e) {
			logger.error("clear", e);
		}
	}

	public void shutdown() {
		try {
			rawShutdown();
		} catch (Exception e) {
			logger.error("shutdown", e);
		}
	}

	public Map getStats() {
		try {
			return rawStats();
		} catch (Exception e) {
			logger.error("stats", e);
			return null;
		}
	}

	public String getStatusString() {
		return getClass().getSimpleName() + " " + getStats();
	}

	/**
	 * 原键对应的 memcached 键；表还没有版本且 create 为 false 时为 null
	 */
	private String safeKey(String key, boolean create) throws Exception {
		String table = key.indexOf(':') < 0 ? "" : key.substring(0, key.indexOf(':'));
		String nsKey = "ns:" + md5(table);
		Object version = rawGet(nsKey);
		if (version == null) {
			if (!create) {
				return null;
			}
			version = newVersion();
			rawSet(nsKey, version);
		}
		return md5(table) + ":" + version + ":" + md5(key);
	}

	private static String newVersion() {
		return Long.toString(System.nanoTime(), 36);
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
