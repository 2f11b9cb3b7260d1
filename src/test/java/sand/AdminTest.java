package sand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.Test;

import tool.cache.SandCacheFlue;

/**
 * The admin console jobs of AdminAH and AdministratorActionHandler, as admin over HTTP.
 */
public class AdminTest extends WebTestBase {

	Browser admin() throws Exception {
		return new Browser("admin", "admin");
	}

	String update(Browser b, String sql) throws Exception {
		return b.post("/system.AdminAH.exeUpdate", "sql", sql);
	}

	/** the working days shown for the pcode row id on the dashboard */
	static int day(String page, String id) {
		return Integer.parseInt(page.replaceAll("(?s).*<td>" + id + "</td><td>暂无</td><td>开发中</td><td>(-?\\d+)</td>.*", "$1"));
	}

	@Test
	public void queryAndUpdate() throws Exception {
		Browser b = admin();
		String u = uniq();
		for (int i = 1; i <= 3; i++) {
			assertEquals("insert into soft.soft_report (id, procode) values ('R" + u + i + "', '" + u + "') 操作影响到的记录:1",
					update(b, "insert into soft.soft_report (id, procode) values ('R" + u + i + "', '" + u + "')"));
		}
		String page = b.post("/system.AdminAH.exeQuery", "sql", "select * from soft.soft_report where procode = '" + u + "' order by id",
				"pagesize", "2", "npage", "1");
		assertTrue(page.contains("R" + u + "3") && !page.contains("R" + u + "1"));
		assertTrue(page.contains("<th>procode</th>") && page.contains("共 3 条，第 2/2 页") && page.contains("上一页"));
		assertTrue(update(b, "delete from soft.soft_report where procode = '" + u + "'").endsWith("操作影响到的记录:3"));
		assertFalse(b.post("/system.AdminAH.exeQuery", "sql", "select * from soft.soft_report where procode = '" + u + "'").contains("R" + u));
	}

	@Test
	public void debugOnAndOff() throws Exception {
		Browser b = admin();
		try {
			assertTrue(b.get("/system.AdminAH.debugOn").contains("开启成功"));
			assertEquals(Level.DEBUG, LogManager.getRootLogger().getLevel());
			assertTrue(b.get("/basic.AdministratorActionHandler.debugOff").contains("关闭成功"));
			assertEquals(Level.INFO, LogManager.getRootLogger().getLevel());
			b.get("/system.AdminAH.debugOff");
			assertEquals(Level.ERROR, LogManager.getLogger("DAO").getLevel());
		} finally {
			LogManager.getRootLogger().setLevel(Level.INFO);
		}
	}

	@Test
	public void publishListDeleteNotice() throws Exception {
		Browser b = admin();
		String u = "公告" + uniq();
		assertTrue(b.post("/system.AdminAH.issue", "content", u).contains(u));
		assertTrue(b.get("/basic.AdministratorActionHandler.issueInfo").contains(u));
		String list = b.get("/system.AdminAH.noticeSee");
		int at = list.indexOf(u);
		assertTrue(at > 0);
		String id = list.substring(list.indexOf("objId=", at) + 6, list.indexOf('"', list.indexOf("objId=", at)));
		assertFalse(b.get("/basic.AdministratorActionHandler.delNotice?objId=" + id).contains(u));
		assertTrue(new Browser("zhang", "zhang").get("/system.AdminAH.delNotice?objId=" + id).contains("你没有权限执行此操作(delNotice)"));
	}

	@Test
	public void poolAndCachePages() throws Exception {
		Browser b = admin();
		assertTrue(b.get("/system.AdminAH.viewConn").matches("(?s).*maxopen</td><td>[1-9]\\d*</td>.*activenum</td><td>\\d+</td>.*"));
		assertTrue(b.get("/basic.AdministratorActionHandler.viewSnapConn").matches("(?s).*idlenum</td><td>\\d+</td>.*"));
		String stat = b.get("/system.AdminAH.statCache");
		assertTrue(stat.contains("查看 缓存状态 成功！") && stat.contains("curr_items"));
		assertTrue(b.get("/system.AdminAH.clearCache").contains("清除 picklist 缓存成功！"));
	}

	@Test
	public void clearBizCacheEmptiesMemcached() throws Exception {
		Browser b = admin();
		b.get("/basic.TeamAH.showTeamPic");
		b.get("/basic.TeamAH.showTeamPic");
		assertTrue(SandCacheFlue.statCacheStr().matches("(?s).*annex=[1-9]\\d*:.*"));
		String before = SandCacheFlue.statCacheStr().replaceAll("(?s).*annex=\\d+:(\\d+),.*", "$1");
		assertTrue(b.get("/basic.AdministratorActionHandler.clearBizCache").contains("清除 BizObject 缓存成功！"));
		b.get("/basic.TeamAH.showTeamPic");
		String after = SandCacheFlue.statCacheStr().replaceAll("(?s).*annex=\\d+:(\\d+),.*", "$1");
		assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(after));
	}

	@Test
	public void devDepartmentDashboard() throws Exception {
		Browser b = admin();
		String u = uniq();
		update(b, "insert into soft.soft_missionlist (id, num_pro, adt, date_ask_begin, date_begin) values ('MA" + u + "', 'PA" + u + "', '1', '2026-12-01', '2026-12-01')");
		update(b, "insert into soft.soft_missionlist (id, num_pro, adt, date_ask_begin) values ('MB" + u + "', 'PB" + u + "', '1', '2026-12-01')");
		update(b, "insert into soft.soft_pcode (id, num_pro, proger, finday, pencent, desb, daytime_ask) values ('C" + u + "', 'PA" + u + "', 'admin', '开发中', 50, '2026-12-01', 4)");
		update(b, "insert into soft.soft_report (id, procode) values ('R" + u + "', 'C" + u + "')");
		update(b, "insert into soft.soft_pcode (id, num_pro, proger, finday, desb) values ('S" + u + "', '暂无', 'admin', '开发中', '2026-11-28'), ('M" + u + "', '暂无', 'admin', '开发中', '2026-11-30')");
		update(b, "insert into soft.soft_pcode (id, num_pro, proger, finday, pencent, daytime_ask) values ('X" + u + "', 'PX" + u + "', 'admin', '开发中', 50, 4)");
		for (String path : new String[] { "/system.AdminAH.issueSee", "/basic.AdministratorActionHandler.issueSee" }) {
			String page = b.get(path);
			// from Saturday 11-28 and from Monday 11-30: only Monday 11-30 is a working day between them
			assertEquals(day(page, "S" + u), day(page, "M" + u) + 1);
			assertTrue(page.matches("(?s).*X" + u + "</td><td>PX" + u + "</td><td>尚未开始</td><td>0</td><td>0</td><td>0</td><td>20</td>.*"));
			assertTrue(page.matches("(?s).*MA" + u + "</td>.*?可以委派</td>.*"));
			assertTrue(page.matches("(?s).*MB" + u + "</td>.*?缺少项目代码</td>.*"));
			assertTrue(page.matches("(?s).*class=\"workRate\".*C" + u + "</td><td>PA" + u + "</td><td>2026-12-01</td><td>\\d+</td><td>1</td><td>5.0</td><td>15.0</td>.*"));
		}
		update(b, "delete from soft.soft_pcode where id = 'X" + u + "'");
	}
}
