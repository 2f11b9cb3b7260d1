package sand.actionhandler.oa;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import sand.depot.business.document.Document;
import sand.depot.tool.system.ControllableException;

/**
 * 附件下载：把附件文件写到响应里
 */
public class DocumentAH {

	private static Logger logger = Logger.getLogger(DocumentAH.class);

	/**
	 * 按附件 id 输出文件，类型按后缀定
	 */
	public static void download(String annexId, HttpServletResponse response) throws SQLException {
		File f = Document.getFile(annexId);
		if (f == null || !f.isFile()) {
			logger.error("附件文件不存在 " + annexId + " " + (f == null ? "" : f.getPath()));
			throw new ControllableException("文件找不到，请重新上传！");
		}
		response.setContentType(contentType(f.getName()));
		response.setHeader("Content-Length", String.valueOf(f.length()));
		try {
			OutputStream out = response.getOutputStream();
			FileUtils.copyFile(f, out);
			out.flush();
		} catch (IOException e) {
			logger.error("附件读取失败 " + annexId + " " + f.getPath(), e);
			throw new ControllableException("文件读取失败");
		}
	}

	/** 后缀对应的内容类型 */
	private static String contentType(String filename) {
		String suffix = Document.getFileSuffix(filename);
		if (suffix.equals(".png")) {
			return "image/png";
		}
		if (suffix.equals(".jpg") || suffix.equals(".jpeg")) {
			return "image/jpeg";
		}
		if (suffix.equals(".gif")) {
			return "image/gif";
		}
		if (suffix.equals(".bmp")) {
			return "image/bmp";
		}
		return "application/octet-stream";
	}
}
