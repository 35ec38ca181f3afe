package telvabex.catdv.server.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import telvabex.catdv.server.IDGenerator;
import telvabex.util.ByRef;

public abstract class SQLRepository implements IDGenerator 
{
    /**
     * Read once at class load, and set by either system property.
     */
    public static boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");
    /**
     * Read once at class load. It selects row-by-row deletion and takes priority over
     * useMySQLdelete.
     */
    private static boolean useInnoDBDelete = Boolean.getBoolean("catdv.useInnoDBDelete");

    // A transaction that returns no result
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

    protected boolean useMySQLdelete = false;
    protected boolean useRecycleBin = false;
    /**
     * The tmpClips table is also reused to hold thumbnail, source media and other IDs, always in
     * its clipID column.
     */
    protected String tempClipsTable = "tmpClips";
    protected String tempIDsTable = "tmpIDs";
    protected Connection dbConn;
        
    public synchronized String deleteCatalog(final int catalogID) {
        final int MARKED_FOR_DELETION = 1;
        final int MARKED_TRASH_FOR_DELETION = 2;
        final int MOVED_TO_TRASH = 3;
        final StringBuffer msg = new StringBuffer();
        final StringBuffer catalogName = new StringBuffer();
        final ByRef<Integer> refNumClips = new ByRef<Integer>(0);
        Transaction<Integer> tx = new Transaction<Integer>("deleteCatalog - clips") {
            protected Integer transaction() throws SQLException {
                String accessClause = getAccessWhereClause(16,true);
                String query = "SELECT name FROM catalog WHERE id=" + catalogID + 
                    (accessClause != null ? " AND "+accessClause : ""); 
                Statement sql = dbConn.createStatement();
                if (DEBUG)
                    System.out.println(query);
                ResultSet rset = sql.executeQuery(query);
                if (!rset.next()) {
                    sql.close();
                    throw new RuntimeException("Catalog not found or not accessible");                    
                }
                catalogName.append(getString(rset, 1));

                // Catalog 0 is the recycle bin. Emptying it deletes its clips but keeps the
                // catalog row, and the name lookup above requires that row to exist.
                if (catalogID == 0) {
                    createTmpClipsTable(sql);
                    // Deleting contents of blackhole recycle bin => mark all clips for deletion.
                    sql.executeUpdate("INSERT INTO " + tempClipsTable + " (clipID) " + 
                        "SELECT id FROM clip WHERE catalogID = 0");
                    return MARKED_TRASH_FOR_DELETION;
                }
                else if (useRecycleBin) {
                    // media not referenced elsewhere will be removed during the next housekeeping
                    refNumClips.value = sql.executeUpdate(
                            "UPDATE clip SET catalogID=0, modifyDate=" + System.currentTimeMillis() +
                                " WHERE catalogID=" + catalogID);
                    // we need to clean up some related data
                    int metaclipMembers = sql.executeUpdate(
                            "UPDATE metaclip SET catalogID=0 WHERE catalogID=" + catalogID);
                    int usages = sql.executeUpdate(
                            "UPDATE clipUsage SET catalogID=0 WHERE catalogID=" + catalogID);
                    sql.executeUpdate("UPDATE event SET catalogID = NULL WHERE catalogID="+ catalogID);
                    
                    msg.append("Deleted " + catalogName + ", moved " + refNumClips.value + " clips, " + usages +
                        " usages and " + metaclipMembers + " metaclip members to recycle bin");
                    return MOVED_TO_TRASH;
                }
                // not using a recycle bin, so delete the clips
                createTmpClipsTable(sql);
                sql.executeUpdate("INSERT INTO " + tempClipsTable + " (clipID) " + 
                   "SELECT id FROM clip WHERE catalogID = " + catalogID);
                // remove event/catalog linkages as well
                sql.executeUpdate("UPDATE event SET catalogID = NULL WHERE catalogID="+ catalogID);
                return MARKED_FOR_DELETION;
            }
        };
        // Returns which follow-up is needed. MOVED_TO_TRASH has already done all its row updates
        // inside the transaction.
        int action = tx.execute();
        if (action == MARKED_FOR_DELETION || action == MARKED_TRASH_FOR_DELETION) {
            // Sets refNumClips to the number of clips actually removed, replacing the zero it
            // started with on these paths.
            String result = deleteSelectedClips(true, false, refNumClips);
            if (action == MARKED_FOR_DELETION)
                msg.append("Deleted " + catalogName + ": " + result);
            else
                msg.append("Empty recycle bin: " + result);
        }
        else if (action == MOVED_TO_TRASH) {
            maybeCleanRecycleBin();            
        }
        // Only the recycle bin keeps its catalog row. The other paths delete the catalog, after
        // its clips are deleted or moved to the bin.
        if (action == MARKED_TRASH_FOR_DELETION)
            // 0 is the catalogID of the recycle bin
            logAction(0, refNumClips.value.intValue(), "Emptied recycle bin", null, 3);
        else { 
            UpdateTransaction tx2 = new UpdateTransaction("deleteCatalog") {
                protected void updateTransaction() throws SQLException {
                    Statement sql = dbConn.createStatement();
                    sql.executeUpdate("DELETE FROM catalog WHERE id=" + catalogID);
                }
            };
            tx2.execute();
            logAction(catalogID, refNumClips.value.intValue(), "Delete catalog", catalogName.toString(), 3);
        }
        return msg.toString();
    }
    
