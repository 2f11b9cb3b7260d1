/*
 * Administrative web actions: toggling the root log level, running GC, publishing a notice,
 * showing connection-pool and cache statistics, clearing caches, and building a dashboard of
 * mission lists and project codes. Each public action either fills request attributes and sets
 * _nextUrl to the JSP that renders them, or ends by throwing InfoException with a result message.
 * issueSee runs many QueryFactory lookups and uses getDate and dataCal to turn stored "yyyy-MM-dd"
 * strings into working-day counts up to today.
 */
package sand.actionhandler.basic;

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

import org.apache.jcs.access.exception.CacheException;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.CandoCheck;
import sand.basic.Global;
import sand.depot.tool.system.ControllableException;
import sand.depot.tool.system.InfoException;
import sand.depot.tool.system.SystemKit;

import tool.cache.SandCacheFlue;
import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.QueryFactory;
import tool.util.tree.AbstractFolderTree;

public class AdministratorActionHandler extends ActionHandler {

	static Logger logger = Logger.getLogger(AdministratorActionHandler.class);

	public AdministratorActionHandler(HttpServletRequest req,
			HttpServletResponse res) {
		super(req, res);
		// The object type and module id are fixed here for every action this handler serves.
		_objType = "employee";
		_moduleId = "system";
	}

	@CandoCheck("debug")
	public void debugOn() {
		// One message at each level is logged before and after the root level changes, so the log
		// shows which levels the DEBUG filter now lets through.
		logger.debug("debug");
		logger.info("info");
		logger.warn("warn");
		logger.error("error");
		logger.fatal("fatal");
		LogManager.getRootLogger().setLevel(Level.DEBUG);
		logger.debug("  ");
		logger.debug(" on debug ");
		logger.debug("  ");
		logger.debug("debug");
		logger.info("info");
		logger.warn("warn");
		logger.error("error");
		logger.fatal("fatal");
		// The action ends by throwing InfoException with the success message, so no _nextUrl is
		// set.
		throw new InfoException("开启成功");
	}

	@CandoCheck("debug")
	public void debugOff() {
		logger.debug("debug");
		logger.info("info");
		logger.warn("warn");
		logger.error("error");
		logger.fatal("fatal");
		// This mirrors debugOn; setting the root logger back to INFO drops the later debug line
		// and lets info and above through.
		LogManager.getRootLogger().setLevel(Level.INFO);
		logger.info("  ");
		logger.info(" off debug ");
		logger.info("  ");
		logger.debug("debug");
		logger.info("info");
		logger.warn("warn");
		logger.error("error");
		logger.fatal("fatal");
		throw new InfoException("关闭成功");
	}

	@CandoCheck("gc")
	public void systemGc() {
		System.gc();
		_tipInfo = "GC 指令运行成功！";
		_nextUrl = "/template/basic/msg.jsp";
	}

	@CandoCheck("issue")
	public void issue() throws ServletException, SQLException {
		String content = _request.getParameter("content");
		// The content is stored through a static setter, so it is shared by every handler
		// instance, not only this request.
		ActionHandler.setPublicINFO(content);
		setAttribute("content", content);
		_nextUrl = "/basic/issueInfo.jsp";
	}

	public void issueInfo() {
		_nextUrl = "basic/issueInfo.jsp";
	}

	/**
	 * 连接池统计
	 * 
	 * @throws ServletException
	 * @throws SQLException
	 */
	@CandoCheck("viewconn")
	public void viewConn() throws ServletException, SQLException {
		int i = DBPool.getOpensession();

		_request.setAttribute("maxopen", DBPool.getInstance().getMaxopen());
		_request.setAttribute("Opensession", i);
		_request.setAttribute("cons", DBPool.getInstance().getConlist());
		_request.setAttribute("activenum",
				DBPool.getInstance().getNumActive());
		_request.setAttribute("idlenum", DBPool.getInstance().getNumIdle());
		_request.setAttribute("evictionnum", DBPool.getInstance()
				.getNumTestsPerEvictionRun());

		_nextUrl = "/basic/opensessionView.jsp";
	}

	/**
	 * 连接池统计
	 * 
	 * @throws ServletException
	 * @throws SQLException
	 */
	@CandoCheck("viewconn")
	public void viewSnapConn() throws ServletException, SQLException {
		_request.setAttribute("maxopen", DBPool.getInstance().getMaxopen());
		// The "Opensession" attribute here is filled from getMaxopen, and the connection list
		// comes from getSnapConlist rather than getConlist.
		_request.setAttribute("Opensession", DBPool.getInstance().getMaxopen());
		_request.setAttribute("cons", DBPool.getInstance().getSnapConlist());
		_request.setAttribute("activenum",
				DBPool.getInstance().getNumActive());
		_request.setAttribute("idlenum", DBPool.getInstance().getNumIdle());
		_request.setAttribute("evictionnum", DBPool.getInstance()
				.getNumTestsPerEvictionRun());

		_nextUrl = "/basic/opensessionView.jsp";
	}

