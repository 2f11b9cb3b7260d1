/*
 * Reads JDBC metadata once and caches it in static maps: per table the column map, schema and
 * primary key column. It also fills SystemKit.cacheListMap with BizObject lists for the schemas,
 * the tables of each schema, and the columns of each table. One of the initialData or
 * initialSchemaData variants must run first; it creates the single instance, and every later call
 * returns without doing anything. fillDBInfo borrows one pooled connection per schema and sets
 * DB_TYPE from the product name, and getProperties relies on that value. DB_TYPE decides whether
 * the schema is passed as catalog (MySQL) or as schema (Oracle). Lookups lower-case the table
 * name.
 */
package tool.dao;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sand.depot.tool.system.SystemKit;

import tool.dao.util.ObjectProperty;

/**
 * Title: 对象结构信息单件类 用于将表结构等信息进行缓冲，以减少查询
 */
public class SingletonStructure {
	private static Logger logger = Logger.getLogger(SingletonStructure.class);
	private static SingletonStructure ss;
	/**
	 * Lower-cased table name to a map of lower-cased column name to ObjectProperty.
	 */
	private static HashMap dbinfo;
	private static String MAIN_SCHEMA;
	private static String MEMCACHED_SERVER = sand.basic.GlobalConfig.readProperty("memcached.server");
	/**
	 * Table to schema name as used for the metadata query, which is upper-cased for Oracle.
	 */
	private static HashMap schemainfo;
	/**
	 * Table to primary key column, or an empty string when the table has none; views get no entry.
	 */
	private static HashMap primaryKeys;

	public static String getMEMCACHED_SERVER() {
		return MEMCACHED_SERVER;
	}

	public static void setMEMCACHED_SERVER(String memcache_server) {
		MEMCACHED_SERVER = memcache_server;
	}

	/**
	 * Product name from the first fillDBInfo; getProperties reads it, so it must be filled before
	 * that method runs.
	 */
	private static String DB_TYPE = null;

	public static String getDB_TYPE() {
		return DB_TYPE;
	}

	public boolean initialed = false;

