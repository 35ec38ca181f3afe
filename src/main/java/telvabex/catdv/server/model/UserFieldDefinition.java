package telvabex.catdv.server.model;

/**
 * The definition of one user field (U1, U2...) in a field set.
 */
public class UserFieldDefinition
{
	public String name;

	public UserFieldDefinition(String name)
	{
		this.name = name;
	}
}
