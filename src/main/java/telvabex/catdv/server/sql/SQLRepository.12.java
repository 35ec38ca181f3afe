package telvabex.catdv.server.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.IDGenerator;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SFolder;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;

/**
 * The public methods are synchronized, so calls that share dbConn run one at a time.
 */
public abstract class SQLRepository implements IDGenerator {
	/**
	 * Either system property turns on debug output.
	 */
	public static boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");

	// Transaction that performs an update and returns no result
	private abstract class UpdateTransaction extends Transaction<Void> {
		public UpdateTransaction(String name) {
			super(name);
		}

		protected Void transaction() throws SQLException {
			updateTransaction();
			return null;
		}

		protected abstract void updateTransaction() throws SQLException;
	}

	protected Connection dbConn;
	protected boolean isEnterprise;
    
	/**
	 * Columns are read by position, so the query must list them in exactly this order.
	 */
	protected SThumbnail getThumbnail(ResultSet rset) throws SQLException {
		SThumbnail tb = new SThumbnail(0);
		int index = 1;
		tb.ID = rset.getInt(index++);
		tb.mediaID = rset.getInt(index++);
		tb.mediaFrame = rset.getInt(index++);
		tb.orientation = rset.getShort(index++);
		tb.jpegData = rset.getBytes(index++);
		tb.recDate = rset.getLong(index++);
		tb.tcFrame = rset.getInt(index++);
		tb.tcFmt = rset.getShort(index++);
		tb.dvInfo = getString(rset,index++);
		return tb;
	} 

    /**
     * This binds clip columns starting at index, in the same order getClip reads them after ID,
     * and returns the next free index. The stored position comes from pos, not clip.pos. Adding a
     * column means changing both methods and the SQL that uses them.
     */
    private int setClip(PreparedStatement stmt, SClip clip, int index, int pos) throws SQLException {
        stmt.setInt(index++,clip.seqNo);
        stmt.setInt(index++,clip.catalogID);
        setInt(stmt,index++,clip.userID);
        setInt(stmt,index++,pos);
        setString(stmt,index++,clip.clipref);
        setString(stmt,index++,clip.name);
        setString(stmt,index++,clip.tape);
        setString(stmt,index++,clip.tapeInfo);
        setString(stmt,index++,clip.bin);
        stmt.setInt(index++,clip.inFrame);
        stmt.setInt(index++,clip.outFrame);
        stmt.setInt(index++,clip.in2Frame);
        stmt.setInt(index++,clip.out2Frame);
        // Frame rates are stored as a float. 3000 is written as -29.97 and 6000 as -59.94. Other
        // values above 100 are hundredths, so 2398 is written as 23.98. Smaller values are written
        // unchanged, so 25 becomes 25.0. getClip must keep decoding these exactly back.
        stmt.setFloat(index++,clip.tcFmt==3000?-29.97f:
                            clip.tcFmt==6000?-59.94f:
                            clip.tcFmt>100?((float)clip.tcFmt/100):clip.tcFmt);
        setInt(stmt,index++,clip.importSourceID);
        // An unset typeID (0 or less) is looked up from the type name.
        stmt.setShort(index++,clip.typeID>0?clip.typeID:getTypeID(clip.type));
        setString(stmt,index++,clip.seqNum);
        setString(stmt,index++,clip.transition);
        stmt.setLong(index++,clip.modifyDate);
        setString(stmt,index++,clip.notes);
        stmt.setLong(index++,clip.recDate);
        setString(stmt,index++,clip.error);
        setString(stmt,index++,trunc255(clip.dvInfo));
        stmt.setLong(index++,clip.dvRecdate);
        stmt.setInt(index++,clip.dvtc);
        setInt(stmt,index++,clip.sourceMediaID);
        // -1 means no poster, and setInt stores it as NULL. Any lower value is reset to -1 here,
        // which also changes the caller's clip.
        if (clip.posterID < -1) {
            System.out.println("** Discarding bad poster id "+clip.posterID+" for clip "+clip.ID);
            clip.posterID = -1;
        }
        setInt(stmt,index++,clip.posterID);
        stmt.setBoolean(index++,clip.mark);
        stmt.setBoolean(index++,clip.hidden);
        stmt.setShort(index++,clip.orientation);
        // A zero char is stored as NULL. Otherwise the single char is stored as a one-character
        // string.
        setString(stmt,index++,clip.good!=0?new String(new char[]{clip.good}):null);
        setString(stmt,index++,clip.clockAdjust);
        stmt.setLong(index++,clip.gmtDate);
        setString(stmt,index++,clip.format);
        setString(stmt,index++,clip.status);
        setString(stmt,index++,clip.history);
        setString(stmt,index++,clip.events);
        setString(stmt,index++,clip.bigNotes);
        setInt(stmt,index++,clip.eventID);
        stmt.setShort(index++,clip.rating);
        stmt.setInt(index++,clip.protection);
        return index;
    }
    
	
	/**
	 * NULL reads back as -1, matching setInt.
	 */
	protected int getInt(ResultSet rset, int index) throws SQLException {
		int val = rset.getInt(index);
		if (rset.wasNull())
			return -1;
		return val;
	}
	
