package sand.actionhandler.system;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.sql.SQLException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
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
		BizObject user = getParameter("username").equals("") ? null : q.getQF().getOne(q);
		if (user == null || !MessageDigest.isEqual(user.getString("password").getBytes(),
				hash(getParameter("password"), user.getString("password").split(":")[0]).getBytes())) {
			ControllableException e = new ControllableException("用户名或密码错误");
			e.url = "/login.jsp";
			throw e;
		}
		if (!Global.onlineMap.containsKey(user.getId()) && Global.onlineMap.size() >= Global.maxonline) {
			throw new ControllableException("在线人数已达上限" + Global.maxonline + "人，请稍后再登录");
		}
		HttpSession session = _request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		session = _request.getSession();
		Employee employee = new Employee(user);
		employee.setSession(session);
		session.setAttribute("employee", employee);
		Global.onlineMap.put(user.getId(), session.getId());
		logger.info(user.getId() + " 登录");
		_tipInfo = user.getString("username") + " 登录成功";
		_nextUrl = "/template/basic/msg.jsp";
	}

	/**
	 * 口令的存法（employee.password）：盐:PBKDF2WithHmacSHA256(口令, 盐) 的十六进制
	 */
	static String hash(String password, String salt) {
		try {
			byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 310000, 256)).getEncoded();
			return salt + ":" + String.format("%064x", new BigInteger(1, h));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void logout() {
		HttpSession session = _request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		_nextUrl = "/login.jsp";
	}
}
