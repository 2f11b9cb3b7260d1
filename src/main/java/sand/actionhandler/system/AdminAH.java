/*
 * Serves administrative requests from the web layer: running SQL typed into a request, switching
 * log4j levels, inspecting and clearing caches and the connection pool, posting and deleting
 * notices, and building the data for a welcome page. Each public method reads request parameters,
 * calls static helpers (QueryFactory, DBPool, SandCacheFlue, SystemKit, LogManager), then sets
 * request attributes and _nextUrl or _tipInfo for the inherited ActionHandler to render. issueSee
 * relies on getDate and dataCal to turn date strings into working-day counts. Some actions end by
 * throwing SuccessException carrying the message instead of setting a page.
 */
package sand.actionhandler.system;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import sand.annotation.Ajax;
import sand.annotation.CandoCheck;
import sand.basic.Global;
import sand.depot.tool.system.ControllableException;
import sand.depot.tool.system.SuccessException;
import sand.depot.tool.system.SystemKit;

import tool.cache.SandCacheFlue;
import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.QueryFactory;
import tool.util.tree.AbstractFolderTree;

/**
 * Most actions carry a CandoCheck key and share one JSP result view per feature; the state they
 * touch lives in the inherited request fields and in static pools and caches.
 */
public class AdminAH extends ActionHandler {
	/**
	 * Fixes the object type and module id that the inherited handler uses for this request.
	 */
	public AdminAH(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "employee";
		_moduleId = "system";
	}

	static Logger logger = Logger.getLogger(AdminAH.class);

	/**
	 * Passes the raw "sql" parameter, with paging values from preparePageVar, to QueryFactory and
	 * hands the resulting row list to queryResult.jsp.
	 */
	@SuppressWarnings("unchecked")
	@CandoCheck("doquery")
	public void exeQuery() throws SQLException {
		String sql = getParameter("sql");
		List objList = QueryFactory.executeQuerySQL(sql, preparePageVar());

		setAttribute("objList", objList);
		_nextUrl = "/template/basic/queryResult.jsp";
	}

	/**
	 * As an Ajax action, the returned string is the reply: the statement text followed by the
	 * affected-row count from executeUpdateSQL.
	 */
	@CandoCheck("doupdate")
	@Ajax
	public String exeUpdate() throws SQLException {
		String sql = getParameter("sql");
		int count = QueryFactory.executeUpdateSQL(sql);
		return sql + " 操作影响到的记录:" + count;
	}

	/**
	 * Logs one message at each level both before and after the change, so the log shows which
	 * levels passed through in each state.
	 */
	@CandoCheck("debug")
	public void debugOn() {
		logger.debug("debug");
		logger.info("info");
		logger.warn("warn");
		logger.error("error");
		logger.fatal("fatal");
		// Only the root logger and the five named loggers below are changed; any other logger
		// keeps its own level.
		LogManager.getRootLogger().setLevel(Level.DEBUG);

		LogManager.getLogger("DAO").setLevel(Level.DEBUG);
		LogManager.getLogger("CACHE").setLevel(Level.DEBUG);
		LogManager.getLogger("DBPOOL").setLevel(Level.DEBUG);
		LogManager.getLogger("AJAX").setLevel(Level.DEBUG);
		LogManager.getLogger("ERROR").setLevel(Level.DEBUG);
		logger.debug("  ");
		logger.debug(" on debug ");
		logger.debug("  ");
		logger.debug("debug");
		logger.info("info");
		logger.warn("warn");
		logger.error("error");
		logger.fatal("fatal");

		throw new SuccessException("开启成功");
	}

	/**
	 * Mirror of debugOn: after this, messages below ERROR from the root and the five named loggers
	 * are dropped, so the closing info lines here do not appear.
	 */
	@CandoCheck("debug")
	public void debugOff() {
		logger.debug("debug");
		logger.info("info");
		logger.warn("warn");
		logger.error("error");
		logger.fatal("fatal");

		LogManager.getRootLogger().setLevel(Level.ERROR);

		LogManager.getLogger("DAO").setLevel(Level.ERROR);
		LogManager.getLogger("CACHE").setLevel(Level.ERROR);
		LogManager.getLogger("DBPOOL").setLevel(Level.ERROR);
		LogManager.getLogger("AJAX").setLevel(Level.ERROR);
		LogManager.getLogger("ERROR").setLevel(Level.ERROR);
		logger.info("  ");
		logger.info(" off debug ");
		logger.info("  ");
		logger.debug("debug");
		logger.info("info");
		logger.warn("warn");
		logger.error("error");
		logger.fatal("fatal");

		throw new SuccessException("关闭成功");
	}

