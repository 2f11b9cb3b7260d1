/*
 * Stores uploaded files as "annex" records and puts each file's bytes in a per-user upload
 * directory, naming the stored file from the record id plus its lowercased suffix. The updateFiles
 * and updateFile entry points build annex records that carry BizID and history "1", then pass them
 * to updateAnnex(BizObject, File, int). That method checks login and size, saves the record to get
 * an id, and moves the file to ANNEXURL+id+suffix. The query methods read annex rows for a
 * business id through the current session's connection, with a "deleted is null" filter;
 * deleteAnnex only flags the row. Nearly every static method depends on ActionHandler's current
 * handler, session or user being set for the request.
 */
package sand.depot.business.document;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.depot.business.BusinessModel;
import sand.depot.tool.system.ControllableException;
import sand.depot.tool.system.ExpiredException;

import tool.dao.BizObject;
import tool.dao.JDO;
import tool.dao.QueryFactory;
import tool.dao.UidGenerator;
import tool.util.Instrument;

/**
 * Most operations are static and use the current ActionHandler session; only addAnnex and
 * updateAnnexMainOOLLDD use the inherited _jdo and _user.
 */
public class Document extends BusinessModel {

	private static org.apache.log4j.Logger logger = Logger.getLogger(Document.class);
	
	public static final String TYPE_USERPIC="userpic";

	public static final String TYPE_TEAMPIC="teampic";

	public static final String TYPE_TASKPIC="taskpic";
	

	public static final String TYPE_MALLPIC="mallpic";

	/**
	 * Resolved once, when the class loads, from the servlet context root, so
	 * ActionHandler._context must already be set; if it is null, class initialization fails with a
	 * NullPointerException.
	 */
	public static final String WATERMARK_PATH = ActionHandler._context
			.getRealPath("/") + "/images/orange/watermarks.png";

	public Document(BizObject curuser, JDO jdo) {
		super(curuser, jdo);
	}

	@Override
	public void delete() throws SQLException {
	}

	@Override
	public void refreshById(String id) throws SQLException {

	}

	@Override
	public void save() throws SQLException {
	}
	
