package tool.dao;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSource;

import sand.basic.GlobalConfig;

/**
 * 按配置建立连接池并读入表结构
 */
public class InitialConn {
	static Logger logger = Logger.getLogger(InitialConn.class);

	public static void initial(List tables, List<String> schemas) throws SQLException {
		DataSource ds = new DataSource();
		ds.setDriverClassName("com.mysql.cj.jdbc.Driver");
		ds.setUrl(GlobalConfig.readProperty("jdbc.url"));
		ds.setUsername(GlobalConfig.readProperty("jdbc.user"));
		ds.setPassword(GlobalConfig.readProperty("jdbc.password"));
		ds.setMaxActive(50);
		ds.setTestOnBorrow(true);
		ds.setValidationQuery("select 1");
		logger.info("connect to " + ds.getUrl());
		SingletonStructure.setMAIN_SCHEMA(GlobalConfig.readProperty("main.schema"));
		DBPool.init(ds);
		SingletonStructure.initialData(tables, schemas);
	}
}
