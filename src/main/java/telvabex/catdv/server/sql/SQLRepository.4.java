package telvabex.catdv.server.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import telvabex.catdv.server.IDGenerator;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.TapeQuery;
import telvabex.util.Util;

/**
 * Every public operation that touches the database is synchronized and runs inside a Transaction,
 * so calls on one repository take turns on the shared dbConn.
 */
public abstract class SQLRepository implements IDGenerator
{
  
  /**
   * Chooses between the three- and four-column layouts of userData.
   */
  protected boolean hasPartialIndexes = false;
  /**
   * Either system property turns on debug output.
   */
  public static boolean DEBUG = Boolean.getBoolean("catdv.debug")
    || Boolean.getBoolean("catdv.jdbcdebug");

  /**
   * Adapts Transaction<Void> for bodies that return nothing.
   */
  private abstract class UpdateTransaction extends Transaction<Void> {
    
    public UpdateTransaction(String name) {
      super(name);
    }

    @Override
    protected Void transaction() throws SQLException {
      updateTransaction();
      return null;
    }
    
    protected abstract void updateTransaction() throws SQLException;
    
  }
  
  protected Connection dbConn;  
  
  // Sources
  public synchronized SSourceMedia getSourceMedia(final int id, final boolean checkAccess) {
    Transaction<SSourceMedia> tx = new Transaction<SSourceMedia>("getSourceMedia") {
      @Override
      protected SSourceMedia transaction() throws SQLException {
        Statement sql = dbConn.createStatement();
        
        // A null access clause means no restriction, and the check is skipped.
        if (checkAccess) {
          String access = getAccessWhereClause(1, true /*ownerOK*/);
          if (access != null) {
            // Access is granted if any clip in a catalog the user may see refers to this media.
            // The CASE turns the EXISTS test into 1 or 0 so it can be read with getInt.
            String s = "SELECT "+sqlCase("EXISTS (SELECT 1 FROM catalog,clip WHERE catalog.id=clip.catalogID and clip.sourceMediaID="+id+" AND "+access+")", "1", "0");
            System.out.println(s);
            ResultSet rset = sql.executeQuery(s);
            rset.next();
            if (rset.getInt(1) != 1)
              throw new RuntimeException("You don't have access to that media");
          }
        }
        
        ResultSet rset = sql.executeQuery("SELECT * FROM sourceMedia WHERE id="+id);
        SSourceMedia smedia = null;
        if (rset.next())
          smedia = getSourceMedia(rset);
        
        sql.close();
        return smedia;
      }
    };
    
    return tx.execute();
  }
  
  // Clip usage
  public synchronized void insertClipUsage(final SClipUsage usage) {
    UpdateTransaction tx = new UpdateTransaction("insertClipUsage") {
      @Override
      protected void updateTransaction() throws SQLException {
        PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO clipUsage VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
        setClipUsage(insertStmt, usage);
        insertStmt.executeUpdate();
        insertStmt.close();
      }
    };
    tx.execute();
  }
  
  public synchronized int deleteClipUsages(final int seqID) {
    Transaction<Integer> tx = new Transaction<Integer>("deleteClipUsages") {
      @Override
      protected Integer transaction() throws SQLException {
        Statement sql = dbConn.createStatement();
        int count = sql.executeUpdate("DELETE FROM clipUsage WHERE seqID="+seqID);
        sql.close();
        return count;
      }
    };
    return tx.execute().intValue();
  }
  
  // Clips
  