	/**
	 * Builds the column map for one table. For tables it first gathers foreign key targets,
	 * single-column unique indexes and the one primary key column. Each column then becomes an
	 * ObjectProperty, and a BizObject id/name list is cached under "<table>___metalist".
	 */
	private Map getProperties(String schemaName, String tableName, String tabletype, Connection con)
			throws SQLException {
		if (primaryKeys == null) {
			primaryKeys = new HashMap();
		}
		DatabaseMetaData dbMetaData = con.getMetaData();
		HashMap colInfoMap = null;
		HashMap fkMap = new HashMap();
		HashMap ikMap = new HashMap();
		ResultSet pks = null;
		ResultSet fks = null;
		ResultSet iks = null;
		ResultSet cols = null;
		if (DB_TYPE.equalsIgnoreCase("mysql")) {
			if (!"VIEW".equals(tabletype)) {
				pks = dbMetaData.getPrimaryKeys(schemaName, null, tableName);
				fks = dbMetaData.getImportedKeys(schemaName, null, tableName);
				iks = dbMetaData.getIndexInfo(schemaName, null, tableName, true, true);
			}
		} else if (DB_TYPE.equalsIgnoreCase("oracle")) {
			if (!"VIEW".equals(tabletype)) {
				pks = dbMetaData.getPrimaryKeys(null, schemaName, tableName);
				fks = dbMetaData.getImportedKeys(null, schemaName, tableName);
				iks = dbMetaData.getIndexInfo(null, schemaName, tableName, true, true);
			}
		}

		ResultSet pk = null;
		try {
			String pkfield = "";
			if (!"VIEW".equals(tabletype)) {
				while (fks.next()) {
					fkMap.put(fks.getString("FKCOLUMN_NAME").toLowerCase(), fks.getString("PKTABLE_NAME").toLowerCase());
				}
				String ikname = "";
				String ikcol = "";
				// Walks unique indexes only. When a row repeats the previous index name, the
				// column recorded for it is dropped. For a unique index on (a,b), a is put and
				// then removed when b's row arrives, so neither is marked unique. Rows with a null
				// column name are ignored.
				while (iks.next()) {
					if (ikname.equals(iks.getString(6))) {
						ikMap.remove(ikcol);
					} else {
						if(iks.getString(9)!=null){
						    ikname = iks.getString(6);
						    ikcol = iks.getString(9);
							System.out.println("uni key "+iks.getString(9).toLowerCase());
							ikMap.put(iks.getString(9).toLowerCase(), iks.getString(3));
						}
					}
				}
				// A table without a primary key leaves pkfield empty; a second key row means a
				// composite key, which is rejected.
				if (pks.next()) {
					pkfield = pks.getString("COLUMN_NAME");
				}

				if (pks.next()) {
					throw new SQLException(
							"Table \"" + tableName + "\" can not be imported as BizObjectType, multi-column primary key found");
				}

				pk = dbMetaData.getColumns(null, null, tableName, pkfield);

				if (pk.next()) {
					pk.getInt("DATA_TYPE");

				}
				primaryKeys.put(tableName.toLowerCase(), pkfield);
			}
			colInfoMap = new HashMap();
			if (DB_TYPE.equalsIgnoreCase("mysql")) {
				cols = dbMetaData.getColumns(schemaName, null, tableName, null);
			} else if (DB_TYPE.equalsIgnoreCase("oracle")) {
				cols = dbMetaData.getColumns(null, schemaName, tableName, null);
			}

			List v = new ArrayList();
			while (cols.next()) {
				BizObject b = new BizObject("table_fields");
				ObjectProperty op = new ObjectProperty();
				String columnName = cols.getString("COLUMN_NAME");
				if (cols.getString("REMARKS") != null && !cols.getString("REMARKS").equals("")) {
					op.setRemark(cols.getString("REMARKS"));
				}
				String def = cols.getString("COLUMN_DEF");
				if (def != null)
					logger.info("default is " + def);
				op.setDefaultValue(def);

				op.setIsNull(cols.getInt("NULLABLE"));

				op.setFieldname(columnName.toLowerCase());

				op.setType(cols.getInt("DATA_TYPE"));
				op.setSize(cols.getInt("COLUMN_SIZE"));
				// Compared case-insensitively against the name as the driver returned it.
				if (columnName.equalsIgnoreCase(pkfield))
					op.setPk(true);
				else {
					op.setPk(false);
				}
				if (ikMap.containsKey(columnName.toLowerCase())) {
					op.setUni(true);
				}

				if (fkMap.containsKey(columnName.toLowerCase())) {
					op.setFk(true);
					op.setFkTable(fkMap.get(columnName.toLowerCase()).toString());
				} else {
					op.setFk(false);

				}

				colInfoMap.put(columnName.toLowerCase(), op);
				logger.info(".............................." + columnName);
				// Display name joins column, remark and foreign key table: column USER_ID with
				// remark owner pointing at users gives USER_ID-owner-users.
				String name = columnName;
				if (op.getRemark() != null) {
					name += "-" + op.getRemark();
				}
				if (op.getFkTable() != null) {
					name += ("-" + op.getFkTable());
				}

				b.set("id", columnName);
				b.set("name", name);
				v.add(b);
			}
			// Three underscores here, while schema table lists use two.
			putIntoMap(tableName + "___metalist", v);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("", e);
			System.out.println("ignored ... ");
			throw e;
		} finally {
			if (pks != null)
				pks.close();
			if (fks != null)
				fks.close();
			if (iks != null)
				iks.close();
			if (pk != null)
				pk.close();
			if (cols != null)
				cols.close();
		}
		return colInfoMap;
	}

	/**
	 * Lower-cases the caller's filter list in place, then caches every matching table of the
	 * schema using one connection that is released in the finally block.
	 */
	private void fillDBInfo(List tableNames, String schemaName) throws SQLException {
		System.out.println("begin fill ");
		if (tableNames != null) {
			for (int i = 0; i < tableNames.size(); i++) {
				System.out.println("to upper " + tableNames.get(i));
				tableNames.set(i, ((String) tableNames.get(i)).trim().toLowerCase());
			}
		}
		if (dbinfo == null) {
			dbinfo = new HashMap();
		}
		if (schemainfo == null) {
			schemainfo = new HashMap();
		}

		Connection con = DBPool.getInstance().getConnection();
		DatabaseMetaData dbMetaData = con.getMetaData();
		DB_TYPE = dbMetaData.getDatabaseProductName();
		System.out.println("db type is " + DB_TYPE);
		// Shares the detected product name with QueryFactory.
		QueryFactory.DATABASE_TYPE = DB_TYPE;
		String[] t = new String[] { "TABLE", "VIEW" };
		System.out.println("begin get tables from " + schemaName);
		ResultSet tables = null;
		if (DB_TYPE.equalsIgnoreCase("mysql")) {
			tables = dbMetaData.getTables(schemaName, null, null, t);
		} else if (DB_TYPE.equalsIgnoreCase("oracle")) {
			schemaName = schemaName.toUpperCase();
			tables = dbMetaData.getTables(null, schemaName, null, t);
		}
		logger.info("tables " + tables);
		try {
			List tablev = new ArrayList();

			while (tables.next()) {
				String tablename = tables.getString("TABLE_NAME");
				String tabletype = tables.getString("TABLE_TYPE");
				// System tables are skipped, as are tables missing from a non-null filter and
				// names containing "$" after the first character.
				if (tabletype.equals("SYSTEM TABLE")) {
					System.out.println("System table ,continue");
					continue;
				}
				if (tableNames != null && !tableNames.contains(tablename.toLowerCase())) {
					continue;
				}
				if (tablename.indexOf("$") > 0) {
					continue;
				}
				BizObject b = new BizObject("table");
				b.set("name", tablename);
				b.set("id", tablename);

				tablev.add(b);
				System.out.println("BizObject: " + tablename + "  " + tabletype);
				logger.info(tablename + "  " + tablev.size() + " " + tabletype);

				Map map = null;
				try {
					map = getProperties(schemaName, tablename, tabletype, con);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}

				dbinfo.put(tablename.toLowerCase(), map);
				schemainfo.put(tablename.toLowerCase(), schemaName);
			}
			putIntoMap(schemaName + "__metalist", tablev);

		} catch (Exception e) {
			logger.error("error", e);
			e.printStackTrace();
			throw e;
		} finally {
			if (tables != null)
				tables.close();
			DBPool.getInstance().releaseConnection(con);
		}
	}

