package sand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sand.basic.Global;
import sand.basic.GlobalConfig;
import sand.depot.tool.system.InfoException;
import sand.depot.tool.system.OpenServiceException;

/**
 * The licence check, the module switch, the memcached pool and the exception codes.
 */
public class GlobalTest extends WebTestBase {

	@Test
	public void unregisteredLicenceAndModuleSwitch() throws Exception {
		assertEquals(0, Global.registed);
		assertEquals(5, Global.maxonline);
		assertTrue(Global.isModuleActive("system") && Global.isModuleActive("utility"));
		GlobalConfig.writeProperty("des", "0123456789abcdef");
		try {
			Global.reg();
			assertEquals(0, Global.registed);
			assertEquals(5, Global.maxonline);
		} finally {
			GlobalConfig.writeProperty("des", "");
		}
		Browser admin = new Browser("admin", "admin");
		Global.moduleMap.put("system", "0");
		Global.enableModuleAuth = true;
		try {
			assertFalse(Global.isModuleActive("system"));
			assertTrue(Global.isModuleActive("basic"));
			assertTrue(admin.get("/system.AdminAH.systemGc").contains("模块 system 未启用"));
		} finally {
			Global.enableModuleAuth = false;
			Global.moduleMap.remove("system");
		}
		assertTrue(admin.get("/system.AdminAH.systemGc").contains("GC 指令运行成功！"));
	}

	@Test
	public void memcachedPoolAndTestCache() throws Exception {
		Global.resetServer(Global.servers[0]);
		assertTrue(Global.mcc.stats().containsKey(Global.servers[0]));
		assertTrue(Global.testCache().toString().contains("\"id\":\"xiek\""));
	}

	@Test
	public void mainStartsThePoolAndFlushes() throws Exception {
		assertTrue(Global.mcc.set("global-main-test", "x"));
		Global.shutdown();
		Global.main(null);
		Global.resetServer(Global.servers[0]);
		assertNull(Global.mcc.get("global-main-test"));
	}

	@Test
	public void exceptionCodes() {
		OpenServiceException e = new OpenServiceException("8002");
		assertEquals("用户名密码错误", e.getMessage());
		assertEquals("8002", e.code);
		assertEquals("OPENERROR", e.type);
		InfoException i = new InfoException("提示", "/login.jsp");
		assertEquals("INFO", i.type);
		assertEquals("/login.jsp", i.url);
	}
}
