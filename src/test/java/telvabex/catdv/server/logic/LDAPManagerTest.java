/*
 * Runs LDAPManager's logon, connection test, authentication and directory listing against the
 * in-memory directory of Directory. Group-to-role mappings and a required group come from system
 * properties set before each test. The callback keeps the last saved user and hands it back to
 * every lookup, so a later logon sees what an earlier one stored.
 */
package telvabex.catdv.server.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.DirContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import telvabex.catdv.server.logic.LDAPManager.LDAPCallback;
import telvabex.catdv.server.logic.LDAPManager.LDAPException;
import telvabex.catdv.server.logic.LDAPManager.LDAPNode;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SUser;

class LDAPManagerTest {

	static final String BASE = Directory.BASE;
	static InMemoryDirectoryServer server;
	static String url;

	/** Users kept by the callback, as the repository would keep them. */
	static class Callback implements LDAPCallback {
		/**
		 * Set by saveUser and answered by getUser whatever the name, so it decides whether logon
		 * treats the user as known.
		 */
		SUser stored;
		List<String> errors = new ArrayList<String>();

		public int saveUser(SUser user) {
			stored = user;
			// Every save answers ID 42, which is how the first test tells a newly saved user from
			// the one it planted.
			return 42;
		}

		/**
		 * This answers one role, ID 3 and named Editor, whatever the limit; the mapped role name
		 * Editor resolves to this ID.
		 */
		public List<SRole> getRoles(int limit) {
			SRole role = new SRole(3);
			role.name = "Editor";
			return List.of(role);
		}

		public SUser getUser(String username) {
			return stored;
		}

		public void logError(String summary, String details) {
			errors.add(summary);
		}
	}

	@BeforeAll
	static void startDirectory() throws Exception {
		server = Directory.start();
		url = Directory.url(server);
	}

	@AfterAll
	static void stopDirectory() {
		// Directory.start set both properties, so they are cleared along with the server.
		server.shutDown(true);
		System.clearProperty("ldap.url");
		System.clearProperty("ldap.useFullUID");
	}

	@BeforeEach
	void configure() {
		System.setProperty("ldap.map.group1", "Admins");
		System.setProperty("ldap.map.catdvrole1", "Admin");
		// jo is directly only in Editors, so this mapping and the required group Staff both depend
		// on Editors itself being a member of Staff.
		System.setProperty("ldap.map.group2", "Editors && Staff");
		System.setProperty("ldap.map.catdvrole2", "Editor");
		System.setProperty("ldap.requiredgroup", "Staff");
	}

	/**
	 * The refusal test changes these properties, so each test starts again from the values of
	 * configure.
	 */
	@AfterEach
	void clear() {
		for (String key : new String[] { "ldap.map.group1", "ldap.map.catdvrole1", "ldap.map.group2",
				"ldap.map.catdvrole2", "ldap.requiredgroup" })
			System.clearProperty(key);
	}

	@Test
	void logonLinksDirectoryUserWithMappedRole() throws Exception {
		Callback callback = new Callback();
		SUser user = LDAPManager.logon("jo@corp.example.com", "secret", callback);
		assertEquals(42, user.ID);
		assertEquals(3, user.roleID);
		assertEquals("jo@corp.example.com", user.name);
		assertEquals("LDAP linked account", user.notes);

		// a known user whose role is unchanged is not saved again
		callback.stored = new SUser(7);
		callback.stored.roleID = 3;
		assertEquals(7, LDAPManager.logon("jo@corp.example.com", "secret", callback).ID);
	}

	@Test
	void logonRefusesBadPasswordMissingGroupAndUnmappedUser() throws Exception {
		Callback callback = new Callback();
		LDAPException badPassword = assertThrows(LDAPException.class, () -> LDAPManager.logon("jo@corp.example.com", "wrong", callback));
		assertEquals("Invalid LDAP user name or password", badPassword.getMessage());
		// The failed bind is logged exactly once through the callback, under this summary.
		assertEquals(List.of("LDAP Error"), callback.errors);

		System.setProperty("ldap.requiredgroup", "Admins");
		// Outside the required group the logon fails with some RuntimeException.
		assertThrows(RuntimeException.class, () -> LDAPManager.logon("jo@corp.example.com", "secret", callback));

		System.clearProperty("ldap.requiredgroup");
		System.setProperty("ldap.map.group2", "Editors && Admins");
		// No mapping matches jo any more and no user is saved, so stored is still null.
		assertThrows(LDAPException.class, () -> LDAPManager.logon("jo@corp.example.com", "secret", callback));
		assertEquals(null, callback.stored);
	}

	@Test
	void connectionAuthenticationAndDirectoryListing() throws Exception {
		LDAPManager.testConnection(url);
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// The port was just freed by the socket and nothing listens on it, so the test must fail.
		assertThrows(Exception.class, () -> LDAPManager.testConnection("ldap://127.0.0.1:" + closedPort));

		DirContext ctx = LDAPManager.authenticate(url, "jo@corp.example.com", "secret", true);
		try {
			List<LDAPNode> roots = LDAPManager.listRoot(ctx);
			assertEquals(1, roots.size());
			// The node name is only the first component of the DN.
			assertEquals("dc=corp", roots.get(0).name);
			assertEquals(BASE, roots.get(0).DN);

			List<String> names = new ArrayList<String>();
			for (LDAPNode node : LDAPManager.listDirectory(ctx, "cn=groups," + BASE))
				names.add(node.DN);
			assertTrue(names.containsAll(List.of("cn=Editors,cn=groups," + BASE, "cn=Staff,cn=groups," + BASE)) && names.size() == 2, names.toString());
		}
		finally {
			ctx.close();
		}
	}
}
