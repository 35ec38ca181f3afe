package telvabex.catdv.shared;

/** A folder row with, when fetched, the IDs of its member clips. */
public class SFolder
{
	public int ID, seqNo, userID, groupID, catalogID;
	public String name, notes;
	public long modified;
	public int[] clipIDs;

	public SFolder(int ID)
	{
		this.ID = ID;
	}
}
