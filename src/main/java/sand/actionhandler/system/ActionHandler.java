package sand.actionhandler.system;

import java.io.File;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

import sand.annotation.AccessControl;
import sand.depot.business.system.Employee;
import sand.depot.tool.system.ControllableException;
import sand.depot.tool.system.ExpiredException;

import tool.dao.BizObject;
import tool.dao.JDO;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;
import tool.dao.UidGenerator;

/**
 * 所有 action handler 的基类：请求参数、当前用户、权限、JDO、分页
 */
public class ActionHandler {
	static Logger logger = Logger.getLogger(ActionHandler.class);

	public static ServletContext _context;
	public static String OS_TYPE = "linux";
	public static boolean limit_access = false;
	public static boolean con_log = false;
	/**
	 * 当前的公告
	 */
	public static String publicINFO = "";

	private static ThreadLocal<JDO> connectionSession = new ThreadLocal<JDO>();
	private static ThreadLocal<ActionHandler> current = new ThreadLocal<ActionHandler>();

	protected HttpServletRequest _request;
	protected HttpServletResponse _response;
	protected String _objType;
	protected String _moduleId;
	protected String _objId;
	protected String _nextUrl;
	protected String _tipInfo;
	protected BizObject _curuser;
	protected Employee _employee;
	protected boolean _dispatched = false;

	private JDO _jdo;
	private BizObject queryParam;
	private Map<String, String[]> params;
	private List<File> uploadFiles = new ArrayList<File>();

	public ActionHandler(HttpServletRequest req, HttpServletResponse res) {
		_request = req;
		_response = res;
		HttpSession session = req.getSession(false);
		if (session != null && session.getAttribute("employee") != null) {
			_employee = (Employee) session.getAttribute("employee");
			_curuser = _employee.getEmployee();
		}
		_objId = getParameter("objId");
		current.set(this);
	}

	public static ThreadLocal getConnectionSession() {
		return connectionSession;
	}

	public static boolean isInTransaction() {
		JDO jdo = connectionSession.get();
		return jdo != null && jdo.isInTransaction();
	}

	public static ActionHandler currentActionHandler() {
		return current.get();
	}

	/**
	 * 请求结束时由分发器调用
	 */
	public static void clearCurrent() {
		current.remove();
	}

	public static JDO currentSession() {
		ActionHandler ah = current.get();
		return ah == null ? null : ah.getJdo();
	}

	public static Employee currentUser() {
		ActionHandler ah = current.get();
		return ah == null ? null : ah._employee;
	}

	/**
	 * 发布公告，同时存入 soft.SOFT_NOTICE
	 */
	public static void setPublicINFO(String info) throws SQLException {
		publicINFO = info;
		BizObject notice = new BizObject("SOFT_NOTICE");
		notice.set("content", info);
		notice.set("tme", new Timestamp(System.currentTimeMillis()));
		JDO jdo = currentSession() == null ? new JDO("SOFT_NOTICE") : currentSession();
		jdo.add(notice, currentUser() == null ? null : currentUser().getEmployee());
	}

	public BizObject getCurUser() {
		return _curuser;
	}

	public JDO getJdo() {
		if (_jdo == null) {
			_jdo = new JDO(_objType);
		}
		return _jdo;
	}

	/**
	 * 请求参数；multipart 请求的字段和文件在第一次用到时解析
	 */
	private Map<String, String[]> getParams() {
		if (params != null) {
			return params;
		}
		if (!ServletFileUpload.isMultipartContent(_request)) {
			params = _request.getParameterMap();
			return params;
		}
		params = new HashMap<String, String[]>();
		try {
			ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
			upload.setHeaderEncoding("UTF-8");
			for (FileItem item : upload.parseRequest(_request)) {
				if (item.isFormField()) {
					String[] old = params.get(item.getFieldName());
					String[] values = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
					values[values.length - 1] = item.getString("UTF-8");
					params.put(item.getFieldName(), values);
				} else if (item.getSize() > 0 && !item.getName().equals("")) {
					File dir = new File(System.getProperty("java.io.tmpdir"), "sand.upload/" + UidGenerator.getUUId());
					dir.mkdirs();
					File f = new File(dir, new File(item.getName()).getName());
					item.write(f);
					uploadFiles.add(f);
				}
			}
		} catch (Exception e) {
			logger.error("upload", e);
			throw new ControllableException("上传文件失败：" + e.getMessage());
		}
		return params;
	}

