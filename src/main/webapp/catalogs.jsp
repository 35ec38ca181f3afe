<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<html>
<head><title>Catalogs</title></head>
<body bgcolor="white">
<h1>Catalogs</h1>
<table border=1 cellpadding=3>
<tr><th><a href="catalogs.jsp?order=Name">Name</a></th><th><a href="catalogs.jsp?order=-NumClips">Clips</a></th>
<th><a href="catalogs.jsp?order=-Modified">Modified</a></th><th>Owner</th><th>Comment</th></tr>
<catdv:browseDatabase>
<tr><td><a href="listClips?catalog=${catalog.ID}">${catdv:html(catalog.get('Name'))}</a></td><td>${catalog.get_t('NumClips')}</td>
<td>${catalog.get_t('Modified')}</td><td>${catdv:html(catalog.get('WhoPublished'))}</td><td>${catdv:html(catalog.get('Comment'))}</td></tr>
</catdv:browseDatabase>
</table>
<p>${rowcount} catalogs</p>
<hr><a href="index.html">Live HTML Publisher</a>
</body>
</html>
