/*
 * Serves one stored thumbnail image over HTTP GET: reads the numeric id parameter, fetches the row
 * from the shared repository while holding its lock, and writes the JPEG bytes. A bad id gets 400
 * and a missing row or image gets 404.
 */
package telvabex.catdv.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SThumbnail;

/** getThumbnail?id=N: the JPEG of thumbnail N. */
public class GetThumbnail extends HttpServlet
{
	@Override
	public void doGet(HttpServletRequest request,HttpServletResponse response)
		throws IOException, ServletException
	{
		int thumbnailID;
		// A missing id makes getParameter return null, and parseInt throws on that as on any
		// non-numeric text, so both cases end in 400.
		try
		{	thumbnailID=Integer.parseInt(request.getParameter("id"));
		}
		catch (Exception e)
		{	response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Missing parameter, need to specify thumbnail id");
			return;
		}
		SThumbnail thumbnail;
		// getRepository waits for the lock and takes it, so the finally block must unlock even
		// when getThumbnail throws.
		SQLRepository repository=ServletUtils.getRepository(getServletContext());
		try
		{	thumbnail=repository.getThumbnail(thumbnailID);
		}
		finally
		{	repository.unlock();
		}
		// A row without image bytes counts as not found.
		if (thumbnail==null || thumbnail.jpegData==null)
		{	response.sendError(HttpServletResponse.SC_NOT_FOUND,"No thumbnail "+thumbnailID);
			return;
		}
		response.setContentType("image/jpeg");
		response.setContentLength(thumbnail.jpegData.length);
		response.getOutputStream().write(thumbnail.jpegData);
	}
}