    /**
     * Deletes an array of clip ids. If recycle bin is active, attempts to move the clips to the recycle bin
     * and deletes those currently in the bin if allowed. Returns the number of clip ids that couln't be deleted.
     */
    public synchronized int deleteClips(final int[] clipIDs, final boolean allowDeleteFromTrash) {
        Transaction<int[]> tx = new Transaction<int[]>("deleteClips") {
            protected int[] transaction() throws SQLException {
                ArrayList<Integer> toDelete = new ArrayList<Integer>();
                StringBuffer toRecycle = new StringBuffer();
                int numFailed = 0;
                Statement sql = dbConn.createStatement();
                
                // One query per ID. Missing IDs count as failed, and an empty array does nothing
                // and returns 0.
                for (int i=0; i<clipIDs.length; i++) {
                    int clipID = clipIDs[i];
                    ResultSet rset = sql.executeQuery("SELECT catalogID FROM clip WHERE id=" + clipID);
                    if (!rset.next())
                        numFailed++;
                    else {
                         int catalogID = rset.getInt(1);
                         // A clip already in the bin counts as failed unless allowDeleteFromTrash
                         // is set. Without a recycle bin every found clip is deleted outright.
                         if (useRecycleBin && catalogID == 0 && !allowDeleteFromTrash)
                             numFailed++;
                         else if (useRecycleBin && catalogID != 0) {
                             if (toRecycle.length() > 0)
                                 toRecycle.append(",");
                             toRecycle.append(clipID);
                         }
                         else 
                             toDelete.add(clipID);
                    }  
                    rset.close();
                }
                if (toRecycle.length() > 0) {
                    String clipList = "(" + toRecycle + ")";
                    // Bumps seq on moved clips. modifyDate starts the bin's age-out clock used by
                    // housekeeping.
                    int numClips = sql.executeUpdate("UPDATE clip SET catalogID=0, seq=seq+1, modifyDate=" + System.currentTimeMillis() + 
                            " WHERE id IN " + clipList);
                    // we need to clean up some related data
                    int metaclipMembers = sql.executeUpdate(
                            "UPDATE metaclip SET catalogID=0 WHERE metaclipID IN " + clipList);
                    int numClipUsages = sql.executeUpdate("UPDATE clipUsage SET catalogID=0 WHERE seqID IN " + clipList);
                    System.out.println("deleteClips: moved " + numClips +" clips, " + numClipUsages +" usages and " + metaclipMembers +" metaclip members to recycle bin");
                }
                if (toDelete.size() > 0) {
                    createTmpClipsTable(sql);
                    PreparedStatement insertStmt = 
                        dbConn.prepareStatement("INSERT INTO " + tempClipsTable + " (clipID) VALUES (?)");
                    // Duplicate IDs are inserted once each, so numToDelete counts them more than
                    // once.
                    for (Integer clipID : toDelete) {
                        insertStmt.setInt(1, clipID);
                        insertStmt.executeUpdate();
                    }
                    insertStmt.close();
                }
                sql.close();
                // Holds {number queued for deletion, number that could not be deleted}.
                return new int[] {toDelete.size(), numFailed};
            }
        };
        int[] txResult = tx.execute();
        int numToDelete = txResult[0];
        int numFailed = txResult[1];
        if (numToDelete > 0) {
            // Without deleteMedia or performCleanup only dependent rows and clips are removed, and
            // media is left alone.
            String result = deleteSelectedClips(false, false, null);
            System.out.println("deleteClips: " + result);
        }
        return numFailed;
    }
    

