package telvabex.catdv.restapi.logic;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.sql.SQLRepository;
import telvabex.common.rest.RequestContext;

/**
 * A REST request of a session: the session's repository, which answers for the session's user, is
 * locked for the request and unlocked by dispose().
 */
public class CatDVRequestContext extends RequestContext {

	private SQLRepository repository;
	private String userName;

	/**
	 * @param repository the session's repository, locked here
	 * @param userName the logged-in user, or null when nobody is logged in
	 */
	public CatDVRequestContext(ServletContext servletContext, int requestMethod, HttpServletRequest request, HttpServletResponse response,
			SQLRepository repository, String userName) throws Exception {
		super(servletContext, requestMethod, request, response);
		this.repository = repository;
		this.userName = userName;
		repository.lock();
	}

	public SQLRepository getRepository() {
		return repository;
	}

	/**
	 * @return the logged-in user's id, or -1
	 */
	public int getLoggedInUserId() {
		return repository.getUserID();
	}

	/**
	 * @return the logged-in user's name, or null
	 */
	public String getLoggedInUserName() {
		return userName;
	}

	@Override
	public void dispose() {
		repository.unlock();
	}
}
