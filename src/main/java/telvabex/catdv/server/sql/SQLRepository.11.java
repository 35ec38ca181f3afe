package telvabex.catdv.server.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.IDGenerator;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;

public abstract class SQLRepository implements IDGenerator {

	/**
	 * Adapts Transaction for work that returns no value. Subclasses put their statements in
	 * updateTransaction.
	 */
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

	/**
	 * Read once from the system properties at class load. Either property turns on the extra
	 * console output.
	 */
	public static boolean DEBUG = Boolean.getBoolean("catdv.debug")
									|| Boolean.getBoolean("catdv.jdbcdebug");
	
	/**
	 * Selects between IN-subquery and join forms of the same queries.
	 */
	protected boolean	 hasSubSelects = false;
	protected String		 tempClipsTable = "tmpClips";
	protected String		 tempIDsTable = "tmpIDs";
	protected Connection		 dbConn;
	protected boolean		 isEnterprise;
	protected Map<Integer,String> groupCache;
	protected Map<Integer,String> userCache;

	public synchronized List<SSourceMedia> getQuerySourceMedias(final long cutoff) {
		Transaction<List<SSourceMedia>> tx = new Transaction<List<SSourceMedia>>("getQuerySourceMedias") {
			protected List<SSourceMedia> transaction() throws SQLException {
				// A cutoff of zero or less means no date filter. Otherwise clips modified after
				// the cutoff pass, and so do clips with no modifyDate.
				String subq = (cutoff <= 0) ? "" : " AND (" + tempClipsTable + ".modifyDate>" + cutoff + " OR " + tempClipsTable + ".modifyDate IS NULL)";
				Statement sql = dbConn.createStatement();
				createTmpIDsTable(sql);
				Set<Integer> mediaIDs = new HashSet<Integer>();
				// The three inserts collect media of the clips, media of their poster thumbnails
				// and media used by sequences. The same id can be inserted more than once.
				int count1 = sql.executeUpdate("INSERT INTO "+tempIDsTable+" SELECT clip.sourceMediaID FROM clip,"+tempClipsTable+" WHERE clip.id="+tempClipsTable+".clipID" + subq);
				int count2 = sql.executeUpdate("INSERT INTO "+tempIDsTable+" SELECT thumbnail.sourceMediaID FROM thumbnail,clip,"+tempClipsTable+" WHERE clip.id="+tempClipsTable+".clipID AND thumbnail.id=clip.posterID" + subq);
				int count3 = sql.executeUpdate("INSERT INTO "+tempIDsTable+" SELECT clipUsage.srcMediaID FROM clipUsage,"+tempClipsTable+" WHERE clipUsage.seqID="+tempClipsTable+".clipID" + subq);
				if (DEBUG) {
					ResultSet rset = sql.executeQuery("SELECT COUNT(*) FROM "+tempIDsTable);
					rset.next();
					System.out.println("" + tempIDsTable + " has " + rset.getInt(1) + " rows");
				}

				String query;
				// The join form returns one row per inserted id, and neither form is relied on to
				// be distinct. The mediaIDs set removes repeats in both cases.
				if (hasSubSelects)
					query = "SELECT * FROM sourceMedia WHERE id IN (SELECT DISTINCT id FROM "+tempIDsTable+") ORDER BY sourceMedia.id";
				else
					query = "SELECT sourceMedia.* FROM sourceMedia,"+tempIDsTable + 
								" WHERE sourceMedia.id="+tempIDsTable+".id";
				ResultSet rset = sql.executeQuery(query);
				List<SSourceMedia> results = new ArrayList<SSourceMedia>();
				while (rset.next()) {
					// The sourceMedia id must be the first column, which getSourceMedia also reads
					// as ID.
					Integer id = new Integer(rset.getInt(1));
					if (mediaIDs.add(id)) { // avoid duplicates
						SSourceMedia sourceMedia = getSourceMedia(rset);
						results.add(sourceMedia);
					}
				}
				if (DEBUG)
					System.out.println("Found "+count1+"+"+count2+"+"+count3+" -> "+results.size()+" distinct medias");

				sql.close();
				return results;
			}
		};
		return tx.execute();
	}

