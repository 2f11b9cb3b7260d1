package tool.dao;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bson.BSONObject;

import tool.dao.util.ObjectProperty;

/**
 * 一条表记录；表结构来自 SingletonStructure。未知的名字得到一个自由对象，set 时追加字段
 */
public class BizObject extends AbstractSysObj {

	/**
	 * 字段名 -> 字段结构
	 */
	public Map<String, ObjectProperty> colsInfo;

	private boolean partial = false;

	public BizObject() {
		this("");
	}

	public BizObject(String type) {
		initialType(type);
		map = new HashMap();
	}

	/**
	 * 按类型设置表名、主键、字段，不动已有的值
	 */
	private void initialType(String type) {
		String name = type == null ? "" : type.trim().toLowerCase();
		if (name.indexOf('.') >= 0) {
			name = name.substring(name.lastIndexOf('.') + 1);
		}
		NAME = name;
		colsInfo = null;
		try {
			if (!name.equals("")) {
				colsInfo = SingletonStructure.getInstance().getDBInfo(name);
			}
		} catch (IllegalStateException e) {
			logger.debug("structure not initialed, free object " + name);
		}
		if (colsInfo == null) {
			TABLENAME = "";
			IDCOLUMN = "id";
			PREFIX = "";
			columns = new String[0];
			return;
		}
		SingletonStructure ss = SingletonStructure.getInstance();
		SCHEMANAME = ss.getSchemaName(name);
		if (SCHEMANAME == null || SCHEMANAME.equalsIgnoreCase(SingletonStructure.getMAIN_SCHEMA())) {
			TABLENAME = name;
		} else {
			TABLENAME = SCHEMANAME.toLowerCase() + "." + name;
		}
		String pk = ss.getPrimaryKeyField(name);
		IDCOLUMN = (pk == null || pk.equals("")) ? "id" : pk;
		PREFIX = name.length() > 4 ? name.substring(0, 4) : name;
		HashMap old = map;
		columns = colsInfo.keySet().toArray(new String[0]);
		initialMap(columns);
		if (old != null) {
			map = old;
		}
	}

	/**
	 * 换成另一种类型，保留已有的值
	 */
	public void resetObjType(String type) {
		initialType(type);
	}

	public QueryFactory getQF() {
		return QueryFactory.getInstance(NAME);
	}

	/**
	 * 外键字段 col 指向的记录
	 */
	public BizObject getBizObj(String col) throws SQLException {
		ObjectProperty op = colsInfo == null ? null : colsInfo.get(col.toLowerCase());
		if (op == null || !op.isFk() || getString(col).equals("")) {
			return null;
		}
		return new BizObject(op.getFkTable()).getQF().getByID(getString(col));
	}

	/**
	 * 外键指向本记录的 childType 记录
	 */
	public List getList(String childType) throws SQLException {
		BizObject child = new BizObject(childType);
		for (String col : child.getColumns()) {
			ObjectProperty op = child.colsInfo.get(col);
			if (op.isFk() && op.getFkTable().equalsIgnoreCase(NAME)) {
				child.set(col, getId());
				return child.getQF().query(child);
			}
		}
		return new ArrayList();
	}

	/**
	 * 查询值的标识，用于缓存
	 */
	public String getCacheId() {
		StringBuilder sb = new StringBuilder();
		for (Object e : new TreeMap(map).entrySet()) {
			Map.Entry en = (Map.Entry) e;
			Object v = en.getValue();
			sb.append(en.getKey()).append('=').append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v).append(';');
		}
		if (minVmap != null) {
			sb.append("min").append(new TreeMap(minVmap));
		}
		if (maxVmap != null) {
			sb.append("max").append(new TreeMap(maxVmap));
		}
		return sb.toString();
	}

	public BizObject duplicate() {
		BizObject b = cloneNewObj();
		b.map.putAll(map);
		if (minVmap != null) {
			b.minVmap = new HashMap(minVmap);
		}
		if (maxVmap != null) {
			b.maxVmap = new HashMap(maxVmap);
		}
		return b;
	}

	public BizObject cloneNewObj() {
		BizObject b = new BizObject();
		b.NAME = NAME;
		b.TABLENAME = TABLENAME;
		b.SCHEMANAME = SCHEMANAME;
		b.IDCOLUMN = IDCOLUMN;
		b.PREFIX = PREFIX;
		b.ORDERBY = ORDERBY;
		b.hardcoreFilter = hardcoreFilter;
		b.columns = columns == null ? null : columns.clone();
		b.colsInfo = colsInfo;
		b.Editable = Editable;
		b.Querable = Querable;
		return b;
	}

	public int getJdbcType(String param) {
		ObjectProperty op = colsInfo == null ? null : colsInfo.get(param.toLowerCase());
		return op == null ? Types.VARCHAR : op.getType();
	}

	public String getJavaType(String param) {
		switch (getJdbcType(param)) {
		case Types.NUMERIC:
		case Types.DECIMAL:
			return "java.math.BigDecimal";
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return "java.lang.Integer";
		case Types.BIGINT:
			return "java.lang.Long";
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return "java.lang.Double";
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return "java.sql.Timestamp";
		case Types.BIT:
		case Types.BOOLEAN:
			return "java.lang.Boolean";
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return "byte[]";
		default:
			return "java.lang.String";
		}
	}

	public Object get(Object key) {
		return getObject(key.toString());
	}

	/* com.mongodb.DBObject */

	public Object put(String key, Object v) {
		return super.put((Object) key, v);
	}

	public void putAll(BSONObject o) {
		putAll(o.toMap());
	}

	public Object get(String key) {
		return getObject(key);
	}

	public Map toMap() {
		return new HashMap(map);
	}

	public Object removeField(String key) {
		return map.remove(key.toLowerCase());
	}

	public boolean containsKey(String key) {
		return containsField(key);
	}

	public boolean containsField(String key) {
		return map.containsKey(key.toLowerCase());
	}

	public void markAsPartialObject() {
		partial = true;
	}

	public boolean isPartialObject() {
		return partial;
	}
}