	/**
	 * System.gc is only a request to the JVM; the tip text is set regardless of what the collector
	 * does.
	 */
	@CandoCheck("gc")
	public void systemGc() {
		System.gc();
		_tipInfo = "GC 指令运行成功！";
		_nextUrl = "/template/basic/msg.jsp";
	}

	/**
	 * Stores the submitted content through ActionHandler.setPublicINFO and also echoes it to
	 * issueInfo.jsp for this request.
	 */
	@SuppressWarnings("unchecked")
	@CandoCheck("issue")
	public void issue() throws ServletException, SQLException {
		String content = _request.getParameter("content");
		ActionHandler.setPublicINFO(content);
		this.setAttribute("content", content);
		this._nextUrl = "/template/basic/issueInfo.jsp";
	}

	public void issueInfo() {
		this._nextUrl = "basic/issueInfo.jsp";
	}

	public void kickOut() {
	}

	public void viewLog() {
		String filename = getParameter("filename");
		String filepath = "/root/MBC/branches/mbc_netpay/";
		filepath += filename;
	}

	/**
	 * Collects pool statistics (open sessions, max open, connection list, active, idle,
	 * connections tested per eviction run) into request attributes for opensessionView.jsp and
	 * logs the first four.
	 */
	@CandoCheck("viewconn")
	public void viewConn() throws ServletException, SQLException {
		int i = DBPool.getOpensession();

		_request.setAttribute("maxopen", DBPool.getInstance().getMaxopen());
		_request.setAttribute("Opensession", i);
		_request.setAttribute("cons", DBPool.getInstance().getConlist());
		_request.setAttribute("activenum", DBPool.getInstance().getNumActive());
		logger.info("maxopen: " + DBPool.getInstance().getMaxopen());
		logger.info("Opensession: " + i);
		logger.info("cons: " + DBPool.getInstance().getConlist());
		logger.info("activenum: " + DBPool.getInstance().getNumActive());
		// 显示空闲连接数
		_request.setAttribute("idlenum", DBPool.getInstance().getNumIdle());
		// 显示每次剔除空闲连接的连接数
		_request.setAttribute("evictionnum",
				DBPool.getInstance().getNumTestsPerEvictionRun());

		_nextUrl = "/template/basic/opensessionView.jsp";
	}

	/**
	 * Fills the same attributes as viewConn for the same page, but takes the connection list from
	 * getSnapConlist.
	 */
	@CandoCheck("viewconn")
	public void viewSnapConn() throws ServletException, SQLException {

		_request.setAttribute("maxopen", DBPool.getInstance().getMaxopen());
		_request.setAttribute("Opensession", DBPool.getInstance().getMaxopen());
		_request.setAttribute("cons", DBPool.getInstance().getSnapConlist());
		_request.setAttribute("activenum", DBPool.getInstance().getNumActive());
		_request.setAttribute("idlenum", DBPool.getInstance().getNumIdle());
		_request.setAttribute("evictionnum",
				DBPool.getInstance().getNumTestsPerEvictionRun());

		_nextUrl = "/template/basic/opensessionView.jsp";
	}

	/**
	 * Exposes both the numeric and string stats of the biz and query caches; status3 and status4
	 * are set only when the SystemKit maps exist, so the page must handle their absence.
	 */
	@CandoCheck("clearcache")
	public void statCache() throws ServletException, SQLException {
		logger.info(" " + SandCacheFlue.statBiz() + " "
				+ SandCacheFlue.statQry());
		this.setAttribute("status1", SandCacheFlue.statBiz());
		this.setAttribute("status11", SandCacheFlue.statBizStr());
		this.setAttribute("status2", SandCacheFlue.statQry());
		this.setAttribute("status22", SandCacheFlue.statQryStr());
		this.setAttribute("status5", SandCacheFlue.statCacheStr());
		if (SystemKit.cacheListMap != null) {
			this.setAttribute("status3", SystemKit.cacheListMap.size());
		}

		if (SystemKit.cacheMap != null) {
			this.setAttribute("status4", SystemKit.cacheMap.size());
		}
		_tipInfo = "查看 缓存状态 成功！";
		_nextUrl = "/template/basic/cacheView.jsp";
	}

