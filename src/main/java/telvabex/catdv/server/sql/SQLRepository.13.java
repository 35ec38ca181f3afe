package telvabex.catdv.server.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.IDGenerator;
import telvabex.catdv.shared.SFolder;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.catdv.shared.SSmartFolder;

public abstract class SQLRepository implements IDGenerator {
	
	/**
	 * Adapts Transaction for update bodies that produce no result. transaction() always returns
	 * null.
	 */
	private abstract class UpdateTransaction extends Transaction<Void> {

		public UpdateTransaction(String caller) {
			super(caller);
		}

		@Override
		protected Void transaction() throws SQLException {
			updateTransaction();
			return null;
		}
		
		protected abstract void updateTransaction() throws SQLException;
	}
	
	/** if set, non-authenticated users may access the system */
	private static boolean allowAnonymous = Boolean.getBoolean("catdv.allowAnonymous");

	/**
	 * Public methods are synchronized on this repository, so calls through them use this
	 * connection one at a time.
	 */
	protected Connection dbConn;

	/** User ID of the currently connected user. Negative if not logged in */
	protected int clientUserID;

	/** true if the database has the extra tables to support an enterprise edition */
	protected boolean isEnterprise;
	
	/** cache of c_group and c_role entries by ID */
	protected Map<Integer, String> groupCache;
	protected Map<Integer, String> userCache;

	// ************************************* folders *********************************
	
