package telvabex.catdv.servlet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.QueryDefinition;

public class CatalogTag extends TagSupport
{
	private int catalogID;

	// Called by JSP to set the attribute value, using Beans-like syntax.
	// Parameter is a String instead of an int because the value may be
	// a JSP expression like ${clip.catalogID}.
    public void setId(String id)
	{	catalogID=Integer.parseInt(id);
	}

	@Override
    public int doStartTag() throws JspException
	{
		SQLRepository repository=null;
		try
		{	pageContext.getOut().write("<!-- <catdv:catalog id='"+catalogID+"'> -->");
			repository=ServletUtils.getRepository(pageContext.getServletContext());
			QueryDefinition query=new QueryDefinition(catalogID,null,-1);
			ResultSet rset=new ResultSet(repository,query);
			WebObject catalog;
			if (rset.getNumCatalogs()==1)
				catalog=new WebObject(rset.getCatalog(0));
			else
			{	// No such catalog, generate a dummy instead.
				catalog=new WebObject("catalog",-1);
				catalog.put("Name","NOT FOUND");
			}
			pageContext.setAttribute("catalog",catalog,PageContext.PAGE_SCOPE);
			pageContext.setAttribute("rowcount",new Integer(rset.getNumClips()),PageContext.PAGE_SCOPE);
			pageContext.setAttribute("resultSet",rset,PageContext.PAGE_SCOPE);
		}
		catch (Exception e)
		{	e.printStackTrace();
			throw new JspException(e.toString());
		}
		finally
		{	if (repository!=null) repository.unlock();
		}
		return EVAL_BODY_INCLUDE;
    }

	@Override
    public int doEndTag() throws JspException
	{	return EVAL_PAGE; // Write the output of JSP page to client.
	}
}
