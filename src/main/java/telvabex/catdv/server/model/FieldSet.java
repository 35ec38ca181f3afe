package telvabex.catdv.server.model;

/**
 * A named set of field definitions for a group. Its text lists the user fields, one name a line,
 * U1 first; an empty line leaves that field unnamed.
 */
public class FieldSet
{
	public String definitions;

	public FieldSet(String definitions)
	{
		this.definitions = definitions;
	}
}
