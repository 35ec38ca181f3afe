package telvabex.catdv.plugin.example;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.ServerContext;

/**
 * Utilities for dealing with archive details.
 */
public class ArchiveUtils
{
    /** Describes the stage of the archive process, as parsed from the clip's ArchiveStatus. */
    public static class ArchiveDetails 
    {
        /** The volume ID as declared when the archive was created. */
        String volumeId;
        /** The asset ID, also supplied at file archive time. */ 
        String assetId;
        /** A simplified view of the current state, e.g. Archiving or Archived. */
        String status;
    }
    
    public static final int STATUS_ARCHIVE_IN_PROGRESS = 1;
    public static final int STATUS_ARCHIVE_COMPLETE = 2;
    public static final int STATUS_ARCHIVE_FAILED = 3;
    public static final int STATUS_ORIGINAL_PURGED = 4;
    public static final int STATUS_RESTORE_IN_PROGRESS = 5;
    public static final int STATUS_RESTORE_COMPLETE = 6;
    public static final int STATUS_RESTORE_FAILED = 7;
    
    /**
     * Sets the archive details for all clips that reference a particular media file.
     * @param srvCtx server context
     * @param userid current user, to get access to the clips
     * @param path media file to set the details for
     * @param statusCode state of the archive process; must be one of the STATUS_ constants
     * @param volumeId name of the assigned volume (existing or new)
     * @param assetId ID of the new asset to this volume 
     */
    public static void setArchiveDetails(ServerContext srvCtx, int userid, String path, int statusCode, String volumeId, String assetId) throws Exception
    {
        // PARAMS is a single-quoted XML attribute, so &, < and a bare quote in the path are escaped.
        String queryPath = path.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
        
        // Every clip this returns is updated, so all clips sharing the file end up with the same
        // status text.
        String q = "<QUERY><TERM ATTR='107' OP='1' PARAMS='"+queryPath+"'></TERM></QUERY>";
        Clip [] ents = srvCtx.performQuery(q, userid);

        // Kept when no clip has a status, or when no leading status word can be found.
        String prevStatus = "Unknown";      // default (abnormal) parts of string
        
        // Get some info about the asset from the previously set ArchiveStatus value.
        if (volumeId == null || assetId == null  ||  statusCode >= STATUS_ORIGINAL_PURGED)
        {
            String tmpstatus = null;
            // Only the first non-null status among the matching clips is read; the others are
            // ignored.
            for (int i = 0; i < ents.length; i++)
            {
                if (tmpstatus == null) {
                    tmpstatus = ents[i].getArchiveStatus();
                }
            }
            
            // Format expected:     prevStatus + " to"    e.g. "Archived to"
            //                      'volumeID'            e.g. 'tape123', will occur just once
            //                      " (assetID)"          e.g. " (xyz)", will occur just once            
            
            if (tmpstatus != null)
            {
                // For "Archived to 'tape123' (xyz)": quo1=12, quo2=20 and to=8, giving "Archived"
                // and "tape123"; the brackets give "xyz".
                int quo1 = tmpstatus.indexOf('\'');  // retrieve the text around them
                int quo2 = tmpstatus.indexOf('\'', quo1 + 1);
                
                int to = tmpstatus.indexOf(" to ");
                // If " to " is missing or lies past the first quote, the first space is used.
                // Without a volume, "Archive Failed" yields only "Archive". A quote at index 0 is
                // not treated as a quote.
                if (to < 0 || (quo1 > 0 && to > quo1)) {     // for cases where not archived
                    to = tmpstatus.indexOf(' ');  
                    if (quo1 > 0 && to > quo1) {
                        to = -1;
                    }
                }
                if (to > 0) {
                    prevStatus = tmpstatus.substring(0, to);
                }
                // Needs two quotes; with none, both indexes are -1 and the volume is left null.
                if (volumeId == null && quo2 > 0) {
                    volumeId = tmpstatus.substring(quo1 + 1, quo2);
                }
                
                // Brackets are searched only after the closing quote, so a bracket inside the
                // volume name is skipped.
                quo1 = tmpstatus.indexOf('(', quo2 + 1);
                quo2 = tmpstatus.indexOf(')', quo1 + 1);
                if (assetId == null && quo2 > 0) {
                    assetId = tmpstatus.substring(quo1 + 1, quo2);
                }
            }
        }

        String statusText;
        // Restore and purge codes keep the old status word and replace only the ids. Any other
        // code throws before anything is saved.
        switch (statusCode)
        {
            case STATUS_ARCHIVE_IN_PROGRESS: {
                statusText = "Archiving";
                break;
            }
            case STATUS_ARCHIVE_COMPLETE: {
                statusText = "Archived";
                break;
            }
            case STATUS_ARCHIVE_FAILED: {
                statusText = "Archive Failed";
                break;
            }
            case STATUS_ORIGINAL_PURGED: {
                statusText = prevStatus;  // just replace the volume so we don't lose info
                break;
            }
            case STATUS_RESTORE_IN_PROGRESS: {
                statusText = prevStatus;  // just replace the volume so we don't lose info
                break;
            }
            case STATUS_RESTORE_COMPLETE: {
                statusText = prevStatus;  // just replace the volume so we don't lose info
                break;
            }
            case STATUS_RESTORE_FAILED: {
                statusText = prevStatus;  // just replace the volume so we don't lose info
                break;
            }
            default: {
                throw new Exception("bad status code");
            }
        }
        
        String statusVal = statusText;

        if (volumeId != null)
        {
            // Quotes and brackets inside the ids are turned into '-' so the text parses back the
            // same way.
            volumeId = volumeId.replace('\'', '-'); // in the event of it going wrong
            statusVal += " to " + "'" + volumeId + "'";
        }
        if (assetId != null)
        {
            assetId = assetId.replace('(', '-');  // unlikely case of nested brackets
            assetId = assetId.replace(')', '-');  
            statusVal += " (" + assetId + ")";
        }

        // We may want to add an indication of when the relevant operation was performed
        java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        // Uses the server's default locale, so the date text varies. The parser ignores everything
        // after ")".
        statusVal += " on " + df.format(new java.util.Date());

        // Optionally add an indication of whether the file is online or offline 
        if (new File(path).exists()) {          // file is online
            statusVal += "; currently online";
        } 

        System.out.println ("Set archiveStatus of " + path + " to " + statusVal);
        for (int i = 0; i < ents.length; i++)
        {
            ents[i].setArchiveStatus(statusVal);
        }
        
        // With no matching clips, an empty array is saved and nothing changes.
        srvCtx.saveChanges(ents, userid);
    }
    