	/**
	 * -1 is the null sentinel and is written as SQL NULL. A real value of -1 therefore cannot be
	 * stored.
	 */
	protected void setInt(PreparedStatement stmt, int index, int val) throws SQLException {
		if (val==-1)
			stmt.setNull(index,java.sql.Types.INTEGER);
		else
			stmt.setInt(index,val);
	}

    /**
     * NULL reads back as NaN. setFloat maps NaN back to NULL.
     */
    protected float getFloat(ResultSet rset, int index) throws SQLException {
        float val = rset.getFloat(index);
        if (rset.wasNull())
            return Float.NaN;
        return val;
    }
    
    protected void setFloat(PreparedStatement stmt, int index, float val) throws SQLException {
        if (Float.isNaN(val))
            stmt.setNull(index,java.sql.Types.FLOAT);
        else
            stmt.setFloat(index,val);
    }
    
    protected Integer getInteger(ResultSet rset, int index) throws SQLException {
        int val = rset.getInt(index);
        return rset.wasNull()?null:Integer.valueOf(val);
    }
    
    private SClip getClip(ResultSet rset) throws SQLException {
        SClip clip = new SClip(0);
        int index = 1;
        clip.ID = rset.getInt(index++);
        clip.seqNo = rset.getInt(index++);
        clip.catalogID = rset.getInt(index++);
        clip.userID = getInt(rset,index++);
        // pos is read with getInt, so a NULL position reads as 0, not -1.
        int pos = rset.getInt(index++);
        clip.pos = pos;
        clip.clipref = getString(rset,index++);
        clip.name = getString(rset,index++);
        clip.tape = getString(rset,index++);
        clip.tapeInfo = getString(rset,index++);
        clip.bin = getString(rset,index++);
        clip.inFrame = rset.getInt(index++);
        clip.outFrame = rset.getInt(index++);
        clip.in2Frame = rset.getInt(index++);
        clip.out2Frame = rset.getInt(index++);
        // The float is scaled by 100 and rounded with +0.5 before truncation. Examples: 29.97
        // gives 2997 and 25.0 gives 2500, which becomes 25. Negative values truncate toward zero,
        // so -29.97 gives -2996 and -59.94 gives -5993. Float error can also yield -2997 or -5994,
        // which is why both forms are accepted below.
        int fps = (int)(rset.getFloat(index++)*100+0.5f);
        // This reverses the encoding in setClip. -5993 or -5994 become 6000, and -2996 or -2997
        // become 3000. 2997, 2398 and 5994 are kept as they are. Any other value is divided by
        // 100, dropping any fraction.
        clip.tcFmt = fps==-5993||fps==-5994?(short)6000:fps==-2996||fps==-2997?(short)3000:fps==2997||fps==2398||fps==5994?(short)fps:(short)(fps/100);
        clip.importSourceID = getInt(rset,index++);
        clip.typeID = rset.getShort(index++);
        clip.type = getTypeName(clip.typeID);
        clip.seqNum = getString(rset,index++);
        clip.transition = getString(rset,index++);
        clip.modifyDate = rset.getLong(index++);
        clip.notes = getString(rset,index++);
        clip.recDate = rset.getLong(index++);
        clip.error = getString(rset,index++);
        clip.dvInfo = getString(rset,index++);
        clip.dvRecdate = rset.getLong(index++);
        clip.dvtc = rset.getInt(index++);
        clip.sourceMediaID = getInt(rset,index++);
        clip.posterID = getInt(rset,index++);
        clip.mark = rset.getBoolean(index++);
        clip.hidden = rset.getBoolean(index++);
        clip.orientation = rset.getShort(index++);
        String good = getString(rset,index++);
        // A NULL or empty value reads back as 0, and only the first character is kept.
        clip.good = (good==null||good.length()==0)?0:good.charAt(0);
        clip.clockAdjust = getString(rset,index++);
        clip.gmtDate = rset.getLong(index++);
        clip.format = getString(rset,index++);
        clip.status = getString(rset,index++);
        clip.history = getString(rset,index++);
        clip.events = getString(rset,index++);
        clip.bigNotes = getString(rset,index++);
        clip.eventID = getInt(rset,index++);
        clip.rating = rset.getShort(index++);
        clip.protection = rset.getInt(index++);
        return clip;
    }
   
