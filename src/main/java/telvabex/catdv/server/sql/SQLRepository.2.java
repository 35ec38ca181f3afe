package telvabex.catdv.server.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import telvabex.catdv.server.IDGenerator;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SUser;

public abstract class SQLRepository implements IDGenerator 
{
    /**
     * These system properties are read once when the class loads; later changes have no effect.
     */
    private static boolean allowAnonymous = Boolean.getBoolean("catdv.allowAnonymous");
    private static boolean useRoles = Boolean.getBoolean("catdv.useRoles");
    protected Connection dbConn;
    protected String logHost;
    protected int clientUserID;
    protected int clientRoleID;
    protected boolean hasAccessControl;
    protected boolean isEnterprise;
    

    /**
     * Static, so the cache is shared by all instances and filled by loadClipTypes.
     */
    protected static short[] clipTypeIDs; // cached list of ClipTypes
    protected static String[] clipTypeNames;
    private static int instanceCount =  0; // shown in the stats
    protected String lastError;
	
	/** Logs SQL statements when system property "catdv.debug" or "catdv.jdbcdebug" is set. */ 
	public static boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug"); 


    /** Transaction class for simple updates. */
	private abstract class UpdateTransaction extends Transaction<Void>
	{
		public UpdateTransaction(String name)
		{
			super(name);
		}

		@Override
		protected Void transaction() throws SQLException 
		{
			updateTransaction();
			return null;
		}
		
		/** Implement update operation. */
		protected abstract void updateTransaction() throws SQLException;
	}
	
	// ======================= SQL Access control ======================

    /** @return the WHERE clause to filter the query results according to the access permissions of the current
     * client/user. The param <strong>mask</strong> specifies which permission bits are needed.
     *  <br>Note this assumes the query used has used the alias "catalog" for the catalog table.
    */
    protected String getAccessWhereClause(int mask, boolean ownerOK) throws SQLException 
    {
		if (DEBUG) System.out.println("getAccessWhereClause useRoles=" + useRoles+ 
										" ownerOk=" + ownerOK + 
										" hasAccessControl=" + hasAccessControl + 
										" clientUser=" + clientUserID + 
										" clientRole=" + clientRoleID +
										" isEnterprise=" + isEnterprise + 
										" allowAnonymous=" + allowAnonymous);
		// Null means no restriction at all, while "0=1" means no rows. Callers must tell the two
		// apart.
		if (!hasAccessControl) return null;
		if (clientUserID < 0) 
		{
			// Anonymous clients see only catalogs whose groupID is NULL, 0 or negative.
			if (allowAnonymous) return "(catalog.groupID<=0 OR catalog.groupID IS NULL)";
			else throw new RuntimeException("You need to log in to server");
		}
		StringBuffer buff = new StringBuffer();
		if (clientUserID >= 0) 
		{
			Statement sql = dbConn.createStatement();
			ResultSet rset;
			// In roles mode the permissions come from the client's role, not from rows for the
			// user.
			if (useRoles) 
			{
				rset = sql.executeQuery("SELECT " + "groupID,perms" + 
						" FROM c_roleperm WHERE roleID=" + clientRoleID);
			} else 
			{
				rset = sql.executeQuery("SELECT " + "groupID,perms" + 
						" FROM c_permission WHERE userID=" + clientUserID);
			}
			while (rset.next()) 
			{
				int groupID = rset.getInt(1);
				int perms = rset.getInt(2);				
				// Every bit of mask must be present. With mask 3, perms 1 does not qualify but
				// perms 7 does.
				if ((perms & mask) == mask) 
				{
					// A permission row for group 0 that carries every bit in mask grants all
					// groups, so null (no filter) is returned at once; the statement is closed
					// here because the loop is left early.
					if (groupID == 0) { sql.close(); return null; }
					if (buff.length() > 0) buff.append(",");
					buff.append(groupID);
				}
			}
			sql.close();
		}
		boolean hasGroupClause = (buff.length() > 0);
		if (hasGroupClause)
		{
			buff.insert(0, "catalog.groupID IN (");
			buff.append(")");
		}
		// Example: groups 4 and 7 match, ownerOK is true and the client is user 12. The result is
		// "(catalog.groupID IN (4,7) OR catalog.userID=12 OR (catalog.userID IS NULL AND
		// catalog.groupID IS NULL))".
		if (ownerOK) 
		{
			buff.insert(0, "(");
			if (hasGroupClause) buff.append(" OR ");
			if (clientUserID >= 0) buff.append("catalog.userID=" + clientUserID + " OR ");
			buff.append("(catalog.userID IS NULL AND catalog.groupID IS NULL)");
			buff.append(")");
		}
		// With no qualifying groups and ownerOK false, "0=1" makes the query match nothing. Null
		// would mean the opposite: unfiltered.
		if (buff.length() == 0) return "0=1";
		return buff.toString();
    }
    
