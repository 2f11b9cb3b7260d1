package tool.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.log4j.Logger;

/**
 * 注册信息解密（DES/ECB/PKCS5Padding，密文为十六进制）
 */
public class Crypto {

	private static Logger logger = Logger.getLogger(Crypto.class);

	private static final String ALGORITHM = "DES/ECB/PKCS5Padding";

	// 8 字节密钥
	private static final String KEY = "sAnD2erP";

	public Crypto() {
	}

	/**
	 * 解密十六进制密文；解不出时返回 ""
	 */
	public String deDes(String text) {
		if (text == null || text.trim().equals("")) {
			return "";
		}
		try {
			byte[] data = hexToBytes(text.trim());
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			SecretKey key = factory.generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.US_ASCII)));
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.error("注册信息解密失败: " + e);
			return "";
		}
	}

	/** 十六进制转字节，格式不对抛 IllegalArgumentException */
	private static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("十六进制长度不是偶数");
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("不是十六进制字符: " + hex.substring(2 * i, 2 * i + 2));
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
