<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<html>
<head><title>Send clip basket</title></head>
<body bgcolor="white">
<h1>Send clip basket</h1>
<p><catdv:sendEmail/></p>
<hr><a href="basket.jsp">Clip basket</a> | <a href="index.html">Live HTML Publisher</a>
</body>
</html>