    /** @return currently authorized groups for client.
    */
    protected String getGroupsList() throws SQLException 
    {
		if (!hasAccessControl) return null;
		if (clientUserID < 0) throw new RuntimeException("You need to log on");
		StringBuffer buff = new StringBuffer();
		Statement sql = dbConn.createStatement();
		ResultSet rset;
		if (useRoles) 
		{
			rset = sql.executeQuery("SELECT " + "groupID" + " FROM c_roleperm WHERE roleID=" + clientRoleID);
		} else 
		{
			rset = sql.executeQuery("SELECT " + "groupID" + " FROM c_permission WHERE userID=" + clientUserID);
		}
		while (rset.next()) 
		{
			int groupID = rset.getInt(1);
			// A group 0 row means every group, so null is returned as in getAccessWhereClause. An
			// empty string instead means the user has no groups.
			if (groupID == 0) { sql.close(); return null; }
			if (buff.length() > 0) buff.append(",");
			buff.append(groupID);
		}
		sql.close();
		
		return buff.toString();
    }    
	
	// =================== SQL QUERY  METHODS ===================

    public synchronized List<SAuditLog> getLogEntries(final long minTime, final long maxTime, final String logUser, final int type, final String details, final int catalogID) 
    {
		Transaction<List<SAuditLog>> tx = new Transaction<List<SAuditLog>>("getLogEntries") {
			@Override
			protected List<SAuditLog> transaction() throws SQLException {
				
				List<SAuditLog> results = new ArrayList<SAuditLog>(); 
				String sql = "SELECT * FROM auditLog";
				String where = "";
				// Zero or negative bounds leave that side open. minTime is inclusive and maxTime
				// exclusive.
				if (minTime > 0) where += " AND time>=" + minTime;
				if (maxTime > 0) where += " AND time<" + maxTime;
				if (logUser != null) where += " AND logUser LIKE ?";
				// Type 0 selects entries that match none of the action patterns of types 1 to 6
				// and are not type 5. Values outside 0 to 6 add no type condition.
				switch (type) {
				case 0:	where += " AND NOT (action LIKE '%catalog' OR action LIKE '%clips' OR action='Publish changes' " + 
						"OR action LIKE '%tape' OR action LIKE '%user' OR action LIKE '%group%' OR action LIKE '%server' " + 
						"OR action LIKE '%database' OR action LIKE 'Error%' OR action='Log in' OR action='Connect' OR action='Disconnect' " + "OR type=5)";
				break;
				case 1:	where += " AND (action LIKE '%server' OR action LIKE '%database' OR type=1)"; break;
				case 2: where += " AND (action LIKE 'Error%' OR type=2)"; break;
				case 3: where += " AND (action LIKE '%catalog' OR action LIKE '%clips' OR action='Publish changes' OR type=3)"; break;
				case 4: where += " AND (action LIKE '%tape' OR type=4)"; break;
				case 5:	where += " AND (action LIKE '%user' OR action LIKE '%group%' OR type=5)"; break;
				case 6:	where += " AND (action='Log in' OR action='Connect' OR action='Disconnect' OR type=6)"; break;
				}
				// A negative catalogID means any catalog.
				if (details != null || catalogID >= 0) 
				{
					where += " AND (";
					String escapedDetails = sqlEscape(details, true);
					if (escapedDetails != null) 
					{
						where += "details LIKE " + likeClause("%" + escapedDetails + "%" , false) + 
								" OR action LIKE " + likeClause("%" + escapedDetails + "%", false);
					}
					if (details != null && catalogID >= 0) where += " OR ";
					if (catalogID >= 0) where += "catalogID=" + catalogID;
					where += ")";
				}
				// Each condition was added with a leading " AND ", and substring(5) drops only the
				// first, e.g. " AND time>=10 AND ..." becomes "time>=10 AND ...".
				if (where.length() > 0)	sql += " WHERE " + where.substring(5); // remove " AND "
				if (DEBUG) System.out.println(sql);
	
				PreparedStatement stmt = dbConn.prepareStatement(sql);
				// logUser is the only bound parameter, so it is always index 1. Any other "?"
				// added to the WHERE text would need its index worked out.
				if (logUser != null) setString(stmt, 1, "%" + logUser + "%");
				ResultSet rset = stmt.executeQuery();
				while (rset.next()) 
				{
					SAuditLog entry = getAuditLog(rset);
					// Each row goes to the front, so the list is in the reverse of the order the
					// database returned.
					results.add(0, entry); // inserted at the front, reversing the query order
				}
				stmt.close();					        
				return results;
			}
		};
		
		return tx.execute();
    }
    


