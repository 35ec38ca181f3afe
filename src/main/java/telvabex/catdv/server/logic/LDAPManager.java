/*
 * Authenticates a name@domain principal against an LDAP server configured through system
 * properties, collects the user's group names and maps them to a server role through the callback.
 * logon drives the flow: getLDAPUser binds via authenticate, may swap the base DN for the first
 * naming context from listRoot, then gathers groups either by following the membership attribute
 * recursively or by scanning group entries for a matching memberUid. logon then enforces
 * ldap.requiredgroup, looks up or creates the user through LDAPCallback, applies the first usable
 * mapping from the ldap.map.group/ldap.map.catdvrole property pairs and saves only when something
 * changed. testConnection, listDirectory and listRoot are standalone helpers. Configuration is
 * read from System properties on each call, so changes apply to the next logon.
 */
package telvabex.catdv.server.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SUser;
import telvabex.util.SortedEnumeration;

public class LDAPManager {

	/**
	 * Services logon needs from the host server: looking up a user by principal, listing roles
	 * (logon passes -1 as the limit), persisting a user and returning its ID, and logging errors.
	 */
	static public interface LDAPCallback {
		int saveUser(SUser user);
		List<SRole> getRoles(int limit);
		SUser getUser(String username);
		void logError(String summary, String details);
	}

	/**
	 * name is the relative name (for root nodes, the first RDN of the DN), DN is the full name,
	 * and attributes are as the server returned them.
	 */
	static public class LDAPNode {
		public String name;
		public String DN;
		public Attributes attributes;
		public LDAPNode(String name, String DN, Attributes attributes) {
			this.name = name;
			this.DN = DN;
			this.attributes = attributes;
		}
	}

	static public class LDAPException extends Exception {
		public LDAPException(String message) {
			super(message);
		}
		public LDAPException(String message, Exception exception) {
			super(message, exception);
		}
	}

	/**
	 * groups holds group common names rather than DNs, which is the form the required group and
	 * the group mappings are compared against.
	 */
	private static class LDAPUser {
		public String userPrincipal;
		public String username;
		public Set<String> groups;
	}

	/**
	 * A mapping applies only when the user belongs to every group in ldapGroups.
	 */
	private static class GroupMapping {
		public String[] ldapGroups;
		public String catDVRole;
		public GroupMapping(String[] ldapGroups, String catDVRole) {
			this.ldapGroups = ldapGroups;
			this.catDVRole = catDVRole;
		}
	}


