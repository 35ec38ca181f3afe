package telvabex.catdv.shared;

/** A tape row, with the clip counts some listings add. */
public class STapeInfo
{
	public int ID, seqNo, groupID, numClips;
	public String tapeName, description, notes, location, format, history, reelNumber, videographer, project, status, subject, media;
	public long whenCreated, whenLogged, whenModified, minGMTDate, maxGMTDate;

	public STapeInfo(int ID)
	{
		this.ID = ID;
	}
}