	/**
	 * 查看缓存统计
	 * 
	 * @throws ServletException
	 * @throws SQLException
	 */
	@CandoCheck("clearcache")
	public void statCache() throws ServletException, SQLException {
		logger.info(" " + SandCacheFlue.statBiz() + " "
				+ SandCacheFlue.statQry());
		setAttribute("status1", SandCacheFlue.statBiz());
		setAttribute("status11", SandCacheFlue.statBizStr());
		setAttribute("status2", SandCacheFlue.statQry());
		setAttribute("status22", SandCacheFlue.statQryStr());
		// 获取缓存内容
		setAttribute("status5", SandCacheFlue.statCacheStr());

		// These map sizes are only published when the maps exist, so the view must cope with
		// status3 and status4 being absent.
		if (SystemKit.cacheListMap != null) {
			setAttribute("status3", SystemKit.cacheListMap.size());
		}
		if (SystemKit.cacheMap != null) {
			setAttribute("status4", SystemKit.cacheMap.size());
		}
		_tipInfo = "查看 缓存状态 成功！";
		_nextUrl = "/basic/cacheView.jsp";
	}

	/**
	 * 清除 PickListMap/PickMapMap 缓存
	 * 
	 * @throws ServletException
	 * @throws SQLException
	 */
	@CandoCheck("clearcache")
	public void clearCache() throws ServletException, SQLException {

		SystemKit.removePickListCache();
		SystemKit.removePickMapCache();
		// 清除静态树
		AbstractFolderTree.staticContent.clear();
		_tipInfo = "清除 picklist 缓存成功！";
		_nextUrl = "/template/basic/msg.jsp";
	}

	/**
	 * 清除 BizObjectMap 缓存
	 * 
	 * @throws ServletException
	 * @throws SQLException
	 */
	@CandoCheck("clearcache")
	public void clearBizCache() throws ServletException, SQLException,
			CacheException {
		// Global.mcc is flushed before the local SandCacheFlue is cleared.
		Global.mcc.flushAll();
		SandCacheFlue.clear();
		_tipInfo = "清除 BizObject 缓存成功！";
		_nextUrl = "/template/basic/msg.jsp";
	}

	/**
	 * 解锁
	 * 
	 * @throws SQLException
	 */
	@CandoCheck("unlock")
	public void unLock() throws SQLException {
		// The unlock acts on the connection of this handler's current data object.
		DBPool.unlock(getJdo().getCon());
		_tipInfo = "解锁成功！";
		_nextUrl = "/template/basic/msg.jsp";
	}

	/**
	 * 
	 * 查看新闻通告,显示所有信息
	 * 
	 * @throws SQLException
	 * @throws ServletException
	 */

	public void noticeSee() throws ServletException, SQLException {
		listObjWithSql("select * from soft.SOFT_NOTICE order by TME DESC");
		_nextUrl = "/basic/issueShow.jsp";
	}

