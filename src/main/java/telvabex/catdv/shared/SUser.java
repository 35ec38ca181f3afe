/*
 * Holds one user's ID, name, notes, password value and role ID.
 */
package telvabex.catdv.shared;

/** A user row. */
public class SUser
{
	public int ID, password, roleID;
	public String name, notes;

	public SUser(int ID)
	{
		this.ID = ID;
	}
}
