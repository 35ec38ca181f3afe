/*
 * Maintains a clip basket for each session for a JSP tag. doStartTag gathers clip ids from the
 * request and adds them to, or removes them from, a ResultSet stored in the HttpSession under
 * "basket", creating that ResultSet on first use. It then exposes the basket and its clip count as
 * page attributes for the tag body. Each request parameter is echoed inside an HTML comment.
 * Failures are written to the page as text, with a stack trace inside a comment, and the body is
 * skipped.
 */
package telvabex.catdv.servlet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.sql.SQLRepository;

public class ClipBasketTag extends TagSupport
{
	@Override
	public int doStartTag() throws JspException
	{	try
		{	pageContext.getOut().println("<!-- <catdv:clipBasket> -->");
			// Create our own ResultSet containing all the clips that we have found so far that
			// also appear in the user's "clip basket", or are specifically requested with the
			// "add" parameter.
			try
			{	ServletRequest request=pageContext.getRequest();
				Enumeration iter=request.getParameterNames();
				ArrayList clipIdList=new ArrayList();
				while (iter.hasMoreElements())
				{	String param=(String)iter.nextElement();
					String value=request.getParameter(param);
					// HTTP request will look something like:
					//   listClips?_=81&c_42997=on&sort0=Name&Name=&op0=Contains&submitQuery=Query
					pageContext.getOut().println("<!-- "+escapeHtml(param)+"="+escapeHtml(value)+" -->");
					// A ticked checkbox named c_<id> sends the value on, so c_42997=on adds 42997;
					// an add parameter supplies an id directly.
					if (param.startsWith("c_") && value!=null && value.equals("on"))
						clipIdList.add(param.substring(2));
					else if (param.equals("add"))
						clipIdList.add(value);
				}
				int[] clipIds=new int[clipIdList.size()];
				for (int i=0;i<clipIdList.size();i++)
				{	String id=(String)clipIdList.get(i);
					// A non-numeric id throws NumberFormatException, which the inner catch reports
					// on the page.
					clipIds[i]=Integer.parseInt(id);
				}
				String basketAction=request.getParameter("basketAction");
				// Any basketAction with no ids shows a hint and skips the body. A request with
				// neither a basketAction nor ids still goes on to display the basket.
				if (basketAction!=null && clipIds.length==0)
				{	pageContext.getOut().write("You didn't select any clips! (Place a check mark alongside clips you are interested in.)");
					return SKIP_BODY;
				}
				HttpSession session=pageContext.getSession();
				ResultSet rset=(ResultSet)session.getAttribute("basket");
				if (rset==null)
				{	rset=new ResultSet();
					session.setAttribute("basket",rset);
					System.out.println("creating basket, max inactive interval = "+session.getMaxInactiveInterval());
				}
				SQLRepository repository=ServletUtils.getRepository(pageContext.getServletContext());
				try
				{	if (basketAction!=null && basketAction.equals("remove"))
						rset.remove(clipIds);
					else
						rset.add(repository,clipIds);
				}
				finally
				{	repository.unlock();
				}
				pageContext.setAttribute("rowcount",new Integer(rset.getNumClips()),PageContext.PAGE_SCOPE);
				pageContext.setAttribute("resultSet",rset,PageContext.PAGE_SCOPE);
				return EVAL_BODY_INCLUDE;
			}
			catch (Exception ex)
			{	pageContext.getOut().write("An error occurred ("+escapeHtml(String.valueOf(ex))+")");
				pageContext.getOut().println("<!--");
				StringWriter trace=new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				pageContext.getOut().println(escapeHtml(trace.toString()));
				pageContext.getOut().println("-->");
				return SKIP_BODY;
			}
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

	private static String escapeHtml(String text)
	{	if (text==null) return "null";
		StringBuilder sb=new StringBuilder(text.length());
		for (int i=0;i<text.length();i++)
		{	char c=text.charAt(i);
			switch (c)
			{	case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				// Escaping - stops a value containing -- from ending the surrounding <!-- -->
				// comment early.
				case '-': sb.append("&#45;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