	/**
	 * 上传文件存取
	 * @param BizId
	 * @param patch
	 * @param files
	 * @throws SQLException
	 */
	public static void updateFiles(String BizId, String patch,List<File> files)
			throws SQLException {

		// Delegates to the private list overload, which stores each file as a new annex row with a
		// 2 MB limit.
		updateAnnex(BizId, files);
	}
	/**
	 * 上传文件存取-单个文件
	 * @param BizId
	 * @param file
	 * @param remarks
	 * @throws SQLException
	 */
	public static void updateFile(String BizId, File file,String remarks)
			throws SQLException {
		try {
			// Only an IOException is caught and printed here; SQLException and
			// ControllableException, such as the size or login errors, still reach the caller.
			updateAnnex(BizId, file,remarks);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void updateFiles(String BizId, List<File> files)
			throws SQLException {

		updateAnnex(BizId, files);
	}

	public static void updateFiles(String BizId, List<File> files, int size)
			throws SQLException {

		// Each file gets a fresh annex object, so each one is inserted with its own id; size is a
		// limit in megabytes passed straight to updateAnnex.
		for (File f : files) {
			BizObject annex = new BizObject("annex");
			annex.set("BizId", BizId);
			updateAnnex(annex, f, size);
		}
	}
	
	public static void updateCopyFiles(String BizId,List<BizObject> annexs)
			throws SQLException,FileNotFoundException,IOException {
	    
		for(BizObject annex :annexs){
			// The target directory comes from the current user's employee id, so copies land in
			// the uploader's own directory, not the source annex's directory.
			String pathStr = Instrument.getUpPath(ActionHandler.currentUser()
					.getEmployee().getID());
		    updateCopyAnnex(BizId,pathStr,annex);
		}
	}

   /**
    * Returns the text from the last dot onward, lowercased and including the dot: "Photo.JPG"
    * gives ".jpg", "a.tar.gz" gives ".gz", and "README" gives "".
    */
   public static String getFileSuffix(String fname) {
     int dot= fname.lastIndexOf(".");
     String body,ext;
     if (dot != -1) {
		body  = fname.substring(0, dot);
        ext  = fname.substring(dot).toLowerCase();
     } else {
		body= fname;
        ext = "";
     }
      return ext;
   }
   /**
    * Returns the name before the last dot, keeping its case: "Photo.JPG" gives "Photo"; a name
    * with no dot is returned whole.
    */
   public static String getFileBody(String fname) {
	     int dot= fname.lastIndexOf(".");
	     String body,ext;
	     if (dot != -1) {
			body  = fname.substring(0, dot);
	        ext  = fname.substring(dot).toLowerCase();
	     } else {
			body= fname;
	        ext = "";
	     }
	      return body;
	   }
   /**
    * @param BizId
    * @param patch
    * @param file
    * @param remarks
    * @throws SQLException
    */
	public void updateFileOOLLDD(String BizId, String patch,File file,String remarks)
			throws SQLException {

		String pathStr = Instrument.getUpPath(_user.getID());
	}
	
	public static File getFile(String annexId) throws SQLException {
		QueryFactory qf = new QueryFactory("annex");
		BizObject annex = qf.getByID(annexId);
		// A missing record or one whose deleted field is "1" gives a ControllableException; the
		// file's existence on disk is not checked.
		if(annex!=null&&!annex.getString("deleted").equals("1")){
			
		  String path= annex.getString("annexurl");
		  String filename=annex.getString("annexname");
		  // Rebuilds the same ANNEXURL+id+suffix name that updateAnnex moves uploads to.
		  File f = new File(path+annex.getId()+annex.getString("suffix"));
		  return f;
		}else{
			throw new ControllableException("文件找不到，请重新上传！");
		}
	}
	
	/**
	 * Writes the bytes to a file named by a new UUID, with no suffix, in the current user's upload
	 * directory; any failure is rethrown as a ControllableException, and the stream is closed in
	 * finally.
	 */
	public static File createFile(byte[] data) {

		String pathStr = Instrument.getUpPath(ActionHandler
				.currentActionHandler().getCurUser().getID());
		String filename = UidGenerator.getUUId();
		BufferedOutputStream stream = null;
		File file = null;
		try {
	        file = new File(pathStr+filename);
	        FileOutputStream fstream = new FileOutputStream(file);
	        stream = new BufferedOutputStream(fstream);
	        
		    stream.write(data);
		    stream.flush();
		} catch (Exception e) {
		    e.printStackTrace();
		    throw new ControllableException("写文件失败：" + e.getMessage());
		} finally {
		    if (stream != null) {
		        try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		}
		
		return file;
	}
	
	

	/**
	 * 更新附件，进过调用，会刷新 附件地址和 url。
	 * 
	 * @param annex
	 * @param file
	 * @param size
	 * @throws SQLException
	 */
	public static void updateAnnex(BizObject annex, File file,int size)
			throws SQLException {

		// A null current user stops the call before any path lookup or record change.
		if (ActionHandler.currentActionHandler().getCurUser() == null) {
			throw new ExpiredException("请先登录");
		}
		String pathStr = Instrument.getUpPath(ActionHandler
				.currentActionHandler().getCurUser().getID());
		// Keeps the part of the upload path from "erp.upload" onward for the public url; if that
		// text is absent, indexOf returns -1 and substring throws.
		String abpath=pathStr.substring(pathStr.indexOf("erp.upload"));
        System.out.println("pathStr "+pathStr);		
		annex.set("history", "1");
		annex.set("ANNEXURL", pathStr);
		annex.set("filesize", file.length());
		String filename = "";
		if (file != null) {
			filename = file.getName();
		}
		String suffix = getFileSuffix(filename);

		annex.set("annexname", filename);
		annex.set("suffix", suffix);
		// The transaction is opened here but not committed in this method, so commit or rollback
		// is left to the caller's session handling.
		ActionHandler.currentSession().beginTrans();
		if (file != null) {

			// The limit is in megabytes and inclusive: size 2 allows up to 2*1024*1024 = 2,097,152
			// bytes. The product is int arithmetic, so a size of 2048 or more overflows.
			if(file.length()>size*1024*1024){
				throw new ControllableException("你上传的文件超过了"+size+"M的限制");
			}

			// An empty id marks a new record; the first save assigns the id, which the url and the
			// stored file name both need.
			if (annex.getId().equals("")) {
				ActionHandler.currentSession().addOrUpdate(annex,
						ActionHandler.currentActionHandler().getCurUser());
				
			}
			// For example, abpath "erp.upload/u1/", id "abc" and suffix ".png" give the url
			// "erp.upload/u1/abc.png".
			annex.set("url", abpath + annex.getId() + suffix);
			ActionHandler.currentSession().addOrUpdate(annex,
					ActionHandler.currentActionHandler().getCurUser());
			File newf = null;
			String rFileBody = annex.getString("ANNEXURL") + annex.getId()
					+ suffix;
			newf = new File(rFileBody);
			// A target that already exists with the same byte length counts as already uploaded:
			// the method returns early and leaves the source file where it is.
			if (newf.exists()) {

				logger.info(rFileBody + " file exist ..." + newf.length() + " "
						+ file.length());
				if (newf.length() == file.length()) {
					logger.info("same size file upload ,ignore ...");
					return;
				} else {
					logger.info("delete exist file ");
					newf.delete();
				}
			}

             
				try {
					logger.info("begin move ");
					// A failed move is only logged; the existence and length check below then
					// raises the error.
					FileUtils.moveFile(file, newf);
				} catch (IOException e) {
					logger.error(e);
					e.printStackTrace();
				}
			
			

			// Success needs the target to exist and be non-empty, so a zero-byte upload also fails
			// here.
			if (newf.exists() && newf.length() > 0) {

			} else {

				throw new ControllableException(" 上传文件失败！！！" + rFileBody + "  "
						+ newf.exists() + "  " + newf.length());
			}

		} else {
			throw new ControllableException(" 上传空文件失败！！！");
		}

	}

	
	
	
	/**
	 * Files that Thumbnail.isPicture rejects are ignored, and a type matching no TYPE_ constant
	 * does nothing; type must not be null. User and team pictures have the watermark off; mall and
	 * task pictures have it on.
	 */
	public static void thumbNail(File f,String type){
		
		boolean watermark=true;
		if (!Thumbnail.isPicture(f.getName())) {
			return;
		}
		try {

			logger.info("type is "+type);
			
			if (type.equals(TYPE_USERPIC)) {
				Thumbnail thum = new Thumbnail(f);
				thum.setWatermark(false);
				thum.resizeFix(188, 150, 1);
				thum.resizeFix(150, 120, 2);
				thum.resizeFix(125, 100, 3);
				thum.resizeFix(100, 80, 4);
				thum.resizeFix(65, 52, 5);
				logger.info("end resize ");
			}
			
			if (type.equals(TYPE_TEAMPIC)) {
				Thumbnail thum = new Thumbnail(f);
				thum.setWatermark(false);
				thum.resizeFix(230, 150, 1);
				
				thum.resizeFix(194, 127, 2);
			}
			
			if (type.equals(TYPE_MALLPIC)) {
				
				Thumbnail thum = new Thumbnail(f);
				thum.setWatermark(true);
				thum.resizeFix(310, 286, 1);
				
				thum.resizeFix(228, 210, 2);				
			
				thum.resizeFix(115, 106, 3);
				
				thum.resizeFix(65, 60, 4);
			}
			
			
			if (type.equals(TYPE_TASKPIC)) {
				
				Thumbnail thum = new Thumbnail(f);
				// This ControllableException is not an IOException, so it passes the catch below
				// and reaches the caller; only IOExceptions are logged and swallowed.
				if(thum.getSrcWidth()<280){
					throw new ControllableException("优任务图片宽度最小值为280,你上传的图片不符合要求");
				}
				thum.setWatermark(true);
				thum.resizeFix(100,1000, 1);
				
				thum.resizeFix(274, 178, 2);
				thum.resizeFix(280,2800, 3);
				
			}

		} catch (IOException e) {
			
			e.printStackTrace();
			logger.error(e);
		}

	}

	/**
	 * 更新附件，2M大小
	 * 
	 * @param annex
	 * @param file
	 * @throws SQLException
	 */
	public static void updateAnnex(BizObject annex, File file)
			throws SQLException {
		// Rejects a null file before the three-argument overload, then applies the 2 MB default.
		if (file == null) {
			throw new ControllableException("上传文件为空");
		}
		updateAnnex(annex, file, 2);
	}

	public static void updateAnnexs(BizObject annex, List<File> files)
			throws SQLException {

		// One BizObject is reused; clearing ID each pass makes every file a new row, not an update
		// of the previous file's row.
		annex.resetObjType("annex");
		String filename = "";
		for (int i = 0; i < files.size(); i++) {

			annex.set("ID", "");
			updateAnnex(annex, files.get(i), 2);
		}
	}

	/**
	 * 上传文件存取
	 * @param BizId
	 * @param files
	 * @throws SQLException
	 */
	private static void updateAnnex(String BizId, List<File> files)
			throws SQLException {

		BizObject annex = new BizObject("annex");
		String filename = "";
		for (int i = 0; i < files.size(); i++) {

			// The fields are set again each pass because the previous updateAnnex call left its
			// own id, url and name on the shared object.
			annex.set("ID", "");
			annex.set("BizID", BizId);
			annex.set("history", "1");
			updateAnnex(annex, files.get(i), 2);
		}
	}
/**
 * @param BizId
 * @param pathStr
 * @param annex
 * @throws SQLException
 * @throws FileNotFoundException
 * @throws IOException
 */
	private static void updateCopyAnnex(String BizId,String pathStr,BizObject annex)
			throws SQLException,FileNotFoundException,IOException {
		
		byte[] buffer = new byte[1024 * 64 - 1];	
		String filename =annex.getString("annexname");
    	String suffix = getFileSuffix(filename);
    	//1、源文件
		File file = null;
		// Finds the source file by the same ANNEXURL+id+suffix naming that updateAnnex uses.
		String rFileBody = annex.getString("ANNEXURL") + annex.getId()
				+ suffix;
		file = new File(rFileBody);
    	
		//2、新建附件信息
		BizObject copy=new BizObject("annex");
		copy.set("annexname", annex.getString("annexname"));
		copy.set("ID", "");
		copy.set("BizID", BizId);
		copy.set("history", "1");
		copy.set("ANNEXURL", pathStr);
		copy.set("suffix", suffix);
		// Adding the copy assigns the new id, which names the copied file on disk.
		ActionHandler.currentSession().add(copy, ActionHandler.currentUser().getEmployee());
		
		//3、物理存盘
		File newf = null;
		rFileBody = pathStr+copy.getId() + suffix;
		
		newf = new File(rFileBody);
		// copyFile throws an IOException on failure; the check below also rejects a copy that ends
		// up empty.
		FileUtils.copyFile(file,newf);
		
		if (newf.exists()&&newf.length()>0) {
		} else {

			throw new ControllableException("拷贝文件失败！！！");
		}    					
		
	}
	
	private static void updateCopyAnnex(String BizId,String pathStr,List<File> files)
			throws SQLException,FileNotFoundException,IOException {
		
		BizObject annex = new BizObject("annex");
		String filename = "";		
		byte[] buffer = new byte[1024 * 64 - 1];	
		for (int i = 0; i < files.size(); i++) {
			filename =files.get(i).getName();
			annex.set("annexname", filename);
			annex.set("ID", "");
			annex.set("BizID", BizId);
			annex.set("history", "1");
			annex.set("ANNEXURL", pathStr);
		    	// Each file's suffix is taken from its own name, so the copy keeps the source
		    	// extension under the new id.
		    	String suffix = getFileSuffix(filename);
		    	annex.set("suffix", suffix);
    			
				ActionHandler.currentSession().add(annex,
						ActionHandler.currentUser().getEmployee());

		    	File newf = null;
		    	String rFileBody = pathStr
						+ annex.getId() + suffix;
				newf = new File(rFileBody);
				FileUtils.copyFile(files.get(i), newf);
				if (newf.exists()&&newf.length()>0) {
				} else {

					throw new ControllableException("拷贝文件失败！！！");
				}    					
		}				
	}
	
	private static void updateAnnex(String BizId, File file,String remark)
			throws SQLException,IOException {

		BizObject annex = new BizObject("annex");
		annex.set("ID", "");
		annex.set("BizID", BizId);
		annex.set("history", "1");

		annex.set("remarks", remark);
		// Goes through the two-argument overload, so the remarks are saved with the 2 MB limit and
		// the null-file check.
		updateAnnex(annex, file);

	}
	/**
	 * @param BizId
	 * @param pathStr
	 * @param file
	 * @param remarks
	 * @throws SQLException
	 */
	public void updateAnnexFileOOLLDD(String BizId, String pathStr, File file,String remarks)
			throws SQLException {
		BizObject annex = new BizObject("annex");

		String filename = "";
		filename = file.getName();
		annex.set("annexname", filename);
		annex.set("remarks", remarks);
		
		System.out.println("annex:"+annex);
	}
	/**
	 * @param BizId
	 * @param pathStr
	 * @param file
	 * @throws SQLException
	 */
	public void updateAnnexSystemOOLLDD(String BizId, String pathStr, File file)
			throws SQLException {
		BizObject annex = new BizObject("annex");
        String filename = "";
		filename = file.getName();
		annex.set("annexname", filename);
	  
	}
	/**
	 * @param annex
	 * @param BizId
	 * @param pathStr
	 * @throws SQLException
	 */
	public void updateAnnexMainOOLLDD(BizObject annex, String BizId,String pathStr) throws SQLException{
		annex.set("ID", "");
		annex.set("BizID", BizId);
		annex.set("history", "1");
		//去掉路径开头的目录层级，windows 两级，其他系统三级
		if (ActionHandler.OS_TYPE.equals("windows"))
		    annex.set("ANNEXURL", pathStr.substring(pathStr.indexOf("/",pathStr.indexOf("/")+1)+1));
		else
			annex.set("ANNEXURL", pathStr.substring(pathStr.indexOf("/",pathStr.indexOf("/",pathStr.indexOf("/")+1)+1)+1));
		_jdo.addOrUpdate(annex, _user);
	}
	
	/**
	 * Stores pathStr as given and inserts through the instance's _jdo as _user; clearing ID forces
	 * an insert.
	 */
	public void addAnnex(BizObject annex, String BizId,String pathStr) throws SQLException{
		annex.set("ID", "");
		annex.set("BizID", BizId);
		annex.set("history", "1");
	    annex.set("ANNEXURL", pathStr);
		_jdo.add(annex, _user);
	}

	public static List<BizObject> queryAnnex(String BizId, String isVip)
			throws SQLException {

		List<BizObject> ans = new ArrayList<BizObject>();
		// A blank id returns an empty list without touching the database.
		if (StringUtils.isBlank(BizId)) {
			return ans;
		}
		QueryFactory anQF = new QueryFactory("annex");
		BizObject annex = new BizObject("annex");
		annex.set("BizID", BizId);
		// An empty isVip leaves out the isvip criterion; a null isVip throws at equals.
		if(!isVip.equals("")){
		  annex.set("isvip", isVip);
		}
		annex.set("history", "1");
		// The fields set on the template object, plus this raw filter, drive the query, so flagged
		// rows are excluded.
		anQF.setHardcoreFilter("deleted is null");//未被删除的
		ans = anQF.query(annex, ActionHandler.currentSession().getCon());

		return ans;
	}
	
	public static List<BizObject> queryAnnexByProperty(String BizId, String property,String orderby)
			throws SQLException {

		List<BizObject> ans = new ArrayList<BizObject>();
		if (StringUtils.isBlank(BizId)) {
			return ans;
		}
		QueryFactory anQF = new QueryFactory("annex");
		BizObject annex = new BizObject("annex");
		annex.set("BizID", BizId);
		// An empty property leaves out the Property criterion; orderby goes unchanged to
		// setOrderBy.
		if(!property.equals("")){
		  annex.set("Property", property);
		}
		annex.set("history", "1");
		anQF.setHardcoreFilter("deleted is null");//未被删除的
		anQF.setOrderBy(orderby);
		ans = anQF.query(annex, ActionHandler.currentSession().getCon());

		return ans;
	}

	public static List<BizObject> queryAnnex(String BizId) throws SQLException {
		List<BizObject> ans = new ArrayList<BizObject>();
		
		if(StringUtils.isBlank(BizId)){
			return ans;
		}
		
		QueryFactory anQF = new QueryFactory("annex");
		BizObject annex = new BizObject("annex");
		annex.set("BizID", BizId);
		annex.set("history", "1");
		anQF.setHardcoreFilter("deleted is null");
		// Newest rows first, by createdate.
		anQF.setOrderBy("createdate desc");
		ans = anQF.query(annex, ActionHandler.currentSession().getCon());
		return ans;
	}
	
	/**
	 * Uses the caller's template as it is, with no blank-id check; only the deleted filter is
	 * added.
	 */
	public static List<BizObject> queryAnnex(BizObject annex) throws SQLException {
		List<BizObject> ans = new ArrayList<BizObject>();				
		QueryFactory anQF = new QueryFactory("annex");		
		anQF.setHardcoreFilter("deleted is null");
		ans = anQF.query(annex, ActionHandler.currentSession().getCon());
		return ans;
	}

	public static void delete(String id) throws SQLException {
		QueryFactory anQF = new QueryFactory("annex");
		BizObject annex = anQF
				.getByID(id, ActionHandler.currentSession().getCon());
		String userStr = ActionHandler.currentUser().getEmployee().getID();
		// Only the row's creator, compared against the current user's employee id, may delete it;
		// anyone else gets a ControllableException.
		if (userStr.equals(annex.getString("creator"))) {
			deleteAnnex(id);
		} else {
			throw new ControllableException("只有该文件的上传者才有权删除该文件");
		}
	}

	public static void deleteAnnex(String id) throws SQLException {
		QueryFactory anQF = new QueryFactory("annex");
		BizObject annex = anQF
				.getByID(id, ActionHandler.currentSession().getCon());
		// A soft delete: the row stays, but the deleted filters in the queries and the check in
		// getFile then skip it. The file on disk is not removed.
		annex.set("deleted", 1);
		ActionHandler.currentSession().update(annex);
	}
	
	public static String getFilePath(String id) throws SQLException {
		QueryFactory qf = new QueryFactory("annex");
		BizObject annex = qf.getByID(id);
		// Returns only the stored directory (annexurl), not the full file path that getFile
		// builds.
		return annex.getString("annexurl");
	}

}
