package tool.cache;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * 三种 memcached 客户端共用的部分: 安全键、按表的命名空间版本、出错当未命中、统计文本.
 * <p>
 * 传入的键("表名:其余")不直接用作 memcached 键: 实际键为
 * "c:" + md5(表名) + ":" + 表的命名空间版本 + ":" + md5(原键), 长度固定、无空格.
 * 表的命名空间版本存于 memcached 的 "ns:" + md5(表名) 下; removeList(表名) 或 remove("表名:")
 * 换一个新版本, 该表原有的键便再也取不到(由 memcached 自行淘汰).
 * 表名取第一个 ':' 之前的部分, 去空白、转小写、去掉 "库名." 前缀后再算命名空间.
 * <p>
 * 子类只实现原始的 get/set/delete/flush/stats/shutdown, 可以抛异常; 这里统一记日志并当作未命中.
 */
public abstract class AbstractMemCacheClient implements CacheClient {

	protected static Logger logger = Logger.getLogger(AbstractMemCacheClient.class);

	/** memcached 默认端口 */
	public static final int DEFAULT_PORT = 11211;
	/** 单次操作的超时(毫秒) */
	protected static final long OP_TIMEOUT = 3000L;
	/** 建立连接的超时(毫秒) */
	protected static final int CONNECT_TIMEOUT = 1000;

	private static final String KEY_PREFIX = "c:";
	private static final String NS_PREFIX = "ns:";
	private static final Random RANDOM = new Random();

	/** 服务器, 每项 "host:port" */
	private final String[] servers;
	/** 服务器列表的规范写法, 以空格分隔 */
	private final String ip;

	/**
	 * @param ip "host:port", 多台以空格或逗号分隔
	 */
	protected AbstractMemCacheClient(String ip) {
		this.servers = parseServers(ip);
		if (this.servers.length == 0) {
			throw new IllegalArgumentException("没有 memcached 服务器地址: '" + ip + "'");
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < servers.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(servers[i]);
		}
		this.ip = sb.toString();
	}

	/* ---------------- 子类实现的原始操作 ---------------- */

	/** 取值, 没有时为 null */
	protected abstract Object rawGet(String key) throws Exception;

	/** 存值, 不过期; 成功时为 true */
	protected abstract boolean rawSet(String key, Object value) throws Exception;

	/** 删除; 删掉了时为 true */
	protected abstract boolean rawDelete(String key) throws Exception;

	/** 清空全部服务器 */
	protected abstract boolean rawFlush() throws Exception;

	/** 各服务器的统计, 以 "host:port" 为键 */
	protected abstract Map<String, Map<String, String>> rawStats() throws Exception;

	/** 关闭连接 */
	protected abstract void rawShutdown() throws Exception;

	/* ---------------- CacheClient ---------------- */

	public Object get(String key) {
		if (key == null) {
			return null;
		}
		try {
			String mkey = safeKey(key, false);
			if (mkey == null) {
				return null; // 表还没有命名空间, 必然未命中
			}
			return rawGet(mkey);
		} catch (Exception e) {
			error("get", key, e);
			return null;
		}
	}

