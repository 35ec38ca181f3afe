package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;

/**
 * An edited sequence: clip usages on tracks. Track i is the i-th of the usages' track numbers in
 * ascending order.
 */
public class Sequence extends Clip
{
	private final List<ClipUsage> usages;
	private final List<List<ClipUsage>> tracks;

	/**
	 * The usages in timeline order.
	 */
	public Sequence(SClip sClip, SCatalog sCatalog, List<ClipUsage> usages) {
		super(sClip, sCatalog);
		this.usages = usages;
		TreeMap<Integer,List<ClipUsage>> byTrack = new TreeMap<Integer,List<ClipUsage>>();
		for (ClipUsage usage : usages)
			byTrack.computeIfAbsent(usage.getTrack(), t -> new ArrayList<ClipUsage>()).add(usage);
		tracks = new ArrayList<List<ClipUsage>>(byTrack.values());
	}

	public int getNumTracks() {
		return tracks.size();
	}

	public int getNumClips(int track) {
		return tracks.get(track).size();
	}

	public ClipUsage getClipUsage(int clipIdx, int track) {
		return tracks.get(track).get(clipIdx);
	}

	/**
	 * Counts the usages of all tracks.
	 */
	public int getNumClips() {
		return usages.size();
	}

	public Clip getClip(int i) {
		return usages.get(i);
	}

	/**
	 * 1 when the media of the track's usages have video only, 2 audio only, 3 both; 0 when none has
	 * media.
	 */
	public int getTrackType(int track) {
		int type = 0;
		for (ClipUsage usage : tracks.get(track)) {
			SourceMedia media = usage.getSourceMedia();
			if (media != null)
				type |= (media.getVideo() != null ? 1 : 0) | (media.getAudio() != null ? 2 : 0);
		}
		return type;
	}
}
