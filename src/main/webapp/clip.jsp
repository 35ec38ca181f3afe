<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<html>
<head><title>Clip</title></head>
<body bgcolor="white">
<catdv:clip id="${param.id}">
<h1>${catdv:html(clip.get('Name'))}</h1>
<p>${clip.get('AllThumbnails.IMG')}</p>
<table border=1 cellpadding=3>
<tr><td>Catalog</td><td><a href="listClips?catalog=${clip.get('CatalogID')}">${catdv:html(clip.get('CatalogName'))}</a></td></tr>
<tr><td>Type</td><td>${catdv:html(clip.get('Type'))}</td></tr>
<tr><td>Tape</td><td>${catdv:html(clip.get('Tape'))}</td></tr>
<tr><td>In</td><td>${clip.get_t('In')}</td></tr>
<tr><td>Out</td><td>${clip.get_t('Out')}</td></tr>
<tr><td>Duration</td><td>${clip.get_t('Duration')}</td></tr>
<tr><td>Bin</td><td>${catdv:html(clip.get('Bin'))}</td></tr>
<tr><td>Notes</td><td>${catdv:html(clip.get('Notes'))}</td></tr>
<tr><td>Events</td><td><pre>${catdv:html(clip.get('Events'))}</pre></td></tr>
<tr><td>Rec Date</td><td>${clip.get_t('RecDate')}</td></tr>
<tr><td>Source Media</td><td>${catdv:html(clip.get('SourceMedia'))} ${clip.get('Preview.LINK')}</td></tr>
<tr><td>Media Size</td><td>${clip.get_t('MediaSize')}</td></tr>
<tr><td>Media Date</td><td>${clip.get_t('MediaDate')}</td></tr>
<tr><td>Video</td><td>${catdv:html(clip.get('Video'))}</td></tr>
<tr><td>Audio</td><td>${catdv:html(clip.get('Audio'))}</td></tr>
<tr><td>Data Rate</td><td>${clip.get_t('DataRate')}</td></tr>
<tr><td>Importer</td><td>${catdv:html(clip.get('Importer'))}</td></tr>
<tr><td>Metadata</td><td><pre>${catdv:html(clip.get('Metadata'))}</pre></td></tr>
</table>
<p><a href="basket.jsp?add=${clip.ID}">Add to basket</a> | <a href="ClipDetails?id=${clip.ID}">Clip details</a></p>
</catdv:clip>
<hr><a href="catalogs.jsp">Catalogs</a> | <a href="basket.jsp">Clip basket</a> | <a href="index.html">Live HTML Publisher</a>
</body>
</html>
