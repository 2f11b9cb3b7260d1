<%@ page contentType="text/html;charset=UTF-8" import="tool.dao.PageVariable" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>查询结果</title></head>
<body>
<form method="post" action="${pageContext.request.contextPath}/system.AdminAH.exeQuery">
<textarea name="sql" cols="80" rows="3"><c:out value="${param.sql}"/></textarea>
<input type="submit" value="查询"/>
</form>
<table border="1">
<c:forEach items="${objList}" var="row" varStatus="s">
<c:if test="${s.first}"><tr><c:forEach items="${row}" var="col"><th><c:out value="${col.key}"/></th></c:forEach></tr></c:if>
<tr><c:forEach items="${row}" var="col"><td><c:out value="${col.value}"/></td></c:forEach></tr>
</c:forEach>
</table>
<% PageVariable pv = (PageVariable) request.getAttribute("pageVar");
if (pv != null) { %>
<p>共 <%= pv.rowcount %> 条，第 <%= pv.npage + 1 %>/<%= pv.totalpage %> 页
<c:url var="base" value="/system.AdminAH.exeQuery"><c:param name="sql" value="${param.sql}"/><c:param name="pagesize" value="<%= String.valueOf(pv.getPagesize()) %>"/></c:url>
<% if (pv.hasPreviousPage) { %><a href="${base}&npage=<%= pv.npage - 1 %>">上一页</a><% } %>
<% if (pv.hasNextPage) { %><a href="${base}&npage=<%= pv.npage + 1 %>">下一页</a><% } %>
</p>
<% } %>
</body></html>
