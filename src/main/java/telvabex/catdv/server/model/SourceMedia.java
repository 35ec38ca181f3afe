package telvabex.catdv.server.model;

import java.io.File;

import telvabex.catdv.shared.SSourceMedia;
import telvabex.util.Timecode;

/**
 * A media file that clips refer to (a sourceMedia row).
 * <p>
 * The descriptions are read as the catalogue writes them: the video as a codec name followed by
 * the frame size in brackets, e.g. "H.264 (1920x1080 25fps)"; the audio as words such as
 * "PCM 48kHz 16bit stereo" (a rate in kHz, a depth in bits, and "mono", "stereo" or "<n>ch" for
 * the channels of each track); the tracks as words such as "V1 A1 A2", one starting with "A" for
 * each audio track.
 * </p>
 */
public class SourceMedia
{
	private final SSourceMedia sMedia;

	public SourceMedia(SSourceMedia sMedia) {
		this.sMedia = sMedia;
	}

	public String getMediaPath() {
		return sMedia.file;
	}

	/**
	 * The media file when it exists on this machine, else null.
	 */
	public File getQTFile() {
		File file = createMovieFile();
		return file != null && file.exists() ? file : null;
	}

	/**
	 * A File for the media path whether or not it exists here; null when there is no path.
	 */
	public File createMovieFile() {
		return sMedia.file != null ? new File(sMedia.file) : null;
	}

	public Timecode getStart() {
		return Timecode.newTimecode(sMedia.start, sMedia.tcFmt);
	}

	public Timecode getEnd() {
		return Timecode.newTimecode(sMedia.end, sMedia.tcFmt);
	}

	public Timecode getDuration() {
		return Timecode.newTimecode(sMedia.end-sMedia.start, sMedia.tcFmt);
	}

	public short getTcFormat() {
		return sMedia.tcFmt;
	}

	public String getTape() {
		return sMedia.tape;
	}

	public boolean isStill() {
		return sMedia.still;
	}

	public String getVideo() {
		return sMedia.video;
	}

	public String getAudio() {
		return sMedia.audio;
	}

	public float getAspectRatio() {
		return sMedia.aspectRatio;
	}

	public MetaData getMetaData() {
		return new MetaData(sMedia);
	}

	/**
	 * "WxH" from the brackets of the video description, or null when it gives none.
	 */
	public String getFrameSize() {
		int p = sMedia.video != null ? sMedia.video.lastIndexOf('(') : -1;
		String size = p >= 0 ? sMedia.video.substring(p+1).split("[ )]")[0] : "";
		return size.indexOf('x') > 0 ? size : null;
	}

	/**
	 * A widescreen picture (aspect ratio over 1.6) kept in a frame that is not, such as 720x576 at
	 * 16:9.
	 */
	public boolean isAnamorphic() {
		String size = getFrameSize();
		if (size == null || !(sMedia.aspectRatio > 1.6f))
			return false;
		int p = size.indexOf('x');
		return Float.parseFloat(size.substring(0, p))/Float.parseFloat(size.substring(p+1)) < 1.6f;
	}

	/**
	 * The number before the suffix in the first audio word that ends with it, or null.
	 */
	private String audioValue(String suffix) {
		if (sMedia.audio != null)
			for (String word : sMedia.audio.split("[\\s,()]+"))
				if (word.endsWith(suffix) && word.length() > suffix.length())
					return word.substring(0, word.length()-suffix.length());
		return null;
	}

	/**
	 * The sample rate as written, e.g. "48kHz", or null.
	 */
	public String getAudioRate() {
		String kHz = audioValue("kHz");
		return kHz != null ? kHz+"kHz" : null;
	}

	/**
	 * 0 when unknown.
	 */
	public int getAudioBitDepth() {
		String bits = audioValue("bit");
		return bits != null ? Integer.parseInt(bits.replace("-", "")) : 0;
	}

	/**
	 * 0 without audio; 1 when the description doesn't say.
	 */
	public int getAudioChannelsPerTrack() {
		if (sMedia.audio == null)
			return 0;
		String channels = audioValue("ch");
		return channels != null ? Integer.parseInt(channels) : sMedia.audio.contains("stereo") ? 2 : 1;
	}

	/**
	 * 0 without audio; 1 when the tracks are not listed.
	 */
	public int getAudioTracks() {
		if (sMedia.audio == null)
			return 0;
		if (sMedia.tracks == null)
			return 1;
		int count = 0;
		for (String track : sMedia.tracks.trim().split("[\\s,]+"))
			if (track.startsWith("A"))
				count++;
		return count;
	}

	/**
	 * The file name, used as the media name.
	 */
	@Override
	public String toString() {
		String path = sMedia.file != null ? sMedia.file : "";
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))+1);
	}
}
