/*
 * Base for record objects that act as a Map from lower-cased column names to values and also as a
 * MongoDB DBObject. Values live in the HashMap field map, and put, remove, getObject and set
 * lower-case their key, so callers may use any case. Every typed getter reads through getObject,
 * and most of them parse the text that getString returns, which turns null into "" and a nested
 * BizObject into its id. The map stays null until initialMap (also run by setIDColumn) or setMap
 * assigns it, so map-backed calls need one of those first. The min and max maps hold optional
 * range query values and are created on first use.
 */
package tool.dao;

import com.mongodb.DBObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * <p>Title:有数据库操作的类、都继承这个类</p>
 * 可以添加Min和Max的动态查询参数
 */
public abstract class AbstractSysObj implements Map, Serializable, Cloneable,
		DBObject {
	/**
	 * One logger shared by every subclass; the getters log number-parse and null-pointer failures
	 * here.
	 */
	static Logger logger = Logger.getLogger(AbstractSysObj.class);
	/**
	 * 标识该对象可以修改
	 */
	protected boolean Editable = true;
	/**
	 * 标识该对象可以进行查询
	 */
	protected boolean Querable = true;

	/**
	 * This class only stores and returns this flag; nothing here reads it.
	 */
	private boolean expired = false;

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean isEditable() {
		return Editable;
	}

	/**
	 * 设置该对象可以修改
	 */
	public void setEditable() {
		Editable = true;
	}

	/**
	 * 设置该对象可以进行查询
	 */
	public void setQuerable() {

		Querable = true;
	}

	/**
	 *  复制这个对象及其数据
	 * @return
	 */
	public abstract AbstractSysObj duplicate();

	/**
	 * 标识该对象可以进行查询
	 */
	public boolean isQuerable() {
		return Querable;
	}

	/**
	 * schemaname
	 */
	protected String SCHEMANAME;

	public String getSchemaName() {
		return SCHEMANAME;
	}

	public void setSchemaName(String schemaname) {
		SCHEMANAME = schemaname;
	}

	/**
	 * 设置map的内容
	 * 
	 * @param map
	 */
	public void setMap(HashMap map) {
		this.map = map;
	}

	/**
	 * 返回一个一新的Object,
	 * @return
	 */
	public abstract AbstractSysObj cloneNewObj();

	/**
	 * 通过字段名字，返回该字段对应的JdbcType
	 */
	public abstract int getJdbcType(String param);

	/**
	 * 通过字段名字，返回该字段对应的Java类型
	 */
	public abstract String getJavaType(String param);

	/**
	 * 表名字
	 */
	protected java.lang.String TABLENAME;
	/**
	 * 模块名
	 */
	protected java.lang.String NAME;
	protected java.lang.String PREFIX;
	/**
	 * 主键
	 */
	protected java.lang.String IDCOLUMN;
	/**
	 * 排序字段
	 */
	protected java.lang.String ORDERBY;

	/**
	 * 本模块的所有属性字段名
	 */
	protected java.lang.String[] columns;
	/**
	 * 本模块的所有属性字段对应的数据库值
	 */
	protected HashMap map;
	/**
	 * A condition that is always true when used in SQL; setHardcoreFilter replaces it.
	 */
	protected String hardcoreFilter = " 1=1 ";
	/**
	 * minVmap and maxVmap stay null until setMinValue or setMaxValue creates them, and
	 * isQueryParamEmpty tests only that nullness, so a created but empty map still counts as a
	 * query parameter.
	 */
	Map minVmap;// 存储查询 各个字段的 最小值
	Map maxVmap;// 存储查询 各个字段的 最大值

	/**
	 * 获得表名
	 */
	public java.lang.String getTableName() {
		return TABLENAME;
	}

	/**
	 * 设置表名
	 */
	public void setTableName(String tn) {
		TABLENAME = tn;
	}

	/**
	 * 获得模块前缀
	 * 
	 * @return String
	 */
	public java.lang.String getPrefix() {
		return PREFIX;
	}

	/**
	 * 获得模块名
	 */
	public java.lang.String getName() {
		return NAME;
	}

	/**
	 * 设置模块名
	 */
	public void setName(String name) {
		NAME = name;
	}

	/**
	 * 获得表主键
	 * 
	 * @return String
	 */
	public java.lang.String getIDColumn() {
		return IDCOLUMN;
	}

	public java.lang.String getOrderBy() {
		return ORDERBY;
	}

	/**
	 * 获得本模块所有属性字段名
	 * 
	 * @return String[]
	 */
	public java.lang.String[] getColumns() {
		return columns;
	}

	public java.lang.String[] getKeys() {
		// Keys come from the value map, not from columns, and each is cast to String, so a
		// non-String key added through putAll or setMap throws ClassCastException.
		Object[] keys = keySet().toArray();
		java.lang.String[] result = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			result[i] = (String) keys[i];
		}
		return result;
	}

	/**
	 * 设置本模块所有属性字段名
	 * @param cols
	 */
	public void setColumns(java.lang.String[] cols) {
		columns = cols;
	}

	/**
	 * 获得本模块所有属性字段对应的数据库值
	 * 
	 * @return HashMap
	 */
	public HashMap getMap() {
		return map;
	}

	/**
	 * 附加硬编码的查询条件;
	 * @return
	 */
	public String getHardcoreFilter() {
		return hardcoreFilter;
	}
	
	/**
	 * 判断map中，含有存储的内容有多少个；负责返回map.size
	 * @return
	 */
	public int size() {
		// Like the other Map methods below, this needs map to be non-null and throws
		// NullPointerException before initialMap or setMap has run.
		return map.size();
	}

	/**
	 * 判断下map是否是空；负责返回map.isEmpty
	 * @return
	 */
	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * 判断下map+查询参数是否是空；负责返回map+querymap.isEmpty
	 * @return
	 */
	public boolean isQueryParamEmpty() {
		if (map.isEmpty() && minVmap == null && maxVmap == null) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否包含键值,map
	 * @param key
	 * @return
	 */
	public boolean containsKey(Object key) {
		boolean flag = false;
		// Looks the name up in columns, not in the value map, so a declared column with no value
		// still returns true; the key is lower-cased but the column names are compared as stored,
		// which initialMap lower-cases.
		String col = (String) key;
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equals(col.toLowerCase())) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 判断，map中是否包含指定值,map
	 * @param value
	 * @return
	 */
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	/**
	 * map
	 * @param key
	 * @return
	 */
	public Object put(Object key, Object value) {
		// Lower-casing makes "Name" and "name" share one entry; unlike set, this does not append
		// to columns or convert dates.
		String param = key.toString().toLowerCase();
		return map.put(param, value);
	}

	/**
	 * map
	 * @param key
	 * @return
	 */
	public Object remove(Object key) {
		return map.remove(key.toString().toLowerCase());
	}

	/**
	 * map
	 * @param t
	 */
	public void putAll(Map t) {
		// Keys are copied as given, without lower-casing, so a mixed-case key added here cannot be
		// reached through getObject.
		map.putAll(t);
	}

	/**
	 * map
	 * @return
	 */
	public Set keySet() {
		// keySet, values and entrySet return the live views of map, so changes through them change
		// this object.
		return map.keySet();
	}

	/**
	 * map
	 * @return
	 */
	public Collection values() {
		return map.values();
	}

	/**
	 * map
	 * @return
	 */
	public Set entrySet() {
		return map.entrySet();
	}

	public String getString(String param, String defaultvalue) {

		// A missing, null or blank value gives the default, for example a stored "  " trims to ""
		// and returns defaultvalue.
		if (getString(param).equals("")) {
			return defaultvalue;
		} else {
			return getString(param);
		}

	}

	/**
	 * 返回一个指定字段的string类型结果
	 * @param param
	 * @return
	 */
	public String getString(String param) {
		try {
			Object o = getObject(param);
			// A nested BizObject is represented by its own id, or by "" when its id column is
			// unset; any other value becomes its trimmed toString, so " abc " gives "abc" and
			// Integer 42 gives "42".
			if (BizObject.class.isInstance(o)) {
				AbstractSysObj sysObj = (AbstractSysObj) o;
				if (sysObj.IDCOLUMN == null || sysObj.IDCOLUMN.equals("")) {
					return "";
				}
				return sysObj.getId();
			} else {
				if (o == null) {
					return "";
				}
				return o.toString().trim();
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
			logger.error(e);
			return "";
		}
	}

	/**
	 * 返回一个Object类型的结果
	 * @param param
	 * @return
	 */
	public Object getObject(String param) {
		// A null param throws NullPointerException here.
		return map.get(param.toLowerCase());
	}

	/**
	 * 返回一个整数型
	 * @param param
	 * @return
	 */
	public int getIntegerValue(String param) {
		return getInt(param, 0);
	}

	/**
	 * 返回一个boolean型；用于sql型bit转换
	 * @param param
	 * @return
	 */
	public boolean getBoolean(String param) {
		// Unboxes directly, so a missing value throws NullPointerException and a non-Boolean
		// throws ClassCastException.
		Object o = getObject(param);
		return ((Boolean) o).booleanValue();
	}

	public InputStream getInputStream(String param) throws Exception {
		InputStream value = null;
		try {
			Object obj = getObject(param);
			// A File opens a new FileInputStream that the caller must close; a byte[] is wrapped;
			// any other value, null included, returns null.
			if (File.class.isInstance(obj)) {
				File f = (File) obj;

				FileInputStream fileinp = new FileInputStream(f);
				value = fileinp;
				logger.info(" f  size is " + f.length());
			} else if (byte[].class.isInstance(obj)) {
				byte[] b = (byte[]) getObject(param);
				ByteArrayInputStream ins = new ByteArrayInputStream(b);
				value = ins;
			}
			return value;
		} catch (Exception e) {
			throw e;
		}
	}

	public InputStream getBinaryStream(String param) throws Exception {
		try {

			// Plain cast: null passes through and a value of another type throws
			// ClassCastException, which is rethrown.
			return (InputStream) getObject(param);

		} catch (Exception e) {
			throw e;
		}
	}

	public File getFileObject(String param) throws Exception {
		try {

			return (File) getObject(param);

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 返回一个比较长的整数型
	 * @param param
	 * @return
	 */
	public long getLongValue(String param) {
		// No default here: a missing value reaches getLong as "" and throws NumberFormatException.
		return getLong(param);
	}

	/**
	 * 返回一个比较长的整数型
	 * @param param
	 * @param i 当数据库中没有数据时输出的默认值
	 * @return
	 */
	public long getLongValue(String param, long i) {
		// Only a blank value falls back, for example "" returns i while "12x" rethrows the parse
		// error.
		try {
			return getLong(param);
		} catch (NumberFormatException e) {
			if (!"".equals(getString(param))) {
				throw e;
			} else {
				return i;
			}

		}

	}

	/**
	 * 返回一个整数型
	 * @param param
	 * @param i 默认值，当数据库中没有此字段时，被调用
	 * @return
	 */
	public int getInt(String param, int i) {
		// getIntegerValue(param) calls getInt(param, 0), which lands here, so both share the
		// blank-means-default rule below.
		return getIntegerValue(param, i);
	}

	/**
	 * 返回一个整数型，并提供一个默认值
	 * @param param 表字段
	 * @param i 默认值
	 * @return
	 */
	public int getIntegerValue(String param, int i) throws NumberFormatException {
		// A missing or blank value parses "" and fails, then returns i; a non-blank unparseable
		// value such as "3.5" is logged and rethrown.
		try {
			return getInteger(param).intValue();
		} catch (NumberFormatException e) {
			if (!"".equals(getString(param))) {
				logger.error(e);
				throw e;
			} else {
				return i;
			}
		}
	}

	public Integer getInteger(String param) {
		Integer result = null;
		try {
			result = new Integer(getString(param).trim());
			return result;
		} catch (NumberFormatException e) {
			throw e;
		}

	}

	public Long getLong(String param) {
		Long result = null;
		try {
			result = new Long(getString(param).trim());
			return result;
		} catch (NumberFormatException e) {
			throw e;
		}

	}

	public char getChar(String param) {
		char result = '\0';
		try {
			// An empty string makes charAt fail, and the caught exception yields '\0'.
			result = getString(param).charAt(0);
			return result;
		} catch (StringIndexOutOfBoundsException e) {
			return result;
		}

	}

	public BigDecimal getBigDecimal(String param) {

		BigDecimal result = new BigDecimal("0.00");
		// Blank or missing values give null rather than zero; otherwise the text is parsed as is,
		// so "1.50" keeps scale 2.
		if (getString(param).equals("")) {
			return null;
		}
		try {
			result = new BigDecimal(getString(param));
			return result;
		} catch (NumberFormatException e) {
			throw e;
		}

	}

	public BigDecimal getBigDecimal(String param, double bd) {

		BigDecimal result = new BigDecimal(0.0);
		try {
			// Any parse failure, blank or not, falls back to bd through its decimal string, so 2.5
			// becomes exactly 2.5 rather than a binary expansion.
			result = new BigDecimal(getString(param));
		} catch (NumberFormatException e) {
			result = new BigDecimal(bd + "");
		}
		return result;

	}

	public double getDouble(String param, double def) {
		double result = 0.00;
		try {
			// Same rule as getLongValue with a default: blank gives def, non-blank garbage
			// rethrows.
			result = Double.parseDouble(getString(param));

		} catch (NumberFormatException e) {
			if (!"".equals(getString(param))) {
				throw e;
			} else {
				return def;
			}
		}
		return result;
	}

	public Double getDouble(String param) {
		Double result = null;
		try {
			// No default, so a blank or missing value throws NumberFormatException.
			result = new Double(getString(param));
			return result;
		} catch (NumberFormatException e) {
			throw e;
		}

	}

	public Timestamp getTimestamp(String param) {
		// set stores every java.util.Date except Time as Timestamp, so dates stored through set
		// come back here; a value stored as another type through put throws ClassCastException.
		param = param.toLowerCase();
		Object obj = getObject(param);
		if (obj == null) {
			return null;
		}
		return (Timestamp) obj;
	}

	// oracle 专用：通过反射调用值对象的timestampValue方法

	public Timestamp getOracleTimestamp(String param) {
		try {
			// Calls a no-argument timestampValue method by reflection on whatever value is stored;
			// any failure, including a null value or a missing method, returns null.
			Object value = getObject(param);
			Class clz = value.getClass();
			Method method = clz.getMethod("timestampValue", null);
			return (Timestamp) method.invoke(value, null);
		} catch (Exception e) {
			return null;
		}

	}

	public Time getTime(String param) {
		param = param.toLowerCase();
		Object obj = getObject(param);
		if (obj == null) {
			return null;
		}
		return (Time) obj;
	}

	public Calendar getCalendar(String param) {
		Calendar result = Calendar.getInstance();
		// Calls getDate twice; a missing value returns null rather than the current time.
		if (getDate(param) != null) {
			result.setTime(getDate(param));

		} else {
			result = null;
		}
		return result;

	}

	public Date getDate(String param) {
		param = param.toLowerCase();
		Object obj = getObject(param);
		if (obj == null) {
			return null;
		}
		// The millisecond value is copied whole, so the resulting java.sql.Date keeps the time of
		// day, which lets the HH:mm pattern in getFormatedDate show hours.
		if (Timestamp.class.isInstance(obj)) {
			Timestamp timeS = getTimestamp(param);
			Date time = new Date(timeS.getTime());
			return time;
		} else if (Date.class.isInstance(obj)) {
			Date time = (Date) obj;
			return time;
		} else if (java.util.Date.class.isInstance(obj)) {

			java.util.Date date = (java.util.Date) obj;
			Date time = new Date(date.getTime());
			return time;
		} else {
			// Text values are not parsed, so a stored date string ends up here as a
			// RuntimeException.
			throw new RuntimeException("it is not a Date Object here "
					+ obj.getClass() + "." + obj);

		}

	}

	public String getFormatedDate(String param, String formatstring) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		// An empty pattern means "yyyy-MM-dd HH:mm"; a null pattern throws NullPointerException.
		if (formatstring.equals("")) {
			formatstring = "yyyy-MM-dd HH:mm";
		}
		sdf.applyPattern(formatstring);
		java.sql.Date date = getDate(param);
		if (null != date) {
			return sdf.format(date);
		} else {
			return "";
		}

	}

	public String getFormatedDate(String param) {
		SimpleDateFormat sdf = new SimpleDateFormat();
		String formatstring = "yyyy-MM-dd";
		sdf.applyPattern(formatstring);
		java.sql.Date date = getDate(param);
		if (null != date) {
			return sdf.format(date);
		} else {
			return "";
		}

	}

	/**
	 * 给指定的对象做赋值，字段名字；
	 * @param param
	 * @param o
	 */
	public void set(String param, Object o) {
		// When there is no table name, unknown fields are appended to columns so containsKey,
		// haveColumn and clearEmptyParam see them, for example columns {"a"} after set("B", x)
		// becomes {"a","b"}; with a table name set, columns stays fixed.
		param = param.toLowerCase();
		if (TABLENAME == null || getTableName().equals("")) {
			// 非Biz对象：字段不存在时追加到columns
			if (columns != null) {
				boolean exist = false;
				for (int i = 0; i < columns.length; i++) {
					if (columns[i].equals(param)) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					java.lang.String[] cols = new java.lang.String[columns.length + 1];
					for (int i = 0; i < columns.length; i++) {
						cols[i] = columns[i];
					}
					cols[columns.length] = param;
					columns = cols;
				}
			} else {
				columns = new java.lang.String[] { param };
			}
		}
		/**
		 * 日期统一转为Timestamp存放，Time 除外
		 */
		if (java.util.Date.class.isInstance(o) && !(o instanceof Time)) {
			// This includes java.sql.Date, which getTimestamp and getDate then read back as a
			// Timestamp.
			o = new Timestamp(((java.util.Date) o).getTime());
		}
		map.put(param, o);
	}

	/**
	 * set ID
	 * @param o
	 */
	public void setID(String o) {
		// Uses IDCOLUMN without lower-casing; getID returns "" when IDCOLUMN is null because
		// getString catches the NullPointerException, while getId throws instead.
		map.put(IDCOLUMN, o);
	}

	/**
	 * 获取id
	 * @return
	 */
	public String getID() {
		return getString(IDCOLUMN);
	}

	/**
	 * 获取标示ID，get Id
	 * @return
	 */
	public String getId() {
		if (IDCOLUMN == null) {
			throw new RuntimeException(TABLENAME + "'s ID COLUMN not be initialed");

		}
		return getString(IDCOLUMN);
	}

	/**
	 * clear all values
	 */
	public void clear() {
		map.clear();
	}

	protected void initialMap(java.lang.String[] columns) {
		// PREFIX must be non-null. Names are lower-cased in the caller's own array, the id column
		// is swapped into the last slot, and all stored values are dropped, e.g.
		// {"id","name","age"} with id "id" becomes {"age","name","id"}.
		PREFIX = PREFIX.toLowerCase();
		if (IDCOLUMN != null) {
			IDCOLUMN = IDCOLUMN.toLowerCase();
		}
		if (ORDERBY != null) {
			ORDERBY = ORDERBY.toLowerCase();
		}
		int len = columns.length;
		for (int j = 0; j < len; j++) {
			columns[j] = columns[j].toLowerCase();
		}
		if (len > 0 && !columns[len - 1].equals(IDCOLUMN)) {
			for (int i = 0; i < len - 1; i++) {
				if (columns[i].equals(IDCOLUMN)) {
					columns[i] = columns[len - 1];
					columns[len - 1] = IDCOLUMN;
				}
			}
		}
		map = new HashMap();
	}

	/**
	 * 设置主键字段，并重新初始化字段和map
	 * 
	 * @param idcol 主键字段名
	 */
	public void setIDColumn(String idcol) {
		IDCOLUMN = idcol;
		// Rebuilds through initialMap, so every stored value is lost and columns must already be
		// non-null.
		initialMap(columns);

	}

	public void setOrderBy(String ob) {
		ORDERBY = ob;

	}

	public void setHardcoreFilter(String ob) {
		hardcoreFilter = ob;
	}

	/**
	 * 判断参数是否合法，这是个可以被覆盖的方法,若要被覆盖的子类需要在insert和update之前判断数据的合法性，则应该写一个validate方法；
	 * 在insert或update之前判断数据的合法性，直接抛出异常。
	 * @return boolean 是否合法，合法返回的是true,不合法返回的是false。
	 */
	public boolean validate() {
		return true;
	}

	/**
	 * 作比较运算；判断对象是不是相同；
	 */
	public int hashCode() {
		// Based only on map, so objects that equals accepts, which needs equal maps, get equal
		// hash codes.
		return map.hashCode();
	}

	/**
	 * 两个表中的所有字段一模一样的时候返回true.否则返回false.
	 */

	public boolean equals(Object obj) {
		try {
			// When this object has no table name only the two maps are compared; otherwise the
			// table names must match too.
			if (Class.forName("tool.dao.AbstractSysObj").isInstance(obj) == false) {
				return false;
			} else {
				AbstractSysObj ao = (AbstractSysObj) obj;
				if (this.getTableName() != null
						&& !(this.getTableName().equals(ao.getTableName()))) {
					return false;
				}
				if (!this.getMap().equals(ao.getMap())) {
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 某个字段名是否合法
	 * @param field
	 * @return
	 */
	public boolean haveColumn(String field) {

		// A null columns array accepts any field; the match ignores case, unlike containsKey.
		if (columns == null)
			return true;
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equalsIgnoreCase(field)) {
				return true;
			}
		}
		return false;
	}

	public String toString2() {
		return super.toString();
	}

	/**
	 * 返回json格式的字符串
	 */
	public String toString() {
		if (this == null || map == null) {

			return "map is empty  " + super.toString();
		}
		String returnStr = "";
		// A schema-qualified name such as "db.user" is shortened to "user" and wraps the fields as
		// {"user":{...}}.
		if (TABLENAME != null && !TABLENAME.equals("")) {
			String s = TABLENAME;
			int i = TABLENAME.indexOf('.');
			if (i >= 0) {
				s = TABLENAME.substring(i + 1);
			}
			returnStr = "{\"" + s + "\":{";
		} else {
			returnStr += "{";
		}
		Iterator it = map.keySet().iterator();
		// 一个 keyset的迭代
		int i = 0;
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj != null) {
				String key = obj.toString();
				// Null values are skipped before the counter advances, so the comma is added only
				// before entries after the first written one.
				if (getObject(key) == null) {
					continue;
				}
				if (i != 0) {
					returnStr += ",";
				}

				if (getObject(key) != null
						&& BizObject.class.isInstance(getObject(key))) {

					StringEscapeUtils.escapeHtml4("");
					// A BizObject value is written as its name, a dot and its id.
					returnStr += "\"" + key + "\":\""
							+ ((BizObject) getObject(key)).getName() + "."
							+ getString(key) + "\"";
				}

				else

				if (getObject(key) != null) {
					// Lists are inserted raw through their own toString, so a list of these
					// objects nests their JSON output, while other values are quoted and escaped
					// for JavaScript.
					if (List.class.isInstance(getObject(key))) {
						String ret = getObject(key).toString();

						returnStr += "\"" + key + "\":" + ret;
					} else {
						String ret = StringEscapeUtils.escapeEcmaScript(getObject(key)
								.toString());

						returnStr += "\"" + key + "\":\"" + ret + "\"";
					}

				}
			}
			i++;

		}

		if (TABLENAME != null && !TABLENAME.equals("")) {
			returnStr += "}}";
		} else {
			returnStr += "}";
		}

		return returnStr;
	}

	/**
	 * Builds plain debug text with the table name, the object's default identity string and one
	 * name[...] value[...] line per key; null values print as "value[null]".
	 */
	public String toStringXml() {
		if (this == null || map == null) {

			return "map is empty  " + super.toString();
		}

		String returnStr = "";

		returnStr = "\n\n TABLE.name(" + TABLENAME + ")";

		returnStr += " " + super.toString() + "\n{";
		Iterator it = map.keySet().iterator();
		// 一个 keyset的迭代

		while (it.hasNext()) {

			Object obj = it.next();
			if (obj != null) {
				String key = obj.toString();
				returnStr += "\n   name[" + key + "],";
				if (getObject(key) != null
						&& BizObject.class.isInstance(getObject(key))) {
					returnStr += "  value[BizObject("
							+ ((BizObject) getObject(key)).getName() + ")."
							+ getString(key) + "]";

				}

				else

				{
					returnStr += "  value[" + getObject(key) + "]";
				}

			}
		}
		returnStr += "\n}";

		return returnStr;
	}
/**
 * 获取动态参数 最小值
 */
	public Object getMinValue(String key) {
		if (minVmap != null) {
			// Keys are lower-cased the same way as the value map, and null is returned before any
			// minimum has been set.
			return minVmap.get(key.toLowerCase());
		} else {
			return null;
		}
	}
	/**
	 * 设置动态参数 最小值
	 * @param key 表中的列名
	 * @param value 用于筛选条件
	 */

	public void setMinValue(String key, Object value) {
		if (minVmap == null) {
			minVmap = new HashMap();
		}
		minVmap.put(key.toLowerCase(), value);
	}
/**
 * 获取动态参数 最大值
 */
	public Object getMaxValue(String key) {
		if (maxVmap != null) {
			return maxVmap.get(key.toLowerCase());
		} else {
			return null;
		}
	}
	/**
	 * 设置动态参数 最大值
	 * @param key 表中的列名
	 * @param value 用于筛选条件
	 */

	public void setMaxValue(String key, Object value) {
		if (maxVmap == null) {
			maxVmap = new HashMap();
		}
		maxVmap.put(key.toLowerCase(), value);
	}

	/**
	 * 清除空值
	 */
	public void clearEmptyParam() {
		// Removes each declared column whose string form is blank, which covers null, "",
		// whitespace and a BizObject with no id; a null columns array throws NullPointerException.
		String[] cols = getColumns();
		for (int i = 0; i < cols.length; i++) {
			if (getString(cols[i]).equals("")) {
				this.remove(cols[i]);
			}
		}
	}

	/**
	 * Both objects have no table name, so set appends each field to columns, the date is stored as
	 * a Timestamp, and the list prints through the nested toString output.
	 */
	public static void main(String[] args) {
		BizObject m = new BizObject();
		m.set("a", "a");
		m.set("b", "b");
		BizObject m2 = new BizObject();
		m2.set("a", "a");
		m2.set("b", "b");
		m2.set("c", new java.util.Date());
		List<BizObject> v = new ArrayList<BizObject>();
		v.add(m2);
		v.add(m2);
		m.set("data", v);
		System.out.println(m);
	}

}
