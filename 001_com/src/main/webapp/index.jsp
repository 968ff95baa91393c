<%@ page contentType="text/plain; charset=UTF-8" session="true" %>
<%= session.getId() %>