    void flushTables() { }
    
    void setRunning(boolean up) 
    {
    	UpdateTransaction tx = new UpdateTransaction("setRunning") 
    	{
			@Override
			protected void updateTransaction() throws SQLException 
			{
				Statement sql = dbConn.createStatement();
				if (Boolean.getBoolean("catdv.shutdownChecks")) 
				{
					ResultSet rset = sql.executeQuery("SELECT * FROM version WHERE type='Running'");
					// On startup an existing 'Running' row means the previous run never removed
					// it. On shutdown a missing row means startup never recorded one. This check
					// only runs when catdv.shutdownChecks is set.
					if (rset.next() == up)
					{
						System.out.println("***********************************************************************************");
						System.out.println("********  WARNING: CatDV Server was not shut down / started up properly!!  ********");
						System.out.println("***********************************************************************************");
						logAction(-1, -1, "Error: " + (up ? "Start" : "Stop") + " server", "Server wasn't shut down/started up properly", 1);
					}
				}
				// The delete comes before the insert so at most one 'Running' row exists, holding
				// logHost.
				sql.executeUpdate("DELETE FROM version WHERE type='Running'");
				if (up) 
				{
					PreparedStatement stmt = dbConn.prepareStatement("INSERT INTO version VALUES('Running', ?)");
					setString(stmt, 1,  logHost);
					stmt.executeUpdate();
					stmt.close();
				}
				sql.close();
			}
    	};
    	tx.execute();
	}
    
    public void loadClipTypes()
    {
		synchronized (getClass()) 
		{
			// The arrays are static and loaded once. Later calls from any instance skip the query.
			if (clipTypeIDs == null || clipTypeNames == null)
			{
		    	UpdateTransaction tx = new UpdateTransaction("loadClipTypes")
				{
					@Override
					protected void updateTransaction() throws SQLException 
					{
						Statement sql = dbConn.createStatement();
						ResultSet rset = sql.executeQuery("SELECT COUNT(*) FROM clipTypes");
						rset.next();
						int n = rset.getInt(1);
						// Both arrays are sized from the count, so the following SELECT must not
						// return more rows than that count.
						clipTypeIDs = new short[n];
						clipTypeNames = new String[n];
	
						rset = sql.executeQuery("SELECT * FROM clipTypes");
						for (int i = 0; rset.next(); i++) 
						{
							clipTypeIDs[i] = rset.getShort(1);
							clipTypeNames[i] = getString(rset, 2);
						}
						sql.close();
					} 
				};
				tx.execute();
			}
		}
	}

	protected short getTypeID(String typeName) 
	{
		// loadClipTypes must have run first, because the arrays are read without a null check.
		for (int i = 0; i < clipTypeNames.length; i++)
			if (typeName.equals(clipTypeNames[i])) return clipTypeIDs[i];
		// An unknown name that starts with a digit is taken as a numeric id, e.g. "12" gives 12.
		// Text outside the short range makes parseShort throw. An empty name falls through to
		// NoSuchElementException.
		if (typeName.length() > 0 && typeName.charAt(0) >= '0' && typeName.charAt(0) <= '9') 
			return Short.parseShort(typeName);
		throw new NoSuchElementException("Unknown clip type " + typeName);
	}

	protected String getTypeName(short id) 
	{
		for (int i = 0; i < clipTypeIDs.length; i++)
			if (clipTypeIDs[i] == id) return clipTypeNames[i];
		// An unknown id falls back to its decimal text, which getTypeID parses back to the same
		// id.
		return Integer.toString(id);
	}
	
	
	// =================== ERROR REPORTING ===================

