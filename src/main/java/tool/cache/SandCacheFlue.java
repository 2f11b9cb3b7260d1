/*
 * Read-through cache over QueryFactory: bizCache holds single BizObjects under keys "table:id",
 * and qryCache holds query results as arrays of ids, plus the caller's PageVariable under the same
 * key with ".PAGE" appended. A list read fetches the id array, then rebuilds each object through
 * getObj, which falls back to loadObject and the database on a miss; a query miss or a failed
 * rebuild runs the query and stores its ids. Objects and id lists are not written while the
 * current ActionHandler session is in a transaction. init must run first, since both static
 * clients start null; per-table hit and miss counters live in a static map.
 */
package tool.cache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;

import tool.dao.BizCache;
import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.JDO;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;

public class SandCacheFlue implements BizCache {
	/**
	 * Chooses the client type in init ("MEM", "XMEM", "SPYMEM"); getObj also checks it for "JCS".
	 */
	public static String CACHE_PROVIDER = "MEM";

	/**
	 * Read once at class load and handed to each client constructor in init.
	 */
	public static String mem_ip = sand.basic.GlobalConfig.readProperty("memcached.server");

	/**
	 * When a table name matches this case-insensitively, getObj and removeObj(BizObject) log their
	 * keys for tracing.
	 */
	public static String PRINT_TABLENAME = "";

	/**
	 * Guarded by the class lock: every reader and writer is a static synchronized method.
	 */
	private static Map<String, CacheStatics> cacheStaticMap = new HashMap();

	public static final String[] IGNORE_TABLENAME = { "erplog",
			"Birthverifyannal" };

	/**
	 * Counts consecutive single-element query hits across all instances; it is not atomic, so it
	 * is only a rough trace trigger.
	 */
	volatile static int printflag = 0;

	private static Logger logger = Logger.getLogger("CACHE");

	private static Logger errorlogger = Logger.getLogger(SandCacheFlue.class);
	private static Logger traceLogger = Logger.getLogger("A5");
	private QueryFactory _qf;
	private String _tablenamePrefix;
	private String _tablename;
	/**
	 * Shared by all instances; keys from every table coexist, separated only by their "table:"
	 * prefix.
	 */
	protected static CacheClient bizCache;
	protected static CacheClient qryCache;

	public QueryFactory getQF() {
		return _qf;
	}

	public void setQF(QueryFactory _qf) {
		this._qf = _qf;
	}

	/**
	 * Existing clients are kept, so repeated calls do not replace them; a provider value matching
	 * no branch leaves both null.
	 */
	public static void init() {
		String ip = "";
		ip = mem_ip;
		// This test is separate from the else-if chain below, so "MEM" creates DMemCacheClient and
		// then matches neither later branch.
		if (CACHE_PROVIDER.equals("MEM")) {
			if (bizCache == null) {
				bizCache = new DMemCacheClient(ip);
			}
			if (qryCache == null) {
				qryCache = new DMemCacheClient(ip);
			}
		}
		if (CACHE_PROVIDER.equals("XMEM")) {
			if (bizCache == null) {
				bizCache = new XMemCacheClient(ip);
			}
			if (qryCache == null) {
				qryCache = new XMemCacheClient(ip);
			}

		} else if (CACHE_PROVIDER.equals("SPYMEM")) {
			if (bizCache == null) {
				bizCache = new SpyMemCacheClient(ip);
			}
			if (qryCache == null) {
				qryCache = new SpyMemCacheClient(ip);
			}

		}
	}

	/**
	 * The argument is not stored; _qf and the prefix stay null until setQF or getlist(String,
	 * PageVariable) fills them.
	 */
	public SandCacheFlue(String tablename) {
	}

	public SandCacheFlue() {
	}

