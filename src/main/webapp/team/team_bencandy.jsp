<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<html><head><title><c:out value="${obj.teamname}"/></title></head>
<body>
<p><c:out value="${essaymsg}"/></p>
<h3 class="teamname"><c:out value="${obj.teamname}"/></h3>
<img src="${ctx}/basic.TeamAH.showTeamPic?photoid=${obj.photoid}" alt="团队图片"/>
<p>团队宗旨：<c:out value="${obj.purpose}"/></p>
<p>团队描述：<c:out value="${obj.signature}"/></p>
<p>团长：${obj.leader} 成员数：${obj.teamusersum}</p>
<h4>成员</h4>
<ul class="members"><c:forEach items="${memberList}" var="m"><li>${m.userid}</li></c:forEach></ul>
<h4>关注的任务类型</h4>
<ul class="concerns"><c:forEach items="${classes}" var="p"><c:forEach items="${p.children}" var="t"><c:if test="${not empty t.checked}"><li><c:out value="${t.name}"/></li></c:if></c:forEach></c:forEach></ul>
<a href="${ctx}/basic.TeamAH.editOne?teamid=${obj.id}">修改</a>
<a href="${ctx}/basic.TeamAH.joinTeam?teamid=${obj.id}">申请加入</a>
<a href="${ctx}/basic.TeamAH.listTeamApplys?teamid=${obj.id}">审核申请</a>
<a href="${ctx}/basic.TeamAH.searchInvite?teamid=${obj.id}">邀请</a>
</body></html>
