<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ah" value="${empty ah ? 'system.AdminAH' : ah}"/>
<html><head><title>所有公告</title></head>
<body>
<h3>所有公告</h3>
<table border="1">
<tr><th>时间</th><th>内容</th><th></th></tr>
<c:forEach items="${objList}" var="n">
<tr><td><c:out value="${n.tme}"/></td><td><c:out value="${n.content}"/></td>
<td><a href="${pageContext.request.contextPath}/${ah}.delNotice?objId=${n.id}">删除</a></td></tr>
</c:forEach>
</table>
</body></html>
