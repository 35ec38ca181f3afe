/*
 * Checked exception that RESTService answers with HTTP 403, sending its message to the client.
 */
package telvabex.common.rest;

public class AccessDeniedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessDeniedException(String message) {
		super(message);
	}

}
