package sand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

import tool.cache.SandCacheFlue;

/**
 * Starts the webapp of src/main/webapp once in an embedded Jetty and talks HTTP to it as a browser does.
 */
public abstract class WebTestBase {
	static Server server;
	static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server != null) {
			return;
		}
		server = new Server(0);
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
		ctx.setParentLoaderPriority(true);
		ctx.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/jstl-[^/]*\\.jar$|.*/apache-jsp-[^/]*\\.jar$");
		ctx.setThrowUnavailableOnStartupException(true);
		server.setHandler(ctx);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		SandCacheFlue.clear();
	}

	/** A unique text, so each test makes rows of its own. */
	static String uniq() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/** One browser: keeps its session cookie. */
	static class Browser {
		String cookie;
		int status;
		String location;

		Browser() {
		}

		Browser(String user, String password) throws Exception {
			post("/system.LoginAH.login", "username", user, "password", password);
		}

		String get(String path) throws Exception {
			return new String(bytes(open(path, null, null)), "UTF-8");
		}

		String post(String path, String... params) throws Exception {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				sb.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			return new String(bytes(open(path, "application/x-www-form-urlencoded", sb.toString().getBytes("UTF-8"))), "UTF-8");
		}

		/** multipart post: name/value pairs, and one file under "photo" when given */
		String multipart(String path, File file, String... params) throws Exception {
			String b = "----sand" + uniq();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < params.length; i += 2) {
				out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + params[i] + "\"\r\n\r\n" + params[i + 1] + "\r\n").getBytes("UTF-8"));
			}
			if (file != null) {
				out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write(Files.readAllBytes(file.toPath()));
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + b + "--\r\n").getBytes("UTF-8"));
			return new String(bytes(open(path, "multipart/form-data; boundary=" + b, out.toByteArray())), "UTF-8");
		}

		byte[] bytes(HttpURLConnection c) throws Exception {
			status = c.getResponseCode();
			location = c.getHeaderField("Location");
			String sc = c.getHeaderField("Set-Cookie");
			if (sc != null && sc.startsWith("JSESSIONID")) {
				cookie = sc.split(";")[0];
			}
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; in != null && (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}

		HttpURLConnection open(String path, String type, byte[] body) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
			c.setInstanceFollowRedirects(false);
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", type);
				OutputStream os = c.getOutputStream();
				os.write(body);
				os.close();
			}
			return c;
		}
	}
}
