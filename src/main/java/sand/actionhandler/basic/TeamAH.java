/*
 * Serves the team pages: the current user's teams, one team's page and edit form, team and people
 * searches, and join requests with their approval. Membership lives in re_team_user rows whose
 * state is set to 2 for an invitation, 0 for an application, 1 for the creator and accepted users,
 * and -1 for refused users. Most actions finish by setting _nextUrl to a JSP. Several reuse
 * showOne to load the team, its members and the task-class tree into request attributes before
 * choosing another page. canModifyTeam and isTeamMember throw with a message instead of returning
 * a flag, so callers run them before any write.
 */
package sand.actionhandler.basic;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

import sand.actionhandler.oa.DocumentAH;
import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;
import sand.annotation.CandoCheck;
import sand.depot.business.document.Document;
import sand.depot.tool.system.ControllableException;
import sand.depot.tool.system.ExpiredException;
import sand.depot.tool.system.SystemKit;

import tool.dao.BizObject;

@AccessControl("no")
public class TeamAH extends ActionHandler {

	public TeamAH(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "MODULE";
		_moduleId = "utility";
	}

	static Logger logger = Logger.getLogger(TeamAH.class);

	/**
	 * Only userid is set on the query object, so every link row of the current user comes back
	 * whatever its state, and the page gets those link rows rather than team objects.
	 */
	public void showTeam() throws SQLException {

		BizObject rete = new BizObject("re_team_user");

		rete.set("userid", _curuser.getId());

		List<BizObject> teamusers = rete.getQF().query(rete);

		setAttribute("users", teamusers);

		_nextUrl = "/team/team_index.jsp";

	}

	@CandoCheck("session")
	public void createTeam() throws SQLException {
		// Nothing has set the "obj" request attribute yet, so getMyTaskClass finds no team and
		// every child class comes back unchecked.
		List<BizObject> taskClasses = getMyTaskClass();

		logger.info("显示数量为：" + taskClasses.size());
		this._request.setAttribute("classes", taskClasses);
		_nextUrl = "/team/team_reg.jsp";
	}

	public void showOne() throws SQLException {
		showOne(getParameter("teamid"));
	}

	/**
	 * Throws ExpiredException when no one is logged in, and ControllableException naming the
	 * leader's username when the leader is someone else; the team id is read from the teamid
	 * request parameter.
	 */
	private void canModifyTeam() throws SQLException {
		String teamid = this.getParameter("teamid");
		BizObject team = new BizObject("team");
		team = team.getQF().getByID(teamid);

		if (_curuser == null) {
			throw new ExpiredException("请先登录！");
		}

		if (team != null && team.getString("leader").equals(_curuser.getId())) {
			return;
		} else if (team == null || team.getBizObj("leader") == null) {
			return;
		} else {
			logger.info("team leader is " + team.getString("leader"));
			throw new ControllableException("只有团长"
					+ team.getBizObj("leader").getString("username") + "才有这个权利");
		}

	}

	/**
	 * hasTeamMember returning -1 means the user is not a member; any other value lets the call
	 * pass.
	 */
	private void isTeamMember(String userid) throws SQLException {

		String teamid = this.getParameter("teamid");
		Team t = new Team(teamid);

		if (t.hasTeamMember(userid) == -1) {
			throw new ControllableException("你不是团队成员");
		}

	}

	/**
	 * The permission check comes first so a non-leader gets the exception before anything is
	 * loaded; showOne sets its own page, which is then replaced by the edit form.
	 */
	@CandoCheck("session")
	public void editOne() throws SQLException {
		canModifyTeam();
		showOne();
		_nextUrl = "/team/team_benmodify.jsp";
	}

	/**
	 * Sets "obj" before calling getMyTaskClass, because that method reads the attribute to tick
	 * the task classes this team is concerned with.
	 */
	public void showOne(String teamid) throws SQLException {
		Team team = new Team(teamid);
		List members = team.getTeamMembers();
		this.setAttribute("memberList", members);
		BizObject teamObj = team.getTeamBiz();
		pushLocation(teamObj.getString("teamname"),
				"/basic.TeamAH.showOne?teamid=" + teamObj.getId());
		setAttribute("obj", teamObj);

		List<BizObject> taskClasses = getMyTaskClass();

		// Blank photo and signature are filled only on the in-memory object for display; nothing
		// is saved here.
		if (teamObj.getString("photoid").equals(""))
			teamObj.set("photoid", "ANNE14514412");
		if (teamObj.getString("signature").equals(""))
			teamObj.set("signature", "还没写...");

		logger.info("显示数量为：" + taskClasses.size());
		this._request.setAttribute("classes", taskClasses);

		if (this.getParameter("essayflg").equals("1")) {
			this.setAttribute("essaymsg", "给[" + teamObj.getString("teamname")
					+ "]团队留言成功");
		}

		_nextUrl = "/team/team_bencandy.jsp";
	}

