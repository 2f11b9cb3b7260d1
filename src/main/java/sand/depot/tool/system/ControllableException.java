package sand.depot.tool.system;

/**
 * 可控异常：信息直接显示给用户
 */
public class ControllableException extends RuntimeException {
	public String type = "ERROR";
	public String code;
	public String url;

	public ControllableException(String msg) {
		super(msg);
	}
}
