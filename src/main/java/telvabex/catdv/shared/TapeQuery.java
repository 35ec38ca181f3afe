package telvabex.catdv.shared;

/** A search for tapes; null or 0 fields are not searched on. */
public class TapeQuery
{
	public String tapeName, description, notes, location, format, history, reelNumber, videographer, project, status, subject, media;
	public String clipName, clipNotes, anyText, excludeText;
	public long createdMin, createdMax, loggedMin, loggedMax, modifiedMin, modifiedMax;
	/** -1: the groups the user may see. */
	public int groupID = -1;
	/** Only tapes that clips refer to. */
	public boolean hasClips;
}