	protected RuntimeException reportError(SQLException se, String op) 
	{
		String msg = "" + se;
		// Only the first line of a multi-line driver message goes into lastError. A message that
		// starts with a newline is kept whole, because the index must be above 0.
		if (msg.indexOf('\n') > 0) msg = msg.substring(0, msg.indexOf('\n')); // shorten message
		lastError = op + " failed" + " (" + msg + ")";
		System.out.println("======== SQL Exception ========");
		System.out.println("err=" + se);
		System.out.println("op=" + op + " code=" + se.getErrorCode() + " state=" + se.getSQLState() + " next=" + se.getNextException());
		try {
			if (dbConn != null) dbConn.rollback();
		} catch (SQLException re) {
			System.out.println("Rollback failed: " + re);
		}
		System.out.println("===============================");
		se.printStackTrace();
		logAction(-1, -1, "Error: " + op, se.getMessage(), 2);
		// The exception is returned, not thrown; callers decide whether to throw it.
		return new RuntimeException(op + " failed" + " (" + se.getMessage() + ")");
	}


	protected RuntimeException reportError(Exception ex, String op) 
	{
		// SQLExceptions go to the overload that also prints the error code, SQL state and chained
		// exception.
		if (ex instanceof SQLException) return reportError((SQLException) ex, op);
		lastError = op + " failed" + " (" + ex + ")";
		System.out.println("======== Other Exception ========");
		System.out.println("err=" + ex);
		System.out.println("op=" + op);
		try {
			if (dbConn != null) dbConn.rollback();
		} catch (SQLException re) {
			System.out.println("Rollback failed: " + re);
		}
		System.out.println("===============================");
		ex.printStackTrace();
		logAction(-1, -1, "Error: " + op, ex.getMessage(), 2);
		return new RuntimeException(op + " failed" + " (" + ex.getMessage() + ")");
	}

	
	// ======================== MAINTENANCE METHODS  =====================

    public synchronized String getSchemaVersion()
    {
    	Transaction<String> tx = new Transaction<String>("getSchemaVersion") 
    	{
			@Override
			protected String transaction() throws SQLException 
			{
				String result;
				Statement sql = dbConn.createStatement();
				ResultSet rset = sql.executeQuery("SELECT version FROM version WHERE type='DB Schema'");
				// "<NONE>" is returned when the version table has no 'DB Schema' row.
				if (rset.next()) result = getString(rset, 1);
				else result = "<NONE>";
				sql.close();
				return result;
			}
    	};
    	return tx.execute();
	}

    public StringBuffer appendStats(StringBuffer buff) 
    {
		try {
			DatabaseMetaData dbInfo = dbConn.getMetaData();
			buff.append("Database: ").append(dbInfo.getDatabaseProductName()).append(" ").append(dbInfo.getDatabaseProductVersion()).append("\n");
			String ver = dbInfo.getDriverVersion();
			// The driver version is cut at " (", e.g. "9.4 (build 7)" becomes "9.4".
			if (ver.indexOf(" (") > 0) ver = ver.substring(0, ver.indexOf(" ("));
			buff.append("Driver: ").append(ver).append("\n");
			buff.append("Instances: ").append(instanceCount).append("\n");
		} catch (Exception e) {
			System.err.println("** Couldn't get database metadata: " + e);
		}
		try {
			String sz = getDatabaseSize();
			if (sz != null) buff.append("Database Size: ").append(sz).append("\n");
			appendTableSizes(buff);
		
			Statement sql = dbConn.createStatement();
			Integer currentMaxId = getCurrentMaxID();
			if (currentMaxId != null) buff.append("Max ID: ").append(currentMaxId).append("\n");
			ResultSet rset = sql.executeQuery("SELECT * FROM version");
			while (rset.next()) 
			{
				buff.append(getString(rset, 1)).append(": ").append(getString(rset, 2)).append("\n");
			}
			sql.close();
		} catch (SQLException se) {
			// The exception from reportError is discarded; the message goes into the stats text
			// instead.
			reportError(se, "getStats");
			buff.append("** ").append(se.getMessage()).append("\n");
		}
		return buff;
	}