    private int setUser(PreparedStatement stmt, SUser user, int index) throws SQLException {
        setString(stmt,index++,user.name);
        setString(stmt,index++,user.notes);
        setInt(stmt,index++,user.password);
        setInt(stmt,index++,user.roleID);
        return index;
    }
    
    private SUser getUser(ResultSet rset) throws SQLException {
        SUser user = new SUser(0);
        int index = 1;
        user.ID = rset.getInt(index++);
        user.name = getString(rset,index++);
        user.notes = getString(rset,index++);
        user.password = rset.getInt(index++);
        user.roleID = getInt(rset,index++);
        return user;
    }

    private int setGroup(PreparedStatement stmt, SGroup group, int index) throws SQLException {
        setString(stmt,index++,group.name);
        setString(stmt,index++,group.notes);
        setInt(stmt,index++,group.defaultPerms);
        return index;
    }
    
    private SGroup getGroup(ResultSet rset) throws SQLException {
        SGroup group = new SGroup(0);
        int index = 1;
        group.ID = rset.getInt(index++);
        group.name = getString(rset,index++);
        group.notes = getString(rset,index++);
        group.defaultPerms = rset.getInt(index++);
        return group;
    }

    private SPermission getPermission(ResultSet rset) throws SQLException {
        SPermission perm = new SPermission();
        int index = 1;
        perm.userID = rset.getInt(index++);
        perm.groupID = rset.getInt(index++);
        perm.permissions = rset.getInt(index++);
        return perm;
    }
    
    private SAuditLog getAuditLog(ResultSet rset) throws SQLException {
        SAuditLog log = new SAuditLog();
        int index = 1;
        log.timestamp = rset.getLong(index++);
        log.userID = getInt(rset,index++);
        log.logUser = getString(rset,index++);
        log.logHost = getString(rset,index++);
        log.action = getString(rset,index++);
        log.details = getString(rset,index++);
        log.type = rset.getShort(index++);
        log.catalogID = getInt(rset,index++);
        log.numClips = getInt(rset,index++);
        return log;
    }
    
    private SClipUsage getClipUsage(ResultSet rset) throws SQLException {
        SClipUsage usage = new SClipUsage();
        int index = 1;
        usage.seqID = rset.getInt(index++);
        usage.catalogID = rset.getInt(index++);
        usage.name = getString(rset,index++);
        usage.srcTape = getString(rset,index++);
        usage.destInFrame = rset.getInt(index++);
        usage.destOutFrame = rset.getInt(index++);
        usage.srcClipID = getInt(rset,index++);
        usage.srcInFrame = rset.getInt(index++);
        usage.srcOutFrame = rset.getInt(index++);
        usage.srcTcFmt = rset.getShort(index++);
        usage.srcMediaID = getInt(rset,index++);
        usage.track = getInt(rset,index++);
        return usage;    
    }
    
    private int setClipUsage(PreparedStatement stmt, SClipUsage usage) throws SQLException {
        int index = 1;
        stmt.setInt(index++, usage.seqID);
        stmt.setInt(index++, usage.catalogID);
        setString(stmt,index++,usage.name);
        setString(stmt,index++,usage.srcTape);
        stmt.setInt(index++,usage.destInFrame);
        stmt.setInt(index++,usage.destOutFrame);
        setInt(stmt,index++,usage.srcClipID);
        stmt.setInt(index++,usage.srcInFrame);
        stmt.setInt(index++,usage.srcOutFrame);
        stmt.setShort(index++,usage.srcTcFmt);
        setInt(stmt,index++,usage.srcMediaID);
        setInt(stmt,index++,usage.track);
        return index;
    }
    