	public String getParameter(String name) {
		String[] v = getParams().get(name);
		return v == null || v.length == 0 || v[0] == null ? "" : v[0];
	}

	public List<File> getUploadFiles() {
		getParams();
		return uploadFiles;
	}

	public void setAttribute(String name, Object value) {
		_request.setAttribute(name, value);
	}

	/**
	 * 检查当前用户是否拥有功能 fn
	 */
	public void validateCanDo(String fn) throws SQLException {
		if (_curuser == null) {
			throw new ExpiredException("请先登录");
		}
		AccessControl ac = getClass().getAnnotation(AccessControl.class);
		if (ac != null && ac.value().equals("no")) {
			return;
		}
		List r = QueryFactory.rawExecuteQuerySQL("select f.id from re_user_role ur, re_fun_role fr, function f"
				+ " where ur.roleid = fr.roleid and fr.funid = f.id and ur.userid = '"
				+ _curuser.getId().replace("'", "''") + "' and f.id = '" + fn.replace("'", "''") + "'", null);
		if (r.size() == 0) {
			throw new ControllableException("你没有权限执行此操作(" + fn + ")");
		}
	}

	/**
	 * 分页参数：npage 从0开始，pagesize 每页条数
	 */
	public PageVariable preparePageVar() {
		PageVariable pv = new PageVariable();
		if (!getParameter("pagesize").equals("")) {
			pv.setPagesize(Integer.parseInt(getParameter("pagesize")));
		}
		if (!getParameter("npage").equals("")) {
			pv.npage = Integer.parseInt(getParameter("npage"));
		}
		setAttribute("pageVar", pv);
		return pv;
	}

	public void setQueryParam(BizObject b) {
		queryParam = b;
	}

	public List<BizObject> listObj(String type) throws SQLException {
		BizObject b = queryParam != null ? queryParam : getBizObjectFromMap(type);
		List<BizObject> list = b.getQF().mquery(b, preparePageVar());
		setAttribute("objList", list);
		return list;
	}

	public List<BizObject> listObjWithSql(String sql) throws SQLException {
		List<BizObject> list = QueryFactory.executeQuerySQL(sql, preparePageVar());
		setAttribute("objList", list);
		return list;
	}

	/**
	 * 由请求参数组成 type 类型的对象；不是字段的参数也保留
	 */
	public BizObject getBizObjectFromMap(String type) {
		BizObject b = new BizObject(type);
		for (String name : getParams().keySet()) {
			if (name.indexOf('.') < 0) {
				b.set(name, getParameter(name));
			}
		}
		return b;
	}

	/**
	 * 由重复的参数 type.column 组成多个对象，没有时返回 null
	 */
	public List<BizObject> getBizObjectWithType(String type) {
		List<BizObject> list = new ArrayList<BizObject>();
		for (String col : new BizObject(type).getColumns()) {
			String[] values = getParams().get(type + "." + col);
			for (int i = 0; values != null && i < values.length; i++) {
				if (list.size() <= i) {
					list.add(new BizObject(type));
				}
				list.get(i).set(col, values[i]);
			}
		}
		return list.size() == 0 ? null : list;
	}

	/**
	 * 导航路径，存于 session
	 */
	public void pushLocation(String name, String url) {
		HttpSession session = _request.getSession();
		List<String[]> locations = (List<String[]>) session.getAttribute("locations");
		if (locations == null) {
			locations = new ArrayList<String[]>();
		}
		for (int i = 0; i < locations.size(); i++) {
			if (locations.get(i)[1].equals(url)) {
				locations = new ArrayList<String[]>(locations.subList(0, i));
				break;
			}
		}
		locations.add(new String[] { name, url });
		session.setAttribute("locations", locations);
	}
}