	/**
	 * Clears the picklist list and map caches and the shared folder-tree content; BizObject caches
	 * are left to clearBizCache.
	 */
	@CandoCheck("clearcache")
	public void clearCache() throws ServletException, SQLException {
		SystemKit.removePickListCache();
		SystemKit.removePickMapCache();
		AbstractFolderTree.staticContent.clear();
		_tipInfo = "清除 picklist 缓存成功！";
		_nextUrl = "/template/basic/msg.jsp";
	}

	/**
	 * Flushes the Global.mcc client and then the local SandCacheFlue store, both in one request.
	 */
	@CandoCheck("clearcache")
	public void clearBizCache() throws ServletException, SQLException {
		Global.mcc.flushAll();
		SandCacheFlue.clear();
		_tipInfo = "清除 BizObject 缓存成功！";
		_nextUrl = "/template/basic/msg.jsp";
	}

	/**
	 * Unlocks using the connection held by this handler's own data object.
	 */
	@CandoCheck("unlock")
	public void unLock() throws SQLException {
		DBPool.unlock(getJdo().getCon());
		_tipInfo = "解锁成功！";
		_nextUrl = "/template/basic/msg.jsp";
	}

	/**
	 * Lists every notice, newest TME first, on issueShow.jsp.
	 */
	public void noticeSee() throws ServletException, SQLException {
		this.listObjWithSql("select * from soft.SOFT_NOTICE order by TME DESC");
		this._nextUrl = "/template/basic/issueShow.jsp";
	}

	/**
	 * Checks the delNotice permission before deleting the notice whose ID is _objId, then reuses
	 * noticeSee so the page shows the updated list.
	 */
	public void delNotice() throws SQLException, ServletException {

		this.validateCanDo("delNotice");
		BizObject n = new BizObject("SOFT_NOTICE");
		n.set("ID", this._objId);
		this.getJdo().delete(n);
		this.noticeSee();
	}

