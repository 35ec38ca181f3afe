/*
 * Handles a form post that emails the clips in the session's "basket" result set. doStartTag
 * checks the basket and the visitor's address, gathers unrecognised request parameters into a
 * trailer, builds a clip-link prefix from the request URL, then calls the instance sendEmail while
 * holding the repository and unlocks it afterwards. That method builds the body from mail.* system
 * properties and per-clip fields, works out the From line and recipients, and passes them to
 * initSession and the static sendEmail, which builds and sends the MIME message. Each outcome is
 * written into the page and the tag body is skipped.
 */
package telvabex.catdv.servlet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SThumbnail;
import telvabex.util.Util;

public class SendEmailTag extends TagSupport {

	public int doStartTag() throws JspException {
		try {
			pageContext.getOut().println("<!-- <catdv:sendEmail> -->");

			try {
				ServletRequest request = pageContext.getRequest();

				String email = request.getParameter("email");					// must have values
				String name = request.getParameter("name");
				String cc = null;												// the recipients are the server's, not the visitor's:
				String message = request.getParameter("message");
				String to = System.getProperty("mail.to");						// mail.to, and the visitor is copied in
				String subject = request.getParameter("subject");

				// Parameters already used in the body, or ignored, are left out of the trailer;
				// every other one is listed as "key: value", sorted by name so the order is
				// stable.
				String[] knownParams = { "email", "name", "cc", "to", "message", "subject", "submit" };
				StringBuffer other = new StringBuffer();

				List keyNames = new ArrayList(request.getParameterMap().keySet());
				Collections.sort(keyNames);

				nextKey:
				for (Iterator iter = keyNames.iterator(); iter.hasNext(); ) {
					String key = (String) iter.next();
					for (int i = 0; i < knownParams.length; i++) {		// search for key in known params
						if (key.equals(knownParams[i])) {
							continue nextKey;
						}
					}

					other.append(key).append(": ").append(request.getParameter(key)).append("\n");
				}

				other.append("remote host: ").append(request.getRemoteHost()).append("\n");

				HttpSession session = pageContext.getSession();
				ResultSet rset = (ResultSet) session.getAttribute("basket");

				// The basket check comes before the address check, so with both missing only the
				// empty-basket message is shown.
				if (rset == null || rset.getNumClips() == 0) {
					pageContext.getOut().write("Your clip basket is empty");
					return Tag.SKIP_BODY;
				}

				// Accepts an address with an '@' after its first character and no space once
				// trimmed: " a@b" passes because the '@' is at index 2 and trim drops the leading
				// space, while "@b" and "a b@c" are refused.
				if (email == null || email.indexOf('@') <= 0 || email.trim().indexOf(' ') >= 0) {
					pageContext.getOut().write("You need to specify a valid email address");
					return Tag.SKIP_BODY;
				}

				String urlPrefix = ((HttpServletRequest) request).getRequestURL().toString();
				// Strips the servlet path off the full request URL to get the application base: a
				// URL ending ".../app/send.jsp" with servlet path "/send.jsp" leaves ".../app",
				// and "/clip.jsp?" is then appended for per-clip links.
				urlPrefix = urlPrefix.substring(0, urlPrefix.length() - ((HttpServletRequest)request).getServletPath().length());

				urlPrefix = urlPrefix + "/clip.jsp?";

				SQLRepository repository = ServletUtils.getRepository(pageContext.getServletContext());

				// unlock runs in finally so the repository is released even when building or
				// sending the mail throws; the exception then reaches the catch below.
				try {
					sendEmail(repository, urlPrefix, to, subject, email, name, cc, message, other.toString(), rset);

				} finally {
					repository.unlock();
				}

				String success = System.getProperty("mail.success", "Email sent ok");
				pageContext.getOut().write(success);

				return Tag.SKIP_BODY;								// not Tag.EVAL_BODY_INCLUDE

			} catch (Exception ex) {
				// Failures in the form handling, including address parsing and SMTP errors, are
				// shown in the page with the text escaped by htmlAttr and the stack trace inside
				// an HTML comment.
				pageContext.getOut().write("An error occurred (" + WebObject.htmlAttr(String.valueOf(ex)) + ")");
				pageContext.getOut().println("<!--");
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				pageContext.getOut().println(WebObject.htmlAttr(trace.toString()));
				pageContext.getOut().println("-->");
				return Tag.SKIP_BODY;
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new JspException(e.toString());
		}
	}

	@Override
	public int doEndTag() throws JspException {
		return Tag.EVAL_PAGE;
	}

	/**
	 * Builds the body in order: optional preamble, a block per clip, the visitor's message, the
	 * parameter trailer, then the optional postamble. Settings and texts come from mail.* system
	 * properties read on each call.
	 */
	private void sendEmail(SQLRepository repository, String urlPrefix, String _to, String _subject, String _email, String _name, String _cc, String _message, String _other, ResultSet rset) throws Exception {
		final boolean HTML = false;
		String host = System.getProperty("mail.host");
		String user = System.getProperty("mail.user");
		String password = System.getProperty("mail.password");
		String sender = System.getProperty("mail.sender");
		String preamble = System.getProperty("mail.preamble");
		String postamble = System.getProperty("mail.postamble");

		//----------------------------------------------------------------
		// Build the email body
		//----------------------------------------------------------------
		StringBuffer buff = new StringBuffer();
		if (preamble != null) {
			buff.append(preamble).append("\n");
		}

		ArrayList thumbList = new ArrayList();

		for (int i = 0; i < rset.getNumClips(); i++) {
			buff.append("\n");

			SClip clip = rset.getClip(i);

			if (HTML) {
				SThumbnail thumbnail = repository.getThumbnail(clip.posterID);
				if (thumbnail != null) {
					buff.append("<img src='cid:T" + thumbnail.ID + "@xxx' width=32>");
					if (!thumbList.contains(thumbnail)) {
						thumbList.add(thumbnail);
					}
				}

	            buff.append(" <b>").append(clip.name).append("</b><br>");
			}

			// Each token in mail.fields adds one line per clip; with the default "Name,URL" a clip
			// gets its name, then urlPrefix followed by its clip link.
			String fields = System.getProperty("mail.fields", "Name,URL");					// comma-separated list of fields

			WebObject clipObj = new WebObject(null, clip, null, null, null);

			StringTokenizer st = new StringTokenizer(fields, ",");
			while (st.hasMoreTokens()) {
				String t = st.nextToken();

				if (t.equals("URL")) {
					buff.append(urlPrefix).append(clipObj.getClipLink()).append("\n");
					continue;
				}

				// Other fields come through get_limit with a limit of 80; a null result adds no
				// line, and embedded newlines become spaces so each field stays on one line.
				String val = clipObj.get_limit(t, null, 80);

				if (val != null) {
					val = val.replace('\n', ' ');
		            buff.append(val).append("\n");
				}
			}
		}


		if (_message != null) {
			buff.append("\n").append(_message);
	        if (!_message.endsWith("\n")) {
	        	buff.append("\n");
	        }
		}


		if (_other != null) {
			buff.append("\n").append(_other);
		}

		if (postamble != null) {
			buff.append("\n").append(postamble);
		}

		Object message;

		if (HTML) {
			SThumbnail[] thumbnails = new SThumbnail[thumbList.size()];
			thumbList.toArray(thumbnails);

			String html = buff.toString();

			message = createMultipart(html, thumbnails);

		} else {
			message = buff.toString();
		}

		String from;
		// A blank sender, or one starting with '(', makes the visitor the From address: name N,
		// address E and sender "(web)" give "N <E> (web)", and with no name just "<E> (web)". Any
		// other sender is used as-is.
		if (sender == null || sender.length() <= 0 || sender.charAt(0) == '(') {
			from = (_name == null || _name.length() == 0) ? "<" : (_name+" <");
			from += _email + ">";
			if (sender != null) {
				from += " " + sender;
			}

		} else {
			from = sender;
		}

	    System.out.println("From: " + from);

		//----------------------------------------------------------------
		// Split the recipient lists into arrays of individual
		// addresses; the sender is always copied in.
		//----------------------------------------------------------------
		String[] to = Util.split(_to);

		// CC always starts with the visitor's own address, followed by any extra addresses; here
		// _cc is null, so cc holds just the visitor.
		String[] tmp = (_cc == null || _cc.length() == 0) ? (new String[0]) : Util.split(_cc);
		String[] cc = new String[ tmp.length+1 ];
		cc[0] = _email;
		System.arraycopy(tmp, 0, cc, 1, tmp.length);

	    Session session = initSession(host, user, password);

	    sendEmail(session, to, cc, from, _subject, message);						// message is String or Multipart
	}

	@SuppressWarnings("boxing")
	private static Multipart createMultipart(String html, SThumbnail[] thumbnails) throws Exception {
		MimeMultipart multipart = new MimeMultipart();
		multipart.setSubType("related");							// alternative|related|mixed|digest|parallel

		for (int i=0; i < thumbnails.length; i++) {
			MimeBodyPart bodypart = new MimeBodyPart();
			bodypart.setDataHandler( new DataHandler ( new ByteArrayDataSource(thumbnails[i].jpegData, "image/jpeg") ));
			bodypart.setContentID("<T" + thumbnails[i].ID + "@xxx>");
			bodypart.setHeader("Content-Type", "image/jpeg");
			bodypart.setDisposition("inline; filename=thumb" + thumbnails[i].ID + ".jpg");	// attachment|inline

			multipart.addBodyPart( bodypart );

			Enumeration iter = bodypart.getAllHeaderLines();
			while (iter.hasMoreElements()) {
				System.out.println(iter.nextElement());
			}
		}

		MimeBodyPart bodypart = new MimeBodyPart();
		bodypart.setContent( html, "text/html" );
		multipart.addBodyPart( bodypart );

		return multipart;
	}

	@SuppressWarnings("null")
	private static Session initSession(String host, String user, String password) {
		// props is the JVM's own system properties object, so the SMTP keys put here stay set for
		// the whole process.
		Properties props = System.getProperties();

    	if (host != null) {
			// A host like "mail:2525" is split into host and port; without a colon only the host
			// is set, and a leading colon leaves the host empty with no port.
			int p = host.indexOf(':');						// allow ":portnum"
			String h = (p<0) ? host : host.substring(0, p);
			props.put("mail.smtp.host", h);
			if (p > 0) {
				props.put("mail.smtp.port", host.substring(p+1));
			}
    	}

    	Authenticator authenticator = null;
    	// Authentication is switched on only when mail.user is set; the authenticator then
    	// supplies that user and mail.password, which may be null.
    	if (user != null) {
    		props.put("mail.smtp.auth", "true");

    		authenticator = new Authenticator() {
			    public PasswordAuthentication getPasswordAuthentication() {
				    return new PasswordAuthentication(user, password);
			    }
			};
    	}

		return Session.getInstance(props, authenticator);
	}

	@SuppressWarnings("resource")
	private static void sendEmail(Session s, String[] to, String[] cc, String from, String subject, Object content) throws Exception {
		MimeMessage msg = new MimeMessage(s);

	    // set from and to header fields
	    InternetAddress addressFrom = new InternetAddress(from);
	    msg.setFrom(addressFrom);

	    InternetAddress[] addressTo = new InternetAddress[to == null ? 0 : to.length];
		for (int i = 0; i < addressTo.length; i++) {
			addressTo[i] = new InternetAddress(to[i].trim());
		}
	    msg.setRecipients(Message.RecipientType.TO, addressTo);

	    InternetAddress[] addressCC = new InternetAddress[cc == null ? 0 : cc.length];
		for (int i = 0; i < addressCC.length; i++) {
			addressCC[i] = new InternetAddress(cc[i].trim());
		}
	    msg.setRecipients(Message.RecipientType.CC, addressCC);

	    // Remaining "envelope" headers
	    msg.setSubject(subject);

	    msg.setHeader("X-Mailer", "CatDV Live HTML Publisher " + BuildVersion.getVersion());

	    msg.setSentDate(new java.util.Date());

	    //---------------------------------------------------------------------
	    // Multipart content keeps its own sub-type, anything else is sent
	    // as plain text.
	    //---------------------------------------------------------------------
	    if (content instanceof Multipart) {
	    	msg.setContent((Multipart) content);		// preserve the content sub-type (e.g. alternative)
	    } else {
		    msg.setContent(content, "text/plain");
	    }

	    @SuppressWarnings("unchecked")
	    Enumeration<Header> iter = msg.getAllHeaders();
		while (iter.hasMoreElements()) {
			Header header = iter.nextElement();
			System.out.println(header.getName() + ": " + header.getValue());
		}

	    Transport.send(msg);
	}
}
