package sand.security;

import java.security.MessageDigest;

/**
 * 注册序列号：type + ":" + name 的 MD5，32 位大写十六进制
 */
public class MyEclipseGen {

	public static String getSerial(String name, String type) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest((type + ":" + name).getBytes("UTF-8"))) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