	public void showTeamPic() throws SQLException {
		String pid = this.getParameter("photoid");
		showTeamPic(pid);
	}

	/**
	 * Marks the request dispatched because DocumentAH.download writes the response itself; a blank
	 * or null id falls back to the same fixed photo id used elsewhere in this class.
	 */
	public void showTeamPic(String pid) throws SQLException {
		this._dispatched = true;
		logger.info("pid" + pid);
		if (pid == null || pid.equals(""))
			pid = "ANNE14514412";
		DocumentAH.download(pid, this._response);
	}

	/**
	 * listObj filters by the current query parameters (joinTeam sets them to one team id); for a
	 * logged-in user each row gets "joined" set to hasTeamMember's result, building one Team per
	 * row.
	 */
	public void search() throws SQLException {

		List<BizObject> teams = super.listObj("team");

		if (this._curuser != null) {
			for (BizObject team : teams) {
				Team teamObj = new Team(team.getId());
				team.set("joined", teamObj.hasTeamMember(_curuser.getId()));
			}
		}

		_nextUrl = "/team/team_search.jsp";
	}

	@CandoCheck("session")
	public void invite() throws SQLException {

		// Only an existing member may invite; the invitee's userid comes from the submitted
		// re_team_user fields and the team id from the request.
		this.isTeamMember(_curuser.getId());

		BizObject re = getBizObjectFromMap("re_team_user");
		re.set("teamid", this.getParameter("teamid"));
		BizObject team = re.getBizObj("teamid");
		// The query matches on both user and team, so if any row exists in any state, a repeated
		// invite writes and announces nothing.
		if (re.getQF().query(re).size() == 0) {
			re.set("state", 2);
			this.getJdo().addOrUpdate(re);

			Whatyoudo.addUserWyd(re.getBizObj("userid").getId(),
					"<a href=/basic.TeamAH.showOne?teamid=" + team.getId()
							+ "> " + StringEscapeUtils.escapeHtml4(team.getString("teamname")) + "</a> 团队邀请你加入",
					"myself");
		}

		// Filters the follow-up employee search to the invitee, so the page that follows shows
		// that user with their joined value.
		BizObject fparam = new BizObject("employee");
		fparam.set("userid", re.getBizObj("userid").getId());

		this.setQueryParam(fparam);

		this.searchInvite();
	}

	/**
	 * showOne supplies the team attributes first; each listed employee then gets "joined" holding
	 * the hasTeamMember result for this team.
	 */
	public void searchInvite() throws SQLException {
		this.showOne();
		BizObject employee = getBizObjectFromMap("employee");
		logger.info("search friend param " + employee);

		Team team = new Team(getParameter("teamid"));
		List<BizObject> employees = super.listObj("employee");

		for (BizObject member : employees) {
			member.set("joined", team.hasTeamMember(member.getId()));
		}

		_nextUrl = "/team/team_search_invite.jsp";

	}

