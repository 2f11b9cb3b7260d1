<%@ include file="team_reg.jsp" %>
