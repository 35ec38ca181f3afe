package telvabex.catdv.shared;

/** A settings row: a named value of some type, for a user or group. */
public class SSettings
{
	public int ID, seqNo, userID, groupID;
	public short type;
	public String name;
	public byte[] value;
	public long modified;

	public SSettings(int ID)
	{
		this.ID = ID;
	}
}
