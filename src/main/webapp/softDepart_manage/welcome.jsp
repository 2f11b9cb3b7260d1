<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>开发部</title></head>
<body>
<h4>新任务单 (${newMis_size[0]})</h4>
<table border="1" class="newMis"><tr><th>编号</th><th>项目</th><th>要求开始</th><th>需要天数</th></tr>
<c:forEach items="${newMis}" var="m"><tr><td>${m.id}</td><td><c:out value="${m.num_pro}"/></td><td>${m.date_ask_begin}</td><td>${m.needtime}</td></tr></c:forEach>
</table>
<h4>待委派任务单 (${waiting_size[0]})</h4>
<table border="1" class="waiting"><tr><th>编号</th><th>项目</th><th>需要天数</th><th>状态</th></tr>
<c:forEach items="${waiting}" var="m"><tr><td>${m.id}</td><td><c:out value="${m.num_pro}"/></td><td>${m.needtime}</td><td>${m.tag}</td></tr></c:forEach>
</table>
<h4>等待入库的项目代码 (${pcode_size[0]})</h4>
<table border="1" class="pcode"><tr><th>编号</th><th>项目</th><th>任务单</th></tr>
<c:forEach items="${pcode}" var="p"><tr><td>${p.id}</td><td><c:out value="${p.num_pro}"/></td><td>${p.misid}</td></tr></c:forEach>
</table>
<h4>我的项目代码 (${report_size[0]})</h4>
<table border="1" class="report"><tr><th>编号</th><th>项目</th><th>状态</th><th>已开发天数</th></tr>
<c:forEach items="${report}" var="p"><tr><td>${p.id}</td><td><c:out value="${p.num_pro}"/></td><td><c:out value="${p.finday}"/></td><td>${p.total_day}</td></tr></c:forEach>
</table>
<h4>开发进度 (${workRate_size[0]})</h4>
<table border="1" class="workRate"><tr><th>编号</th><th>项目</th><th>开始</th><th>已开发天数</th><th>日报数</th><th>完成</th><th>剩余</th></tr>
<c:forEach items="${workRate}" var="p"><tr><td>${p.id}</td><td><c:out value="${p.num_pro}"/></td><td>${p.begin_day}</td><td>${p.total_day}</td><td>${p.doday}</td><td>${p.finpec}</td><td>${p.lefpec}</td></tr></c:forEach>
</table>
</body></html>
