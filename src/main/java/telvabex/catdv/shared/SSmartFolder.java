package telvabex.catdv.shared;

/** A smart folder row: a named saved query. */
public class SSmartFolder
{
	public int ID, seqNo, userID, groupID;
	public String name, notes, query, groupName;
	public long modified;

	public SSmartFolder(int ID)
	{
		this.ID = ID;
	}
}