	public static void shutdown() {
		try {
			System.out.print("shutdown sand cache ");
			if (bizCache != null) {
				bizCache.shutdown();
			}
			if (qryCache != null) {
				qryCache.shutdown();
			}
			Global.shutdown();
			Global.shutdownSession();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The prefix "table:" is computed once here and reused for every biz and query key of this
	 * instance.
	 */
	public SandCacheFlue(QueryFactory qf) {
		try {
			this._qf = qf;
			this._tablename = this._qf.getTableName();
			this._tablenamePrefix = (this._qf.getTableName() + ":");
		} catch (Exception e) {
			e.printStackTrace();
			errorlogger.error(e);
		}
	}

	/**
	 * Creates the table's counter on first use, so a table appears in statCacheStr after its first
	 * lookup.
	 */
	private static synchronized void incrBizHit(String tname) {
		CacheStatics cs = cacheStaticMap.get(tname);
		if (cs == null) {
			cs = new CacheStatics();
			cacheStaticMap.put(tname, cs);
		}

		cs.bizhit += 1;
	}

	private static synchronized void incrBizMiss(String tname) {
		CacheStatics cs = cacheStaticMap.get(tname);
		if (cs == null) {
			cs = new CacheStatics();
			cacheStaticMap.put(tname, cs);
		}

		cs.bizmiss += 1;
	}

	private static synchronized void incrQryHit(String tname) {
		CacheStatics cs = cacheStaticMap.get(tname);
		if (cs == null) {
			cs = new CacheStatics();
			cacheStaticMap.put(tname, cs);
		}

		cs.qryhit += 1;
	}

	private static synchronized void incrQryMiss(String tname) {
		CacheStatics cs = cacheStaticMap.get(tname);
		if (cs == null) {
			cs = new CacheStatics();
			cacheStaticMap.put(tname, cs);
		}

		cs.qrymiss += 1;
	}

	/**
	 * An empty or null id returns null without a lookup or a miss being counted.
	 */
	public BizObject getObj(String id) {
		if ((id == null) || (id.equals(""))) {
			return null;
		}
		String mccid = this._tablenamePrefix + id;
		BizObject o = (BizObject) bizCache.get(mccid);
		// Tracing only; has no effect on the returned object.
		if (PRINT_TABLENAME.equalsIgnoreCase(this._tablename)) {
			errorlogger.info("mccid->" + mccid + "  ");
			String poolStack = DBPool.curStackTrace();
			errorlogger.info("cur " + poolStack);
		}
		// A miss reloads from the database, and loadObject also stores the result unless a
		// transaction is open.
		if (o == null) {
			incrBizMiss(this._tablename);
			o = loadObject(id);

		} else {
			incrBizHit(this._tablename);
			logger.debug(".");
		}

		// Under "JCS" the caller gets o.duplicate() instead of the instance held by the cache.
		if (o != null) {
			if (CACHE_PROVIDER.equals("JCS")) {
				return o.duplicate();
			}
			return o;
		}

		// Reached only when neither cache nor database has the id; logs the key, the factory and
		// the current call stack, then returns null.
		traceLogger.error("mccid is ---" + mccid + "---");
		traceLogger.error("qryFactory is " + this._qf);
		String stacktrace = "";
		Throwable t = new Throwable();
		for (int i = 0; i < t.getStackTrace().length; i++) {
			stacktrace = stacktrace + t.getStackTrace()[i].toString() + "\n";
		}

		traceLogger.error(stacktrace);
		return null;
	}

	/**
	 * Flags the instance read back from the cache as expired before deleting its key; any failure
	 * is logged and swallowed.
	 */
	public void removeObj(String id) {
		try {
			BizObject b = (BizObject) bizCache.get(this._tablenamePrefix + id);
			if (b != null) {
				b.setExpired(true);
			}
			bizCache.remove(this._tablenamePrefix + id);
		} catch (Exception e) {
			e.printStackTrace();
			errorlogger.error(e);
		}
	}

	/**
	 * Builds the key from the object's own table and id, so it works without this instance's
	 * prefix; Throwable is caught too, so even errors do not escape.
	 */
	public void removeObj(BizObject bizo) {
		try {
			BizObject b = (BizObject) bizCache.get(bizo.getTableName() + ":"
					+ bizo.getId());
			if (b != null) {
				b.setExpired(true);
			}
			bizCache
					.remove(bizo.getTableName() + ":" + bizo.getId());
			if (PRINT_TABLENAME.equalsIgnoreCase(bizo.getTableName())) {
				errorlogger.info("remove ->" + bizo.getTableName() + ":"
						+ bizo.getId());
			}
		} catch (Exception e) {
			errorlogger.error(JDO.getStackTrace(e));
			errorlogger.error("when remove obj:" + bizo);
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
			errorlogger.error(JDO.getStackTrace(e));
		}
	}

	/**
	 * Removes only the key made of the table prefix with an empty id.
	 */
	public void removeAllObj(BizObject bizo) {
		try {
			bizCache.remove(bizo.getTableName() + ":");
		} catch (Exception e) {
			e.printStackTrace();
			errorlogger.error(e);
		}
	}

	/**
	 * Empties the query lists before the objects they point to.
	 */
	public static void clear() {
		try {
			qryCache.clear();
			bizCache.clear();
		} catch (Exception e) {
			e.printStackTrace();
			errorlogger.error(e);
		}
	}

	/**
	 * Database failures are rethrown unchecked, so getObj and fillList callers see a
	 * RuntimeException.
	 */
	public BizObject loadObject(String id) {
		BizObject lo = null;
		try {
			lo = this._qf.rawGetByID(id);
			if (lo != null) {
				// objects read inside a transaction are not cached
				JDO session = ActionHandler.currentSession();
				if ((session == null) || (!session.isInTransaction())) {
					bizCache.put(this._tablenamePrefix + id, lo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorlogger.error(e);
			throw new RuntimeException(e);
		}
		return lo;
	}

	/**
	 * Example: prefix "user:", type "a", cache id "x", hardcore filter "f", orders "o1" and "o2"
	 * give "user:a.x.f.o1.o2." followed by page.toString(); a null bizO puts "null" in both bizO
	 * slots, and a null page appends "null".
	 */
	private String getQryCacheId(BizObject bizO, PageVariable page, String type) {
		String cacheId = "";
		if (bizO != null) {
			cacheId = this._tablenamePrefix + type + "." + bizO.getCacheId()
					+ "." + this._qf.getHardcoreFilter() + "."
					+ bizO.getOrderBy() + "." + this._qf.getOrderBy() + "."
					+ page;
		} else {
			cacheId = this._tablenamePrefix + type + ".null."
					+ this._qf.getHardcoreFilter() + ".null."
					+ this._qf.getOrderBy() + "." + page;
		}
		return cacheId;
	}

	/**
	 * Pages are keyed by their string form, so pages that print the same share an entry.
	 */
	private String getSqlCacheId(String sql, PageVariable page) {
		String cacheId = this._tablenamePrefix + sql + "." + page;
		return cacheId;
	}

	public List loadList(String sql, PageVariable page) throws SQLException {
		String cacheId = getSqlCacheId(sql, page);
		List bzList = null;
		try {
			bzList = QueryFactory.rawExecuteQuerySQL(sql, page);
			JDO session = ActionHandler.currentSession();
			// The .PAGE entry is written only after the id list was stored, outside a transaction
			// and for a non-null page.
			if ((bzList != null) && ((session == null) || (!session.isInTransaction()))
					&& putList(bzList, cacheId) && (page != null))
				qryCache.put(cacheId + ".PAGE", page);
		} catch (Exception e) {
			e.printStackTrace();
			errorlogger.error(JDO.getStackTrace(e));
			throw e;
		}

		return bzList;
	}

	/**
	 * Entry point for raw SQL: the table name parsed from the SQL decides the prefix and, when
	 * missing, the factory.
	 */
	public List getlist(String sql, PageVariable page) throws SQLException {
		String tableName = QueryFactory.parseTableName(sql);
		// Statements with no parsable table or touching v_dictionary skip the cache entirely.
		if ((tableName.trim().equals(""))
				|| (tableName.indexOf("v_dictionary") >= 0)) {
			return QueryFactory.rawExecuteQuerySQL(sql, page);
		}

		// "db.user" yields getInstance("user"), "user" yields getInstance("user"), and three or
		// more dotted parts leave _qf null.
		if (this._qf == null) {
			StringTokenizer token = new StringTokenizer(tableName, ".");
			if (token.countTokens() == 2) {
				token.nextToken();
				this._qf = QueryFactory.getInstance(token.nextToken());
			} else if (token.countTokens() < 2) {
				this._qf = QueryFactory.getInstance(tableName);
			}

		}

		// Must be set before building the cache id and before fillList, since both use this
		// prefix; it also changes the prefix later getObj calls on this instance use.
		this._tablenamePrefix = tableName + ":";

		List aList = null;
		String cacheId = getSqlCacheId(sql, page);

		String[] vList = qryCache.getList(cacheId);
		if (vList != null) {
			incrQryHit(tableName);
			logger.debug("-" + vList.length);
			// Copies the cached paging state into the caller's page so it matches the cached id
			// list.
			if (page != null) {
				PageVariable pv = (PageVariable) qryCache.get(cacheId
						+ ".PAGE");
				if (pv != null)
					page.copy(pv);
			}
			// If any id can no longer be rebuilt, the query is rerun against the database and
			// re-cached.
			try {
				aList = fillList(vList);
			} catch (Exception e) {
				errorlogger.error(e);
				aList = loadList(sql, page);
			}
		} else {
			incrQryMiss(tableName);
			aList = loadList(sql, page);
		}
		return aList;
	}

	/**
	 * Returns null both on a query miss and when rebuilding fails, which tells getlist(BizObject,
	 * ...) to load from the database.
	 */
	public List getlistFromCache(BizObject bizO, PageVariable page, String type) {
		List aList = null;
		String cacheId = getQryCacheId(bizO, page, type);

		String[] vList = qryCache.getList(cacheId);
		if (vList != null) {
			incrQryHit(this._tablename);
			logger.info(vList.length);
			// A run of more than 400 one-element hits in a row triggers debug logging of the key
			// and stack.
			if (vList.length == 1) {
				printflag += 1;
			} else {
				printflag = 0;
			}
			if (printflag > 400) {
				traceLogger.debug(cacheId);
				traceLogger.debug(DBPool.curStackTrace() + printflag);
			}
			if (page != null) {
				PageVariable pv = (PageVariable) qryCache.get(cacheId
						+ ".PAGE");
				if (pv != null)
					page.copy(pv);
			}
			try {
				aList = fillList(vList);
			} catch (Exception e) {
				errorlogger.error(e);
				return null;
			}
		} else {
			incrQryMiss(this._tablename);
		}

		return aList;
	}

	public List getlist(BizObject bizO, PageVariable page, String type) {
		String cacheId = "";
		List aList = null;
		try {
			if ((!this._qf.getTableName().equals(""))
					&& (this._qf.getTableName().toUpperCase().indexOf(
							"V_DICTIONARY") < 0)) {
				// The query cache is only consulted for a named, non-dictionary table whose
				// factory has the ASO initial type; otherwise every call goes to loadList.
				if (this._qf.initialType.equals(this._qf.INITIALTYPE_ASO))
					aList = getlistFromCache(bizO, page, type);
			}
			if (aList == null) {
				aList = loadList(bizO, page, type);
			}
			return aList;
		} catch (RuntimeException re) {
			re.printStackTrace();
			errorlogger.debug(JDO.getStackTrace(re));
			throw re;
		}
	}

	/**
	 * All-or-nothing: one id that cannot be loaded aborts the whole list, so a partial list is
	 * never returned; an empty array gives an empty list.
	 */
	public List fillList(String[] ids) {
		List ret = new ArrayList();
		for (int i = 0; i < ids.length; i++) {
			BizObject cobj = getObj(ids[i]);
			if (cobj == null) {
				errorlogger
						.error("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&can't get bizObject which id is  --"
								+ ids[i]
								+ "-- , vlength is --"
								+ ids.length
								+ "-- ");
				throw new RuntimeException("null cache obj getted");
			}
			ret.add(cobj);
		}
		return ret;
	}

	/**
	 * Type "a" uses rawQuery, any other type rawMQuery, each with or without paging.
	 */
	public List loadList(BizObject bizO, PageVariable page, String type) {
		String cacheId = "";

		cacheId = getQryCacheId(bizO, page, type);
		List bzList = null;
		try {
			if (type.equals("a"))
				if (page == null) {
					bzList = this._qf.rawQuery(bizO);
				} else
					bzList = this._qf.rawQuery(bizO, page);
			else if (page == null) {
				bzList = this._qf.rawMQuery(bizO);
			} else
				bzList = this._qf.rawMQuery(bizO, page);
			if ((bzList != null)
					&& (this._qf.getTableName().toUpperCase().indexOf(
							"V_DICTIONARY") < 0)
					&& (!this._qf.getTableName().equals(""))) {
				JDO session = ActionHandler.currentSession();
				if ((session == null) || (!session.isInTransaction())) {
					putList(bzList, cacheId);
				}
				// Unlike the id list, the .PAGE entry is written whenever page is non-null, even
				// inside a transaction.
				if (page != null)
					qryCache.put(cacheId + ".PAGE", page);
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorlogger.error(JDO.getStackTrace(e));
			throw new RuntimeException(e);
		}

		return bzList;
	}

	/**
	 * Stores only ids; objects are expected in bizCache under the same table prefix when fillList
	 * resolves them.
	 */
	public boolean putList(List list, String cacheid) {
		try {
			String[] av = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				BizObject b = (BizObject) list.get(i);
				// One object without an id makes the whole list uncachable, and nothing is stored.
				if (b.getId().equals(""))
					return false;
				av[i] = b.getId();
			}
			qryCache.putList(cacheid, av);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			errorlogger.error(JDO.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Hands the table name to the query client, so list invalidation is per table, not per query.
	 */
	public void removeList(BizObject aso) {
		try {
			if (aso != null)
				qryCache.removeList(aso.getTableName());
			else
				errorlogger.error("remove null qryList !!!");
		} catch (Exception e) {
			e.printStackTrace();
			errorlogger.debug(JDO.getStackTrace(e));
		}
	}

	public static Map statBiz() {
		return bizCache.getStats();
	}

	public static String statBizStr() {
		return bizCache.getStatusString();
	}

	public static Map statQry() {
		return qryCache.getStats();
	}

	public static String statQryStr() {
		return qryCache.getStatusString();
	}

	/**
	 * One line per table as "table=bizhit:bizmiss,qryhit:qrymiss", e.g. "user=5:2,3:1".
	 */
	public static synchronized String statCacheStr() {
		String result = "";
		for (Iterator it = cacheStaticMap.keySet().iterator(); it.hasNext();) {
			Object o = it.next();
			CacheStatics cs = cacheStaticMap.get(o);
			result = result + o + "=" + cs.bizhit + ":" + cs.bizmiss + ","
					+ cs.qryhit + ":" + cs.qrymiss + "\n";
		}
		return result;
	}

	/**
	 * Smoke test of the raw client: puts a string and an object, mutates a fetched object and
	 * reads it again, then removes keys and prints stats.
	 */
	public static void main(String[] args) {
		try {
			init();
			new SandCacheFlue();
			BizObject obj = new BizObject();

			bizCache.put("abc:aa", "aaa");

			bizCache.put("abc:bb", obj);

			System.out.println("get abc:aa is " + bizCache.get("abc:aa"));

			BizObject fetched = (BizObject) bizCache.get("abc:bb");

			fetched.set("abc", "abc");
			System.out.println("after change get abc:bb is " + fetched);
			System.out.println("get abc:bb is " + bizCache.get("abc:bb"));
			bizCache.remove("abc:aa");
			System.out.println("after remove abc:aa"
					+ bizCache.get("abc:aa"));
			// Checks whether removing the bare "abc:" key affects "abc:bb".
			bizCache.remove("abc:");
			System.out.println("after remove abc:    "
					+ bizCache.get("abc:bb"));
			System.out.println(bizCache.getStats());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
