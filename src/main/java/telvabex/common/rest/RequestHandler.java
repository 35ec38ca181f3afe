package telvabex.common.rest;

/**
 * Handles the requests that RESTService routes to it.
 */
public abstract class RequestHandler<T extends RequestContext> {

	/**
	 * @return true if the request may only be made by a logged-in user
	 */
	public abstract boolean requiresIdentity(T context);

	/**
	 * Process the request and write the response.
	 */
	public abstract void processRequest(T context) throws Exception;

	/**
	 * @return true if clients must not cache the response
	 */
	public boolean nonCachable() {
		return false;
	}
}
