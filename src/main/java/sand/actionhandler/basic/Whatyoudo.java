package sand.actionhandler.basic;

import java.sql.SQLException;

import sand.actionhandler.system.ActionHandler;

import tool.dao.BizObject;
import tool.dao.JDO;

/**
 * 动态记录 basic.whatyoudo
 */
public class Whatyoudo {

	private static void add(String col, String id, String content, String type) throws SQLException {
		BizObject wyd = new BizObject("whatyoudo");
		wyd.set(col, id);
		wyd.set("content", content);
		wyd.set("type", type);
		new JDO("whatyoudo").add(wyd, ActionHandler.currentUser() == null ? null : ActionHandler.currentUser().getEmployee());
	}

	public static void addUserWyd(String userid, String content, String type) throws SQLException {
		add("userid", userid, content, type);
	}

	public static void addTeamWyd(String teamid, String content, String type) throws SQLException {
		add("teamid", teamid, content, type);
	}
}
