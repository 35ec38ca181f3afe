<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<html>
<head><title>Clip basket</title></head>
<body bgcolor="white">
<h1>Clip basket</h1>
<catdv:clipBasket>
<p>${rowcount} clips in your basket</p>
<form action="basket.jsp" method="post">
<table border=1 cellpadding=3>
<tr><th></th><th></th><th>Name</th><th>Catalog</th><th>Tape</th><th>In</th><th>Out</th><th>Duration</th><th>Notes</th><th></th><th></th></tr>
<catdv:clipList>
<%@ include file="clipRow.jspf" %>
</catdv:clipList>
</table>
<input type="hidden" name="basketAction" value="remove">
<input type="submit" value="Remove from basket">
</form>
<p><a href="email.html">Send the basket by e-mail</a></p>
</catdv:clipBasket>
<hr><a href="catalogs.jsp">Catalogs</a> | <a href="index.html">Live HTML Publisher</a>
</body>
</html>
