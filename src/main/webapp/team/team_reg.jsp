<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="sand" uri="/sand" %>
<html><head><title>团队</title></head>
<body>
<h3>${empty obj ? '创建团队' : '修改团队'}</h3>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/basic.TeamAH.saveTeam">
<sand:token/>
<input type="hidden" name="id" value="${obj.id}"/>
<input type="hidden" name="teamid" value="${obj.id}"/>
<input type="hidden" name="photoid" value="${obj.photoid}"/>
<input type="hidden" name="oldpurpose" value="<c:out value='${obj.purpose}'/>"/>
<input type="hidden" name="oldsignature" value="<c:out value='${obj.signature}'/>"/>
团队名称 <input type="text" name="teamname" value="<c:out value='${obj.teamname}'/>"/><br/>
团队宗旨 <input type="text" name="purpose" value="<c:out value='${obj.purpose}'/>"/><br/>
团队描述 <input type="text" name="signature" value="<c:out value='${obj.signature}'/>"/><br/>
团队图片 <input type="file" name="photo"/><br/>
关注的任务类型
<c:forEach items="${classes}" var="p">
<p><c:out value="${p.name}"/>:
<c:forEach items="${p.children}" var="t">
<label><input type="checkbox" name="concern.taskclassid" value="${t.id}" ${empty t.checked ? '' : 'checked'}/><c:out value="${t.name}"/></label>
</c:forEach></p>
</c:forEach>
<input type="submit" value="保存"/>
</form>
</body></html>
