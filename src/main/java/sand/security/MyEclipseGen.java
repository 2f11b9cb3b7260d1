package sand.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 注册序列号：type + ":" + name 的 MD5，32 位大写十六进制
 */
public class MyEclipseGen {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String getSerial(String name, String type) {
		String src = (type == null ? "" : type) + ":" + (name == null ? "" : name);
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// 每个 JRE 都有 MD5
			throw new IllegalStateException("MD5 不可用", e);
		}
		byte[] digest = md.digest(src.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return sb.toString();
	}
}
