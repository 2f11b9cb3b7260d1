package sand.depot.business;

import java.sql.SQLException;

import tool.dao.BizObject;
import tool.dao.JDO;

/**
 * 业务模型基类
 */
public abstract class BusinessModel {
	protected BizObject _user;
	protected JDO _jdo;

	public BusinessModel(BizObject user, JDO jdo) {
		this._user = user;
		this._jdo = jdo;
	}

	public abstract void delete() throws SQLException;

	public abstract void refreshById(String id) throws SQLException;

	public abstract void save() throws SQLException;
}
