/*
 * Decodes numeric registration codes into license details and uses them to admit or refuse the
 * server, its clients, web clients and plugins. decrypt4 turns a base-36 code into a RegDetails
 * through modular exponentiation, bit-field extraction and a checksum, and canonicalHash binds the
 * code to the registered name. The constructor validates the server's own code, read from system
 * properties, and keeps its connection limit, enterprise flag and expiry. The static check and
 * description methods each repeat the same sequence of decode, hash match, product test and expiry
 * test for other kinds of code. validate and allocateLicense share the caller's live connection
 * list and the recentConnections list: validate admits or rejects each new connection and records
 * it once per host, and allocateLicense counts those records before handing out the shared client
 * code.
 */
package telvabex.catdv.server;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.global.KillList;
import telvabex.catdv.shared.SConnection;
import telvabex.util.Timestamp;

/** Manages the logic of license keys for controlling the number of
 * platforms and users.
 */
public class RegistrationSupport {
	private static final boolean DEBUG = false;
	
	/**
	 * The caller's own list is stored by reference, so connections that validate removes for
	 * idleness also disappear for the owner.
	 */
	private List<ClientConnection> currentConnections;		// current open connections to server
	/**
	 * Holds at most one entry per host, because validate drops older entries for the same host.
	 * allocateLicense prunes entries idle four hours or more, and entries belonging to the
	 * requesting host.
	 */
	private List<ClientConnection> recentConnections;		// connections seen in the last 4 hours
	/**
	 * Comes from the 12-bit numLicenses field, so it lies in 0..4095. Only non-worker connections
	 * count against it.
	 */
	private int maxConnections;
	private boolean isEnterprise;
	/**
	 * Null when the code carries no expiry, that is when its expiry field is below 32.
	 */
	private Timestamp expiryDate;
	private String regUser;									// registered server user name
	private String regCode;									// server registration code
	
	/**
	 * Each check throws a RuntimeException with its own message, so construction fails on the
	 * first problem. The db letter selects the product rule: 'O' and 'S' need SERVER_ORACLE_50,
	 * 'M' accepts any of the three 5.0 server products, and any other letter skips the
	 * database-specific test.
	 */
	public RegistrationSupport(List<ClientConnection> clientConnections, char db) throws Exception {
		this.currentConnections = clientConnections;
		this.recentConnections = new ArrayList<ClientConnection>();
		this.regUser = System.getProperty("reg.user");
		this.regCode = System.getProperty("reg.code");
		
		// Testing both-missing before either-missing gives the two cases different messages.
		if (regUser == null && regCode == null)
			throw new RuntimeException("No registration code specified (missing catdv.properties file?)");
		if (regUser == null || regCode == null)
			throw new RuntimeException("Incomplete CatDV Server registration code specified");

		// The kill list is consulted on the raw code before any decoding.
		if (KillList.isKilledServerLicense(regCode))
			throw new RuntimeException("Bad reg code");

		RegDetails reg = decrypt4(regCode);
		if (reg == null)
			throw new RuntimeException("Server registration code is not valid");

		// canonicalHash trims and upper-cases the name, so differences in case or surrounding
		// spaces do not break the match.
		int hash = canonicalHash(regUser);
		if (hash != reg.hash)
			throw new RuntimeException("Server registration code isn't valid");

		if (reg.product == SERVER_MYSQL_10 || reg.product == SERVER_ORCL_10 || reg.product == SERVER_ENTERPRISE_10)
			throw new RuntimeException("That code is only valid with CatDV Server 3.5");
		
		if (db == 'O' && reg.product != SERVER_ORACLE_50)
			throw new RuntimeException("Your CatDV Server license is not valid for use with Oracle");
		if (db == 'S' && reg.product != SERVER_ORACLE_50)
			throw new RuntimeException("Your CatDV Server license is not valid for use with MS SQL Server");
		if (db == 'M' && (reg.product != SERVER_WORKGROUP_50 && reg.product != SERVER_ENTERPRISE_50 && reg.product != SERVER_ORACLE_50))
			throw new RuntimeException("That is not a valid CatDV Server license");

		// An issued value below 4985 also sets server68 and server69, so such a code is refused
		// here whatever its maintenance flag.
		if (reg.server67)
			throw new RuntimeException("That license is only valid for CatDV Server 6.7");
		if (reg.server68 && !reg.hasMaintenance)
			throw new RuntimeException("That license is only valid for CatDV Server 6.8");
		if (reg.server69 && !reg.hasMaintenance)
			throw new RuntimeException("That license is only valid for CatDV Server 6.9");
		
		this.isEnterprise = reg.product == SERVER_ENTERPRISE_50 || reg.product == SERVER_ORACLE_50;
		// An expiry of 0 gives null, and the test below is skipped. An expiry of 6000 builds a
		// Timestamp from that value.
		this.expiryDate = reg.expiry < 32 ? null : new Timestamp(reg.expiry);
		if (expiryDate != null && expiryDate.compareTo(Timestamp.now()) < 0)
			throw new RuntimeException("Server trial has expired");

		this.maxConnections = reg.numLicenses;
	}

