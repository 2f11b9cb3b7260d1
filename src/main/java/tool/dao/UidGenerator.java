package tool.dao;

import java.util.UUID;

/**
 * 生成唯一文件名
 */
public class UidGenerator {
	public static String getUUId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