	private void fillDBInfo(String schema) throws SQLException {
		fillDBInfo(null, schema);
	}

	private void fillDBInfo() throws SQLException {
		// Falls back to the schema named depot.
		fillDBInfo(null, "depot");
	}

	public boolean existTable(String tablename) {
		return dbinfo.containsKey(tablename.toLowerCase());
	}

	public Map getDBInfo(String tablename) {
		return (Map) dbinfo.get(tablename.toLowerCase());
	}

	public void setDBInfo(String tablename, Map map) {
		logger.info("tablename " + tablename);
		dbinfo.put(tablename.toLowerCase(), map);
	}

	public String getSchemaName(String tablename) {
		return (String) schemainfo.get(tablename.toLowerCase());
	}

	/**
	 * Unknown tables give null; if no table has been read yet, primaryKeys is null and the caught
	 * exception yields an empty string.
	 */
	public String getPrimaryKeyField(String tableName) {
		try {
			String pk = (String) primaryKeys.get(tableName.toLowerCase());
			return pk;
		} catch (Exception e) {
			System.out.println("&&Can't find primary key field for table " + tableName);
			return "";
		}

	}

	/**
	 * ss is assigned before any schema is read, so if one fails, later calls skip initialisation
	 * and isInitialed stays false.
	 */
	public static void initialData(List tableNames, List<String> schemas) throws SQLException {
		if (ss == null) {
			try {
				ss = new SingletonStructure();
				List schemav = new ArrayList();
				for (String schema : schemas) {
					ss.fillDBInfo(tableNames, schema);

					BizObject b = new BizObject("schema");
					b.set("id", schema);
					b.set("name", schema);
					schemav.add(b);

				}
				putIntoMap("root_metalist", schemav);
				ss.initialed = true;
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Creates the shared cache map on first use.
	 */
	private static void putIntoMap(String key, Object b) {
		if (SystemKit.cacheListMap == null) {
			SystemKit.cacheListMap = new HashMap();
		}
		SystemKit.cacheListMap.put(key, b);

	}

	public static void initialData(List tableNames, String schema) throws SQLException {

		if (ss == null) {
			try {
				ss = new SingletonStructure();
				ss.fillDBInfo(tableNames, schema);
				ss.initialed = true;
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	public static void initialData() throws SQLException {
		initialData(null, "");
	}

	public static void initialData(String schema) throws SQLException {
		initialData(null, schema);
	}

	/**
	 * Same as the list form of initialData but with no table filter.
	 */
	public static void initialSchemaData(List<String> schemas) throws SQLException {

		if (ss == null) {
			try {
				ss = new SingletonStructure();
				List schemav = new ArrayList();
				for (String schema : schemas) {
					ss.fillDBInfo(schema);

					BizObject b = new BizObject("schema");
					b.set("id", schema);
					b.set("name", schema);
					schemav.add(b);

				}
				SingletonStructure.putIntoMap("root_metalist", schemav);
				ss.initialed = true;
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	public static boolean isInitialed() {
		if(ss==null){
			return false;
		}
		return ss.initialed;
	}
	public static SingletonStructure getInstance() {
		if (ss == null) {
			throw new IllegalStateException(
					"SingletonStructure not initialized, invoke initialData() method to initial it");
		}
		return ss;
	}

	public static String getMAIN_SCHEMA() {
		return MAIN_SCHEMA;
	}

	public static void setMAIN_SCHEMA(String main_schema) {
		MAIN_SCHEMA = main_schema;
	}
	}