	/**
	 * Returns String describing server connections allowed by specified registration code
	 * @param detailed If true include additional details (e.g. maintenance flag, web client, etc)
	 */
	public static String getLicenseDescription(boolean detailed, String regUser, String regCode, String webUser, String webCode) { 
		// Never throws for a bad server code; every failure becomes a returned message. A code
		// that unpad reduces to an empty string or to characters outside base 36 makes BigInteger
		// throw, and that exception's text is returned.
		if (regUser == null || regCode == null || regUser.trim().length() == 0 || regCode.trim().length() == 0)
			return "Incomplete registration details";
		
		RegDetails reg;
		try {
			reg = decrypt4(regCode);
		}
		catch (Exception ex) {
			return ex.toString();
		}

		// Codes beginning with the placeholder "XXXX-XXXX" get a prompt instead of an error.
		if (reg == null)
			return regCode.startsWith("XXXX-XXXX") ? "Please Enter a valid registration code"
													: "Server registration code is not valid";

		int hash = canonicalHash(regUser);
		if (hash != reg.hash)
			return "Server registration code isn't valid";

		// Accepts only products 12 to 14, SERVER_WORKGROUP_50 through SERVER_ORACLE_50.
		if (reg.product < SERVER_WORKGROUP_50 || reg.product > SERVER_ORACLE_50)
			return "Server registration code is for a different product or version";

		if (reg.server67)
			return "Server license valid for 6.7 and earlier only";
		if (reg.server68 && !reg.hasMaintenance)
			return "Server license valid for 6.8 and earlier only";
		if (reg.server69 && !reg.hasMaintenance)
			return "Server license valid for 6.9 and earlier only";
		
		// Products 13 and 14 are both described as Enterprise. Product 12 with 25 licenses reads
		// "... Workgroup Server for 25 users".
		String msg = "CatDV " + (reg.product == SERVER_WORKGROUP_50 ? "Workgroup" : "Enterprise") + " Server for " + reg.numLicenses + " users";
		if (reg.liveHTML)
			msg += " with HTML Publisher";

		if (!detailed) 
			return msg;

		if (reg.hasMaintenance)
			msg += " (includes maintenance)";
		// This threshold is 100, not 32, so expiry values from 32 to 100 are enforced by the other
		// methods but are not printed here.
		if (reg.expiry > 100)
			msg += (webCode == null ? "\nExpires " : ", expires ") + new Timestamp(reg.expiry).toShortString();

		if (webCode != null && webCode.trim().length() > 0) {
			msg += ".\n";
			// A blank web user name falls back to the server's registered name.
			if (webUser == null || webUser.trim().length() == 0)
				webUser = regUser;
			// This decode sits outside the try block, so an exception from parsing the web code
			// reaches the caller.
			RegDetails reg2 = decrypt4(webCode);
			int hash2 = canonicalHash(webUser);
			if (reg2 == null || hash2 != reg2.hash)
				msg += "Web client registration code isn't valid";
			else if (reg2.product != CATDV_WEBCLIENT)
				msg += "Registration code not valid for Web Client";
			else if (!reg2.isCurrent)
				msg += (reg2.server68 ? "Web Client 6.8 license only" : "Web Client 6.9 license only") + " (" + reg2.numLicenses + " sessions)"; 
			else {
				msg += "Web Client license for up to " + reg2.numLicenses + " sessions";
				if (reg2.expiry > 100)
					msg += ", expires " + new Timestamp(reg2.expiry).toShortString();
				if (reg2.customisbleWeb)
					msg += ", includes web customisation option";
			}
		}
	
		return msg;
	}

