package sand.depot.business.system;

import java.io.Serializable;
import java.sql.SQLException;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import tool.dao.BizObject;
import tool.dao.QueryFactory;

/**
 * 登录用户，存于 HttpSession 的 employee 属性
 */
public class Employee implements Serializable {
	static Logger logger = Logger.getLogger(Employee.class);
	private BizObject employee;
	private String token_key;
	private transient HttpSession session;

	public Employee(BizObject employee) {
		this.employee = employee;
	}

	public BizObject getEmployee() {
		return employee;
	}

	public String getToken_key() {
		return token_key;
	}

	public void setToken_key(String token_key) {
		this.token_key = token_key;
	}

	public HttpSession getSession() {
		return session;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}

	/**
	 * 重新读取用户记录
	 */
	public void refreshUserInfo(String part) throws SQLException {
		logger.info("refresh " + part + " of " + employee.getId());
		BizObject b = QueryFactory.getInstance("employee").rawGetByID(employee.getId());
		if (b != null) {
			employee = b;
		}
	}
}
