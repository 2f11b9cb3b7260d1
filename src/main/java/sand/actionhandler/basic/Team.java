package sand.actionhandler.basic;

import java.sql.SQLException;
import java.util.List;

import tool.dao.BizObject;
import tool.dao.QueryFactory;

/**
 * 团队及其成员；成员状态 0 申请，1 成员，2 邀请，-1 拒绝
 */
public class Team {
	private String teamid;
	private BizObject team;

	public Team(String teamid) throws SQLException {
		this.teamid = teamid;
		this.team = QueryFactory.getInstance("team").getByID(teamid);
	}

	public BizObject getTeamBiz() {
		return team;
	}

	private List<BizObject> getUsers(int state) throws SQLException {
		BizObject re = new BizObject("re_team_user");
		re.set("teamid", teamid);
		re.set("state", state);
		return re.getQF().query(re);
	}

	public List<BizObject> getTeamMembers() throws SQLException {
		return getUsers(1);
	}

	public List<BizObject> getTeamApplyMembers() throws SQLException {
		return getUsers(0);
	}

	/**
	 * 用户在团队中的状态，不在团队中为 -1
	 */
	public int hasTeamMember(String userid) throws SQLException {
		BizObject re = new BizObject("re_team_user");
		re.set("teamid", teamid);
		re.set("userid", userid);
		re = re.getQF().getOne(re);
		return re == null ? -1 : re.getInt("state", -1);
	}
}
