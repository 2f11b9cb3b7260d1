<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<html><head><title>审核申请</title></head>
<body>
<h3>审核加入 <c:out value="${obj.teamname}"/> 的申请</h3>
<table border="1">
<c:forEach items="${applyList}" var="a">
<tr><td>${a.userid}</td>
<td><a href="${ctx}/basic.TeamAH.acceptUser?teamid=${obj.id}&userid=${a.userid}">同意</a>
<a href="${ctx}/basic.TeamAH.refuseUser?teamid=${obj.id}&userid=${a.userid}">拒绝</a></td></tr>
</c:forEach>
</table>
</body></html>
