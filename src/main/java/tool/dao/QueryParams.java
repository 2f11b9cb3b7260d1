package tool.dao;

import java.sql.PreparedStatement;

/**
 * 查询语句及其计数语句
 */
public class QueryParams {
	private PreparedStatement preStat;
	private PreparedStatement countPreStat;

	public void setPreStat(PreparedStatement pst) {
		preStat = pst;
	}

	public PreparedStatement getPreStat() {
		return preStat;
	}

	public void setCountPreStat(PreparedStatement pst) {
		countPreStat = pst;
	}

	public void closeAll() {
		QueryFactory.attemptClose(preStat);
		QueryFactory.attemptClose(countPreStat);
	}
}