	/**
	 * Returns a short string describing the client, including number of users and expiry
	 */
	public static String getClientDescription(String regUser, String regCode) {
		// Returns null for blank input, where getLicenseDescription returns a message.
		if (regUser == null || regCode == null || regUser.trim().length() == 0 || regCode.trim().length() == 0)
			return null;

		RegDetails registration;
		try {
			registration = decrypt4(regCode);
		}
		catch (Exception ex) {
			return ex.toString();
		}
		
		if (registration == null || registration.pkVersion != RegDetails.VER4)
			return "Invalid registration";

		if (registration.hash != canonicalHash(regUser))
			return "Invalid Registration";
			
		StringBuffer buff = new StringBuffer();

		int product = registration.product;

		// The flags cascade: Pegasus implies enterprise, enterprise and browse-only imply
		// workgroup, and workgroup implies pro. The first branch that matches below names the
		// license, so CATDV_BROWSE_50 is described as a Workgroup Client.
		boolean allowPegasus = (product == CATDV_PEGASUS);
		boolean allowEnterprise = (product == CATDV_ENTERPRISE_50) || (product == CATDV_ENT_TETHERED) || allowPegasus;
		boolean allowBrowseOnly = (product == CATDV_BROWSE_50);
		boolean allowWorkgroup = (product == CATDV_PRO_WORKGROUP_50) || (product == CATDV_WG_TETHERED) || allowEnterprise || allowBrowseOnly;
		boolean allowPro = (product == CATDV_PRO_STANDALONE_50) || allowWorkgroup;

		if (allowPegasus)
			buff.append("CatDV Pegasus Client");
		else if (allowEnterprise)
			buff.append("CatDV Enterprise Client");
		else if (allowWorkgroup)
			buff.append("CatDV Workgroup Client");
		else if (allowPro)
			buff.append("CatDV Pro Non-Networked");
		else
			return "Not a CatDV Pro License";

		// code1
		boolean allowMXF = (registration.code1 & (1<<10)) != 0;
		// Bits 9, 10 and 11 of code1 are the bits that decrypt4 also stores as liveHTML, option3
		// and option4.
		boolean allowArchiving = (registration.code1 & (1<<11)) != 0;
		boolean allowLibrary = (registration.code1 & (1<<9)) != 0;

		// With both bits set the text reads " with MXF & Archiving". When bit 9 is also set,
		// "Library Archive" replaces "Archiving".
		if (allowMXF || allowArchiving) {
			buff.append(" with ");
			if (allowMXF)
				buff.append("MXF");
			if (allowArchiving && allowMXF)
				buff.append(" & ");
			if (allowArchiving)
				buff.append(allowLibrary ? "Library Archive" : "Archiving");
		}
		buff.append(" for ").append(registration.numLicenses).append(" users");

		Timestamp expiry = registration.expiry < 32 ? null : new Timestamp(registration.expiry);
		if (expiry != null)
			buff.append(" expires ").append(expiry.toShortString());
		
		return buff.toString();
	}

	/**
	 * Throws only when decoding fails. No name is checked, and null means the code has no expiry.
	 */
	public static Timestamp getExpiry(String regcode) {
		RegDetails reg = decrypt4(regcode);
		if (reg == null)
			throw new RuntimeException("Registration code is not valid");
		return reg.expiry < 32 ? null : new Timestamp(reg.expiry);
	}

	/**
	 * Returns the number of sessions the web client code allows. The product is checked before the
	 * kill list and the hash.
	 */
	public static int checkWebClient(String webUser, String webCode) {
		if (webUser == null || webCode == null || webUser.trim().length() == 0 || webCode.trim().length() == 0)
			throw new RuntimeException("Missing registration code");

		RegDetails reg = decrypt4(webCode);
		if (reg == null)
			throw new RuntimeException("Registration code is not valid");
		if (reg.product != CATDV_WEBCLIENT)
			throw new RuntimeException("Registration code not valid for Web Client");

		if (KillList.isKilledServerLicense(webCode))
			throw new RuntimeException("Bad web code");

		int hash = canonicalHash(webUser);
		if (hash != reg.hash)
			throw new RuntimeException("Registration code isn't valid");
		
		Timestamp expires = reg.expiry < 32 ? null : new Timestamp(reg.expiry);
		// The code is still valid on its expiry instant; it fails only once now is strictly later.
		if (expires != null && Timestamp.now().compareTo(expires) > 0)
			throw new RuntimeException("Web Client license expired on " + expires.toShortString());
		
		// A web code that is not current is refused, and server68 chooses which version appears in
		// the message.
		if (!reg.isCurrent) {
			if (reg.server68)
				throw new RuntimeException("License valid for Web Client 6.8 and earlier only");
			else
				throw new RuntimeException("License valid for Web Client 6.9 and earlier only");
		}
		
		return reg.numLicenses;
	}
	