    public synchronized void insertSettings(final SSettings settings) {
    	checkEnterprise();
    	UpdateTransaction tx = new UpdateTransaction("insertSettings") {
    		protected void updateTransaction() throws SQLException {
    			if (DEBUG)
    				System.out.println("insert "+settings);
    			PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO settings VALUES (?,?,?,?,?,?,?,?)");
    			insertStmt.setInt(1, settings.ID);
    			setSettings(insertStmt, settings, 2);
    			insertStmt.executeUpdate();
    			insertStmt.close();
    			logAction(settings.ID, -1, "Create settings", settings.name+" (type="+settings.type+", group="+settings.groupID+")", 5);
    		}
    	};
    	tx.execute();
    }

	public synchronized SSettings replaceSettings(final SSettings settings) {
		checkEnterprise();
		if (DEBUG)
			System.out.println("replace "+settings);
		Transaction <SSettings> tx = new Transaction<SSettings>("replaceSettings") {
			protected SSettings transaction() throws SQLException {
				// If the stored seq differs from the caller's, nothing is written and the stored
				// copy is returned. A null return means the update succeeded.
				SSettings oldSettings = getSettings(settings.ID);
				if (oldSettings.seqNo!=settings.seqNo)
					return oldSettings;
	    		// seqNo is bumped on the caller's object before binding. The WHERE clause uses
	    		// seqNo-1, which is the value that was read.
	    		settings.seqNo++;
    			// This is an optimistic update. The WHERE clause matches the old seq, so a
    			// concurrent writer that already bumped seq makes the update count 0, and an
    			// exception is thrown.
    			PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE settings SET seq=?, type=?, name=?, value=?, userID=?, groupID=?, modified=? WHERE id=? AND seq=?");
    			int pos = setSettings(replaceStmt, settings, 1);
    			replaceStmt.setInt(pos++, settings.ID);
    			replaceStmt.setInt(pos++, settings.seqNo-1);
    			int success = replaceStmt.executeUpdate();
    			replaceStmt.close();
    			if (success!=1)
    				throw new SQLException("update failed");
				logAction(settings.ID, -1, "Update settings", settings.name+" (type="+settings.type+", group="+settings.groupID+")", 5);
    			return null;
			};
		}; 
		return tx.execute();
	}
	
	/**
	 * A null key, a negative type or a negative groupID leaves that filter out. Results are
	 * ordered by name.
	 */
	public synchronized List<SSettings> getSettings(final short type, final String key, final int groupID) {
		checkEnterprise();
		Transaction<List<SSettings>> tx = new Transaction<List<SSettings>>("getSettings") {
    		protected List<SSettings> transaction() throws SQLException {
    	        ArrayList<SSettings> results = new ArrayList<SSettings>();
    	        Statement stmt = dbConn.createStatement();
    	    	String sql = "SELECT * FROM settings";
    	    	String where = null;
    	    	if (key!=null) 
    	    		where = "name='"+sqlEscape(key,false)+"'";
    	    	if (type>=0)
    	    		where = where==null?"type="+type:where+" AND type="+type;
    	    	if (groupID>=0)
    	    		where = where==null?"groupID="+groupID:where+" AND groupID="+groupID;
    	    	if (where!=null)
    	    		sql += " WHERE "+where;
    	    	sql += " ORDER BY name";
    	        ResultSet rset = stmt.executeQuery(sql);
    	        while (rset.next()) {
    	            SSettings settings = getSettings(rset);
    	            results.add(settings);
    	        }
    	        stmt.close();
    	        return results;
    		};
    	};
    	return tx.execute();
	}

	public synchronized List<SSettings> getSettingsBrief() {
		Transaction<List<SSettings>> tx = new Transaction<List<SSettings>>("getSettingsBrief") {
    		protected List<SSettings> transaction() throws SQLException {
    	        ArrayList<SSettings> results = new ArrayList<SSettings>();
    	        // The standard edition returns an empty list here instead of calling
    	        // checkEnterprise.
    	        if (!isEnterprise)
    	        	return results; // No settings in standard edition
    	        Statement stmt = dbConn.createStatement();
    	    	// NULL takes the place of the value column so getSettings(ResultSet) can read the
    	    	// same column positions. The settings come back with a null value.
    	    	String sql = "SELECT id,seq,type,name,NULL,userID,groupID,modified FROM settings";
    	        ResultSet rset = stmt.executeQuery(sql);
    	        while (rset.next()) {
    	            SSettings settings = getSettings(rset);
    	            results.add(settings);
    	        }
    	        stmt.close();
    	        return results;
    		};
    	};
    	return tx.execute();
	}

