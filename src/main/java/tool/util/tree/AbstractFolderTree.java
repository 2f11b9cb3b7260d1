package tool.util.tree;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 目录树，静态树内容缓存
 */
public abstract class AbstractFolderTree {
	public static Map staticContent = new ConcurrentHashMap();
}