  public synchronized void insertClip(final SClip clip, final int pos) {
    UpdateTransaction tx = new UpdateTransaction("insertClip") {
      @Override
      protected void updateTransaction() throws SQLException {
        if (DEBUG)
          System.out.println("insert "+clip);
        int insertPosition = pos;
        // -1 means append after the highest position in the catalog. With positions 0 to 4 the new
        // clip gets 5. In an empty catalog MAX gives NULL, getInt reads it as 0, and the clip gets
        // 1.
        if (insertPosition == -1) {
          Statement sql = dbConn.createStatement();
          ResultSet rset = sql.executeQuery("SELECT MAX(pos) FROM clip WHERE catalogID="+clip.catalogID);
          rset.next();
          insertPosition = rset.getInt(1)+1;
          rset.close();
          sql.close();
        }
        
        PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO clip VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        insertStmt.setInt(1, clip.ID);
        setClip(insertStmt, clip, 2, insertPosition);
        insertStmt.executeUpdate();
        insertStmt.close();
        
        insertUserFields(clip);
      }
    };
    tx.execute();
  }
  
  /**
   * Returns null on success. Returns the argument itself if no clip has that id, or the stored
   * clip if its seqNo differs from the caller's.
   */
  public synchronized SClip replaceClip(final SClip clip) {
    Transaction<SClip> tx = new Transaction<SClip>("replaceClip") {
      @Override
      protected SClip transaction() throws SQLException {
        
        SClip oldClip;
        Statement sql = dbConn.createStatement();
        ResultSet rset = sql.executeQuery("SELECT * FROM clip WHERE id="+clip.ID);
        if (!rset.next()) {
          sql.close();
          return clip;
        }
        
        oldClip = getClip(rset);
        // A different seqNo means the stored clip was changed since the caller read it. The stored
        // version is returned and nothing is written.
        if (oldClip.seqNo != clip.seqNo) {
          sql.close();
          return oldClip;
        }
        
        // Column 5 is pos, counting id as column 1 the way insertClip lays the row out. The clip
        // keeps its stored position, and a NULL position is passed on as -1.
        int oldPos = rset.getInt(5);
        if (rset.wasNull())
          oldPos = -1;

        
        // Optimistic locking: the row is changed only if its seq still equals the seqNo read
        // above. Zero updated rows means another writer got there first.
        PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE clip SET seq=?,catalogID=?,userID=?,pos=?,clipref=?,name=?,tape=?,tapeInfo=?,bin=?,inFrame=?,outFrame=?,in2Frame=?,out2Frame=?,fps=?,importSourceID=?,type=?,seqNum=?,transition=?,modifyDate=?,notes=?,recDate=?,error=?,dvInfo=?,dvRecdate=?,dvtc=?,sourceMediaID=?,posterID=?,mark=?,hidden=?,orientation=?,good=?,clockAdjust=?,gmtDate=?,format=?,status=?,history=?,events=?,bigNotes=?,eventID=?,rating=?,protection=? WHERE id=? AND seq=?");
        // setClip returns the next free parameter index, which the WHERE id and seq values take in
        // turn.
        int pos = setClip(replaceStmt, clip, 1, oldPos);
        // setClip fills parameter 1 as well, so this call must come after it. That way the stored
        // seq advances by one, for example from 7 to 8.
        replaceStmt.setInt(1, clip.seqNo+1);
        
        replaceStmt.setInt(pos++, clip.ID);
        replaceStmt.setInt(pos++, clip.seqNo);
        
        int success = replaceStmt.executeUpdate();
        replaceStmt.close();
        // The row changed or vanished between the read and the update. It is re-read to return the
        // same results as the checks above, and any other cause is an error.
        if (success != 1) {
          new Throwable("replaceClip failed (update failed)").printStackTrace();
          rset = sql.executeQuery("SELECT * FROM clip WHERE id="+clip.ID);
          if (!rset.next()) {
            System.out.println("Clip id "+clip.ID+"."+clip.seqNo+" has been deleted");
            sql.close();
            return clip;
          }
          else {
            oldClip = getClip(rset);
            if (oldClip.seqNo != clip.seqNo) {
              System.out.println("Clip id "+clip.ID+"."+clip.seqNo+" has been modified, new seqno "+oldClip.seqNo);
              sql.close();
              return oldClip;
            }
          }
          throw new SQLException("update failed?!");
        }

        
        // User fields are replaced as a whole: all old rows are deleted, then the current non-null
        // ones are inserted.
        sql.executeUpdate("DELETE FROM userData WHERE clipID="+clip.ID);
        sql.close();
        
        insertUserFields(clip);
        return null;
      }
    };
    return tx.execute();
  }
    
