package sand.depot.tool.system;

/**
 * 操作成功，信息显示给用户
 */
public class SuccessException extends ControllableException {
	public SuccessException(String msg) {
		super(msg);
		this.type = "SUCCESS";
	}
}