    protected boolean useRecycleBin = false;
    protected void appendTableSizes(StringBuffer buff) throws SQLException 
    {
		Statement sql = dbConn.createStatement();
		ResultSet rset = sql.executeQuery("SELECT COUNT(*) FROM catalog");
		rset.next();
		buff.append("Catalogs: ").append(rset.getInt(1)).append("\n");
	
		rset = sql.executeQuery("SELECT COUNT(*) FROM clip");
		rset.next();
		int numClips = rset.getInt(1);
		// Clips in catalog 0 count as trash only when useRecycleBin is set. Example: 100 clips
		// with 5 in catalog 0 show "Clips: 95 + 5"; with the flag off, "Clips: 100".
		rset = sql.executeQuery("SELECT COUNT(*) FROM clip WHERE catalogID=" + 0);
		rset.next();
		int numTrash = rset.getInt(1);
		if (!useRecycleBin) numTrash = 0;
		buff.append("Clips: ").append((numClips - numTrash));
		if (useRecycleBin) buff.append(" + ").append(numTrash);
		buff.append("\n");

		rset = sql.executeQuery("SELECT COUNT(*) FROM clipUsage");
		rset.next();
		buff.append("Clip Usages: ").append(rset.getInt(1)).append("\n");
	
		rset = sql.executeQuery("SELECT COUNT(*) FROM tapeInfo");
		rset.next();
		buff.append("Tapes: ").append(rset.getInt(1)).append("\n");

		rset = sql.executeQuery("SELECT COUNT(*) FROM thumbnail");
		rset.next();
		buff.append("Thumbnails: ").append(rset.getInt(1)).append("\n");
	
		rset = sql.executeQuery("SELECT COUNT(*) FROM sourceMedia");
		rset.next();
		buff.append("SourceMedias: ").append(rset.getInt(1)).append("\n");
	
		rset = sql.executeQuery("SELECT COUNT(*) FROM importSource");
		rset.next();
		buff.append("ImportSources: ").append(rset.getInt(1)).append("\n");


		rset = sql.executeQuery("SELECT COUNT(*) FROM auditLog");
		rset.next();
		buff.append("Audit Log: ").append(rset.getInt(1)).append("\n");
		sql.close();
    }
    
    
    /**
     * Null means the size is unknown, and appendStats and getShortStats then leave out the size.
     */
    public String getDatabaseSize() 
    { 
    	return null; 
    }

    public synchronized String getShortStats() 
    {
    	Transaction<String> tx = new Transaction<String>("getShortStats") 
    	{
			@Override
			protected String transaction() throws SQLException 
			{
				StringBuffer buff = new StringBuffer();
				Statement sql = dbConn.createStatement();
				ResultSet rset = sql.executeQuery("SELECT COUNT(*) FROM catalog");
				if (rset.next()) buff.append(rset.getInt(1)).append(" catalogs");
				sql.close();
				String sz = getDatabaseSize();
				if (sz != null) buff.append(", ").append(sz);	
				return buff.toString();
			}    		
    	};
    	return tx.execute();
	}

	public synchronized List<SPermission> getPermissions(final int userID, final int groupID) 
	{
    	checkEnterprise();
    	Transaction<List<SPermission>> tx = new Transaction<List<SPermission>>("getPermissions") 
    	{
			@Override
			protected List<SPermission> transaction() throws SQLException 
			{
				List<SPermission> results = new ArrayList<SPermission>(); 

				Statement stmt = dbConn.createStatement();
				String sql;
				// In roles mode a user's permissions are those of the user's role, so the same
				// role rows repeat once for each user holding that role. A negative userID or
				// groupID drops that filter.
				if (useRoles) 
				{
					sql = "SELECT u.id, p.groupID, p.perms FROM c_roleperm p, c_user u WHERE p.roleID=u.roleID";
					if (userID >= 0) sql += " AND u.id=" + userID;
					if (groupID >= 0) sql += " AND p.groupID=" + groupID;
		
				} else 
				{
					sql = "SELECT * FROM c_permission";
					if (userID >= 0 || groupID >= 0) sql += " WHERE ";
					if (userID >= 0) sql += "userID=" + userID;
					if (userID >= 0 && groupID >= 0) sql += " AND ";
					if (groupID >= 0) sql += "groupID=" + groupID;
				}
				ResultSet rset = stmt.executeQuery(sql);
				while (rset.next()) 
				{
					SPermission perm = getPermission(rset);
					results.add(perm);
				}
				stmt.close();					        
				return results;
			}
    	};
    	return tx.execute();
	}
	

