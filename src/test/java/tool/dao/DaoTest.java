package tool.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import sand.StartTest;

/**
 * QueryFactory, JDO, BizObject and SingletonStructure on the pool and caches the started webapp opened.
 */
public class DaoTest {
	static String u;

	@BeforeClass
	public static void rows() throws Exception {
		StartTest.startServer();
		u = UUID.randomUUID().toString().substring(0, 8);
		for (int i = 1; i <= 5; i++) {
			QueryFactory.executeUpdateSQL("insert into soft.soft_report (id, procode, content, createdate) values ('R" + u + i + "', 'P" + u
					+ "', 'c" + i + "', '2026-0" + i + "-15 10:00:00')");
		}
	}

	static BizObject report() {
		BizObject b = new BizObject("soft_report");
		b.set("procode", "P" + u);
		return b;
	}

	@Test
	public void pagingExactMistyAndDates() throws Exception {
		QueryFactory qf = new QueryFactory("soft_report");
		qf.setOrderBy("id");
		PageVariable pv = new PageVariable(2);
		pv.npage = 1;
		List<BizObject> l = qf.query(report(), pv);
		assertEquals("R" + u + "3", l.get(0).getId());
		assertEquals("R" + u + "4", l.get(1).getId());
		assertTrue(pv.hasNextPage && pv.hasPreviousPage);
		assertEquals(5, pv.rowcount);
		assertEquals(3, pv.totalpage);
		pv = new PageVariable(2);
		pv.npage = 1;
		l = qf.rawQuery2(report(), pv);
		assertEquals("R" + u + "3", l.get(0).getId());
		assertEquals(5, pv.rowcount);
		BizObject part = new BizObject("soft_report");
		part.set("procode", u);
		assertEquals(0, qf.query(part).size());
		assertEquals(5, qf.mquery(part).size());
		assertEquals(2, qf.query(report(), "createdate", "2026-02-15", "2026-03-15", null).size());
		assertEquals(2, qf.query(report(), "createdate", "2026/02/15", "2026/03/15", null).size());
		String where = " from soft.soft_report WHERE procode = 'P" + u + "'";
		assertEquals(5, new QueryFactory("select *" + where, "select count(*)" + where, "id").query(new BizObject("soft_report")).size());
		BizObject t = new BizObject();
		t.set("at", Time.valueOf("10:30:00"));
		assertEquals(Time.valueOf("10:30:00"), t.getTime("at"));
		assertEquals("c4", QueryFactory.getDescById("soft_report", "content", "R" + u + "4"));
		assertEquals("c1", qf.getOne(report()).getString("content"));
		BizObject bad = report();
		bad.setOrderBy("nosuchcolumn");
		try {
			qf.query(bad);
			fail("a failed query came back as no rows");
		} catch (Exception e) {
		}
	}

	@Test
	public void jdoWritesIdsCreatorAndRefreshesCachedLists() throws Exception {
		JDO jdo = new JDO("soft_notice");
		BizObject n = new BizObject("soft.SOFT_NOTICE");
		assertEquals("soft.soft_notice", n.getTableName());
		n.set("content", "n" + u);
		BizObject user = QueryFactory.getInstance("employee").getByID("EMPL2");
		jdo.add(n, user);
		assertTrue(n.getId().matches("SOFT\\d+"));
		QueryFactory qf = n.getQF();
		BizObject q = new BizObject("soft_notice");
		q.set("content", "n" + u);
		BizObject got = qf.getOne(q);
		assertEquals("EMPL2", got.getString("creator"));
		assertTrue(got.getTimestamp("createdate") instanceof Timestamp);
		got.set("content", "m" + u);
		jdo.update(got);
		assertNull(qf.getOne(q));
		assertEquals("m" + u, qf.getByID(n.getId()).getString("content"));
		assertEquals(1, QueryFactory.executeUpdateSQL("update soft.soft_notice set content='n" + u + "' where id='" + n.getId() + "'"));
		assertNotNull(qf.getOne(q));
		assertEquals(1, QueryFactory.executeUpdateSQL("UPDATE soft.soft_notice SET content='m" + u + "' WHERE id='" + n.getId() + "'"));
		assertNull(qf.getOne(q));
		jdo.delete(got);
		assertNull(qf.getOne(q));
	}

	@Test
	public void twoTableQueryOverAForeignKey() throws Exception {
		JDO jdo = new JDO("team");
		BizObject team = new BizObject("team");
		team.set("teamname", "t" + u);
		jdo.add(team, null);
		for (String tc : new String[] { "TC0101", "TC0201" }) {
			BizObject c = new BizObject("concern");
			c.set("teamid", team.getId());
			c.set("taskclassid", tc);
			jdo.add(c, null);
		}
		assertTrue(SingletonStructure.getInstance().getDBInfo("concern").get("teamid") != null);
		assertEquals(2, team.getList("concern").size());
		BizObject c = new BizObject("concern");
		c.set("teamid", team.getId());
		BizObject d = new BizObject("v_dictionary");
		d.set("name", "界面设计");
		QueryFactory two = new QueryFactory(new BizObject[] { c, d });
		two.setOrderBy("concern.teamid");
		c.setOrderBy("taskclassid");
		List<BizObject> l = two.query(new BizObject[] { c, d });
		assertEquals(1, l.size());
		assertEquals("TC0101", l.get(0).getString("taskclassid"));
		assertEquals("界面设计", l.get(0).getBizObj("taskclassid").getString("name"));
		jdo.resetObjType("concern");
		assertEquals(2, jdo.delete("teamid", team.getId()));
		assertFalse(team.getList("concern").size() > 0);
	}
}
