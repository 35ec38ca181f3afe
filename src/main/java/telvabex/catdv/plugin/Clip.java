package telvabex.catdv.plugin;

import java.io.File;
import java.util.Date;

/**
 * Represents one CatDV clip or metaclip.
 */
public interface Clip
{
    /** Returns the name of the clip. */
    public String getName();
    
    /** Changes the name of the clip. */
    public void setName(String v);
    
    /** Returns the status of the clip. */
    public String getStatus();
    
    /** Changes the status of the clip. */
    public void setStatus(String v);
    
    /** Returns the notes for the clip. */
    public String getNotes();

    /** Changes the notes for the clip. */
    public void setNotes(String v);

    /** 
     * Gets the type of media. Will be one of the standard enumerated media types,
     * i.e. TAPE, FILE, METACLIP, SWITCH, or STILL.
     */
    public String getType();
    
    /** 
     * Gets the in point.
     * @return Tc object encapsulating the the in point, or null if there is no in point.
     */
    public Timecode getIn();
    
    /** 
     * Gets the out point.
     * @return Tc object encapsulating the the out point, or null if there is no out point.
     */
    public Timecode getOut();
    
    /** 
     * Gets the duration.
     * @return Tc object encapsulating the duration, or null if there is no duration.
     */
    public Timecode getDuration();

    /**
     * Gets the archive status for the media. This is stored in the underlying file system,
     * so this field is not directly accessible to the user. However it is mapped into the
     * catalog, allowing you to access it like any other catalog field.
     * @return The status text, or null if the volume isn't supported or isn't archived.
     */
    public String getArchiveStatus();
    
    /**
     * Changes the archive status for the media, transferring the new value into the underlying
     * file system.
     */
    public void setArchiveStatus (String v);

    
    /**
     * Returns the full path of the media.
     * @return the file path, or null if the clip has no assigned media.
     */
    public String getMediaPath();
    
    /** Changes the full path of the media. */
    public void setMediaPath (String v);
    
    /**
     * Gets a File object which represents the clip's media.
     * @return A File object, or null if the clip has no media path, or the file isn't currently
     * accessible on the server.
     */
    public File getMediaFile();
    
    /** Returns the video format "WxH at rate field" of the clip. */
    public String getVideo();
    
    /** Returns the audio format "rate bits channels" of the clip. */
    public String getAudio();

    /** Returns the format summary of the clip. */
    public String getFormatSummary();

    /** Returns the name of the importer which created this clip. */
    public String getImporter();

    /** Returns the clip's QuickTime tracks. */
    public String getQTTracks();

    /** Returns the clip's id */
    public int getClipID();
    
    /** Returns the id of the media the clip is indexing */
    public int getSourceMediaID();
    
    /** 0 based index: 0 is U1 */
    public String getUser (int idx);
    
    /** 0 based index: 0 is U1 */
    public void setUser (int idx, String userFieldData);
    
    /** 
     * Gets the current state of the Marked flag.
     */
    public boolean isMarked();

    /** 
     * Gets the current state of the Hidden flag.
     */
    public boolean isHidden();

    /**
     * Gets the rating for this clip, from the range 0-5.
     */
    public short getRating();
    
    /** Gets the recording date for this clip. */
    public Date getRecDate();
    
    /** Gets the id of the catalog that this clip lives in. If unknown, will be zero. */
    public int getCatalogID();
    
    /** Gets the name of the catalog that this clip lives in. If unknown, will be null. */
    public String getCatalogName();
    
    /** Gets the notes of the catalog that this clip lives in. If unknown, will be null. */
    public String getCatalogNotes();
    
    /**
     * Gets the id of the group associated with this clip.
     */
    public int getGroupID();
    
    /** Gets the name of the group associated with this clip. */
    public String getGroupName();
    
    /**
     * Gets all clip entries which are members of this metaclip.
     */
    public Clip [] getMetaclipMembers();
    
    /**
     * Gets the value of the $FILE$ token. This allows commands to access file path information even for
     * clips whose files aren't available. It shows the path of the file that was associated with the 
     * clip when it was imported into the database. 
     */
    public String getFile();
    
    /** Changes the filename for this clip. */
    public void setFile (String v);
    
    /** Retrieves metadata associated with this clip. The sepecified metadata key must match the name of a template. */
    public String getMetaData (String key);
    
    /** Sets metadata associated with this clip. You can only change metadata values that already exist. */
    public void setMetaData (String key, String val);
}