	public int getMaxServerConnections() { 
		return maxConnections;
	}

	/**
	 * Returns false for blank input, an undecodable code or a product other than CATDV_WEBCLIENT.
	 * Otherwise it returns the customisation bit.
	 */
	public static boolean checkCustomisableWebClient(String webUser, String webCode) {
		if (webUser == null || webCode == null || webUser.trim().length() == 0 || webCode.trim().length() == 0)
			return false;

		RegDetails reg = decrypt4(webCode);
		if (reg == null)
			return false;
		if (reg.product != CATDV_WEBCLIENT)
			return false;
		return reg.customisbleWeb;
	}

	/**
	 * Throws rather than returning false when the code lacks the feature. The return value only
	 * reports whether the product is Enterprise or Oracle, so a Workgroup code that has the bit
	 * returns false.
	 */
	public static boolean checkHTMLPublisher(String regUser, String regCode) {
		if (regUser == null || regCode == null) 
			throw new RuntimeException("Missing registration code");

		RegDetails reg = decrypt4(regCode);

		if (reg == null)
			throw new RuntimeException("Server registration code is not valid");

		// 0x200 is bit 9, the same bit that decrypt4 stores as liveHTML.
		int htmlBit = 0x200;
		if ((reg.code1 & htmlBit) == 0)
			throw new RuntimeException("Server registration code is not valid for Live HTML Publisher");

		// there is an expiry on trial versions
		Timestamp expires = reg.expiry < 32 ? null : new Timestamp(reg.expiry);

		if (expires != null && Timestamp.now().compareTo(expires) > 0)
			throw new RuntimeException("Server registration expired on " + expires.toShortString());
		
		boolean isEnterprise = reg.product == SERVER_ENTERPRISE_50 || reg.product == SERVER_ORACLE_50;
		return isEnterprise;
	}

	/**
	 * Result of checkPluginLicense. expires is null when the activation code has no expiry.
	 */
	public static class PluginLicense {
		public boolean requiresPegasusClient;
		public boolean requiresEnterpriseServer;
		public int numLicenses;
		public Timestamp expires;
	}
	
	/**
	 * Activation codes reuse product SERVER_ENTERPRISE_10 and hash the vendor plugin name in place
	 * of a user name.
	 */
	public static PluginLicense checkPluginLicense(String vendorPluginName, String activationCode) {
		if (vendorPluginName == null || activationCode == null || vendorPluginName.trim().length() == 0 || activationCode.trim().length() == 0)
			throw new RuntimeException("Missing activation code");

		RegDetails reg = decrypt4(activationCode);
		if (reg == null)
			throw new RuntimeException("Activation code is not valid");
		if (reg.product != SERVER_ENTERPRISE_10)
			throw new RuntimeException("Activation code not valid");

		if (KillList.isKilledServerLicense(activationCode))
			throw new RuntimeException("Bad activation code");

		int hash = canonicalHash(vendorPluginName);
		if (hash != reg.hash)
			throw new RuntimeException("Activation code isn't valid");
		
		Timestamp expires = reg.expiry < 32 ? null : new Timestamp(reg.expiry);
		if (expires != null && Timestamp.now().compareTo(expires) > 0)
			throw new RuntimeException("Activation code expired on " + expires.toShortString());
		
		PluginLicense license = new PluginLicense();
		license.numLicenses = reg.numLicenses;
		license.expires = expires;
		// A set bit removes the requirement: option1 lifts the Enterprise-server requirement and
		// the liveHTML bit lifts the Pegasus-client requirement.
		license.requiresEnterpriseServer = !reg.option1;
		license.requiresPegasusClient = !reg.liveHTML;
		return license;
	}

	/**
	 * Returns true if either the HTML Publisher check or the web client check passes; all
	 * exceptions are swallowed. A null webUser falls back to regUser, but a blank one makes
	 * checkWebClient throw, so the result is false.
	 */
	public static boolean anyWebAccess(String regUser, String regCode, String webUser, String webCode) {
		try {
			checkHTMLPublisher(regUser, regCode);
			return true;
		} 
		catch (Exception ex) {
			try {
				if (webUser == null)
					webUser = regUser;
				checkWebClient(webUser, webCode);
				return true;
			} 
			catch (Exception ex2) {
			}
		}
		return false;
	}

	public Timestamp getExpiryDate() { return expiryDate; }
	public boolean isEnterprise() { return isEnterprise; }

