package sand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sand.basic.Global;

/**
 * The start: dispatcher, login, permissions and the licence's online limit.
 */
public class StartTest extends WebTestBase {

	@Test
	public void adminLogsInAndRunsGc() throws Exception {
		Browser admin = new Browser("admin", "admin");
		assertTrue(admin.get("/system.AdminAH.systemGc").contains("GC 指令运行成功！"));
	}

	@Test
	public void loginRules() throws Exception {
		Browser b = new Browser();
		assertTrue(b.post("/system.LoginAH.login", "username", "admin", "password", "wrong").contains("用户名或密码错误"));
		b.get("/system.AdminAH.debugOn");
		assertEquals(302, b.status);
		assertTrue(b.location.endsWith("/login.jsp"));
		assertTrue(b.get("/login.jsp").contains("name=\"password\""));
		assertTrue(new Browser("zhang", "zhang").get("/system.AdminAH.debugOn").contains("你没有权限执行此操作(debug)"));
		String before = b.cookie;
		assertTrue(b.post("/system.LoginAH.login", "username", "zhang", "password", "zhang").contains("zhang 登录成功"));
		assertFalse(b.cookie.equals(before));
		assertFalse(TeamTest.one("select password v from employee where username='zhang'").equals("zhang"));
	}

	@Test
	public void onlineLimitRefusesTheNextUser() throws Exception {
		int max = Global.maxonline;
		try {
			new Browser("li", "li");
			Global.maxonline = Global.onlineMap.size();
			assertTrue(new Browser().post("/system.LoginAH.login", "username", "xiek", "password", "xiek").contains("在线人数已达上限"));
			assertTrue(new Browser().post("/system.LoginAH.login", "username", "li", "password", "li").contains("li 登录成功"));
		} finally {
			Global.maxonline = max;
		}
	}
}
