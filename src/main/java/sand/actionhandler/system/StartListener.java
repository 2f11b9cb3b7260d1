package sand.actionhandler.system;

import java.util.Arrays;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

import sand.basic.Global;
import sand.basic.GlobalConfig;
import sand.depot.business.system.Employee;

import tool.cache.SandCacheFlue;
import tool.dao.DBPool;
import tool.dao.InitialConn;
import tool.dao.QueryFactory;

/**
 * 启动：读配置、建连接池、读表结构、初始化缓存、注册检查；停止时释放
 */
public class StartListener implements ServletContextListener, HttpSessionListener {
	static Logger logger = Logger.getLogger(StartListener.class);

	public void contextInitialized(ServletContextEvent sce) {
		ActionHandler._context = sce.getServletContext();
		ActionHandler.OS_TYPE = System.getProperty("os.name").toLowerCase().startsWith("windows") ? "windows" : "linux";
		try {
			InitialConn.initial(null, Arrays.asList("soft", "basic"));
		} catch (Exception e) {
			throw new RuntimeException("数据库初始化失败", e);
		}
		Global.init(Global.servers);
		SandCacheFlue.CACHE_PROVIDER = GlobalConfig.readProperty("cache.provider");
		SandCacheFlue.init();
		QueryFactory.QRYCACHEABLE = "true".equals(GlobalConfig.readProperty("cache.qry"));
		QueryFactory.BIZCACHEABLE = "true".equals(GlobalConfig.readProperty("cache.biz"));
		Global.reg();
		logger.info("sand started, registed=" + Global.registed + " maxonline=" + Global.maxonline);
	}

	public void contextDestroyed(ServletContextEvent sce) {
		SandCacheFlue.shutdown();
		DBPool.release();
	}

	public void sessionCreated(HttpSessionEvent se) {
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		Employee employee = (Employee) se.getSession().getAttribute("employee");
		if (employee != null) {
			Global.onlineMap.remove(employee.getEmployee().getId());
		}
	}
}
