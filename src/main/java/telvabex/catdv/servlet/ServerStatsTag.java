/*
 * Writes a plain-text status report of build version, a shortened database URL, repository
 * statistics, app server info and ServletUtils statistics, then skips the tag body.
 */
package telvabex.catdv.servlet;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.sql.SQLRepository;

public class ServerStatsTag extends TagSupport {

	public int doStartTag() throws JspException {
		
		try {
			StringBuffer buff = new StringBuffer();

			buff.append("Version: ").append(ServletUtils.getVersion()).append("\n");

			String db = ServletUtils.DATABASE;
			// Oracle thin URLs keep only the part from '@' on, so "jdbc:oracle:thin:u/p@h:1521:db"
			// becomes "jdbc:oracle:thin:???/???@h:1521:db"; other URLs are cut at the first '?' to
			// drop query parameters.
			if (db != null && db.startsWith("jdbc:oracle:thin:")) {				// shorten JDBC URL string
				int p = db.indexOf('@');
				if (p > 0) {
					db = "jdbc:oracle:thin:???/???" + db.substring(p);
				}
				
			} else {																
				int p = (db==null) ? -1 : db.indexOf('?');
				if (p > 0) {
					db = db.substring(0, p);
				}
			}
			buff.append("Database: ").append(db).append("\n");


			try {
				SQLRepository repository = ServletUtils.getRepository(pageContext.getServletContext());

				try {
					repository.appendStats(buff);
					
				} finally {
					repository.unlock();
				}

	        } catch (Exception ex) {				
	        	ex.printStackTrace();
				buff.append(ex).append("\n");
			}
			
	        
			buff.append("App Server: ").append(pageContext.getServletContext().getServerInfo()).append("\n");

			ServletUtils.appendStats(buff);

			pageContext.getOut().write(buff.toString());
			
		} catch (Exception e) {
			// Any other failure writes its text to the page, so the tag never throws.
			try {  pageContext.getOut().write(e.toString());  } catch (IOException e1) { /*ignore*/ }	
			e.printStackTrace();
		}

		return Tag.SKIP_BODY;
	}
}
