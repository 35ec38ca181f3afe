package telvabex.catdv.shared;

/** A thumbnail row: a JPEG image of one frame of a source media. */
public class SThumbnail
{
	public int ID, mediaID, mediaFrame, tcFrame;
	public short orientation, tcFmt;
	public byte[] jpegData;
	public long recDate;
	public String dvInfo;

	public SThumbnail(int ID)
	{
		this.ID = ID;
	}
}
