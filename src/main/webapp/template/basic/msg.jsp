<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>提示</title></head>
<body>
<p class="tip"><c:out value="${tipInfo}"/></p>
<c:if test="${not empty url}"><a href="${pageContext.request.contextPath}${url}">继续</a></c:if>
</body></html>