	public synchronized List<SThumbnail> getQueryThumbnails(final boolean fetchAll, final boolean fetchData,
																final long cutoff) {
		Transaction<List<SThumbnail>> tx = new Transaction<List<SThumbnail>>("getQueryThumbnails") {
			protected List<SThumbnail> transaction() throws SQLException {
				List<SThumbnail> results = new ArrayList<SThumbnail>();
				HashSet<Integer> thumbIDs = new HashSet<Integer>();
				Statement sql = dbConn.createStatement();
				String subq = (cutoff <= 0) ? "" : " AND (" + tempClipsTable + ".modifyDate>" + cutoff + " OR " + tempClipsTable + ".modifyDate IS NULL)";
				int count1 = 0;
				int count2 = 0;
				int count3 = 0;

				String columns;
				
				if (fetchData)
					columns = "thumbnail.*";
				else
					columns = "thumbnail.id, thumbnail.sourceMediaID, thumbnail.mediaFrame, thumbnail.orientation, "
								+sqlNull("BLOB")+", thumbnail.recDate, thumbnail.tcFrame, thumbnail.tcFmt, thumbnail.dvInfo";
				// fetchAll adds every thumbnail of the clips' media and of media used by
				// sequences. The poster query below always runs. thumbIDs is shared, so a
				// thumbnail found by an earlier query is not added again.
				if (fetchAll) {
					String query;
					if (hasSubSelects)
						query = "SELECT "+columns+" FROM thumbnail WHERE sourceMediaID IN (SELECT sourceMediaID FROM clip,"+tempClipsTable+" WHERE clip.id="+tempClipsTable+".clipID" + subq + ")";
					else
						query = "SELECT "+columns+" FROM thumbnail,clip,"+tempClipsTable+" WHERE thumbnail.sourceMediaID=clip.sourceMediaID AND clip.id="+tempClipsTable+".clipID" + subq;
					ResultSet rset = sql.executeQuery(query);
					while (rset.next()) {
						count1++;
						Integer id = new Integer(rset.getInt(1)); // Id of thumbnail
						if (thumbIDs.add(id)) { // avoid duplicates
							SThumbnail thumbnail = getThumbnail(rset);
							results.add(thumbnail);
						}
					}
				
					if (hasSubSelects)
						query = "SELECT "+columns+" FROM thumbnail WHERE sourceMediaID IN (SELECT srcMediaID FROM clipUsage,"+tempClipsTable+" WHERE clipUsage.seqID="+tempClipsTable+".clipID" + subq + ")";
					else
						query = "SELECT "+columns+" FROM thumbnail,clipUsage,"+tempClipsTable+" WHERE thumbnail.sourceMediaID=clipUsage.srcMediaID AND clipUsage.seqID="+tempClipsTable+".clipID" + subq;
					rset = sql.executeQuery(query);
					while (rset.next()) {
						count2++;
						Integer id = new Integer(rset.getInt(1)); // Id of thumbnail
						if (thumbIDs.add(id)) { // avoid duplicates
							SThumbnail thumbnail = getThumbnail(rset);
							results.add(thumbnail);
						}
					}
				}

				String query;
				if (hasSubSelects)
					query = "SELECT "+columns+" FROM thumbnail WHERE id IN (SELECT posterID FROM clip,"+tempClipsTable+" WHERE clip.id="+tempClipsTable+".clipID" + subq + ")";
				else
					query = "SELECT "+columns+" FROM thumbnail,clip,"+tempClipsTable+" WHERE clip.id="+tempClipsTable+".clipID AND thumbnail.id=clip.posterID" + subq;
				if (DEBUG)
					System.out.println(query);

				ResultSet rset = sql.executeQuery(query);
				while (rset.next()) {
					count3++;
					Integer id = new Integer(rset.getInt(1)); // Id of thumbnail
					if (thumbIDs.add(id)) { // avoid duplicates
						SThumbnail thumbnail = getThumbnail(rset);
						results.add(thumbnail);
					}
				}
				System.out.println("Got "+count1+"+"+count2+"+"+count3+" -> "+results.size()+" thumbnails");

				sql.close();
				return results;
			}
		};
		return tx.execute();
	}

