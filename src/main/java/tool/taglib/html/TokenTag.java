/*
 * A JSP tag that, each time it starts, gives the current employee a fresh random token, stores
 * that employee in its HTTP session, and writes the token into the page. The employee comes from
 * ActionHandler.currentUser(), or else from the "employee" session attribute. doStartTag calls
 * saveToken before renderToken, so the page always shows the token just issued. The token is
 * written either as raw text (type "get") or as a hidden form field named "token".
 */
package tool.taglib.html;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.depot.business.system.Employee;

import tool.dao.BizObject;
import tool.dao.JDO;

public class TokenTag  extends BasicHTMLTag{
	static Logger logger=Logger.getLogger(TokenTag.class);
	private static final SecureRandom RANDOM = new SecureRandom();
	String table;
	BizObject bizobj;
	String id;
	private String type;
	/**
	 * Hashes the user id bytes, the current millis as decimal text and 16 random bytes with MD5,
	 * giving a 32-character hex string; returns null if MD5 is unavailable.
	 */
	public static String generateToken(String userid){		
		try{
			byte[] id = userid.getBytes(); 
			byte[] now = new Long(System.currentTimeMillis()).toString().getBytes();
			// random bytes keep the token from being guessed from user id and time
			byte[] salt = new byte[16];
			RANDOM.nextBytes(salt);
			MessageDigest md  = MessageDigest.getInstance("MD5");
			md.update(id);
			md.update(now);
			md.update(salt);
			return byte2HEX(md.digest());
		}
		catch(IllegalStateException e){
			e.printStackTrace();
		}
		catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Masking with 0xFF maps each byte to 0..255, so -1 gives "ff" rather than "ffffffff"; single
	 * digits are zero-padded (10 gives "0a"), so output is twice the input length.
	 */
	public static String byte2HEX(byte[] bytes) {  
    	String ret = "";  
    	for (int i = 0; i < bytes.length; i++) {  
    		String hex = Integer.toHexString(bytes[i] & 0xFF);  
    		if (hex.length() == 1) {  
    			hex = '0' + hex;  
    		}  
    		ret += hex;  
    	}  
    	return ret;  
	}  

	/**
	 * May return null when neither the handler nor the session has an employee.
	 */
	private Employee getEmployee(){
		Employee employee = ActionHandler.currentUser();
		if( null == employee ){
			HttpSession session=pageContext.getSession();
			Object userObj = session.getAttribute("employee");
			if( null != userObj ){
				employee = (Employee)userObj;
			}
		}
		return employee;
	}

	/**
	 * Does nothing without an employee or a token; the employee's session is read before
	 * setSession(null) clears it, and that session then receives the updated employee.
	 */
	public synchronized void saveToken(){
		Employee employee = getEmployee();
		if( null == employee ){
			return;
		}
		String token = generateToken( employee.getEmployee().getId() );
		if( null != token ){
			employee.setToken_key(token);
			HttpSession session = employee.getSession();
			employee.setSession(null);
			if( null != session ){
				session.setAttribute("employee",employee);
			}	
		}
	}

	/**
	 * Returns an empty string when there is no employee or token; any type other than "get",
	 * including null, produces the hidden input.
	 */
	protected String renderToken() {
		StringBuffer results = new StringBuffer();
		Employee employee = getEmployee();
		logger.info("employee is " + employee);
		if( null != employee ){
			String token = employee.getToken_key();
			if( null != token){
				if( "get".equals(type)){
					results.append(token );
				}else{
					results.append("<input type=\"hidden\" name=\"");
					results.append("token");
					results.append("\" value=\"");
					results.append(token);
					results.append( "\" />");
				}
			}
		}
		return results.toString();
	}



	/**
	 * Errors while writing are logged and not rethrown, and the tag body is still evaluated.
	 */
	public int doStartTag() throws JspException {
		saveToken();
		
		try{ 
			pageContext.getOut().write(renderToken());
		}catch(Exception e){
		    logger.error(JDO.getStackTrace(e));
    		e.printStackTrace();
			}		
		return EVAL_BODY_INCLUDE;
	}
	
	public int doEndTag() throws JspException {
	        return EVAL_PAGE;
	}
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
