<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>登录</title></head>
<body>
<h3>登录</h3>
<form method="post" action="${pageContext.request.contextPath}/system.LoginAH.login">
用户名 <input type="text" name="username"/><br/>
密码 <input type="password" name="password"/><br/>
<input type="submit" value="登录"/>
</form>
</body></html>
