package telvabex.catdv.restapi.logic;

import telvabex.catdv.server.logic.MediaLocator;

/**
 * The objects the REST API shares between all requests.
 */
public class GlobalContext {

	private static final MediaLocator mediaLocator = new MediaLocator();

	public static MediaLocator getMediaLocator() {
		return mediaLocator;
	}
}
