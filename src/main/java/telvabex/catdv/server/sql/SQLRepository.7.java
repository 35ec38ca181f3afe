package telvabex.catdv.server.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.server.IDGenerator;
import telvabex.util.ByRef;
import telvabex.util.Util;

public abstract class SQLRepository implements IDGenerator{

	protected boolean hasPartialIndexes = false;
	protected boolean hasFulltextIndexes = false;
	
	protected boolean useTop = false;
	protected boolean useRecycleBin = false;
	
	protected String tempClipsTable = "tmpClips";
	
	protected Connection dbConn;
	
	/**
	 * Adapts Transaction<Void> for bodies that return no value.
	 */
	private abstract class UpdateTransaction extends Transaction<Void> {
		public UpdateTransaction(String name){
			super(name);
		}
		
		protected abstract void updateTransaction() throws SQLException;
		
		@Override
		protected Void transaction() throws SQLException {
			updateTransaction();
			return null;
		}
	}
	
//-------------------------------------------------------------

	protected void validateRoles() {
		try{
			Statement stmt = dbConn.createStatement();
			ArrayList<Integer> usersWithoutRole = new ArrayList<Integer>();
			ResultSet rset = stmt.executeQuery("SELECT id FROM c_user WHERE roleID IS NULL OR roleID<0");
			while(rset.next()){
				int userID = rset.getInt(1);
				usersWithoutRole.add(userID);
			}
			// No users lack a role, so nothing is synthesized and nothing is logged.
			if (usersWithoutRole.size()==0){
				stmt.close();
				return;
			}
			System.out.println("Synthesize roles...");
			Map<String,Integer> permsToRoles = new HashMap<String,Integer>();
			int newRoles=0;
			rset = stmt.executeQuery("SELECT * FROM c_roleperm ORDER BY groupID");
			int lastRoleID = -1;
			StringBuffer buff = new StringBuffer();
			while(rset.next()){
				int roleID  = rset.getInt(1),
					groupID = rset.getInt(2),
					perms   = rset.getInt(3);
				// When the role ID changes, the finished signature of the previous role is stored.
				// The string is "groupID=perms," per row, for example "0=256,3=1,".
				if (lastRoleID != roleID && buff.length()>0){
					permsToRoles.put(buff.toString(), lastRoleID);
					System.out.println("Existing: "+buff+" -> "+lastRoleID);
					buff.setLength(0);
				}
				lastRoleID = roleID;
				buff.append(groupID).append("=").append(perms).append(",");
			}
			if (buff.length() > 0){
				permsToRoles.put(buff.toString(), lastRoleID);
				System.out.println("Existing: "+buff+" -> "+lastRoleID);
			}
			for(int i=0; i<usersWithoutRole.size(); i++){
				int userID = usersWithoutRole.get(i);
				// Rows are ordered by groupID, so equal permission sets give equal signature
				// strings.
				rset = stmt.executeQuery("SELECT groupID,perms FROM c_permission WHERE userID="+userID+" ORDER BY groupID");
				buff.setLength(0);
				boolean isSysAdmin = false, isGroupAdmin = false;
				while(rset.next()){
					int groupID = rset.getInt(1),
						perms   = rset.getInt(2);
					// Bit 0x100 marks an admin permission. Admin on group 0 makes the user a
					// sysadmin, which names the role SYSADMIN.
					if ((perms & 0x100) != 0){
						isGroupAdmin = true;
						if (groupID == 0)
							isSysAdmin = true;
					}
					buff.append(groupID).append("=").append(perms).append(",");
				}
				
				String permSignature = buff.toString();
				
				// Users with identical permission rows share one role. A new role is put into the
				// map, so later users with the same signature reuse it instead of creating
				// another.
				Integer roleID = (Integer)permsToRoles.get(permSignature);
				if (roleID == null){
					roleID = getNextID();
					// Naming starts from the number of known signatures and counts up until no
					// c_role row has the name, e.g. "## GROUPADMIN-3 ##", then "## GROUPADMIN-4
					// ##".
					int index=permsToRoles.size();
					String name;
					while(true){
						name = "## ";
						name += (isSysAdmin ? "SYSADMIN" : (isGroupAdmin ? "GROUPADMIN" : "OTHER"));
						name += "-"+index+" ##";
						rset = stmt.executeQuery("SELECT 1 FROM c_role WHERE name='"+name+"'");
						if (!rset.next())
							break;
						System.out.println(name +" already exists, skipping");
						index++;
					}
					stmt.executeUpdate("INSERT INTO c_role VALUES("+roleID+",'"+name+"',NULL,NULL)");
					
					permsToRoles.put(permSignature, roleID);
					System.out.println("Generated: "+permSignature+" -> "+roleID+" '"+name+"'");
					
					String[] perms = Util.split(permSignature, ',');
					for(int j=0; j<perms.length-1; j++){
						int eqPos = perms[j].indexOf('=');
						int groupID = Integer.parseInt(perms[j].substring(0,eqPos));
						int value = Integer.parseInt(perms[j].substring(eqPos+1));
						stmt.executeUpdate("INSERT INTO c_roleperm VALUES(" +
												roleID+","+groupID+","+value+")");
					}
					newRoles++;
				}
				//--update user with role id
				stmt.executeUpdate("UPDATE c_user SET roleID="+roleID+" WHERE id="+userID);
			}
			stmt.close();
			logAction(-1, -1, "Migrate Roles", "Auto-generated "+newRoles+" role(s) for "+usersWithoutRole.size()+" user(s)", 5);
		}
		catch(SQLException se){
			throw reportError(se, "validateRoles");
		}
	}

