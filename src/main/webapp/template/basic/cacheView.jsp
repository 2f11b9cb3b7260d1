<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>缓存</title></head>
<body>
<p class="tip"><c:out value="${tipInfo}"/></p>
<h4>BizObject 缓存 status1</h4><pre><c:out value="${status1}"/></pre><pre><c:out value="${status11}"/></pre>
<h4>查询缓存 status2</h4><pre><c:out value="${status2}"/></pre><pre><c:out value="${status22}"/></pre>
<h4>picklist 数 status3</h4><p>${status3}</p>
<h4>pickmap 数 status4</h4><p>${status4}</p>
<h4>命中统计 表=对象命中:未命中,查询命中:未命中 status5</h4><pre><c:out value="${status5}"/></pre>
</body></html>