	/**
	 * Test the connection to an LDAP server.
	 * Will throw an Exception if there is a problem - otherwise it's fine.
	 */
	public static void testConnection(String ldapUrl) throws Exception {
		// Anonymous bind: constructing the InitialDirContext opens the connection and throws on
		// failure; the context is closed straight away.
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapUrl);
		env.put(Context.SECURITY_AUTHENTICATION, "none");
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
		}
		finally {
			if (ctx != null)
				ctx.close();
		}
	}

	/**
	 * Failures surface as LDAPException (not configured, bad credentials, user not found, no
	 * usable mapping) or RuntimeException (required group missing, empty password).
	 */
	public static SUser logon(String userPrincipal, String password, LDAPCallback callback) throws Exception {
		boolean updateUser = false;
		// Authentication and group lookup finish before any local user is read or created, so a
		// failed bind leaves no trace in the user store.
		LDAPUser ldapUser = LDAPManager.getLDAPUser(callback, userPrincipal, password);

		//
		// Once LDAP has authenticated, check we have the required group membership
		//
		String requiredGroup = getRequiredGroup();
		if (requiredGroup != null) {
			if (!ldapUser.groups.contains(requiredGroup))
				throw new RuntimeException("You must be a member of the '" + requiredGroup + "' group to log onto CatDV Server");
		}

		//
		// Create the CatDV user if necessary
		//
		SUser catdvUser = callback.getUser(userPrincipal);
		if (catdvUser == null) {
			// A new user gets ID -1 and password 0 and is always saved because updateUser is set.
			catdvUser = new SUser(-1);
			catdvUser.name = ldapUser.userPrincipal;
			catdvUser.password = 0;
			catdvUser.notes = "LDAP linked account";
			updateUser = true;
		}

		//
		// Get list of roles and make lookup map
		//
		List<SRole> catdvRoles = callback.getRoles(-1);
		Map<String, SRole> roleLookup = new Hashtable<String, SRole>();
		for (SRole role : catdvRoles) {
			// Roles are keyed by name; if two roles share a name, the later one in the list wins.
			roleLookup.put(role.name, role);
		}

		System.out.println("User: '" + ldapUser.username + "'");
		for (String group : ldapUser.groups) {
			System.out.println("- Member of: '" + group + "'");
		}

		//
		// Determine the roleID for the account
		//
		boolean validRoleFound = false;
		GroupMapping[] groupMappings = getGroupMap();
		// Mappings are tried in the order getGroupMap returns them and the first one whose groups
		// are all held and whose role exists wins. For example, with groups {Editors, Sales} and
		// mappings [Admins]->Admin, [Editors, Sales]->Editor, the first fails and the second is
		// applied.
		for (int i = 0; i < groupMappings.length; i++) {
			GroupMapping groupMapping = groupMappings[i];
			if (ldapUser.groups.containsAll(Arrays.asList(groupMapping.ldapGroups))) {
				SRole role = roleLookup.get(groupMapping.catDVRole);
				if (role != null) {
					System.out.println("Set '" + catdvUser.name + "' role to '" + groupMapping.catDVRole + "'");
					validRoleFound = true;
					// A save is flagged only when the role actually changes, so an existing user
					// who already has the right role is not rewritten.
					if (catdvUser.roleID != role.ID) {
						catdvUser.roleID = role.ID;
						updateUser = true;
					}
					break;
				}
				else {
					// A matching mapping that names an unknown role is reported and the loop moves
					// on to later mappings instead of failing.
					System.out.println("ERROR: Bad LDAP Mapping: '" + groupMapping.catDVRole + "' is not a valid CatDV role");
				}
			}
		}

		//
		// Report any lack of authorization
		//
		if (!validRoleFound) {
			throw new LDAPException("You are not a member of the necessary group(s) that allows you to log onto CatDV Server");
		}

		//
		// Save if changed
		//
		if (updateUser) {
			// The ID returned by saveUser is stored back, so a newly created user leaves with the
			// ID the store assigned.
			catdvUser.ID = callback.saveUser(catdvUser);
		}

		//
		// Return the user
		//
		return catdvUser;
	}


	private static LDAPUser getLDAPUser(LDAPCallback callback, String userPrincipal, String password) throws Exception {

		String ldapUrl = System.getProperty("ldap.url");
		if (ldapUrl == null) {
			callback.logError("LDAP is not configured", "catdv.property ldap.url not set");
			throw new LDAPException("LDAP is not configured on this server");
		}

		String[] usercodeFields = userPrincipal.split("@");
		if (usercodeFields.length != 2)
			throw new LDAPException("Invalid user code format: " + userPrincipal);

		String username = usercodeFields[0];
		String domain = usercodeFields[1];
		// For example "corp.example.com" becomes "dc=corp,dc=example,dc=com" when ldap.prefix is
		// unset.
		String domainDN = toDC(domain);

		// Override the root if necessary
		String ldapRoot = System.getProperty("ldap.rootDN");
		// ldap.rootDN replaces the derived base DN; if ldap.useRoots is also true, the rootDSE
		// lookup below overrides both.
		if (ldapRoot != null)
			domainDN = ldapRoot;

		// Override to use LDAPRootDSE entry to determine DN path
		String ldapUseDSERoot = System.getProperty("ldap.useRoots");
		boolean useLDAPRootDSE = (ldapUseDSERoot != null && ldapUseDSERoot.equalsIgnoreCase("true"));

		//
		// Set up authentication details
		//
		String ldapServerType = System.getProperty("ldap.servertype");
		// An unset ldap.servertype or the value "AD" selects the isActiveDirectory path; any other
		// value uses the memberUid scan.
		boolean isActiveDirectory = (ldapServerType == null || ldapServerType.equalsIgnoreCase("AD"));

		DirContext ctx = null;
		try {
			//
			// Authenticate
			//
			ctx = authenticate(ldapUrl, userPrincipal, password, isActiveDirectory);

			//
			// if we need to use rootDSE, we need to get domainDN
			//
			if (useLDAPRootDSE) {
				List<LDAPNode> ldapRoots = listRoot(ctx);
				if (ldapRoots.size() > 0) {
					// Only the first naming context is used; if none come back, the base DN chosen
					// above is kept.
					domainDN = ldapRoots.get(0).DN;
				}
				else {
					System.out.println("Failed to get DSE roots");
				}
			}

			System.out.println("LDAP DN:" + domainDN);

			//
			// Authenticated
			//
			System.out.println("LDAP successfully authenticated '" + userPrincipal + "'");

			//
			// Get the groups
			//
			if (isActiveDirectory)
				return getActiveDirectoryLDAPUser(ctx, userPrincipal, username, domain, domainDN, callback);
			else
				return getOpenDirectoryLDAPUser(ctx, userPrincipal, username, domain, domainDN, callback);
		}

		catch (AuthenticationException ex) {
			// Only authentication and communication errors are translated; other naming errors
			// propagate unchanged. The finally block closes the context on every path, including
			// after a successful group lookup, so the returned LDAPUser holds no open connection.
			callback.logError("LDAP Error", ex.toString());
			throw new LDAPException("Invalid LDAP user name or password", ex);
		}
		catch (CommunicationException cex) {
			callback.logError("LDAP Communication Error", "LDAP URL:" + ldapUrl + " " + cex.toString());
			throw new LDAPException("Failed to connect to LDAP server", cex);
		}
		finally {
			if (ctx != null)
				ctx.close();
		}
	}


	private static LDAPUser getActiveDirectoryLDAPUser(DirContext ctx, String userPrincipal, String username, String domain, String domainDN, LDAPCallback callback) throws Exception {

		//
		// Get LDAP user
		//
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		String ldapUserQueryTemplate = System.getProperty("ldap.userQuery");
		if (ldapUserQueryTemplate == null)
			ldapUserQueryTemplate = "(&(userPrincipalName=${userPrincipal})(objectClass=user))";

		// userPrincipal, username and domain go through escapeFilterValue before substitution, so
		// filter metacharacters in them match literally instead of changing the filter.
		String ldapUserQuery = ldapUserQueryTemplate
				.replace("${userPrincipal}", escapeFilterValue(userPrincipal))
				.replace("${username}", escapeFilterValue(username))
				.replace("${domain}", escapeFilterValue(domain))
				.replace("${domainDN}", domainDN);

		System.out.println("Running LDAP query '" + domainDN + "', '" + ldapUserQuery + "'");

		NamingEnumeration<SearchResult> ne = ctx.search(domainDN, ldapUserQuery, controls);
		if (!ne.hasMore()) {
			System.out.println("LDAP query returned no results");
			callback.logError("LDAP Error", "Cannot find userPrincipal:" + userPrincipal + " in " + domainDN);
			throw new LDAPException("LDAP Error: failed to find user in directory");
		}
		// Only the first search result is used; further matches are ignored.
		SearchResult userEntry = ne.next();
		System.out.println("LDAP query returned '" + userEntry.getNameInNamespace() + "'");

		//
		// Get group membership
		//
		Set<String> groups = new HashSet<String>();
		getActiveDirectoryGroupMembership(ctx, userEntry.getNameInNamespace(), groups);

		//
		// Done
		//
		LDAPUser ldapUser = new LDAPUser();
		ldapUser.userPrincipal = userPrincipal;
		ldapUser.username = username;
		ldapUser.groups = groups;
		return ldapUser;
	}

	/**
	 * Recursive group membership handling.
	 */
	private static void getActiveDirectoryGroupMembership(DirContext ctx, String dn, Set<String> groups)  throws Exception {
		try {
			// The membership attribute defaults to memberOf and can be changed with
			// ldap.groupMembershipAttr. If a DN cannot be found, the catch logs it and keeps the
			// groups gathered so far.
			String groupMembershipAttribute = System.getProperty("ldap.groupMembershipAttr", "memberOf");
			Attributes memberOfAtts = ctx.getAttributes(dn, new String[]{groupMembershipAttribute});
			Attribute memberOf = memberOfAtts.get(groupMembershipAttribute);
			if (memberOf != null) {
				for (int i = 0; i < memberOf.size(); i++) {
					String groupDN = memberOf.get(i).toString();
					boolean nameHasSlashes = false; // Special case - group name has / or \ in its name and we should parse the name for query-ability
					String groupCN; // Common name of group
					//
					// A DN with / or \ in the name is not queried; the CN is parsed from the DN instead
					//
					if (groupDN.contains("/") || groupDN.contains("\\\\")) {
						String[] dnFields = groupDN.split("[=,]");
						// Splitting on "=" and "," takes the second field as the name:
						// "CN=A/B,OU=Groups,DC=x" gives "A/B". A DN with no "=" or "," is used
						// whole.
						groupCN = (dnFields.length > 1 ? dnFields[1] : groupDN);
						// Turns each double backslash into a single one.
						groupCN = groupCN.replace("\\\\", "\\"); // LDAP escaped them already
						nameHasSlashes = true;
					}
					else {
						//
						// Get the CN (common name) of the group
						//
						Attributes atts = ctx.getAttributes(groupDN, new String[]{"CN"});
						Attribute att = atts.get("CN");
						groupCN = att.get().toString();
					}
					// The check ends cycles: a group name already collected is neither re-added
					// nor recursed into, so circular nesting terminates. Because the check is by
					// common name, a second group with a name already seen is not explored.
					if (!groups.contains(groupCN)) {
						groups.add(groupCN);
						System.out.println("'" + dn + "' is memberOf:'" + groupCN + "' (DN='" + groupDN + "')");

						//
						// Also get any memberships this group is a part of
						//
						if (!nameHasSlashes) {
							// Depth-first recursion on the group's DN adds any parent groups to
							// the same shared set.
							getActiveDirectoryGroupMembership(ctx, groupDN, groups);
						}
						else {
							System.out.println("WARNING: '" + groupDN + "' contains '/' or '\\' and cannot be queried for nested group membership. ");	
						}
					}
				}
			}
		}
		catch (NameNotFoundException ex) {
			System.out.println("WARNING: Failed to get 'memberOf' attribute from DN='" + dn + "'.\n" + ex.toString());
		}
	}

	/**
	 * Find the groups of a user by scanning the memberUid attribute of all
	 * apple-group and posixGroup entries.
	 */
	private static LDAPUser getOpenDirectoryLDAPUser(DirContext ctx, String userPrincipal, String username, String domain, String domainDN, LDAPCallback callback) throws Exception {

		//
		// Find all groups that the user is a member of
		//
		System.out.println("Running LDAP query '" + domainDN + "', " + "(|(objectClass=apple-group)(objectClass=posixGroup))");
		Set<String> groups = new HashSet<String>();
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Every group entry under domainDN is fetched and scanned, so the cost grows with the
		// total number of groups, not the user's memberships.
		NamingEnumeration<SearchResult> ne = ctx.search(domainDN, "(|(objectClass=apple-group)(objectClass=posixGroup))", controls);
		while (ne.hasMore()) {
			SearchResult groupEntry = ne.next();
			System.out.println("Query returned group: '" + groupEntry.getNameInNamespace() + "'");
			Attributes atts = groupEntry.getAttributes();
			Attribute memberUids = atts.get("memberUid");
			if (memberUids != null) {
				for (int i = 0; i < memberUids.size(); i++) {
					String memberUid = memberUids.get(i).toString();
					// An exact, case-sensitive comparison against the part of the principal before
					// "@".
					if (memberUid.equals(username)) {
						Attribute cn = atts.get("cn");
						String groupCN = cn.get().toString();
						// The set absorbs duplicates when the same group name occurs more than
						// once.
						groups.add(groupCN);
						System.out.println("memberOf:'" + groupCN + "'");
					}
				}
			}
		}

		LDAPUser ldapUser = new LDAPUser();
		ldapUser.userPrincipal = userPrincipal;
		ldapUser.username = username;
		ldapUser.groups = groups;
		return ldapUser;
	}

	/**
	 * Establish a directory context connection and authenticate against it. If
	 * authenticated, a directory context will be returned. It is the
	 * responsibility of the <b>caller</b> to close the directory context after
	 * it's use is finished.
	 */
	public static DirContext authenticate(String ldapUrl, String userPrincipal, String password, boolean isActiveDirectory) throws Exception {
		System.out.println("LDAP authenticate '" + userPrincipal + "' against '" + ldapUrl + "'");
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapUrl);
		// Referrals returned by the server are followed automatically rather than raised as
		// exceptions.
		env.put(Context.REFERRAL, "follow");
		// An empty principal gives an anonymous bind. A non-empty principal with an empty password
		// is refused, because a simple bind with an empty password is an unauthenticated bind that
		// many servers accept as successful.
		if (userPrincipal.length() > 0) {
			if (password.length() == 0) {
				throw new RuntimeException("Missing password");
			}
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			if (isActiveDirectory && !Boolean.getBoolean("ldap.useFullUID")) {
				env.put(Context.SECURITY_PRINCIPAL, userPrincipal);
			} else {
				String securityPrincipal = toUID(userPrincipal);
				env.put(Context.SECURITY_PRINCIPAL, securityPrincipal);
			}
			env.put(Context.SECURITY_CREDENTIALS, password);
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		return new InitialDirContext(env);
	}


	public static List<LDAPNode> listDirectory(DirContext ctx, final String directoryDN) throws Exception {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		// Lists only the direct children. A size limit or partial-result error ends the loop but
		// keeps the entries read so far.
		NamingEnumeration<SearchResult> results = ctx.search(directoryDN, "(objectClass=*)", controls);
		List<LDAPNode> resultList = new ArrayList<LDAPNode>();
		try {
			while (results.hasMore()) {
				SearchResult sr = results.next();
				resultList.add(new LDAPNode(sr.getName(), sr.getNameInNamespace(), sr.getAttributes()));
			}
		}
		catch (SizeLimitExceededException slex) {
			System.out.println("listDirectory() - SizeLimitExceededException - ignored");
		}
		catch (PartialResultException e) {
		}
		return resultList;
	}

	public static List<LDAPNode> listRoot(DirContext ctx) {
		List<LDAPNode> rootNodes = new ArrayList<LDAPNode>();
		try {
			// The empty name addresses the root DSE, whose namingContexts attribute lists the
			// server's top-level DNs.
			Attributes ldapServerAttributes = ctx.getAttributes("", new String[] { "namingContexts" });
			Attribute namingContextsAttribute = ldapServerAttributes.get("namingContexts");
			if (namingContextsAttribute != null) {
				for (NamingEnumeration<?> namingContexts = namingContextsAttribute.getAll(); namingContexts.hasMore();) {
					String namingContextDN = (String) namingContexts.next();
					// Entries that do not resolve to a DirContext are skipped. Each child context
					// is closed once its attributes have been read.
					Object namingContext = ctx.lookup(namingContextDN);
					if (namingContext instanceof DirContext) {
						// This is a node we can do more searching from
						Attributes attributes = ((DirContext) namingContext).getAttributes("");
						((DirContext) namingContext).close();
						// The display name is the first RDN, so "dc=corp,dc=com" becomes
						// "dc=corp".
						rootNodes.add(new LDAPNode(namingContextDN.split(",")[0], namingContextDN, attributes));
					}
				}
			}

		}
		catch (SizeLimitExceededException e) {
			System.out.println("listRoot() - SizeLimitExceededException - ignored");
		}
		catch (NamingException e) {
			// Any other naming error is printed, and whatever nodes were collected before it are
			// returned.
			e.printStackTrace();
		}
		return rootNodes;
	}



	/**
	 * Return the Group that is required for access to the server (if any)
	 */
	private static String getRequiredGroup() throws Exception {
		return System.getProperty("ldap.requiredgroup");
	}


	private static GroupMapping[] getGroupMap() throws Exception {
		List<GroupMapping> groupList = new ArrayList<GroupMapping>();
		System.out.println("Get map of LDAP Groups to CatDV");
		Properties props = System.getProperties();
		Enumeration iter = new SortedEnumeration(props.propertyNames());
		while (iter.hasMoreElements()) {
			String key = (String)iter.nextElement();
			if (key.startsWith("ldap.map.group")) {
				String groups = props.getProperty(key);
				// substring(14) removes the 14-character "ldap.map.group" prefix, so the key
				// "ldap.map.group2" pairs with "ldap.map.catdvrole2".
				String role = props.getProperty("ldap.map.catdvrole" + key.substring(14));
				groupList.add(new GroupMapping(parseGroups(groups), role));
				System.out.println(groups + " -> " + role);
			}
		}
		return groupList.toArray(new GroupMapping[groupList.size()]);
	}

	private static String[] parseGroups(String ampersandSeparatedGroupList) {
		// Groups are separated by " && " with spaces around it. "&amp;" is decoded after
		// splitting, so a name can contain "&". For example, "Sales &amp; Ops && Editors" gives
		// ["Sales & Ops", "Editors"].
		String[] groups = ampersandSeparatedGroupList.split(" && ");
		for (int i=0; i<groups.length; i++) {
			groups[i] = groups[i].replace("&amp;", "&");
		}
		return groups;
	}

	/**
	 * UserPrincipal is in the format: name@domain
	 * This function returns the uid=name,cn=users,dc=... form.
	 * @return the userPrincipal in distinguished name form suitable for LDAP binding.
	 */
	private static String toUID(String userPrincipal) throws Exception {
		// Only the first two "@" fields are used; any further fields are ignored.
		String[] userPrincipalFields = userPrincipal.split("@");
		if (userPrincipalFields.length < 2) {
			throw new Exception("not '@' in userPrincipal");
		}
		String username = userPrincipalFields[0];
		String domainName = userPrincipalFields[1];
		StringBuilder uid = new StringBuilder();
		uid.append("uid=").append(username).append(",cn=users,").append(toDC(domainName));
		return uid.toString();
	}

	private static String toDC(String domainName) {
		StringBuilder buf = new StringBuilder();
		// ldap.prefix is placed verbatim before the dc parts and joined with a comma: prefix
		// "ou=people" and "corp.com" give "ou=people,dc=corp,dc=com".
		String ldapPrefix = System.getProperty("ldap.prefix");
		if (ldapPrefix != null)
			buf.append(ldapPrefix);

		for (String domainPart : domainName.split("\\.")) {
			// Empty parts from leading, trailing or doubled dots are skipped, so ".corp..com"
			// still gives "dc=corp,dc=com".
			if (domainPart.length() == 0) {
				continue;
			}
			if (buf.length() > 0) {
				buf.append(",");
			}
			buf.append("dc=").append(domainPart);
		}
		return buf.toString();
	}

	/**
	 * Escape a value for use inside an LDAP search filter.
	 */
	private static String escapeFilterValue(String value) {
		StringBuilder buf = new StringBuilder();
		// Each backslash, asterisk, parenthesis or NUL becomes a backslash plus two hex digits, as
		// RFC 4515 requires. Since each input character is handled once, inserted backslashes are
		// never escaped again: "a*(b)" becomes "a\2a\28b\29".
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': buf.append("\\5c"); break;
				case '*': buf.append("\\2a"); break;
				case '(': buf.append("\\28"); break;
				case ')': buf.append("\\29"); break;
				case '\0': buf.append("\\00"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}

}