	/**
	 * Creates or updates: a team whose id is empty is treated as new and gets zeroed counters
	 * below.
	 */
	@CandoCheck("session")
	public void saveTeam() throws ServletException, SQLException {

		canModifyTeam();

		BizObject team = getBizObjectFromMap("team");

		List<File> files = getUploadFiles();// 上传的文件列表
		File file = null;
		// Only the first uploaded file is used, and an existing annex with this team's bizid is
		// reused, so the team keeps a single picture record.
		if (files.size() > 0) {
			BizObject annex = new BizObject("annex");// 新建个Annex，准备将上传的文件加入其中
			List<BizObject> annexes = annex.getQF().query("bizid", team.getId());
			if (annexes.size() > 0)
				annex = annexes.get(0);
			file = files.get(0);// 取出上传的文件放到file中
			annex.set("bizid", team.getId());// 设置头像Annex的"bizid"属性
			annex.set("type", "teampic");// 设置头像Annex的"type"属性
			Document.updateAnnex(annex, file, 1);
			team.set("photoid", annex.getId());
		}

		// Defaults are applied before saving; a team with no leader is given the current user as
		// leader.
		if (team.getString("photoid").equals(""))
			team.set("photoid", "ANNE14514412");
		if (team.getString("signature").equals(""))
			team.set("signature", "还没写...");
		if (team.getString("leader").equals(""))
			team.set("leader", _curuser.getId());

		BizObject re = new BizObject("re_team_user");
		re.set("userid", _curuser.getId());
		re.set("state", 1);

		// purpose and signature are compared with the oldpurpose and oldsignature form fields;
		// each change adds a team entry, with the name and text HTML-escaped because they go
		// inside link markup.
		if (!team.getString("purpose").equals(team.getString("oldpurpose"))) {
			Whatyoudo.addTeamWyd(team.getId(), " <a href=/basic.TeamAH.showOne?teamid="
					+ team.getId()
					+ "> "
					+ StringEscapeUtils.escapeHtml4(team.getString("teamname"))
					+ "</a> 的团队宗旨改为" + StringEscapeUtils.escapeHtml4(team.getString("purpose")), "team");
		}
		if (!team.getString("signature").equals(
				team.getString("oldsignature"))) {
			Whatyoudo.addTeamWyd(team.getId(), " <a href=/basic.TeamAH.showOne?teamid="
					+ team.getId()
					+ "> "
					+ StringEscapeUtils.escapeHtml4(team.getString("teamname"))
					+ "</a> 的团队描述改为" + StringEscapeUtils.escapeHtml4(team.getString("signature")), "team");
		}

		// A new team starts with zero score and tasks and a member count of 1 for the creator.
		if (team.getId().equals("")) {
			team.set("TEAMSCORE", 0);
			team.set("TOTALTASK", 0);
			team.set("SUCCESSTASK", 0);
			team.set("TOTALSUM", 0);
			team.set("TEAMUSERSUM", 1);
		}

		this.getJdo().addOrUpdate(team);
		// teamid is read after addOrUpdate, so it takes whatever id the save left on the team
		// object.
		re.set("teamid", team.getId());
		// The creator's state-1 link row is added only when no row for this user and team exists
		// yet.
		if (re.getQF().getOne(re) == null)
			this.getJdo().addOrUpdate(re);

		// Concerns are replaced as a whole: all rows for the team are deleted, then each submitted
		// row is re-added. A null list leaves them untouched, while an empty list removes them
		// all.
		List<BizObject> concerns = getBizObjectWithType("concern");
		if (concerns != null) {
			// Switches the DAO to the concern table so the teamid delete removes concern rows.
			this.getJdo().resetObjType("concern");
			int i = this.getJdo().delete("teamid", team.getId());
			logger.info("delete " + i);
			logger.info("v size is " + concerns.size());
			for (BizObject concern : concerns) {
				concern.set("teamid", team.getId());
				this.getJdo().addOrUpdate(concern);
			}
		}

		showOne(team.getId());
	}

	/**
	 * Builds a two-level tree from cached pick lists: parents come from "parenttclass" and each
	 * parent's children from the list keyed by its id. A child's "checked" is its own id when the
	 * team in "obj" has a concern with that taskclassid, otherwise "". For example, concerns A and
	 * B give child A checked "A" and child C checked "".
	 */
	public List<BizObject> getMyTaskClass() throws SQLException {
		List<BizObject> classes = SystemKit
				.getCachePickList("parenttclass");

		BizObject team = (BizObject) _request.getAttribute("obj");

		List<BizObject> concerns = new ArrayList<BizObject>();
		if (team != null)
			concerns = team.getList("concern");
		List strconcerns = new ArrayList();
		for (BizObject concern : concerns) {
			strconcerns.add(concern.getString("taskclassid"));
		}
		logger.info("get my list concern " + strconcerns.size());
		for (BizObject parentClass : classes) {
			List<BizObject> children = SystemKit.getCachePickList(parentClass
					.getString("id"));
			for (BizObject child : children) {
				if (strconcerns.contains(child.getID())) {
					child.set("checked", child.getId());
					logger.info("set checked " + child.getId());
				} else {
					child.set("checked", "");
				}
			}
			parentClass.set("children", children);
		}

		return classes;
	}

