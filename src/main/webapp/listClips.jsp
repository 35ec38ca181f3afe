<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<html>
<head><title>Catalog</title></head>
<body bgcolor="white">
<catdv:catalog id="${param.catalog}">
<h1>${catdv:html(catalog.get('Name'))}</h1>
<p>${catdv:html(catalog.get('Comment'))}</p>
<p>${rowcount} clips</p>
<form action="basket.jsp" method="post">
<table border=1 cellpadding=3>
<tr><th></th><th></th><th><a href="listClips?catalog=${param.catalog}&order=Name">Name</a></th><th>Catalog</th>
<th><a href="listClips?catalog=${param.catalog}&order=Tape">Tape</a></th><th>In</th><th>Out</th><th>Duration</th><th>Notes</th><th></th><th></th></tr>
<catdv:clipList>
<%@ include file="clipRow.jspf" %>
</catdv:clipList>
</table>
<input type="hidden" name="basketAction" value="add">
<input type="submit" value="Add to basket">
</form>
</catdv:catalog>
<hr><a href="catalogs.jsp">Catalogs</a> | <a href="basket.jsp">Clip basket</a> | <a href="index.html">Live HTML Publisher</a>
</body>
</html>
