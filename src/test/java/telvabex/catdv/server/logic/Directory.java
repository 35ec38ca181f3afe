package telvabex.catdv.server.logic;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The LDAP server of the tests, UnboundID's in-memory directory on loopback: jo is in Editors,
 * which is in Staff, vi is in Staff; both have the password "secret". Binds use full DNs
 * (ldap.useFullUID), as the in-memory server needs.
 */
public final class Directory {

	public static final String BASE = "dc=corp,dc=example,dc=com";

	/** Starts the directory and points ldap.url at it. */
	public static InMemoryDirectoryServer start() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: " + BASE, "objectClass: domain", "dc: corp");
		server.add("dn: cn=users," + BASE, "objectClass: container", "cn: users");
		server.add("dn: cn=groups," + BASE, "objectClass: container", "cn: groups");
		server.add("dn: cn=Editors,cn=groups," + BASE, "objectClass: group", "cn: Editors", "memberOf: cn=Staff,cn=groups," + BASE);
		server.add("dn: cn=Staff,cn=groups," + BASE, "objectClass: group", "cn: Staff");
		for (String[] user : new String[][] { { "jo", "Editors" }, { "vi", "Staff" } })
			server.add("dn: uid=" + user[0] + ",cn=users," + BASE, "objectClass: user", "uid: " + user[0], "userPrincipalName: " + user[0] + "@corp.example.com",
					"userPassword: secret", "memberOf: cn=" + user[1] + ",cn=groups," + BASE);
		server.startListening();
		System.setProperty("ldap.url", url(server));
		System.setProperty("ldap.useFullUID", "true");
		return server;
	}

	public static String url(InMemoryDirectoryServer server) {
		return "ldap://127.0.0.1:" + server.getListenPort();
	}
}
