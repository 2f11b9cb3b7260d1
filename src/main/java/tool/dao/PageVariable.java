package tool.dao;

import java.io.Serializable;

/**
 * 分页参数及分页结果
 */
public class PageVariable implements Serializable {
	public String type = "";
	public boolean hasNextPage = false;
	public boolean hasPreviousPage = false;
	public int rowcount = 0;
	/**
	 * 当前页，从0开始
	 */
	public int npage = 0;
	public int totalpage = 0;
	public int startrecord = 0;
	public int endrecord = 0;
	/**
	 * 每页记录数，-1 表示全部
	 */
	private int pagesize = 20;

	public PageVariable() {
	}

	public PageVariable(int pagesize) {
		this.pagesize = pagesize;
	}

	public int getPagesize() {
		return pagesize;
	}

	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}

	public int getPsize() {
		return pagesize;
	}

	public void setPsize(int psize) {
		this.pagesize = psize;
	}

	public void copy(PageVariable pv) {
		type = pv.type;
		hasNextPage = pv.hasNextPage;
		hasPreviousPage = pv.hasPreviousPage;
		rowcount = pv.rowcount;
		npage = pv.npage;
		totalpage = pv.totalpage;
		startrecord = pv.startrecord;
		endrecord = pv.endrecord;
		pagesize = pv.pagesize;
	}

	public String toString() {
		return "page" + npage + "size" + pagesize;
	}
}
