/*
 * Builds and runs SQL SELECT statements for BizObject records and turns each result row back into
 * a BizObject. A factory is set up in one of three ways: from one BizObject's column metadata
 * (simpleinitial), from a pair of BizObjects joined through a foreign key (initial), or from
 * caller-supplied select and count SQL (hardInitial). Each path fills QUERYSQL, QUERYCOUNTSQL,
 * hardcoreFilter and ORDERBY, and the constructPreStat overloads later combine these with criteria
 * taken from a BizObject's values, min/max bounds and date ranges. Criteria become '?'
 * placeholders, and constructParams lists their values in the same order, either exact or wrapped
 * in % for the misty mquery form. Public queries go through SandCacheFlue when caching is on and
 * no ActionHandler transaction is open; otherwise they borrow a DBPool connection and map rows
 * with HelpFunc or StaticHelpFunc.
 */
package tool.dao;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.ControllableException;

import tool.cache.SandCacheFlue;
import tool.dao.util.ObjectProperty;


public class QueryFactory {
    /**
     * Mode key passed to the cache's getlist for fuzzy (mquery) lookups.
     */
    private static final String   MISTY     = "m";

    /**
     * Mode key passed to the cache's getlist for exact-match lookups.
     */
    private static final String   ACCURATE  = "a";

    /**
     * Per-thread map from BizObject name to factory, filled by getInstance. A thread gets back the
     * same instance each time, including any filter, order or criteria state that earlier callers
     * left on it.
     */
    private static ThreadLocal<Map> QF_CACHE = new ThreadLocal<Map>();

    /**
     * Object cache used by getByID when BIZCACHEABLE is on. It is created from getDefaultMemCache
     * on first use and then kept for this instance.
     */
    BizCache BIZ_CACHE = null;


    int                           nestlayer = 0;

    /**
     * When true, getInstance reuses the per-thread instance instead of constructing a new factory
     * on each call.
     */
    private static boolean       CACHEABLE = true;

    private static int                  opensession              = 0;

    /**
     * Fetch size applied to the prepared statements built by the constructPreStat overloads.
     */
    private static int                  FETCH_SIZE               = 15;

    public static final String          DATABASE_TYPE_MYSQL      = "MYSQL";

    public static final String          DATABASE_TYPE_ORACLE     = "ORACLE";

    /**
     * Selects the paging dialect in createPagePst. When it equals DATABASE_TYPE_MYSQL, date-range
     * queries use TO_DAYS and the single-object statements use streaming fetch.
     */
    protected static String             DATABASE_TYPE            = DATABASE_TYPE_ORACLE;

    /**
     * Per-column metadata (virtual flag, foreign key, field name) keyed by column name. It is
     * loaded in basicInitial, or borrowed from the row object in HelpFunc when the factory has
     * none.
     */
    private Map<String, ObjectProperty> colsInfo;

    /**
     * Global switch for the query-list cache; it is bypassed whenever ActionHandler reports an
     * open transaction.
     */
    public static boolean        QRYCACHEABLE  = false;
    /**
     * Global switch for the by-id object cache used by getByID, with the same transaction bypass.
     */
    public static boolean        BIZCACHEABLE  = false;

    private static Logger logger = Logger
            .getLogger("DAO");

    private static Logger errorlogger                       = Logger.getLogger(QueryFactory.class.getName());

    /**
     * Text placed after FROM: a single table name, or for two joined objects a list such as 'ta as
     * a,tb as b' built by initial().
     */
    protected String              TABLENAME                 = "";

    /**
     * Plain table names of the joined objects, rebuilt by every call to initial().
     */
    protected List<String> TABLENAMES
    ;

    protected String              NAME                      = "";

    /**
     * Comma-separated select list. For joins, only the first object's columns appear here,
     * qualified by table name, and the list may be prefixed with distinct.
     */
    protected String              TABLECOLUMN               = "";

    protected String              IDCOLUMN                  = "";

    protected String              PREFIX;

    protected String              ORDERBY                   = "";

    protected String              GROUPBY                   = "";

    /**
     * Column names as taken from the template object. In join mode it holds every column of both
     * objects, each qualified by its table name.
     */
    protected String[]            columns;

    /**
     * Fixed condition that starts every generated WHERE. ' (1=1) ' keeps the SQL valid when no
     * other filter exists, so each criterion can always begin with ' and '.
     */
    protected String              hardcoreFilter            = " (1=1) ";

    /**
     * Template object. The column/value query overloads reuse its clear/set state as criteria, and
     * cloneNewObj of it produces each result row.
     */
    protected BizObject      g_aso;

    /**
     * The two objects of a join query. The array constructPreStat replaces this field and reruns
     * initial().
     */
    protected BizObject[] asos;

    /**
     * Base SELECT with its FROM clause; for SQL-text factories it also carries WHERE plus the
     * hardcore filter. Criteria, group by and order by are appended per query.
     */
    public String QUERYSQL;

    /**
     * Set by setHardcoreFilter so that initial(), which rebuilds hardcoreFilter on every join
     * query, starts from the caller's filter instead of ' 1=1 '.
     */
    boolean                       hardcoreFilter_set        = false;

    String                        hardcoreFilter_value;

    /**
     * Count statement matching QUERYSQL; it is the prefix of _csql for single-object queries.
     */
    protected String              QUERYCOUNTSQL;

    /**
     * Last built query text, returned by getSql and written to the error log when execution fails.
     */
    protected String              _sql;

    /**
     * Last built count text, written to the log by getRowCount and the paging readers.
     */
    protected String              _csql;

    protected int                 rowcount                  = 0;

    public final String   INITIALTYPE_ASO  = "ASO";

    public final String   INITIALTYPE_SQL  = "SQL";

    /**
     * Raw sql, count sql and order by passed to the SQL-text constructors, stored in that order.
     */
    private String[]      initialSqlParam  = new String[3];

    /**
     * Connector placed before the second and later criteria. The first criterion always uses ' and
     * ' so it attaches to the hardcore filter; setJoinTerm can change this to ' or '.
     */
    protected String              JOINTERM                  = " and ";

    public String         initialType;

    /**
     * Index 1 into the two-element array returned by constructParams, which selects the %-wrapped
     * values used by mquery.
     */
    public static final int QUERY_TYPE_M = 1;

    /**
     * Index 0 into the constructParams result, which selects exact values.
     */
    public static final int QUERY_TYPE_E = 0;

    /**
     * Builds the factory from caller-supplied select and count SQL with no group by; hardInitial
     * does the work.
     */
    public QueryFactory(String sql, String csql, String orderby) {
        initialType = INITIALTYPE_SQL;
        hardInitial(sql, csql, "", orderby);
    }

    /**
     * Same as above, but also stores a group by for the overloads that read GROUPBY.
     */
    public QueryFactory(String sql, String csql, String groupby, String orderby) {
        initialType = INITIALTYPE_SQL;
        hardInitial(sql, csql, groupby, orderby);
    }

    /**
     * For joins this returns the aliased FROM list built by initial(), not a single name.
     */
    public String getTableName() {
        return TABLENAME;
    }

    /**
     * Stores the raw arguments, tries to find a single table in sql, and when one is found loads
     * its metadata so rows map through HelpFunc. The filter is attached to both statements with '
     * and ' if the text already contains 'where' anywhere (case-insensitive), otherwise with '
     * where '. Group by and order by from the arguments are assigned last, so they replace the
     * order by that basicInitial copied from the metadata.
     */
    private void hardInitial(String sql, String csql, String groupby, String orderby) {

        initialSqlParam[0] = sql;
        initialSqlParam[1] = csql;
        initialSqlParam[2] = orderby;

        // parseTableName returns "" for comma FROM lists or long FROM bodies. In that case g_aso
        // stays null and rows are later mapped by column label.
        TABLENAME = parseTableName(sql);

        if (!TABLENAME.equals("")) {
            g_aso = new BizObject(TABLENAME);
            basicInitial();
        }

        // Example: 'select a from t' becomes 'select a from t where ( (1=1) ) ', while 'select a
        // from t where x=1' gets ' and ( (1=1) ) ' appended.
        if (sql.toLowerCase().indexOf("where") >= 0) {
            QUERYSQL = sql + " and (" + hardcoreFilter + ") ";
        } else {
            QUERYSQL = sql + " where (" + hardcoreFilter + ") ";
        }
        if (csql.toLowerCase().indexOf("where") >= 0) {
            QUERYCOUNTSQL = csql + " and (" + hardcoreFilter + ") ";
        } else {
            QUERYCOUNTSQL = csql + " where (" + hardcoreFilter + ") ";
        }

        GROUPBY = groupby;
        ORDERBY = orderby;

    }

    /**
     * Shortcut that builds a BizObject of the given type and hands it to the metadata constructor.
     */
    public QueryFactory(String objType) {

        this(new BizObject(objType));
    }

    public static QueryFactory getInstance(BizObject bo) {
        return getInstance(bo.getName());
    }

    /**
     * With CACHEABLE on, the thread-local map is created on first use, and a factory is built and
     * stored the first time a name is seen. Later calls on the same thread return that same
     * object. The map is only ever added to here, so an entry stays for the life of the thread.
     */
    public static QueryFactory getInstance(String name) {
        if (CACHEABLE) {
            if (QF_CACHE.get() == null)
                QF_CACHE.set(new ConcurrentHashMap<>());
            if (QF_CACHE.get().get(name) == null) {
                QueryFactory qf = new QueryFactory(name);
                QF_CACHE.get().put(name, qf);
                return qf;
            } else {
                QueryFactory qf = (QueryFactory) QF_CACHE.get().get(name);
                return qf;
            }
        } else {
            return new QueryFactory(name);
        }
    }

    /**
     * Metadata constructor. It rejects null with RuntimeException and non-querable objects with
     * EditException. It then keeps aso.duplicate() as the template, so later clear/set calls on
     * g_aso act on that object and not on the argument.
     */
    public QueryFactory(BizObject aso) {

        initialType = INITIALTYPE_ASO;

        if (aso == null)
            throw new RuntimeException("find null bizObject when construct queryfactory");

        if (!aso.isQuerable())
            throw new EditException(" can't query AbstractSysObj ---" + aso.getTableName() + "---  it's status is disquerable");

        g_aso = aso.duplicate();

        simpleinitial();

    }
    /**
     * Join constructor. The first element becomes the template as is, without duplicate(), and
     * initial() builds the joined SQL. initial() reads asos[1] and refuses more than two elements,
     * so exactly two are needed.
     */
    public QueryFactory(BizObject[] asos) {

        initialType = INITIALTYPE_ASO;
        g_aso = asos[0];
        this.asos = asos;
        initial();
    }

    /**
     * Copies table name, display name, prefix, id column, default order and column list from
     * g_aso, and fetches the column metadata from SingletonStructure. g_aso must already be set.
     */
    private void basicInitial(){

        colsInfo = SingletonStructure.getInstance().getDBInfo(g_aso.getName());

        TABLENAME = g_aso.getTableName();

        NAME = g_aso.getName();

        PREFIX = g_aso.getPrefix();

        IDCOLUMN = g_aso.getIDColumn();

        ORDERBY = g_aso.getOrderBy();

        columns = g_aso.getColumns();
    }

