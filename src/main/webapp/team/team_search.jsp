<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<html><head><title>搜索团队</title></head>
<body>
<form method="post" action="${ctx}/basic.TeamAH.search">
团队名称 <input type="text" name="teamname" value="<c:out value='${param.teamname}'/>"/>
<input type="submit" value="搜索"/>
</form>
<table border="1">
<tr><th>团队</th><th>成员数</th><th>我的状态</th><th></th></tr>
<c:forEach items="${objList}" var="t">
<tr><td><a href="${ctx}/basic.TeamAH.showOne?teamid=${t.id}"><c:out value="${t.teamname}"/></a></td><td>${t.teamusersum}</td>
<td class="joined">${t.joined}</td>
<td><c:if test="${t.joined == -1}"><a href="${ctx}/basic.TeamAH.joinTeam?teamid=${t.id}">申请加入</a></c:if></td></tr>
</c:forEach>
</table>
</body></html>