	public synchronized List<SThumbnail> getAllThumbnails(final String tape, final int mediaID, final int inFrame, final int outFrame, final int posterID) {
		Transaction<List<SThumbnail>> tx = new Transaction<List<SThumbnail>>("getAllThumbnails") {
			protected List<SThumbnail> transaction() throws SQLException {
				List<SThumbnail> results = new ArrayList<SThumbnail>();
				Statement sql = dbConn.createStatement();

				// Builds "id=P OR (range AND (media OR tape))". For posterID=5, inFrame=100,
				// outFrame=200, mediaID=7 and no tape this gives "id=5 OR (tcFrame >= 100 AND
				// tcFrame < 200 AND (sourceMediaID=7)) ORDER BY mediaFrame".
				String query = "SELECT * FROM thumbnail WHERE ";
				if (posterID != -1)
					query += " id="+posterID+" OR ";
				query += "(";
				// The range is applied unless both bounds are -1, so a single -1 stays in the
				// condition as a literal bound. The range includes inFrame and excludes outFrame.
				if (inFrame != -1 || outFrame != -1)
					query += "tcFrame >= "+inFrame+" AND tcFrame < "+outFrame+" AND ";
				query += "(sourceMediaID="+mediaID;
				if (tape != null && tape.length() > 0)
					query += " OR sourceMediaID IN (SELECT id FROM sourceMedia WHERE tape='"+sqlEscape(tape,false)+"')";
				query += ")) ORDER BY mediaFrame";	
				if (DEBUG)
					System.out.println(query);

				ResultSet rset = sql.executeQuery(query);
				while (rset.next()) {
					SThumbnail thumbnail = getThumbnail(rset);
					results.add(thumbnail);
				}

				sql.close();
				return results;
			}
		};
		return tx.execute();
	}

	/**
	 * Binds fields in the column order after ID and returns the next free index, so the caller can
	 * bind further parameters. The ID itself is never bound here.
	 */
	private int setCatalog(PreparedStatement stmt, SCatalog catalog, int index) throws SQLException {
		// first parameter is always seqNo
		stmt.setInt(index++, catalog.seqNo);
		setInt(stmt, index++, catalog.userID);
		setInt(stmt, index++, catalog.groupID);
		setString(stmt, index++, catalog.name);
		setString(stmt, index++, catalog.whoCreated);
		setString(stmt, index++, catalog.whoSaved);
		setString(stmt, index++, catalog.owner);
		setString(stmt, index++, catalog.comment);
		stmt.setLong(index++, catalog.whenCreated);
		stmt.setLong(index++, catalog.whenExtended);
		stmt.setLong(index++, catalog.whenSaved);
		stmt.setLong(index++, catalog.whenPublished);
		stmt.setBoolean(index++, catalog.readOnly);
		stmt.setBoolean(index++, catalog.readProtected);
		stmt.setInt(index++, catalog.password);
		setString(stmt, index++, catalog.version);
		return index;
	}

	/**
	 * Column 1 is ID, then the same order setCatalog binds. Names are looked up only for
	 * enterprise catalogs with a positive user or group id.
	 */
	private SCatalog getCatalog(ResultSet rset) throws SQLException {
		SCatalog catalog = new SCatalog(0);
		int index = 1;
		catalog.ID = rset.getInt(index++);
		catalog.seqNo = rset.getInt(index++);
		catalog.userID = getInt(rset, index++);
		catalog.groupID = getInt(rset, index++);
		catalog.name = getString(rset, index++);
		catalog.whoCreated = getString(rset, index++);
		catalog.whoSaved = getString(rset, index++);
		catalog.owner = getString(rset, index++);
		catalog.comment = getString(rset, index++);
		catalog.whenCreated = rset.getLong(index++);
		catalog.whenExtended = rset.getLong(index++);
		catalog.whenSaved = rset.getLong(index++);
		catalog.whenPublished = rset.getLong(index++);
		catalog.readOnly = rset.getBoolean(index++);
		catalog.readProtected = rset.getBoolean(index++);
		catalog.password = rset.getInt(index++);
		catalog.version = getString(rset, index++);
		if (catalog.userID > 0 && isEnterprise)
			catalog.userName = getUserName(catalog.userID);
		if (catalog.groupID > 0 && isEnterprise)
			catalog.groupName = getGroupName(catalog.groupID);
		return catalog;
	}