	@CandoCheck("session")
	public void joinTeam() throws SQLException {
		BizObject re = getBizObjectFromMap("re_team_user");
		re.set("userid", this._curuser.getId());
		BizObject team = re.getBizObj("teamid");
		// State 0 marks an application. The applicant gets a "team" entry, and the leader, if one
		// is set, gets a "myself" entry linking to listTeamApplys for this user.
		if (re.getQF().query(re).size() == 0) {
			re.set("state", 0);
			this.getJdo().addOrUpdate(re);

			Whatyoudo
					.addUserWyd(
							_curuser.getId(),
							"申请加入团队  <a href=/basic.TeamAH.showOne?teamid="
									+ team.getId() + "> "
									+ StringEscapeUtils.escapeHtml4(team.getString("teamname")) + "</a>",
							"team");
			if (team.getBizObj("leader") != null)
				Whatyoudo
						.addUserWyd(
								team.getBizObj("leader").getId(),
								_curuser.getString("username")
										+ "希望加入团队  <a href=/basic.TeamAH.showOne?teamid="
										+ team.getId()
										+ "> "
										+ StringEscapeUtils.escapeHtml4(team.getString("teamname"))
										+ "</a> <a href=/basic.TeamAH.listTeamApplys?teamid="
										+ team.getId() + "&userid="
										+ _curuser.getId() + "> 处理 </a>  ",
								"myself");
		}

		// Re-runs search limited to this team id, so the page shows the team with the user's new
		// joined value.
		BizObject fparam = new BizObject("team");
		fparam.set("id", team.getId());

		this.setQueryParam(fparam);

		this.search();

	}

	/**
	 * Reads the "obj" attribute, so showOne must already have run in this request.
	 */
	public void checkIsLeader() {
		BizObject team = (BizObject) this._request.getAttribute("obj");
		if (!_curuser.getId().equals(team.getString("leader"))) {
			throw new ControllableException("只有团长才能审核");
		}
	}

	/**
	 * Leader-only; showOne fills the team attributes and getTeamApplyMembers supplies the pending
	 * applicants.
	 */
	public void listTeamApplys() throws SQLException {
		canModifyTeam();
		showOne();

		String teamid = this.getParameter("teamid");
		Team team = new Team(teamid);
		List<BizObject> applys = team.getTeamApplyMembers();

		logger.info(" applys size " + applys.size() + "  ");
		this.setAttribute("applyList", applys);

		_nextUrl = "/team/team_join_audit.jsp";
	}

	@CandoCheck("session")
	public void acceptUser() throws SQLException {
		canModifyTeam();
		showOne();

		String teamid = this.getParameter("teamid");
		String userid = this.getParameter("userid");

		BizObject ref = new BizObject("re_team_user");
		ref.set("userid", userid);
		ref.set("teamid", teamid);
		// With no existing link row nothing changes state and no one is notified, but the member
		// count below is still recomputed.
		ref = ref.getQF().getOne(ref);
		logger.info("ref is " + ref);
		if (ref != null) {
			ref.set("state", 1);
			getJdo().update(ref);
			Whatyoudo
					.addUserWyd(
							userid,
							"<a href=/basic.TeamAH.showOne?teamid="
									+ teamid
									+ "> "
									+ StringEscapeUtils.escapeHtml4(ref.getBizObj("teamid").getString(
											"teamname")) + "</a> 同意接收你作为团队成员",
							"myself");
			Whatyoudo.addUserWyd(userid, "加入了 <a href=/basic.TeamAH.showOne?teamid="
					+ teamid
					+ "> "
					+ StringEscapeUtils.escapeHtml4(ref.getBizObj("teamid").getString("teamname")) + "</a> 团队",
					"team");

		}

		Team team = new Team(teamid);
		BizObject teamObj = team.getTeamBiz();
		// TEAMUSERSUM is recomputed from the member list instead of being incremented, so it
		// matches getTeamMembers after each accept.
		teamObj.set("TEAMUSERSUM", team.getTeamMembers().size());
		getJdo().update(teamObj);
		logger.info("update team number " + teamObj);

		// Refreshes the logged-in user's "myteams" data, not the accepted user's.
		_employee.refreshUserInfo("myteams");

		// Re-renders the review page, which runs the leader check and showOne again.
		this.listTeamApplys();
	}

	@CandoCheck("session")
	public void refuseUser() throws SQLException {
		canModifyTeam();
		showOne();

		String userid = this.getParameter("userid");
		String teamid = this.getParameter("teamid");

		BizObject ref = new BizObject("re_team_user");

		ref.set("teamid", teamid);
		ref.set("userid", this.getParameter("userid"));

		ref = ref.getQF().getOne(ref);
		if (ref != null) {
			// State -1 marks a refusal; the user is told only when a link row was found.
			ref.set("state", -1);
			this.getJdo().update(ref);
			Whatyoudo.addUserWyd(userid, "<a href=/basic.TeamAH.showOne?teamid="
					+ teamid + "> " + StringEscapeUtils.escapeHtml4(ref.getBizObj("teamid").getString("teamname"))
					+ "</a> 拒绝了你的加入申请", "myself");
		}

		this.listTeamApplys();
	}
}