	/**
	 * Returns null when no row has this id.
	 */
	public synchronized SSettings getSettingsBrief(final int settingsID) {
		checkEnterprise();
		Transaction<SSettings> tx = new Transaction<SSettings>("getSettingsBrief") {
    		protected SSettings transaction() throws SQLException {
    			Statement sql = dbConn.createStatement();
    			ResultSet rset = sql.executeQuery("SELECT id,seq,type,name,NULL,userID,groupID,modified FROM settings WHERE id="+settingsID);
    			SSettings settings = null;
    			if (rset.next()) {
    				settings = getSettings(rset);
    			}
   	    	    sql.close();
    	        return settings;
    		};
    	};
    	return tx.execute();
	}

	public synchronized SSettings getSettings(final int settingsID) {
		checkEnterprise();
		Transaction<SSettings> tx = new Transaction<SSettings>("getSettings") {
    		protected SSettings transaction() throws SQLException {
    			Statement sql = dbConn.createStatement();
    			ResultSet rset = sql.executeQuery("SELECT * FROM settings WHERE id="+settingsID);
    			SSettings settings = null;
    			if (rset.next()) {
    				settings = getSettings(rset);
    			}
   	    	    sql.close();
    	        return settings;
    		};
    	};
    	return tx.execute();
	}
	
	public synchronized void deleteSettings(final int settingsID) {
		checkEnterprise();
    	UpdateTransaction tx = new UpdateTransaction("deleteSettings") {
    		protected void updateTransaction() throws SQLException {
    			Statement sql = dbConn.createStatement();
    			sql.executeUpdate("DELETE FROM settings WHERE id="+settingsID);
    			sql.close();
    			logAction(settingsID, -1, "Delete settings", null, 5);
    		}
    	};
    	tx.execute();
	}
	
	/**
	 * These columns follow id in the INSERT and are in the same order as the UPDATE SET list. The
	 * returned index lets the caller bind the WHERE parameters next. Names longer than 255 are
	 * truncated.
	 */
	protected int setSettings(PreparedStatement stmt, SSettings s, int index) throws SQLException {
		stmt.setInt(index++,s.seqNo);
		stmt.setShort(index++,s.type);
		setString(stmt,index++,trunc255(s.name));
		stmt.setBytes(index++, s.value);
		stmt.setInt(index++,s.userID);
		setInt(stmt,index++,s.groupID);
		stmt.setLong(index++,s.modified);
		return index;
	}
	
	protected SSettings getSettings(ResultSet rset) throws SQLException {
		SSettings s = new SSettings(0);
		int index = 1;
		s.ID = rset.getInt(index++);
		s.seqNo = rset.getInt(index++);
		s.type = rset.getShort(index++);
		s.name = getString(rset,index++);
		s.value = rset.getBytes(index++);
		s.userID = rset.getInt(index++);
		s.groupID = getInt(rset,index++);
		s.modified = rset.getLong(index++);
		return s;
	}

