package telvabex.catdv.shared;

/** A catalog row, with the summary details some listings add. */
public class SCatalog
{
	public int ID, seqNo, userID, groupID, password, numClips;
	public String name, whoCreated, whoSaved, owner, comment, version, userName, groupName, clipTypes, tapes;
	public long whenCreated, whenExtended, whenSaved, whenPublished, minGMTDate, maxGMTDate, minFileDate, maxFileDate;
	public boolean readOnly, readProtected;

	public SCatalog(int ID)
	{
		this.ID = ID;
	}
}
