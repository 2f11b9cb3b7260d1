package sand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import tool.dao.BizObject;
import tool.dao.QueryFactory;

/**
 * The team jobs of TeamAH, as plain users over HTTP.
 */
public class TeamTest extends WebTestBase {

	static String one(String sql) throws Exception {
		List<BizObject> l = QueryFactory.rawExecuteQuerySQL(sql, null);
		return l.size() == 0 ? null : l.get(0).getString("v");
	}

	static String state(String teamid, String userid) throws Exception {
		return one("select state v from re_team_user where teamid='" + teamid + "' and userid='" + userid + "'");
	}

	/** zhang founds a team with a photo and two concerns; returns its id */
	static String found(Browser zhang, String name, File photo) throws Exception {
		assertTrue(zhang.get("/basic.TeamAH.createTeam").matches("(?s).*name=\"token\" value=\"[0-9a-f]{32}\".*value=\"TC0101\".*"));
		String page = zhang.multipart("/basic.TeamAH.saveTeam", photo, "id", "", "teamid", "", "teamname", name, "purpose", "宗旨",
				"signature", "", "concern.taskclassid", "TC0101", "concern.taskclassid", "TC0201");
		assertTrue(page.contains("class=\"teamname\">" + name));
		return one("select id v from team where teamname='" + name + "'");
	}

	@Test
	public void foundATeamWithPhotoAndConcerns() throws Exception {
		Browser zhang = new Browser("zhang", "zhang");
		String name = "队" + uniq();
		File photo = File.createTempFile("photo", ".png");
		Files.copy(new File("src/main/webapp/images/orange/watermarks.png").toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		String id = found(zhang, name, photo);
		assertEquals("EMPL2", one("select leader v from team where id='" + id + "'"));
		assertEquals("1", state(id, "EMPL2"));
		assertEquals("2", one("select count(*) v from concern where teamid='" + id + "'"));
		assertEquals("2", one("select count(*) v from whatyoudo where content like '%" + name + "%'"));
		String photoid = one("select photoid v from team where id='" + id + "'");
		String path = one("select concat(annexurl, id, suffix) v from annex where id='" + photoid + "' and creator='EMPL2'");
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(path).toPath()));
		zhang.get("/basic.TeamAH.showOne?teamid=" + id);
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), zhang.bytes(zhang.open("/basic.TeamAH.showTeamPic?photoid=" + photoid, null, null)));
		String candy = zhang.get("/basic.TeamAH.showOne?teamid=" + id);
		assertTrue(candy.contains("<li>界面设计</li>") && candy.contains("<li>Java 开发</li>") && candy.contains("还没写..."));
		String edit = zhang.get("/basic.TeamAH.editOne?teamid=" + id);
		assertTrue(edit.contains("name=\"oldpurpose\" value=\"宗旨\"") && edit.matches("(?s).*value=\"TC0101\" checked.*"));
		zhang.multipart("/basic.TeamAH.saveTeam", null, "id", id, "teamid", id, "photoid", photoid, "teamname", name, "purpose", "<b>新</b>宗旨",
				"oldpurpose", "宗旨", "signature", "还没写...", "oldsignature", "还没写...", "concern.taskclassid", "TC0102");
		assertEquals("<b>新</b>宗旨", one("select purpose v from team where id='" + id + "'"));
		assertEquals("1", one("select count(*) v from whatyoudo where content like '%" + name + "</a> 的团队宗旨改为&lt;b&gt;新&lt;/b&gt;宗旨'"));
		assertEquals("TC0102", one("select taskclassid v from concern where teamid='" + id + "'"));
		assertEquals(photoid, one("select photoid v from team where id='" + id + "'"));
		assertTrue(new Browser("li", "li").get("/basic.TeamAH.editOne?teamid=" + id).contains("只有团长zhang才有这个权利"));
	}

	@Test
	public void applyAcceptRefuseInviteSearch() throws Exception {
		Browser zhang = new Browser("zhang", "zhang");
		Browser li = new Browser("li", "li");
		Browser xiek = new Browser("xiek", "xiek");
		String name = "队" + uniq();
		String id = found(zhang, name, null);
		assertTrue(li.get("/basic.TeamAH.joinTeam?teamid=" + id).matches("(?s).*" + name + "</a></td><td>1</td>\\s*<td class=\"joined\">0</td>.*"));
		xiek.get("/basic.TeamAH.joinTeam?teamid=" + id);
		assertEquals("0", state(id, "EMPL3"));
		assertTrue(li.get("/basic.TeamAH.listTeamApplys?teamid=" + id).contains("只有团长zhang才有这个权利"));
		assertTrue(zhang.get("/basic.TeamAH.listTeamApplys?teamid=" + id).contains("userid=EMPL3"));
		String audit = zhang.get("/basic.TeamAH.acceptUser?teamid=" + id + "&userid=EMPL3");
		assertTrue(!audit.contains("userid=EMPL3") && audit.contains("userid=xiek"));
		assertEquals("1", state(id, "EMPL3"));
		assertEquals("2", one("select teamusersum v from team where id='" + id + "'"));
		zhang.get("/basic.TeamAH.refuseUser?teamid=" + id + "&userid=xiek");
		assertEquals("-1", state(id, "xiek"));
		assertTrue(li.post("/basic.TeamAH.search", "teamname", name).contains("<td class=\"joined\">1</td>"));
		assertTrue(xiek.get("/basic.TeamAH.invite?teamid=" + id + "&userid=EMPL1").contains("你不是团队成员"));
		assertTrue(li.get("/basic.TeamAH.invite?teamid=" + id + "&userid=EMPL1").contains("邀请加入 " + name));
		assertEquals("2", state(id, "EMPL1"));
		assertEquals("1", one("select count(*) v from whatyoudo where userid='EMPL1' and content like '%" + name + "%团队邀请你加入'"));
	}

	@Test
	public void defaultPictureForATeamWithoutPhoto() throws Exception {
		Browser li = new Browser("li", "li");
		String id = found(new Browser("zhang", "zhang"), "队" + uniq(), null);
		assertTrue(li.get("/basic.TeamAH.showOne?teamid=" + id).contains("showTeamPic?photoid=ANNE14514412"));
		byte[] img = li.bytes(li.open("/basic.TeamAH.showTeamPic?photoid=", null, null));
		assertArrayEquals(Files.readAllBytes(new File("src/main/webapp/images/team/ANNE14514412.png").toPath()), img);
		assertTrue(li.get("/basic.TeamAH.showTeam").contains("/basic.TeamAH.createTeam"));
	}
}
