package sand.basic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 系统配置，读写 classpath 上的 sand.properties
 */
public class GlobalConfig {
	static Logger logger = Logger.getLogger(GlobalConfig.class);
	private static final String FILE = "sand.properties";
	private static Properties props;

	private static synchronized Properties load() {
		if (props == null) {
			props = new Properties();
			try {
				InputStream in = GlobalConfig.class.getClassLoader().getResourceAsStream(FILE);
				if (in != null) {
					props.load(in);
					in.close();
				}
			} catch (Exception e) {
				logger.error("读取配置失败 " + FILE, e);
			}
		}
		return props;
	}

	public static String readProperty(String key) {
		return load().getProperty(key);
	}

	public static synchronized void writeProperty(String key, String value) {
		load().setProperty(key, value);
		try {
			URL url = GlobalConfig.class.getClassLoader().getResource(FILE);
			OutputStream out = new FileOutputStream(new File(url.toURI()));
			props.store(out, "sand settings");
			out.close();
		} catch (Exception e) {
			logger.error("保存配置失败 " + FILE, e);
		}
	}
}