	public String getLicenseSummary() { 
		StringBuffer buff = new StringBuffer();
		// Uses the short form of the description, without web client details.
		String desc = getLicenseDescription(false, regUser, regCode, null, null);
		buff.append("License: ").append(desc).append("\n");
		if (regUser != null)
			buff.append("Licensed To: ").append(regUser).append("\n");
		if (expiryDate != null)
			buff.append("Trial Expires: ").append(expiryDate.toShortString()).append("\n");
		// Workers and other clients are counted apart. Three clients and two workers with a limit
		// of 10 give "Connections: 3+2 of 10".
		int numClients = 0;
		int numWorkers = 0;
		for (int i = 0; i < currentConnections.size(); i++) {
			if (currentConnections.get(i).isWorker)
				numWorkers++;
			else
				numClients++;
		}
		buff.append("Connections: ").append(numClients).append("+").append(numWorkers).append(" of ").append(maxConnections);
		buff.append("\n");
		return buff.toString();
	}

	/**
	 * Unlike the other checks this one does not trim, so a code made only of spaces passes the
	 * first test and fails in decrypt4 instead.
	 */
	public static void checkValid(String user, String code) {
		if (user == null || code == null || user.length() == 0 || code.length() == 0)
			throw new RuntimeException("Not registered");

		RegDetails reg = decrypt4(code);
		if (reg == null || reg.hash != canonicalHash(user))
			throw new RuntimeException("Registration code is not valid");

		if (KillList.isKilledServerLicense(code))
			throw new RuntimeException("Bad registration code");

		if (reg.product != SERVER_WORKGROUP_50 && reg.product != SERVER_ENTERPRISE_50 && reg.product != SERVER_ORACLE_50)
			throw new RuntimeException("That is not a valid CatDV Server license");

		// isCurrent requires maintenance or an issued value of at least 5946.
		if (!reg.isCurrent)
			throw new RuntimeException("That license is not valid for this version of CatDV Server.");

		Timestamp expires = reg.expiry < 32 ? null : new Timestamp(reg.expiry);
		if (expires != null && Timestamp.now().compareTo(expires) > 0)
			throw new RuntimeException("License code expired on " + expires.toShortString());
	}

