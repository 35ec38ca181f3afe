package telvabex.catdv.server.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.IDGenerator;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.TapeQuery;
import telvabex.util.ByRef;

public abstract class SQLRepository implements IDGenerator
{
    private abstract class UpdateTransaction extends Transaction<Void>
    {
        public UpdateTransaction(String name)
        {
            super(name);
        }

        protected abstract void updateTransaction() throws SQLException;

        @Override
        protected Void transaction() throws SQLException
        {
            updateTransaction();
            return null;
        }
    }

    protected boolean hasSubSelects = false;
    protected String tempIDsTable = "tmpIDs";

    protected Connection dbConn;

    protected String buildEventQuery(EventQuery query, boolean clipQuery, String myGroups)
    {
        StringBuffer where = new StringBuffer();

        appendTerm(where, query.name, new QueryColumn("e.name",1), false);
        appendTerm(where, query.notes, new QueryColumn("e.notes",5), false);
        appendTerm(where, query.metadata, new QueryColumn("e.metadata",5), false);
        appendTerm(where, query.dateMin, query.dateMax, "e.startTime");

        if (query.groupID >= 0)
        {
            if (where.length() > 0) { where.append(" AND "); }
            where.append("e.groupID=").append(query.groupID);
        }
        else if (myGroups != null)
        {
            if (where.length() > 0) { where.append(" AND "); }
            where.append("(e.groupID IS NULL OR e.groupID IN (").append(myGroups).append("))");
        }

        if (query.userID >= 0)
        {
            if (where.length() > 0) { where.append(" AND "); }
            where.append("e.userID=").append(query.userID);
        }

        if (query.catalogID >= 0)
        {
            if (where.length() > 0) { where.append(" AND "); }
            where.append("e.catalogID=").append(query.catalogID);
        }

        if (query.anyText != null)
        {
            if (where.length() > 0) { where.append(" AND "); }
            where.append("(");

            StringBuffer sub = new StringBuffer();
            appendTerm(sub, query.anyText, new QueryColumn("e.name",1), true);
            appendTerm(sub, query.anyText, new QueryColumn("e.notes",5), true);
            appendTerm(sub, query.anyText, new QueryColumn("e.metadata",5), true);
            where.append(sub);

            where.append(")");
        }

        if (clipQuery)
        {
            String sql = "SELECT DISTINCT e.id FROM event e, clip c WHERE e.id=c.eventID";
            if (where.length() > 0)
                sql += " AND " + where;
            return sql;
        }
        else
        {
            String sql = "SELECT e.id FROM event e";
            if (where.length() > 0)
                sql += " WHERE " + where;
            return sql;
        }
    }

    public synchronized List<SEvent> findEvents(EventQuery query)
    {
        Transaction<List<SEvent>> tx = new Transaction<List<SEvent>>("findEvents") {
            protected List<SEvent> transaction() throws SQLException {
                boolean joinOnClip = query.hasClips;
                boolean anyText = query.anyText != null;
                String groups = getGroupsList();
                if (groups != null && groups.length() == 0)
                    throw new RuntimeException("You're not a member of any groups");

                Statement stmt = dbConn.createStatement();
        
                String sql;
                if (joinOnClip)
                    sql = buildEventQuery(query, true, groups);
                else if (anyText)
                {
                    sql = buildEventQuery(query, false, groups) + " UNION " + buildEventQuery(query, true, groups);
                }
                else
                    sql = buildEventQuery(query, false, groups);

                createTmpIDsTable(stmt);
                sql = "INSERT INTO " + tempIDsTable + " " + sql;
                System.out.println(sql);
                stmt.executeUpdate(sql);

                if (hasSubSelects)
                    sql = "SELECT * FROM event WHERE id IN (SELECT DISTINCT id FROM " + tempIDsTable + ")";
                else
                    sql = "SELECT event.* FROM event," + tempIDsTable + " WHERE event.id=" + tempIDsTable + ".id";
                System.out.println(sql);

                ArrayList<SEvent> results = new ArrayList<SEvent>();
                ResultSet rset = stmt.executeQuery(sql);
                while (rset.next())
                {
                    SEvent event = getEvent(rset);
                    results.add(event);
                }
                stmt.close();
        
                return results;
            }
        };

        return tx.execute();
    }

