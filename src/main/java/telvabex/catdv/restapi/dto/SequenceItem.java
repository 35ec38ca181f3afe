package telvabex.catdv.restapi.dto;

import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SSourceMedia;

/**
 * One use of a source clip in a sequence: the part clipIn..clipOut of the clip, placed at
 * seqIn..seqOut of the sequence. mediaStart and mediaEnd are the extent of the clip's media, when
 * it is known.
 */
public class SequenceItem
{
	public int ID;
	public int catalogID;
	public int seqID;
	public String name;
	public String tape;
	public int track;
	public int clipID;
	public int clipMediaID;
	public Timecode seqIn;
	public Timecode seqOut;
	public Timecode clipIn;
	public Timecode clipOut;
	public Timecode mediaStart;
	public Timecode mediaEnd;

	public SequenceItem()
	{
	}

	public SequenceItem(SClip sequence, SClipUsage usage, SSourceMedia media)
	{
		catalogID = usage.catalogID;
		seqID = usage.seqID;
		name = usage.name;
		tape = usage.srcTape;
		track = usage.track;
		clipID = usage.srcClipID;
		clipMediaID = usage.srcMediaID;
		seqIn = new Timecode(usage.destInFrame, sequence.tcFmt);
		seqOut = new Timecode(usage.destOutFrame, sequence.tcFmt);
		clipIn = new Timecode(usage.srcInFrame, usage.srcTcFmt);
		clipOut = new Timecode(usage.srcOutFrame, usage.srcTcFmt);
		if (media != null)
		{
			mediaStart = new Timecode(media.start, media.tcFmt);
			mediaEnd = new Timecode(media.end, media.tcFmt);
		}
	}

	public SClipUsage convertToClipUsage()
	{
		SClipUsage usage = new SClipUsage();
		usage.seqID = seqID;
		usage.catalogID = catalogID;
		usage.name = name;
		usage.srcTape = tape;
		usage.track = track;
		usage.srcClipID = clipID;
		usage.srcMediaID = clipMediaID;
		usage.destInFrame = seqIn.frm;
		usage.destOutFrame = seqOut.frm;
		usage.srcInFrame = clipIn.frm;
		usage.srcOutFrame = clipOut.frm;
		usage.srcTcFmt = clipIn.fmt;
		return usage;
	}
}
