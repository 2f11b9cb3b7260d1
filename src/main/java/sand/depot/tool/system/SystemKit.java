package sand.depot.tool.system;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tool.dao.BizObject;
import tool.dao.QueryFactory;

/**
 * 系统工具：数据字典 picklist 缓存
 */
public class SystemKit {
	public static Map cacheListMap = new ConcurrentHashMap();
	public static Map cacheMap = new ConcurrentHashMap();

	public static void removePickListCache() {
		cacheListMap.clear();
	}

	public static void removePickMapCache() {
		cacheMap.clear();
	}

	/**
	 * 数据字典 v_dictionary 中上级为 key 的记录
	 */
	public static List<BizObject> getCachePickList(String key) throws SQLException {
		List<BizObject> list = (List<BizObject>) cacheListMap.get(key);
		if (list == null) {
			QueryFactory qf = new QueryFactory("v_dictionary");
			qf.setOrderBy("id");
			BizObject b = new BizObject("v_dictionary");
			b.set("parentid", key);
			list = qf.query(b);
			cacheListMap.put(key, list);
		}
		return list;
	}
}