    public synchronized List<SUser> getUsers(final int groupID) 
    {
    	checkEnterprise();
    	Transaction<List<SUser>> tx = new Transaction<List<SUser>>("getUsers") 
    	{
			@Override
			protected List<SUser> transaction() throws SQLException 
			{
				List<SUser> results = new ArrayList<SUser>(); 
		
				Statement stmt = dbConn.createStatement();
				String sql = "SELECT u.* FROM c_user u";
				// A negative groupID returns every user. Otherwise users are joined to the
				// permission rows for that group.
				if (useRoles) { if (groupID >= 0) sql += ",c_roleperm p WHERE u.roleID=p.roleID AND p.groupID=" + groupID; }
				else { if (groupID >= 0) sql += ",c_permission p WHERE u.id=p.userID AND p.groupID=" + groupID; }
		
				ResultSet rset = stmt.executeQuery(sql);
				while (rset.next()) 
				{
					SUser user = getUser(rset);
					results.add(user);
				}
				stmt.close();					        
				return results;
			}
    	};
    	return tx.execute();
	}    
    
    public synchronized SUser getUser(final int userID) 
    {
    	checkEnterprise();
    	Transaction<SUser> tx = new Transaction<SUser>("getUserInt") 
    	{
			@Override
			protected SUser transaction() throws SQLException 
			{
				SUser user;
				
				Statement stmt = dbConn.createStatement();
				ResultSet rset = stmt.executeQuery("SELECT * FROM c_user WHERE id=" + userID);
				// Null is returned when no user has this id.
				if (rset.next()) user = getUser(rset);
				else user = null;
				stmt.close();					        
				return user;
			}
    	};
    	return tx.execute();
	}

    public synchronized SUser getUser(final String userName) 
    {
    	checkEnterprise();
    	Transaction<SUser> tx = new Transaction<SUser>("getUserStr") 
    	{
			@Override
			protected SUser transaction() throws SQLException 
			{
				SUser user;
				
				PreparedStatement stmt = dbConn.prepareStatement("SELECT * FROM c_user WHERE name=?");
				setString(stmt, 1, userName);
				ResultSet rset = stmt.executeQuery();
				if (rset.next()) user = getUser(rset);
				else user = null;
				stmt.close();					        
				return user;
			}
    	};
    	return tx.execute();
	}
    
    
	public synchronized List<SGroup> getGroups(final int userID) 
    {
    	checkEnterprise();
    	Transaction<List<SGroup>> tx = new Transaction<List<SGroup>>("getGroups") 
    	{
			@Override
			protected List<SGroup> transaction() throws SQLException 
			{
				List<SGroup> results = new ArrayList<SGroup>(); 
		
				Statement stmt = dbConn.createStatement();
				String sql = "SELECT g.* FROM c_group g";
				if (userID >= 0) 
				{
					if (useRoles) sql += ",c_roleperm p,c_user u WHERE g.id=p.groupID AND p.roleID=u.roleID AND u.id=" + userID;
					else sql += ",c_permission p WHERE g.id=p.groupID AND p.userID=" + userID;
				}
				ResultSet rset = stmt.executeQuery(sql);
				boolean wildcard = false;
				while (rset.next()) 
				{
					SGroup group = getGroup(rset);
					// A group 0 entry in the user's permissions stands for all groups, so the
					// partial list is replaced by every row of c_group.
					if (group.ID == 0) wildcard = true;
					results.add(group);
				}
				if (wildcard) 
				{
					rset = stmt.executeQuery("SELECT * FROM c_group");
					results.clear();
					while (rset.next()) 
					{
						SGroup group = getGroup(rset);
						results.add(group);
					}
				}
				stmt.close();					        
				return results;
			}
    	};
    	return tx.execute();
	}

	public synchronized SGroup getGroup(final int groupID) 
	{
		checkEnterprise();
    	Transaction<SGroup> tx = new Transaction<SGroup>("getGroup") 
    	{
			@Override
			protected SGroup transaction() throws SQLException 
			{
				SGroup group;
				Statement stmt = dbConn.createStatement();
				ResultSet rset = stmt.executeQuery("SELECT * FROM c_group WHERE id=" + groupID);
				if (rset.next()) group = getGroup(rset);
				else group = null;
				stmt.close();					        
				return group;
			}
    	};
    	return tx.execute();

	}

}
