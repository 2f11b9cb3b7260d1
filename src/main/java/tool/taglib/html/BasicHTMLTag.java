package tool.taglib.html;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * HTML 标签基类
 */
public abstract class BasicHTMLTag extends TagSupport {
}