	/**
	 * Rejects by throwing. On success newConn is recorded in recentConnections but is not added to
	 * currentConnections here. newConn.details and details.user must be non-null.
	 */
	public void validate(ClientConnection newConn) {
		if (newConn.regCode == null || newConn.regCode.length() == 0)
			throw new RuntimeException("You need a registered copy of the CatDV Pro client");
		
		// The code is refused if it is on either the client kill list or the worker kill list.
		if (KillList.isKilledClientLicense(newConn.regCode))
			throw new RuntimeException("CatDV client license is not valid");

		if (KillList.isKilledWorkerLicense(newConn.regCode))
			throw new RuntimeException("Worker client license is not valid");
		
		RegDetails reg = decrypt4(newConn.regCode);
		if (reg == null)
			throw new RuntimeException("Not a valid CatDV client license");

		Timestamp expiry = reg.expiry < 32 ? null : new Timestamp(reg.expiry);
		if (expiry != null && expiry.compareTo(Timestamp.now()) < 0)
			throw new RuntimeException("Client license expired");

		// Only products 15 and 20 are workers.
		newConn.isWorker = reg.product == CATDV_WORKER_NODE_3 || reg.product == CATDV_WORKER_NODE_4;
		// Ignored connections neither count toward the per-code limit nor are limited by it.
		newConn.ignoreClient = newConn.isWorker && (newConn.details.user.startsWith("Command Line") || newConn.details.user.equals("Worker Helper 1"));
		
		// 
		// Check client-based license restrictions
		//
		
		// How many connections exist already with this regcode?
		
		ArrayList<ClientConnection> thisLicenseConnections = new ArrayList<ClientConnection>();
		// Counts existing connections that share newConn's code, leaving out ignored ones.
		for (int i = 0; i < currentConnections.size(); i++) {
			ClientConnection c = currentConnections.get(i);
			if (newConn.regCode.equals(c.regCode) && !c.ignoreClient)
				thisLicenseConnections.add(c);
		}

		// With numLicenses 2 and two matching connections, 2 >= 2, so the limit is exceeded.
		boolean exceededClientLicense = !newConn.ignoreClient && thisLicenseConnections.size() >= reg.numLicenses;
		
		// Check idle time of all such connections
		if (exceededClientLicense) {
			for (int i = 0; i < thisLicenseConnections.size(); i++) {
				ClientConnection connection = thisLicenseConnections.get(i);
				// getIdleTime is in seconds, matching the 4*3600 used in allocateLicense; 3700
				// seconds gives 61 minutes. Only the first connection that qualifies is removed,
				// which frees exactly one slot.
				int idleMinutes = connection.getIdleTime()/60;
				// after 60 minutes, terminate the host of same name
				// after 10 hours terminate anyone
				if ((connection.details.sameHost(newConn.details) && idleMinutes > 60) || idleMinutes > 600) {
					System.out.println("You have reached your client license maximum so the following idle connection is being terminated:\n  " + connection);
					currentConnections.remove(connection);
					thisLicenseConnections.remove(connection);
					exceededClientLicense = false;
					break;
				}
			}
		}

		//
		// Check server-based license restrictions
		// 
		
		int numConnections = 0;
		// Counts every non-worker connection, ignored ones included, after any removal made above.
		for (int i = 0; i < currentConnections.size(); i++)
			if (!currentConnections.get(i).isWorker) numConnections++;
		
		// Worker connections are never refused by the server-wide limit.
		boolean exceededServerLicense = !newConn.isWorker && numConnections >= maxConnections;
		if (exceededServerLicense) {
			// Check idle time of all such connections
			for (int i = 0; i < thisLicenseConnections.size(); i++) {
				// Only connections sharing newConn's code, idle over 600 minutes, are candidates.
				// At most one is removed.
				ClientConnection connection = thisLicenseConnections.get(i);
				int idleMinutes = connection.getIdleTime()/60;
				// after 10 hours, kill an idle connection
				if (idleMinutes > 600) {
					System.out.println("You have reached your server license maximum so the following idle connection is being terminated:\n  " + connection);
					currentConnections.remove(connection);
					numConnections--;
					exceededServerLicense = false;
					break;
				}
			}
		}

		if (exceededClientLicense || exceededServerLicense) {
			System.out.println("The following users are connected:");
			for (int i = 0; i < currentConnections.size(); i++)
				System.out.println("  " + currentConnections.get(i));
		}
		
		// When both limits are exceeded, the server limit is the one reported.
		if (exceededServerLicense) {
			throw new RuntimeException("Too many networked users, server license allows max " + maxConnections);
		}
		else if (exceededClientLicense) {
			throw new RuntimeException("Too many users sharing same client license, licence allows max " + reg.numLicenses);
		}

		
		// 
		// Client is OK to connect; keep one entry per host
		// in the recentConnections list
		//
		
		for (int i = 0; i < recentConnections.size(); i++) {
			// Stepping i back after a removal keeps the loop on the element that shifted into slot
			// i.
			if (recentConnections.get(i).details.sameHost(newConn.details)) {
				recentConnections.remove(i);
				i--;
			}
		}
		
		this.recentConnections.add(newConn);
	}
	
	/**
	 * Returns null when no client code is configured. Otherwise it returns the shared client code
	 * or throws.
	 */
	public String allocateLicense(SConnection clientDetails) {
		String clientRegCode = System.getProperty("client.regcode");
		String clientRegUser = System.getProperty("client.reguser");
		
		if (clientRegCode == null || clientRegCode.length() == 0)
			return null;
		
		RegDetails reg = decrypt4(clientRegCode);
		if (reg == null || clientRegUser == null || reg.hash != canonicalHash(clientRegUser))
			throw new RuntimeException("License server is not configured correctly");

		//
		// Check license ...
		//
		int product = reg.product;
		boolean allowEnterprise = (product == CATDV_ENTERPRISE_50) || (product == CATDV_ENT_TETHERED) || product == CATDV_PEGASUS;
		boolean allowBrowseOnly = (product == CATDV_BROWSE_50);
		boolean allowWorkgroup = (product == CATDV_PRO_WORKGROUP_50) || (product == CATDV_WG_TETHERED) || allowEnterprise || allowBrowseOnly;
		boolean allowPro = product == CATDV_PRO_STANDALONE_50 || allowWorkgroup;
	
		if (!allowPro)
			throw new RuntimeException("License server has incorrect license");
		
		// expiry is compared with today's day count; values below 32 mean the code never expires.
		if (reg.expiry >= 32 && reg.expiry < Timestamp.now().getDays())
			throw new RuntimeException("License server license has expired");
		
		// fail if we don't like this one
		if (KillList.isKilledClientLicense(clientRegCode))
			throw new RuntimeException("License server license is not valid");
						
		//
		// Allow if one unused
		//
		System.out.println("Client is requesting license code from server: " + clientDetails);
		int numInUse = 0;
		// Drops entries for the requesting host and entries idle four hours or more, so the
		// requester's own earlier entry is never counted. Remaining entries whose code equals the
		// client code, ignoring case, count as in use.
		for (int i = 0; i < recentConnections.size(); i++) {
			ClientConnection conn = recentConnections.get(i);
			int FOURHOURS = 4*3600;
			if (!conn.details.sameHost(clientDetails) && conn.getIdleTime() < FOURHOURS) {
				if (conn.regCode.equalsIgnoreCase(clientRegCode))
					numInUse++;
			}
			else {
				recentConnections.remove(i);
				i--;
			}
		}
		int numAvailable = reg.numLicenses;
		System.out.println(numInUse + " of " + numAvailable + " licenses in use");

		// With 5 licenses and 4 in use, 4 < 5, so the code is returned.
		if (numInUse < numAvailable |DEBUG) {
			return clientRegCode;
		}
		else {
			for (int i = 0; i < recentConnections.size(); i++) {
				ClientConnection conn = recentConnections.get(i);
				System.out.println(i + ": " + conn);
			}

			throw new RuntimeException("License server licenses are all used up");
		}
	}

