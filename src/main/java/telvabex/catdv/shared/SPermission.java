package telvabex.catdv.shared;

/** The permission bits a user holds on a group (group 0: all groups). */
public class SPermission
{
	public int userID, groupID, permissions;
}
