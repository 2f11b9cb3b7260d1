<%@ page contentType="text/html;charset=UTF-8" import="sand.actionhandler.system.ActionHandler" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ah" value="${empty ah ? 'system.AdminAH' : ah}"/>
<html><head><title>公告</title></head>
<body>
<h3>公告</h3>
<c:set var="notice" value="<%= ActionHandler.publicINFO %>"/>
<p class="notice"><c:out value="${empty content ? notice : content}"/></p>
<form method="post" action="${pageContext.request.contextPath}/${ah}.issue">
<textarea name="content" cols="60" rows="3"></textarea>
<input type="submit" value="发布"/>
</form>
<a href="${pageContext.request.contextPath}/${ah}.noticeSee">所有公告</a>
</body></html>
