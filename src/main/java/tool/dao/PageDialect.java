package tool.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * 各数据库的分页语句
 */
public class PageDialect {

	public static boolean supportsLimit(String db) {
		return QueryFactory.DATABASE_TYPE_MYSQL.equalsIgnoreCase(db)
				|| QueryFactory.DATABASE_TYPE_ORACLE.equalsIgnoreCase(db);
	}

	public static String getLimitString(String sql, String db) {
		if (QueryFactory.DATABASE_TYPE_MYSQL.equalsIgnoreCase(db)) {
			return sql + " limit ?,?";
		}
		return "select * from (select row_.*, rownum rownum_ from (" + sql
				+ ") row_ where rownum <= ?) where rownum_ > ?";
	}

	/**
	 * 执行计数语句，填写分页结果，返回本页第一条记录的偏移
	 */
	public static int processPage(PreparedStatement countPst, PageVariable pv) throws SQLException {
		pv.rowcount = QueryFactory.getRowCountStatic(countPst);
		if (pv.getPsize() < 0) {
			pv.setPsize(1000000);
		}
		if (pv.npage < 0) {
			pv.npage = 0;
		}
		pv.totalpage = (pv.rowcount + pv.getPsize() - 1) / pv.getPsize();
		if (pv.npage > 0 && pv.npage >= pv.totalpage) {
			pv.npage = Math.max(pv.totalpage - 1, 0);
		}
		int offset = pv.npage * pv.getPsize();
		pv.startrecord = offset + 1;
		pv.endrecord = Math.min(offset + pv.getPsize(), pv.rowcount);
		pv.hasPreviousPage = pv.npage > 0;
		pv.hasNextPage = pv.npage < pv.totalpage - 1;
		return offset;
	}

	public static void addPageParam(List params, String db, int offset, int size) {
		if (QueryFactory.DATABASE_TYPE_MYSQL.equalsIgnoreCase(db)) {
			params.add(offset);
			params.add(size);
		} else {
			params.add(offset + size);
			params.add(offset);
		}
	}
}
