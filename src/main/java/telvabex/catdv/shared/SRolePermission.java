package telvabex.catdv.shared;

/** The permission bits a role holds on a group (group 0: all groups). */
public class SRolePermission
{
	public int roleID, groupID, permissions;
}