	public synchronized SFolder replaceFolder(final SFolder folder) {
		
		// Returns the stored folder unchanged when the caller's seqNo is stale, and null when the
		// update succeeds.
		Transaction<SFolder> tx = new Transaction<SFolder>("getFolder") {

			@Override
			protected SFolder transaction() throws SQLException {
		
				Statement sql = dbConn.createStatement();
		
				// get the previous version of the folder
		
				ResultSet rset = sql.executeQuery("SELECT * FROM folder WHERE id=" + folder.ID);
		
				rset.next();
				SFolder oldFolder = getFolder(rset);
				sql.close();
		
				// check that the seqNo is correct
		
				if (oldFolder.seqNo != folder.seqNo)
					return oldFolder;
		
				// do the update
		
				folder.seqNo++;
		
				PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE folder SET seq=?,name=?,notes=?,userID=?,groupID=?,catalogID=?,modified=? "
						+ "WHERE id=? AND seq=?");
		
				// populate the field values
				int pos = setFolder(replaceStmt, folder, 1);
				// add the WHERE conditions
				replaceStmt.setInt(pos++, folder.ID);
				// The WHERE clause matches the seq read above, while the SET list already carries
				// the incremented value. For example, a stored seq of 4 is rewritten as 5 only if
				// no other writer has moved it off 4 in the meantime.
				replaceStmt.setInt(pos++, oldFolder.seqNo);
		
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
		
				// Zero updated rows means another writer changed this folder after it was read, so
				// the update is treated as a failure.
				if (success != 1)
					throw new SQLException("update failed");
		
				// add the clips to the folder
				if (folder.clipIDs != null) {
					sql = dbConn.createStatement();
		
					// Membership is replaced wholesale, and each clip's position in clipIDs is
					// stored as its order. A null clipIDs leaves the membership untouched, while
					// an empty array clears it.
					sql.executeUpdate("DELETE FROM folderMember WHERE folderID=" + folder.ID);
		
					for (int i = 0; i < folder.clipIDs.length; i++) {
						sql.executeUpdate("INSERT INTO folderMember VALUES(" + folder.ID + ","
								+ i + "," + folder.clipIDs[i] + ")");
					}
		
					sql.close();
				}
		
				// Logs -1 as the count when membership was not touched.
				logAction(folder.ID, folder.clipIDs == null ? -1 : folder.clipIDs.length,
						"Update folder", folder.name, 3);
				return null;
			}
		};
		 return tx.execute();
	}

	public synchronized void deleteFolder(final int folderID) {
		
		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("insertFolder") {
			
			@Override
			protected void updateTransaction() throws SQLException {
	
				// remove the clip mapping information, then the folder
				Statement sql = dbConn.createStatement();
				// Member rows are removed before the folder row. Their count is what gets logged.
				int count = sql.executeUpdate("DELETE FROM folderMember WHERE folderID=" + folderID);
				sql.executeUpdate("DELETE FROM folder WHERE id=" + folderID);
				sql.close();
		
				logAction(folderID, count, "Delete folder", null, 3);
			}
		};
		tx.execute();
	}

	/**
	 * Reads columns by position, so the folder table's column order must stay id, seq, name,
	 * notes, userID, groupID, catalogID, modified.
	 */
	protected SFolder getFolder(ResultSet rset) throws SQLException {
		SFolder f = new SFolder(0);
		int index = 1;
		f.ID = rset.getInt(index++);
		f.seqNo = rset.getInt(index++);
		f.name = getString(rset, index++);
		f.notes = getString(rset, index++);
		f.userID = getInt(rset, index++);
		f.groupID = getInt(rset, index++);
		f.catalogID = getInt(rset, index++);
		f.modified = rset.getLong(index++);
		return f;
	}

	/**
	 * Writes seq through modified in the order of the SET list and returns the next free index.
	 * Starting at 1 it fills 1 to 7 and returns 8, so id goes to 8 and the old seq to 9.
	 */
	protected int setFolder(PreparedStatement stmt, SFolder f, int index)
			throws SQLException {
		stmt.setInt(index++, f.seqNo);
		setString(stmt, index++, f.name);
		setString(stmt, index++, f.notes);
		setInt(stmt, index++, f.userID);
		setInt(stmt, index++, f.groupID);
		setInt(stmt, index++, f.catalogID);
		stmt.setLong(index++, f.modified);
		return index;
	}

	// ************************************* smart folders *********************************

	public synchronized SSmartFolder[] getSmartFolders(final boolean accessibleOnly) {

		// enterprise edition only
		if (!isEnterprise)
			return null;

		// anonymous users cannot use this feature
		if (!allowAnonymous && clientUserID < 0)
			return new SSmartFolder[0];
	
		Transaction<SSmartFolder[]> tx = new Transaction<SSmartFolder[]>("getSmartFolders") {

			@Override
			protected SSmartFolder[] transaction() throws SQLException {

				List<SSmartFolder> smartFolderList = new ArrayList<SSmartFolder>();
		
				Statement stmt = dbConn.createStatement();
		
				String sql = "SELECT * FROM smartFolder";
		
				if (accessibleOnly) {
					String where;
					// Reached for anonymous users only when anonymous access is allowed. They see
					// only smart folders owned by no user and shared with group 0.
					if (clientUserID < 0)
						where = " userID IS NULL AND groupID=0";
					else {
						List<SGroup> groups = getGroups(clientUserID);
						where = "userID=" + clientUserID + " OR (userID IS NULL AND groupID IN (";
						for (int i = 0; i < groups.size(); i++) {
							if (i > 0)
								where += ",";
							where += Integer.toString(groups.get(i).ID);
						}
						where += "))";
					}
					sql += " WHERE " + where;
				}
		
				ResultSet rset = stmt.executeQuery(sql);
		
				while (rset.next()) {
					SSmartFolder folder = getSmartFolder(rset);
					smartFolderList.add(folder);
				}
		
				stmt.close();
		
				return smartFolderList.toArray(new SSmartFolder[smartFolderList.size()]);
			}
			
		};
		return tx.execute();
	}

	public synchronized SSmartFolder getSmartFolder(final int folderID) {
		
		checkEnterprise();
		
		Transaction<SSmartFolder> tx = new Transaction<SSmartFolder>("getSmartFolder") {

			@Override
			protected SSmartFolder transaction() throws SQLException {
				Statement sql = dbConn.createStatement();
		
				ResultSet rset = sql.executeQuery("SELECT * FROM smartFolder WHERE id="
						+ folderID);
		
				SSmartFolder folder;
				if (rset.next()) {
					folder = getSmartFolder(rset);
				} else
					folder = null;
		
				sql.close();
		
				return folder;
			}
		};
		return tx.execute();
	}
	
	public synchronized void insertSmartFolder(final SSmartFolder folder) {
		
		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("insertSmartFolder") {
			
			@Override
			protected void updateTransaction() throws SQLException {

				PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO smartFolder VALUES (?,?,?,?,?,?,?,?)");
				insertStmt.setInt(1, folder.ID);
				setSmartFolder(insertStmt, folder, 2);

				insertStmt.executeUpdate();
				insertStmt.close();

				logAction(folder.ID, -1, "Insert smart folder", folder.name, 3);
			}
		};
		tx.execute();
	}

	public synchronized SSmartFolder replaceSmartFolder(final SSmartFolder folder) {
		
		// Same optimistic seq check as replaceFolder: returns the stored smart folder on a seqNo
		// mismatch and null on success.
		Transaction<SSmartFolder> tx = new Transaction<SSmartFolder>("replaceSmartFolder") {
			
			@Override
			protected SSmartFolder transaction() throws SQLException {
		
				// get the previous version of the folder
		
				Statement sql = dbConn.createStatement();
		
				ResultSet rset = sql.executeQuery("SELECT * FROM smartFolder WHERE id="
						+ folder.ID);
		
				rset.next();
				SSmartFolder oldFolder = getSmartFolder(rset);
				sql.close();
		
				// check that the seqNo is correct
		
				if (oldFolder.seqNo != folder.seqNo)
					return oldFolder;
		
				// do the update
		
				folder.seqNo++;
		
				PreparedStatement replaceStmt = dbConn
						.prepareStatement("UPDATE smartFolder SET seq=?,name=?,notes=?,userID=?,groupID=?,modified=?,query=? "
								+ "WHERE id=? AND seq=?");
		
				// populate the field values
				int pos = setSmartFolder(replaceStmt, folder, 1);
				// add the WHERE conditions
				replaceStmt.setInt(pos++, folder.ID);
				// The row is rewritten only if its seq still equals the value read above.
				replaceStmt.setInt(pos++, oldFolder.seqNo);
		
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
		
				if (success != 1)
					throw new SQLException("update failed");
		
				logAction(folder.ID, -1, "Update smart folder", folder.name, 3);
	
				return null;
			}
		};
		return tx.execute();
	}

	public synchronized void deleteSmartFolder(final int folderID) {
		
		checkEnterprise();

		UpdateTransaction tx = new UpdateTransaction("deleteSmartFolder") {
			
			@Override
			protected void updateTransaction() throws SQLException {
		
				Statement sql = dbConn.createStatement();
				sql.executeUpdate("DELETE FROM smartFolder WHERE id=" + folderID);
				sql.close();
		
				logAction(folderID, -1, "Delete smart folder", null, 3);
			}
		};
		tx.execute();
	}

	/**
	 * Column positions must follow the smartFolder table order, with query last.
	 */
	protected SSmartFolder getSmartFolder(ResultSet rset) throws SQLException {
		SSmartFolder f = new SSmartFolder(0);
		int index = 1;
		f.ID = rset.getInt(index++);
		f.seqNo = rset.getInt(index++);
		f.name = getString(rset, index++);
		f.notes = getString(rset, index++);
		f.userID = getInt(rset, index++);
		f.groupID = getInt(rset, index++);
		f.modified = rset.getLong(index++);
		f.query = getString(rset, index++);

		// A group name is looked up only for positive group IDs on enterprise databases.
		if (f.groupID > 0 && isEnterprise)
			f.groupName = getGroupName(f.groupID);

		return f;
	}

	/**
	 * Starting at 1 this fills 1 to 7 and returns 8. Starting at 2, as the insert does, it fills 2
	 * to 8 after the id at 1.
	 */
	protected int setSmartFolder(PreparedStatement stmt, SSmartFolder f, int index)
			throws SQLException {
		stmt.setInt(index++, f.seqNo);
		setString(stmt, index++, f.name);
		setString(stmt, index++, f.notes);
		setInt(stmt, index++, f.userID);
		setInt(stmt, index++, f.groupID);
		stmt.setLong(index++, f.modified);
		setString(stmt, index++, f.query);
		return index;
	}

	// *********************************** roles ********************************
	
	public synchronized void insertRole(final SRole role) {

		checkEnterprise();

		UpdateTransaction tx = new UpdateTransaction("insertRole") {
			@Override
			protected void updateTransaction() throws SQLException {

				PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO c_role VALUES (?,?,?,?)");
				insertStmt.setInt(1, role.ID);
				setRole(insertStmt, role, 2);

				insertStmt.executeUpdate();
				insertStmt.close();

				// The cache holds c_group and c_role entries, so any role change drops it to force
				// a reload.
				groupCache = null;
				logAction(role.ID, -1, "Insert role", role.name, 5);
			}
		};

		tx.execute();
	}
	
	protected int setRole(PreparedStatement stmt, SRole role, int index)
			throws SQLException {
		setString(stmt, index++, role.name);
		setString(stmt, index++, role.notes);
		setString(stmt, index++, role.settings);
		return index;
	}

	private SRole getRole(ResultSet rset) throws SQLException {
		SRole role = new SRole(0);
		int index = 1;
		role.ID = rset.getInt(index++);
		role.name = getString(rset, index++);
		role.notes = getString(rset, index++);
		role.settings = getString(rset, index++);
		return role;
	}
	
	public synchronized void replaceRole(final SRole role) {

		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("replaceRole") {
			
			@Override
			protected void updateTransaction() throws SQLException {
		
				PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE c_role SET name=?, notes=?, settings=? WHERE id=?");
				
				int pos = setRole(replaceStmt, role, 1);
				replaceStmt.setInt(pos, role.ID);
		
				replaceStmt.executeUpdate();
				replaceStmt.close();

				groupCache = null;
				logAction(role.ID, -1, "Update role", role.name, 5);
			}
		};
		tx.execute();
	}
	
	public synchronized void deleteGroup(final int groupID) {

		checkEnterprise();
		// Group 0 is the system group and is never deleted.
		if (groupID == 0)
			throw new RuntimeException("Can't delete system group");

		UpdateTransaction tx = new UpdateTransaction("deleteGroup") {
			
			@Override
			protected void updateTransaction() throws SQLException {
		
				Statement stmt = dbConn.createStatement();
				// Rows referring to the group are cleared or deleted before the c_group row
				// itself.
				stmt.executeUpdate("UPDATE tapeInfo SET groupID=NULL WHERE groupID=" + groupID);
				stmt.executeUpdate("UPDATE catalog SET groupID=NULL WHERE groupID=" + groupID);
				stmt.executeUpdate("DELETE FROM c_permission WHERE groupID=" + groupID);
				stmt.executeUpdate("DELETE FROM c_roleperm WHERE groupID=" + groupID);
				stmt.executeUpdate("DELETE FROM settings WHERE groupID=" + groupID);
				stmt.executeUpdate("DELETE FROM c_group WHERE id=" + groupID);
		
				groupCache = null;
				logAction(groupID, -1, "Delete group", null, 5);
			}
		};
		tx.execute();
	}
	
	public synchronized void deleteRole(final int roleID) {
		
		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("deleteRole") {
			
			@Override
			protected void updateTransaction() throws SQLException {
		
				Statement stmt = dbConn.createStatement();
				ResultSet rset = stmt.executeQuery("SELECT COUNT(*) FROM c_user WHERE roleID=" + roleID);
				rset.next();
				// Refuses to delete the role while any user still holds it. The statement is
				// closed before the exception is thrown.
				if (rset.getInt(1) > 0) {
					stmt.close();
					throw new RuntimeException("You can't delete role while users have that role");
				}
		
				// Permission rows go before the role row.
				stmt.executeUpdate("DELETE FROM c_roleperm WHERE roleID=" + roleID);
				stmt.executeUpdate("DELETE FROM c_role WHERE id=" + roleID);
		
				groupCache = null;
			}
		};
		tx.execute();
	}
	
	public synchronized void deleteUser(final int userID) {

		checkEnterprise();
		UpdateTransaction tx = new UpdateTransaction("deleteUser") {
			
			@Override
			protected void updateTransaction() throws SQLException {

				Statement stmt = dbConn.createStatement();
				stmt.executeUpdate("UPDATE catalog SET userID=NULL WHERE userID=" + userID);
				stmt.executeUpdate("DELETE FROM c_permission WHERE userID=" + userID);
				stmt.executeUpdate("DELETE FROM c_user WHERE id=" + userID);

				// Drops the cached user entries so the deleted user is no longer served from the
				// cache.
				userCache = null;
				logAction(userID, -1, "Delete user", null, 5);
			}
		};
		tx.execute();
	}

	public synchronized List<SRole> getRoles(final int groupID) {
		checkEnterprise();
		Transaction<List<SRole>> tx = new Transaction<List<SRole>>("getRoles") {

			@Override
			protected List<SRole> transaction() throws SQLException {
				ArrayList<SRole> results = new ArrayList<SRole>();
				Statement stmt = dbConn.createStatement();

				String sql = "SELECT r.* FROM c_role r";
				// A negative groupID returns every role. Otherwise only roles that have a
				// c_roleperm row for that group are returned.
				if (groupID >= 0)
					sql += ",c_roleperm p WHERE r.id=p.roleID AND p.groupID="
							+ groupID;

				ResultSet rset = stmt.executeQuery(sql);
				while (rset.next()) {
					SRole role = getRole(rset);
					results.add(role);
				}
				stmt.close();

				return results;
			}
		};
		return tx.execute();
	}

	public synchronized SRole getRole(final int roleID) {
		
		checkEnterprise();
		
		Transaction<SRole> tx = new Transaction<SRole>("getRole") {

			@Override
			protected SRole transaction() throws SQLException {

				Statement stmt = dbConn.createStatement();
				ResultSet rset = stmt.executeQuery("SELECT * FROM c_role WHERE id=" + roleID);
				SRole role = null;
				if (rset.next())
					role = getRole(rset);
		
				stmt.close();
		
				return role;
			}
		};
		return tx.execute();
	}

	// **************************** role permissions ********************************
	
	public synchronized void deleteRolePermission(final int roleID, final int groupID) {
		
		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("deleteRolePermission") {
			
			@Override
			protected void updateTransaction() throws SQLException {
		
				// A negative ID means any role or any group, but at least one must be given.
				// Otherwise the WHERE clause would have no condition.
				if (roleID < 0 && groupID < 0)
					throw new IllegalArgumentException("Bad parameters (role=" + roleID
							+ ",group=" + groupID + ")");
		
				Statement stmt = dbConn.createStatement();
		
				String sql = "DELETE FROM c_roleperm WHERE ";
				// For example, role 3 with group -1 yields "DELETE FROM c_roleperm WHERE
				// roleID=3".
				if (roleID >= 0)
					sql += "roleID=" + roleID;
				if (groupID >= 0) {
					if (roleID >= 0)
						sql += " AND ";
					sql += "groupID=" + groupID;
				}
		
				stmt.executeUpdate(sql);
		
				stmt.close();
			}
			
		};
		tx.execute();
	}

	public synchronized void saveRolePermission(final int roleID, final int groupID,
			final int permission) {
		checkEnterprise();
		
		UpdateTransaction tx = new UpdateTransaction("saveRolePermission") {
			
			@Override
			protected void updateTransaction() throws SQLException {
		
				Statement stmt = dbConn.createStatement();
				int oldPerm = 0;
		
				// does a row already exist?
				ResultSet rset = stmt.executeQuery("SELECT perms FROM c_roleperm WHERE roleID="
						+ roleID + " AND groupID=" + groupID);
		
				if (rset.next()) {
		
					// update the row if necessary
					oldPerm = rset.getInt(1);
					// An unchanged permission causes no write and no log entry.
					if (oldPerm == permission) {
						stmt.close();
						return;
					}
		
					// An existing row is replaced by deleting it and inserting the new values.
					stmt.executeUpdate("DELETE FROM c_roleperm WHERE roleID=" + roleID
							+ " AND groupID=" + groupID);
				}
		
				stmt.executeUpdate("INSERT INTO c_roleperm VALUES(" + roleID + "," + groupID
						+ "," + permission + ")");
				stmt.close();
		
				// 0x100 is the group administrator permission
				if ((permission & 0x100) != 0
						&& (oldPerm & 0x100) == 0) {
					// oldPerm stays 0 when no row existed. Only a newly granted 0x100 bit gets the
					// administrator message. Going from 0x001 to 0x101 logs administrator, while
					// going from 0x101 to 0x001 logs "new permissions 0x1".
					logAction(roleID, -1, "Edit role", "Role " + roleID
							+ " is administrator for group " + groupID, 5);
				} else {
					logAction(roleID, -1, "Edit role", "Role " + roleID
							+ " has new permissions 0x" + Integer.toHexString(permission)
							+ " in group " + groupID, 5);
				}
			}
			
		};
		tx.execute();
	}

	private SRolePermission getRolePermission(ResultSet rset) throws SQLException {
		SRolePermission perm = new SRolePermission();
		int index = 1;
		perm.roleID = rset.getInt(index++);
		perm.groupID = rset.getInt(index++);
		perm.permissions = rset.getInt(index++);
		return perm;
	}
	
	public synchronized List<SRolePermission> getRolePermissions(final int roleID, final int groupID) {
		checkEnterprise();

		Transaction<List<SRolePermission>> tx = new Transaction<List<SRolePermission>>("getRolePermissions") {

			@Override
			protected List<SRolePermission> transaction() throws SQLException {
				ArrayList<SRolePermission> results = new ArrayList<SRolePermission>();
				Statement stmt = dbConn.createStatement();

				String sql = "SELECT * FROM c_roleperm";
				// Negative IDs act as wildcards, and with both negative every row is returned.
				if (roleID >= 0 || groupID >= 0)
					sql += " WHERE ";
				if (roleID >= 0)
					sql += "roleID=" + roleID;
				if (roleID >= 0 && groupID >= 0)
					sql += " AND ";
				if (groupID >= 0)
					sql += "groupID=" + groupID;

				ResultSet rset = stmt.executeQuery(sql);
				while (rset.next()) {
					SRolePermission perm = getRolePermission(rset);
					results.add(perm);
				}
				stmt.close();

				return results;
			}
		};
		return tx.execute();
	}


	private void dumpTable(Statement sql, String table) {
		try {
			ResultSet rs = sql.executeQuery("SELECT * FROM " + table);
			System.out.println("Dump Table: " + table);
			ResultSetMetaData rsmd = rs.getMetaData();
			int cols = rsmd.getColumnCount();
			int len = 0;
			for (int i = 1; i <= cols; i++) {
				System.out.print((i > 1 ? "|" : "")
						+ pad(rsmd.getColumnName(i), rsmd.getColumnDisplaySize(i)));
				len += rsmd.getColumnDisplaySize(i);
			}
			System.out.println("");
			// The rule spans all display widths plus one column per separator. For example, widths
			// 4 and 10 give 15 dashes.
			for (int i = 0; i < len + cols - 1; i++)
				System.out.print("-");
			System.out.println("");
			while (rs.next()) {
				for (int i = 1; i <= cols; i++)
					System.out.print((i > 1 ? "|" : "")
							+ pad(getString(rs, i), rsmd.getColumnDisplaySize(i)));
				System.out.println("");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private String pad(String value, int size) {
		String padded = value;
		// Pads with spaces up to size and never truncates a longer value.
		for (int i = 0; i < size - value.length(); i++)
			padded += " ";
		return padded;
	}


	// ***************************************************************************

	/** hook for quoting column names; returns the name unchanged by default */
	protected String quote(String string) {
		return string;
	}

	private void assertNotInATransaction() {
		try {
			if (!dbConn.getAutoCommit())
				throw new Error("Method must not be called inside a transaction");
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Wrapper for PreparedStatement.setString().
	 */
	protected void setString(PreparedStatement stmt, int parameterIndex, String value)
			throws SQLException {
		stmt.setString(parameterIndex, value);
	}

	/**
	 * Wrapper for ResultSet.getString().
	 */
	protected String getString(ResultSet rs, int columnIndex) throws SQLException {
		return rs.getString(columnIndex);
	}

	protected String sqlStringLiteral(String string, boolean ignoreCase) {
		// The second argument to uc is true only when ignoreCase is set and the string is
		// non-empty.
		return uc("'" + string + "'", ignoreCase && string.length() > 0);
	}
	
	// ******************************* database-specific SQL ***********************************
	
	protected abstract void createTmpClipsTable(Statement sql) throws SQLException;
	protected abstract void createTmpClips2Table(Statement sql) throws SQLException;
	protected abstract void createTmpIDsTable(Statement sql) throws SQLException;
	protected abstract String limitClause(int max, boolean usingID);
	protected abstract String sqlEscape(String value, boolean isLike);
	protected abstract String sqlMax(String column1, String column2);
	protected abstract String sqlConcat(String column1, String column2);
	protected abstract String sqlRegExp(QueryColumn column, String string, boolean ignoreCase, boolean fulltext);
	protected abstract String sqlCase(String condition, String then, String els);
	protected abstract String sqlDateToMillis(String column);
	/**
	 * Defaults that subclasses may override. sqlNull ignores its column, and likeClause falls back
	 * to a plain string literal.
	 */
	protected String fulltextCompare(String column, String[] terms) { return null; }
	protected String sqlNull(String column) { return " NULL "; }
	protected String likeClause(String string, boolean ignoreCase) { return sqlStringLiteral(string, ignoreCase); }
}
