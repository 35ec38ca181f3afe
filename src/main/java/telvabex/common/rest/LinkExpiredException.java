/*
 * Checked exception that RESTService answers with HTTP 410, sending its message to the client.
 */
package telvabex.common.rest;

public class LinkExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public LinkExpiredException(String message) {
		super(message);
	}

}
