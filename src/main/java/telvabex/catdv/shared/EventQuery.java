package telvabex.catdv.shared;

/** A search for events; null or 0 fields are not searched on, -1 IDs match any. */
public class EventQuery
{
	public String name, notes, metadata, anyText;
	public long dateMin, dateMax;
	public int groupID = -1, userID = -1, catalogID = -1;
	/** Only events that clips refer to. */
	public boolean hasClips;
}
