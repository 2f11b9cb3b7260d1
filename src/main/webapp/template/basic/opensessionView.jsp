<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>连接池</title></head>
<body>
<h3>连接池</h3>
<table border="1">
<tr><td>最大打开数 maxopen</td><td>${maxopen}</td></tr>
<tr><td>打开的连接 Opensession</td><td>${Opensession}</td></tr>
<tr><td>活动连接 activenum</td><td>${activenum}</td></tr>
<tr><td>空闲连接 idlenum</td><td>${idlenum}</td></tr>
<tr><td>每次剔除数 evictionnum</td><td>${evictionnum}</td></tr>
</table>
<h4>连接</h4>
<table border="1">
<c:forEach items="${cons}" var="con"><tr><td>${con.key}</td><td><pre><c:out value="${con.value}"/></pre></td></tr></c:forEach>
</table>
</body></html>
