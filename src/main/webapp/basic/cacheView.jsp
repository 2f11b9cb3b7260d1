<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ah" value="basic.AdministratorActionHandler"/>
<%@ include file="/template/basic/cacheView.jsp" %>