    /**
     * Builds the single-table SELECT listing every column plus a matching count(*). Example:
     * columns {id,name} on table t give 'select id,name from t' and 'select count(*) from t'.
     * columns[0] is read unconditionally, so the object needs at least one column.
     */
    private void simpleinitial() {

        basicInitial();

        int len = columns.length;

        TABLECOLUMN = columns[0];

        for (int i = 1; i < len; i++)
            TABLECOLUMN = TABLECOLUMN + "," + columns[i];

        QUERYSQL = "select " + TABLECOLUMN + " from " + TABLENAME;

        QUERYCOUNTSQL = "select count(*)" + " from " + TABLENAME;

        _sql = QUERYSQL;


    }
    /**
     * True when the first object has a non-virtual foreign key whose target table matches the
     * second object's name, ignoring case; that is, the first object points at the second.
     * initial() adds distinct when this is false.
     */
    private boolean isMain() {


        BizObject b = asos[0];

        for (int j = 0; j < b.columns.length; j++) {
            ObjectProperty op = b.colsInfo.get(b.columns[j]);
            if (op.isVirtual())
                continue;
            if (op.isFk()) {
                if (op.getFkTable().equalsIgnoreCase(asos[1].getName()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Builds the join condition from foreign-key metadata. A key on the first object pointing at
     * the second gives an inner equality such as 'ta.bid=tb.id '. Failing that, a key on the
     * second pointing at the first gives an Oracle outer join with (+) on the second table, which
     * keeps first-object rows that have no match. With no key in either direction it throws
     * ControllableException naming both tables.
     */
    private String getFkRelation() {

        BizObject b = asos[0];

        for (int j = 0; j < b.columns.length; j++) {
            ObjectProperty op = b.colsInfo.get(b.columns[j]);
            if (op.isVirtual())
                continue;
            if (op.isFk()) {
                if (op.getFkTable().equalsIgnoreCase(asos[1].getName())) {
                    return asos[0].getTableName() + "." + op.getFieldname() + "=" + asos[1].getTableName() + "." + asos[1].getIDColumn() + " ";
                }
            }
        }

        b = asos[1];

        for (int j = 0; j < b.columns.length; j++) {
            ObjectProperty op = b.colsInfo.get(b.columns[j]);
            if (op.isVirtual())
                continue;
            if (op.isFk()) {
                if (op.getFkTable().equalsIgnoreCase(asos[0].getName())) {
                    return asos[1].getTableName() + "." + op.getFieldname() + "(+)=" + asos[0].getTableName() + "." + asos[0].getIDColumn();
                }
            }
        }

        throw new ControllableException("多表查询 " + asos[0].getTableName() + "  " + asos[1].getTableName() + "  两表之间没有猪娃间关系");


    }

    /**
     * Rebuilds all join state from asos. It resets table and column text, and restores order by
     * and filter from the setter values when they were set. It then adds the foreign-key condition
     * and each object's own hardcoreFilter and ORDERBY, and finally builds the select and count
     * SQL.
     */
    private void initial() {

        TABLECOLUMN = "";
        TABLENAME = "";

        // ORDERBY_set keeps a value given to setOrderBy across this rebuild; otherwise ORDERBY
        // starts empty.
        if (!ORDERBY_set)
            ORDERBY = "";
        else
            ORDERBY = ORDERBY_value;

        if (!hardcoreFilter_set)
            hardcoreFilter = " 1=1 ";
        else
            hardcoreFilter = hardcoreFilter_value;

        // A setHardcoreFilter(null) stored in hardcoreFilter_value would leave a null filter, so
        // it falls back to ' 1=1 '.
        if (hardcoreFilter == null)
            hardcoreFilter = " 1=1 ";

        int clen = 0;
        // Join queries support exactly two objects; larger arrays are rejected here.
        if (asos.length > 2)
            throw new ControllableException("QuertyFactory Constructor Param: too many bizObject ");

        // getFkRelation either returns the join condition or throws, so a pair without a key
        // relation fails here before any SQL is built.
        if (!getFkRelation().equals(""))
            hardcoreFilter += " and " + getFkRelation();

        for (int i = 0; i < asos.length; i++)
            clen += asos[i].getColumns().length;

        columns = new String[clen];

        int j = 0;

        TABLENAMES = new ArrayList<String>();

        for (int i = 0; i < asos.length; i++) {
            TABLENAMES.add(asos[i].getTableName());
            if (i == 0) {
                // The first object opens the FROM list. Each table is aliased by its object name,
                // e.g. 'ta as a'. Order-by terms are prefixed with the table name, not the alias.
                TABLENAME += asos[i].getTableName() + " as " + asos[i].getName();
                if (asos[i].hardcoreFilter != null && !asos[i].hardcoreFilter.equals(""))
                    hardcoreFilter += " and " + asos[i].hardcoreFilter;
                if (asos[i].ORDERBY != null && !asos[i].ORDERBY.equals(""))
                    ORDERBY += (ORDERBY.equals("") ? "" : " , ") + asos[i].TABLENAME + "." + asos[i].ORDERBY;
            } else {
                // Later objects are appended with a comma. Their filters are and-ed, and their
                // order by terms follow the first object's, separated by ' , '.
                TABLENAME += "," + asos[i].getTableName() + " as " + asos[i].getName();
                if (asos[i].hardcoreFilter != null && !asos[i].hardcoreFilter.equals("")) {
                    if (!asos[i].hardcoreFilter.equals(""))
                        hardcoreFilter += " and " + asos[i].hardcoreFilter;
                }

                if (asos[i].ORDERBY != null && !asos[i].ORDERBY.equals("")) {
                    if (ORDERBY.equals("")) {
                        ORDERBY += asos[i].TABLENAME + "." + asos[i].ORDERBY;
                    } else {
                        ORDERBY += " , " + asos[i].TABLENAME + "." + asos[i].ORDERBY;
                    }
                }
            }

            String[] incolumns = asos[i].getColumns();

            String tablename = asos[i].getTableName();

            // Every column of both objects goes into columns with its table prefix, but only the
            // first object's columns enter TABLECOLUMN. A join therefore returns first-object rows
            // that are filtered by the second table.
            for (int ii = 0; ii < incolumns.length; ii++) {
                columns[j] = tablename + "." + incolumns[ii];

                j++;

                if (i == 0 && ii == 0) {
                    TABLECOLUMN += tablename + "." + incolumns[ii];
                } else if (i == 0) {
                    TABLECOLUMN += "," + tablename + "." + incolumns[ii];
                }

            }

        }

        // When the first object does not reference the second, one first-object row can match
        // several second-object rows, so distinct removes the repeats.
        if (!isMain())
            TABLECOLUMN = " distinct " + TABLECOLUMN;

        QUERYSQL = "select " + TABLECOLUMN + " from " + TABLENAME;

        String ctablecolumn = "*";

        // count takes a single expression, so the selected columns are concatenated. Example: '
        // distinct ta.id,ta.name' becomes ' distinct ta.id||ta.name', which counts distinct rows.
        if (!isMain()) {
            ctablecolumn = TABLECOLUMN.replaceAll(",", "||");
        }

        QUERYCOUNTSQL = "select count(" + ctablecolumn + ") from " + TABLENAME;



    }

    /**
     * Resets to the same ' (1=1) ' as the field default, but also marks the filter as set, so
     * initial() keeps it.
     */
    public void clearHardcoreFilter() {
        setHardcoreFilter(" (1=1) ");
    }

    /**
     * Affects statements built after the call. The _set flag and value also make later join
     * rebuilds in initial() start from this filter.
     */
    public void setHardcoreFilter(String filter) {

        hardcoreFilter = filter;
        hardcoreFilter_value = filter;

        hardcoreFilter_set = true;
    }


    /**
     * Reuses the template: it clears its values, sets one criterion and runs an exact query on the
     * caller's connection. The template keeps that criterion afterwards, so two callers sharing
     * one instance at the same moment would mix criteria.
     */
    public List query(String colName, String colValue, Connection con) throws SQLException {

        g_aso.clear();

        g_aso.set(colName, colValue);

        return query(g_aso, con);

    }

    /**
     * Same as above on a pooled connection; a null value is turned into "" before set is called.
     */
    public List<BizObject> query(String colName, String colValue) throws SQLException {

        g_aso.clear();

        if (colValue == null)
            colValue = "";

        g_aso.set(colName, colValue);

        return query(g_aso);

    }

    /**
     * Fuzzy variant: string criteria are matched with like '%value%' after blank values are
     * cleared.
     */
    public List mquery(String colName, String colValue) throws SQLException {

        g_aso.clear();

        g_aso.set(colName, colValue);

        return mquery(g_aso);

    }

    /**
     * Runs QUERYSQL plus the hardcore filter plus whereClause appended verbatim. whereClause must
     * therefore begin with its own connector, e.g. ' and x=1'. Nothing is bound, so it must carry
     * literal values rather than '?' placeholders.
     */
    public List query(String whereClause) throws SQLException {

        Connection con = null;
        QueryParams qpss = null;

        try {
            con = DBPool.getInstance().getConnection();

            // constructPreStat returns the query and count statements together; closeAll in
            // finally releases both before the connection goes back to DBPool.
            qpss = constructPreStat(whereClause, con);
            PreparedStatement pst = qpss.getPreStat();
            List r = execPreStat(pst);
            return r;
        } catch (SQLException e) {
            errorlogger.error(e);

            throw e;
        } finally {
            if(qpss!=null) qpss.closeAll();
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * With a template, clears its criteria and queries all rows, through the cache when it is
     * enabled. A SQL-text factory over several tables has no template, so it runs its stored SQL
     * with an empty extra clause.
     */
    public List query() throws SQLException {

        if (g_aso != null) {
            g_aso.clear();
            return query(g_aso);
        } else
            return query("");

    }

    /**
     * Same as query("") but on the caller's connection, which is left open for the caller to
     * manage.
     */
    public List query(Connection con) throws SQLException {
        QueryParams qpss = null;
        try {
            qpss = constructPreStat("", con);
            PreparedStatement pst = qpss.getPreStat();

            List r = execPreStat(pst);

            return r;
        } catch (SQLException e) {
            errorlogger.error("sql is " + _sql);
            errorlogger.error(e);
            throw e;
        } finally {
            if(qpss!=null) qpss.closeAll();
        }
    }

    public String getSql() {
        return _sql;
    }

    public String getParams() {
        return null;
    }

    public String getMParams() {
        return null;
    }

    /**
     * Exact query on the caller's connection: builds an unpaged statement from aso's criteria and
     * maps every row.
     */
    public List query(BizObject aso, Connection con) throws SQLException {

        PreparedStatement pst = null;
        try {

            pst = constructEPreStat(aso, con, null);

            List r = execPreStat(pst);

            return r;
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + getSql());
            throw e;
        } finally {
            attemptClose(pst);
        }

    }

    /**
     * Runs the full query and returns the first row, or null when nothing matches; every matching
     * row is still fetched and mapped.
     */
    public BizObject getOne(BizObject aso, Connection con)
            throws SQLException {

        List v = rawQuery(aso, con);

        if (v.size() > 0) {
            return (BizObject) v.get(0);
        } else
            return null;

    }

    /**
     * The cache path asks for one row in ACCURATE mode. Otherwise a one-row page of type 'simple'
     * is passed on, so createPagePst builds page SQL for a single row instead of fetching every
     * match.
     */
    public BizObject getOne(BizObject aso) throws SQLException {

        if (QRYCACHEABLE && !ActionHandler.isInTransaction()) {
            List v = getDefaultMemCache().getlist(aso, new PageVariable(1), ACCURATE);

            if (v.size() > 0) {
                return (BizObject) v.get(0);
            } else
                return null;

        }
        PageVariable pv = new PageVariable(1);
        pv.setPagesize(1);
        pv.type = "simple";
        List v = rawQuery(aso, pv);
        if (v.size() > 0) {
            return (BizObject) v.get(0);
        } else
            return null;
    }

    /**
     * Exact query on a pooled connection. Inside an ActionHandler transaction the cache is skipped
     * and the database is read directly.
     */
    public List query(BizObject aso) throws SQLException {
        if (QRYCACHEABLE && !ActionHandler.isInTransaction()) {
            return getDefaultMemCache().getlist(aso, null, ACCURATE);
        } else
            return rawQuery(aso);
    }

    /**
     * Borrows a DBPool connection and releases it in finally on every path; failures are logged
     * with the last built SQL and rethrown.
     */
    public List rawQuery(BizObject aso) throws SQLException {
        Connection con = DBPool.getInstance().getConnection();
        List result = Collections.EMPTY_LIST;

        try {
            result = query(aso, con);
        } catch (SQLException e) {
            errorlogger.info("sql is :   " + _sql);
            e.printStackTrace();

            throw e;
        } finally {

            DBPool.getInstance().releaseConnection(con);
        }

        return result;
    }

    /**
     * Same as query(aso, con): an uncached exact query on the caller's connection.
     */
    public List rawQuery(BizObject aso, Connection con) throws SQLException {

        List result = query(aso, con);

        return result;
    }

    /**
     * Runs arbitrary select text, through SandCacheFlue when query caching is on and no
     * transaction is open.
     */
    public static List<BizObject> executeQuerySQL(String p_sql) throws SQLException {
        if (QRYCACHEABLE && !ActionHandler.isInTransaction()) {
            return new SandCacheFlue().getlist(p_sql, null);
        } else {
            return rawExecuteQuerySQL(p_sql, null);
        }
    }

    /**
     * Extracts the target table of an update or delete so the list cache can be dropped; it
     * returns "" when neither word occurs anywhere in the text. It drops the first word, drops one
     * more if 'from' appears anywhere in the rest, keeps the next word and strips a main-schema
     * prefix. Example: 'delete from t where c=5' gives 'from t where c=5', then 't where c=5',
     * then 't'. 'update t set a=1' gives 't'.
     */
    public static String parseUpdateTableName(String sql) {
        sql = sql.toLowerCase();
        int start = sql.indexOf("update");
        int start2 = sql.indexOf("delete");
        if (start < 0 && start2 < 0)
            return "";
        int first = sql.indexOf(" ");
        String sql2 = sql.substring(first + 1);
        sql2 = sql2.trim();
        int from = sql2.indexOf("from");
        if (from >= 0) {
            first = sql2.indexOf(" ");
            sql2 = sql2.substring(first + 1);
            sql2 = sql2.trim();
        }

        String tname = sql2;
        int second = sql2.indexOf(" ");
        if (second >= 0)
            tname = sql2.substring(0, second).toLowerCase();

        // A 'schema.table' name loses its schema only when the lowercased first part equals
        // getMAIN_SCHEMA() exactly.
        StringTokenizer token = new StringTokenizer(tname, ".");
        if (token.countTokens() == 2) {
            String schema = token.nextToken();
            if (schema.equals(SingletonStructure.getMAIN_SCHEMA())) {
                tname = token.nextToken();
            }
        }

        return tname;
    }

    /**
     * Finds the single table of a select, used to name result objects. It returns "" for a
     * comma-separated FROM list, for a FROM body of three or more words, and for text without
     * 'from'. The body ends at the next 'where', else at 'order by', else at the end of the text.
     * Two words are read as table plus alias, so ' bomreplace r ' gives 'bomreplace'. A
     * main-schema prefix is removed at the end.
     */
    public static String parseTableName(String sql) {
        sql = sql.toLowerCase();
        int fromstart = sql.indexOf("from");
        int selectnum = 0;
        int selectstart = 0;
        // Counts select keywords that start before the current first 'from'; each pass steps past
        // one 'select' and looks for the next. Example: 'select *,(select b from c) from emp'
        // counts two.
        while (selectstart >= 0 && selectstart < fromstart) {
            selectstart += 6;
            selectstart = sql.indexOf("select", selectstart);
            selectnum++;
        }
        // Skips one 'from' for each nested select counted above, landing on the outer FROM; in the
        // example this reaches 'from emp' and yields 'emp'.
        for (int i = 1; i < selectnum; i++) {
            fromstart += 4;
            fromstart = sql.indexOf("from", fromstart);
        }

        int end = sql.indexOf("where", fromstart);
        if (end < 0)
            end = sql.indexOf("order by", fromstart);
        if (end < 0)
            end = sql.length();

        String body = "";
        String tablename = "";
        // The body is the text between the FROM keyword and the end found above. When 'from' is
        // missing, fromstart is -1, the body stays empty and "" is returned.
        if (fromstart != -1 && end != -1 && end > fromstart + 4) {
            body = sql.substring(fromstart + 4, end);
        } else if (fromstart != -1) {
            body = sql.substring(fromstart + 4);
        }
        StringTokenizer token = new StringTokenizer(body, ",");
        if (token.countTokens() > 1) {
            return "";
        }
        // Space-separated words decide the case: one word is the bare table, two are table plus
        // alias, and more than two (for instance an explicit join) give "".
        token = new StringTokenizer(body, " ");
        if (token.countTokens() == 2) {
            tablename = token.nextToken();
        } else if (token.countTokens() > 2) {
            return "";
        } else if (token.countTokens() == 1) {
            tablename = body;
        }

        tablename = tablename.trim();

        if (tablename.equals("")) {
            tablename = body.trim();
        }

        tablename = tablename.toLowerCase();

        token = new StringTokenizer(tablename, ".");
        if (token.countTokens() == 2) {
            String schema = token.nextToken();
            if (schema.equals(SingletonStructure.getMAIN_SCHEMA())) {
                tablename = token.nextToken();
            }
        }

        return tablename;
    }

    /**
     * Runs select text with positional params, optionally paged, on the caller's connection, which
     * stays open. Each row becomes a BizObject named after the table parseTableName finds (or "")
     * and is filled by column label. The explicit closes on success null the references, so the
     * finally block only closes what a failure left open.
     */
    public static List executeQuerySQL(String p_sql, List<Object> params, PageVariable pv, Connection con) throws SQLException {
        logger.debug("~");
        PreparedStatement pst = null;

        ResultSet set = null;
        try {
            if (con == null)
                throw new RuntimeException("QueryFactory.excuteQuery : con is null");

            pst = createPagePst(p_sql, params, pv, con);

            String tablename = parseTableName(p_sql);

            set = pst.executeQuery();

            List v = new ArrayList();

            while ((set != null) && set.next()) {
                BizObject aso = null;
                if (!tablename.equals(""))
                    aso = new BizObject(tablename);
                else
                    aso = new BizObject("");
                StaticHelpFunc(set, aso);
                v.add(aso);
            }

            set.close();
            set = null;

            pst.close();
            pst = null;

            return v;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {
            if (set != null) {
                set.close();
                set = null;
            }

            if (pst != null) {
                pst.close();
                pst = null;
            }
        }
    }

    /**
     * Same without bind values.
     */
    public static List executeQuerySQL(String p_sql, PageVariable pv, Connection con) throws SQLException {
        return executeQuerySQL(p_sql, null, pv, con);
    }

    public static List executeQuerySQL(String p_sql, Connection con) throws SQLException {
        return executeQuerySQL(p_sql, null, con);
    }

    /**
     * Paged form of the cached/raw dispatch for arbitrary select text.
     */
    public static List executeQuerySQL(String p_sql, PageVariable p_Pv)
            throws SQLException {
        if (QRYCACHEABLE && !ActionHandler.isInTransaction()) {
            return new SandCacheFlue().getlist(p_sql, p_Pv);
        } else {
            return rawExecuteQuerySQL(p_sql, p_Pv);
        }
    }

    /**
     * Prepares the statement to run. With a page, the params are bound to a count statement that
     * wraps the query as a subquery, and PageDialect.processPage derives a start index from it and
     * the page. addPageParam then appends the paging values to the same params list, and the
     * dialect's limit SQL is bound with them. Without a page, the full query is prepared
     * scroll-insensitive and read-only, so readers such as execPreStatPage2 can use last() and
     * absolute().
     */
    private static PreparedStatement createPagePst(String p_sql, List<Object> params, PageVariable p_Pv,
            Connection con) throws SQLException {
        PreparedStatement pst = null;
        PreparedStatement cpst = null;
        // A fresh list replaces null so that addPageParam has a list to append the paging values
        // to; with a caller's list, the caller sees those extra values afterwards.
        if (params == null)
            params = new ArrayList<Object>();
        if (p_Pv != null) {
            String countSql = "";

            // Example: 'select a from t' gives 'select count(*) from (select a from t ) c'.
            countSql = "select count(*) from (" + p_sql + " ) c";


            cpst = con.prepareStatement(countSql);
            if (params != null && params.size() > 0) {
                for (int i = 0; i < params.size(); i++) {
                    cpst.setObject(i + 1, params.get(i));
                }
            }
            if (PageDialect.supportsLimit(DATABASE_TYPE)) {
                String limitSql = PageDialect.getLimitString(p_sql, DATABASE_TYPE);
                int index = PageDialect.processPage(cpst, p_Pv);

                pst = con.prepareStatement(limitSql);

                PageDialect.addPageParam(params, DATABASE_TYPE, index, p_Pv.getPagesize());
                if (params != null && params.size() > 0) {
                    for (int i = 0; i < params.size(); i++) {
                        pst.setObject(i + 1, params.get(i));
                    }
                }

            }
        } else {
            pst = con.prepareStatement(p_sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            if (params != null && params.size() > 0) {
                for (int i = 0; i < params.size(); i++) {
                    pst.setObject(i + 1, params.get(i));
                }
            }
        }
        // The count statement is only needed while preparing the page, so it is closed before the
        // paged statement is returned.
        attemptClose(cpst);

        return pst;
    }

    /**
     * Instance form with bind values: runs the statement on a pooled connection and maps the rows
     * through this factory's template when it has one, falling back to label mapping.
     */
    private List rawExecuteQuerySQL(String p_sql, List<Object> params, PageVariable p_Pv) throws SQLException {
        Connection con = null;
        PreparedStatement pst = null;
        String bizName = "";

        try {
            con = DBPool.getInstance().getConnection();
            pst = createPagePst(p_sql, params, p_Pv, con);

            String tablename = parseTableName(p_sql);
            if (tablename.equals("")) {
                int hashCode = new HashCodeBuilder(-167198555, -754611037).append(String.valueOf(p_sql)).toHashCode();
                bizName = String.valueOf(hashCode);
            } else {
                bizName = tablename;
            }

            List r = execPreStat(pst);

            return r;
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + p_sql);
            errorlogger.error(e);
            throw e;
        } finally {

            attemptClose(pst);
            DBPool.getInstance().releaseConnection(con);

        }
    }

    /**
     * Runs select text without bind values on a pooled connection. Result objects are named after
     * the parsed table; when there is none they get a name from HashCodeBuilder over the SQL text,
     * so the name depends on the statement.
     */
    public static List rawExecuteQuerySQL(String p_sql, PageVariable p_Pv)
            throws SQLException {


        Connection con = null;
        PreparedStatement pst = null;
        List r=null;
        try {
            try {
                con = DBPool.getInstance().getConnection();

                pst = createPagePst(p_sql, null, p_Pv, con);

                String tablename = parseTableName(p_sql);
                String bizName = "";
                if (tablename.equals("")) {
                    int hashCode = new HashCodeBuilder(-167198555, -754611037).append(String.valueOf(p_sql)).toHashCode();
                    bizName = String.valueOf(hashCode);
                } else {
                    bizName = tablename;
                }

                r = staticExecPreStat(pst, bizName);

                // For a 'simple' page, fewer rows than the page size means the last page has been
                // reached, so hasNextPage is cleared; a full page leaves the flag as it was.
                if (p_Pv != null && p_Pv.type.equals("simple") && r.size() < p_Pv.getPagesize()) {
                    p_Pv.hasNextPage = false;
                }
                return r;

            } catch (SQLException e) {
                errorlogger.error("ERROR:" + p_sql);
                errorlogger.error("", e);
                throw e;
            }
        } finally {
            attemptClose(pst);
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Runs an update, delete or insert with positional params on a pooled connection and returns
     * the affected row count. When a single target table is recognised, JDO.removeListCache runs
     * after a successful update so cached lists for that table are dropped.
     */
    public static int executeUpdateSQL(String p_sql, List<Object> params) throws SQLException {
        Connection con = null;
        PreparedStatement pst = null;
        try {
            try {

                con = DBPool.getInstance().getConnection();
                String tname = parseUpdateTableName(p_sql);

                pst = con.prepareStatement(p_sql);

                if (params != null && params.size() > 0) {
                    for (int i = 0; i < params.size(); i++) {
                        pst.setObject(i + 1, params.get(i));
                    }
                }

                int i = pst.executeUpdate();

                // When no table is found (e.g. an insert, or an ALTER SESSION), no cache entry is
                // dropped.
                if (!tname.equals(""))
                    JDO.removeListCache(new BizObject(tname));

                return i;

            } catch (SQLException e) {
                errorlogger.error(e);
                throw e;
            }
        } finally {
            attemptClose(pst);
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Same without bind values.
     */
    public static int executeUpdateSQL(String p_sql) throws SQLException {
        Connection con = null;
        PreparedStatement pst = null;
        try {
            try {

                con = DBPool.getInstance().getConnection();
                String tname = parseUpdateTableName(p_sql);

                pst = con.prepareStatement(p_sql);

                int i = pst.executeUpdate();

                if (!tname.equals(""))
                    JDO.removeListCache(new BizObject(tname));

                return i;

            } catch (SQLException e) {
                errorlogger.error(e);
                throw e;
            }
        } finally {
            attemptClose(pst);
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Uses the caller's connection, leaving it open and its transaction to the caller; the table's
     * list cache is still dropped as soon as the statement runs.
     */
    public static int executeUpdateSQL(String p_sql, Connection con) throws SQLException {
        PreparedStatement pst = null;
        try {
            try {

                String tname = parseUpdateTableName(p_sql);

                pst = con.prepareStatement(p_sql);

                int i = pst.executeUpdate();

                if (!tname.equals(""))
                    JDO.removeListCache(new BizObject(tname));

                return i;

            } catch (SQLException e) {
                errorlogger.error(e);
                throw e;
            }
        } finally {
            attemptClose(pst);
        }
    }

    /**
     * Looks up one row by id through a fresh factory, so the thread cache is not used, and returns
     * the named field. It returns "" when the row is missing or the query throws SQLException.
     */
    public static String getDescById(String p_TableName, String p_Desc,
            String p_Id) {
        try {
            BizObject bizO = new BizObject(p_TableName);
            QueryFactory qryFact = new QueryFactory(bizO);
            bizO = qryFact.getByID(p_Id);
            if (bizO == null) {
                return "";
            }
            return bizO.getString(p_Desc);
        } catch (SQLException e) {
            errorlogger.error(e);
            e.printStackTrace();
            return "";
        }
    }

    /**
     * With BIZCACHEABLE on and no open transaction, the instance's object cache answers; it is
     * created on first use and reused afterwards. Otherwise the database is queried through
     * rawGetByID.
     */
    public BizObject getByID(String id) throws SQLException {

        BizObject n = null;
        if (BIZCACHEABLE && !ActionHandler.isInTransaction()) {
            if (BIZ_CACHE == null)
                BIZ_CACHE = getDefaultMemCache();
            n = BIZ_CACHE.getObj(id);

            return n;
        } else {
            return rawGetByID(id);
        }
    }

    /**
     * A new SandCacheFlue bound to this factory is created on each call; only getByID keeps one in
     * BIZ_CACHE.
     */
    public BizCache getDefaultMemCache() {
        return new SandCacheFlue(this);
    }

    /**
     * Queries one row by id on the caller's connection and returns it as a clone of the template,
     * or null when no row matches. The statement and result set are closed in finally.
     */
    public BizObject getByID(String id, Connection con) throws SQLException {

        logger.debug("*");

        PreparedStatement pst = null;
        ResultSet set = null;
        try {
            try {

                // The select list comes from TABLECOLUMN, so the positions match the column order
                // HelpFunc reads. The id is bound with setString whatever the column's type.
                _sql = "select " + TABLECOLUMN + " from " + TABLENAME + " where " + IDCOLUMN + " = ?";

                pst = con.prepareStatement(_sql);
                pst.setString(1, id);
                set = pst.executeQuery();

                // Each found row is a fresh clone of the template, so the template's columns and
                // colsInfo come along for mapping.
                BizObject n = g_aso.cloneNewObj();

                if (set == null) {
                    attemptClose(pst);
                    n = null;
                }
                if (set.next()) {
                    HelpFunc(set, n);
                } else {
                    n = null;
                }
                return n;
            } catch (SQLException e) {
                errorlogger.error(e);
                errorlogger.error("error sql is : " + _sql);
                System.err.println("error sql is : " + _sql);
                e.printStackTrace();
                throw e;
            }
        } finally {
            attemptClose(set);
            attemptClose(pst);
        }
    }

    /**
     * Pooled-connection wrapper for getByID(id, con); the connection is released in finally.
     */
    public BizObject rawGetByID(String id) throws SQLException {

        Connection con = DBPool.getInstance().getConnection();
        try {
            return getByID(id, con);
        } catch (SQLException e) {
            errorlogger.error(e);
            e.printStackTrace();
            throw e;
        } finally {

            DBPool.getInstance().releaseConnection(con);

        }
    }

    /**
     * Fuzzy query over all rows matching aso, through the cache in MISTY mode when caching
     * applies.
     */
    public List mquery(BizObject aso


    ) throws SQLException {

        if (QRYCACHEABLE && !ActionHandler.isInTransaction()) {
            return getDefaultMemCache().getlist(aso, null, MISTY);
        } else {
            return rawMQuery(aso);
        }
    }

    /**
     * Fuzzy query on a pooled connection: clearEmptyParam first nulls blank values on aso, then
     * string criteria match anywhere through '%value%'.
     */
    public List rawMQuery(BizObject aso


    ) throws SQLException {

        Connection con = null;

        try {
            con = DBPool.getInstance().getConnection();
            PreparedStatement pst = constructMPreStat(aso, con, null);
            List r = execPreStat(pst);
            attemptClose(pst);
            return r;
        } finally

        {
            DBPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Exact paged query, through the cache in ACCURATE mode when caching applies.
     */
    public List query(BizObject aso, PageVariable page


    ) throws SQLException {
        if (QRYCACHEABLE && !ActionHandler.isInTransaction()) {
            return getDefaultMemCache().getlist(aso, page, ACCURATE);
        } else {
            return rawQuery(aso, page);
        }
    }

    /**
     * Pages through the whole table. The cache receives a fresh BizObject of this type, and the
     * raw path an empty clone of the template, so criteria left on g_aso do not apply.
     */
    public List query(PageVariable page


    ) throws SQLException {
        if (QRYCACHEABLE && !ActionHandler.isInTransaction()) {
            return getDefaultMemCache().getlist(new BizObject(NAME), page, ACCURATE);
        } else {
            return rawQuery(g_aso.cloneNewObj(), page);
        }
    }

    /**
     * Same as query(aso, page) when the cache is used; otherwise the page is cut out in memory
     * instead of by limit SQL.
     */
    public List query2(BizObject aso, PageVariable page


    ) throws SQLException {
        if (QRYCACHEABLE && !ActionHandler.isInTransaction()) {
            return getDefaultMemCache().getlist(aso, page, ACCURATE);
        } else {
            return rawQuery2(aso, page);
        }
    }

    /**
     * Builds a page-limited statement through createPagePst and maps every row it returns;
     * execPreStatPage does no further paging.
     */
    public List rawQuery(BizObject aso, PageVariable page

    ) throws SQLException {

        Connection con = null;

        try {
            con = DBPool.getInstance().getConnection();

            PreparedStatement pst = constructEPreStat(aso, con, page);

            List r = execPreStatPage(pst);

            attemptClose(pst);

            return r;
        } catch (SQLException e) {
            errorlogger.info("ERROR:" + _sql);
            errorlogger.error(e);
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * Builds an unpaged, scrollable statement and lets execPreStatPage2 count the rows and cut out
     * the requested page.
     */
    public List rawQuery2(BizObject aso, PageVariable page

    ) throws SQLException {

        Connection con = null;
        QueryParams qpss = null;
        PreparedStatement pst = null;
        try {
            con = DBPool.getInstance().getConnection();

            pst = constructEPreStat(aso, con, null);

            List r = execPreStatPage2(pst, page);

            return r;
        } catch (SQLException e) {
            errorlogger.error(e);

            throw e;
        } finally {
            if(qpss!=null) qpss.closeAll();
            attemptClose(pst);
            DBPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * Accepts a four-digit year, '-' or '/' separators, a one- or two-digit month and day, and
     * optionally whitespace plus hours:minutes with optional seconds. Only the shape is checked,
     * not value ranges.
     */
    private boolean isValidDate(String dateStr) {
        String pattern = "\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}(\\s+\\d{1,2}:\\d{1,2}(:\\d{1,2})?)?";
        boolean isMatching = Pattern.matches(pattern, dateStr);
        return isMatching;
    }

    /**
     * A single object goes to the one-object date query. For a join, both strings are checked with
     * isValidDate before a connection is taken (null or empty means no bound), and bad text raises
     * RuntimeException.
     */
    public List query(BizObject[] aso, String dateField, String startDate, String endDate, PageVariable page

    ) throws SQLException {
        if (aso.length == 1)
            return query(aso[0], dateField, startDate, endDate, page);

        if (startDate != null && !startDate.equals("")) {
            if (!isValidDate(startDate))
                throw new RuntimeException("Date Param have invalid format " + startDate + "  ");
        }
        if (endDate != null && !endDate.equals("")) {
            if (!isValidDate(endDate))
                throw new RuntimeException("Date Param have invalid format   " + endDate);
        }

        Connection con = null;

        try {
            con = DBPool.getInstance().getConnection();

            PreparedStatement pst = constructEPreStat(aso, dateField, startDate, endDate, con, page);

            List r = execPreStatPage(pst);

            attemptClose(pst);
            return r;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * Fuzzy counterpart of the join date query; the validation and delegation are the same.
     */
    public List mquery(BizObject[] aso, String dateField, String startDate, String endDate, PageVariable page


    ) throws SQLException {
        if (aso.length == 1)
            return mquery(aso[0], dateField, startDate, endDate, page);

        if (startDate != null && !startDate.equals("")) {
            if (!isValidDate(startDate))
                throw new RuntimeException("Date Param have invalid format " + startDate + "  ");
        }
        if (endDate != null && !endDate.equals("")) {
            if (!isValidDate(endDate))
                throw new RuntimeException("Date Param have invalid format   " + endDate);
        }

        Connection con = null;

        try {
            con = DBPool.getInstance().getConnection();

            PreparedStatement pst = constructMPreStat(aso, dateField, startDate, endDate, con, page);

            List r = execPreStatPage(pst);

            attemptClose(pst);

            return r;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally

        {
            DBPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * Fuzzy date-range query for one object; dates are validated first, then the statement comes
     * from constructMPreStat.
     */
    public List mquery(BizObject aso, String dateField, String startDate, String endDate, PageVariable page


    ) throws SQLException {
        if (startDate != null && !startDate.equals("")) {
            if (!isValidDate(startDate))
                throw new RuntimeException("Date Param have invalid format " + startDate + "  ");
        }
        if (endDate != null && !endDate.equals("")) {
            if (!isValidDate(endDate))
                throw new RuntimeException("Date Param have invalid format   " + endDate);
        }

        Connection con = null;

        try {
            con = DBPool.getInstance().getConnection();

            PreparedStatement mpst = constructMPreStat(aso, dateField, startDate, endDate, con, page);

            List r = execPreStatPage(mpst);

            attemptClose(mpst);

            return r;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally

        {
            DBPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * Exact date-range query for one object; empty or null bounds are left out of the WHERE.
     */
    public List query(BizObject aso, String dateField, String startDate, String endDate, PageVariable page

    ) throws SQLException {
        if (startDate != null && !startDate.equals("")) {
            if (!isValidDate(startDate))
                throw new RuntimeException("Date Param have invalid format " + startDate + "  ");
        }
        if (endDate != null && !endDate.equals("")) {
            if (!isValidDate(endDate))
                throw new RuntimeException("Date Param have invalid format   " + endDate);
        }

        Connection con = null;

        QueryParams qpss = null;
        PreparedStatement pst = null;
        try {
            con = DBPool.getInstance().getConnection();

            pst = constructEPreStat(aso, dateField, startDate, endDate, con, page);
            List r = execPreStatPage(pst);
            return r;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {
            if(qpss!=null) qpss.closeAll();
            attemptClose(pst);
            DBPool.getInstance().releaseConnection(con);
        }

    }


    public List query(BizObject[] aso) throws SQLException {
        return query(aso, new PageVariable(-1));
    }

    /**
     * A single object is queried on its own. Two objects make constructPreStat rebuild this
     * factory's join SQL from them, so QUERYSQL, TABLENAME and asos stay changed for later calls
     * on this instance.
     */
    public List query(BizObject[] aso, PageVariable page


    ) throws SQLException {

        if (aso.length == 1)
            return query(aso[0], page);

        Connection con = null;
        try {
            con = DBPool.getInstance().getConnection();

            PreparedStatement pst = constructEPreStat(aso, con, page);
            List r = execPreStatPage(pst);

            attemptClose(pst);
            return r;
        } catch (SQLException e) {
            errorlogger.error(e);
            throw e;
        } finally {
            DBPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * An empty array queries with a blank BizObject, one element is delegated, and two go through
     * the join path as in query(BizObject[], PageVariable).
     */
    public List mquery(BizObject[] aso, PageVariable page


    ) throws SQLException {
        if (aso.length == 0)
            return mquery(new BizObject(), page);
        if (aso.length == 1)
            return mquery(aso[0], page);

        PreparedStatement mpst = null;
        Connection con = null;

        QueryParams qpss = null;
        try {
            con = DBPool.getInstance().getConnection();

            mpst = constructMPreStat(aso, con, page);

            List r = execPreStatPage(mpst);
            return r;
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + _sql);

            errorlogger.error(e);

            throw e;
        } finally {
            if(qpss!=null) qpss.closeAll();
            DBPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * Fuzzy paged query, through the cache in MISTY mode when caching applies.
     */
    public List mquery(BizObject aso, PageVariable page

    ) throws SQLException {
        if (QRYCACHEABLE && !ActionHandler.isInTransaction()) {
            return getDefaultMemCache().getlist(aso, page, MISTY);
        } else {
            return rawMQuery(aso, page);
        }

    }

    /**
     * Fuzzy paged query on a pooled connection, released in finally.
     */
    public List rawMQuery(BizObject aso, PageVariable page

    ) throws SQLException {

        Connection con = null;

        try {
            con = DBPool.getInstance().getConnection();

            PreparedStatement mpst = constructMPreStat(aso, con, page);

            List r = execPreStatPage(mpst);

            attemptClose(mpst);

            return r;
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + _sql);
            throw e;
        } finally

        {

            DBPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * Executes a count statement and returns column 1 of the first row. It closes both the result
     * set and the statement it was given, so callers must not use that statement again.
     */
    public static int getRowCountStatic(PreparedStatement ps) throws SQLException {
        logger.debug("$");
        ResultSet rs = null;
        try {

            rs = ps.executeQuery();
            rs.next();

            return rs.getInt(1);
        } catch (SQLException e) {
            errorlogger.error(JDO.getStackTrace(e));
            e.printStackTrace();
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (ps != null) {
                ps.close();
                ps = null;
            }
        }
    }

    /**
     * Instance wrapper that adds the last count SQL to the error log.
     */
    private int getRowCount(PreparedStatement ps) throws SQLException {

        try {
            return getRowCountStatic(ps);
        } catch (SQLException e) {
            errorlogger.error("ERROR:" + _csql);
            throw e;
        }
    }

    /**
     * Fills a template clone from the current row by position: entry i of paso.getColumns() is
     * read from result column i+1, so the select list must follow the same column order, as
     * TABLECOLUMN does. Virtual columns get no value. DATE columns are read as Timestamp so the
     * time part survives, and CLOB columns as a full string.
     */
    private void HelpFunc(ResultSet set, BizObject paso) throws SQLException {

        // A SQL-text factory over several tables has no metadata of its own, so it takes the row
        // object's.
        if (colsInfo == null) {
            colsInfo = paso.colsInfo;
        }

        ResultSetMetaData md = set.getMetaData();
        BizObject fobj = null;
        QueryFactory fQF = null;
        try {
            String[] columns = paso.getColumns();
            for (int i = 0; i < columns.length; i++) {

                ObjectProperty op = colsInfo.get(columns[i]);

                if (op.isVirtual())
                    continue;

                Object o = null;
                if (md.getColumnType(i + 1) == Types.DATE) {
                    o = set.getTimestamp(i + 1);
                } else if (md.getColumnType(i + 1) == Types.CLOB) {
                    Clob clob = set.getClob(i + 1);
                    if (clob != null) {
                        // getSubString is 1-based; casting the length to int assumes the CLOB
                        // holds fewer than 2^31 characters. A null CLOB becomes "".
                        o = clob.getSubString(1, (int) clob.length());
                    } else {
                        o = "";
                    }
                } else {

                    o = set.getObject(i + 1);
                }

                paso.put(columns[i], o);

            }
        } catch (SQLException e) {

            e.printStackTrace();
            errorlogger.error(e);
            throw e;
        }

    }

    /**
     * Fills an object from the current row by column label, for rows without a known column order.
     * Types named 'text' are read with getString, and DATE and TIMESTAMP with getTimestamp.
     */
    private static void StaticHelpFunc(ResultSet set, BizObject aso) throws SQLException {

        ResultSetMetaData rsm = set.getMetaData();
        int len = rsm.getColumnCount();

        String[] columns = new String[len];

        for (int i = 1; i <= len; i++) {
            String colname = rsm.getColumnLabel(i);
            columns[i - 1] = colname;
            if (rsm.getColumnTypeName(i).equalsIgnoreCase("text")) {
                aso.put(colname, set.getString(colname));
            } else if (rsm.getColumnType(i) == Types.DATE || rsm.getColumnType(i) == Types.TIMESTAMP) {
                aso.put(colname, set.getTimestamp(colname));
            } else {
                aso.put(colname, set.getObject(colname));
            }
        }

        // An object without metadata is shaped from the result: its columns become the labels, the
        // first label serves as id, and it gets an empty table name with Editable set to false.
        if (aso.colsInfo == null) {
            aso.columns = columns;
            aso.IDCOLUMN = columns[0];
            aso.TABLENAME = "";
            aso.Editable = false;
        }

    }

    /**
     * Maps result columns by position onto the given names, with the same type handling as
     * StaticHelpFunc minus TIMESTAMP.
     */
    private static void HelpFunc(ResultSet set, String[] joincolumns, BizObject aso) throws SQLException {

        ResultSetMetaData rsm = set.getMetaData();

        for (int i = 0; i < joincolumns.length; i++) {

            if (rsm.getColumnTypeName(i + 1).equalsIgnoreCase("text")) {
                aso.put(joincolumns[i], set.getString(i + 1));
            } else if (rsm.getColumnType(i + 1) == Types.DATE) {
                aso.put(joincolumns[i], set.getTimestamp(i + 1));
            } else {
                aso.put(joincolumns[i], set.getObject(i + 1));
            }

        }

    }

    /**
     * Picks the object for a named result: 'schema.table' keeps only 'table', a plain name is used
     * as is, and "" gives a blank BizObject. Three or more dot parts leave the result null.
     */
    private static BizObject getNewBizObject(String tableName) {
        BizObject aso = null;
        if (!tableName.equals("")) {

            StringTokenizer token = new StringTokenizer(tableName, ".");
            if (token.countTokens() == 2) {
                token.nextToken();
                aso = new BizObject(token.nextToken());
            } else if (token.countTokens() < 2) {
                aso = new BizObject(tableName);
            }
        } else {
            aso = new BizObject();
        }
        return aso;
    }

    /**
     * Maps every row by label into objects named by tablename, then closes the result set and the
     * statement.
     */
    private static List staticExecPreStat(PreparedStatement pst, String tablename) throws SQLException {
        logger.debug("@");
        ResultSet set = pst.executeQuery();

        List v = new ArrayList();

        while (set.next()) {
            BizObject map = getNewBizObject(tablename);

            StaticHelpFunc(set, map);
            v.add(map);
        }

        set.close();
        set = null;

        pst.close();
        pst = null;
        return v;
    }

    /**
     * Maps every row. With a template, each row is a metadata-aware clone filled by position;
     * without one, it is a blank BizObject filled by label. Both the result set and pst are closed
     * here, so a caller's later attemptClose on the same statement is a no-op under JDBC.
     */
    private List execPreStat(PreparedStatement pst) throws SQLException {
        logger.debug("@");
        ResultSet set = pst.executeQuery();

        List v = new ArrayList();

        while (set.next()) {
            BizObject map;
            if (g_aso != null) {
                map = g_aso.cloneNewObj();
                HelpFunc(set, map);
            } else {
                map = new BizObject();
                StaticHelpFunc(set, map);
            }
            v.add(map);
        }

        set.close();
        set = null;

        pst.close();
        pst = null;
        return v;

    }

    /**
     * Pages in memory over a forward-only result. The count statement sets rowcount, a page past
     * the end is pulled back, and rows before the page are skipped with next(). Example: 25 rows,
     * size 10, npage 5: since 25 < 50, npage becomes 2, 20 rows are skipped and rows 21-25 are
     * read.
     */
    private static List staticExecPreStatPageOld(PreparedStatement pst, PreparedStatement countpst, PageVariable npage,
                                                 String tableName) throws SQLException {

        PageVariable page = npage;

        if (page == null) {

            page = new PageVariable();
            page.setPagesize(-1);
        }
        logger.debug("!");
        page.rowcount = getRowCountStatic(countpst);

        ResultSet set = pst.executeQuery();

        List v = new ArrayList();

        if (page.npage < 0) {
            page.npage = 0;
        }
        // A negative page size means no limit and is replaced by 100000, so one page holds
        // everything.
        if (page.getPsize() < 0) {
            page.setPsize(100000);

        }
        if (page.rowcount < page.npage * page.getPsize()) {
            page.npage = page.rowcount / page.getPsize();

        }

        int index = 0;

        index = page.npage * page.getPsize();


        // The post-decrement test runs the body exactly index times, skipping that many rows or
        // stopping early at the end.
        while (index-- > 0) {
            if (!set.next()) {
                break;
            }
        }
        BizObject aso;
        for (index = 0; set.next() && index < page.getPsize(); index++) {
            aso = null;

            if (tableName.equals(""))
                aso = new BizObject();
            else {
                StringTokenizer token = new StringTokenizer(tableName, ".");
                if (token.countTokens() == 2) {
                    token.nextToken();
                    aso = new BizObject(token.nextToken());
                } else if (token.countTokens() < 2) {
                    aso = new BizObject(tableName);
                }
            }
            StaticHelpFunc(set, aso);
            v.add(aso);
        }

        // Rounds up: 25 rows at size 10 give (25+9)/10 = 3 pages.
        page.totalpage = (page.rowcount + page.getPsize() - 1) / page.getPsize();

        // 1-based record range of the page: startrecord 21 and endrecord 25 in the example above.
        page.startrecord = page.getPsize() * page.npage + 1;
        page.endrecord = page.getPsize() * page.npage + v.size();

        if (page.npage > 0) {
            page.hasPreviousPage = true;
        } else {
            page.hasPreviousPage = false;
        }
        // A next page exists only while npage is below the last page index totalpage-1.
        if (page.npage < page.totalpage - 1) {
            page.hasNextPage = true;
        } else {
            page.hasNextPage = false;
        }

        set.close();
        set = null;

        pst.close();
        pst = null;
        return v;

    }

    /**
     * Maps all rows of a statement whose SQL is already page-limited; no PageVariable fields are
     * touched here.
     */
    private List execPreStatPage(PreparedStatement pst) throws SQLException {
        logger.debug("#");
        ResultSet set = pst.executeQuery();

        List v = new ArrayList();

        while (set.next()) {
            BizObject aso;
            if (g_aso != null) {
                aso = g_aso.cloneNewObj();
                HelpFunc(set, aso);
            } else {
                aso = new BizObject();
                StaticHelpFunc(set, aso);
            }
            v.add(aso);
        }
        set.close();
        pst.close();
        set = null;

        pst = null;

        return v;

    }

    /**
     * Like execPreStatPage2, but rowcount comes from a separate count statement, and -1 from it is
     * only logged.
     */
    private List execPreStatPage2old(PreparedStatement pst, PreparedStatement countpst, PageVariable page) throws SQLException {
        logger.debug("old");
        page.rowcount = getRowCount(countpst);
        if (page.rowcount == -1) {
            logger.debug("getRowCount error:");
            logger.debug("sql is " + _sql);
            logger.debug("csql is " + _csql);
        }
        ResultSet set = pst.executeQuery();

        List v = new ArrayList();

        if (page.npage < 0) {
            page.npage = 0;
        }
        if (page.getPsize() < 0) {
            page.setPsize(1000000);
        }
        if (page.rowcount < page.npage * page.getPsize()) {
            page.npage = page.rowcount / page.getPsize();
        }

        int index = 0;

        index = page.npage * page.getPsize();

        set.absolute(index);
        for (index = 0; set.next() && index < page.getPsize(); index++) {
            BizObject aso;
            if (g_aso != null) {
                aso = g_aso.cloneNewObj();
                HelpFunc(set, aso);
            } else {
                aso = new BizObject();
                StaticHelpFunc(set, aso);
            }
            v.add(aso);
        }

        page.totalpage = (page.rowcount + page.getPsize() - 1) / page.getPsize();

        page.startrecord = page.getPsize() * page.npage + 1;
        page.endrecord = page.getPsize() * page.npage + v.size();

        if (page.npage > 0) {
            page.hasPreviousPage = true;
        } else {
            page.hasPreviousPage = false;
        }
        if (page.npage < page.totalpage - 1) {
            page.hasNextPage = true;
        } else {
            page.hasNextPage = false;
        }

        set.close();

        pst.close();

        set = null;

        pst = null;
        return v;

    }

    /**
     * Pages in memory. It moves to the last row to learn the total, clamps the page, jumps with
     * absolute(npage*size) so the next next() lands on the page's first row, and reads up to one
     * page. This needs the scrollable result that createPagePst gives when called without a page.
     * Example: 7 rows, size 3, npage 1 reads rows 4-6 and gives totalpage 3, startrecord 4,
     * endrecord 6, and both neighbour flags true.
     */
    private List execPreStatPage2(PreparedStatement pst, PageVariable page) throws SQLException {
        logger.debug("2");

        // This runs before rowcount is set below, so it only sees the value the page object
        // arrived with.
        if (page.rowcount == -1) {
            logger.debug("getRowCount error:");
            logger.debug("sql is " + _sql);
            logger.debug("csql is " + _csql);
        }
        ResultSet set = pst.executeQuery();

        // On an empty result last() returns false and getRow() gives 0, so rowcount becomes 0.
        set.last();
        page.rowcount = set.getRow();

        List v = new ArrayList();

        if (page.npage < 0) {

            page.npage = 0;
        }
        // A negative size is replaced by 1000000 so the whole result fits on one page.
        if (page.getPsize() < 0) {
            page.setPsize(1000000);
        }
        // Clamps a page number past the end. Example: 7 rows, size 3, npage 4: since 7 < 12, npage
        // becomes 7/3 = 2.
        if (page.rowcount < page.npage * page.getPsize()) {
            page.npage = page.rowcount / page.getPsize();
        }

        int index = 0;

        index = page.npage * page.getPsize();

        // absolute(0) places the cursor before the first row, so page 0 starts at row 1.
        set.absolute(index);
        for (index = 0; set.next() && index < page.getPsize(); index++) {
            BizObject aso;
            if (g_aso != null) {
                aso = g_aso.cloneNewObj();
                HelpFunc(set, aso);
            } else {
                aso = new BizObject();
                StaticHelpFunc(set, aso);
            }
            v.add(aso);
        }

        page.totalpage = (page.rowcount + page.getPsize() - 1) / page.getPsize();

        page.startrecord = page.getPsize() * page.npage + 1;
        page.endrecord = page.getPsize() * page.npage + v.size();

        if (page.npage > 0) {
            page.hasPreviousPage = true;
        } else {
            page.hasPreviousPage = false;
        }
        if (page.npage < page.totalpage - 1) {
            page.hasNextPage = true;
        } else {
            page.hasNextPage = false;
        }

        set.close();

        pst.close();

        set = null;

        pst = null;
        return v;

    }

    /**
     * Drops the template reference when the factory is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        if (g_aso != null) {
            g_aso = null;
        }
    }

    /**
     * Builds query and count text from QUERYSQL, the hardcore filter and a raw extra clause. With
     * an extra clause, order by is applied but group by is not. Without one, group by goes on both
     * statements and order by only on the query. Both statements are returned in a QueryParams for
     * the caller to close.
     */
    private QueryParams constructPreStat(String whereClause, Connection con) throws SQLException {

        _csql = "";

        String whereh = " where (" + hardcoreFilter + ") ";
        // QUERYSQL starts with 'select', so any 'where' is found past position 0. When one is
        // present the filter is joined with ' and ' instead of opening a new WHERE.
        if (QUERYSQL.toLowerCase().indexOf("where") > 0)
            whereh = " and (" + hardcoreFilter + ")";

        if (whereClause != null && whereClause.length() > 0) {

            if (ORDERBY != null && ORDERBY.equals("") == false)
                _sql = QUERYSQL + whereh + whereClause + " order by " + ORDERBY;
            else
                _sql = QUERYSQL + whereh + whereClause;

            _csql = QUERYCOUNTSQL + whereh + whereClause;

        } else {


            if (GROUPBY != null && GROUPBY.equals("") == false) {
                _sql = QUERYSQL + whereh + " group by " + GROUPBY;
                _csql = QUERYCOUNTSQL + whereh + " group by " + GROUPBY;
            } else {
                _sql = QUERYSQL + whereh;
                _csql = QUERYCOUNTSQL + whereh;
            }

            if (ORDERBY != null && ORDERBY.equals("") == false) {
                _sql = _sql + " order by " + ORDERBY;
            }

        }
        PreparedStatement pst = con.prepareStatement(_sql);
        PreparedStatement cpst = con.prepareStatement(_csql);

        // Only the main query gets the fetch size, since the count returns a single row.
        pst.setFetchSize(FETCH_SIZE);
        QueryParams qpss = new QueryParams();

        qpss.setPreStat(pst);
        qpss.setCountPreStat(cpst);
        return qpss;
    }

    /**
     * Lists the bind values for constructWhereClauseNoWhere's placeholders, in the same column
     * order. Element [0] holds exact values and [1] misty values, where single strings become
     * '%v%'. Per column: min then max when a bound is set; for array values, each element except
     * 'is null'/'is not null'; for a single String or BigDecimal, its trimmed text unless it is
     * one of those keywords; for other types, the raw object. Example: name='ab' gives ['ab'] and
     * ['%ab%'].
     */
    private Object[] constructParams(BizObject aso) {
        if (aso == null || aso.isQueryParamEmpty()) {
            // A null object, or one without query values, adds no placeholders, so both lists are
            // empty.
            return new Object[]{new ArrayList<Object>(), new ArrayList<Object>()};
        } else {

            String[] cols = aso.getColumns();
            int len = cols.length;
            List paramsv = new ArrayList();
            List mparamsv = new ArrayList();
            int m = 1;
            for (int i = 0; i < len; i++) {
                if (aso.getObject(cols[i]) != null || aso.getMinValue(cols[i]) != null || aso.getMaxValue(cols[i]) != null) {

                    if (aso.getMinValue(cols[i]) != null || aso.getMaxValue(cols[i]) != null) {
                        if (aso.getMinValue(cols[i]) != null) {
                            paramsv.add(aso.getMinValue(cols[i]));
                            mparamsv.add(aso.getMinValue(cols[i]));

                        }
                        if (aso.getMaxValue(cols[i]) != null) {
                            paramsv.add(aso.getMaxValue(cols[i]));
                            mparamsv.add(aso.getMaxValue(cols[i]));
                        }
                    } else if (aso.getJavaType(cols[i]).equals("java.lang.String")
                            || aso.getJavaType(cols[i]).equals("java.math.BigDecimal")) {
                        // isInstance(new String[1]) tests whether the stored value is a String[].
                        if (aso.getObject(cols[i]).getClass().isInstance(new String[1])) {
                            String[] p = (String[]) aso.getObject(cols[i]);
                            for (int k = 0; k < p.length; k++) {
                                if (!p[k].equals("is null") && !p[k].equals("is not null")) {
                                    paramsv.add(p[k]);
                                    // An empty array element stays "" in the misty list instead of
                                    // becoming '%%'.
                                    if (p[k].equals("")) {
                                        mparamsv.add(p[k]);
                                    } else {
                                        mparamsv.add("%" + (p[k]) + "%");
                                    }
                                    m++;

                                }
                            }
                        } else if (!aso.getString(cols[i]).equals("is null") && !aso.getString(cols[i]).equals("is not null")) {
                            paramsv.add(aso.getObject(cols[i]).toString().trim());
                            mparamsv.add("%" + aso.getObject(cols[i]).toString().trim() + "%");

                        }
                    } else if (!aso.getString(cols[i]).equals("is null") && !aso.getString(cols[i]).equals("is not null")) {
                        // Array values are accepted only for String and BigDecimal columns; other
                        // types raise ControllableException.
                        if (aso.getObject(cols[i]).getClass().isInstance(new String[1])) {
                            throw new ControllableException("数组参数只支持字符串类型字段，请修改" + cols[i] + "字段的类型");
                        }
                        paramsv.add(aso.getObject(cols[i]));
                        mparamsv.add(aso.getObject(cols[i]));
                    }

                    m++;

                }

            }
            Object[] result = new Object[2];
            result[0] = paramsv;
            result[1] = mparamsv;
            return result;
        }
    }

    /**
     * Turns aso's set values into condition text with no leading WHERE, each condition starting
     * with its connector and qualified by aso's table name. Min/max bounds give strict '>' and '<'
     * tests. String and BigDecimal values use like, and an array becomes a parenthesised or-group
     * in which 'is null'/'is not null' elements become null tests. Other types use '='. Example:
     * name='ab' on table t gives ' and  t.name  like  ? '.
     */
    private String constructWhereClauseNoWhere(BizObject aso, int query_type) {
        String whereclause = "";
        if (aso == null || aso.isQueryParamEmpty()) {
            return whereclause;
        } else {

            String tablename = aso.getTableName();
            String[] cols = aso.getColumns();
            int len = cols.length;
            int m = 0;
            String joinTerm = JOINTERM;
            int flag = 0;
            for (int i = 0; i < len; i++) {
                if (aso.getObject(cols[i]) != null || aso.getMinValue(cols[i]) != null || aso.getMaxValue(cols[i]) != null) {
                    // The first condition always uses ' and ' to attach to the hardcore filter;
                    // later ones use JOINTERM.
                    if (flag == 0) {
                        joinTerm = " and ";
                        flag = 1;
                    } else {
                        joinTerm = JOINTERM;
                    }
                    String wildCard = " like ";

                    if (aso.getMinValue(cols[i]) != null || aso.getMaxValue(cols[i]) != null) {
                        if (aso.getMinValue(cols[i]) != null) {
                            whereclause += joinTerm + " " + tablename + "." + cols[i] + ">" + " ? ";
                            m++;
                        }
                        if (aso.getMaxValue(cols[i]) != null) {
                            whereclause += joinTerm + " " + tablename + "." + cols[i] + "<" + " ? ";
                            m++;
                        }
                    } else {
                        String wildCard_s = wildCard;
                        if (aso.getJavaType(cols[i]).equals("java.lang.String") || aso.getJavaType(cols[i]).equals("java.math.BigDecimal")) {
                            if (aso.getObject(cols[i]).getClass().isInstance(new String[1])) {
                                String[] p = (String[]) aso.getObject(cols[i]);
                                for (int k = 0; k < p.length; k++) {
                                    if (k == 0) {
                                        if (p[0].equals("is null")) {
                                            whereclause += joinTerm + " ( " + tablename + "." + cols[i] + " is null ";
                                        } else if (p[0].equals("is not null")) {
                                            whereclause += joinTerm + " ( " + tablename + "." + cols[i] + " is not null ";
                                        } else {
                                            whereclause += joinTerm + " ( " + tablename + "." + cols[i] + wildCard + " ? ";
                                            m++;
                                        }
                                    } else {
                                        if (p[k].equals("is null")) {
                                            whereclause += " or " + tablename + "." + cols[i] + " is null ";
                                        } else if (p[k].equals("is not null")) {
                                            whereclause += " or " + tablename + "." + cols[i] + " is not null ";
                                        } else {
                                            whereclause += " or " + tablename + "." + cols[i] + wildCard + " ? ";
                                            m++;
                                        }
                                    }

                                    // Closes the or-group after the last element, e.g. ' and ( t.c
                                    // like ?  or t.c is null  ) '.
                                    if (k == p.length - 1) {
                                        whereclause += " ) ";
                                    }

                                }
                                // The array has been written in full, so the single-value code
                                // below is skipped.
                                continue;
                            } else {
                                if (aso.getString(cols[i]).equals("is null"))
                                    wildCard_s = "is null";
                                else if (aso.getString(cols[i]).equals("is not null"))
                                    wildCard_s = "is not null";
                            }
                        } else {
                            wildCard_s = " = ";
                        }

                        if (wildCard_s.equals("is null") || wildCard_s.equals("is not null")) {
                            whereclause += joinTerm + " " + tablename + "." + cols[i] + " " + wildCard_s + " ";
                        } else {
                            whereclause += joinTerm + " " + tablename + "." + cols[i] + " " + wildCard_s + " ? ";
                            m++;
                        }

                    }
                }

            }
            return whereclause;
        }
    }

    /**
     * Older builder that includes the WHERE with the hardcore filter and aso's own filter. It uses
     * like only for String columns and '=' for every other type, BigDecimal included.
     */
    private String constructWhereClauseOld(BizObject aso) {
        String whereclause = " where (" + hardcoreFilter + ")";
        if (QUERYSQL.toLowerCase().indexOf("where") > 0)
            whereclause = " and (" + hardcoreFilter + ")";
        if (aso == null || aso.isQueryParamEmpty()) {
            errorlogger.info("actual output ::  " + whereclause);
            return whereclause;
        } else {
            if (aso.getHardcoreFilter() != null && !aso.getHardcoreFilter().equals(""))
                whereclause += " and (" + aso.getHardcoreFilter() + ")";

            String tablename = aso.getTableName();
            String[] cols = aso.getColumns();
            String value = "";
            int len = cols.length;
            int m = 0;
            String joinTerm = JOINTERM;
            int flag = 0;
            for (int i = 0; i < len; i++) {
                if (aso.getObject(cols[i]) != null || aso.getMinValue(cols[i]) != null || aso.getMaxValue(cols[i]) != null) {
                    if (flag == 0) {
                        joinTerm = " and ";
                        flag = 1;
                    } else {
                        joinTerm = JOINTERM;
                    }
                    String wildCard = " = ";
                    if (aso.getMinValue(cols[i]) != null || aso.getMaxValue(cols[i]) != null) {
                        if (aso.getMinValue(cols[i]) != null) {
                            whereclause += joinTerm + " " + tablename + "." + cols[i] + ">" + " ? ";
                            m++;
                        }
                        if (aso.getMaxValue(cols[i]) != null) {
                            whereclause += joinTerm + " " + tablename + "." + cols[i] + "<" + " ? ";
                            m++;
                        }
                        continue;
                    } else if (aso.getJavaType(cols[i]).equals("java.lang.String")) {

                        if (aso.getObject(cols[i]).getClass().isInstance(new String[1])) {
                            String[] p = (String[]) aso.getObject(cols[i]);
                            for (int k = 0; k < p.length; k++) {
                                if (k == 0) {
                                    if (p[0].equals("is null")) {
                                        whereclause += joinTerm + " ( " + tablename + "." + cols[i] + " is null ";
                                    } else if (p[0].equals("is not null")) {
                                        whereclause += joinTerm + " ( " + tablename + "." + cols[i] + " is not null ";
                                    } else {
                                        whereclause += joinTerm + " ( " + tablename + "." + cols[i] + " like " + " ? ";
                                        m++;
                                    }
                                } else {
                                    if (p[k].equals("is null")) {
                                        whereclause += " or " + tablename + "." + cols[i] + " is null ";
                                    } else if (p[k].equals("is not null")) {
                                        whereclause += " or " + tablename + "." + cols[i] + " is not null ";
                                    } else {
                                        whereclause += " or " + tablename + "." + cols[i] + " like " + " ? ";
                                        m++;
                                    }
                                }

                                if (k == p.length - 1) {
                                    whereclause += " ) ";
                                }

                            }
                            continue;
                        } else {
                            if (aso.getString(cols[i]).equals("is null"))
                                wildCard = "is null";
                            else if (aso.getString(cols[i]).equals("is not null"))
                                wildCard = "is not null";
                            else
                                wildCard = " like ";
                        }
                    } else {
                        wildCard = " = ";
                    }
                    if (wildCard.equals("is null") || wildCard.equals("is not null")) {
                        whereclause += joinTerm + " " + tablename + "." + cols[i] + " " + wildCard + " ";
                    } else {
                        whereclause += joinTerm + " " + tablename + "." + cols[i] + " " + wildCard + " ? ";
                        m++;
                    }

                }

            }
            return whereclause;
        }
    }

    /**
     * Adds ' where (filter) ' in front only when QUERYSQL has no 'where'. SQL-text factories,
     * whose QUERYSQL already carries the filter from construction, get just the conditions, which
     * start with ' and '.
     */
    private String constructWhereClause(BizObject aso, int query_type) {
        String whereclause = constructWhereClauseNoWhere(aso, query_type);

        if (QUERYSQL.toLowerCase().indexOf("where") < 0)
            whereclause = " where (" + hardcoreFilter + ") " + whereclause;

        return whereclause;
    }

    /**
     * Join query. It stores the array, reruns initial() to rebuild the join SQL and filter, then
     * appends each object's conditions and values in array order so placeholders and values line
     * up. The count wraps the grouped query without order by as a subquery, so it counts exactly
     * the rows the distinct or grouped select returns. Order by is added last.
     */
    private PreparedStatement constructPreStat(BizObject aso[], Connection con, int query_type, PageVariable pv)
            throws SQLException {

        if (aso == null)
            throw new RuntimeException("invalid param : need BizObject[]");

        // Arrays of more than two objects are rejected with ControllableException.
        if (aso.length > 2)
            throw new ControllableException("暂不支持大于2表的多表查询");

        asos = aso;

        initial();

        // A 'where' is never at position 0 because QUERYSQL starts with 'select'.
        String whereh = " where (" + hardcoreFilter + ")";
        if (QUERYSQL.toLowerCase().indexOf("where") > 0)
            whereh = " and (" + hardcoreFilter + ")";

        List params = new ArrayList();

        for (int i = 0; i < aso.length; i++) {
            whereh += constructWhereClauseNoWhere(aso[i], query_type);
            params.addAll((List) constructParams(aso[i])[query_type]);
        }

        int m = params.size();

        if (GROUPBY != null && GROUPBY.equals("") == false) {
            _sql = QUERYSQL + whereh + "  group by " + GROUPBY;
        } else {
            _sql = QUERYSQL + whereh;
        }

        // Example: _sql 'select ... from ta as a,tb as b where (...)' gives 'select count(*) from
        // (select ... ) c'.
        _csql = "select count(*) from (" + _sql + ") c";

        if (ORDERBY != null && ORDERBY.equals("") == false) {
            _sql = _sql + "  order by " + ORDERBY;
        }

        PreparedStatement pst = createPagePst(_sql, params, pv, con);

        pst.setFetchSize(FETCH_SIZE);

        return pst;
    }

    private PreparedStatement constructEPreStat(BizObject aso[], Connection con, PageVariable pv)
            throws SQLException {
        return constructPreStat(aso, con, QUERY_TYPE_E, pv);
    }

    private PreparedStatement constructMPreStat(BizObject aso[], Connection con, PageVariable pv)
            throws SQLException {
        return constructPreStat(aso, con, QUERY_TYPE_M, pv);
    }

    /**
     * Fuzzy-mode helper that sets blank values to null so they add no condition. Otherwise ""
     * would become like '%%', which still excludes rows where the column is null.
     */
    protected void clearEmptyParam(BizObject p_BizO) {

        if (p_BizO == null) {
            return;
        }

        String[] cols = p_BizO.getColumns();

        if (cols == null) {
            errorlogger.info("!!!!!!!!!!!!!!!!!!!!!!!!  biz have no column ?? " + p_BizO);
            return;
        }

        for (int i = 0; i < cols.length; i++) {

            if (p_BizO.getString(cols[i]).equals("")) {
                p_BizO.set(cols[i], null);
            }

        }
    }

    /**
     * Single-object query. It builds the WHERE from aso and takes the matching values for
     * query_type. Group by is added to the query only, and order by comes from aso's own ORDERBY
     * (qualified by aso.NAME) before the factory's. The statement is then prepared through
     * createPagePst.
     */
    private PreparedStatement constructPreStat(BizObject aso, Connection con, int query_type, PageVariable pv)
            throws SQLException {

        if (query_type == QUERY_TYPE_M) {
            // Only fuzzy queries treat blank values as absent; exact queries keep "" as a
            // criterion.
            clearEmptyParam(aso);
        }

        String whereclause = constructWhereClause(aso, query_type);


        List params = (List) constructParams(aso)[query_type];
        // m is taken before createPagePst can append paging values to params, so it counts only
        // the criteria values.
        int m = params.size();

        if (GROUPBY != null && GROUPBY.equals("") == false) {
            _sql = QUERYSQL + whereclause + "  group by " + GROUPBY;
            // _csql gets neither group by nor order by.
            _csql = QUERYCOUNTSQL + whereclause;
        } else {
            _sql = QUERYSQL + whereclause;
            _csql = QUERYCOUNTSQL + whereclause;
        }
        if (aso != null && aso.ORDERBY != null && aso.ORDERBY.equals("") == false) {
            _sql += "  order by " + aso.NAME + "." + aso.ORDERBY;
        } else if (ORDERBY != null && ORDERBY.equals("") == false) {
            _sql = _sql + "  order by " + ORDERBY;
        }

        PreparedStatement pst = createPagePst(_sql, params, pv, con);

        pst.setFetchSize(FETCH_SIZE);
        if (DATABASE_TYPE.equalsIgnoreCase(DATABASE_TYPE_MYSQL)) {
            // With the MySQL driver, a fetch size of Integer.MIN_VALUE makes the driver stream
            // rows one by one instead of loading the whole result.
            pst.setFetchSize(Integer.MIN_VALUE);
        }

        // Rebinds the first m values, turning java.util.Date into java.sql.Date. Paging values
        // appended by createPagePst sit after position m and keep their earlier binding.
        for (int i = 0; i < m; i++) {
            if (params.get(i) instanceof Date) {
                pst.setDate(i + 1, new java.sql.Date(((Date) params.get(i)).getTime()));
            } else
                pst.setObject(i + 1, params.get(i));
        }

        return pst;
    }

    private PreparedStatement constructEPreStat(BizObject aso, Connection con, PageVariable pv)
            throws SQLException {
        return constructPreStat(aso, con, QUERY_TYPE_E, pv);
    }

    private PreparedStatement constructMPreStat(BizObject aso, Connection con, PageVariable pv)
            throws SQLException {
        return constructPreStat(aso, con, QUERY_TYPE_M, pv);
    }


    /**
     * Date-range query. MySQL goes to its own builder; otherwise the criteria come first, followed
     * by '>= ?' and '<= ?' tests on dateField, with the values in the same order. A null or
     * unparsable date string adds no bound. dateField is inserted as text, not bound.
     */
    private PreparedStatement constructPreStat(BizObject aso, String dateField, String startDate, String endDate,
                                               Connection con, int query_type, PageVariable pv) throws SQLException {

        if (DATABASE_TYPE.equals(DATABASE_TYPE_MYSQL)) {
            return constructPreStatForMySql(aso, dateField, startDate, endDate, con, query_type, pv);
        }

        String whereclause = constructWhereClause(aso, query_type);

        Timestamp StartDate = parseStartDateString(startDate);
        Timestamp EndDate = parseEndDateString(endDate);

        Timestamp[] dateParams = new Timestamp[2];

        List params = new ArrayList();
        params.addAll((List) constructParams(aso)[query_type]);

        dateParams[0] = StartDate;

        dateParams[1] = EndDate;



        if (StartDate != null) {
            whereclause += " and " + dateField + " >= ? ";

            params.add(StartDate);
        }
        if (EndDate != null) {

            whereclause += " and " + dateField + " <= ? ";
            params.add(EndDate);
        }

        if (aso != null && aso.ORDERBY != null && aso.ORDERBY.equals("") == false) {
            _sql = QUERYSQL + whereclause + "  order by " + aso.NAME + "." + aso.ORDERBY;
        } else if (ORDERBY != null && ORDERBY.equals("") == false) {
            _sql = QUERYSQL + whereclause + "  order by " + ORDERBY;
        } else {
            _sql = QUERYSQL + whereclause;
        }

        // The count shares the WHERE but has no order by.
        _csql = QUERYCOUNTSQL + whereclause;

        PreparedStatement pst = createPagePst(_sql, params, pv, con);

        return pst;
    }

    private PreparedStatement constructEPreStat(BizObject aso, String dateField, String startDate, String endDate,
                                                Connection con, PageVariable pv) throws SQLException {
        return constructPreStat(aso, dateField, startDate, endDate, con, QUERY_TYPE_E, pv);
    }

    private PreparedStatement constructMPreStat(BizObject aso, String dateField, String startDate, String endDate,
                                                Connection con, PageVariable pv) throws SQLException {
        return constructPreStat(aso, dateField, startDate, endDate, con, QUERY_TYPE_M, pv);
    }

    /**
     * Same as the generic date query but compares whole days. TO_DAYS(field) - TO_DAYS(?) >= 0
     * keeps rows on or after the start day, whatever their time of day.
     */
    private PreparedStatement constructPreStatForMySql(BizObject aso, String dateField, String startDate, String endDate,
                                                       Connection con, int query_type, PageVariable pv) throws SQLException {

        String whereclause = "";

        Timestamp StartDate = parseStartDateString(startDate);
        Timestamp EndDate = parseEndDateString(endDate);

        Timestamp[] dateParams = new Timestamp[2];

        List params = new ArrayList();

        dateParams[0] = StartDate;
        dateParams[1] = EndDate;



        if (StartDate != null) {
            whereclause += " and (TO_DAYS(" + dateField + ") -TO_DAYS(?)) >= 0 ";

            params.add(StartDate);
        }
        if (EndDate != null) {

            whereclause += " and (TO_DAYS(" + dateField + ") - TO_DAYS(?)) <= 0 ";
            params.add(EndDate);
        }

        // the where clause has to come first, the date conditions follow it
        whereclause = constructWhereClause(aso, query_type) + whereclause;
        // Criteria values are inserted ahead of the date values collected above, so the value
        // order matches the text, where the criteria conditions precede the date tests.
        params.addAll(0, (List) constructParams(aso)[query_type]);

        if (aso != null && aso.ORDERBY != null && aso.ORDERBY.equals("") == false) {
            _sql = QUERYSQL + whereclause + "  order by " + aso.NAME + "." + aso.ORDERBY;
        } else if (ORDERBY != null && ORDERBY.equals("") == false) {
            _sql = QUERYSQL + whereclause + "  order by " + ORDERBY;
        } else {
            _sql = QUERYSQL + whereclause;
        }

        _csql = QUERYCOUNTSQL + whereclause;

        PreparedStatement pst = createPagePst(_sql, params, pv, con);

        return pst;

    }


    /**
     * Parses 'yyyy-MM-dd' text, with '/' also allowed, into a Timestamp. Without a ':', ' 00:00'
     * is appended, giving the start of that day. The count of ':'-separated parts then picks
     * 'HH:mm' (2) or 'HH:mm:ss' (3). Parse errors return null silently, which callers treat as no
     * bound; null input also returns null.
     */
    public static Timestamp parseStartDateString(String datestr) {

        Timestamp result = null;

        if (datestr == null) {
            return result;
        }
        datestr = datestr.replace('/', '-');

        if (datestr.indexOf(":") < 0) {
            datestr = datestr.trim() + " 00:00";
        }

        String format = "yyyy-MM-dd";

        StringTokenizer token = new StringTokenizer(datestr, ":");

        if (datestr.indexOf(":") >= 0) {
            if (token.countTokens() == 2) {
                format = "yyyy-MM-dd HH:mm";
            }
            if (token.countTokens() == 3) {
                format = "yyyy-MM-dd HH:mm:ss";
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat(format);

        try {
            Date sdate = sdf.parse(datestr);
            long d = sdate.getTime();
            result = new Timestamp(d);

        } catch (ParseException e1) {

        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return result;

    }


    /**
     * A date without a time is moved to ' 23:59' so the '<= ?' test includes that day; text that
     * already has a time is kept as is. Null passes through and yields null.
     */
    public static Timestamp parseEndDateString(String datestr) {

        Timestamp result = null;

        if (datestr != null && datestr.indexOf(":") < 0) {
            datestr = datestr.trim() + " 23:59";
        }

        return parseStartDateString(datestr);

    }

    /**
     * Join date query that does not rerun initial(), so it uses whatever join SQL this instance
     * last built. Here the date tests come before the criteria, and the values follow the same
     * order.
     */
    private PreparedStatement constructPreStat(BizObject[] aso, String dateField, String startDate, String endDate,
                                               Connection con, int query_type, PageVariable pv) throws SQLException {
        if (aso == null) {
            throw new RuntimeException("invalid param : need BizObject[]");
        }
        Timestamp StartDate = parseStartDateString(startDate);
        Timestamp EndDate = parseEndDateString(endDate);

        List params = new ArrayList();
        String whereclause = " where (" + hardcoreFilter + ")";
        if (QUERYSQL.toLowerCase().indexOf("where") > 0)
            whereclause = " and (" + hardcoreFilter + ")";

        if (StartDate != null) {
            whereclause += " and " + dateField + " >= ? ";

            params.add(StartDate);
        }
        if (EndDate != null) {
            whereclause += " and " + dateField + " <= ? ";
            params.add(EndDate);
        }

        for (int i = 0; i < aso.length; i++) {

            whereclause += constructWhereClauseNoWhere(aso[i], query_type);

            params.addAll((List) constructParams(aso[i])[query_type]);

        }
        if (ORDERBY != null && ORDERBY.equals("") == false) {
            _sql = QUERYSQL + whereclause + "  order by " + ORDERBY;
        } else {
            _sql = QUERYSQL + whereclause;
        }

        _csql = QUERYCOUNTSQL + whereclause;

        PreparedStatement pst = createPagePst(_sql, params, pv, con);

        return pst;
    }

    private PreparedStatement constructEPreStat(BizObject[] aso, String dateField, String startDate, String endDate,
                                                Connection con, PageVariable pv) throws SQLException {
        return constructPreStat(aso, dateField, startDate, endDate, con, QUERY_TYPE_E, pv);
    }

    private PreparedStatement constructMPreStat(BizObject[] aso, String dateField, String startDate, String endDate,
                                                Connection con, PageVariable pv) throws SQLException {
        return constructPreStat(aso, dateField, startDate, endDate, con, QUERY_TYPE_M, pv);
    }

    public String getOrderBy() {
        return ORDERBY;
    }

    /**
     * Lets a setOrderBy value survive initial(), which otherwise resets ORDERBY to "" on every
     * join query.
     */
    boolean ORDERBY_set = false;

    String ORDERBY_value;

    /**
     * Also records the value and sets the flag, so later join rebuilds start from this order.
     */
    public void setOrderBy(String orderby) {
        ORDERBY = orderby;
        ORDERBY_value = orderby;
        ORDERBY_set = true;
    }

    /**
     * Null or empty is ignored and the previous connector is kept.
     */
    public void setJoinTerm(String jointerm) {
        if (jointerm != null && !jointerm.equals("")) {
            JOINTERM = jointerm;
        }
    }

    public String getGroupBy() {
        return GROUPBY;
    }

    /**
     * Read by the constructPreStat overloads that check GROUPBY; the date-range builders do not
     * add it.
     */
    public void setGroupBy(String groupby) {
        GROUPBY = groupby;
    }

    public String getHardcoreFilter() {
        return hardcoreFilter;
    }

    /**
     * Issues Oracle ALTER SESSION statements for case-insensitive sorting and comparison through
     * executeUpdateSQL, each on a connection borrowed from DBPool. parseUpdateTableName finds
     * neither update nor delete in them, so no cache is dropped.
     */
    public void ignoreCase() throws SQLException {
        executeUpdateSQL("alter session set NLS_SORT=BINARY_CI");
        executeUpdateSQL("alter session set NLS_COMP=LINGUISTIC");
    }

    /**
     * Sets NLS_SORT back to BINARY through the same pooled path.
     */
    public void recoverCase() throws SQLException {
        executeUpdateSQL("alter session set NLS_SORT=BINARY");
    }

    /**
     * Null-safe close helper: a ResultSet close failure is logged. Nulling the parameter does not
     * touch the caller's variable.
     */
    static void attemptClose(ResultSet o) {
        try {
            if (o != null) {
                o.close();
                o = null;
            }
        } catch (SQLException e) {
            errorlogger.error(e);
        }
    }

    /**
     * Statement close failures are dropped without logging.
     */
    static void attemptClose(Statement o) {
        try {
            if (o != null) {
                o.close();
                o = null;
            }
        } catch (SQLException e) {
        }
    }

    /**
     * Connection close failures are logged; this closes the connection itself rather than
     * returning it to DBPool.
     */
    static void attemptClose(Connection o) {
        try {
            if (o != null) {
                o.close();
                o = null;
            }
        } catch (SQLException e) {
            errorlogger.error(e);
        }
    }


    /**
     * Manual check of the table-name parsers: sets the main schema, then prints what
     * parseTableName and parseUpdateTableName return for sample statements.
     */
    public static void main(String[] args) throws SQLException {
        SingletonStructure.setMAIN_SCHEMA("DEPOT");
        System.out.println("aaaaaaaaaaaaaaaaaaaaaaaa");
        // The comma in the FROM list makes parseTableName return "".
        String sql = "select  maintain.*,product.* from maintain ,product where maintain.productid = product.id(+) and ( (1=1) )  and (finish='0' and origintype='0')  order by maintain.modifydate desc";
        System.out.println("sql---"+parseTableName(sql)+"---");
        // 'basic.employee' keeps its schema unless 'basic' equals the main schema string exactly.
        String sql3 ="select * from basic.employee";
        System.out.println("sql3---"+parseTableName(sql3)+"---");

        String sql4 = "select *,(select b from c)    from     basic.employee";
        System.out.println("sql4---"+parseTableName(sql4)+"---");

        String sql5 = "select      maintain.*,(select *,(select b from c) from basic.employee)product.* from basic.maintain where maintain.productid = product.id(+) and ( (1=1) )  and (finish='0' and origintype='0')  order by maintain.modifydate desc";
        System.out.println(sql5);
        System.out.println("sql5---"+parseTableName(sql5)+"---");

        // No 'from' follows the first word, so the next word 'depot.bbb' is taken, and its schema
        // part is compared with getMAIN_SCHEMA() as is.
        sql3 = "delete      depot.bbb set b=3 where c=5";
        System.out.println("---"+parseUpdateTableName(sql3)+"---");

        // The alias 'r' is dropped first, then the 'depot' prefix is compared with
        // getMAIN_SCHEMA().
        String sql6 = "select * from depot.bomreplace r where r.replace !='0' and r.bomdetailid=''";
        System.out.println("sql6---"+parseTableName(sql6)+"---");
    }
}