    /** Gets the distinct archive details of all clips which reference a particular file.
     */
    public static ArchiveDetails [] getArchiveDetails(ServerContext srvCtx, int userid, String path) throws Exception
    {
        // Same escaping as setArchiveDetails, for the same single-quoted attribute.
        path = path.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
        
        String q = "<QUERY><TERM ATTR='107' OP='1' PARAMS='"+path+"'></TERM></QUERY>";
        Clip [] ents = srvCtx.performQuery(q, userid);

        // Get some info about the asset from the previously set ArchiveStatus value.
        // The ArchiveStatus field is set as something like Archiving to '<tape id>' (<asset id>)
        Set<String> allValues = new HashSet<String>();
        // The set drops only identical strings, so the same ids with different dates give separate
        // entries. Result order is not defined.
        for (int i = 0; i < ents.length; i++)
        {
            String v = ents[i].getArchiveStatus();
            if (v != null) {
                allValues.add(v);
            }
        }

        List<ArchiveDetails> result = new ArrayList<ArchiveDetails>();
        for (String detailStr: allValues) 
        {
            int quo1 = detailStr.indexOf('\'');  // retrieve the text around them
            int quo2 = detailStr.indexOf('\'', quo1 + 1);
            int to = detailStr.indexOf(" to ");
            if (to < 0 || (quo1 > 0 && to > quo1)) {    // for cases where not archived
                to = detailStr.indexOf(' ');
                if (quo1 > 0 && to > quo1) {
                    to = -1;
                }
            }
            
            ArchiveDetails ad = new ArchiveDetails();
            // Any part that can't be found is left null in the returned details.
            if (to > 0) {
                ad.status = detailStr.substring(0, to);
            }
            if (quo2 > 0) {
                ad.volumeId = detailStr.substring(quo1 + 1, quo2);
            }
            
            quo1 = detailStr.indexOf('(', quo2 + 1);
            quo2 = detailStr.indexOf(')', quo1 + 1);
            if (quo2 > 0) {
                ad.assetId = detailStr.substring(quo1 + 1, quo2);
            }
            result.add(ad);
        }
        
        return (result.toArray(new ArchiveDetails[result.size()]));
    }
    
    /**
     * Builds a list of all files associated with the specified clips. Will throw an exception
     * if a clip has no media path, or if not all files are on the server and wholeSet is true. 
     * @param wholeSet if true then all media files must be found to be online.
     * @return distinct file paths
     */
    public static String [] collectFiles(Clip [] clips, boolean wholeSet) throws Exception
    {
        // A metaclip is replaced by its direct members; a member that is itself a metaclip is not
        // expanded.
        List<Clip> allClips = new ArrayList<Clip>(clips.length);
        for (Clip c: clips) {
            if (c.getMetaclipMembers() != null) {
                for (Clip inner: c.getMetaclipMembers()) {
                    allClips.add(inner);
                }
            } else {
                allClips.add(c);
            }
        }
        
        Set<String> filepaths = new HashSet<String>();
        for (Clip c: allClips)
        {
            String p = c.getMediaPath();
            if (p == null) {
                // Throws on the first clip with no path, so nothing is returned for the others.
                throw new Exception("No file available for '" + c.getName() + "'");
            }
            if (wholeSet)
            {
                File f = c.getMediaFile();
                if (f == null) {
                    throw new Exception(p + " is offline");
                }
                // When wholeSet is true, the server's File path replaces the stored media path, so
                // duplicates are found in that form.
                p = f.getPath();
            }
            filepaths.add(p);
        }

        // The set removes duplicates, and the result is sorted by plain string order.
        String [] paths = new String[filepaths.size()];     // get distinct paths
        filepaths.toArray(paths);
        Arrays.sort(paths);
    
        return (paths);
    }
}
