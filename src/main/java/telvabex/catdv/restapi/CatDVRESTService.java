package telvabex.catdv.restapi;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.common.rest.ErrorRequestHandler;
import telvabex.common.rest.RESTService;
import telvabex.common.rest.Reply;
import telvabex.common.rest.RequestHandler;

/**
 * The REST API, mapped at /api/* of the web context: /api/&lt;version&gt;/session, clips and commands.
 * Each HTTP session has its own repository, which answers for the user logged on in it; the
 * requests of one session run one at a time. In enterprise mode only the session endpoint may be
 * used before logging on.
 */
public class CatDVRESTService extends RESTService<CatDVRequestContext> {

	private static final long serialVersionUID = 1L;

	private final String dbUrl;
	private final boolean isEnterprise;

	/**
	 * What a web session holds: its repository and the logged-on user's name. It is also the
	 * session object of the plug-ins' web commands.
	 */
	static class Session implements HttpSessionBindingListener {
		final SQLRepository repository;
		String userName;

		Session(SQLRepository repository) {
			this.repository = repository;
		}

		static Session of(CatDVRequestContext context) {
			return (Session) context.getRequest().getSession().getAttribute(Session.class.getName());
		}

		@Override
		public void valueUnbound(HttpSessionBindingEvent event) {
			PluginFramework.getSharedInstance().closeSession(this);
			repository.disconnect();
		}
	}

	public CatDVRESTService(String dbUrl, boolean isEnterprise) {
		this.dbUrl = dbUrl;
		this.isEnterprise = isEnterprise;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Session session;
		HttpSession httpSession = request.getSession();
		synchronized (httpSession) {
			session = (Session) httpSession.getAttribute(Session.class.getName());
			if (session == null) {
				session = new Session(SQLRepository.newInstance(dbUrl, "Web", request.getRemoteAddr(), false, isEnterprise));
				httpSession.setAttribute(Session.class.getName(), session);
			}
		}
		synchronized (session) {
			super.service(request, response);
		}
	}

	@Override
	protected CatDVRequestContext createRequestContext(GenericServlet servlet, int httpMethod, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Session session = (Session) request.getSession().getAttribute(Session.class.getName());
		return new CatDVRequestContext(servlet.getServletContext(), httpMethod, request, response, session.repository, session.userName);
	}

	@Override
	protected RequestHandler<CatDVRequestContext> getRequestHandler(CatDVRequestContext context) throws Exception {
		String endpoint = context.getRequestEndpoint();
		RequestHandler<CatDVRequestContext> handler = "session".equals(endpoint) ? new SessionHandler()
				: "clips".equals(endpoint) ? new ClipsHandler() : "commands".equals(endpoint) ? new CommandsHandler() : null;
		if (handler != null && isEnterprise && context.getLoggedInUserName() == null && handler.requiresIdentity(context))
			return new ErrorRequestHandler<CatDVRequestContext>(Reply.STATUS_AUTHENICATION_REQUIRED, Reply.MSG_AUTHENICATION_REQUIRED);
		return handler;
	}

	@Override
	protected void logRequest(CatDVRequestContext context) {
		System.out.println("REST " + context.getRequest().getMethod() + " " + context.getRawRequestURL() + " user=" + context.getLoggedInUserName());
	}
}
