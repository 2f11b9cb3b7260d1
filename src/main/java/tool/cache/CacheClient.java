package tool.cache;

import java.util.Map;

/**
 * 缓存客户端。键形如 "表名:其余"；"表名:" 代表该表下的全部缓存
 */
public interface CacheClient {
	Object get(String key);

	void put(String key, Object value);

	String[] getList(String key);

	void putList(String key, String[] ids);

	void remove(String key);

	/**
	 * 删除表 table 下的全部缓存
	 */
	void removeList(String table);

	void clear();

	void shutdown();

	Map getStats();

	String getStatusString();
}
