package tool.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.log4j.Logger;

/**
 * 注册信息解密（DES/ECB/PKCS5Padding，密文为十六进制）
 */
public class Crypto {
	private static Logger logger = Logger.getLogger(Crypto.class);
	private static final String KEY = "sAnD2erP";

	/**
	 * 解密十六进制密文；解不出时返回 ""
	 */
	public String deDes(String text) {
		try {
			byte[] data = new byte[text.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes("US-ASCII"))));
			return new String(cipher.doFinal(data), "UTF-8");
		} catch (Exception e) {
			logger.error("注册信息解密失败: " + e);
			return "";
		}
	}
}