	public synchronized String getUserName(int userID) {
		checkEnterprise();
		// The user cache is filled once and never reloaded. An id missing from it gives "Unknown
		// User n".
		if (userCache == null) {
			userCache = new HashMap<Integer,String>();
			UpdateTransaction tx = new UpdateTransaction("loadUserCache") {
				protected void updateTransaction() throws SQLException {
					Statement sql = dbConn.createStatement();
					ResultSet rset = sql.executeQuery("SELECT id, name FROM c_user");
					while (rset.next()) {
						userCache.put(new Integer(rset.getInt(1)), getString(rset,2));
					}
					sql.close();
				}
			};
			tx.execute();
		}

		String userName = userCache.get(new Integer(userID));
		if (userName == null)
			return "Unknown User " + userID;
		return userName;
	}

	private String getGroupName(int groupID) {
		loadGroupCache();
		
		String groupName = groupCache.get(new Integer(groupID));
		// On a miss the whole group cache is dropped and reloaded once before giving up with
		// "Unknown Group n".
		if (groupName == null) {
			// not cached, so reload the group cache and look again
			groupCache = null;
			loadGroupCache();
			groupName = groupCache.get(new Integer(groupID));
			if (groupName == null)
				return "Unknown Group " + groupID;
		}
		return groupName;
	}
	
