/*
 * Holds one group's ID, name, notes and default permission bits.
 */
package telvabex.catdv.shared;

/** A group row. */
public class SGroup
{
	public int ID, defaultPerms;
	public String name, notes;

	public SGroup(int ID)
	{
		this.ID = ID;
	}
}