  private void insertUserFields(SClip clip) throws SQLException
  {
    if (clip.userFields != null) {
      // Without partial indexes, userData has a fourth column holding the value cut to 12
      // characters, so the statement takes one more parameter.
      PreparedStatement ufieldStmt = dbConn.prepareStatement("INSERT INTO userData VALUES (?,?,?"+(hasPartialIndexes ? "" : ",?")+")");
      // The loop index is stored as the field number, so null entries are skipped without shifting
      // the numbers of later fields.
      for (short i=0; i < clip.userFields.length; i++) {
        if (clip.userFields[i] != null) {
          ufieldStmt.setInt(1, clip.ID);
          ufieldStmt.setShort(2, i);
          setString(ufieldStmt, 3, clip.userFields[i]);
          if (!hasPartialIndexes)
            setString(ufieldStmt, 4, Util.truncate(clip.userFields[i], 12));
          ufieldStmt.executeUpdate();
        }
      }
      ufieldStmt.close();
    }

  }

  
  public synchronized int setClipPositions(final int catalogID, final int[]clipIDs) {
    Transaction<Integer> tx = new Transaction<Integer>("setClipPositions") {
      @Override
      protected Integer transaction() throws SQLException {
        // The array index becomes the new position. Rows already at that position are left alone,
        // so the returned count is the number of clips actually moved. Ids not in catalogID match
        // nothing.
        PreparedStatement stmt = dbConn.prepareStatement("UPDATE clip SET pos=? WHERE id=? AND catalogID=? AND (pos<>? OR pos IS NULL)");
        int count = 0;
        for (int i=0; i < clipIDs.length; i++) {
          stmt.setInt(1, i);
          stmt.setInt(2, clipIDs[i]);
          stmt.setInt(3, catalogID);
          stmt.setInt(4, i);
          count += stmt.executeUpdate();
        }
        stmt.close();
        return count;
      }
    };
    return tx.execute().intValue();
  }
  
  // Metaclips
  public synchronized void insertMetaclipMember(final SMetaclipMember member) {
    UpdateTransaction tx = new UpdateTransaction("insertMetaclipMember") {
      @Override
      protected void updateTransaction() throws SQLException {
        PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO metaclip VALUES (?,?,?,?)");
        insertStmt.setInt(1, member.metaclipID);
        insertStmt.setInt(2, member.subclipID);
        insertStmt.setShort(3, member.sequence);
        insertStmt.setInt(4, member.catalogID);
        
        insertStmt.executeUpdate();
        insertStmt.close();      }
    };
    tx.execute();
  }
  
  public SMetaclipMember getMetaclipMember(ResultSet rset) throws SQLException {
    SMetaclipMember member = new SMetaclipMember();
    member.metaclipID = rset.getInt(1);
    member.subclipID = rset.getInt(2);
    member.sequence = rset.getShort(3);
    member.catalogID = rset.getInt(4);
    return member;
  }
  
  // Catalogs
  
  public synchronized List<SCatalog> getCatalogs(final boolean useAccessControl, final boolean extraDetails) {
    Transaction<List<SCatalog>> tx = new Transaction<List<SCatalog>>("getCatalogs") {
      @Override
      protected List<SCatalog> transaction() throws SQLException {
        ArrayList<SCatalog> results = new ArrayList<SCatalog>();
        
        Statement sql = dbConn.createStatement();
        String query = "SELECT * FROM catalog";
        
        if (useAccessControl) {
          String where = getAccessWhereClause(1, true /*ownerOK*/);
          if (where != null)
            query = query + " WHERE " + where;
          System.out.println(query);
        }

        ResultSet rset = sql.executeQuery(query);
        while (rset.next()) {
          SCatalog catalog = getCatalog(rset);
          results.add(catalog);
        }
        
        if (extraDetails)
          extraCatalogDetails(results, false);
        
        sql.close();
        return results;
      }
    };
    return tx.execute();
  }
  
