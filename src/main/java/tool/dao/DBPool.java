/*
 * Hands out JDBC connections from a pooled primary DataSource, with an optional second DataSource
 * and static MongoDB handles alongside. One static instance is created by init and must exist
 * before getInstance is used. getConnection first reuses a connection bound to the caller's JDO
 * session (from ActionHandler, else BaseJob). Otherwise it borrows from the pool, records the
 * borrowing stack trace in a static map keyed by the connection's hashCode, and tracks the peak
 * active count. Based on that count it also switches ActionHandler.limit_access. releaseConnection
 * removes the map entry and closes the connection unless it is the session's own connection.
 */
package tool.dao;

import com.mongodb.DB;
import com.mongodb.DBAddress;
import com.mongodb.Mongo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSource;

import sand.actionhandler.system.ActionHandler;
import sand.depot.job.BaseJob;
import sand.mail.Email;
import sand.mail.MailServer;

/**
 * 数据库连接池管理类 数据库连接池管理类,负责获取、释放数据库连接.
 */
public class DBPool {
	private static Logger logger = Logger.getLogger(DBPool.class);
	/**
	 * Highest active count seen right after a pool borrow; when it rises, snapconlist is refilled
	 * as a copy of conlist at that moment.
	 */
	int maxopen=0;
	public int getMaxopen() {
		return maxopen;
	}
	private static Logger A5logger = Logger.getLogger("DBPOOL");
	private DataSource ds;
	public static Mongo _mg;
	public static DB _db;
	public static final String _DBNAME = "fst";
	/**
	 * Connection hashCode to stack trace at borrow time, shared by every instance; created by the
	 * first constructor call and emptied again only by the release methods.
	 */
	private static Map conlist;
	private static Map snapconlist=new HashMap();
	/**
	 * Active count above which getConnection logs conlist; it then grows by 10, so reaching 31
	 * active logs once and moves the bar to 40.
	 */
	static int threshold=30;
	/**
	 * Unlike threshold this is never raised, so limit_access follows the active count on every
	 * pool borrow.
	 */
	static int access_threshold=30;

	private static DBPool dp;
	private DataSource ds2;
	/**
	 * Shared throttle clock for printConnections and sendEmergeMail, so a recent call to either
	 * suppresses the other.
	 */
	long lastsendtime;

	/**
	 * A null ds leaves the field unset, so the pool methods fail until a real DataSource is
	 * supplied.
	 */
	private DBPool(DataSource ds) {
		if (conlist == null) {
			conlist = new ConcurrentHashMap();
		}
		if (ds != null) {
			this.ds = ds;
		}
	}

	private DBPool(DataSource ds, DataSource ds2) {
		if (conlist == null) {
			conlist = new ConcurrentHashMap();
		}
		if (ds != null) {
			this.ds = ds;
		}
		if (ds2 != null) {
			this.ds2 = ds2;
		}
	}

	/**
	 * 每个DBPool应用于一个数据库，该方法建立与该数据库的连接池
	 */
	private void setMySelfDBPool(String uri) {
		this.ds2 = setupDataSource(uri);
	}

	/**
	 * 建立数据库连接池
	 */
	public DataSource setupDataSource(String connectURI) {
		org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();
		ds.setDriverClassName("oracle.jdbc.driver.OracleDriver");
		ds.setUsername(sand.basic.GlobalConfig.readProperty("depot.jdbc.user"));
		ds.setPassword(sand.basic.GlobalConfig.readProperty("depot.jdbc.password"));
		ds.setUrl(connectURI);

		return ds;
	}

	/**
	 * 监控当前数据库连接池的状态信息
	 */
	public static void printDataSourceStats(DataSource ds) throws SQLException {
		System.out.println("NumActive: " + ds.getNumActive());
		System.out.println("NumIdle: " + ds.getNumIdle());
	} // printDataSourceStats

	/**
	 * 在应用退出的时候，方便起见，可将所有数据库连接池全部关闭.
	 */
	public static void shutdownDataSource(DataSource ds) throws SQLException {
		ds.close();
	}

	public int getNumActive() {
		return ds.getNumActive();
	}

	public int getNumIdle() {
		return ds.getNumIdle();
	}

	public int getNumTestsPerEvictionRun() {
		return ds.getNumTestsPerEvictionRun();
	}

