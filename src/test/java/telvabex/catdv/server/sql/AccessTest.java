/*
 * Runs the SQLRepository calls for users, groups, roles and permissions against each database that
 * Databases.SERVERS supplies, and checks which catalogs each kind of user can list. Each test
 * opens locked repositories through Databases.open and unlocks them in finally. The first test
 * goes from creating groups and a user, through the anonymous, ordinary and Administrator views of
 * three catalogs, to deleting them. The second covers roles and the role that validateRoles gives
 * a user who has none.
 */
package telvabex.catdv.server.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SUser;

/** Users, groups, roles and permissions, and what they let a user see. */
class AccessTest
{
	/**
	 * Collects the catalog IDs in list order, so that two catalog lists can be compared with
	 * assertArrayEquals.
	 */
	private static int[] ids(List<SCatalog> catalogs)
	{
		return catalogs.stream().mapToInt(c -> c.ID).toArray();
	}

	@ParameterizedTest
	@MethodSource(Databases.SERVERS)
	void usersGroupsAndPermissionsDecideWhatIsSeen(String url)
	{
		// The last argument false opens a workgroup repository. It serves below as the baseline
		// for catalog visibility and to show that it has no users.
		SQLRepository workgroup = Databases.open(url, false, false);
		SQLRepository repository = Databases.open(url, false, true);
		try
		{
			// Each name carries its ID from getNextID, so repeated runs against the same database
			// never look up a name that an earlier run left behind.
			SGroup editors = new SGroup(repository.getNextID());
			editors.name = "Editors " + editors.ID;
			repository.insertGroup(editors);
			SGroup others = new SGroup(repository.getNextID());
			others.name = "Others " + others.ID;
			repository.insertGroup(others);
			editors.notes = "cutting room";
			repository.replaceGroup(editors);
			assertEquals("cutting room", repository.getGroup(editors.ID).notes);
			assertEquals(editors.ID, repository.getGroupID(editors.name));

			SUser user = new SUser(repository.getNextID());
			user.name = "editor" + user.ID;
			user.roleID = -1;
			repository.insertUser(user);
			user.notes = "night shift";
			repository.replaceUser(user);
			assertEquals("night shift", repository.getUser(user.name).notes);
			assertEquals(user.name, repository.getUserName(user.ID));

			repository.savePermission(user.ID, editors.ID, 0x5);
			assertEquals(0x45, repository.getPermissions(user.ID, -1).get(0).permissions, "editing implies 0x40");
			assertTrue(repository.getUsers(editors.ID).stream().anyMatch(u -> u.ID == user.ID));
			assertEquals(List.of(editors.ID), repository.getGroups(user.ID).stream().map(g -> g.ID).toList());
			assertTrue(repository.getGroups(1).size() >= 3, "group 0 stands for all groups");

			// Three catalogs are made: one in the user's group, one in a group where the user
			// holds no permission, and one in no group.
			SCatalog mine = Databases.catalog(repository, "mine " + user.ID, editors.ID);
			SCatalog theirs = Databases.catalog(repository, "theirs " + user.ID, others.ID);
			SCatalog open = Databases.catalog(repository, "open " + user.ID, -1);

			// anonymous: refused, though a workgroup repository allows it; with catdv.allowAnonymous, only catalogs in no group
			assertThrows(RuntimeException.class, () -> repository.getCatalogs(true, false));
			// The property is cleared before getCatalogs is called, yet the anonymous repository
			// still lists catalogs. So it takes effect when the repository is opened, and the
			// first repository stays without it.
			System.setProperty("catdv.allowAnonymous", "true");
			SQLRepository anonymous = Databases.open(url, false, true);
			System.clearProperty("catdv.allowAnonymous");
			List<SCatalog> seen = anonymous.getCatalogs(true, false);
			// This extra repository is unlocked at once because the finally block does not cover
			// it.
			anonymous.unlock();
			assertTrue(seen.stream().noneMatch(c -> c.ID == mine.ID || c.ID == theirs.ID));
			assertTrue(seen.stream().anyMatch(c -> c.ID == open.ID));
			assertFalse(repository.hasPermission(0x80, 0));

			// From here on the repository acts as this user. The 0x4 bit holds only in editors,
			// where 0x5 was saved, and of the grouped catalogs only mine is listed.
			repository.setUser(user.name);
			assertEquals(user.ID, repository.getUserID());
			assertTrue(repository.hasPermission(0x4, editors.ID));
			assertFalse(repository.hasPermission(0x4, others.ID));
			assertFalse(repository.hasPermission(0x100, 0));
			seen = repository.getCatalogs(true, false);
			assertTrue(seen.stream().anyMatch(c -> c.ID == mine.ID));
			assertTrue(seen.stream().noneMatch(c -> c.ID == theirs.ID));

			// As Administrator every bit holds in every group, and the catalog list includes
			// theirs. The list matches the workgroup list element for element.
			repository.setUser("Administrator");
			assertTrue(repository.hasPermission(0x100, others.ID));
			int[] all = ids(repository.getCatalogs(true, false));
			assertTrue(java.util.Arrays.stream(all).anyMatch(id -> id == theirs.ID));
			assertArrayEquals(ids(workgroup.getCatalogs(true, false)), all, "workgroup mode sees every catalog");
			assertThrows(RuntimeException.class, () -> workgroup.getUsers(-1), "workgroup mode has no users");

			// Tear-down runs in dependency order: permission, user, then the group. The group's
			// catalog theirs is left in place with groupID -1 rather than deleted.
			repository.deletePermission(user.ID, editors.ID);
			assertTrue(repository.getPermissions(user.ID, -1).isEmpty());
			repository.deleteUser(user.ID);
			assertNull(repository.getUser(user.ID));
			repository.deleteGroup(others.ID);
			assertNull(repository.getGroup(others.ID));
			assertEquals(-1, repository.getCatalog(theirs.ID, false).groupID);
			// Group 0, which stands for all groups, cannot be deleted.
			assertThrows(RuntimeException.class, () -> repository.deleteGroup(0));
		}
		finally
		{
			// Both repositories are unlocked even when an assertion fails, since Databases.open
			// locked them.
			workgroup.unlock();
			repository.unlock();
		}
	}

