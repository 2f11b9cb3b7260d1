/*
 * Static file helpers for uploads, archives and downloads: building upload directories, rejecting
 * name clashes, moving uploaded files into a target directory, writing an HTML archive, streaming
 * a file as an attachment, and splitting names at the last dot. Paths are joined by plain
 * concatenation, so each directory argument must already end with a separator. A failed rename
 * raises ControllableException carrying the file name. queryAnnex is the only instance method and
 * reads annex rows through QueryFactory.
 */
package tool.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.ControllableException;

import tool.dao.BizObject;
import tool.dao.QueryFactory;

public class Instrument {
	private static Logger logger=Logger.getLogger(Instrument.class);
	
	/**
	 * Puts the title in a bold header above the content and saves it as
	 * "last"+title+yyyyMMddHHmm+".html" under pathStr, creating parent directories. It returns
	 * only the file name, not the full path. getBytes uses the platform default charset.
	 */
	public static String createLastArchives(BizObject fileapply,String pathStr)throws IOException{
		String content = fileapply.getString("content");
		String title = fileapply.getString("title");
		String sysDatetime=getSystemTime();
		content = "<B><font size = '9'>"+title+"</font></B><br/>"+content;
		String filename = "last"+title+sysDatetime+".html";
		File file = new File(pathStr+filename);
		file.getParentFile().mkdirs();
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
		bufferedOutputStream.write(content.getBytes());
		bufferedOutputStream.close();
		return filename;
	}
	
	
	/**
	 * Inserts infix before the lowercased extension: "report.PDF" with infix "_1" becomes
	 * pathStr+"report_1.pdf". A failed rename throws at once, leaving earlier files already moved.
	 */
	public static void renameUpdateFiles(List<File> files,String pathStr,String infix){
			File f=null;
			String filename="";
			for(int i=0;i<files.size();i++){
				f = files.get(i);
				filename = f.getName();
				File newf=null;
				String rFileBody = pathStr+getFilePrefix(filename)+infix+getFileSuffix(filename);
				newf = new File(rFileBody);
				if(!f.renameTo(newf))
					throw new ControllableException("文件移动失败："+filename);
				
			}
	}
	
	/**
	 * Moves each file into pathStr under its own name, stopping at the first failed rename.
	 */
	public static void updateFiles(List<File> files,String pathStr){
		File f=null;
		String filename="";
		for(int i=0;i<files.size();i++){
			f = files.get(i);
			filename = f.getName();
			File newf=null;
			String rFileBody = pathStr+filename;
			newf = new File(rFileBody);
			if(!f.renameTo(newf))
				throw new ControllableException("文件移动失败："+filename);
			
		}
}
	
	/**
	 * Single-file form of updateFiles.
	 */
	public static void updateFile(File file,String pathStr){
			String filename="";
				filename = file.getName();
				System.out.println("上传的文件名是什么："+filename);
				File newf=null;
				String rFileBody = pathStr+filename;
				newf = new File(rFileBody);
				if(!file.renameTo(newf))
					throw new ControllableException("文件移动失败："+filename);

	}
	
	
	/**
	 * Takes the first file's parent directory as the upload directory for all files. If any name
	 * already exists in pathStr, every uploaded file is deleted from that directory before the
	 * exception is thrown. An empty list returns at once.
	 */
	public static void judgeFilesName(String pathStr,List<File> files){
		String filename="";
		String defaultPath = null;
		if(files.size()!=0){
			defaultPath = files.get(0).getParent()+"/";
		}else{
			return;
		}
		File oldf=null;
		for(int j=0;j<files.size();j++){
			filename = files.get(j).getName();
			String rFileBody = pathStr+filename;
			oldf = new File(rFileBody);
			if(oldf.exists())
			{
				for(int i=0;i<files.size();i++){
					deleteOldFile(files.get(i).getName(),defaultPath);
				}
				throw new ControllableException("该文件在服务器上有重名文件，请更改名字再上传："+filename);
			}
		}
	}
	
	/**
	 * Single-file form of judgeFilesName; a null file returns without checking.
	 */
	public static void judgeFileName(String pathStr,File file){
		String filename="";
		String defaultPath = null;
		if(file!=null){
			defaultPath = file.getParent()+"/";
		}else{
			return;
		}
		File oldf=null;
		filename = file.getName();
		String rFileBody = pathStr+filename;
		oldf = new File(rFileBody);
		if(oldf.exists())
		{
			deleteOldFile(file.getName(),defaultPath);
			throw new ControllableException("该文件在服务器上有重名文件，请更改名字再上传："+filename);
		}
	}
	
