package sand.actionhandler.system;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import sand.basic.Global;
import sand.depot.business.system.Employee;
import sand.depot.tool.system.ControllableException;

import tool.dao.BizObject;

/**
 * 登录、退出
 */
public class LoginAH extends ActionHandler {
	static Logger logger = Logger.getLogger(LoginAH.class);

	public LoginAH(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "employee";
		_moduleId = "basic";
	}

	public void login() throws SQLException {
		BizObject q = new BizObject("employee");
		q.set("username", getParameter("username"));
		q.set("password", getParameter("password"));
		BizObject user = getParameter("username").equals("") ? null : q.getQF().getOne(q);
		if (user == null || !user.getString("password").equals(getParameter("password"))) {
			ControllableException e = new ControllableException("用户名或密码错误");
			e.url = "/login.jsp";
			throw e;
		}
		if (!Global.onlineMap.containsKey(user.getId()) && Global.onlineMap.size() >= Global.maxonline) {
			throw new ControllableException("在线人数已达上限" + Global.maxonline + "人，请稍后再登录");
		}
		HttpSession session = _request.getSession();
		Employee employee = new Employee(user);
		employee.setSession(session);
		session.setAttribute("employee", employee);
		Global.onlineMap.put(user.getId(), session.getId());
		logger.info(user.getId() + " 登录");
		_tipInfo = user.getString("username") + " 登录成功";
		_nextUrl = "/template/basic/msg.jsp";
	}

	public void logout() {
		HttpSession session = _request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		_nextUrl = "/login.jsp";
	}
}
