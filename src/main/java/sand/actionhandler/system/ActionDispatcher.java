package sand.actionhandler.system;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import sand.annotation.Ajax;
import sand.annotation.CandoCheck;
import sand.annotation.NeedLogin;
import sand.basic.Global;
import sand.depot.tool.system.ControllableException;
import sand.depot.tool.system.ExpiredException;

/**
 * 分发 /子包.类.方法 形式的请求到 sand.actionhandler.子包.类 的无参方法
 */
public class ActionDispatcher implements Filter {
	static Logger logger = Logger.getLogger(ActionDispatcher.class);
	private static final Pattern ACTION = Pattern.compile("^/(\\w+)\\.(\\w+)\\.(\\w+)$");

	public void init(FilterConfig config) {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		Matcher m = ACTION.matcher(request.getRequestURI().substring(request.getContextPath().length()));
		Class<?> clz = null;
		Method method = null;
		try {
			if (m.matches()) {
				clz = Class.forName("sand.actionhandler." + m.group(1) + "." + m.group(2));
				method = clz.getMethod(m.group(3));
			}
		} catch (ClassNotFoundException e) {
			logger.debug("no handler " + e.getMessage());
		} catch (NoSuchMethodException e) {
			logger.debug("no method " + e.getMessage());
		}
		if (method == null || !ActionHandler.class.isAssignableFrom(clz)) {
			chain.doFilter(req, res);
			return;
		}
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=UTF-8");
		if (ActionHandler.limit_access) {
			response.getWriter().write("系统繁忙，请稍后再试");
			return;
		}
		boolean ajax = method.isAnnotationPresent(Ajax.class);
		ActionHandler ah = null;
		try {
			ah = (ActionHandler) clz.getConstructor(HttpServletRequest.class, HttpServletResponse.class)
					.newInstance(request, response);
			if (!Global.isModuleActive(ah._moduleId)) {
				throw new ControllableException("模块 " + ah._moduleId + " 未启用");
			}
			if (method.isAnnotationPresent(NeedLogin.class) && ah._curuser == null) {
				throw new ExpiredException("请先登录");
			}
			if (method.isAnnotationPresent(CandoCheck.class)) {
				ah.validateCanDo(method.getAnnotation(CandoCheck.class).value());
			}
			Object result = method.invoke(ah);
			ah.getJdo().commit();
			if (ajax) {
				response.getWriter().write(result == null ? "" : result.toString());
			} else if (!ah._dispatched) {
				request.setAttribute("tipInfo", ah._tipInfo);
				forward(request, response, ah._nextUrl == null ? "/template/basic/msg.jsp" : ah._nextUrl);
			}
		} catch (Throwable t) {
			if (ah != null) {
				ah.getJdo().rollback();
			}
			while (t instanceof InvocationTargetException) {
				t = ((InvocationTargetException) t).getTargetException();
			}
			if (t instanceof ExpiredException && !ajax) {
				response.sendRedirect(request.getContextPath() + "/login.jsp");
			} else if (t instanceof ControllableException) {
				ControllableException ce = (ControllableException) t;
				if (ajax) {
					response.getWriter().write(ce.getMessage());
				} else {
					request.setAttribute("tipInfo", ce.getMessage());
					request.setAttribute("url", ce.url);
					forward(request, response, "/template/basic/msg.jsp");
				}
			} else {
				logger.error("action " + request.getRequestURI(), t);
				throw new ServletException(t);
			}
		} finally {
			if (ah != null) {
				ah.getJdo().release();
			}
			ActionHandler.clearCurrent();
		}
	}

	private void forward(HttpServletRequest request, HttpServletResponse response, String url)
			throws ServletException, IOException {
		request.getRequestDispatcher(url.startsWith("/") ? url : "/" + url).forward(request, response);
	}
}
