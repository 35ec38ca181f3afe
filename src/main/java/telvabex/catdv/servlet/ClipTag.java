package telvabex.catdv.servlet;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;

public class ClipTag extends TagSupport
{
	private int clipID;

	// Called by JSP to set the attribute value, using Beans-like syntax.
	// Parameter is a String instead of an int because the value may be
	// a JSP expression like ${clip.catalogID}.
    public void setId(String id)
	{	if (id==null) throw new RuntimeException("Missing clip id");
		clipID=Integer.parseInt(id);
	}

	@Override
    public int doStartTag() throws JspException
	{	try
		{	pageContext.getOut().write("<!-- <catdv:clip id='"+clipID+"'> -->");
			WebObject result=getClip(clipID);
			if (result==null)
			{	pageContext.getOut().write("<h1>Clip not found</h1>");
				return SKIP_BODY;
			}
			pageContext.setAttribute("clip",result,PageContext.PAGE_SCOPE);
			return EVAL_BODY_INCLUDE;
		}
		catch (Exception e)
		{	e.printStackTrace();
			throw new JspException(e.toString());
		}
    }

	@Override
    public int doEndTag() throws JspException
	{	return EVAL_PAGE; // Write the output of JSP page to client.
	}

	private WebObject getClip(int clipID) throws Exception
	{
		SClip clip=null;
		SSourceMedia sourceMedia=null;
		SCatalog catalog=null;
		List<SThumbnail> thumbnails=null;
		long t0,t1;
		t0=System.currentTimeMillis();
		SQLRepository repository=ServletUtils.getRepository(pageContext.getServletContext());
		try
		{	// Serialize access to the shared repository connection.
			synchronized (repository)
			{
				clip=repository.getClip(clipID);
				if (clip==null)
				{	// Not found; check for "ref" parameter
					ServletRequest request=pageContext.getRequest();
					String clipref=request.getParameter("ref");
					clip=repository.getClip(clipref);
					if (clip==null) return null;
				}
				if (clip.sourceMediaID>0)
				{	sourceMedia=repository.getSourceMedia(clip.sourceMediaID,false);
					thumbnails=repository.getAllThumbnails(ServletUtils.IGNORETAPE?null:clip.tape,
						clip.sourceMediaID,clip.inFrame,clip.outFrame,clip.posterID);
				}
				if (clip.catalogID>0)
					catalog=repository.getCatalog(clip.catalogID,false);
			}
		}
		finally
		{	repository.unlock();
		}
		t1=System.currentTimeMillis();
		System.out.println("getAllThumbnails took "+(t1-t0)+"ms");
		return new WebObject(pageContext.getServletContext(),clip,sourceMedia,catalog,thumbnails);
	}
}
