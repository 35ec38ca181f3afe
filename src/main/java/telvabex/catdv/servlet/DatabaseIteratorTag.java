/*
 * Iterates over all catalogs for a JSP tag body. doStartTag reads the catalogs once, wraps each in
 * a WebObject, sorts them by the order request parameter when it is given, and stores the count as
 * rowcount. nextRow publishes one element per pass as the catalog page attribute and advances row,
 * so doStartTag and doAfterBody run the body once per catalog.
 */
package telvabex.catdv.servlet;

import java.util.List;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SCatalog;

public class DatabaseIteratorTag extends TagSupport
{
	private Vector catalogs;
	private int row;

	@Override
	public int doStartTag() throws JspException
	{
		try
		{	pageContext.getOut().write("<!-- <catdv:browseDatabase> -->");
			String order=pageContext.getRequest().getParameter("order");
			SQLRepository repository=ServletUtils.getRepository(pageContext.getServletContext());
			List scatalogs=null;
			try
			{	// Get a list of all catalogs.
				scatalogs=repository.getCatalogs(true,true);
			}
			finally
			{	repository.unlock();
			}
			pageContext.setAttribute("rowcount",new Integer(scatalogs.size()),PageContext.PAGE_SCOPE);
			catalogs=new Vector(scatalogs.size());
			for (int i=0;i<scatalogs.size();i++)
			{	SCatalog scatalog=(SCatalog)scatalogs.get(i);
				catalogs.addElement(new WebObject(scatalog));
			}
			if (order!=null)
				catalogs=WebObject.sort(catalogs,order);
			row=0;
			// With no catalogs, the first nextRow returns false and the body is skipped entirely.
			return nextRow() ? EVAL_BODY_INCLUDE : SKIP_BODY;
		}
		catch (Exception e)
		{	e.printStackTrace();
			throw new JspException(e.toString());
		}
	}

	@Override
	public int doAfterBody() throws JspException
	{	return nextRow() ? EVAL_BODY_AGAIN : SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException
	{	return EVAL_PAGE; // Write the output of JSP page to client.
	}

	private boolean nextRow()
	{	try
		{	if (row>=catalogs.size())
			{	catalogs=null; // Let GC reclaim memory.
				return false;
			}
			WebObject result=(WebObject)catalogs.elementAt(row);
			pageContext.setAttribute("catalog",result,PageContext.PAGE_SCOPE);
			row++;
			return true;
		}
		catch (Exception e)
		{	e.printStackTrace();
			return false;
		}
	}
}