	// =======================================================================

	private static RegDetails decrypt4(String code) {
		// Only null returns null here. Other malformed input throws from the BigInteger parse.
		if (code == null) return null; // "missing code";
		
		// unpad strips separators, and the rest is read as a base-36 number.
		BigInteger c = new BigInteger(unpad(code), 36);
		BigInteger d = new BigInteger("13139881895670509506502780855487610192275813554783");
		BigInteger n = new BigInteger("53465688604476248649601053603951401223141750625441");
		// m is c raised to d modulo n. The license fields are packed into the low bits of m.
		BigInteger m = c.modPow(d, n);

		RegDetails reg = new RegDetails();
		// The version comes from the last six decimal digits of the modulus, not from the code.
		reg.pkVersion = n.mod(new BigInteger("1000000")).intValue();
		if (reg.pkVersion != RegDetails.VER4)
			return null; // "incompatible version";
		
		// Each intValue keeps the low 32 bits of the shifted value. Because the shift is 96, code3
		// covers bits 96 to 127.
		reg.hash    = m.intValue();						// 32 bit hash of username
		reg.code1   = m.shiftRight(32).intValue();		// 32 bits containing product & options
		reg.code2   = m.shiftRight(64).intValue();		// 16 bits expiry and 12 bits #users
		reg.code3   = m.shiftRight(96).intValue();		// 32 bits containing issued date and checksum byte

		// Any set bit at position 144 or above rejects the code.
		int topbits = m.shiftRight(144).intValue();		// should be zero
		if (topbits != 0) 
			return null; // "bad length";
		
		// Both values are 15 bits wide: expiry is taken from bits 16 to 30 of code2, and issued
		// from the low bits of code3.
		reg.expiry 	= (short) ((reg.code2 >> 16) & 0x7fff);
		reg.issued 	= (short) ((reg.code3 >>  0) & 0x7fff);

		reg.allowMac = (reg.code1 & (1<<16)) != 0;
		reg.allowPC  = (reg.code1 & (1<<17)) != 0;
		reg.allowPro = (reg.code1 & 0xff) == 2;
		reg.allowStandard = (reg.code1 & 0xff) == 1 || reg.allowPro;

		// 12 bits, so at most 4095 users.
		reg.numLicenses = reg.code2 & 0xfff;			// Max number of users
		reg.product = reg.code1 & 0xff; 				// Main product code
		reg.option1 = (reg.code1 & (1<<8)) != 0;
		reg.liveHTML = (reg.code1 & (1<<9)) != 0;		// HTML Publisher, Pro: Library and Pegasus
		reg.option3 = (reg.code1 & (1<<10)) != 0;		// MXF
		reg.option4 = (reg.code1 & (1<<11)) != 0;		// Archive
		reg.customisbleWeb = (reg.code1 & (1<<12)) != 0;// Customisable web client
		reg.option6 = (reg.code1 & (1<<13)) != 0;

		// The thresholds rise (4985, 5488, 5946), so server67 implies server68, and server68
		// implies server69.
		reg.server67 = reg.issued < 4985;
		reg.server68 = reg.issued < 5488;

		boolean concatMaintenance = (reg.code1 & (1<<19)) != 0; // flag that withholds maintenance
		// Maintenance needs bit 19 clear and an issued value of at least 5392.
		reg.hasMaintenance = !concatMaintenance && reg.issued >= 5392;
		reg.server69 = reg.issued < 5946;

		reg.isCurrent = reg.hasMaintenance || !reg.server69;

		// Worked example: code1 300 gives 300 % 255 = 45. code2 327683 gives 327683 % 255 = 8. 45
		// ^ 8 = 37, so bits 24 to 30 of code3 must equal 37. A negative code1 gives a negative
		// remainder, and the 0x7f mask keeps only 7 bits.
		int code2 = reg.code2 & 0x7fffffff;
		int chk5 = (reg.code1 % 255) ^ (code2 % 255);	chk5 &= 0x7f;
		int ck = (reg.code3>>>24) & 0x7f;
		if (ck != chk5) return null; //"bad checksum";
		
		return reg;
	}
	