	@ParameterizedTest
	@MethodSource(Databases.SERVERS)
	void rolesAndTheRolesMadeForUsersWithout(String url)
	{
		SQLRepository repository = Databases.open(url, false, true);
		try
		{
			SRole wide = new SRole(repository.getNextID());
			wide.name = "wide " + wide.ID;
			repository.insertRole(wide);
			wide.notes = "all groups";
			repository.replaceRole(wide);
			assertEquals("all groups", repository.getRole(wide.ID).notes);
			SRole narrow = new SRole(repository.getNextID());
			narrow.name = "narrow " + narrow.ID;
			repository.insertRole(narrow);
			// A fresh ID serves as the group ID. Role permissions are saved for it without
			// inserting any group.
			int group = repository.getNextID();
			// wide holds 2 in group 0 and 1 in group, and narrow holds 4 in group 0. So the user's
			// single grant of 1 in group is only part of wide's rights.
			repository.saveRolePermission(wide.ID, 0, 2);
			repository.saveRolePermission(wide.ID, group, 1);
			repository.saveRolePermission(narrow.ID, 0, 4);
			assertEquals(2, repository.getRolePermissions(wide.ID, -1).size());
			assertTrue(repository.getRoles(group).stream().anyMatch(r -> r.ID == wide.ID));

			// a user without a role, holding only a part of the wide role's rights
			SUser user = new SUser(repository.getNextID());
			user.name = "roleless" + user.ID;
			user.roleID = -1;
			repository.insertUser(user);
			repository.savePermission(user.ID, group, 1);
			// validateRoles must give the user a role whose permissions equal the user's own. The
			// expected list is the single entry group + "=1".
			repository.validateRoles();
			int roleID = repository.getUser(user.ID).roleID;
			assertNotEquals(wide.ID, roleID, "must not gain the wide role's group 0 rights");
			assertEquals(List.of(group + "=1"), repository.getRolePermissions(roleID, -1).stream().map(p -> p.groupID + "=" + p.permissions).toList());

			assertThrows(RuntimeException.class, () -> repository.deleteRole(roleID), "a user still has it");
			// After its group entry is removed, wide keeps only its group 0 entry. Since no user
			// holds wide, it can then be deleted.
			repository.deleteRolePermission(wide.ID, group);
			assertEquals(1, repository.getRolePermissions(wide.ID, -1).size());
			repository.deleteRole(wide.ID);
			assertNull(repository.getRole(wide.ID));
		}
		finally
		{
			repository.unlock();
		}
	}
}