	/**
	 * 汇总任务单和项目代码的进度，供欢迎页显示
	 * 
	 * @throws SQLException
	 * @throws ServletException
	 */
	@SuppressWarnings({"unchecked", "unused"})
	public void issueSee() throws SQLException, ServletException {
		BizObject newM = new BizObject("SOFT_MISSIONLIST");
		// ADT "0" selects new missions; "needtime" is the working days from DATE_ASK_BEGIN to
		// today, or "-" when the date does not parse.
		newM.set("ADT", "0");

		List objM = new QueryFactory("SOFT_MISSIONLIST").query(newM);
		BizObject oM = null;
		for (int i = 0; i < objM.size(); i++) {
			oM = (BizObject) objM.get(i);
			try {
				oM.set("needtime",
						dataCal(oM.getString("DATE_ASK_BEGIN"), getDate()));
			} catch (Exception e) {
				oM.set("needtime", "-");
			}
		}
		_request.setAttribute("newMis", objM);
		// Each count is wrapped in a one-element list before it goes to the page; the same pattern
		// repeats for every *_size attribute.
		List l1 = new ArrayList();
		l1.add(objM.size());
		_request.setAttribute("newMis_size", l1);

		BizObject waiting = new BizObject("SOFT_MISSIONLIST");
		waiting.set("ADT", "1");

		List objW = new QueryFactory("SOFT_MISSIONLIST").query(waiting);
		BizObject oW = null;
		for (int i = 0; i < objW.size(); i++) {
			oW = (BizObject) objW.get(i);
			try {
				oW.set("needtime",
						dataCal(oW.getString("DATE_ASK_BEGIN"), getDate()));
				BizObject pcode = new BizObject("SOFT_PCODE");

				// A waiting mission is tagged as assignable when at least one project code row
				// matches its NUM_PRO wrapped in % wildcards; a parse failure above skips the tag
				// and only sets needtime to "-".
				pcode.set("NUM_PRO", "%" + oW.getString("NUM_PRO") + "%");
				List l = new QueryFactory("SOFT_PCODE").query(pcode);
				if (l.size() == 0) {
					oW.set("tag", "缺少项目代码");
				} else {
					oW.set("tag", "可以委派");
				}
			} catch (Exception e) {
				oW.set("needtime", "-");
			}
		}

		_request.setAttribute("waiting", objW);
		List l2 = new ArrayList();
		l2.add(objW.size());
		_request.setAttribute("waiting_size", l2);

		// Project codes at PENCENT 100 whose FINDAY matches the pattern get misId from the first
		// mission matching their NUM_PRO, or "-" when none does.
		BizObject pcode = new BizObject("SOFT_PCODE");
		pcode.set("PENCENT", "100");
		pcode.set("FINDAY", "%等待入库%");
		List po = new QueryFactory("SOFT_PCODE").query(pcode);
		BizObject c = null;
		for (int i = 0; i < po.size(); i++) {
			c = (BizObject) po.get(i);
			BizObject oid = new BizObject("SOFT_MISSIONLIST");
			oid.set("NUM_PRO", "%" + c.getString("NUM_PRO") + "%");
			List l = new QueryFactory("SOFT_MISSIONLIST").query(oid);
			if (l.size() == 0) {
				c.set("misId", "-");

			} else {
				BizObject oidl = (BizObject) l.get(0);
				c.set("misId", oidl.getString("ID"));
			}
		}
		_request.setAttribute("pcode", po);

		List l3 = new ArrayList();
		l3.add(po.size());
		_request.setAttribute("pcode_size", l3);

		// Codes of the current user still in development; "total_day" comes from the first
		// mission's DATE_BEGIN, or from DESB when NUM_PRO is "暂无".
		BizObject obj = new BizObject("SOFT_PCODE");
		obj.set("PROGER", "%" + _curuser.getString("username") + "%");
		obj.set("FINDAY", "开发中");

		List report = new QueryFactory("SOFT_PCODE").query(obj);
		int length = report.size();
		BizObject objDate = null;
		for (int i = 0; i < length; i++) {
			objDate = (BizObject) report.get(i);
			if (objDate.getString("finday").equals("开发中")
					&& (!objDate.getString("NUM_PRO").equals("暂无") && !objDate
							.getString("NUM_PRO").equals("无任务单"))) {
				List misLst = new QueryFactory("SOFT_MISSIONLIST")
						.executeQuerySQL("select * from soft.SOFT_MISSIONLIST where NUM_PRO like '"
								+ objDate.getString("NUM_PRO").replace("'", "''") + "'");
				if (misLst.size() > 0)
					objDate.set("total_day",
						dataCal(((BizObject) misLst.get(0)).getString("DATE_BEGIN"), getDate()));
			}
			// Not wrapped in a try, so an unparseable DESB makes dataCal throw out of issueSee.
			if (objDate.getString("finday").equals("开发中")
					&& objDate.getString("NUM_PRO").equals("暂无")) {
				objDate.set("total_day",
						dataCal(objDate.getString("DESB"), getDate()));
			}
		}
		this.setAttribute("report", report);

		BizObject all = new BizObject("SOFT_PCODE");
		all.set("PROGER", "%" + _curuser.getString("username") + "%");
		List all_size = new QueryFactory("SOFT_PCODE").query(all);
		List l4 = new ArrayList();
		l4.add(all_size.size());
		_request.setAttribute("report_size", l4);

		// Builds the work-rate list from every unfinished in-development code; doDay is the number
		// of SOFT_REPORT rows whose PROCODE contains the code's ID.
		List llst = new QueryFactory("SOFT_PCODE")
				.executeQuerySQL("select * from soft.SOFT_PCODE where FINDAY like '开发中' and PENCENT !=100");
		int lengths = llst.size();
		List dlst = null;
		BizObject objs = null;
		List lst = new ArrayList();
		for (int i = 0; i < lengths; i++) {
			objs = (BizObject) llst.get(i);
			dlst = new QueryFactory("SOFT_REPORT")
					.executeQuerySQL("select * from soft.SOFT_REPORT where PROCODE like '%"
							+ objs.getString("ID") + "%'");
			if (objs.getString("NUM_PRO").equals("暂无")) {
				objs.set("doDay", dlst.size());
				String d = dataCal(objs.getString("DESB"), getDate());
				objs.set("total_day", d);
				// A negative working-day count means DESB lies after today, so the start is shown
				// as not yet begun.
				if (Integer.parseInt(dataCal(objs.getString("DESB"), getDate())) < 0) {
					objs.set("begin_day", "尚未开始");
				} else {
					objs.set("begin_day", objs.getString("DESB"));
				}
			} else {
				List lstmis = new QueryFactory("SOFT_MISSIONLIST")
						.executeQuerySQL("select * from soft.SOFT_MISSIONLIST where NUM_PRO like '"
								+ objs.getString("NUM_PRO").replace("'", "''") + "'");
				// When no mission matches, an empty SOFT_MISSIONLIST object is used in its place
				// and goes through the same DATE_BEGIN check.
				BizObject mission = lstmis.size() == 0 ? new BizObject("SOFT_MISSIONLIST") : (BizObject) lstmis.get(0);
				if (mission.getString("DATE_BEGIN").equals(null)
						|| mission.getString("DATE_BEGIN").equals("")) {
					objs.set("doDay", 0);
					objs.set("finPec", 0);
					objs.set("lefPec", 20);
					objs.set("begin_day", "尚未开始");
					objs.set("total_day", 0);
				} else {
					objs.set("doDay", dlst.size());
					float pec = 0;
					// Progress on a 20-unit bar: 5 reports against DAYTIME_ASK 10 gives pec 0.5,
					// finPec 10 and lefPec 10; DAYTIME_ASK must parse as a float or this throws.
					pec = dlst.size()
							/ Float.valueOf(objs.getString("DAYTIME_ASK"));
					objs.set("finPec", pec * 20);
					objs.set("lefPec", 20 - pec * 20);
					objs.set("begin_day", mission.getString("DATE_BEGIN"));
					objs.set("total_day",
							dataCal(mission.getString("DATE_BEGIN"), getDate()));
				}
			}
			lst.add(objs);

		}
		this.setAttribute("workRate", lst);

		List l5 = new ArrayList();
		l5.add(lst.size());
		_request.setAttribute("workRate_size", l5);

		this._nextUrl = "softDepart_manage/welcome.jsp";
	}

