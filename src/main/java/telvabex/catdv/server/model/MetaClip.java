package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;

/**
 * A clip made of member clips (metaclip rows), such as a video file with separate audio files, or
 * one recording spanned over several files.
 */
public class MetaClip extends Clip
{
	private final List<Clip> members;

	/**
	 * The members in their metaclip sequence order.
	 */
	public MetaClip(SClip sClip, SCatalog sCatalog, List<Clip> members) {
		super(sClip, sCatalog);
		this.members = members;
	}

	public int getNumClips() {
		return members.size();
	}

	public Clip getClip(int i) {
		return members.get(i);
	}

	public List<Clip> asList() {
		return members;
	}

	public boolean isP2Clip() {
		return getType() == P2_METACLIP;
	}

	private static boolean hasVideo(Clip clip) {
		return clip.getSourceMedia() != null && clip.getSourceMedia().getVideo() != null;
	}

	/**
	 * More than one member has video.
	 */
	public boolean isSpannedClip() {
		return members.stream().filter(MetaClip::hasVideo).count() > 1;
	}

	/**
	 * A member has video and another is audio only.
	 */
	public boolean isSeparateVideoAndAudioClip() {
		return members.stream().anyMatch(MetaClip::hasVideo) && members.stream().anyMatch(Clip::isAudioOnly);
	}

	/**
	 * The metaclip as a plain clip, with its own fields and markers, over the media of its first
	 * member with video, or of its first member with media when none has video. Null when no member
	 * has media.
	 */
	public Clip getFakeVideoClip() {
		SourceMedia media = null;
		for (Clip member : members)
			if (member.getSourceMedia() != null && (media == null || media.getVideo() == null && hasVideo(member)))
				media = member.getSourceMedia();
		return media != null ? new Clip(sClip.copy(), sCatalog, media, importSource, tape) : null;
	}

	/**
	 * The members laid end to end from the metaclip's in point, each in full: audio-only members on
	 * track 1, the others on track 0.
	 */
	public Sequence asSequence() {
		List<ClipUsage> usages = new ArrayList<ClipUsage>();
		int[] end = {sClip.inFrame, sClip.inFrame};
		for (Clip member : members) {
			SClip m = member.getSClip();
			SClipUsage usage = new SClipUsage();
			usage.track = member.isAudioOnly() ? 1 : 0;
			usage.name = m.name;
			usage.srcTape = m.tape;
			usage.srcClipID = m.ID;
			usage.srcInFrame = m.inFrame;
			usage.srcOutFrame = m.outFrame;
			usage.srcTcFmt = m.tcFmt;
			usage.destInFrame = end[usage.track];
			usage.destOutFrame = end[usage.track] += m.outFrame-m.inFrame;
			usages.add(new ClipUsage(usage, sClip.tcFmt, member, member.getSourceMedia()));
		}
		return new Sequence(sClip.copy(), sCatalog, usages);
	}
}
