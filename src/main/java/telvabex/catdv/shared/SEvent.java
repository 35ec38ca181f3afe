package telvabex.catdv.shared;

/** An event row: a named time span that clips can belong to. */
public class SEvent
{
	public int ID, seqNo, groupID, userID, catalogID;
	public long startTime, endTime;
	public String name, notes, metadata, history;

	public SEvent(int ID)
	{
		this.ID = ID;
	}
}