	/**
	 * Builds today's date as yyyy-MM-dd by hand, the same pattern dataCal parses.
	 */
	public String getDate() {
		Date d = new Date();
		Integer year = d.getYear() + 1900;
		Integer month = d.getMonth() + 1;
		Integer day = d.getDate();
		String y = year.toString();
		String m = month.toString();
		String dt = day.toString();
		// Month and day are at least 1, so the check only pads single digits, e.g. month 3 becomes
		// "03".
		if (month > 0 && month < 10) {
			m = "0" + m;
		}
		if (day > 0 && day < 10) {
			dt = "0" + dt;
		}
		String dd = y + "-" + m + "-" + dt;
		return dd;
	}

	/**
	 * Counts working days between two yyyy-MM-dd dates, with a sign: positive when the begin date
	 * is on or before the finish date, negative otherwise.
	 */
	public String dataCal(String DATE_BEGIN, String DATE_FINISH) {
		Date b_date = new Date();
		Date f_date = new Date();
		SimpleDateFormat b_day = new SimpleDateFormat("yyyy-MM-dd");
		try {
			b_date = b_day.parse(DATE_BEGIN);
			f_date = b_day.parse(DATE_FINISH);
		} catch (Exception e) {
			// Any parse failure, null input included, becomes a ControllableException with an
			// empty message; callers decide whether to catch it.
			throw new ControllableException("");
		}
		GregorianCalendar cd = new GregorianCalendar();
		cd.setTime(b_date);
		int x = 0;
		int temp = 0;
		Calendar fdate = Calendar.getInstance();
		fdate.setTime(f_date);
		// Steps the begin calendar forward a day at a time until it reaches the finish date,
		// counting each day landed on that is not Saturday or Sunday; the begin day itself is not
		// counted here.
		while (cd.compareTo(fdate) < 0) {
			cd.add(Calendar.DATE, 1);// 日期加1（包括起始日期）
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so after subtracting 1 the
			// values 0 and 6 are the weekend.
			temp = cd.get(Calendar.DAY_OF_WEEK) - 1;
			if (temp == 0 || temp == 6) {
				;
			} else {
				x++;
			}
		}
		// Runs only when begin is after finish: the finish calendar is stepped toward begin and
		// weekdays are subtracted instead.
		while (cd.compareTo(fdate) > 0) {
			fdate.add(Calendar.DATE, 1);// 日期加1（包括起始日期）
			temp = fdate.get(Calendar.DAY_OF_WEEK) - 1;
			if (temp == 0 || temp == 6) {
				;
			} else {
				x--;
			}
		}
		// Adds the start day back in, whatever weekday it is: Friday to the next Monday counts
		// Monday in the loop and then 1 more, giving 2; the same date gives 1; Monday back to the
		// previous Friday gives -1 then -2.
		if (b_date.compareTo(f_date) <= 0) {
			x += 1;
		} else {
			x -= 1;
		}
		String result = x + "";
		return result;
	}
}
