package sand.depot.tool.system;

/**
 * 会话过期或未登录
 */
public class ExpiredException extends ControllableException {
	public ExpiredException(String msg) {
		super(msg);
		this.type = "EXPIRED";
	}
}
