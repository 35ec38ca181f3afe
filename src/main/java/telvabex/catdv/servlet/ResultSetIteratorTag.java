/*
 * Renders its body once per clip in the page attribute "resultSet", exposing each clip in turn as
 * the page-scope attribute "clip". doStartTag wraps every clip, with its looked-up source media
 * and catalog, in a WebObject. It sorts the list when the request has an "order" parameter. It
 * then shares the row cursor with doAfterBody through nextRow, which ends the loop when the list
 * runs out.
 */
package telvabex.catdv.servlet;

import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;

public class ResultSetIteratorTag extends TagSupport {
	
	private static final boolean LAZY = false;

	private Vector clipList;
	private int row;

	public int doStartTag() throws JspException {
		try {
			pageContext.getOut().write("<!-- <catdv:clipList> -->");

			clipList = new Vector();
			row = 0;

			ResultSet rset = (ResultSet) pageContext.getAttribute("resultSet");

			for (int i = 0; i < rset.getNumClips(); i++) {
				SClip clip = rset.getClip(i);
				SSourceMedia sourcemedia = rset.lookupSourceMedia(clip.sourceMediaID);
				SCatalog catalog = rset.lookupCatalog(clip.catalogID);

				WebObject result = new WebObject(pageContext.getServletContext(), clip, sourcemedia, catalog, null);
				clipList.addElement(result);
			}

			String order = pageContext.getRequest().getParameter("order");
			if (order != null) {
				clipList = WebObject.sort(clipList, order);
			}

			return nextRow() ? Tag.EVAL_BODY_INCLUDE : Tag.SKIP_BODY;

		} catch (Exception e) {
			e.printStackTrace();
			throw new JspException(e.toString());
		}
	}

	public int doAfterBody() throws JspException {
		return nextRow() ? EVAL_BODY_AGAIN : Tag.SKIP_BODY;
	}

	public int doEndTag() throws JspException {
		return Tag.EVAL_PAGE;
	}

	/**
	 * Publishes the current row and then advances it; once row reaches the size it drops the list
	 * and returns false, so an empty result set skips the body entirely.
	 */
	private boolean nextRow() {
		if (row >= clipList.size()) {
			clipList = null;
			return false;
		}

		WebObject result = (WebObject) clipList.elementAt(row);

		row++;

		pageContext.setAttribute("clip", result, PageContext.PAGE_SCOPE);
		return true;
	}
}
