<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<html><head><title>邀请加入 <c:out value="${obj.teamname}"/></title></head>
<body>
<h3>邀请加入 <c:out value="${obj.teamname}"/></h3>
<form method="post" action="${ctx}/basic.TeamAH.searchInvite">
<input type="hidden" name="teamid" value="${obj.id}"/>
用户名 <input type="text" name="username" value="<c:out value='${param.username}'/>"/>
<input type="submit" value="搜索"/>
</form>
<table border="1">
<tr><th>用户</th><th>状态</th><th></th></tr>
<c:forEach items="${objList}" var="e">
<tr><td><c:out value="${e.username}"/></td><td class="joined">${e.joined}</td>
<td><c:if test="${e.joined == -1}"><a href="${ctx}/basic.TeamAH.invite?teamid=${obj.id}&userid=${e.id}">邀请</a></c:if></td></tr>
</c:forEach>
</table>
</body></html>
