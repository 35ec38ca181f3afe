/*
 * Holds one role's ID, name, notes and settings text.
 */
package telvabex.catdv.shared;

/** A role row. */
public class SRole
{
	public int ID;
	public String name, notes, settings;

	public SRole(int ID)
	{
		this.ID = ID;
	}
}