    public synchronized SFolder[] getFolders(final int catalogID, final int groupID, final int userID, final boolean getMembers) {
    	// The standard edition returns null here, before checkEnterprise is reached.
    	if (!isEnterprise)
    		return null; // No folders in standard edition
    	checkEnterprise();
        Transaction<SFolder[]> tx = new Transaction<SFolder[]>("getFolders") {
    		protected SFolder[] transaction() throws SQLException {
		        List<SFolder> tmp = new ArrayList<SFolder>();
		        Map<Integer,SFolder> byID = getMembers?new HashMap<Integer,SFolder>():null;
		        Statement stmt = dbConn.createStatement();
		        String sql = "SELECT * FROM folder";
		        String where = null;
		        // A positive catalogID filters on that catalog, 0 selects rows with a NULL
		        // catalogID, and a negative value leaves the filter out. Negative groupID or
		        // userID likewise leave those filters out.
		        if (catalogID>0)
		        	where = "catalogID="+catalogID;
		        else if (catalogID==0)
		        	where = "catalogID IS NULL";
		    	if (groupID>=0)
		    		where = where==null?"groupID="+groupID:where+" AND groupID="+groupID;
		    	if (userID>=0)
		    		where = where==null?"userID="+userID:where+" AND userID="+userID;
		    	if (where!=null)
		    		sql += " WHERE "+where;
		        ResultSet rset = stmt.executeQuery(sql);
		    	while (rset.next()) {
		    		SFolder folder = getFolder(rset);
		    		tmp.add(folder);
		    		if (byID!=null)
		    			byID.put(new Integer(folder.ID), folder);
		    	}
		    	if (getMembers) {
		    		// The same where clause is reused on the join with folder, so members are
		    		// fetched only for the folders just read. Every member row therefore has an
		    		// entry in byID.
		    		sql = "SELECT folderMember.* FROM folderMember,folder WHERE folderMember.folderID=folder.id";
		    		if (where!=null)
			    		sql += " AND "+where;
			    	// Ordering by folderID keeps each folder's rows together, so a folder's list
			    	// is complete when the folderID changes. Ordering by pos keeps each folder's
			    	// members in order.
			    	sql += " ORDER BY folderMember.folderID, folderMember.pos";
			    	// Running a new query on stmt closes the earlier result set, which is fully
			    	// read by this point.
			    	rset = stmt.executeQuery(sql);
		    		List<Integer> members = null;
		    		int currentFolderID = -1;
		    		// one extra pass after the last row flushes the final folder's members
		    		for (boolean finished=!rset.next(); true; finished=!rset.next()) {
		    			// After the last row, -1 differs from any current folder, so the pending
		    			// list is flushed before the loop breaks.
		    			int folderID = finished?-1:rset.getInt(1);
		    			if (folderID!=currentFolderID) {
		    				// Folders with no member rows are never flushed, so their clipIDs stay
		    				// as getFolder(ResultSet) left them.
		    				if (members!=null) { 
		    					SFolder folder = byID.get(new Integer(currentFolderID));
			    				folder.clipIDs = new int[members.size()];
			    				for (int i=0; i<folder.clipIDs.length; i++)
			    					folder.clipIDs[i] = members.get(i).intValue();
		    				}
		    				members = null;
		    				currentFolderID = folderID;
		    			}
		    			if (finished)
		    				break;
		    			if (members==null)
		    				members = new ArrayList<Integer>();
		    			members.add(new Integer(rset.getInt(2)));
		    		}
		    	}
		        stmt.close();
		        SFolder[] results = new SFolder[tmp.size()];
		        tmp.toArray(results);
		        return results;
		    };
    	};
    	return tx.execute();
    }

    /**
     * Returns null if no folder has this id. Otherwise clipIDs is filled in pos order.
     */
    public synchronized SFolder getFolder(final int folderID) {
    	checkEnterprise();
    	Transaction<SFolder> tx = new Transaction<SFolder>("getFolder") {
    		protected SFolder transaction() throws SQLException {
		        Statement sql = dbConn.createStatement();
		        ResultSet rset = sql.executeQuery("SELECT * FROM folder WHERE id="+folderID);
		        SFolder folder = null;
				if (rset.next()) {
					folder = getFolder(rset);
					List<Integer> members = new ArrayList<Integer>();
					rset = sql.executeQuery("SELECT clipID FROM folderMember WHERE folderID="+folderID+" ORDER BY pos");
			    	while (rset.next()) 
		    			members.add(new Integer(rset.getInt(1)));
			    	folder.clipIDs = new int[members.size()];
		    		for (int i=0; i<folder.clipIDs.length; i++)
		    			folder.clipIDs[i] = members.get(i).intValue();
				}
		        sql.close();
		        return folder;
		    };
    	};
    	return tx.execute();
    }

    public synchronized void insertFolder(final SFolder folder) {
    	checkEnterprise();
    	UpdateTransaction tx = new UpdateTransaction("insertFolder") {
    		protected void updateTransaction() throws SQLException {
    			PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO folder VALUES (?,?,?,?,?,?,?,?)");
    			insertStmt.setInt(1, folder.ID);
    			setFolder(insertStmt, folder, 2);
    			insertStmt.executeUpdate();
    			insertStmt.close();
    			// Each member's pos is its index in clipIDs. The rows are written in the same
    			// transaction as the folder row.
    			if (folder.clipIDs!=null) {
    				Statement sql = dbConn.createStatement();
    				for (int i=0; i<folder.clipIDs.length; i++)
    	    			sql.executeUpdate("INSERT INTO folderMember VALUES("+folder.ID+","+i+","+folder.clipIDs[i]+")");
    				sql.close();
    			}
    			// The count is -1 when there is no clipIDs array.
    			logAction(folder.ID, folder.clipIDs==null?-1:folder.clipIDs.length, "Insert folder", folder.name, 3);
    		}
    	};
    	tx.execute();
    }
    
}
