/*
 * Serves an HTML page describing one clip, selected by the id request parameter. The clip, and its
 * source media when it has one, are read inside a try whose finally unlocks the repository before
 * any HTML is written. The rest of doGet prints labelled fields through output, which omits null
 * values and escapes all others. It then shows a preview embed, a poster thumbnail or a notice,
 * followed by a link back to the clip's catalog.
 */
package telvabex.catdv.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;

public class ClipDetails extends HttpServlet
{
	@Override
	public void doGet(HttpServletRequest request,HttpServletResponse response)
		throws IOException, ServletException
	{
		response.setContentType("text/html");
		PrintWriter html=response.getWriter();
		int clipID;
		// A missing or non-numeric id (parseInt on null also throws) ends the request with a
		// plain-text message.
		try
		{	clipID=Integer.parseInt(request.getParameter("id"));
		}
		catch (Exception e)
		{	html.println("Missing parameter, need to specify clip id");
			return;
		}
		SQLRepository repository=ServletUtils.getRepository(getServletContext());
		SClip clip=null;
		String title=null;
		SSourceMedia sourceMedia=null;
		try
		{	clip=repository.getClip(clipID);
			if (clip==null)
			{	html.println("Clip "+clipID+" not found");
				return;
			}
			title="Clip Details: "+WebObject.htmlAttr(String.valueOf(clip.name));
			if (clip.sourceMediaID>0)
				sourceMedia=repository.getSourceMedia(clip.sourceMediaID,false);
		}
		finally
		{	repository.unlock();
		}
		html.println("<html>");
		html.println("<head>");
		html.println("<title>"+title+"</title>");
		html.println("</head>");
		html.println("<body bgcolor=\"white\">");
		html.println("<h1>"+title+"</h1>");

		output(html,"Name",clip.name);
		output(html,"Tape",clip.tape);
		// -1 marks an unset in or out point. Duration is out minus in, so frames 100 and 350 give
		// a 250-frame timecode in the clip's format; it is hidden when in is unset.
		output(html,"In",(clip.inFrame==-1) ? null : Timecode.newTimecode(clip.inFrame,clip.tcFmt));
		output(html,"Out",(clip.outFrame==-1) ? null : Timecode.newTimecode(clip.outFrame,clip.tcFmt));
		output(html,"Duration",
			(clip.inFrame==-1) ? null : Timecode.newTimecode(clip.outFrame-clip.inFrame,clip.tcFmt));
		output(html,"Bin",clip.bin);
		output(html,"Notes",clip.notes);
		if (sourceMedia!=null)
		{	output(html,"Source Media",sourceMedia.file);
			output(html,"Audio",sourceMedia.audio);
			output(html,"Video",sourceMedia.video);
			output(html,"Importer",sourceMedia.importer);
			output(html,"QT Tracks",sourceMedia.tracks);
		}
		output(html,"Format",clip.format);
		if (clip.dvRecdate>0)
			output(html,"Rec Date",Timestamp.fromRemote(clip.dvRecdate));
		// The GMT date appears only when it is set and differs from the recording date, so the
		// same value is not shown twice.
		if (clip.gmtDate!=clip.dvRecdate && clip.gmtDate>0)
			output(html,"GMT Date",Timestamp.fromRemote(clip.gmtDate));
		output(html,"Clock Adjust",clip.clockAdjust);
		output(html,"Import Notes",clip.error);
		output(html,"DV Info",clip.dvInfo);
		if (clip.userFields!=null) for (int i=0;i<clip.userFields.length;i++)
			output(html,"User "+(i+1),clip.userFields[i]);

		String tapeOrMedia=ServletUtils.getTapeOrMedia(clip.tape,sourceMedia);
		String previewURL=ServletUtils.getPreviewURL(getServletContext(),
			tapeOrMedia,clip.inFrame,clip.outFrame,clip.tcFmt);
		// A preview takes precedence; the poster thumbnail is used only when previewURL is null
		// and posterID is positive.
		if (previewURL!=null)
			html.println("<embed src='"+previewURL+"' width="+ServletUtils.EMBEDWIDTH+" height="+ServletUtils.EMBEDHEIGHT+" controller=true autoplay=false>");
		else if (clip.posterID>0)
			html.println("<IMG SRC='getThumbnail?id="+clip.posterID+"'>");
		else
			html.println("No preview or thumbnail available.");
		html.println("<p><a href='listClips?catalog="+clip.catalogID+"'>Return to catalog</a><p>");
		html.println("<hr>");
		html.println("<a href='/catdv/index.html'>Live HTML Publisher</a>");
		html.println("</body>");
		html.println("</html>");
	}

	private static void output(PrintWriter html,String label,Object value)
	{	if (value!=null) html.println(label+": "+WebObject.htmlAttr(value.toString())+"<BR>");
	}
}