    public synchronized List<STapeInfo> findTapeInfos(TapeQuery query)
    {
        Transaction<List<STapeInfo>> tx = new Transaction<List<STapeInfo>>("findTapeInfos") {
            protected List<STapeInfo> transaction() throws SQLException {
                boolean joinOnClip = query.hasClips || query.clipName!=null || query.clipNotes!=null;
                boolean anyText = query.anyText != null;
                String groups = getGroupsList();
                if (groups != null && groups.length() == 0)
                    throw new RuntimeException("You're not a member of any groups");

                Statement stmt = dbConn.createStatement();
        
                String sql;
                if (joinOnClip)
                    sql = buildTapeQuery(query, true, groups);
                else if (anyText)
                {
                    sql = buildTapeQuery(query, false, groups) + " UNION " + buildTapeQuery(query, true, groups);
                }
                else
                    sql = buildTapeQuery(query, false, groups);

                createTmpIDsTable(stmt);
                sql = "INSERT INTO " + tempIDsTable + " " + sql;
                System.out.println(sql);
                stmt.executeUpdate(sql);

                if (hasSubSelects)
                    sql = "SELECT * FROM tapeInfo WHERE id IN (SELECT DISTINCT id FROM " + tempIDsTable + ")";
                else
                    sql = "SELECT tapeInfo.* FROM tapeInfo," + tempIDsTable + " WHERE tapeInfo.id=" + tempIDsTable + ".id";
                System.out.println(sql);

                ArrayList<STapeInfo> results = new ArrayList<STapeInfo>();
                ResultSet rset = stmt.executeQuery(sql);
                while (rset.next())
                {
                    STapeInfo stapeInfo = getTapeInfo(rset);
                    results.add(stapeInfo);
                }
                stmt.close();
        
                extraTapeDetails(results);
                
                return results;
            }
        };

        return tx.execute();
    }

    public synchronized void deleteTapeInfo(final int id)
    {
        UpdateTransaction tx = new UpdateTransaction("deleteTapeInfo") {
            protected void updateTransaction() throws SQLException {
                Statement sql = dbConn.createStatement();
                ResultSet rset = sql.executeQuery("SELECT tapeName FROM tapeInfo WHERE id=" + id);
                rset.next();
                String tapeName = getString(rset, 1);
                sql.executeUpdate("DELETE FROM tapeInfo WHERE id=" + id);
                logAction(id, -1, "Delete tape", tapeName, 4);
                sql.close();
            }
        };
        
        tx.execute();
    }

    public synchronized int assignClipsToTape(final String oldTape, final String oldTapeInfo, final String newTapeInfo)
    {
        Transaction<Integer> tx = new Transaction<Integer>("assignClipsToTape") {
            protected Integer transaction() throws SQLException {
                if (oldTape == null && oldTapeInfo == null)
                    throw new IllegalArgumentException();

                String where = null;
                if (oldTape != null)
                    where = "tape=?";
                if (oldTapeInfo != null)
                    where = ((where == null) ? "" : (where + " AND ")) + "tapeInfo=?";

                int numClips;
                PreparedStatement sql = dbConn.prepareStatement("SELECT COUNT(*) FROM clip WHERE " + where);
                int idx = 1;
                if (oldTape != null)
                    setString(sql, idx++, oldTape);
                if (oldTapeInfo != null)
                    setString(sql, idx++, oldTapeInfo);
                ResultSet rset = sql.executeQuery();
                rset.next();
                numClips = rset.getInt(1);
        
                PreparedStatement updateStmt = dbConn.prepareStatement("UPDATE clip SET tapeInfo=? WHERE "+where);
                setString(updateStmt, 1, newTapeInfo);
                idx = 2;
                if (oldTape != null)
                    setString(updateStmt, idx++, oldTape);
                if (oldTapeInfo != null)
                    setString(updateStmt, idx++, oldTapeInfo);
                updateStmt.executeUpdate();
                updateStmt.close();
        
                logAction(-1, numClips, "Assign tape", oldTapeInfo + " to " + newTapeInfo, 4);

                sql.close();
                return numClips;
            }
        };

        return tx.execute().intValue();
    }
    
