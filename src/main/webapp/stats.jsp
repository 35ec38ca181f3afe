<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<html>
<head><title>Server statistics</title></head>
<body bgcolor="white">
<h1>Server statistics</h1>
<pre><catdv:serverStats/></pre>
<hr><a href="index.html">Live HTML Publisher</a>
</body>
</html>
