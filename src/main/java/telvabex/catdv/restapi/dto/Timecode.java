package telvabex.catdv.restapi.dto;

/**
 * A timecode as the REST API sends it: the frame count frm in the timecode format fmt, and the
 * same time in seconds.
 */
public class Timecode
{
	public int frm;
	public short fmt;
	public double secs;

	public Timecode(telvabex.util.Timecode timecode)
	{
		frm = timecode.getFrames();
		fmt = timecode.getFormat();
		secs = timecode.getSeconds();
	}

	public Timecode(int frm, short fmt)
	{
		this(telvabex.util.Timecode.newTimecode(frm, fmt));
	}

	public Timecode(double secs, short fmt)
	{
		this(telvabex.util.Timecode.newTimecode(secs, fmt));
	}
}
