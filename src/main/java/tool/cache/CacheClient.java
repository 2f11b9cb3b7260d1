package tool.cache;

import java.util.Map;

/**
 * 缓存客户端. 键形如 "表名:其余", 其余部分可含空格、SQL、引号, 可以很长.
 * 表名是第一个 ':' 之前的部分; 只有表名的键 "表名:" 代表该表下的全部缓存.
 * 与缓存服务器通讯出错时记日志并当作未命中, 不抛异常.
 */
public interface CacheClient {

	/** 取缓存的对象, 没有或出错时为 null */
	Object get(String key);

	/** 存对象(须可序列化), 不过期 */
	void put(String key, Object value);

	/** 取缓存的 id 列表, 没有或出错时为 null */
	String[] getList(String key);

	/** 存 id 列表, 不过期 */
	void putList(String key, String[] ids);

	/** 删除一项; key 为 "表名:" 时删除该表下的全部缓存 */
	void remove(String key);

	/** 删除表 table 下的全部缓存 */
	void removeList(String table);

	/** 清空整个缓存 */
	void clear();

	/** 关闭客户端, 释放连接 */
	void shutdown();

	/** 各服务器的统计: "host:port" -> (名 -> 值) */
	Map<String, Map<String, String>> getStats();

	/** 各服务器统计的可读文本 */
	String getStatusString();
}