  public synchronized SCatalog getCatalog(final int catalogID, final boolean extraDetails) {
    Transaction<SCatalog> tx = new Transaction<SCatalog>("getCatalog") {
      @Override
      protected SCatalog transaction() throws SQLException {
        
        Statement sql = dbConn.createStatement();
        String query = "SELECT * FROM catalog WHERE id="+catalogID;

        
        ResultSet rset = sql.executeQuery(query);
        SCatalog catalog = null;
        
        if (rset.next()) {
          catalog = getCatalog(rset);
          // The single catalog is wrapped in a list so the list-based extraCatalogDetails can be
          // reused. The list cannot be resized.
          List<SCatalog> list = Collections.singletonList(catalog);
          if (extraDetails)
            extraCatalogDetails(list, false);
        }
        
        sql.close();
        return catalog;
      }
    };
    return tx.execute();
  }
  
  // Tapes
  public synchronized void insertTapeInfo(final STapeInfo info) {
    UpdateTransaction tx = new UpdateTransaction("insertTapeInfo") {
      @Override
      protected void updateTransaction() throws SQLException {
        PreparedStatement insertStmt = dbConn.prepareStatement("INSERT INTO tapeInfo VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        insertStmt.setInt(1, info.ID);
        setTapeInfo(insertStmt, info, 2);
        insertStmt.executeUpdate();    
        insertStmt.close();
        logAction(info.ID, -1, "Insert tape", info.tapeName, 4);
      }
    };
    tx.execute();
  }
  
  /*
   * Returns null if completed or current STapeInfo if it could not be replaced
   */
  public synchronized STapeInfo replaceTapeInfo(final STapeInfo info) {
    Transaction<STapeInfo> tx = new Transaction<STapeInfo>("replaceTapeInfo") {
      @Override
      protected STapeInfo transaction() throws SQLException {
        
        STapeInfo oldInfo;
        oldInfo = getTapeInfo(info.ID);
        if (oldInfo == null)
          throw new RuntimeException("No such tape id="+info.ID);
        if (oldInfo.seqNo != info.seqNo)
          return oldInfo;
        
        // The caller's object is modified. Its seqNo is advanced before the update, and the WHERE
        // clause matches the previous value, seqNo-1.
        info.seqNo++;       
        PreparedStatement replaceStmt = dbConn.prepareStatement("UPDATE tapeInfo SET seq=?,tapeName=?, groupID=?, description=?, notes=?, location=?, format=?, history=?, reelNumber=?, videographer=?, project=?, status=?, subject=?, media=?, whenCreated=?, whenLogged=?, whenModified=? WHERE id=? AND seq=?");
        int pos = setTapeInfo(replaceStmt, info, 1);
       
        replaceStmt.setInt(pos++, info.ID);
        replaceStmt.setInt(pos++, info.seqNo-1);
        int success = replaceStmt.executeUpdate();
        replaceStmt.close();
        if (success != 1)
          throw new SQLException("update failed");
       
        logAction(info.ID, -1, "Update tape", info.tapeName, 4);
        return null;
      }
    };
    return tx.execute();
  }
  
  public synchronized STapeInfo getTapeInfo(final String name) {
    Transaction<STapeInfo> tx = new Transaction<STapeInfo>("getTapeInfoStr") {
      @Override
      protected STapeInfo transaction() throws SQLException {
        
        PreparedStatement sql = dbConn.prepareStatement("SELECT * FROM tapeInfo WHERE tapeName=?");
        setString(sql, 1, name);
        
        ResultSet rset = sql.executeQuery();
        STapeInfo stapeInfo = null;
        if (rset.next()) {
          stapeInfo = getTapeInfo(rset);
          
          extraTapeDetails(stapeInfo);
        }
        sql.close();
        return stapeInfo;
      }
    };
    return tx.execute();
  }
  
  public synchronized STapeInfo getTapeInfo(final int id) {
    Transaction<STapeInfo> tx = new Transaction<STapeInfo>("getTapeInfoID") {
      @Override
      protected STapeInfo transaction() throws SQLException {
        
        PreparedStatement sql = dbConn.prepareStatement("SELECT * FROM tapeInfo WHERE id=?");
        sql.setInt(1, id);
        
        ResultSet rset = sql.executeQuery();
        STapeInfo stapeInfo = null;
        if (rset.next()) {
          stapeInfo = getTapeInfo(rset);
          
          extraTapeDetails(stapeInfo);
        }
        sql.close();
        return stapeInfo;
      }
    };
    return tx.execute();
  }
  
  public synchronized List<STapeInfo> getTapeInfos() {
    Transaction<List<STapeInfo>> tx = new Transaction<List<STapeInfo>>("getTapeInfos") {
      @Override
      protected List<STapeInfo> transaction() throws SQLException {
        ArrayList<STapeInfo> results = new ArrayList<STapeInfo>();
        
        Statement sql = dbConn.createStatement();
        ResultSet rset = sql.executeQuery("SELECT * FROM tapeInfo");
        while (rset.next()) {
          STapeInfo stapeInfo = getTapeInfo(rset);
          results.add(stapeInfo);
        }
        sql.close();
        
        extraTapeDetails(results);
        return results;
      }
    };
    return tx.execute();
  }
  
  protected void appendTerm(final StringBuffer buffer, final String value, final QueryColumn column, final boolean or) {
    // A null or empty value adds no term. A non-empty value becomes a substring match wrapped in %
    // on both sides.
    if (value == null || value.length()==0)
      return;
    if (buffer.length() > 0)
      buffer.append(or ? " OR " : " AND ");
    // Big columns go through convertToChars before LIKE is applied.
    buffer.append(column.isBig() ? convertToChars(column.name) : column.name);
    
    buffer.append(" LIKE ").append(likeClause("%"+sqlEscape(value, true)+"%", false));

    
  }

  protected void appendTerm(final StringBuffer buffer, final long minDate, final long maxDate, final String column) {
    // Zero or negative bounds mean unbounded. The minimum is inclusive and the maximum exclusive.
    if (minDate <= 0 && maxDate <= 0)
      return;
    if (buffer.length() > 0)
      buffer.append(" AND ");
    
    if (minDate > 0)
      buffer.append(column).append(">=").append(minDate);
    else
      buffer.append(column).append(">0");
    if (maxDate > 0) {
      buffer.append(" AND ").append(column).append("<").append(maxDate);
    }
  }

  protected void appendNotTerm(final StringBuffer buff, final QueryColumn column, final String exclude) {
    if (buff.length() > 0)
      buff.append(" AND ");
    String queryColumn = column.isBig() ? convertToChars(column.name) : column.name;
    // NOT LIKE on NULL is not true in SQL, so NULL is tested explicitly. Empty columns then count
    // as not containing the excluded text.
    buff.append("(").append(queryColumn).append(" IS NULL OR ");
    buff.append(queryColumn).append(" NOT LIKE ").append(likeClause("%"+sqlEscape(exclude, true)+"%", false)).append(")");
  }
  
  protected String buildTapeQuery(final TapeQuery query, final boolean clipQuery, final String myGroups) {
    StringBuffer where = new StringBuffer();
    appendTerm(where, query.tapeName,     new QueryColumn("t.tapeName", 1), false);
    appendTerm(where, query.description,  new QueryColumn("t.description", 5), false);
    appendTerm(where, query.notes,        new QueryColumn("t.notes", 5), false);
    appendTerm(where, query.location,     new QueryColumn("t.location", 1), false);
    appendTerm(where, query.format,       new QueryColumn("t.format", 1), false);
    appendTerm(where, query.history,      new QueryColumn("t.history", 5), false);
    appendTerm(where, query.reelNumber,   new QueryColumn("t.reelNumber", 1), false);
    appendTerm(where, query.videographer, new QueryColumn("t.videographer", 1), false);
    appendTerm(where, query.project,      new QueryColumn("t.project", 1), false);
    appendTerm(where, query.status,       new QueryColumn("t.status", 1), false);
    appendTerm(where, query.subject,      new QueryColumn("t.subject", 1), false);
    appendTerm(where, query.media,        new QueryColumn("t.media", 1), false);
    
    appendTerm(where, query.clipName,     new QueryColumn("c.name", 1), false);
    appendTerm(where, query.clipNotes,    new QueryColumn("c.notes", 5), false);
    
    appendTerm(where, query.createdMin, query.createdMax, "t.whenCreated");
    appendTerm(where, query.loggedMin, query.loggedMax, "t.whenLogged");
    appendTerm(where, query.modifiedMin, query.modifiedMax, "t.whenModified");

    // An explicit groupID restricts to that group. Otherwise myGroups is put straight into IN
    // (...), so it must already be a SQL list, and tapes with no group always match.
    if (query.groupID >= 0) {
      if (where.length() > 0)
        where.append(" AND ");
      where.append("t.groupID=").append(query.groupID);
    }
    else if (myGroups != null) {
      if (where.length() > 0)
        where.append(" AND ");
      where.append("(t.groupID IS NULL OR t.groupID IN (").append(myGroups).append("))");
    }
    
    // The any-text terms are ORed together and bracketed, so they act as a single condition
    // alongside the ANDed filters.
    if (query.anyText != null) {
      if (where.length() > 0)
        where.append(" AND ");
      where.append("(");
      StringBuffer sub = new StringBuffer();
      boolean joinOnClip = query.hasClips || query.clipName != null || query.clipNotes != null;
      // Clip columns are searched only when the clip table takes part in the query or clip fields
      // were queried.
      if (joinOnClip || clipQuery) {
        appendTerm(sub, query.anyText,   new QueryColumn("c.name", 1), true);
        appendTerm(sub, query.anyText,   new QueryColumn("c.notes", 5), true);
      }
      if (joinOnClip || !clipQuery) {
        appendTerm(sub, query.anyText,   new QueryColumn("t.tapeName", 1), true);
        appendTerm(sub, query.anyText,   new QueryColumn("t.description", 5), true);
        appendTerm(sub, query.anyText,   new QueryColumn("t.notes", 5), true);
        appendTerm(sub, query.anyText,   new QueryColumn("t.subject", 1), true);
        appendTerm(sub, query.anyText,   new QueryColumn("t.project", 1), true);
      }
      where.append(sub);
      where.append(")");
    }
    if (query.excludeText != null && query.excludeText.length() > 0) {
      appendNotTerm(where, new QueryColumn("t.tapeName", 1), query.excludeText);
      appendNotTerm(where, new QueryColumn("t.description", 5), query.excludeText);
      appendNotTerm(where, new QueryColumn("t.notes", 5), query.excludeText);
      appendNotTerm(where, new QueryColumn("t.subject", 1), query.excludeText);
      appendNotTerm(where, new QueryColumn("t.project", 1), query.excludeText);
      if (clipQuery) {
        appendNotTerm(where, new QueryColumn("c.name", 5), query.excludeText);
        appendNotTerm(where, new QueryColumn("c.notes", 5), query.excludeText);
      }
    }
    if (clipQuery) {
      // Tapes are joined to clips by tape name. DISTINCT is needed because one tape can match many
      // clips.
      String sql = "SELECT DISTINCT t.id FROM tapeInfo t, clip c WHERE t.tapeName=c.tapeInfo";
      if (where.length() > 0)
        sql += " AND "+where;
      return sql;
    }
    else {
      String sql = "SELECT t.id FROM tapeInfo t";
      if (where.length() > 0)
        sql += " WHERE " + where;
      return sql;
    }
  }

}
