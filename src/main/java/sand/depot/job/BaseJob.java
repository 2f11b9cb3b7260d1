package sand.depot.job;

import tool.dao.JDO;

/**
 * 后台任务，session 保存任务线程的 JDO
 */
public abstract class BaseJob {
	public static ThreadLocal<JDO> session = new ThreadLocal<JDO>();
}
