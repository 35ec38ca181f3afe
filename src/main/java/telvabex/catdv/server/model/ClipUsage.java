package telvabex.catdv.server.model;

import telvabex.catdv.shared.SClipUsage;
import telvabex.util.Timecode;

/**
 * One use of a source clip in a sequence (a clipUsage row). As a clip, its in and out are its place
 * on the sequence's timeline; the source in and out are the part of the source it uses.
 */
public class ClipUsage extends Clip
{
	private final SClipUsage usage;
	private final Clip sourceClip;

	/**
	 * tcFmt is the sequence's timecode format, which the timeline frames count in. The source clip
	 * may be null; without source media the usage takes the source clip's.
	 */
	public ClipUsage(SClipUsage usage, short tcFmt, Clip sourceClip, SourceMedia sourceMedia) {
		super(CLIP_USAGE);
		this.usage = usage;
		this.sourceClip = sourceClip;
		sClip.name = usage.name;
		sClip.tcFmt = tcFmt;
		sClip.inFrame = usage.destInFrame;
		sClip.outFrame = usage.destOutFrame;
		sClip.in2Frame = sClip.out2Frame = -1;
		this.sourceMedia = sourceMedia != null || sourceClip == null ? sourceMedia : sourceClip.getSourceMedia();
		this.tape = usage.srcTape != null ? new Tape(usage.srcTape) : null;
	}

	public Clip getSourceClip() {
		return sourceClip;
	}

	public Timecode getSourceIn() {
		return Timecode.newTimecode(usage.srcInFrame, usage.srcTcFmt);
	}

	public Timecode getSourceOut() {
		return Timecode.newTimecode(usage.srcOutFrame, usage.srcTcFmt);
	}

	int getTrack() {
		return usage.track;
	}
}