	public static DBPool getInstance() {
		if (dp == null) {
			throw new IllegalStateException("Pool not initialized");
		}
		return dp;
	}

	public static boolean isMongoReady() {
		if (DBPool._db != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * On any exception both static handles go back to null, so isMongoReady reports false.
	 */
	public static void initMongoDB(String ip) {
		try {
			DBAddress mip = new DBAddress(ip);
			_mg = new Mongo(ip);

			_db = _mg.getDB(_DBNAME);
			_db = Mongo.connect(mip);

			logger.info("_db is " + _db + "   " + _mg.getVersion() + _mg.isLocked());
		} catch (Exception e) {
			logger.error("mongo exception", e);
			e.printStackTrace();
			_db = null;
			_mg = null;
		}
	}

	/**
	 * Only the first call builds the instance; later calls keep the existing pool and ignore the
	 * new DataSource until release clears it.
	 */
	public static void init(DataSource ds) {

		logger.info("Initializing DBPool....");

		if (dp == null) {
			dp = new DBPool(ds);
		}
	}

	public static void init(DataSource ds, DataSource ds2) {
		logger.info("Initializing DBPool....");
		if (dp == null) {
			dp = new DBPool(ds, ds2);
		}
	}

	/**
	 * 获取用户附属数据库连接
	 */
	public Connection getMySelfConnection() throws SQLException {
		return ds2.getConnection();
	}

	/**
	 * The first frame is curStackTrace itself; at most 20 frames are kept, fewer when the stack is
	 * shallower.
	 */
	public static String curStackTrace() {
		String stacktrace = "";
		Throwable t = new Throwable();
		int z = 20;
		if (t.getStackTrace().length < z)
			z = t.getStackTrace().length;
		for (int i = 0; i < z; i++) {
			stacktrace += t.getStackTrace()[i].toString() + "\n";
		}
		return stacktrace;
	}

	private void printConnections(int i){
		// Runs at most once per 10 seconds.
		if (System.currentTimeMillis() - lastsendtime < 10 * 1000) {
			return;
		} else {
			Map m=getConlist();
			for(Object o: m.keySet()){
				logger.info("key="+o+" value="+m.get(o));
			}

			lastsendtime = System.currentTimeMillis();
		
		}
	}
	private void sendEmergeMail(int i) {

		// At most one mail per 30 seconds, measured from the last log dump or mail.
		if (System.currentTimeMillis() - lastsendtime < 30 * 1000) {
			return;
		} else {
					Email email = new Email();
					email.setToAddress("dba@notify.example");
					email.setContent("when get connection from pool, the active connection number " + i
							+ " is close to the pool max size  " + curStackTrace());
					email.setSubject("DBPool notify");
					MailServer.sendMailAsyn(email);
					lastsendtime = System.currentTimeMillis();
				
			
		}
	}

	/**
	 * Polls the pool's Future every 100 ms until it is done; interrupt and execution failures are
	 * logged and rethrown wrapped in SQLException.
	 */
	public Connection getConnectionAsync() throws SQLException {

		Connection con = null;
		try{
		Future<Connection> future = ds.getConnectionAsync();
		while (!future.isDone()) {
			System.out.println("Connection is not yet available. Do some background work");
			try {
				Thread.sleep(100);
			} catch (InterruptedException x) {
				// Clears the interrupt flag so the wait loop keeps polling instead of ending
				// early.
				Thread.interrupted();
			}
		}
		 con = future.get(); // should be instantaneous
		return con;
		}catch(SQLException e){
			e.printStackTrace();
			A5logger.error("error:",e);
			throw e;
		} catch (InterruptedException e) {
			e.printStackTrace();
			A5logger.error("error:",e);
			throw new SQLException(e);
		} catch (ExecutionException e) {
			e.printStackTrace();
			A5logger.error("error:",e);
			throw new SQLException(e);
		}
	}

	public Connection getConnection2() throws SQLException {
		Connection con = ds2.getConnection();
		return con;
	}

	/**
	 * Accumulates active counts; once it holds 150 characters it is printed and reset, and the
	 * count from that call is not added.
	 */
	String log="";

	/**
	 * 获取数据库连接
	 */
	public Connection getConnection() throws SQLException {
		// A session-bound connection is returned directly, without touching the pool counters,
		// conlist or limit_access.
		JDO s = (JDO) ActionHandler.getConnectionSession().get();
		if (s == null) {
			s = BaseJob.session.get();
		}
		if (s != null) {
			return s.getCon();
		}
		
		Connection con = ds.getConnection();
		int active = this.getNumActive();
		if(log.length()<150){
			log+=active+"  ";
		}
		else{
			System.out.println(log);
			log="";
		}

		if (active > threshold) {
			printConnections(active);
			threshold += 10;
		}
		if (active > access_threshold) {
			ActionHandler.limit_access=true;
			System.out.println("limit_access  set to true .!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
		else{
			ActionHandler.limit_access=false;
		}
		
		if (ActionHandler.con_log) {
			A5logger.info(curStackTrace() + " get " + con);
		}
		if (con != null) {
			// Keyed by hashCode, so a later connection with the same hash replaces the earlier
			// stack trace.
			conlist.put(con.hashCode(), curStackTrace());
			A5logger.info("+1="+conlist.size()+","); 
		}

		if (this.getNumActive() > maxopen) {
			maxopen = this.getNumActive();
			snapconlist.clear();
			for(Object o: conlist.keySet()){
				snapconlist.put(o, conlist.get(o));
			}
		}
		return con;
	}

	/**
	 * Lists every session holding a locked object as a quoted 'sid,serial#' string, oldest logon
	 * first. It then issues ALTER SYSTEM KILL SESSION for each one over the given connection.
	 */
	public static void unlock(Connection con) throws SQLException {
		System.out.println("begin unlock ..............");
		List<BizObject> v = QueryFactory
				.executeQuerySQL("select ''''||trim(t2.sid)||','||trim(t2.serial#)||'''' as sessionid from v$locked_object t1,v$session t2 where t1.session_id=t2.sid order by t2.logon_time",
						con);
		for (BizObject b : v) {
			String unlocksql = "alter system kill session " + b.getString("sessionid");
			QueryFactory.executeUpdateSQL(unlocksql, con);

		}

	}

	public Map getConlist() {
		return conlist;
	}
	public Map getSnapConlist() {
		return snapconlist;
	}

	/**
	 * Replaces the static map for all callers, including connections already being tracked.
	 */
	public void setConlist(Map conlist) {
		DBPool.conlist = conlist;
	}

	/**
	 * 释放数据库连接给数据库连接池
	 * 
	 * @param o
	 *            待回收的数据库连接
	 */
	public void forceReleaseConnection(Connection o) throws SQLException {
		// Closes the connection even when it belongs to the current session; failures are only
		// logged and never reach the caller.
		try {
			if (o != null) {
				conlist.remove(o.hashCode());
				A5logger.info("-1f= "+conlist.size()+","); 
				o.close();
				o = null;

			}
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}
	}

	public void releaseConnection(Connection o) throws SQLException {
		try {
			if(o==null){
				return;
			}
			JDO s = (JDO) ActionHandler.getConnectionSession().get();
			if (s == null) {
				s = BaseJob.session.get();
			}
			// The session's own connection is left open; its owner is responsible for closing it.
			if (s == null || o != s.getCon()) {

				// Already closed connections keep their conlist entry.
				if (!o.isClosed()) {
					conlist.remove(o.hashCode());
				}
				A5logger.info("-1= "+conlist.size()+","); 
				o.close();
				o = null;
			}

		} catch (Exception e) {
			A5logger.error("error", e);
			if (o != null) {
				o.close();
			}
			o = null;
			e.printStackTrace();
		}
	}

	/**
	 * Closes both pools and clears the instance so init can build a new one; conlist and
	 * snapconlist are left as they are.
	 */
	public static void release() {
		try {
			if (dp != null) {
				shutdownDataSource(dp.ds);
				dp.ds = null;
				if (dp.ds2 != null){
					shutdownDataSource(dp.ds2);
				}
				dp = null;
			}
		} catch (Exception e) {
			A5logger.error("error:",e);
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		int sum = 0;
		for (int i = 0; i <= 10000; i++) {
			sum += i;

		}
		System.out.println(sum);

	}
	/**
	 * Count of borrowed connections still tracked in conlist.
	 */
	public static int getOpensession(){
		return conlist.size();
	}
	

}
