package telvabex.catdv.shared;

/** A clip row with its user fields; -1 in a reference field (userID, posterID, ...) means none. */
public class SClip implements Cloneable
{
	public int ID, seqNo, catalogID, userID, pos;
	public String clipref, name, tape, tapeInfo, bin;
	public int inFrame, outFrame, in2Frame, out2Frame;
	public short tcFmt;
	public int importSourceID;
	public short typeID;
	public String type, seqNum, transition;
	public long modifyDate;
	public String notes;
	public long recDate;
	public String error, dvInfo;
	public long dvRecdate;
	public int dvtc, sourceMediaID, posterID;
	public boolean mark, hidden;
	public short orientation;
	/** 0 means unset. */
	public char good;
	public String clockAdjust;
	public long gmtDate;
	public String format, status, history, events, bigNotes;
	public int eventID;
	public short rating;
	public int protection;
	/** Indexed by user field number (0 = U1); may hold nulls. */
	public String[] userFields;

	public SClip(int ID)
	{
		this.ID = ID;
	}

	/** A field-by-field copy; the userFields array is shared. */
	public SClip copy()
	{
		try
		{
			return (SClip) clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}
}