    public synchronized int deleteMetaclipMembers(final int metaclipID) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteMetaclipMembers") {
            protected Integer transaction() throws SQLException {
                Statement sql = dbConn.createStatement();
                int count = sql.executeUpdate("DELETE FROM metaclip WHERE metaclipID=" + metaclipID);
                sql.close();
                return count;
            }
        };
        return tx.execute().intValue();
    }
    
    protected String performHousekeeping() {
        // 24*3600*1000 = 86,400,000 ms fits in an int. ONEDAY*14 = 1,209,600,000 ms is computed as
        // a long.
        final long ONEDAY = 24*3600*1000;
        System.out.println("Performing housekeeping...");
        // remove clips in the recycle bin older than two weeks and clips whose catalog no longer exists
        UpdateTransaction tx = new UpdateTransaction("performHousekeeping") {
           protected void updateTransaction() throws SQLException {
                Statement sql = dbConn.createStatement();
                createTmpClipsTable(sql);
                // Selects bin clips not modified for 14 days, plus clips whose catalog row is
                // gone. A clip with a null catalogID matches neither condition.
                int marked = sql.executeUpdate("INSERT INTO " + tempClipsTable + " (clipID) " + 
                    "SELECT id FROM clip" + 
                    " WHERE (catalogID = 0  AND modifyDate < " + (System.currentTimeMillis()-ONEDAY*14) + ") " + 
                    " OR catalogID NOT IN (SELECT id FROM catalog)");
                sql.close();
                System.out.println("Marked " + marked + " clips for removal");
            }
        };
        tx.execute();
        ByRef<Integer> numClips = new ByRef<Integer>(0);
        // With both flags set, housekeeping also removes all unreferenced import sources,
        // thumbnails and source media, not only those tied to the selected clips.
        String msg = deleteSelectedClips(true, true, numClips);
        // -1 is passed as the catalog ID for housekeeping entries.
        logAction(-1, numClips.value.intValue(), "Housekeeping", msg, 3);
        return msg;
    }

    /**
     * Clips to delete must already be listed in the temp clips table. Each step runs in its own
     * transaction, so a failure partway leaves the earlier steps committed. Dependent rows go
     * first, then clips, then orphaned media. The media steps run only when deleteMedia or
     * performCleanup is set.
     */
    private String deleteSelectedClips(boolean deleteMedia, boolean performCleanup, final ByRef<Integer> refNumClips) {
        assertNotInATransaction();
        boolean verbose = deleteMedia || performCleanup;
        int numUserData = deleteSelectedRows("userData", "clipID");
        if (verbose)
            System.out.println("Removed " + numUserData + " user data items");
        // A row matching both columns is removed by the first pass, so the second pass does not
        // count it again.
        int numClipUsages = deleteSelectedRows("clipUsage", "seqID"); 
        numClipUsages += deleteSelectedRows("clipUsage", "srcClipID");
        if (verbose)
            System.out.println("Removed " + numClipUsages + " clip usages");
        int numMetaClipMembers = deleteSelectedRows("metaclip", "metaclipID");
        numMetaClipMembers += deleteSelectedRows("metaclip", "subclipID");
        if (verbose)
            System.out.println("Removed " + numMetaClipMembers + " meta-clip members");
        if (deleteMedia) {
            UpdateTransaction tx1 = new UpdateTransaction("deleteSelectedClips/deleteMedia") {
                protected void updateTransaction() throws SQLException {
                    Statement sql = dbConn.createStatement();
                    // Source media IDs must be captured before the clip rows are deleted at the
                    // next step. After that, the join on the temp clips table finds nothing.
                    createTmpIDsTable(sql);
                    int numSMRefs = sql.executeUpdate(
                            "INSERT INTO " + tempIDsTable +
                            " SELECT C.sourceMediaID FROM clip C INNER JOIN " + 
                            tempClipsTable + " T ON T.clipID = C.id");
                    System.out.println("Identified "+numSMRefs+" potentially unreferenced source media");
                    sql.close();
                }
            };
            tx1.execute();
        }

        int numClips = deleteSelectedRows("clip", "id");
        if (verbose)
            System.out.println("Removed " + numClips + " clips");
        if (!deleteMedia && !performCleanup) {
            if (numClips == 0)
                return "Nothing to remove";
            return "Removed " + numClips + " clips, " + numUserData + " user data items, " + numMetaClipMembers +
                " metaclip members, " + numClipUsages + " clip usages";
        }
        // From here the temp clips table is refilled with other IDs (import sources, user data,
        // thumbnails). Every step that needs the selected clip IDs must therefore come before this
        // point.
        int numImportSources = deleteMatchingRows("importSource", "id",
                "SELECT id FROM importSource WHERE NOT EXISTS (SELECT 1 FROM clip WHERE importSource.id=clip.importSourceID)");
        if (verbose)
            System.out.println("Removed " + numImportSources + " import sources");

        int nullUserData = deleteMatchingRows("userData", "clipID", 
                "SELECT clipID FROM userData WHERE value IS NULL");
        if (verbose)
            System.out.println("Removed " + nullUserData + " null user data items");

        String selectItemsForDeletion;
        int numThumbnails;
        int numSourceMedia;

        // With the InnoDB flag set, the NOT EXISTS queries below are used instead, and
        // deleteSelectedRows deletes them row by row.
        if (useMySQLdelete && !useInnoDBDelete) {
            // Delete thumbnails 
            Transaction<int[]> tx2 = new Transaction<int[]>("deleteSelectedClips/useMySQLdelete") {
                protected int[] transaction() throws SQLException {
                    Statement sql = dbConn.createStatement();
                    
                    // Source media referenced by any clip directly or through its poster
                    // thumbnail. Thumbnails and media in this set are kept.
                    Set<Integer> referencedSourceMedia = new HashSet<Integer>();
                    // build a set of all source media still referenced by clips and their poster thumbnails
                    ResultSet rs = sql.executeQuery("SELECT C.sourceMediaID, T.sourceMediaID FROM clip C LEFT JOIN thumbnail T ON (C.posterID = T.id)");
                    // If a thumbnail or clip is based on one of those source media, the thumbnail must not be deleted.
                    while (rs.next()) {
                        Integer sourceMediaID = getInteger(rs, 1);
                        if (sourceMediaID != null)
                            referencedSourceMedia.add(sourceMediaID);
                        sourceMediaID = getInteger(rs, 2);
                        if (sourceMediaID != null)
                            referencedSourceMedia.add(sourceMediaID);                            
                    }
                    rs.close();
                    
                    createTmpClipsTable(sql);
                    PreparedStatement insertStmt = 
                        dbConn.prepareStatement("INSERT INTO " + tempClipsTable + " (clipID) VALUES (?)");

                    int thumbnailID;
                    Integer sourceMediaID;
                    rs = sql.executeQuery("SELECT id, sourceMediaID FROM thumbnail " + 
                        (performCleanup ? "" : " WHERE sourceMediaID IN (SELECT id FROM " + tempIDsTable + ")"));
                    while (rs.next()) {
                        thumbnailID = getInt(rs, 1);
                        sourceMediaID = getInteger(rs,2);
                        // A thumbnail with a null sourceMediaID is never in the set, so it is
                        // always selected for deletion.
                        if (!referencedSourceMedia.contains(sourceMediaID)) {
                            insertStmt.setInt(1, thumbnailID);
                            insertStmt.executeUpdate();
                        }
                    }
                    rs.close();
                    insertStmt.close();
                    
                    int numThumbnails = sql.executeUpdate("DELETE thumbnail FROM thumbnail, " + tempClipsTable + 
                        " WHERE thumbnail.id = " + tempClipsTable + ".clipID");
                    // Commits the thumbnail deletion before the source media step. A later failure
                    // in this transaction leaves the thumbnails deleted.
                    dbConn.commit();
                    if (verbose)
                        System.out.println("Removed " + numThumbnails + " thumbnails"); 
    
                    // delete source media
                    createTmpClipsTable(sql);
                    insertStmt = dbConn.prepareStatement("INSERT INTO " + tempClipsTable + " (clipID) VALUES (?)");
                    rs = sql.executeQuery("SELECT id FROM sourceMedia " + 
                        (performCleanup ? "" : " WHERE id IN (SELECT id FROM " + tempIDsTable + ")") );         
                    while (rs.next()) {
                        sourceMediaID = getInteger(rs, 1);
                        // in case we've got clips or thumbnails pointing at the source media, don't delete it
                        if (!referencedSourceMedia.contains(sourceMediaID)) {
                            insertStmt.setInt(1, sourceMediaID);
                            insertStmt.executeUpdate();
                        }
                    }
                    rs.close();
                    insertStmt.close();

                    // the temp clips table now lists the source media to delete
                    int numSourceMedia = sql.executeUpdate("DELETE sourceMedia FROM sourceMedia, " + tempClipsTable + 
                            " WHERE sourceMedia.id = " + tempClipsTable + ".clipID");
                    if (verbose)
                        System.out.println("Removed " + numSourceMedia + " source media");
                    sql.close();
                    return new int[] {numThumbnails, numSourceMedia}; 
                }
            };
            int[] nums = tx2.execute();
            numThumbnails = nums[0];
            numSourceMedia = nums[1];
        }
        else {
            // delete thumbnails, then source media
            selectItemsForDeletion = 
                "SELECT thumbnail.id FROM thumbnail WHERE NOT EXISTS (SELECT 1 FROM clip WHERE thumbnail.sourceMediaID=clip.sourceMediaID) " +
                "AND NOT EXISTS (SELECT 1 FROM clip WHERE clip.posterID=thumbnail.id) " +
                "AND NOT EXISTS (SELECT 1 FROM clipUsage WHERE thumbnail.sourceMediaID = clipUsage.srcMediaID) " +
                (performCleanup ? "" : "AND thumbnail.sourceMediaID IN (SELECT id FROM " + tempIDsTable + ")");
            numThumbnails = deleteMatchingRows("thumbnail", "id", selectItemsForDeletion);
            if (verbose)
                System.out.println("Removed " + numThumbnails + " thumbnails");
    
            // Media is kept while any clip uses it directly or through a poster thumbnail, or any
            // clip usage refers to it.
            selectItemsForDeletion = "SELECT sourceMedia.id FROM sourceMedia WHERE " + 
                "NOT EXISTS (SELECT 1 FROM clip WHERE sourceMedia.id=clip.sourceMediaID) " + 
                "AND NOT EXISTS (SELECT 1 FROM clip,thumbnail WHERE sourceMedia.id=thumbnail.sourceMediaID AND clip.posterID=thumbnail.id) " + 
                "AND NOT EXISTS (SELECT 1 FROM clipUsage WHERE sourceMedia.id=clipUsage.srcMediaID) " + 
                (performCleanup ? "" : "AND sourceMedia.id IN (SELECT id FROM " + tempIDsTable + ")");
            numSourceMedia = deleteMatchingRows("sourceMedia", "id", selectItemsForDeletion);
            if (verbose)
                System.out.println("Removed " + numSourceMedia + " source media");
        }
        if (refNumClips != null)
            refNumClips.value = numClips;
        if (numClips == 0 && numUserData == 0 && numImportSources == 0 && numClipUsages == 0 &&
            numSourceMedia == 0 && numThumbnails == 0 && numMetaClipMembers == 0)
            return "Nothing to remove";

        return "Removed " + numClips + " clips, " + numImportSources + " import sources, " +
            numSourceMedia + " media, " + numThumbnails + " thumbnails, " + numClipUsages +
            " usages, " + numMetaClipMembers + " metaclip members";
    }

    /**
     * Refills the temp clips table with the key values returned by selectQuery, then deletes the
     * matching rows. The query must return a single column.
     */
    private int deleteMatchingRows(final String table, final String foreignKey, final String selectQuery) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteMatchingRows."+table) {
            protected Integer transaction() throws SQLException {
                Statement sql = dbConn.createStatement();
                createTmpClipsTable(sql);
                sql.executeUpdate("INSERT INTO " + tempClipsTable + " (clipID) " + selectQuery);
                sql.close();
                return deleteSelectedRows(table, foreignKey);
            }
        };
        return tx.execute();
    }

    /**
     * Deletes rows of table whose key matches any value in the temp clips table's clipID column,
     * whatever that column holds. Returns the affected row count, except in the InnoDB branch (see
     * below).
     */
    private int deleteSelectedRows(final String table, final String key) {
        Transaction<Integer> tx = new Transaction<Integer>("deleteSelectedRows."+table) {
            protected Integer transaction() throws SQLException {
                Statement sql = dbConn.createStatement();
                try {
                    // Deletes row by row and commits every 1000 rows, so a failure leaves earlier
                    // batches deleted. The count is the number of temp rows processed, not rows
                    // actually deleted, so duplicate or unmatched IDs still count.
                    if (useInnoDBDelete) {
                        PreparedStatement deleteStmt = dbConn.prepareStatement("DELETE FROM " + table + " WHERE " + key + " = ?");
                        int numItems = 0;
                        ResultSet rs = sql.executeQuery("SELECT clipID FROM " + tempClipsTable);
                        while (rs.next()) {
                            deleteStmt.setInt(1, getInteger(rs, 1));
                            deleteStmt.executeUpdate();
                            numItems++;
                            if (numItems % 1000 == 0)
                                dbConn.commit();
                        }
                        rs.close();
                        return numItems;
                    }
                    if (useMySQLdelete) {
                        return sql.executeUpdate("DELETE " + table + " FROM " + table + "," + tempClipsTable +
                            " WHERE " + table + "." + key + " = " + tempClipsTable + ".clipID");
                    }
                    return sql.executeUpdate("DELETE FROM " + table + " WHERE " + key + " IN (SELECT clipID FROM " + tempClipsTable + ")");
                }
                finally {
                    sql.close();                        
                }
            }
        };
        return tx.execute();
    }

}