	 /**
	  * The name is re-read from its ISO-8859-1 bytes as UTF-8. The header name is GB2312 bytes
	  * carried in an ISO-8859-1 string, so the raw bytes reach the header. getName() drops any
	  * directory part, so only a file directly in pathStr is opened. The input stream closes in
	  * finally; the response stream is flushed and closed afterwards.
	  */
	 public static void download(String pathStr,String annexname,HttpServletResponse _response)throws IOException, ServletException,SQLException
     {
	    String filename=new String(annexname.getBytes("ISO-8859-1"),"UTF-8");		
		_response.setContentType("application/x-msdownload"); // set MIME
		_response.addHeader("Content-Disposition", "attachment; filename=\""
		+ new String(filename.getBytes("GB2312"), "ISO-8859-1") + "\"");
		OutputStream os = _response.getOutputStream();
		FileInputStream fis = new FileInputStream(pathStr
				+ new File(filename).getName());
		byte[] buffer = new byte[1024];
		int i = 0;
		try {
			while ((i = fis.read(buffer)) > 0) {
				os.write(buffer, 0, i);
			}
		} finally {
			fis.close();
		}
		os.flush();
		os.close();	   
     }
	 /**
	  * Same steps as download, plus printing the decoded name.
	  */
	 public static void download2(String pathStr,String annexname,HttpServletResponse _response)throws IOException, ServletException,SQLException
	 {
		String filename=new String(annexname.getBytes("ISO-8859-1"),"UTF-8");
		System.out.println("pengfei:"+filename);
		_response.setContentType("application/x-msdownload"); // set MIME
		_response.addHeader("Content-Disposition", "attachment; filename=\""
		+ new String(filename.getBytes("GB2312"), "ISO-8859-1") + "\"");
		OutputStream os = _response.getOutputStream();
		FileInputStream fis = new FileInputStream(pathStr
			+ new File(filename).getName());
		byte[] buffer = new byte[1024];
		int i = 0;
		try {
			while ((i = fis.read(buffer)) > 0) {
				os.write(buffer, 0, i);
			}
		} finally {
			fis.close();
		}
		os.flush();
		os.close();	   
	}
	
	/**
	 * A missing file is ignored, and the result of delete() is not checked.
	 */
	public static void deleteOldFile(String oldFilename,String pathStr){
		File oldf=new File(pathStr+oldFilename);
		if(oldf.exists())
			oldf.delete();
	}
	
	/**
	 * Minute precision means two calls within the same minute return the same string, so
	 * createLastArchives reuses a name for the same title in that minute.
	 */
	public static String getSystemTime(){
		Calendar rightNow=Calendar.getInstance();
		SimpleDateFormat fmt=new SimpleDateFormat("yyyyMMddHHmm");
        String sysDatetime=fmt.format(rightNow.getTime());
		return sysDatetime;
	}
	
	/**
	 * Builds webroot/erp.upload/<current year>/<userid>/ and creates it if absent.
	 */
	public static String getUpPath(String userid){
		String pathStr="";
		String currYear=Calendar.getInstance().get(Calendar.YEAR)+"";
		{
		pathStr=ActionHandler._context.getRealPath("/")+"/erp.upload/"+currYear+"/"+userid+"/";
		}
		logger.info("path str is "+pathStr);
		File f=new File(pathStr);
		if(!f.exists()){
			f.mkdirs();
		}
		return pathStr;
	}
	
	/**
	 * The root is C:/ when OS_TYPE is "windows", otherwise /root/; the folder is created if
	 * missing.
	 */
	public static String getUpPath3(String foldername){
		String pathStr="";
		if(ActionHandler.OS_TYPE.equals("windows")){
			pathStr="C:/"+foldername+"/";
		}else{
			pathStr="/root/"+foldername+"/";
			}
		File f=new File(pathStr);
		if(!f.exists()){
			f.mkdirs();
		}
		return pathStr;
	}
	
	/**
	 * Uses the argument unchanged as the path and creates it if absent.
	 */
	public static String getUpPath2(String foldername){
		String pathStr=foldername;
		File f=new File(pathStr);
		if(!f.exists()){
			f.mkdirs();
		}
	
		return pathStr;
	}
	
	/**
	 * Uses the same roots as getUpPath3 but creates nothing.
	 */
	public static String getDownPath(String foldername,String annexUrl){
		String pathStr="";
		if(ActionHandler.OS_TYPE.equals("windows")){
			pathStr="C:/"+foldername+"/"+annexUrl;
		}else{
			pathStr="/root/"+foldername+"/"+annexUrl;
			}
		return pathStr;
	}
	
	/**
	 * Returns the text from the last dot inclusive, lowercased: "a.tar.GZ" gives ".gz"; a name
	 * without a dot gives "".
	 */
	public static String getFileSuffix(String fname) {
        String body, ext;
        int dot = fname.lastIndexOf( "." );
        if ( dot != -1 ) {
            body = fname.substring( 0, dot );
            ext = fname.substring( dot ).toLowerCase();
        } else {
            body = fname;
            ext = "";
        }
        return ext;
	}
	
	/**
	 * Returns the text before the last dot with its case kept: "a.tar.GZ" gives "a.tar", and a
	 * name without a dot is returned whole.
	 */
	public static String getFilePrefix(String fname) {
        String body, ext;
        int dot = fname.lastIndexOf( "." );
        if ( dot != -1 ) {
            body = fname.substring( 0, dot );
            ext = fname.substring( dot ).toLowerCase();
        } else {
            body = fname;
            ext = "";
        }
        return body;
	}
	
	/**
	 * Returns annex rows whose BizID matches and whose history field is "1".
	 */
	public List<BizObject> queryAnnex(String BizId)throws SQLException{
		QueryFactory anQF = new QueryFactory("annex");
		BizObject annex = new BizObject("annex");
		annex.set("BizID", BizId);
		annex.set("history", "1");
		List<BizObject> ans = anQF.query(annex);
		return ans;
	}
	
	public static void operate(StringBuffer x, StringBuffer y) {  
	    x.append(y);
	    System.out.println(x);
	    y = x;  
	    System.out.println(y);
	  }  
	
	public static void main(String[] args){
		String s = "LLD0902070034";
		System.out.println("++++++++++++++++++" + s.subSequence(3, 9));
	}
}
