package tool.dao;

import java.util.List;

/**
 * BizObject 缓存
 */
public interface BizCache {
	BizObject getObj(String id);

	List getlist(BizObject b, PageVariable page, String type);
}