	// case-insensitive hash of a registration name
	private static int canonicalHash(String s) {
		// Arithmetic wraps on int overflow. "A" gives 14937*1001 + 1001/1 + 65 = 14953003, and an
		// empty or blank name gives 1001.
		s = s.trim().toUpperCase();
		int hash = 1001;
		for (int i = 0; i < s.length(); i++) {
			hash = 14937 * hash + (hash / (i+1)) + s.charAt(i);
		}
		return hash;
	}

	/**
	 * Keeps characters from '0' to 'z', so "AB-12 CD" becomes "AB12CD". Some punctuation in that
	 * range, such as ':' or '_', survives and then makes the base-36 parse throw.
	 */
	private static String unpad(String orig) {
		StringBuffer buff = new StringBuffer(orig.length());
		for (int i = 0; i < orig.length(); i++) {
			char c = orig.charAt(i);
			if (c >= '0' && c <= 'z')
				buff.append(c);
		}
		return buff.toString();
	}

	// Product codes
	public static char CATDV_STD_40 = 1;				// Standard Client
	public static char CATDV_PRO_40 = 2;				// Pro Client
	public static char LCPLUS_10 = 3;
	public static char SERVER_MYSQL_10 = 4;
	public static char SERVER_ORCL_10 = 5;
	public static char SERVER_ENTERPRISE_10 = 6;
	public static char CATDV_STD_50 = 7;				// Standard Client
	public static char CATDV_PRO_STANDALONE_50 = 8;		// Pro Standalone Client
	public static char CATDV_PRO_WORKGROUP_50 = 9;		// Pro Workgroup Client
	public static char CATDV_ENTERPRISE_50 = 10;		// Pro Enterprise Client
	public static char CATDV_BROWSE_50 = 11;			// Browse Only Networked Client
	/**
	 * Products 12 to 14 form the server range tested in getLicenseDescription. These char
	 * constants widen to int when compared with product.
	 */
	public static char SERVER_WORKGROUP_50 = 12;
	public static char SERVER_ENTERPRISE_50 = 13;
	public static char SERVER_ORACLE_50 = 14;
	public static char CATDV_WORKER_NODE_3 = 15;
	public static char CATDV_BOLTON = 16;
	public static char CATDV_ENT_TETHERED = 17;
	public static char CATDV_WG_TETHERED = 18;
	public static char CATDV_WEBCLIENT = 19;			// Web client
	public static char CATDV_WORKER_NODE_4 = 20;
	public static char CATDV_PEGASUS = 21;				// Pegasus Client
	public static char CATDV_RESTAPI = 22;				// REST API

	/**
	 * decrypt4 fills every field except regUser.
	 */
	private static class RegDetails {
		public static final int VER4 = 625441;
		
		String regUser;
		int hash;
		int pkVersion;

		int code1;
		int code2;
		int code3;
	
		/**
		 * 15-bit values taken from code2 and code3. Expiry values below 32 mean no expiry.
		 */
		short expiry;
		short issued;
		
		boolean allowMac;
		boolean allowPC;
		boolean allowStandard;
		boolean allowPro;
		
		int numLicenses;
		int product;
		
		boolean option1;
		boolean liveHTML;		// Live HTML Publisher
		boolean option3;		// MXF license
		boolean option4;		// Archiving
		boolean customisbleWeb; // Web client knows it can be customised
		boolean option6;
		
		boolean server67;
		boolean server68;
		boolean server69;
		boolean hasMaintenance;
		
		boolean isCurrent;		// licensed for latest CatDV Server version
	}
}
