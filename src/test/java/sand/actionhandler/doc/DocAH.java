package sand.actionhandler.doc;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.Ajax;
import sand.depot.business.document.Document;
import tool.dao.BizObject;
import tool.util.Instrument;

/**
 * Test-only handler: lets the tests reach the Document and Instrument calls through the dispatcher.
 */
public class DocAH extends ActionHandler {

	public DocAH(HttpServletRequest req, HttpServletResponse res) {
		super(req, res);
		_objType = "annex";
		_moduleId = "basic";
	}

	/** the annexes of bizid, as id=name;... */
	@Ajax
	public String list() throws SQLException {
		String s = "";
		for (BizObject a : Document.queryAnnex(getParameter("bizid"))) {
			s += a.getId() + "=" + a.getString("annexname") + ";";
		}
		return s;
	}

	@Ajax
	public String upload() throws SQLException {
		Document.updateFiles(getParameter("bizid"), getUploadFiles(), Integer.parseInt(getParameter("size")));
		return list();
	}

	/** the upload and a copy of it made by createFile, stored by updateAnnexs */
	@Ajax
	public String uploads() throws Exception {
		List<File> files = getUploadFiles();
		files.add(Document.createFile(FileUtils.readFileToByteArray(files.get(0))));
		BizObject annex = new BizObject("annex");
		annex.set("BizID", getParameter("bizid"));
		Document.updateAnnexs(annex, files);
		return list();
	}

	@Ajax
	public String copy() throws Exception {
		Document.updateCopyFiles(getParameter("to"), Document.queryAnnex(getParameter("bizid")));
		return Document.getFile(Document.queryAnnex(getParameter("to")).get(0).getId()).getPath();
	}

	@Ajax
	public String delete() throws SQLException {
		Document.delete(getParameter("annexid"));
		return list();
	}

	@Ajax
	public String thumb() throws SQLException {
		File f = Document.getFile(getParameter("annexid"));
		Document.thumbNail(f, getParameter("type"));
		return f.getPath();
	}

	@Ajax
	public String sameName() {
		List<File> files = getUploadFiles();
		Instrument.judgeFileName(Instrument.getUpPath(getCurUser().getId()), files.get(0));
		Instrument.updateFile(files.get(0), Instrument.getUpPath(getCurUser().getId()));
		return "stored";
	}
}
