package sand.actionhandler.oa;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.depot.business.document.Document;
import sand.depot.tool.system.ControllableException;

/**
 * 附件下载：把附件文件写到响应里
 */
public class DocumentAH {
	private static Logger logger = Logger.getLogger(DocumentAH.class);

	public static void download(String annexId, HttpServletResponse response) throws SQLException {
		File f = Document.getFile(annexId);
		String type = ActionHandler._context.getMimeType(f.getName());
		response.setContentType(type == null ? "application/octet-stream" : type);
		response.setHeader("Content-Length", String.valueOf(f.length()));
		try {
			FileUtils.copyFile(f, response.getOutputStream());
		} catch (IOException e) {
			logger.error("附件读取失败 " + annexId + " " + f.getPath(), e);
			throw new ControllableException("文件读取失败");
		}
	}
}
