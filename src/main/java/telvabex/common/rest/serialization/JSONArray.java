package telvabex.common.rest.serialization;

import java.util.ArrayList;

/**
 * JSON array represented as a List
 */
public class JSONArray extends ArrayList<Object>
{
	private static final long serialVersionUID = 1L;
}
