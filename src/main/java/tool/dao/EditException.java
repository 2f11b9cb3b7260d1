package tool.dao;

/**
 * 对象不可编辑/查询时抛出
 */
public class EditException extends RuntimeException {
	public EditException(String msg) {
		super(msg);
	}
}
