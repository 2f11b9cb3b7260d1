package tool.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.UUID;

import org.junit.Test;

import sand.StartTest;
import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.JDO;
import tool.dao.QueryFactory;

/**
 * Object and list caching over each provider: hits, misses and invalidation by writes.
 */
public class SandCacheFlueTest {

	static String stat(String table) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^" + table + "=(.*)$").matcher(SandCacheFlue.statCacheStr());
		return m.find() ? m.group(1) : "0:0,0:0";
	}

	@Test
	public void eachProviderHitsMissesAndInvalidates() throws Exception {
		StartTest.startServer();
		String provider = SandCacheFlue.CACHE_PROVIDER;
		CacheClient biz = SandCacheFlue.bizCache, qry = SandCacheFlue.qryCache;
		try {
			for (String p : new String[] { "MEM", "XMEM", "SPYMEM" }) {
				SandCacheFlue.bizCache = SandCacheFlue.qryCache = null;
				SandCacheFlue.CACHE_PROVIDER = p;
				SandCacheFlue.init();
				String u = UUID.randomUUID().toString().substring(0, 8);
				BizObject role = new BizObject("role");
				role.set("name", u);
				new JDO("role").add(role, null);
				String t = "role" + u.replaceAll("\\D", "");
				QueryFactory qf = QueryFactory.getInstance("role");
				String before = stat("role");
				qf.getByID(role.getId());
				assertEquals(role.getId() + p, u, qf.getByID(role.getId()).getString("name"));
				String[] b = before.split("[:,]"), a = stat("role").split("[:,]");
				assertEquals(p, Long.parseLong(b[0]) + 1, Long.parseLong(a[0]));
				assertEquals(p, Long.parseLong(b[1]) + 1, Long.parseLong(a[1]));
				role.set("name", t);
				new JDO("role").update(role);
				assertEquals(p, t, qf.getByID(role.getId()).getString("name"));
				String sql = "select * from role where name = '" + t + "'";
				assertEquals(1, QueryFactory.executeQuerySQL(sql).size());
				assertEquals(1, QueryFactory.executeQuerySQL(sql).size());
				QueryFactory.executeUpdateSQL("delete from role where id = '" + role.getId() + "'");
				assertEquals(p, 0, QueryFactory.executeQuerySQL(sql).size());
				SandCacheFlue.bizCache.put("abc:aa", "aa");
				SandCacheFlue.bizCache.remove("abc:");
				assertNull(SandCacheFlue.bizCache.get("abc:aa"));
				assertTrue(p, SandCacheFlue.statBiz().size() > 0);
				SandCacheFlue.bizCache.shutdown();
				SandCacheFlue.qryCache.shutdown();
			}
		} finally {
			SandCacheFlue.CACHE_PROVIDER = provider;
			SandCacheFlue.bizCache = biz;
			SandCacheFlue.qryCache = qry;
		}
	}

	@Test
	public void sqlListHoldingARowDeletedBehindTheCacheIsReloaded() throws Exception {
		StartTest.startServer();
		BizObject role = new BizObject("role");
		role.set("name", UUID.randomUUID().toString().substring(0, 8));
		new JDO("role").add(role, null);
		String sql = "select * from role where name = '" + role.getString("name") + "'";
		assertEquals(1, QueryFactory.executeQuerySQL(sql).size());
		Connection c = DBPool.getInstance().getConnection();
		c.createStatement().executeUpdate("delete from role where id = '" + role.getId() + "'");
		DBPool.getInstance().releaseConnection(c);
		assertEquals(0, QueryFactory.executeQuerySQL(sql).size());
	}
}
