package telvabex.catdv.server.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.IDGenerator;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;

/**
 * JDBC repository over a single connection. Every public method is synchronized and runs its SQL
 * inside a named Transaction, so calls on one instance never overlap on dbConn.
 */
public abstract class SQLRepository implements IDGenerator
{
    /**
     * Read once when the class loads. Either property set to "true" turns it on.
     */
    public static boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");
    
    /**
     * Lets bodies that only write use Transaction without returning a value. The result is always
     * null.
     */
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
        
        protected abstract void updateTransaction() throws SQLException;
    }

    protected Connection dbConn;
    
    
    protected Map<Integer, String> groupCache;
    
    protected Map<Integer, String> userCache;

    public synchronized void savePermission(final int userID, final int groupID, final int permission)
    {
        checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("savePermission")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                Statement stmt = dbConn.createStatement();
                // Stays 0 when no row exists, so a first grant of bit 8 counts as newly gained.
                int oldPerm = 0;
                ResultSet rset = stmt.executeQuery("SELECT perms FROM c_permission WHERE userID=" + userID + " AND groupID=" + groupID);
                if (rset.next())
                {
                    oldPerm = rset.getInt(1);
                    // The old row is deleted and a new one inserted instead of updated, so the
                    // same call serves for both a first grant and a change.
                    stmt.executeUpdate("DELETE FROM c_permission WHERE userID=" + userID + " AND groupID=" + groupID);
                }

                
                // 2048 | 4 | 2 = 2054 (0x806). Any of these bits forces bit 6 (64) on, so a
                // permission of 0x4 is stored as 0x44.
                final int AnyEditCatalogPermission = 1 << 11 | 1 << 2 | 1 << 1;
                int perms = permission;
                if ((permission & AnyEditCatalogPermission) != 0) 
                {
                    perms |= 1 << 6;
                }
                stmt.executeUpdate("INSERT INTO c_permission VALUES(" + userID + "," + groupID + "," + perms + ")");
                stmt.close();
                // The administrator message is logged only when bit 8 (256) is newly gained. An
                // existing holder, or any other change, gets the generic hex message.
                if ((perms &(1 << 8)) != 0 && (oldPerm & (1 << 8)) == 0)
                {
                    logAction(userID, -1, "Edit permission", "User " + userID + " is administrator for group " + groupID, 5);
                }
                else
                {
                    logAction(userID, -1, "Edit permission", "User " + userID + " has new permissions 0x" + Integer.toHexString(perms) + " in group " + groupID,
                            5);
                }
            }            
        };
        tx.execute();
    }
    
    
    /**
     * Delete permissions for given userID / GroupID
     * If userID is -1 then deletes the group
     * If groupID is -1 then deletes the user.
     * If both >= 0 then deletes permission.
     */
    public synchronized void deletePermission(final int userID, final int groupID)
    {
        checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("deletePermission")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                // At least one id must be non-negative, or the WHERE clause would be empty and the
                // statement would not be valid SQL.
                if (userID < 0 && groupID < 0)
                {
                    throw new IllegalArgumentException("Bad parameters (user="+userID+",group="+groupID+")");
                }
                Statement stmt = dbConn.createStatement();
                String sql = "DELETE FROM c_permission WHERE ";
                if (userID >= 0)
                {
                    sql += "userID=" + userID;
                }
                if (groupID >= 0)
                {
                    if (userID >= 0)
                    {
                        sql += " AND ";
                    }
                    sql += "groupID=" + groupID;
                }
                stmt.executeUpdate(sql);
                // Requires groupID > 0, so a call with group 0 and user -1 only removes permission
                // rows and leaves the group itself in place.
                if (userID < 0 && groupID > 0)
                {
                    // Catalogs are detached first so none is left referring to the removed group;
                    // its settings rows go too.
                    stmt.executeUpdate("UPDATE catalog SET groupID=NULL WHERE groupID=" + groupID);
                    stmt.executeUpdate("DELETE FROM c_group WHERE id=" + groupID);
                    stmt.executeUpdate("DELETE FROM settings WHERE groupID=" + groupID);
                    // Nulling the cache makes the next lookup rebuild it from the table. Every
                    // user or group write in this class does the same.
                    groupCache = null;
                    logAction(groupID, -1, "Delete group", null, 5);
                }
                if (userID >= 0 && groupID < 0)
                {
                    stmt.executeUpdate("UPDATE catalog SET userID=NULL WHERE userID=" + userID);
                    stmt.executeUpdate("DELETE FROM c_user WHERE id=" + userID);
                    userCache = null;
                    logAction(userID, -1, "Delete user", null, 5);
                }
                stmt.close();
            }
        };
        tx.execute();
    }


    public synchronized void insertUser(final SUser user)
    {
        checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("insertUser")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                // Five columns: the id, then the four values setUser writes from position 2.
                PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO c_user VALUES (?,?,?,?,?)");
                insertStmt.setInt(1, user.ID);
                setUser(insertStmt, user, 2);
                insertStmt.executeUpdate();
                insertStmt.close();
                userCache = null;
                logAction(user.ID, -1, "Insert user", user.name, 5);
            }
        };
        tx.execute();
    }
    

    public synchronized void replaceUser(final SUser user)
    {
        checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("replaceUser")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE c_user SET name=?, notes=?, password=?, roleID=? WHERE id=?");
                // setUser fills name, notes, password and roleID at 1–4 and returns 5, the
                // position of the id.
                int pos = setUser(replaceStmt, user, 1);
                replaceStmt.setInt(pos, user.ID);
                replaceStmt.executeUpdate();
                replaceStmt.close();
                userCache = null;
                logAction(user.ID, -1, "Update user", user.name, 5);
            }            
        };
        tx.execute();
    }

    
    public synchronized void insertGroup(final SGroup group)
    {
        checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("insertGroup")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                // Four columns: the id, then the three values setGroup writes from position 2.
                PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO c_group VALUES (?,?,?,?)");
                insertStmt.setInt(1, group.ID);
                setGroup(insertStmt, group, 2);
                insertStmt.executeUpdate();
                insertStmt.close();
                
                groupCache = null;
                logAction(group.ID, -1, "Insert group", group.name, 5);
            }
        };
        tx.execute();
    }
    
    
    public synchronized void replaceGroup(final SGroup group)
    {
        checkEnterprise();
        UpdateTransaction tx = new UpdateTransaction("replaceGroup")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE c_group SET name=?, notes=?, defaultPerms=? WHERE id=?");
                // setGroup fills name, notes and defaultPerms at 1–3 and returns 4 for the id.
                int pos = setGroup(replaceStmt, group, 1);
                replaceStmt.setInt(pos, group.ID);
                replaceStmt.executeUpdate();
                replaceStmt.close();
                groupCache = null;
                logAction(group.ID, -1, "Update group", group.name, 5);
            }
        };
        tx.execute();
    }

    
    
    public synchronized List<SCatalog> findExistingCatalogs(final SCatalog catalog, final int id)
    {
        Transaction<List<SCatalog>> tx = new Transaction<List<SCatalog>>("findExistingCatalogs")
        {
            @Override
            protected List<SCatalog> transaction() throws SQLException
            {
                List<SCatalog> results = new ArrayList<SCatalog>();
                PreparedStatement chkStmt;
    
                if (id > 0)
                {
                    // With a positive id, a catalog with that id also counts as existing even if
                    // its name and creation time differ.
                    chkStmt = dbConn.prepareStatement("SELECT * FROM catalog WHERE (name=? AND whenCreated=?) OR id=?");
                    // Parameter 3 is bound before 1 and 2. That is harmless, since all three are
                    // bound before the query runs.
                    chkStmt.setInt(3, id);
                }
                else
                {
                    chkStmt = dbConn.prepareStatement("SELECT * FROM catalog WHERE name=? AND whenCreated=?");
                }
                setString(chkStmt, 1, catalog.name);
                chkStmt.setLong(2, catalog.whenCreated);
    
                ResultSet rset = chkStmt.executeQuery();
                while (rset.next())
                {
                    results.add(getCatalog(rset));
                }
    
                chkStmt.close();
                return results;
            }
        };
        return tx.execute();
    }

    public synchronized void insertCatalog(final SCatalog catalog)
    {
        UpdateTransaction tx = new UpdateTransaction("insertCatalog")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                // 17 placeholders: the id plus the 16 values setCatalog writes from position 2.
                PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO catalog VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, catalog.ID);
                setCatalog(insertStmt, catalog, 2);
                insertStmt.executeUpdate();
                logAction(catalog.ID, catalog.numClips, "Insert catalog", catalog.name, 3);
                insertStmt.close();
            }            
        };
        tx.execute();
    }



    public synchronized SCatalog replaceCatalog(final SCatalog catalog)
    {
        Transaction<SCatalog> tx = new Transaction<SCatalog>("replaceCatalog")
        {
            @Override
            protected SCatalog transaction() throws SQLException
            {
                Statement sql = dbConn.createStatement();
                ResultSet rset = sql.executeQuery("SELECT * FROM catalog WHERE id=" + catalog.ID);
                SCatalog oldCatalog = null;
                if (rset.next())
                {
                    oldCatalog = getCatalog(rset);
                }
                else
                {
                      // Unlike replaceEvent and replaceSourceMedia, a missing catalog is an error
                      // here rather than returning the argument.
                      throw new SQLException("catalog not found");
                }
                sql.close();
                // Optimistic locking: a differing seq means someone saved since this copy was
                // read, so the stored catalog goes back unsaved. A null return means the update
                // went through.
                if (oldCatalog.seqNo != catalog.seqNo)
                {
                    return oldCatalog;
                }
                else
                {
                    // The version is bumped before binding so setCatalog writes the new seq, while
                    // the WHERE clause still matches the old one. This object keeps the bumped
                    // value even when the update fails.
                    catalog.seqNo++;
                    // The column name comment goes through quote() because COMMENT is a keyword in
                    // some SQL dialects.
                    PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE catalog SET seq=?,userID=?,groupID=?,name=?,whoCreated=?,whoSaved=?,owner=?,"
                                    + quote("comment")
                                    + "=?,whenCreated=?,whenExtended=?,whenSaved=?,whenPublished=?,readOnly=?,readProtected=?,password=?,version=? WHERE id=? AND seq=?");
                    int pos = setCatalog(replaceStmt, catalog, 1);
                    replaceStmt.setInt(pos++, catalog.ID);
                    // Binds after the 16 SET values (seq through version): id goes to parameter 17
                    // and the old seq to 18.
                    replaceStmt.setInt(pos++, catalog.seqNo - 1);
                    int success = replaceStmt.executeUpdate();
                    replaceStmt.close();
                    if (success != 1)
                    {
                        // check if the update failed because the record was updated
                        // concurrently, or due to an internal error
                        sql = dbConn.createStatement();
                        rset = sql.executeQuery("SELECT * FROM catalog WHERE id=" + catalog.ID);
                        if (rset.next())
                        {
                            oldCatalog = getCatalog(rset);
                        }
                        else
                        {
                            throw new SQLException("catalog not found!");
                        }
                        sql.close();
                        // Zero rows updated with the stored seq still equal to the original means
                        // the row was not changed by someone else, so this is an error rather than
                        // a conflict.
                        if (oldCatalog.seqNo != catalog.seqNo - 1)
                        {
                            return oldCatalog;
                        }
                        else
                        {
                            throw new SQLException("update failed");
                        }
                    }
                }
                return null;
            }
        };
        return tx.execute();
    }

    
    

    public synchronized void insertImportSource(final SImportSource is)
    {
        UpdateTransaction tx = new UpdateTransaction("insertImportSource")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO importSource VALUES (?,?,?,?,?,?)");
                insertStmt.setInt(1, is.ID);
                setImportSource(insertStmt, is, 2);
                insertStmt.executeUpdate();
                insertStmt.close();
            }            
        };
        tx.execute();
    }

    public synchronized void insertEvent(final SEvent ev)
    {
        UpdateTransaction tx = new UpdateTransaction("insertEvent")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                // 11 placeholders: the id plus the 10 values written by setEvent.
                PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO event VALUES (?,?,?,?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, ev.ID);
                setEvent(insertStmt, ev, 2);
                insertStmt.executeUpdate();
                insertStmt.close();
            }            
        };
        tx.execute();
    }

    
    public synchronized SEvent replaceEvent(final SEvent event)
    {
        Transaction<SEvent> tx = new Transaction<SEvent>("replaceEvent")
        {
            @Override
            protected SEvent transaction() throws SQLException
            {
                Statement sql = dbConn.createStatement();
                ResultSet rset = sql.executeQuery("SELECT * FROM event WHERE id=" + event.ID);
                SEvent oldEvent = null;
                if (rset.next())
                {
                    oldEvent = getEvent(rset);
                }
                else
                {
                    sql.close();
                    return event;
                }
                sql.close();
                // Returns the stored event on a seq mismatch, the argument itself when no row
                // exists, and null once saved.
                if (oldEvent.seqNo != event.seqNo)
                {
                    return oldEvent;
                }
                else
                {
                    event.seqNo++;
                    PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE event SET seq=?,groupID=?,userID=?,catalogID=?,startTime=?,endTime=?,name=?,notes=?,metadata=?,history=?"
                                    + " WHERE id=? AND seq=?");
                    int pos = setEvent(replaceStmt, event, 1);
                    replaceStmt.setInt(pos++, event.ID);
                    // setEvent fills the 10 SET columns, so id is parameter 11 and the old seq is
                    // 12.
                    replaceStmt.setInt(pos++, event.seqNo - 1);
                    int success = replaceStmt.executeUpdate();
                    replaceStmt.close();
                    if (success != 1)
                    {
                        throw new SQLException("update failed");
                    }
                }
                return null;            }
        };
        return tx.execute();
    }
    

    public synchronized boolean deleteEvent(final int eventID)
    {
        Transaction<Boolean> tx = new Transaction<Boolean>("deleteEvent")
        {
            @Override
            protected Boolean transaction() throws SQLException
            {
                Statement stmt = dbConn.createStatement();
                // Clips are unlinked even when the event does not exist. The result reports only
                // whether the event row was removed.
                stmt.executeUpdate("UPDATE clip SET eventID=NULL WHERE eventID=" + eventID);
                int count = stmt.executeUpdate("DELETE FROM event WHERE id=" + eventID);
                stmt.close();
                return count > 0;
            }
        };
        return tx.execute().booleanValue();
    }
    

    public synchronized void insertSourceMedia(final SSourceMedia sm)
    {
        UpdateTransaction tx = new UpdateTransaction("insertSourceMedia")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                // 25 placeholders: the id plus the 24 values written by setSourceMedia.
                PreparedStatement insertStmt = dbConn
                .prepareStatement("INSERT INTO sourceMedia VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, sm.ID);
                setSourceMedia(insertStmt, sm, 2);
                insertStmt.executeUpdate();
                insertStmt.close();
            }
        };
        tx.execute();
    }

    
    public synchronized SSourceMedia replaceSourceMedia(final SSourceMedia media)
    {
        Transaction<SSourceMedia> tx = new Transaction<SSourceMedia>("replaceSourceMedia")
        {
            @Override
            protected SSourceMedia transaction() throws SQLException
            {
                Statement sql = dbConn.createStatement();
                ResultSet rset = sql.executeQuery("SELECT * FROM sourceMedia WHERE id=" + media.ID);
                SSourceMedia oldMedia = null;
                if (rset.next())
                {
                    oldMedia = getSourceMedia(rset);
                }
                else
                {
                    sql.close();
                    return media;
                }
                sql.close();
                // Same contract as replaceEvent: stored record on conflict, the argument if
                // absent, null on success.
                if (oldMedia.seqNo != media.seqNo)
                {
                    return oldMedia;
                }
                else
                {
                    media.seqNo++;
                    PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE sourceMedia SET seq=?,fileDir=?,fileName=?,mtime=?,fileSize=?,tape=?,"
                                    + "tcFmt=?,startTime=?,endTime=?,video=?,audio=?,tracks=?,importer=?,still=?,dataRate=?,userData=?,omfRef=?,movieStart=?,movieDuration=?,movieFrames=?,startFrame=?,qttc=?,aspectRatio=?,archiveStatus=? "
                                    + "WHERE id=? AND seq=?");
                    int pos = setSourceMedia(replaceStmt, media, 1);
                    replaceStmt.setInt(pos++, media.ID);
                    // setSourceMedia fills the 24 SET columns, so id is parameter 25 and the old
                    // seq is 26.
                    replaceStmt.setInt(pos++, media.seqNo - 1);
                    int success = replaceStmt.executeUpdate();
                    replaceStmt.close();
                    if (success != 1)
                    {
                        throw new SQLException("update failed");
                    }
                }
                return null;
            }
        };
        return tx.execute();
    }


    public synchronized void insertThumbnail(final SThumbnail tb)
    {
        UpdateTransaction tx = new UpdateTransaction("insertThumbnail")
        {
            @Override
            protected void updateTransaction() throws SQLException
            {
                if (DEBUG)
                {
                    System.out.println("insert " + tb);
                }
                // 9 placeholders: the id plus the 8 values setThumbnail writes, the same 8 columns
                // replaceThumbnail sets.
                PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO thumbnail VALUES (?,?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, tb.ID);
                setThumbnail(insertStmt, tb, 2);
                insertStmt.executeUpdate();
                insertStmt.close();
            }
            
        };
        tx.execute();
    }
    public synchronized boolean replaceThumbnail(final SThumbnail tb)
    {
        Transaction<Boolean> tx = new Transaction<Boolean>("replaceThumbnail")
        {
            @Override
            protected Boolean transaction() throws SQLException
            {
                PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE thumbnail SET sourceMediaID=?, "
                    + "mediaFrame=?, orientation=?, image=?, recDate=?, tcFrame=?, tcFmt=?, dvInfo=? WHERE id=?");
                // There is no seq check here, so the last writer wins. The return is false only
                // when no row has this id.
                int pos = setThumbnail(replaceStmt, tb, 1);
                replaceStmt.setInt(pos++, tb.ID);
                int count = replaceStmt.executeUpdate();
                replaceStmt.close();
                return count > 0;
            }
        };
        return tx.execute().booleanValue();
    }

    
    public synchronized int deleteThumbnails(final int[] thumbnailIDs)
    {
        Transaction<Integer> tx = new Transaction<Integer>("deleteThumbnails")
        {
            @Override
            protected Integer transaction() throws SQLException
            {
                // Returns before building the list, because an empty "()" IN list is not valid
                // SQL.
                if (thumbnailIDs == null || thumbnailIDs.length == 0) {
                    return 0;
                }
                
                //Create comma-separated list of thumbnail ids.
                StringBuilder tmp = new StringBuilder("(");
                // For ids {3, 7} this builds "(3,7)".
                for (int i = 0; i < thumbnailIDs.length; i++) {
                    if (i > 0) {
                        tmp.append(',');
                    }
                    tmp.append(Integer.toString(thumbnailIDs[i]));
                }
                tmp.append(')');
                String thumbnailList = tmp.toString();

                Statement sql = dbConn.createStatement();
                // Clips using these thumbnails as posters are unlinked first so none keeps a
                // reference to a deleted row.
                sql.executeUpdate("UPDATE clip SET posterID = NULL WHERE posterID IN "+thumbnailList);
                int count = sql.executeUpdate("DELETE FROM thumbnail WHERE id IN "+thumbnailList);
                // Counts only deleted thumbnail rows, not the clips that were unlinked.
                return count;
            }
        };
        return tx.execute().intValue();
    }
    
    /**
     * For each thumbnailID in array ids, find the matching SThumbnail record and return an array of SThumbnails. They may be in a different
     * order from the order in the ids array and be possibly missing if matching thumbnail not found.
     */
    public synchronized SThumbnail[] getThumbnails(final int[] ids)
    {
        Transaction<SThumbnail[]> tx = new Transaction<SThumbnail[]>("getThumbnails")
        {
            @Override
            protected SThumbnail[] transaction() throws SQLException
            {
                // an empty IN list is not valid SQL
                if (ids.length == 0)
                {
                    return new SThumbnail[0];
                }
                StringBuffer buff = new StringBuffer("SELECT * FROM thumbnail WHERE id IN (");
                for (int i = 0; i < ids.length; i++)
                {
                    // For ids {5, 9} the query ends "id IN (5,9)". Duplicate ids still match each
                    // row once, so the result can be shorter than ids.
                    buff.append(ids[i]);
                    buff.append(i < ids.length - 1 ? "," : ")");
                }
                Statement sql = dbConn.createStatement();
                ResultSet rset = sql.executeQuery(buff.toString());
                
                List<SThumbnail> tmp = new ArrayList<SThumbnail>(ids.length);
                while (rset.next())
                {
                    SThumbnail thumbnail = getThumbnail(rset);
                    tmp.add(thumbnail);
                }
                sql.close();
                SThumbnail[] results = new SThumbnail[tmp.size()];
                tmp.toArray(results);
                return results;
            }
        };
        return tx.execute();
    }
 
    
    public synchronized SThumbnail getThumbnail(final int id)
    {
        Transaction<SThumbnail> tx = new Transaction<SThumbnail>("getThumbnail")
        {
            @Override
            protected SThumbnail transaction() throws SQLException
            {
                Statement sql = dbConn.createStatement();
                ResultSet rs = sql.executeQuery("SELECT * FROM thumbnail WHERE id=" + id);
                SThumbnail thumbnail = null;
                // A missing id gives null and a console message rather than an exception.
                if (rs.next())
                {
                    thumbnail = getThumbnail(rs);
                }
                else
                {
                    System.out.println("No thumbnail found id=" + id);
                }
                rs.close();
                sql.close();
                return thumbnail;
            }            
        };
        return tx.execute();
    }

    public synchronized SClip getClip(final int id) 
    {
        Transaction<SClip> tx = new Transaction<SClip>("getClip")
        {

            @Override
            protected SClip transaction() throws SQLException
            {
                Statement sql = dbConn.createStatement();
                // Descending idx puts the highest index first, which sizes the array. For indices
                // 0, 2 and 5 the array has length 6, and slots 1, 3 and 4 stay null.
                ResultSet rset = sql.executeQuery("SELECT * from userData WHERE clipID="+id+" ORDER BY userData.idx DESC");
                // Stays null when the clip has no userData rows.
                String[] userFields = null;
                while (rset.next())
                {
                    short idx = rset.getShort(2);
                    if (userFields == null)
                    {
                        userFields = new String[idx+1];
                    }
                    userFields[idx] = getString(rset,3);
                }
                
                // Reusing the statement closes the userData result set, which is fully read by
                // now. A missing clip returns null even though its userData was queried.
                rset = sql.executeQuery("SELECT * FROM clip WHERE id="+id);
                
                SClip clip = null;
                if (rset.next())
                {
                    clip = getClip(rset);
                    clip.userFields = userFields;
                }
                sql.close();
                
                return clip;
            }
        };
        return tx.execute();
    }
    
    public synchronized SClip getClip(final String clipref)
    {
        Transaction<SClip> tx = new Transaction<SClip>("getClipByRef")
        {

            @Override
            protected SClip transaction() throws SQLException
            {
                SClip clip = null;
                PreparedStatement stmt = dbConn.prepareStatement("SELECT * FROM clip WHERE clipref=?");
                setString(stmt, 1, clipref);
                ResultSet rset = stmt.executeQuery();
                if (rset.next())
                {
                    clip = getClip(rset);
                    
                    Statement sql = dbConn.createStatement();
                    // The clip is read first because its ID is needed here, where getClip(int) has
                    // the ID up front.
                    rset = sql.executeQuery("SELECT * from userData WHERE clipID=" + clip.ID + " ORDER BY userData.idx DESC");
                    String[] userFields = null;
                    while (rset.next())
                    {
                        short idx = rset.getShort(2);
                        if (userFields == null)
                        {
                            userFields = new String[idx + 1];
                        }
                        userFields[idx] = getString(rset, 3);
                    }
                    clip.userFields = userFields;
                    sql.close();
                }
                stmt.close();
                return clip;
            }
        };
        return tx.execute();
    }
    
    
}
