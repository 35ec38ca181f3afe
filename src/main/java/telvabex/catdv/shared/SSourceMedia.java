package telvabex.catdv.shared;

/** A source media row; file is the full path (stored as directory and name). */
public class SSourceMedia
{
	public int ID, seqNo, start, end, dataRate, movieStart, movieDuration, movieFrames, startFrame, qttc;
	public String file, tape, video, audio, tracks, importer, userData, omfRef, archiveStatus;
	public long mtime, size;
	public short tcFmt;
	public boolean still;
	/** NaN is stored as NULL. */
	public float aspectRatio;

	public SSourceMedia(int ID)
	{
		this.ID = ID;
	}
}
