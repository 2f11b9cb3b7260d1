package tool.dao;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import tool.cache.SandCacheFlue;

/**
 * 数据对象的增删改；开启事务后本线程的数据库操作都使用同一个连接
 */
public class JDO {
	static Logger logger = Logger.getLogger(JDO.class);
	private static AtomicLong seq = new AtomicLong(System.currentTimeMillis());
	private String objType;
	private Connection con;
	private boolean inTransaction = false;

	public JDO() {
		this("");
	}

	public JDO(String objType) {
		this.objType = objType;
	}

	public void resetObjType(String type) {
		this.objType = type;
	}

	/**
	 * 本 JDO 持有的连接，用到 release 为止
	 */
	public Connection getCon() throws SQLException {
		if (con == null) {
			con = DBPool.getInstance().getConnection();
		}
		return con;
	}

	public void beginTrans() throws SQLException {
		if (inTransaction) {
			return;
		}
		getCon().setAutoCommit(false);
		inTransaction = true;
		ActionHandler.getConnectionSession().set(this);
	}

	public boolean isInTransaction() {
		return inTransaction;
	}

	public void commit() throws SQLException {
		if (inTransaction) {
			con.commit();
		}
	}

	public void rollback() {
		try {
			if (inTransaction) {
				con.rollback();
			}
		} catch (SQLException e) {
			logger.error("rollback", e);
		}
	}

	/**
	 * 结束事务并把连接还给连接池
	 */
	public void release() {
		if (ActionHandler.getConnectionSession().get() == this) {
			ActionHandler.getConnectionSession().remove();
		}
		try {
			if (con != null) {
				if (inTransaction) {
					con.setAutoCommit(true);
				}
				DBPool.getInstance().releaseConnection(con);
			}
		} catch (SQLException e) {
			logger.error("release", e);
		}
		con = null;
		inTransaction = false;
	}

	private Connection opCon() throws SQLException {
		return con != null ? con : DBPool.getInstance().getConnection();
	}

	private void opDone(Connection c) throws SQLException {
		if (c != con) {
			DBPool.getInstance().releaseConnection(c);
		}
	}

	private int execute(String sql, List params) throws SQLException {
		Connection c = opCon();
		PreparedStatement pst = null;
		try {
			logger.debug(sql + " " + params);
			pst = c.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				pst.setObject(i + 1, params.get(i));
			}
			return pst.executeUpdate();
		} finally {
			QueryFactory.attemptClose(pst);
			opDone(c);
		}
	}

	/**
	 * 写入数据库的值：空串存为 null，对象存其 id
	 */
	private static Object dbValue(Object v) {
		if (v instanceof BizObject) {
			return ((BizObject) v).getId();
		}
		if (v instanceof String && ((String) v).equals("")) {
			return null;
		}
		return v;
	}

	public void add(BizObject b, BizObject user) throws SQLException {
		if (!b.isEditable()) {
			throw new EditException(b.getTableName() + " can't be added");
		}
		if (b.getId().equals("")) {
			b.setID(b.getPrefix().toUpperCase() + seq.incrementAndGet());
		}
		if (b.haveColumn("creator") && b.getString("creator").equals("") && user != null) {
			b.set("creator", user.getId());
		}
		if (b.haveColumn("createdate") && b.getObject("createdate") == null) {
			b.set("createdate", new Timestamp(System.currentTimeMillis()));
		}
		String cols = "";
		String marks = "";
		List params = new ArrayList();
		for (String col : b.getColumns()) {
			if (b.getObject(col) != null) {
				cols += (cols.equals("") ? "" : ",") + col;
				marks += (marks.equals("") ? "" : ",") + "?";
				params.add(dbValue(b.getObject(col)));
			}
		}
		execute("insert into " + b.getTableName() + " (" + cols + ") values (" + marks + ")", params);
		removeCache(b);
	}

	public void addOrUpdate(BizObject b) throws SQLException {
		addOrUpdate(b, ActionHandler.currentUser() == null ? null : ActionHandler.currentUser().getEmployee());
	}

	public void addOrUpdate(BizObject b, BizObject user) throws SQLException {
		if (!b.getId().equals("") && b.getQF().rawGetByID(b.getId()) != null) {
			update(b);
		} else {
			add(b, user);
		}
	}

	/**
	 * 更新 map 中有的字段
	 */
	public void update(BizObject b) throws SQLException {
		if (!b.isEditable()) {
			throw new EditException(b.getTableName() + " can't be updated");
		}
		String sets = "";
		List params = new ArrayList();
		for (String col : b.getColumns()) {
			if (!col.equals(b.getIDColumn()) && b.getMap().containsKey(col)) {
				sets += (sets.equals("") ? "" : ",") + col + "=?";
				params.add(dbValue(b.getObject(col)));
			}
		}
		if (!sets.equals("")) {
			params.add(b.getId());
			execute("update " + b.getTableName() + " set " + sets + " where " + b.getIDColumn() + "=?", params);
		}
		removeCache(b);
	}

	public void delete(BizObject b) throws SQLException {
		List params = new ArrayList();
		params.add(b.getId());
		execute("delete from " + b.getTableName() + " where " + b.getIDColumn() + "=?", params);
		removeCache(b);
	}

	/**
	 * 删除当前类型中 col 等于 value 的记录，返回删除的条数
	 */
	public int delete(String col, String value) throws SQLException {
		BizObject b = new BizObject(objType);
		List params = new ArrayList();
		params.add(value);
		int i = execute("delete from " + b.getTableName() + " where " + col + "=?", params);
		new SandCacheFlue().removeAllObj(b);
		removeListCache(b);
		return i;
	}

	private static void removeCache(BizObject b) {
		new SandCacheFlue().removeObj(b);
		removeListCache(b);
	}

	public static void removeListCache(BizObject b) {
		new SandCacheFlue().removeList(b);
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