    private String buildColumnQuery(String prefix, int attrID, List<String> whereClauses, boolean joinCatalog, String extraJoin,
            String suffix, ByRef<Boolean> isString)
    {
        boolean joinMedia = false;
        boolean joinImportSource = false;
        boolean joinTapeInfo = false;
        boolean joinUserData = false;
        boolean joinEvent = false;

        QueryColumn column;
        switch(attrID)
        {
        case 1:   column = new QueryColumn("clip.name",1); break;
        case 2:   column = new QueryColumn("clip.tape",1); break;
        case 3:   column = new QueryColumn("clip.notes",5); break;
        case 6:   column = new QueryColumn("(clip.outFrame-clip.inFrame)/abs(clip.fps)"); break;
        case 10:  column = new QueryColumn("clip.bin",1); break;
        case 11:  column = new QueryColumn("clip.good",1); break;
        case 12:  column = new QueryColumn(sqlMax("clip.recDate", "clip.dvRecdate"), 32); break;
        case 13:  column = new QueryColumn("clip.error",1); break;
        case 14:  column = new QueryColumn("clip.type"); break;
        case 15:  column = new QueryColumn("clip.seqNum",1); break;
        case 16:  column = new QueryColumn("clip.transition",1); break;
        case 17:  column = new QueryColumn("clip.modifyDate",32); break;
        case 18:  column = new QueryColumn("clip.gmtDate",32); break;
        case 19:  column = new QueryColumn("clip.mark",2); break;
        case 20:  column = new QueryColumn("clip.hidden",2); break;
        case 21:  column = new QueryColumn("clip.format",1); break;
        case 24:  column = new QueryColumn("clip.clockAdjust",1); break;
        case 25:  column = new QueryColumn("clip.tapeInfo",1); break;
        case 26:  column = new QueryColumn("clip.id"); break;
        case 27:  column = new QueryColumn("clip.clipref",1); break;
        case 29:  column = new QueryColumn("clip.status",1); break;
        case 30:  column = new QueryColumn("clip.history",5); break;
        case 32:  column = new QueryColumn("clip.events",5); break;
        case 33:  column = new QueryColumn("clip.bigNotes",5); break;
        case 34:  column = new QueryColumn("clip.userID"); break;
        case 35:  column = new QueryColumn("clip.rating"); break;
            
        case 100:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.userData",5);
            break;
        case 101:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.mtime",32);
            break;
        case 102:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.audio",1);
            break;
        case 103:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.video",1);
            break;
        case 104:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.importer",1);
            break;
        case 105:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.tracks",1);
            break;
        case 106:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.fileName",1);
            break;
        case 107:
            joinMedia = true;
            column = new QueryColumn(sqlConcat("sourceMedia.fileDir","sourceMedia.fileName"),1);
            break;
        case 108:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.fileDir",1);
            break;
        case 109:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.id");
            break;
        case 110:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.archiveStatus",1);
            break;
        case 111:
            joinMedia = true;
            column = new QueryColumn("sourceMedia.aspectRatio");
            break;

        case 200:
            joinCatalog = true;
            column = new QueryColumn("catalog.name",1);
            break;
        case 201:
            joinCatalog = true;
            column = new QueryColumn("catalog."+quote("comment"),5);
            break;
        case 202:
            joinCatalog = true;
            column = new QueryColumn("catalog.userID");
            break;
        case 203:
            joinCatalog = true;
            column = new QueryColumn("catalog.groupID");
            break;
        case 204:
            joinCatalog = true;
            column = new QueryColumn("catalog.whenCreated",32);
            break;
        case 205:
            joinCatalog = true;
            column = new QueryColumn("catalog.whenExtended",32);
            break;
        case 206:
            joinCatalog = true;
            column = new QueryColumn("catalog.whenSaved",32);
            break;
        case 207:
            joinCatalog = true;
            column = new QueryColumn("catalog.whenPublished",32);
            break;
        case 208:
            joinCatalog = true;
            column = new QueryColumn("catalog.id");
            break;

        case 250:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.description",5);
            break;
        case 251:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.notes",5);
            break;
        case 252:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.location",1);
            break;
        case 253:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.format",1);
            break;
        case 254:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.history",5);
            break;
        case 255:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.reelNumber",1);
            break;
        case 256:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.videographer",1);
            break;
        case 257:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.project",1);
            break;
        case 258:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.status",1);
            break;
        case 259:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.subject",1);
            break;
        case 260:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.media",1);
            break;
        case 261:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.whenCreated",32);
            break;
        case 262:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.whenLogged",32);
            break;
        case 263:
            joinTapeInfo = true;
            column = new QueryColumn("tapeInfo.whenModified",32);
            break;
            
        case 300:
            joinImportSource = true;
            column = new QueryColumn("importSource.userData",5);
            break;
        case 301:
            joinImportSource = true;
            column = new QueryColumn("importSource."+quote("file"),1);
            break;
        case 302:
            joinImportSource = true;
            column = new QueryColumn("importSource.imported",32);
            break;
        case 303:
            joinImportSource = true;
            column = new QueryColumn("importSource.id");
            break;

        case 350:
            joinEvent = true;
            column = new QueryColumn("event.name",1);
            break;
        case 351:
            joinEvent = true;
            column = new QueryColumn("event.notes",5);    
            break;
        case 352:
            joinEvent = true;
            column = new QueryColumn("event.metadata",5);    
            break;
        case 353:
            joinEvent = true;
            column = new QueryColumn("event.history",5);    
            break;
        case 354:
            joinEvent = true;
            column = new QueryColumn("event.startTime");
            break;
        case 355:
            joinEvent = true;
            column = new QueryColumn("event.endTime");
            break;

        default:
            // IDs from 1000 upwards are user fields, stored as userData rows indexed from 0
            if (attrID >= 1000)
            {
                column = new QueryColumn("userData.value",25);
                whereClauses.add("userData.idx="+(attrID-1000));
                joinUserData = true;
            }
            else
                throw new RuntimeException("Column not supported ("+attrID+")");
            break;
        }

        StringBuffer buff = new StringBuffer();
        if (prefix != null)
            buff.append(prefix);
        buff.append(column.isBig() ? convertToChars(column.name) : column.name);
        buff.append(" FROM clip");
        if (joinCatalog)
            buff.append(" JOIN catalog ON clip.catalogID=catalog.id");
        if (joinMedia)
            buff.append(" LEFT JOIN sourceMedia ON clip.sourceMediaID=sourceMedia.id");
        if (joinImportSource)
            buff.append(" LEFT JOIN importSource ON clip.importSourceID=importSource.id");
        if (joinTapeInfo)
            buff.append(" LEFT JOIN tapeInfo ON clip.tapeInfo=tapeInfo.tapeName");
        if (joinUserData)
            buff.append(" LEFT JOIN userData ON clip.id=userData.clipID");
        if (joinEvent)
            buff.append(" LEFT JOIN event ON clip.eventID=event.id");
        if (extraJoin != null)
            buff.append(extraJoin);
        if (whereClauses.size() > 0)
        {
            buff.append(" WHERE ");
            for(int i=0; i<whereClauses.size(); i++)
            {
                if (i > 0) { buff.append(" AND "); }
                buff.append(whereClauses.get(i));
            }
        }

        if (suffix != null)
            buff.append(suffix);
        
        if (isString != null)
            isString.value = column.isString();
        
        return buff.toString();
    }

    public synchronized List<String> getDistinctValues(final int attrID, final int catalogID, final int groupID)
    {
        Transaction<List<String>> tx = new Transaction<List<String>>("getDistinctValues") {
            protected List<String> transaction() throws SQLException
            {
                String accessClause;
                if (catalogID > 0)
                    accessClause = "catalog.id=" + catalogID;
                else if (groupID >= 0)
                    accessClause = "catalog.groupID=" + groupID;
                else
                    accessClause = getAccessWhereClause(1, true);

                ArrayList<String> whereClauses = new ArrayList<String>();
                whereClauses.add("clip.catalogID!=0");
                if (accessClause != null)
                    whereClauses.add(accessClause);

                String sql = buildColumnQuery("SELECT DISTINCT ", attrID, whereClauses, accessClause != null, null, null, null);
                System.out.println(sql);

                ArrayList<String> result = new ArrayList<String>();
                Statement stmt = dbConn.createStatement();
                ResultSet rset = stmt.executeQuery(sql);
                while (rset.next())
                    result.add(getString(rset, 1));
                stmt.close();
                return result;
            }
        };

        return tx.execute();
    }
}