	protected void maybeCleanRecycleBin() {
		final long ONEHOUR = 60 * 60 * 1000;
		if (!useRecycleBin)
			return;
		System.out.println("Maybe clean recycle bin...");
		Transaction<Boolean> tx = new Transaction<Boolean>("maybeCleanRecycleBin"){
			@Override
			protected Boolean transaction() throws SQLException {
				Statement sql = dbConn.createStatement();
				ResultSet rset = sql.executeQuery("SELECT COUNT(*) FROM clip WHERE catalogID=0");
				rset.next();
				int totalCount = rset.getInt(1);
				// The recycle bin (catalogID=0) keeps up to 5000 clips. With 5200 clips, the 200
				// oldest are marked, but only those unmodified for two hours.
				if (totalCount > 5000){
					long cutoff = System.currentTimeMillis() - (ONEHOUR * 2);
					int toDelete = totalCount - 5000;
					createTmpClipsTable(sql);
					// Databases using TOP get "SELECT TOP n", and the others get "LIMIT n" after
					// the ORDER BY.
					int numCandidates = sql.executeUpdate(
								"INSERT INTO " +tempClipsTable+" (clipID) "+
								" SELECT "+(useTop ? "TOP "+toDelete :"")+" id "+
								" FROM clip WHERE catalogID=0 AND modifyDate < "+cutoff+
								" ORDER BY modifyDate "+
								(useTop ? "" : " LIMIT "+toDelete));
					sql.close();
					// Deletion runs only if at least one clip was marked.
					return (numCandidates > 0);
				}
				sql.close();
				return false;
			}};
		boolean deleteSelectedClips = tx.execute();
		if (deleteSelectedClips){
			ByRef<Integer> numClips = new ByRef<Integer>(0);
			String result = deleteSelectedClips(true, false, numClips);
			System.out.println("Clean recycle bin: "+result);
			if (numClips.value > 0)
				logAction(-1, numClips.value, "Recycle bin", "Cleaned "+numClips.value+" clips", 3);
		}
	}

	protected void cleanRecycleBin() {
		final long ONEDAY = 24 * 60 * 60 * 1000;
		if (!useRecycleBin)
			return;
		System.out.println("Clean recycle bin...");
		UpdateTransaction tx = new UpdateTransaction("cleanRecycleBin - mark"){
			@Override
			protected void updateTransaction() throws SQLException {
				Statement sql = dbConn.createStatement();
				createTmpClipsTable(sql);
				// Marks bin clips unmodified for 14 days (1,209,600,000 ms).
				sql.executeUpdate(
						"INSERT INTO "+tempClipsTable+" (clipID) "+
						" SELECT id FROM clip "+
						" WHERE catalogID=0 AND modifyDate < "+(System.currentTimeMillis() - ONEDAY*14));
			}};
		tx.execute();
		ByRef<Integer> numClips = new ByRef<Integer>(0);
		// Runs even when nothing was marked. In that case it logs "Nothing to do".
		String result = deleteSelectedClips(true, false, numClips);
		if (numClips.value  == 0)
			logAction(-1, 0, "Recycle bin", "Nothing to do", 3);
		else{
			System.out.println("Cleaned Recycle Bin: "+result);
			logAction(-1, numClips.value, "Recycle bin", "Cleaned "+numClips.value+" clips", 3);
		}
	}

	public synchronized void prepareSearchById(final int[] clipIds) {
		UpdateTransaction tx = new UpdateTransaction("prepareSearchById"){
			@Override
			protected void updateTransaction() throws SQLException {
				Statement sql = dbConn.createStatement();
				createTmpClipsTable(sql);
				
				// Inserts one temp row per ID, with the second column NULL. An empty array inserts
				// nothing.
				for(int i=0; i<clipIds.length; i++)
					sql.executeUpdate("INSERT INTO "+tempClipsTable+" VALUES ("+clipIds[i]+", NULL)");
				
				sql.close();
			}};
		tx.execute();
	} 
	
	/**
	 * Describes a searchable column by name plus bit flags.
	 */
	protected class QueryColumn{
		public static final int STRING = 1;
		public static final int BOOLEAN = 2;
		public static final int BIG = 4;
		public static final int FULL_TEXT_INDEX = 8;
		public static final int HAS_INDEX_COLUMN = 16;
		public static final int DATE = 32;
		
		/**
		 * TEXT is STRING|BIG, which is 5.
		 */
		public static final int TEXT = STRING | BIG;
		public static final int USERID = 64;
		
		final String name;
		final int flags;
		
		public QueryColumn(String name){
			this.name = name;
			this.flags = 0;
		}
		public QueryColumn(String name, int flags){
			this.name = name;
			this.flags = flags;
		}
		
		public boolean isString(){
			return (flags & STRING) != 0;
		}
		
		public boolean isBoolean(){
			return (flags & BOOLEAN) != 0;
		}
		
		public boolean isDate(){
			return (flags & DATE) != 0;
		}
		
		public boolean isBig(){
			return (flags & BIG) != 0;
		}
		
		public boolean isUserID(){
			return (flags & USERID) != 0;
		}
		
		public boolean isFullText(){
			// True only when the column asks for full-text and the database has full-text indexes.
			return ((flags & FULL_TEXT_INDEX) != 0) && hasFulltextIndexes;
		}

		public boolean hasIndexColumn() {
			// Not used when the database supports partial indexes.
			return ((flags & HAS_INDEX_COLUMN) != 0) && !hasPartialIndexes;
		}
		
		@Override
		public String toString(){
			return name;
		}
	}
}
