package telvabex.catdv.shared;

/** A clipUsage row: one use of a source clip in a sequence. */
public class SClipUsage
{
	public int seqID, catalogID, destInFrame, destOutFrame, srcClipID, srcInFrame, srcOutFrame, srcMediaID, track;
	public String name, srcTape;
	public short srcTcFmt;
}