	/**
	 * Returns -1 for a null or unknown name. Misses do not reload the cache. If two groups share a
	 * name, HashMap iteration order decides which id is returned.
	 */
	public int getGroupID(String groupName) {
		if (groupName == null)
			return -1;
		loadGroupCache();
		Iterator<Map.Entry<Integer, String>> iter = groupCache.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, String> entry = iter.next();
			if (groupName.equals(entry.getValue()))
				return entry.getKey().intValue();
		}
		return -1;
	}

	/**
	 * Loads c_group only while groupCache is null. Calls made afterwards reuse the map.
	 */
	private void loadGroupCache() {
		checkEnterprise();
		if (groupCache == null) {
			groupCache = new HashMap<Integer,String>();
			UpdateTransaction tx = new UpdateTransaction("loadGroupCache") {
				protected void updateTransaction() throws SQLException {
					Statement sql = dbConn.createStatement();
					ResultSet rset = sql.executeQuery("SELECT id, name FROM c_group");
					while (rset.next()) {
						groupCache.put(new Integer(rset.getInt(1)), getString(rset,2));
					}
					sql.close();
				}
			};
			tx.execute();
		}
	}
	
	/**
	 * Binds five parameters from index. Unlike the other setters it returns nothing, so the caller
	 * must know the count.
	 */
	private void setImportSource(PreparedStatement stmt, SImportSource is, int index) throws SQLException {
		setString(stmt, index++, is.file);
		stmt.setLong(index++, is.mtime);
		stmt.setLong(index++, is.size);
		stmt.setLong(index++, is.imported);
		setString(stmt, index++, is.userData);
	}

	private SImportSource getImportSource(ResultSet rset) throws SQLException {
		SImportSource is = new SImportSource(0);
		int index = 1;
		is.ID = rset.getInt(index++);
		is.file = getString(rset, index++);
		is.mtime = rset.getLong(index++);
		is.size = rset.getLong(index++);
		is.imported = rset.getLong(index++);
		is.userData = getString(rset, index++);
		return is;
	}

	private int setEvent(PreparedStatement stmt, SEvent ev, int index) throws SQLException {
		// first parameter is always seqNo
		stmt.setInt(index++, ev.seqNo);
		setInt(stmt, index++, ev.groupID);
		setInt(stmt, index++, ev.userID);
		setInt(stmt, index++, ev.catalogID);
		stmt.setLong(index++, ev.startTime);
		stmt.setLong(index++, ev.endTime);
		setString(stmt, index++, ev.name);
		setString(stmt, index++, ev.notes);
		setString(stmt, index++, ev.metadata);
		setString(stmt, index++, ev.history);
		return index;
	}

	private SEvent getEvent(ResultSet rset) throws SQLException {
		SEvent ev = new SEvent(0);
		int index = 1;
		ev.ID = rset.getInt(index++);
		ev.seqNo = rset.getInt(index++);
		ev.groupID = getInt(rset, index++);
		ev.userID = getInt(rset, index++);
		ev.catalogID = getInt(rset, index++);
		ev.startTime = rset.getLong(index++);
		ev.endTime = rset.getLong(index++);
		ev.name = getString(rset, index++);
		ev.notes = getString(rset, index++);
		ev.metadata = getString(rset, index++);
		ev.history = getString(rset, index++);
		return ev;
	}

	private int setTapeInfo(PreparedStatement stmt, STapeInfo info, int index) throws SQLException {
		// first parameter is always seqNo
		stmt.setInt(index++, info.seqNo);
		setString(stmt, index++, info.tapeName);
		stmt.setInt(index++, info.groupID);
		setString(stmt, index++, info.description);
		setString(stmt, index++, info.notes);
		setString(stmt, index++, info.location);
		setString(stmt, index++, info.format);
		setString(stmt, index++, info.history);
		setString(stmt, index++, info.reelNumber);
		setString(stmt, index++, info.videographer);
		setString(stmt, index++, info.project);
		setString(stmt, index++, info.status);
		setString(stmt, index++, info.subject);
		setString(stmt, index++, info.media);
		stmt.setLong(index++, info.whenCreated);
		stmt.setLong(index++, info.whenLogged);
		stmt.setLong(index++, info.whenModified);
		return index;
	}

	private STapeInfo getTapeInfo(ResultSet rset) throws SQLException {
		STapeInfo info = new STapeInfo(-1);
		int index = 1;
		info.ID = rset.getInt(index++);
		info.seqNo = rset.getInt(index++);
		info.tapeName = getString(rset, index++);
		// Read with plain getInt, so a NULL groupID comes back as 0.
		info.groupID = rset.getInt(index++);
		info.description = getString(rset, index++);
		info.notes = getString(rset, index++);
		info.location = getString(rset, index++);
		info.format = getString(rset, index++);
		info.history = getString(rset, index++);
		info.reelNumber = getString(rset, index++);
		info.videographer = getString(rset, index++);
		info.project = getString(rset, index++);
		info.status = getString(rset, index++);
		info.subject = getString(rset, index++);
		info.media = getString(rset, index++);
		info.whenCreated = rset.getLong(index++);
		info.whenLogged = rset.getLong(index++);
		info.whenModified = rset.getLong(index++);
		return info;
	}

	protected String[] splitPath(String path) {
		if (path == null || path.length() == 0)
			return new String[] { null, null };

		// make an educated guess at path separator
		boolean isWindows = path.startsWith("\\\\")
				|| (path.length() > 3 && path.charAt(1) == ':' && path.charAt(2) == '\\');

		char separator = isWindows ? '\\' : '/';

		int p = path.lastIndexOf(separator);
		if (p < 0)
			return new String[] { null, path };

		// The directory keeps its trailing separator. "/a/b/c.mov" gives {"/a/b/", "c.mov"},
		// "C:\d\f.mov" gives {"C:\d\", "f.mov"}, and a name with no separator gives {null, name}.
		String dir = path.substring(0, p + 1);
		String file = path.substring(p + 1);

		return new String[] { dir, file };
	}

	/**
	 * Reverses splitPath. A null or empty dir returns file unchanged. A dir without a trailing
	 * slash or backslash gets '/' added.
	 */
	protected String joinPath(String dir, String file) {
		if (dir == null || dir.length() == 0)
			return file;

		if (!dir.endsWith("/") && !dir.endsWith("\\"))
			return dir + "/" + file;
		return dir + file;
	}

	private int setSourceMedia(PreparedStatement stmt, SSourceMedia sm, int index) throws SQLException {
		// first parameter is always seqNo
		stmt.setInt(index++, sm.seqNo);
		
		// The path is stored as two columns, directory then file name. getSourceMedia rejoins them
		// with joinPath.
		String[] dirAndFile = splitPath(sm.file);
		setString(stmt, index++, dirAndFile[0]);
		setString(stmt, index++, dirAndFile[1]);
		
		stmt.setLong(index++, sm.mtime);
		stmt.setLong(index++, sm.size);
		setString(stmt, index++, sm.tape);
		stmt.setShort(index++, sm.tcFmt);
		stmt.setInt(index++, sm.start);
		stmt.setInt(index++, sm.end);
		setString(stmt, index++, sm.video);
		setString(stmt, index++, sm.audio);
		setString(stmt, index++, trunc255(sm.tracks));
		setString(stmt, index++, sm.importer);
		stmt.setBoolean(index++, sm.still);
		stmt.setInt(index++, sm.dataRate);
		setString(stmt, index++, sm.userData);
		setString(stmt, index++, sm.omfRef);
		stmt.setInt(index++, sm.movieStart);
		stmt.setInt(index++, sm.movieDuration);
		stmt.setInt(index++, sm.movieFrames);
		stmt.setInt(index++, sm.startFrame);
		stmt.setInt(index++, sm.qttc);
		setFloat(stmt, index++, sm.aspectRatio);
		setString(stmt, index++, sm.archiveStatus);

		return index;
	}

	private SSourceMedia getSourceMedia(ResultSet rset) throws SQLException {
		SSourceMedia sm = new SSourceMedia(0);
		int index = 1;
		sm.ID = rset.getInt(index++);
		sm.seqNo = rset.getInt(index++);
		
		String fileDir = getString(rset, index++);
		String fileName = getString(rset, index++);
		sm.file = joinPath(fileDir, fileName);

		sm.mtime = rset.getLong(index++);
		sm.size = rset.getLong(index++);
		sm.tape = getString(rset, index++);
		sm.tcFmt = rset.getShort(index++);
		sm.start = rset.getInt(index++);
		sm.end = rset.getInt(index++);
		sm.video = getString(rset, index++);
		sm.audio = getString(rset, index++);
		sm.tracks = getString(rset, index++);
		sm.importer = getString(rset, index++);
		sm.still = rset.getBoolean(index++);
		sm.dataRate = rset.getInt(index++);
		sm.userData = getString(rset, index++);
		// A NULL userData column is read as an empty string, never null.
		if (sm.userData == null) sm.userData = "";
		sm.omfRef = getString(rset, index++);
		sm.movieStart = rset.getInt(index++);
		sm.movieDuration = rset.getInt(index++);
		sm.movieFrames = rset.getInt(index++);
		sm.startFrame = rset.getInt(index++);
		sm.qttc = rset.getInt(index++);
		sm.aspectRatio = getFloat(rset, index++);
		sm.archiveStatus = getString(rset, index++);
		return sm;
	}
	
	/**
	 * Unlike the other setters there is no seqNo. Binding starts with mediaID, matching the
	 * columns that follow id in the thumbnail table.
	 */
	protected int setThumbnail(PreparedStatement stmt, SThumbnail tb, int index) throws SQLException {
		stmt.setInt(index++, tb.mediaID);
		stmt.setInt(index++, tb.mediaFrame);
		stmt.setShort(index++, tb.orientation);
		stmt.setBytes(index++, tb.jpegData);
		stmt.setLong(index++, tb.recDate);
		stmt.setInt(index++, tb.tcFrame);
		stmt.setShort(index++, tb.tcFmt);
		setString(stmt, index++, trunc255(tb.dvInfo));
		return index;
	}
}