	public void put(String key, Object value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			removeEntry(key);
			return;
		}
		try {
			if (!rawSet(safeKey(key, true), value)) {
				logger.warn(this + " 存入失败: " + key);
			}
		} catch (Exception e) {
			error("put", key, e);
		}
	}

	public String[] getList(String key) {
		Object o = get(key);
		if (o instanceof String[]) {
			return (String[]) o;
		}
		if (o != null) {
			logger.warn(this + " 列表缓存的类型不对(" + o.getClass().getName() + "), 当作未命中: " + key);
		}
		return null;
	}

	public void putList(String key, String[] ids) {
		put(key, ids);
	}

	public void remove(String key) {
		if (key == null) {
			return;
		}
		int colon = key.indexOf(':');
		if (colon >= 0 && colon == key.length() - 1) {
			removeList(key.substring(0, colon));
		} else {
			removeEntry(key);
		}
	}

	public void removeList(String table) {
		if (table == null) {
			return;
		}
		String nsKey = namespaceKey(table);
		try {
			if (!rawSet(nsKey, newVersion())) {
				logger.error(this + " 无法更换表 " + table + " 的命名空间, 其缓存可能过时");
			}
		} catch (Exception e) {
			error("removeList", table, e);
		}
	}

	public void clear() {
		try {
			if (!rawFlush()) {
				logger.error(this + " 清空缓存失败");
			}
		} catch (Exception e) {
			error("clear", "", e);
		}
	}

	public void shutdown() {
		try {
			rawShutdown();
			logger.info(this + " 已关闭");
		} catch (Exception e) {
			error("shutdown", "", e);
		}
	}

	/**
	 * 每台服务器的统计按名排序, 值去掉首尾空白; 出错时为空 Map.
	 */
	public Map<String, Map<String, String>> getStats() {
		Map<String, Map<String, String>> ret = new LinkedHashMap<String, Map<String, String>>();
		try {
			Map<String, Map<String, String>> stats = rawStats();
			if (stats != null) {
				for (Map.Entry<String, Map<String, String>> server : stats.entrySet()) {
					Map<String, String> s = new TreeMap<String, String>();
					if (server.getValue() != null) {
						for (Map.Entry<String, String> e : server.getValue().entrySet()) {
							s.put(e.getKey().trim(), e.getValue() == null ? null : e.getValue().trim());
						}
					}
					ret.put(server.getKey(), s);
				}
			}
		} catch (Exception e) {
			error("stats", "", e);
		}
		return ret;
	}

	/**
	 * 每台服务器一段: 先是摘要(条目、命中率、内存), 再是按名排序的全部统计.
	 */
	public String getStatusString() {
		Map<String, Map<String, String>> stats = getStats();
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(" [").append(ip).append("]\n");
		if (stats.isEmpty()) {
			sb.append("  (没有取到统计)\n");
		}
		for (Iterator<Map.Entry<String, Map<String, String>>> it = stats.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Map<String, String>> server = it.next();
			Map<String, String> s = server.getValue();
			if (s.isEmpty()) {
				sb.append(server.getKey()).append(": (没有统计)\n");
				continue;
			}
			long hits = toLong(s.get("get_hits"));
			long misses = toLong(s.get("get_misses"));
			sb.append(server.getKey()).append(": 版本 ").append(s.get("version"));
			sb.append(", 运行 ").append(s.get("uptime")).append(" 秒");
			sb.append(", 条目 ").append(s.get("curr_items"));
			sb.append(", 命中 ").append(hits).append(" / 未命中 ").append(misses);
			if (hits + misses > 0) {
				sb.append(String.format(" (命中率 %.1f%%)", hits * 100.0 / (hits + misses)));
			}
			sb.append(", 内存 ").append(toLong(s.get("bytes")) / 1024).append(" KB / ");
			sb.append(toLong(s.get("limit_maxbytes")) / 1024 / 1024).append(" MB");
			sb.append(", 连接 ").append(s.get("curr_connections"));
			sb.append(", 淘汰 ").append(s.get("evictions")).append('\n');
			for (Map.Entry<String, String> e : s.entrySet()) {
				sb.append("  ").append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
			}
		}
		return sb.toString();
	}

	/* ---------------- 供子类使用 ---------------- */

	/** 服务器, 每项 "host:port" */
	protected String[] getServers() {
		return servers.clone();
	}

	/** 服务器列表, 以空格分隔 */
	public String getIp() {
		return ip;
	}

	/** 服务器的地址 */
	protected List<InetSocketAddress> getAddresses() {
		List<InetSocketAddress> list = new ArrayList<InetSocketAddress>();
		for (String server : servers) {
			int colon = server.lastIndexOf(':');
			list.add(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))));
		}
		return list;
	}

	/** 把以地址为键的统计换成以 "host:port" 为键, 配置中的服务器用配置的写法 */
	protected Map<String, Map<String, String>> statsByServer(Map<? extends SocketAddress, Map<String, String>> raw) {
		Map<String, Map<String, String>> ret = new LinkedHashMap<String, Map<String, String>>();
		if (raw == null) {
			return ret;
		}
		List<InetSocketAddress> addresses = getAddresses();
		for (Map.Entry<? extends SocketAddress, Map<String, String>> e : raw.entrySet()) {
			SocketAddress a = e.getKey();
			String name = String.valueOf(a);
			if (a instanceof InetSocketAddress) {
				InetSocketAddress ia = (InetSocketAddress) a;
				name = ia.getHostString() + ":" + ia.getPort();
				for (int i = 0; i < addresses.size(); i++) {
					InetSocketAddress ca = addresses.get(i);
					if (ca.getPort() == ia.getPort() && ca.getAddress() != null && ca.getAddress().equals(ia.getAddress())) {
						name = servers[i];
						break;
					}
				}
			}
			ret.put(name, e.getValue());
		}
		return ret;
	}

	/**
	 * 拆分服务器列表: 以空格、逗号或分号分隔, 没写端口的补 11211.
	 */
	public static String[] parseServers(String ip) {
		List<String> list = new ArrayList<String>();
		if (ip != null) {
			for (String s : ip.trim().split("[\\s,;]+")) {
				if (s.length() == 0) {
					continue;
				}
				int colon = s.lastIndexOf(':');
				if (colon < 0) {
					s = s + ":" + DEFAULT_PORT;
				} else if (colon == 0 || colon == s.length() - 1) {
					throw new IllegalArgumentException("memcached 服务器地址不对: '" + s + "'");
				} else {
					try {
						Integer.parseInt(s.substring(colon + 1));
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("memcached 服务器端口不对: '" + s + "'");
					}
				}
				list.add(s);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + ip + "]";
	}

	/* ---------------- 键与命名空间 ---------------- */

	/** 删除单项 */
	private void removeEntry(String key) {
		try {
			String mkey = safeKey(key, false);
			if (mkey != null) {
				rawDelete(mkey);
			}
		} catch (Exception e) {
			error("remove", key, e);
		}
	}

	/**
	 * 原键对应的 memcached 键.
	 * @param create 表还没有命名空间时是否建立; 不建立则返回 null
	 */
	private String safeKey(String key, boolean create) throws Exception {
		String table = tableOf(key);
		String nsKey = namespaceKey(table);
		Object version = rawGet(nsKey);
		if (version == null) {
			if (!create) {
				return null;
			}
			version = newVersion();
			rawSet(nsKey, version);
		}
		return KEY_PREFIX + md5(normalizeTable(table)) + ":" + version + ":" + md5(key);
	}

	/** 键的表名部分: 第一个 ':' 之前, 没有 ':' 时为 "" */
	protected static String tableOf(String key) {
		int colon = key.indexOf(':');
		return colon < 0 ? "" : key.substring(0, colon);
	}

	/** 表名的规范写法: 去空白、小写、去掉 "库名." */
	protected static String normalizeTable(String table) {
		String t = table.trim().toLowerCase();
		int dot = t.lastIndexOf('.');
		return dot < 0 ? t : t.substring(dot + 1);
	}

	/** 存放表的命名空间版本的 memcached 键 */
	private static String namespaceKey(String table) {
		return NS_PREFIX + md5(normalizeTable(table));
	}

	/** 新的命名空间版本: 时间加随机数, 各进程各次都不同 */
	private static String newVersion() {
		int r;
		synchronized (RANDOM) {
			r = RANDOM.nextInt(Integer.MAX_VALUE);
		}
		return Long.toString(System.currentTimeMillis(), 36) + Integer.toString(r, 36);
	}

	/** 32 位小写十六进制的 md5 */
	protected static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : d) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static long toLong(String s) {
		try {
			return s == null ? 0L : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/** 记下出错, 调用方随后当作未命中 */
	private void error(String op, String key, Exception e) {
		if (e instanceof InterruptedException) {
			Thread.currentThread().interrupt();
		}
		logger.error(this + " " + op + " 出错 [" + key + "]: " + e);
		logger.debug(op + " 出错", e);
	}
}
