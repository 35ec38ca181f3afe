package telvabex.common.rest;

/**
 * RESTService turns this into an HTTP 404 reply carrying this message.
 */
public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String message) {
		super(message);
	}

	/**
	 * The message names the requested path, e.g. "/api/4/clips/12 not found".
	 */
	public NotFoundException(RequestContext context) {
		super(context.getRequestURI() + " not found");
	}
}
