<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>我的团队</title></head>
<body>
<h3>我的团队</h3>
<ul>
<c:forEach items="${users}" var="u"><li><a href="${pageContext.request.contextPath}/basic.TeamAH.showOne?teamid=${u.teamid}">${u.teamid}</a> 状态 ${u.state}</li></c:forEach>
</ul>
<a href="${pageContext.request.contextPath}/basic.TeamAH.createTeam">创建团队</a>
<a href="${pageContext.request.contextPath}/basic.TeamAH.search">搜索团队</a>
</body></html>