	public void delNotice() throws SQLException,ServletException{  
	     // The permission check runs before the delete, so a refused user never reaches the
	     // delete.
	     validateCanDo("delNotice");  
		  BizObject n=new BizObject("SOFT_NOTICE");
		  n.set("ID", this._objId);
		  this.getJdo().delete(n);
		  // After deleting, the notice list is rebuilt by reusing noticeSee, which also sets the
		  // next page.
		  noticeSee();
	  }
	/**
	 * 软件自评统计
	 */
	public void issueSee() throws SQLException, ServletException {

		//所有新任务单
		BizObject newM = new BizObject("SOFT_MISSIONLIST");
		// Section 1: missions with ADT "0". Each gets "needtime", the working days from
		// DATE_ASK_BEGIN to today, or "-" when a date cannot be parsed.
		newM.set("ADT", "0");
		List<BizObject> objM = new QueryFactory("SOFT_MISSIONLIST").query(newM);
		BizObject oM = null;
		for (int i = 0; i < objM.size(); i++) {
			oM = objM.get(i);
			try {
				oM.set("needtime", dataCal(oM.getString("DATE_ASK_BEGIN"),
						getDate()));
			} catch (Exception e) {
				oM.set("needtime", "-");
			}
		}
		_request.setAttribute("newMis", objM);
		List l1 = new ArrayList();
		// Each section count is published as a one-element list holding the size, not as a bare
		// number.
		l1.add(objM.size());
		_request.setAttribute("newMis_size", l1);
		
		//所有待委派任务单
		BizObject waiting = new BizObject("SOFT_MISSIONLIST");
		// Section 2: missions with ADT "1". A "tag" is set by whether any project code's NUM_PRO
		// contains the mission's NUM_PRO. If dataCal throws first, only "-" is set and the tag
		// lookup is skipped.
		waiting.set("ADT", "1");
		List<BizObject> objW = new QueryFactory("SOFT_MISSIONLIST").query(
				waiting);
		BizObject oW = null;
		for (int i = 0; i < objW.size(); i++) {
			oW = objW.get(i);
			try {
				oW.set("needtime", dataCal(oW.getString("DATE_ASK_BEGIN"),
						getDate()));
				BizObject pcode = new BizObject("SOFT_PCODE");
				pcode.set("NUM_PRO", "%" + oW.getString("NUM_PRO") + "%");
				List l = new QueryFactory("SOFT_PCODE").query(pcode);
				if (l.size() == 0 ){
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
		
		//摆放项目代码，等待入库
		BizObject pcode = new BizObject("SOFT_PCODE");
		// Section 3: project codes at 100 percent whose FINDAY contains 等待入库. "misId" is the ID of
		// the first mission whose NUM_PRO contains the code's NUM_PRO, or "-" if there is none.
		pcode.set("PENCENT", "100");
		pcode.set("FINDAY", "%等待入库%");
		List<BizObject> po = new QueryFactory("SOFT_PCODE").query(pcode);
		BizObject c = null;
		for(int i=0 ; i<po.size();i++){
			c = po.get(i);
			BizObject oid = new BizObject("SOFT_MISSIONLIST");
			oid.set("NUM_PRO","%" +  c.getString("NUM_PRO") + "%");
			List l = new QueryFactory("SOFT_MISSIONLIST").query(oid);
			if (l.size()==0){
				c.set("misId", "-");
			}else{
				BizObject oidl = (BizObject)l.get(0);
				c.set("misId", oidl.getString("ID"));
			}
		}
		_request.setAttribute("pcode", po);
		List l3 = new ArrayList();
		l3.add(po.size());
		_request.setAttribute("pcode_size",l3);
		

		//所有开发中项目代码
		
		BizObject obj = new BizObject("SOFT_PCODE");
		// Section 4: the current user's codes in development. total_day counts from the first
		// matching mission's DATE_BEGIN, or from DESB when NUM_PRO is 暂无.
		obj.set("PROGER", "%" + _curuser.getString("username") + "%");
		obj.set("FINDAY", "开发中");
		List report = new QueryFactory("SOFT_PCODE").query(obj);
		int length = report.size();
		BizObject objDate = null;

		for (int i = 0; i < length; i++) {
			objDate = (BizObject) report.get(i);

			// 如果项目状态为开发中， 不为暂无委派， 任务单id的不为空，计算项目代码的已经开发了的天数
			if (objDate.getString("finday").equals("开发中")
					&& (!objDate.getString("NUM_PRO").equals("暂无"))
					&& (!objDate.getString("NUM_PRO").equals("无任务单"))) {
				BizObject misQry = new BizObject("SOFT_MISSIONLIST");
				misQry.set("NUM_PRO", objDate.getString("NUM_PRO"));
				List<BizObject> misLst = new QueryFactory("SOFT_MISSIONLIST").query(misQry);
				if (misLst.size() > 0)
					objDate.set("total_day", dataCal(misLst.get(0).getString(
						"DATE_BEGIN"), getDate()));
			}
			//如果项目状态为开发中，已经委派，但是暂无任务单号的
			if (objDate.getString("finday").equals("开发中")
					&& objDate.getString("NUM_PRO").equals("暂无")) {
				objDate.set("total_day", dataCal(objDate.getString("DESB"),
						getDate()));
			}
		}
		setAttribute("report", report);
		BizObject all = new BizObject("SOFT_PCODE");
		all.set("PROGER", "%" + _curuser.getString("username") + "%");
		// report_size counts every code of this user, whatever its FINDAY, so it can differ from
		// the size of report.
		List all_size = new QueryFactory("SOFT_PCODE").query(all);
		List l4 = new ArrayList();
		l4.add(all_size.size());
		_request.setAttribute("report_size", l4);

		//所有委派的开发中的项目代码
		
		List<BizObject> plst = QueryFactory
				.executeQuerySQL("select * from soft.SOFT_PCODE where FINDAY like '开发中' and PENCENT !=100");
		int lengths = plst.size();
		List<BizObject> dlst = null;
		BizObject objs = null;
		List lst = new ArrayList();
		for (int i = 0; i < lengths; i++) {
			objs = plst.get(i);
			BizObject repQry = new BizObject("SOFT_REPORT");
			repQry.set("PROCODE", "%" + objs.getString("ID") + "%");
			dlst = new QueryFactory("SOFT_REPORT").query(repQry);
			if (objs.getString("NUM_PRO").equals("暂无")) {
				objs.set("doDay", dlst.size());
				String d = dataCal(objs.getString("DESB"), getDate());
				objs.set("total_day", d);
				// A negative working-day count means DESB is after today, so the work is shown as
				// not yet started.
				if (Integer.parseInt(dataCal(objs.getString("DESB"), getDate()))<0){
					objs.set("begin_day", "尚未开始");
				}else{
					objs.set("begin_day", objs.getString("DESB"));
				}
			} else {
				BizObject misQry = new BizObject("SOFT_MISSIONLIST");
				misQry.set("NUM_PRO", objs.getString("NUM_PRO"));
				List<BizObject> misLst = new QueryFactory("SOFT_MISSIONLIST").query(misQry);
				if (misLst.size() == 0
						|| misLst.get(0).getString("DATE_BEGIN").equals("")) {
					// With no mission or a blank DATE_BEGIN, the progress bar is all remaining:
					// finPec 0, lefPec 20.
					objs.set("doDay", 0);
					objs.set("finPec", 0);
					objs.set("lefPec", 20);
					objs.set("begin_day", "尚未开始");
					objs.set("total_day", 0);
				} else {
					objs.set("doDay", dlst.size());
					float pec=0;
					// Progress is scaled to a bar of 20 units. For example, 5 reports over a
					// DAYTIME_ASK of 10 give pec 0.5, so finPec is 10 and lefPec is 10.
					pec = dlst.size()
							/ Float.valueOf(objs.getString("DAYTIME_ASK"));
					objs.set("finPec", (pec * 20));
					objs.set("lefPec", (20 - pec * 20));
					objs.set("begin_day", misLst.get(0).getString("DATE_BEGIN"));
					objs.set("total_day", dataCal(misLst.get(0).getString(
							"DATE_BEGIN"), getDate()));
				}
			}
			lst.add(objs);
		}

		setAttribute("workRate", lst);
		List l5 = new ArrayList();
		l5.add(lst.size());
		_request.setAttribute("workRate_size", l5);
		_nextUrl = "softDepart_manage/welcome.jsp";

	}
	/**
	 * Builds today's date as "yyyy-MM-dd" from the Date getters: 1900 is added to the year, 1 to
	 * the zero-based month, and month and day are zero-padded. This matches the pattern dataCal
	 * parses.
	 */
	public String getDate() {
		Date d = new Date();
		Integer year = (d.getYear() + 1900);
		Integer month = (d.getMonth() + 1);
		Integer day = d.getDate();

		String y = year.toString();
		String m = month.toString();
		String dt = day.toString();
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
	 * Counts the Monday–Friday days between two "yyyy-MM-dd" strings, counting both ends and
	 * signed by direction. Any parse failure becomes a ControllableException with an empty
	 * message.
	 */
	public String dataCal(String DATE_BEGIN, String DATE_FINISH) {

		Date b_date = new Date();
		Date f_date = new Date();
		SimpleDateFormat b_day = new SimpleDateFormat("yyyy-MM-dd");
		try {
			b_date = b_day.parse(DATE_BEGIN);
			f_date = b_day.parse(DATE_FINISH);
		} catch (Exception e) {
			throw new ControllableException("");
		}

		GregorianCalendar cd = new GregorianCalendar();
		cd.setTime(b_date);
		int x = 0;
		int temp = 0;
		Calendar fdate = Calendar.getInstance();
		fdate.setTime(f_date);
		// Moving forward from the begin date, each day stepped onto counts when DAY_OF_WEEK minus
		// 1 is neither 0 (Sunday) nor 6 (Saturday). From a Monday to the next Wednesday, Tuesday
		// and Wednesday give x = 2.
		while (cd.compareTo(fdate) < 0) {
			cd.add(Calendar.DAY_OF_MONTH, 1);

			temp = cd.get(Calendar.DAY_OF_WEEK) - 1;
			if (temp != 0 && temp != 6) {
				x++;
			}
		}

		// This loop only runs when begin is after finish. It walks the finish date forward and
		// subtracts each weekday, so x ends up negative.
		while (cd.compareTo(fdate) > 0) {
			fdate.add(Calendar.DAY_OF_MONTH, 1);
			temp = fdate.get(Calendar.DAY_OF_WEEK) - 1;
			if (temp != 0 && temp != 6) {
				x--;
			}
		}
		// One more is added so the begin day counts too. The Monday-to-Wednesday case gives 3, and
		// equal dates give 1. In the reversed case, one more is subtracted instead.
		if (b_date.compareTo(f_date) <= 0) {
			x += 1;
		} else {
			x -= 1;
		}
		String result = x + "";
		return result;
	}

}
